/*
 * Keeps an in-memory tree of comments for a landscape, filled from a CommentoWebClient either page
 * by page or as a subtree, and handles commenter sign-in, posting and deletion. Root items live in
 * comments, replies hang off each item's children, and CommentTreeBuilder turns server records
 * into that tree using the current user. The commenter token, its timestamp, the commenter name
 * and a custom name are kept in private shared preferences, while user, loaded and the
 * CommentCounter are in-memory state. A first requestComments or requestCommentTree sets loaded,
 * after which pageSize and requestCommentsWithPaging follow the server's comment count.
 */
package comments

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.JsonElement

import common.AppFlags
import core.AppContext
import common.ErrorReporting
import core.Logger
import time.TimeUtil

import commento.CommentoWebClient

import commentomodel.CommentListResponse
import model.UserProfile

import logging.AppLogger

import rs.lib.mp.json.JsonUtil

/**
 * Number of comments asked for per page, and the upper bound for pageSize.
 */
const val PAGE_SIZE = 50

private const val TAG = "CommentsRepository"

/**
 * Stores comments loaded from the server
 */
class CommentsRepository {
    /**
     * Current commenter, set by sign-in, loadCurrentUser or setCurrentUser; postComment requires
     * it to be non-null.
     */
    private var user: UserProfile? = null
    /**
     * Built on first use; the sign-in methods create their own client instead of using this one.
     */
    private val api: CommentoWebClient by lazy {
        CommentoWebClient()
    }
    /**
     * When true, requestComments and requestCommentTree build sample items instead of calling the
     * server.
     */
    private var useDummyData = false
    var comments: MutableList<CommentItem> = mutableListOf()
        private set
    /**
     * Holds the total comment count, the moderator flag and maxDepth shared with the UI through
     * commentCounter.
     */
    private var counter = CommentCounter()
    /**
     * Stays false until a requestComments or requestCommentTree call has finished, which changes
     * how pageSize is computed.
     */
    private var loaded = false
    val pageSize: Int
        get() {
            // Once a load has finished with zero comments the page size becomes 0, and
            // requestCommentsWithPaging has no page to ask for.
            if (counter.count == 0 && loaded) {
                // no data
                return 0
            }
            // Before any load the count is unknown, so a full page is requested.
            if (!loaded) {
                return PAGE_SIZE
            }
            // After loading, the page shrinks to the known total, e.g. a count of 12 gives 12 and
            // a count of 300 gives 50.
            return PAGE_SIZE.coerceAtMost(counter.count)
        }

    /**
     * Context is captured once at construction and used for every preferences lookup.
     */
    private var context = AppContext.getInstance().getContext()

    /**
     * Flattens the response into root items: the builder links each comment to its commenter and
     * nests replies, returning only top-level items.
     */
    private fun convertCommentList(commentListResponse: CommentListResponse): List<CommentItem> {
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.setCurrentUser(this.user)
        Logger.log(TAG, "convertCommentListResponse: ${commentListResponse.comments.size} comments")
        val start = TimeUtil.now()
        val result =
            treeBuilder.build(
                items = commentListResponse.comments,
                users = commentListResponse.commenters,
            )
        Logger.log(TAG, "convertCommentListResponse: ${result.size} root items")
        Logger.log(TAG, "convertCommentListResponse: finished after ${(TimeUtil.now() - start) / 1000f} ms")
        return result
    }

    // Removes the comment with the given hex from the subtree of parent
    private fun removeComment(parent: CommentItem, hex: String): Boolean {
        // Depth-first search that stops at the first match; the parent's children list is replaced
        // by a copy without the match rather than edited in place.
        for (child in parent.children) {
            if (child.hex == hex) {
                val children = ArrayList(parent.children)
                children.remove(child)
                parent.children = children
                return true
            }
            if (child.children.isNotEmpty() && removeComment(child, hex)) {
                return true
            }
        }
        return false
    }

    private fun findComment(hex: String): CommentItem? {
        // Checks each root first, then its descendants, so the first match in list order wins;
        // returns null if the hex is not in the cached tree.
        for (item in comments) {
            if (hex == item.hex) {
                return item
            }
            val found = findChild(item, hex) ?: continue
            return found
        }
        return null
    }

    private fun findChild(parent: CommentItem, hex: String): CommentItem? {
        for (child in parent.children) {
            if (child.hex == hex) {
                return child
            }
            if (child.children.isNotEmpty()) {
                val found = findChild(child, hex) ?: continue
                return found
            }
        }
        return null
    }

