package comments

/**
 * Totals of a landscape's comment page.
 */
class CommentCounter {
    /** Number of top-level comments. */
    var count = 0
    var isModerator = false
    /** The deepest reply nesting shown. */
    val maxDepth = 5
}
