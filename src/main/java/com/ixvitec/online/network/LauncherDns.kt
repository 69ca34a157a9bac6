package com.ixvitec.online.network

import java.net.InetAddress

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object LauncherDns {

    /**
     * DNS resolver for API clients: Google DNS DoH first, then system DNS.
     */
    fun apiDns(): Dns = ChainedDns(
        buildDoh(),
        Dns.SYSTEM,
    )

    /**
     * DNS resolver for downloading game files.
     * System DNS first, Google DoH as fallback.
     */
    fun downloadDns(): Dns = ChainedDns(
        Dns.SYSTEM,
        buildDoh(),
    )

    /**
     * Builds a new client on every call, so apiDns and downloadDns never share one. The bootstrap
     * client itself resolves through the system.
     */
    private fun buildDoh(): Dns {
        val bootstrapClient = OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .build()

        // Bootstrap hosts let DoH reach dns.google by fixed IPs without first resolving that name
        // through system DNS.
        return DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://dns.google/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("8.8.8.8"),
                InetAddress.getByName("8.8.4.4")
            )
            .build()
    }
}
