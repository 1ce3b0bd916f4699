package comments

import model.UserProfile

/**
 * One comment of a thread with its replies; two items are equal when their hex is.
 */
class CommentItem {
    var id = 0L
    var hex = ""
    var parentHex: String? = null
    var commenter: UserProfile? = null
    var markdown: String? = null
    var upVotes = 0
    var depth = 0
    var maxDepth = 0
    var children: List<CommentItem> = emptyList()

    fun addChild(child: CommentItem) {
        // Overwrites any depth and parent the child had.
        child.depth = depth + 1
        child.parentHex = hex
        // Builds a new list, so a children list read before is left unchanged.
        children = children + child
    }

    override fun equals(other: Any?) = other is CommentItem && other.hex == hex

    override fun hashCode() = hex.hashCode()
}
