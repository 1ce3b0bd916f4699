/*
 * Runs a scripted session against a comments server set up outside the test. It signs in, posts
 * two comments and a reply to the first, prints the tree, deletes the second and prints again.
 * show() prints each comment indented one step deeper per depth, with its commenter, text and the
 * first eight characters of its hex, and recurses into children. A null list prints only the
 * title.
 */
package comments

import core.AppContext
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Example against a running comment server (README "Comments"); not one of the tests. */
@RunWith(RobolectricTestRunner::class)
class CommentsExample {
    @Test
    fun run() {
        // The repository needs AppContext before it is created.
        AppContext.init(RuntimeEnvironment.getApplication())
        val repo = CommentsRepository()
        println("signed in as ${repo.signInWithGoogleToken("example-account")?.name}")
        val first = checkNotNull(repo.postComment("example", "First comment"))
        val second = checkNotNull(repo.postComment("example", "Second comment"))
        repo.postComment("example", "A reply to the first", first.hex)
        show("comments", repo.requestComments("example"))
        println("deleted second: ${runBlocking { repo.deleteComment(second.hex) }}")
        show("after the delete", repo.requestComments("example"))
    }

    private fun show(title: String, items: List<CommentItem>?) {
        println("$title:")
        fun line(item: CommentItem) {
            println("  ".repeat(item.depth + 1) + "${item.commenter?.name}: ${item.markdown} [${item.hex.take(8)}]")
            item.children.forEach { line(it) }
        }
        items.orEmpty().forEach { line(it) }
    }
}
