// Stand-in for PRDownloader (com.mindorks.android:prdownloader), which no registry here serves.
package com.downloader;

import com.downloader.httpclient.HttpClient;

public final class PRDownloaderConfig {
    final HttpClient httpClient;
    final boolean databaseEnabled;
    final int readTimeout;
    final int connectTimeout;

    private PRDownloaderConfig(Builder builder) {
        httpClient = builder.httpClient;
        databaseEnabled = builder.databaseEnabled;
        readTimeout = builder.readTimeout;
        connectTimeout = builder.connectTimeout;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * This starts as null, unlike PRDownloader's builder, which defaults to its own HTTP
         * client.
         */
        private HttpClient httpClient;
        private boolean databaseEnabled;
        private int readTimeout = 20_000;
        private int connectTimeout = 20_000;

        public Builder setHttpClient(HttpClient httpClient) { this.httpClient = httpClient; return this; }

        public Builder setDatabaseEnabled(boolean enabled) { this.databaseEnabled = enabled; return this; }

        public Builder setReadTimeout(int millis) { this.readTimeout = millis; return this; }

        public Builder setConnectTimeout(int millis) { this.connectTimeout = millis; return this; }

        public PRDownloaderConfig build() { return new PRDownloaderConfig(this); }
    }
}
