// Stand-in for the launcher's API and CDN (a game's server, not rebuilt here): a small HTTP server
// on 127.0.0.1 that answers what LauncherApi, TokenInterceptor, FileVerificationApi and the CDN code
// ask, from what it is sent and what it holds in memory. The tests and the README's start run it.
package com.ixvitec.online.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LauncherStubServer(
    /** Game files served under files_v2/ and listed in game_files_v2.json. */
    val gameFilesDir: File,
) : AutoCloseable {

    class Character(val id: Int, val serverId: Int, val name: String, val sex: Int, val skin: Int)

    class Account(val id: Int) {
        var donate = 0L
        val characters = CopyOnWriteArrayList<Character>()
        val linked = ConcurrentHashMap.newKeySet<String>()
    }

    class Server(val id: Int, val name: String, val ip: String, val port: Int, val wsHost: String, val wsPort: Int)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val nextId = AtomicInteger(1)

    val accounts = ConcurrentHashMap<Int, Account>()
    /** Device id to its account, and sign-in identities ("google:<token>", "telegram:<user>"...). */
    val deviceAccounts = ConcurrentHashMap<String, Int>()
    val identities = ConcurrentHashMap<String, Int>()
    private val accessTokens = ConcurrentHashMap<String, Int>()
    private val refreshTokens = ConcurrentHashMap<String, Int>()
    /** Telegram init tokens: null until the bot confirms them, then the Telegram user. */
    private val telegramTokens = ConcurrentHashMap<String, String>()
    private val discordStates = ConcurrentHashMap<String, String>()
    val servers = CopyOnWriteArrayList<Server>()
    val fcmTokens = ConcurrentHashMap<String, String>()
    val heartbeats = CopyOnWriteArrayList<String>()
    val referrals = CopyOnWriteArrayList<String>()
    /** Every request as "METHOD /path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** While set, the API answers 503 (the CDN still answers). */
    @Volatile var apiDown = false
    /** Lifetime of the access tokens it issues, in seconds. */
    @Volatile var accessTtlSeconds = 3600L
    /** CDN folders listed by launcher/cdns, in order; those in [brokenCdns] answer 500. */
    @Volatile var cdns = listOf("cdn")
    val brokenCdns = ConcurrentHashMap.newKeySet<String>()
    /** config.json fields. */
    @Volatile var appWebVersion = 0
    @Volatile var cefBuildTime = 1L
    @Volatile var maintenance = false
    /** The in-game browser's build: a page of its own until the run hands another. */
    @Volatile var cefBuild: ByteArray = zip(mapOf("index.html" to "<!DOCTYPE html><title>Ixvitec</title><p>Ixvitec</p>"))
    @Volatile var launcherApk: ByteArray = ByteArray(0)
    /** .vrpk sidecars split files into frames of this many bytes after the header. */
    var vrpkFrameSize = 1024

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        servers += Server(1, "Ixvitec #1", "127.0.0.1", 7777, "127.0.0.1", 8081)
        servers += Server(2, "Ixvitec #2", "127.0.0.1", 7778, "", 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, buildJsonObject { put("detail", e.toString()) })
            } finally {
                exchange.close()
            }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    // ── What the run does in a browser or a bot ─────────────────────────────

    /** The Telegram bot saw /start for this init token. */
    fun confirmTelegram(token: String, user: String = "tg-$token") {
        telegramTokens[token] = user
    }

    /** Drops every access token it issued, so the next call answers 401. */
    fun revokeAccessTokens() = accessTokens.clear()

    fun revokeRefreshTokens() = refreshTokens.clear()

    fun account(deviceOrIdentity: String): Account? =
        (deviceAccounts[deviceOrIdentity] ?: identities[deviceOrIdentity])?.let { accounts[it] }

    // ── Routing ─────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val method = ex.requestMethod
        requests += "$method /$path"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body) as JsonObject
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

        val cdn = path.substringBefore("/")
        if (cdn in cdns || cdn in brokenCdns) {
            if (cdn in brokenCdns) return respond(ex, 500, buildJsonObject { put("detail", "CDN down") })
            return serveCdn(ex, path.substringAfter("/"))
        }

        if (apiDown) return respond(ex, 503, buildJsonObject { put("detail", "Service unavailable") })
        when ("$method $path") {
            "GET " -> respond(ex, 200, JsonObject(emptyMap()))
            "POST auth/guest" -> {
                val device = json.str("device_id")
                val id = deviceAccounts.getOrPut(device) { newAccount().id }
                respond(ex, 200, tokens(id, isNew = accounts[id]!!.characters.isEmpty()))
            }
            "POST auth/google" -> signIn(ex, "google:${json.str("id_token")}", json)
            "POST auth/telegram/init", "POST auth/link/telegram/init" -> {
                val token = UUID.randomUUID().toString()
                telegramTokens[token] = ""
                respond(ex, 200, buildJsonObject {
                    put("token", token)
                    put("bot_url", "${baseUrl}telegram/start?token=$token")
                })
            }
            "GET telegram/start" -> {
                confirmTelegram(query["token"].orEmpty(), query["user"] ?: "tg-${query["token"]}")
                respond(ex, 200, buildJsonObject { put("detail", "started") })
            }
            "POST auth/telegram/check" -> {
                val user = telegramTokens[json.str("token")]
                when {
                    user == null -> respond(ex, 404, buildJsonObject { put("detail", "Невідомий токен") })
                    user.isEmpty() -> respond(ex, 200, buildJsonObject { put("status", "pending") })
                    else -> signIn(ex, "telegram:$user", json, completed = true)
                }
            }
            "POST auth/discord/init" -> {
                val state = UUID.randomUUID().toString()
                discordStates[state] = json.str("device_id")
                respond(ex, 200, buildJsonObject { put("authorize_url", "${baseUrl}discord/authorize?state=$state") })
            }
            "GET discord/authorize" -> discordRedirect(ex, query)
            "POST auth/refresh" -> {
                val id = refreshTokens.remove(json.str("refresh_token"))
                if (id == null || accounts[id] == null) {
                    respond(ex, 401, buildJsonObject { put("detail", "Invalid refresh token") })
                } else {
                    respond(ex, 200, tokens(id, isNew = false))
                }
            }
            "GET launcher/cdns" -> respond(ex, 200, buildJsonObject {
                put("cdns", buildJsonArray {
                    cdns.forEachIndexed { i, name -> add(buildJsonObject { put("id", i + 1); put("url", "$baseUrl$name") }) }
                })
            })
            else -> handleAuthorized(ex, method, path, json)
        }
    }

    private fun handleAuthorized(ex: HttpExchange, method: String, path: String, json: JsonObject) {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = bearer?.let { accessTokens[it] }?.takeIf { !expired(bearer) }?.let { accounts[it] }
            ?: return respond(ex, 401, buildJsonObject { put("detail", "Not authenticated") })

        when ("$method $path") {
            "GET auth/methods" -> respond(ex, 200, buildJsonObject {
                listOf("google", "telegram", "discord").forEach { put(it, it in account.linked) }
            })
            "POST auth/link/google" -> link(ex, account, "google:${json.str("id_token")}")
            "POST auth/link/telegram/check" -> {
                val user = telegramTokens[json.str("token")]
                if (user.isNullOrEmpty()) {
                    respond(ex, 400, buildJsonObject { put("detail", "Telegram не підтверджено") })
                } else {
                    link(ex, account, "telegram:$user")
                }
            }
            "POST auth/link/discord" -> link(ex, account, "discord:${json.str("code")}")
            "GET users/me" -> respond(ex, 200, buildJsonObject { put("donate", account.donate) })
            "DELETE users/remove" -> {
                accounts.remove(account.id)
                deviceAccounts.values.removeIf { it == account.id }
                identities.values.removeIf { it == account.id }
                respond(ex, 200, buildJsonObject { put("detail", "Акаунт видалено") })
            }
            "GET characters" -> respond(ex, 200, buildJsonObject {
                put("servers", buildJsonArray {
                    servers.forEach { server ->
                        add(buildJsonObject {
                            put("server_id", server.id)
                            put("server_name", server.name)
                            put("characters", buildJsonArray {
                                account.characters.filter { it.serverId == server.id }.forEach { c ->
                                    add(buildJsonObject {
                                        put("id", c.id); put("name", c.name); put("level", 1)
                                        put("active_skin", c.skin.toString())
                                    })
                                }
                            })
                        })
                    }
                })
            })
            "POST characters/create" -> {
                val name = json.str("name")
                val serverId = json["server_id"]?.jsonPrimitive?.intOrNull
                if (!Regex("[A-Z][a-z]+_[A-Z][a-z]+").matches(name) || servers.none { it.id == serverId }) {
                    return respond(ex, 422, buildJsonObject {
                        put("detail", buildJsonArray { add(buildJsonObject { put("msg", "Ім'я має бути у форматі Ім'я_Прізвище") }) })
                    })
                }
                if (accounts.values.any { a -> a.characters.any { it.name == name } }) {
                    return respond(ex, 409, buildJsonObject { put("detail", "Це ім'я вже зайняте") })
                }
                account.characters += Character(nextId.getAndIncrement(), serverId!!, name,
                    json["sex"]?.jsonPrimitive?.intOrNull ?: 0, json["skin_id"]?.jsonPrimitive?.intOrNull ?: 0)
                respond(ex, 200, buildJsonObject { put("account_id", account.id); put("detail", "Персонажа створено") })
            }
            "DELETE characters/remove" -> {
                val removed = account.characters.removeIf {
                    it.id == json["character_id"]?.jsonPrimitive?.intOrNull &&
                        it.serverId == json["server_id"]?.jsonPrimitive?.intOrNull
                }
                if (removed) respond(ex, 200, buildJsonObject { put("detail", "Персонажа видалено") })
                else respond(ex, 404, buildJsonObject { put("detail", "Персонажа не знайдено") })
            }
            "GET servers" -> respond(ex, 200, buildJsonObject {
                put("servers", buildJsonArray {
                    servers.forEach { s ->
                        add(buildJsonObject {
                            put("id", s.id); put("name", s.name); put("ip", s.ip); put("port", s.port)
                            put("online", account.characters.count { it.serverId == s.id }); put("max_online", 1000)
                            put("is_online", true); put("ws_port", s.wsPort); put("ws_host", s.wsHost)
                        })
                    }
                })
            })
            "POST game/login" -> {
                val character = account.characters.firstOrNull { it.id == json["character_id"]?.jsonPrimitive?.intOrNull }
                    ?: return respond(ex, 404, buildJsonObject { put("detail", "Персонажа не знайдено") })
                respond(ex, 200, buildJsonObject { put("access_token", jwt("game:${character.id}")) })
            }
            "PUT launcher/fcm-token" -> {
                fcmTokens[json.str("installation_id")] = json.str("token")
                respond(ex, 200, buildJsonObject { put("status", "ok") })
            }
            "DELETE launcher/fcm-token" -> {
                fcmTokens.remove(json.str("installation_id"))
                respond(ex, 200, buildJsonObject { put("status", "ok") })
            }
            "POST launcher/heartbeat" -> {
                heartbeats += "${account.id}:${json.str("state")}"
                respond(ex, 200, null)
            }
            "PUT launcher/gp-referral" -> {
                referrals += "${account.id}:${json.str("referrer")}"
                respond(ex, 200, buildJsonObject { put("status", "ok") })
            }
            else -> respond(ex, 404, buildJsonObject { put("detail", "Not found") })
        }
    }

    // ── Accounts and tokens ────────────────────────────────────────────────

    private fun newAccount(): Account = Account(nextId.getAndIncrement()).also { accounts[it.id] = it }

    /**
     * A known identity signs into its account. A new one takes a new account, unless the device is
     * bound to another account and the caller has not confirmed a new one: then a conflict.
     */
    private fun signIn(ex: HttpExchange, identity: String, json: JsonObject, completed: Boolean = false) {
        val device = json.str("device_id")
        val known = identities[identity]?.takeIf { accounts[it] != null }
        val confirmed = json["confirm_new_account"]?.jsonPrimitive?.booleanOrNull == true
        if (known == null && deviceAccounts[device] != null && !confirmed) {
            ex.responseHeaders.add("X-Account-Conflict", "device-has-other-account")
            return respond(ex, 409, buildJsonObject { put("detail", "На цьому пристрої вже є інший акаунт.") })
        }
        val id = known ?: newAccount().id.also { identities[identity] = it; accounts[it]!!.linked += identity.substringBefore(":") }
        deviceAccounts[device] = id
        respond(ex, 200, JsonObject(tokens(id, isNew = known == null) + if (completed) mapOf("status" to JsonPrimitive("completed")) else emptyMap()))
    }

    /** A known Discord user signs in; a new one is linked to the device's account, or gets one. */
    private fun discordRedirect(ex: HttpExchange, query: Map<String, String>) {
        val device = discordStates.remove(query["state"].orEmpty())
            ?: return respond(ex, 400, buildJsonObject { put("detail", "Невідомий state") })
        val identity = "discord:${query["user"] ?: device}"
        val known = identities[identity]?.takeIf { accounts[it] != null }
        val id = known ?: (deviceAccounts[device] ?: newAccount().id)
        identities[identity] = id
        accounts[id]!!.linked += "discord"
        deviceAccounts[device] = id
        val t = tokens(id, isNew = known == null)
        val fragment = t.entries.joinToString("&") { "${it.key}=${it.value.jsonPrimitive.content}" }
        ex.responseHeaders.add("Location", "ixvitec-launcher://auth/discord#$fragment")
        respond(ex, 302, null)
    }

    private fun link(ex: HttpExchange, account: Account, identity: String) {
        val owner = identities[identity]
        if (owner != null && owner != account.id && accounts[owner] != null) {
            return respond(ex, 409, buildJsonObject { put("detail", "Цей спосіб входу вже прив'язано до іншого акаунту") })
        }
        identities[identity] = account.id
        account.linked += identity.substringBefore(":")
        respond(ex, 200, buildJsonObject { put("detail", "Прив'язано") })
    }

    private fun tokens(accountId: Int, isNew: Boolean): JsonObject {
        val access = jwt("account:$accountId")
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = accountId
        refreshTokens[refresh] = accountId
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("account_id", accountId)
            put("is_new", isNew)
        }
    }

    private fun jwt(subject: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + accessTtlSeconds
        val payload = enc.encodeToString("""{"sub":"$subject","exp":$exp,"jti":"${UUID.randomUUID()}"}""".toByteArray())
        return "$header.$payload.stub"
    }

    private fun expired(token: String): Boolean {
        val payload = String(Base64.getUrlDecoder().decode(token.split(".")[1]))
        val exp = Regex("\"exp\":(\\d+)").find(payload)!!.groupValues[1].toLong()
        return exp <= System.currentTimeMillis() / 1000
    }

    // ── CDN ─────────────────────────────────────────────────────────────────

    private fun serveCdn(ex: HttpExchange, path: String) {
        when {
            path == "config.json" -> respond(ex, 200, buildJsonObject {
                put("appWeb", buildJsonObject {
                    put("release", buildJsonObject { put("version", appWebVersion); put("apk", "${baseUrl}${cdns.last()}/launcher.apk") })
                })
                put("cefBuildTime", cefBuildTime)
                put("maintenance", maintenance)
                put("googlePlayBlocked", false)
                put("socials", buildJsonObject {
                    put("youtube", "${baseUrl}social/youtube"); put("discord", "${baseUrl}social/discord")
                    put("telegram", "${baseUrl}social/telegram")
                })
                put("keys", buildJsonObject { put("sentry", JsonNull); put("googleWebClientId", "stub-web-client") })
                put("siteUrl", "${baseUrl}site")
            })
            path == "game_files_v2.json" -> {
                val files = gameFiles()
                respond(ex, 200, buildJsonObject {
                    put("version", System.currentTimeMillis())
                    put("total_files", files.size)
                    put("files", JsonArray(files.map { (name, file) ->
                        buildJsonObject {
                            put("path", name)
                            put("size", file.length())
                            val algorithm = if (name.endsWith(".vrpk") || name.endsWith(".so")) "sha256" else "crc32"
                            put("hash_algorithm", algorithm)
                            put("hash", if (algorithm == "sha256") sha256(file.readBytes()) else crc32(file.readBytes()))
                        }
                    }))
                })
            }
            path.startsWith("files_v2/") && path.endsWith(".vchunks") ->
                serveBytes(ex, vchunks(File(gameFilesDir, path.removePrefix("files_v2/").removeSuffix(".vchunks"))))
            path.startsWith("files_v2/") -> serveBytes(ex, File(gameFilesDir, path.removePrefix("files_v2/")).takeIf { it.isFile }?.readBytes())
            path == "cef_build.zip" -> serveBytes(ex, cefBuild)
            path == "launcher.apk" -> serveBytes(ex, launcherApk)
            else -> respond(ex, 404, buildJsonObject { put("detail", "Not found") })
        }
    }

    private fun gameFiles(): List<Pair<String, File>> =
        gameFilesDir.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(gameFilesDir).invariantSeparatorsPath to it }.sortedBy { it.first }.toList()

    /** A header of 16 bytes, an empty TOC after it, then frames of [vrpkFrameSize] bytes. */
    private fun vchunks(file: File): ByteArray? {
        if (!file.isFile || !file.name.endsWith(".vrpk")) return null
        val bytes = file.readBytes()
        val header = minOf(16, bytes.size)
        return buildJsonObject {
            put("file_size", bytes.size)
            put("file_sha256", sha256(bytes))
            put("header_len", header)
            put("toc", buildJsonObject { put("offset", header); put("len", 0) })
            put("entries", buildJsonArray {
                (header until bytes.size step vrpkFrameSize).forEach { o ->
                    val l = minOf(vrpkFrameSize, bytes.size - o)
                    add(buildJsonObject { put("o", o); put("l", l); put("h", sha256(bytes.copyOfRange(o, o + l))) })
                }
            })
        }.toString().toByteArray()
    }

    /** Whole body, or 206 with the asked range ("bytes=a-b" or "bytes=a-"). */
    private fun serveBytes(ex: HttpExchange, bytes: ByteArray?) {
        if (bytes == null) return respond(ex, 404, buildJsonObject { put("detail", "Not found") })
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (range == null) {
            ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
            return
        }
        val start = range.groupValues[1].toInt()
        val end = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        ex.sendResponseHeaders(206, (end - start + 1).toLong())
        ex.responseBody.write(bytes, start, end - start + 1)
    }

    private fun respond(ex: HttpExchange, code: Int, body: JsonElement?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        if (body != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun crc32(bytes: ByteArray): String = "%08x".format(CRC32().apply { update(bytes) }.value)

        fun zip(entries: Map<String, String>): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                entries.forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }
    }
}