    /**
     * Exchanges an external access token for a commenter session: get an anonymous token, bind the
     * login to it, then fetch the profile. Any failed step returns null and persists nothing.
     */
    fun signInWithGoogleToken(accessToken: String): UserProfile? {
        val profile: UserProfile?
        AppLogger.log(TAG, "signInWithGoogleToken")
        val api = CommentoWebClient()
        val tokenResponse = api.getAnonymousToken()
        if (tokenResponse?.success != true) {
            return null
        }
        val commentoToken = tokenResponse.token ?: return null
        val isLoginSuccess = api.googleLogin(commentoToken, accessToken)
        if (!isLoginSuccess) {
            return null
        }
        val profileResponse =
            (api.requestSelfProfile(commentoToken) ?: return null)
        profile = profileResponse.commenter ?: return null
        val userName = profile.name
        // Saves the token, the time it was saved and only the profile name; loadCurrentUser later
        // rebuilds a profile from that name.
        getSharedPreferences().edit()
            .putString("commenterToken", commentoToken)
            .putLong("commenterTokenGmt", TimeUtil.now())
            .putString("commenter", userName)
            .apply()
        this.user = profileResponse.commenter
        return profileResponse.commenter
    }

    /**
     * Same flow as signInWithGoogleToken, except the login call returns a response whose error is
     * logged when success is false.
     */
    fun signInWithHuaweiToken(token: String): UserProfile? {
        val profile: UserProfile?
        AppLogger.log(TAG, "signInWithHuaweiTokenAndName")
        val api = CommentoWebClient()
        val tokenResponse = api.getAnonymousToken()
        if (tokenResponse?.success != true) {
            return null
        }
        val commentoToken = tokenResponse.token ?: return null
        val loginResponse = api.huaweiLogin(commentoToken, token) ?: return null
        if (!loginResponse.success) {
            AppLogger.log(TAG, "signInWithHuaweiTokenAndName: error=${loginResponse.error}")
            return null
        }
        val profileResponse =
            (api.requestSelfProfile(commentoToken) ?: return null)
        profile = profileResponse.commenter ?: return null
        val userName = profile.name
        getSharedPreferences().edit()
            .putString("commenterToken", commentoToken)
            .putLong("commenterTokenGmt", TimeUtil.now())
            .putString("commenter", userName)
            .apply()
        this.user = profile
        return profileResponse.commenter
    }

    /**
     * Clears all three saved commenter keys; the custom name is left in place.
     */
    fun signOut() {
        AppLogger.log(TAG, "signOut")
        getSharedPreferences().edit()
            .remove("commenterToken")
            .remove("commenterTokenGmt")
            .remove("commenter")
            .apply()
        // Sign-out clears the in-memory user but not the loaded comments.
        user = null
        counter.isModerator = false

    }

    /**
     * Only checks that a token is stored; the token is not validated against the server.
     */
    fun isSignedIn(): Boolean {
        return  getSharedPreferences().getString("commenterToken", null) != null
    }

    /**
     * Requests a single comment (page 1, size 1) just to read the moderator flag; without a token
     * or response the flag keeps its old value.
     */
    fun updateModeratorStatus(landscapeId: String) {
        AppLogger.log(TAG, "updateModeratorStatus: $landscapeId")

        val urlPath = "/l/$landscapeId"
        val token = getCommenterToken() ?: return
        val response = api.requestCommentList(token, urlPath, 1, 1)
        if (response == null) return
        AppLogger.log(TAG, "updateModeratorStatus: isModerator=${response.isModerator}")
        counter.isModerator = response.isModerator
    }

    /**
     * Saves the name locally only after the server reports success.
     */
    fun updateProfileName(name: String): Boolean {
        Logger.log(TAG, "updateProfileName: $name")
        val token = getCommenterToken() ?: return false
        val response = api.updateName(token, name)
        if (response == null) {
            return false
        }
        AppLogger.log(TAG, "updateProfileName: success=${response.success}")
        if (!response.success) {
            return false
        }
        setCustomName(name)
        return true
    }

    /**
     * Builds a sample root item whose hex is a fixed label, used only by the sample-data paths.
     */
    fun createSampleComment(): CommentItem {
        val item = CommentItem()
        item.id = System.currentTimeMillis()
        item.hex = "parent 1"
        item.commenter = UserProfile("Author " + item.hex)
        item.upVotes = 1
        item.markdown = "Message from " + item.commenter
        return item
    }

    fun createSampleReplies(parentItem: CommentItem): List<CommentItem> {
        val result = mutableListOf<CommentItem>()
        result.add(parentItem)
        // Adds pageSize - 2 children to the parent, e.g. 48 when pageSize is 50; only the parent
        // is placed in the returned list, with the replies reachable through its children.
        for (i in 1..<pageSize - 1) {
            val item = CommentItem()
            item.id = System.currentTimeMillis()
            item.hex = "child " + i
            item.depth = parentItem.depth + 1
            item.parentHex = parentItem.hex
            item.commenter = UserProfile("Author " + item.hex)
            item.upVotes = 1
            item.markdown = "Reply message " + i
            parentItem.addChild(item)
        }
        return result
    }

