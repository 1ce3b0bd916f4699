/*
 * Checks CommentoWebClient and CommentsRepository against an in-process CommentServer. setUp
 * starts the server and points the comments.baseUrl system property at its port; tearDown stops
 * it, clears the property and removes any crash reporter. The first test calls the client's
 * endpoints one after another. The rest go through the repository: sign-in, posting, nested
 * reading, paging, delete rights, and the null results that HTTP errors or unparsable bodies give.
 */
package comments

import com.sun.net.httpserver.HttpServer
import commento.CommentoWebClient
import commentserver.CommentServer
import common.CrashReporter
import common.ErrorReporting
import core.AppContext
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * "mod" is the only account the server treats as a moderator.
     */
    private val server = CommentServer(moderatorAccounts = setOf("mod"))

    @Before
    fun setUp() {
        server.start()
        // Set before any client or repository is built in a test; the unparsable-body test
        // repoints it to another server the same way.
        useServer(server.port)
        AppContext.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("comments.baseUrl")
        ErrorReporting.setReporter(null)
    }

    /**
     * The trailing slash matters: endpoint paths are appended to this base.
     */
    private fun useServer(port: Int) = System.setProperty("comments.baseUrl", "http://127.0.0.1:$port/api/")

    @Test
    fun clientCallsEveryEndpoint() {
        val client = CommentoWebClient()
        // An anonymous token is fetched first, and the logins then act on it.
        val token = client.getAnonymousToken()!!.token!!
        assertTrue(client.googleLogin(token, "ann"))
        assertTrue(client.updateName(token, "Ann Lee")!!.success)
        assertEquals("Ann Lee", client.requestSelfProfile(token)!!.commenter!!.name)
        val post = client.postComment(token, "/l/x", "hello", "root")!!.comment
        val reply = client.postComment(token, "/l/x", "re", post.commentHex)!!.comment
        val list = client.requestCommentList(token, "/l/x", 1, 10)!!
        // commentCount is 1 while the list holds both the post and its reply.
        assertEquals(1, list.commentCount)
        assertEquals(listOf("hello", "re"), list.comments.map { it.markdown })
        assertEquals("Ann Lee", list.commenters[post.commenterHex]!!.name)
        // The context of the reply is its parent post.
        assertEquals(post.commentHex, client.requestContext(reply.commentHex)!!.hex)
        assertEquals(listOf("re"), client.requestCommentTree(token, "/l/x", reply.commentHex)!!.comments.map { it.markdown })
        assertTrue(client.deleteComment(token, post.commentHex)!!.success)
        // Once the post is deleted, an anonymous read of the page returns no comments, the reply
        // included.
        assertEquals(0, client.requestCommentList("anonymous", "/l/x", 1, 10)!!.comments.size)
        assertTrue(client.huaweiLogin(client.getAnonymousToken()!!.token!!, "bob")!!.success)
    }

    @Test
    fun repositorySignsInPostsReadsAndDeletes() {
        val repo = CommentsRepository()
        assertEquals("ann", repo.signInWithGoogleToken("ann")!!.name)
        assertTrue(repo.updateProfileName("Ann Lee"))
        assertEquals("Ann Lee", repo.getCustomName())
        val first = repo.postComment("x", "first")!!
        assertEquals(1, repo.postComment("x", "reply", first.hex)!!.depth)
        repo.postComment("x", "second")
        // The counter reads 2 although three comments were posted, one of them a reply.
        assertEquals(2, repo.commentCounter.count)

        // A second repository finds the signed-in user saved by the first.
        val reader = CommentsRepository()
        assertEquals("ann", reader.loadCurrentUser()!!.name)
        val roots = reader.requestComments("x")!!
        // Roots come newest first, and the reply is nested under "first".
        assertEquals(listOf("second", "first"), roots.map { it.markdown })
        assertEquals(listOf("reply"), roots[1].children.map { it.markdown })
        assertEquals("Ann Lee", roots[1].children[0].commenter!!.name)
        assertEquals(listOf("reply"), reader.requestSubTree("x", roots[1])!!.single().children.map { it.markdown })
        // The tree asked for by the reply's hex holds its root thread.
        val thread = reader.requestCommentTree("x", roots[1].children[0].hex)!!
        assertEquals(listOf("first"), thread.map { it.markdown })
        assertTrue(runBlocking { reader.deleteComment(roots[0].hex) })
        assertEquals(listOf("first"), reader.requestComments("x")!!.map { it.markdown })

        assertEquals("bob", repo.signInWithHuaweiToken("bob")!!.name)
        repo.signOut()
        assertFalse(repo.isSignedIn())
    }

    @Test
    fun httpErrorAndUnparsableBodyGiveNull() {
        val repo = CommentsRepository()
        // An empty token gives an HTTP error and so null, without throwing.
        assertNull(repo.signInWithGoogleToken(""))
        repo.signInWithGoogleToken("ann")
        // A post to a missing parent fails but leaves the user signed in.
        assertNull(repo.postComment("x", "reply", "no-such-parent"))
        assertTrue(repo.isSignedIn())

        // A bare server answering 200 with a non-JSON body; it is stopped in finally so a failed
        // assertion does not leave it running.
        val text = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        text.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 8)
            exchange.responseBody.use { it.write("not json".toByteArray()) }
        }
        text.start()
        useServer(text.address.port)
        try {
            assertNull(CommentoWebClient().getAnonymousToken())
            assertNull(CommentsRepository().requestComments("x"))
        } finally {
            text.stop(0)
        }
    }

    @Test
    fun failedPostClearsSavedToken() {
        val repo = CommentsRepository()
        repo.signInWithGoogleToken("ann")
        // The stored token is replaced with one the server rejects, and a failed post then signs
        // the user out.
        repo.getSharedPreferences().edit().putString("commenterToken", "expired").commit()
        assertNull(repo.postComment("x", "text"))
        assertFalse(repo.isSignedIn())
    }

    @Test
    fun nextPageIsPageTwo() {
        val repo = CommentsRepository()
        repo.signInWithGoogleToken("ann")
        // PAGE_SIZE + 1 posts: the first page holds PAGE_SIZE, the next page only the oldest "c0",
        // and the cache ends with all of them.
        repeat(PAGE_SIZE + 1) { repo.postComment("x", "c$it") }
        assertEquals(PAGE_SIZE, repo.requestComments("x")!!.size)
        assertEquals(listOf("c0"), repo.requestCommentsWithPaging("x")!!.map { it.markdown })
        assertEquals(PAGE_SIZE + 1, repo.comments.size)
    }

    @Test
    fun pagingEndsOnAnEmptyPageAndStartsOnAnEmptyCache() {
        val repo = CommentsRepository()
        assertTrue(repo.requestComments("none")!!.isEmpty())
        // With no comments the paging call returns an empty list rather than null.
        assertTrue("no comments, page size 0", repo.requestCommentsWithPaging("none")!!.isEmpty())
        repo.signInWithGoogleToken("ann")
        repeat(PAGE_SIZE) { repo.postComment("x", "c$it") }
        assertEquals(PAGE_SIZE, repo.requestComments("x")!!.size)
        // After a full last page the next page is empty, while a fresh repository with an empty
        // cache starts paging from the first page.
        assertTrue("the page after a full last one is empty", repo.requestCommentsWithPaging("x")!!.isEmpty())
        assertEquals(PAGE_SIZE, CommentsRepository().requestCommentsWithPaging("x")!!.size)
    }

    @Test
    fun deletingAnotherCommentersCommentIsRefusedAndReported() {
        val reports = mutableListOf<String>()
        // Records keys and messages in the order the repository reports them.
        ErrorReporting.setReporter(object : CrashReporter {
            override fun setCustomKey(key: String, value: String?) {
                reports += "$key=$value"
            }

            override fun report(e: Throwable) {
                reports += e.message!!
            }
        })
        val repo = CommentsRepository()
        repo.signInWithGoogleToken("ann")
        val hex = repo.postComment("x", "mine")!!.hex
        repo.signInWithGoogleToken("bob")
        assertFalse(runBlocking { repo.deleteComment(hex) })
        // The refusal reports the server message and the hex as keys before the error itself.
        assertEquals(listOf("message=not allowed", "hex=$hex", "Error deleting comment"), reports)

        repo.signInWithGoogleToken("mod")
        // Moderator status is fetched for page "x"; after it, the same delete succeeds.
        repo.updateModeratorStatus("x")
        assertTrue(repo.commentCounter.isModerator)
        assertTrue(runBlocking { repo.deleteComment(hex) })
    }
}
