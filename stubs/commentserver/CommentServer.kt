// Stand-in for the comment server, which cannot be reached from here: a plain JVM HTTP server that
// keeps commenters, tokens and comments in memory and serves the endpoints CommentoWebClient calls
// under /api/. Google and Huawei sign-in are not rebuilt: a provider token is an opaque account key.
package commentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import commentomodel.CommentListRequest
import commentomodel.CommentListResponse
import commentomodel.CommentRecord
import commentomodel.CommenterResponse
import commentomodel.CommentoJson
import commentomodel.ContextRequest
import commentomodel.ContextResponse
import commentomodel.DeleteCommentRequest
import commentomodel.DeleteCommentResponse
import commentomodel.NewTokenResponse
import commentomodel.PostCommentRequest
import commentomodel.PostCommentResponse
import commentomodel.SelfRequest
import commentomodel.SelfResponse
import commentomodel.SubTreeCommentListRequest
import commentomodel.UpdateNameRequest
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import model.UserProfile

/** Serves on 127.0.0.1:[port] (0 picks a free port); accounts in [moderatorAccounts] moderate every page. */
class CommentServer(port: Int = 0, private val moderatorAccounts: Set<String> = emptySet()) {
    private class Comment(val path: String, val record: CommentRecord)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val tokens = HashMap<String, String?>()       // commenter token -> commenter hex, null while unbound
    private val accounts = HashMap<String, String>()      // account key -> commenter hex
    private val commenters = HashMap<String, UserProfile>()
    private val comments = ArrayList<Comment>()
    private var nextId = 1L

    val port: Int get() = server.address.port

    init {
        // The default executor runs one exchange at a time, so the maps need no locks.
        server.createContext("/api/") { answer(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/api/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, reply) = try {
            route(route, query, body)
        } catch (e: SerializationException) {
            fail("bad request: ${e.message}", 400)
        }
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(route: String, query: Map<String, String>, body: String): Pair<Int, String> {
        return when (route) {
            "commenter/token/new" -> ok(NewTokenResponse(true, newHex().also { tokens[it] = null }))
            "oauth/google/callback" -> if (bind(query)) ok(CommenterResponse(true)) else fail("login refused", 401)
            "oauth/huawei/callback" -> if (bind(query)) ok(CommenterResponse(true)) else fail("login refused")
            "commenter/self" -> ok(SelfResponse(true, commenters[commenterOf(decode<SelfRequest>(body).token) ?: return fail("not signed in")]))
            "commenter/update" -> {
                val request = decode<UpdateNameRequest>(body)
                val hex = commenterOf(request.commenterToken) ?: return fail("not signed in")
                commenters[hex] = commenters.getValue(hex).copy(name = request.name)
                ok(CommenterResponse(true))
            }
            "comment/list" -> ok(list(decode(body)))
            "comment/subtree" -> subtree(decode(body))
            "comment/new" -> post(decode(body))
            "comment/delete" -> delete(decode(body))
            "comment/context" -> ok(ContextResponse(true, find(decode<ContextRequest>(body).commentHex)?.record?.parentHex ?: return fail("no such comment")))
            else -> fail("no such endpoint", 404)
        }
    }

    /** Binds the commenter token in "state" to the account "code", creating its commenter on first sight. */
    private fun bind(query: Map<String, String>): Boolean {
        val token = query["state"]
        val account = query["code"]
        if (token == null || token !in tokens || account.isNullOrEmpty()) return false
        val hex = accounts.getOrPut(account) { newHex().also { commenters[it] = UserProfile(account, it) } }
        tokens[token] = hex
        return true
    }

    private fun list(request: CommentListRequest): CommentListResponse {
        val roots = roots(request.path)
        // Ids grow with time, so they order comments posted within the same millisecond too.
        val sorted = if (request.sort == "oldest") roots.sortedBy { it.id } else roots.sortedByDescending { it.id }
        val page = sorted.drop(((request.page - 1) * request.size).coerceAtLeast(0)).take(request.size.coerceAtLeast(0))
        return reply(request.token, page.flatMap { thread(it) }, roots.size)
    }

    private fun subtree(request: SubTreeCommentListRequest): Pair<Int, String> {
        val parent = find(request.parentHex)?.takeIf { it.path == request.path } ?: return fail("no such comment")
        return ok(reply(request.token, thread(parent.record), roots(request.path).size))
    }

    private fun post(request: PostCommentRequest): Pair<Int, String> {
        // Only sign-in problems answer success:false, since the app then drops its saved token.
        val hex = commenterOf(request.token) ?: return fail("not signed in")
        if (request.parentCommentHex != "root" && find(request.parentCommentHex)?.path != request.path) {
            return fail("no such parent comment", 400)
        }
        val record = CommentRecord(nextId++, newHex(), request.parentCommentHex, hex, request.comment, 0, System.currentTimeMillis())
        comments.add(Comment(request.path, record))
        return ok(PostCommentResponse(true, comment = record))
    }

    private fun delete(request: DeleteCommentRequest): Pair<Int, String> {
        val comment = find(request.commentHex) ?: return ok(DeleteCommentResponse(false, "no such comment"))
        val hex = commenterOf(request.token)
        if (hex == null || (hex != comment.record.commenterHex && !isModerator(hex))) {
            return ok(DeleteCommentResponse(false, "not allowed"))
        }
        val gone = thread(comment.record).map { it.commentHex }.toSet()
        comments.removeAll { it.record.commentHex in gone }
        return ok(DeleteCommentResponse(true))
    }

    /** A comment and all its replies, newest first within each level. */
    private fun thread(record: CommentRecord): List<CommentRecord> = listOf(record) +
        comments.filter { it.record.parentHex == record.commentHex }.map { it.record }
            .sortedByDescending { it.id }.flatMap { thread(it) }

    private fun reply(token: String, records: List<CommentRecord>, count: Int) = CommentListResponse(
        success = true,
        isModerator = commenterOf(token)?.let { isModerator(it) } ?: false,
        commentCount = count,
        comments = records,
        commenters = records.map { it.commenterHex }.distinct().associateWith { commenters.getValue(it) },
    )

    /** The commenter of a bound token; null for "anonymous", unknown or unbound tokens. */
    private fun commenterOf(token: String): String? = tokens[token]

    private fun isModerator(hex: String) = accounts.any { (account, h) -> h == hex && account in moderatorAccounts }

    private fun roots(path: String) = comments.filter { it.path == path && it.record.parentHex == "root" }.map { it.record }

    private fun find(hex: String) = comments.find { it.record.commentHex == hex }

    private fun newHex() = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun fail(message: String, status: Int = 200) = status to CommentoJson.encodeToString(buildJsonObject {
        put("success", false)
        put("message", message)
    })

    private inline fun <reified T> decode(body: String): T = CommentoJson.decodeFromString(body)

    private inline fun <reified T> ok(value: T) = 200 to CommentoJson.encodeToString(value)
}

/** Starts the server on -Dport (default 8090); -Dmoderators takes a comma-separated list of account keys. */
fun main() {
    val moderators = System.getProperty("moderators").orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
    val server = CommentServer(System.getProperty("port", "8090").toInt(), moderators)
    server.start()
    println("Comment server on http://127.0.0.1:${server.port}/api/")
}
