package comments

import commentomodel.CommentRecord
import commentomodel.PostCommentResponse
import model.UserProfile

/**
 * Builds comment trees from the server's flat comment list and its commenters.
 */
class CommentTreeBuilder {
    private var currentUser: UserProfile? = null

    fun setCurrentUser(user: UserProfile?) {
        currentUser = user
    }

    /** The root items: records whose parent is not in the list, with their replies nested. */
    fun build(items: List<CommentRecord>, users: Map<String, UserProfile>): List<CommentItem> = build(items, users, 0)

    /** The thread of a subtree reply, rooted at the record of [parent]. */
    fun buildTree(parent: CommentItem, commentRecords: List<CommentRecord>, userRecords: Map<String, UserProfile>): List<CommentItem> =
        build(commentRecords, userRecords, parent.depth)

    /** The item of a comment that [userRecord] has just posted. */
    fun buildRoot(userRecord: UserProfile, commentRecord: PostCommentResponse): CommentItem =
        toItem(commentRecord.comment, userRecord)

    private fun build(items: List<CommentRecord>, users: Map<String, UserProfile>, rootDepth: Int): List<CommentItem> {
        val hexes = items.map { it.commentHex }.toSet()
        val byParent = items.groupBy { it.parentHex }
        // A commenter missing from users leaves the item's commenter null.
        fun make(record: CommentRecord, depth: Int): CommentItem = toItem(record, users[record.commenterHex]).also { item ->
            item.depth = depth
            // Each level down adds one to depth; records reachable only through a parent cycle
            // never appear.
            item.children = byParent[record.commentHex].orEmpty().map { make(it, depth + 1) }
        }
        // A record is a root when its parent hex is not in the list: for A (parent "root"), B
        // (parent A) and C (parent an unlisted hex), the roots are A and C, with B under A.
        return items.filter { it.parentHex !in hexes }.map { make(it, rootDepth) }
    }

    private fun toItem(record: CommentRecord, commenter: UserProfile?) = CommentItem().apply {
        id = record.id
        hex = record.commentHex
        parentHex = record.parentHex
        this.commenter = commenter
        markdown = record.markdown
        upVotes = record.score
    }
}