    suspend fun deleteComment(hex: String): Boolean {
        AppLogger.log(TAG, "deleteComment: $hex")

        // With no saved token the block returns null and no request is made, so the result below
        // is false.
        val deleteResponse = withContext(Dispatchers.IO) {
            val token = getCommenterToken() ?: return@withContext null
            api.deleteComment(token, hex)
        }
        // The cached tree is pruned whether or not the server call succeeded; only the counter
        // below waits for success.
        for (i in comments) {
            if (i.hex == hex) {
                comments.remove(i)
                break
            }
            if (removeComment(i, hex)) {
                break
            }
        }
        val result = if (deleteResponse == null) {
            false
        } else {
            // Failures are sent to error reporting only when reporting is enabled and the build is
            // not a debug build.
            if (!deleteResponse.success && AppFlags.reportErrors && !AppFlags.isDebug) {
                ErrorReporting.setCustomKey("message", deleteResponse.message)
                ErrorReporting.setCustomKey("hex", hex)
                ErrorReporting.report(RuntimeException("Error deleting comment"))
            }
            deleteResponse.success
        }

        // The total drops for any deleted comment, root or reply.
        if (result) {
            counter.count--
        }

        return result
    }



    @SuppressLint("ApplySharedPref")
    fun postComment(
        landscapeId: String,
        text: String,
        parentHex: String? = null,
    ): CommentItem? {
        AppLogger.log(TAG, "postComment: $landscapeId")
        // A null parentHex posts a top-level comment, sent to the server as the parent value
        // "root".
        val parent = parentHex ?: "root"
        // Throws IllegalStateException if no token is saved, so callers must be signed in first.
        val postCommentResponse =
            api.postComment(checkNotNull(getCommenterToken()), "/l/$landscapeId", text, parent) ?: return null
        if (!postCommentResponse.success) {
            // remove saved token
            AppLogger.log(TAG, "postComment: removing saved token")
            // Only the token key is removed; the saved name and timestamp stay.
            getSharedPreferences().edit()
                .remove("commenterToken")
                .apply()
            return null
        }
        // Requires a current user, from sign-in or loadCurrentUser, or this throws.
        val currentUser = checkNotNull(user)
        val builder = CommentTreeBuilder()
        builder.setCurrentUser(currentUser)
        val item =
            builder.buildRoot(
                userRecord = currentUser,
                commentRecord = postCommentResponse
            )
        item.maxDepth = counter.maxDepth
        AppLogger.log(TAG, "postComment: added comment ${postCommentResponse.id}")
        // A reply must have its parent in the cached tree or checkNotNull throws; replies do not
        // change the total, while a new root comment is counted and put first in the list.
        if (parentHex != null) {
            // add to children
            val parent = checkNotNull(findComment(parentHex))
            parent.addChild(item)
        } else {
            counter.count++
            comments.add(0, item)
        }
        return item
    }


    val commentCounter: CommentCounter
        get() = counter

    val currentUser: UserProfile?
        get() = user
    /**
     * Returns null when signed out, which the request methods replace with "anonymous".
     */
    fun getCommenterToken(): String? {
        val sp = getSharedPreferences()
        return sp.getString("commenterToken", null)
    }

    fun getCustomName(): String? {
        val sp = getSharedPreferences()
        return sp.getString("customName", null)
    }

