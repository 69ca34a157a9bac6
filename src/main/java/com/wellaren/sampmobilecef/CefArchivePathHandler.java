/*
 * Serves WebView asset-loader requests from entries of one zip archive on disk, opening the
 * archive lazily on first use. handle normalizes the decoded path and opens the entry under
 * archiveLock. It retries a missing extensionless route as index.html and gzip-decodes svgz
 * entries. It then sets a MIME type and, for text types only, a utf-8 charset. close sets a
 * permanent closed flag under the same lock, after which every request yields null.
 */
package com.wellaren.sampmobilecef;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class CefArchivePathHandler implements WebViewAssetLoader.PathHandler, Closeable {
    private static final String INDEX_ENTRY = "index.html";
    private static final String TAG = "CefArchiveHandler";

    /**
     * Guards archive and closed, so close cannot run in the middle of an entry lookup.
     */
    private final Object archiveLock = new Object();
    private final File archiveFile;

    private ZipFile archive;
    private boolean closed;

    CefArchivePathHandler(@NonNull File archiveFile) {
        this.archiveFile = archiveFile;
    }

    @Nullable
    @Override
    public WebResourceResponse handle(@Nullable String requestPath) {
        // Null means the path was rejected; returning null tells the asset loader this handler
        // produced no response.
        String entryName = normalizePath(requestPath);
        if (entryName == null) {
            Log.w(TAG, "Rejected unsafe CEF resource path: " + requestPath);
            return null;
        }

        try {
            InputStream input = openEntry(entryName);
            // Unknown extensionless routes fall back to the single-page app entry point.
            if (input == null && isSpaRoute(entryName)) {
                entryName = INDEX_ENTRY;
                input = openEntry(entryName);
            }
            if (input == null) {
                return null;
            }

            // The GZIPInputStream constructor reads the gzip header at once, so a corrupt svgz
            // fails here. The raw stream is closed before rethrowing, and the outer catch returns
            // null.
            if (entryName.toLowerCase(Locale.US).endsWith(".svgz")) {
                try {
                    input = new GZIPInputStream(input);
                } catch (IOException expected) {
                    input.close();
                    throw expected;
                }
            }

            // Type and charset follow the name actually served, so a route like settings/profile
            // that fell back to the index goes out as text/html with utf-8.
            return new WebResourceResponse(
                    contentType(entryName),
                    isTextResource(entryName) ? "utf-8" : null,
                    input);
        } catch (IOException | SecurityException expected) {
            Log.e(TAG, "Unable to load CEF resource from archive: " + entryName, expected);
            return null;
        }
    }

    /**
     * Returns null for absent names and for directory entries alike, so handle can try the index
     * fallback. WebView reads the returned stream after the lock is released.
     */
    @Nullable
    private InputStream openEntry(@NonNull String entryName) throws IOException {
        synchronized (archiveLock) {
            ZipFile zipFile = getArchiveLocked();
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null || entry.isDirectory()) {
                return null;
            }
            return zipFile.getInputStream(entry);
        }
    }

    /**
     * The caller must hold archiveLock. A missing or empty file throws without caching anything,
     * so a later request retries the open; once closed, every call throws.
     */
    @NonNull
    private ZipFile getArchiveLocked() throws IOException {
        if (closed) {
            throw new IOException("CEF archive handler is closed");
        }
        if (archive == null) {
            if (!archiveFile.isFile() || archiveFile.length() == 0L) {
                throw new IOException("CEF archive is missing: " + archiveFile.getAbsolutePath());
            }
            archive = new ZipFile(archiveFile);
        }
        return archive;
    }

    /**
     * Example: /app/%2E%2E/secret decodes to app/../secret and yields null. A bare / strips to
     * empty and becomes index.html, and dir/ keeps its trailing slash.
     */
    @Nullable
    private static String normalizePath(@Nullable String requestPath) {
        if (requestPath == null) {
            return null;
        }
        String decoded = Uri.decode(requestPath);
        while (decoded.startsWith("/")) {
            decoded = decoded.substring(1);
        }
        if (decoded.isEmpty()) {
            return INDEX_ENTRY;
        }
        if (decoded.indexOf('\\') >= 0 || decoded.indexOf('\0') >= 0) {
            return null;
        }
        // With limit -1, trailing empty segments are kept. Empty segments, as in a//b, pass; only
        // exact . and .. segments are refused.
        String[] segments = decoded.split("/", -1);
        for (String segment : segments) {
            if (".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return decoded;
    }

    /**
     * settings/profile and dir/ count as routes, but a missing app.js does not, so absent asset
     * files get null rather than the index page.
     */
    private static boolean isSpaRoute(@NonNull String entryName) {
        if (entryName.isEmpty() || entryName.endsWith("/")) {
            return true;
        }
        int slash = entryName.lastIndexOf('/');
        String lastSegment = slash >= 0 ? entryName.substring(slash + 1) : entryName;
        return !lastSegment.contains(".");
    }

    /**
     * The fixed table takes precedence over MimeTypeMap for its suffixes. Other names go to
     * MimeTypeMap by extension, then to URLConnection's name guess, then to
     * application/octet-stream.
     */
    @NonNull
    private static String contentType(@NonNull String entryName) {
        String lower = entryName.toLowerCase(Locale.US);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json") || lower.endsWith(".map")) return "application/json";
        if (lower.endsWith(".webmanifest")) return "application/manifest+json";
        if (lower.endsWith(".svg") || lower.endsWith(".svgz")) return "image/svg+xml";
        if (lower.endsWith(".wasm")) return "application/wasm";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".otf")) return "font/otf";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".avif")) return "image/avif";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".ico")) return "image/x-icon";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".xml")) return "text/xml";

        String extension = fileExtension(lower);
        if (!extension.isEmpty()) {
            String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mapped != null) return mapped;
        }

        String guessed = URLConnection.guessContentTypeFromName(entryName);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * Returns empty when the last dot starts the final segment or ends the name: fonts/.hidden and
     * notes. give empty, while a/b.tar.gz gives gz. With no slash, slash is -1, so a leading dot
     * still fails the test.
     */
    @NonNull
    private static String fileExtension(@NonNull String lowerName) {
        int slash = lowerName.lastIndexOf('/');
        int dot = lowerName.lastIndexOf('.');
        if (dot <= slash + 1 || dot == lowerName.length() - 1) {
            return "";
        }
        return lowerName.substring(dot + 1);
    }

    private static boolean isTextResource(@NonNull String entryName) {
        String lower = entryName.toLowerCase(Locale.US);
        return lower.endsWith(".html") || lower.endsWith(".htm")
                || lower.endsWith(".js") || lower.endsWith(".mjs")
                || lower.endsWith(".css")
                || lower.endsWith(".json") || lower.endsWith(".map")
                || lower.endsWith(".webmanifest")
                || lower.endsWith(".svg") || lower.endsWith(".svgz")
                || lower.endsWith(".txt") || lower.endsWith(".xml");
    }

    @Override
    public void close() throws IOException {
        synchronized (archiveLock) {
            closed = true;
            if (archive != null) {
                archive.close();
                archive = null;
            }
        }
    }
}