    fun getSharedPreferences(): SharedPreferences {
        val appContext = context
        return appContext.getSharedPreferences("comments_repo_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Returns the signed-in user, read from the saved preferences or requested from the server
     */
    fun loadCurrentUser(): UserProfile? {
        // Without a token there is no user. If no name is saved, the profile is fetched and its
        // name stored; when that request fails, whatever user was already set is returned.
        val token = getCommenterToken() ?: return null
        val commenterJson = getSharedPreferences().getString("commenter", null)
        if (commenterJson == null) {
            val profileResponse = api.requestSelfProfile(token)
            if (profileResponse != null) {
                val profile = profileResponse.commenter
                if (profile != null) {
                    setCurrentUser(profile)
                    val userName = profile.name
                    getSharedPreferences().edit()
                        .putString("commenter", userName)
                        .apply()
                }
            }
            return user
        }
        // A saved name yields a profile built from that string alone, with no server call.
        val profile = UserProfile(commenterJson)
        setCurrentUser(profile)
        return profile
    }

    /**
     * Replaces the whole cached list with the first page and sets loaded; the moderator flag is
     * only updated when a user is set.
     */
    fun requestComments(landscapeId: String): List<CommentItem>? {
        AppLogger.log(TAG, "requestComments: landscape=$landscapeId, pageSize=$pageSize")
        val items: List<CommentItem>
        if (useDummyData) {
            val parentItem = createSampleComment()
            // Setting count before the replies are built keeps pageSize at PAGE_SIZE, since loaded
            // is still false.
            counter.count = pageSize
            items = createSampleReplies(parentItem)
        } else {
            val urlPath = "/l/" + landscapeId
            val token = getCommenterToken() ?: "anonymous"
            val response = api.requestCommentList(token, urlPath, 1, pageSize)
            if (response == null) {
                return null
            }
            if (user != null) {
                commentCounter.isModerator = response.isModerator
            }
            counter.count = response.commentCount
            items = convertCommentList(response)
        }
        this.comments = ArrayList(items)
        loaded = true
        return comments
    }

    fun requestCommentTree(landscapeId: String, commentHex: String): List<CommentItem>? {
        AppLogger.log(TAG, "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        val items: List<CommentItem>
        if (useDummyData) {
            val parentItem = createSampleComment()
            counter.count = pageSize
            items = createSampleReplies(parentItem)
        } else {
            // Resolves which hex the tree should be loaded for: a returned hex of "root" means the
            // requested comment itself is used, otherwise the returned hex is.
            val pathToKnownItemResponse = api.requestContext(commentHex)
            if (pathToKnownItemResponse == null) {
                return null
            }
            val path = pathToKnownItemResponse.hex
            val hex =
                if (    "root" == path) {
                    commentHex
                } else {
                    path
                }

            val urlPath = "/l/" + landscapeId
            val token = getCommenterToken() ?: "anonymous"
            val response =
                api.requestCommentTree(token, urlPath, hex) ?: return null
            if (user != null) {
                commentCounter.isModerator = response.isModerator
            }
            counter.count = response.commentCount
            items = convertCommentList(response)
        }
        // Like requestComments, this replaces the cached list and marks the repository as loaded.
        this.comments = ArrayList(items)
        loaded = true
        return comments
    }

    fun requestCommentsWithPaging(landscapeId: String): List<CommentItem>? {
        // Returns an empty list without a request once a load has found no comments.
        if (pageSize == 0) return emptyList()
        // Page number comes from the number of cached root items, e.g. 50 cached with pageSize 50
        // gives page 2, and 100 cached gives page 3.
        val page = (comments.size / pageSize) + 1

        AppLogger.log(TAG, "requestCommentsWithPaging: landscape=$landscapeId, page=$page, size=$pageSize")
        val urlPath = "/l/" + landscapeId
        // Paging always asks anonymously, so the moderator flag is not updated here.
        val response = api.requestCommentList("anonymous", urlPath, page, pageSize) ?: return null
        counter.count = response.commentCount
        val newItems = convertCommentList(response)
        // An empty page ends paging. Throws if the last new item equals the last cached one, i.e.
        // the same page was fetched twice.
        if (newItems.isEmpty()) return newItems
        check(comments.lastOrNull() != newItems.last())
        comments.addAll(newItems)
        AppLogger.log(TAG, "requestCommentsWithPaging: total cached items count=${comments.size} of ${counter.count}")
        return newItems
    }

    /**
     * Reloads the replies of one item and attaches them to that cached item, leaving the rest of
     * the tree unchanged.
     */
    fun requestSubTree(
        landscapeId: String,
        parentItem: CommentItem,
    ): List<CommentItem>? {
        AppLogger.log(TAG, "requestSubTree: landscape=$landscapeId, parent=${parentItem.hex}")
        val urlPath = "/l/" + landscapeId
        val response = api.requestCommentTree("anonymous", urlPath, parentItem.hex) ?: return null
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.setCurrentUser(user)

        // only the tree of parentItem is expected
        val items = treeBuilder.buildTree(
            parent = parentItem,
            commentRecords = response.comments,
            userRecords = response.commenters,
        )
        // Throws IllegalStateException unless the builder returns exactly one root.
        check(items.size == 1)
        // The parent's children are replaced, not merged, so replies loaded earlier are dropped.
        parentItem.children = items.first().children
        return items
    }

    fun setCurrentUser(profile: UserProfile?) {
        this.user = profile
    }

    /**
     * Passing null stores a null value for customName, which getCustomName then reads back as
     * null.
     */
    fun setCustomName(name: String?) {
        AppLogger.log(TAG, "setting customName $name")
        getSharedPreferences().edit()
            .putString("customName", name)
            .apply()
    }

}
