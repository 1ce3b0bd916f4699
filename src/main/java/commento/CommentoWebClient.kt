/*
 * Wraps a comment server's HTTP API in blocking calls that each return a parsed response model, or
 * null (false for the Google login) when the call does not succeed. Most methods take the same
 * path: fill a request model, turn it into a JSON string with JsonUtil, hand it to the Retrofit
 * WebService built once in init, run it with execute(), log the status code, then parse the String
 * body back into a response model through that model's fromJson. A non-2xx status logs the error
 * body and yields null, as do an empty body and a SerializationException while parsing. The only
 * state shared by the methods is the webService proxy.
 */
package commento

import appinfo.AppInfo

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import commentomodel.CommentListRequest
import commentomodel.CommentListResponse
import commentomodel.CommenterResponse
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

import common.AppFlags as DebugFlags
import common.ErrorReporting as ErrorReporter

import http.HttpClientProvider

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import logging.AppLogger

import okhttp3.MediaType

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

import rs.lib.mp.json.JsonUtil

/**
 * Keeps no session: every token the server needs is passed in by the caller on each call, so
 * nothing here has to be set up or called in a set order before a request.
 */
class CommentoWebClient {
    private val webService: WebService

    init {
        // These settings apply only to bodies that Retrofit decodes through the kotlinx converter;
        // the methods below parse String bodies themselves with JsonUtil.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val mediaType = MediaType.get("application/json")
        // Converter factories are tried in the order added, so String request and response bodies
        // are taken by the scalars converter and travel as raw text, and the kotlinx converter
        // serves only types the scalars one declines. A value given through the comments.baseUrl
        // system property must end in a slash, since Retrofit rejects a base URL whose path does
        // not.
        webService = Retrofit.Builder()
            .client(HttpClientProvider.getClient())
            .baseUrl(System.getProperty("comments.baseUrl") ?: "https://comments.example/api/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()
            .create(WebService::class.java)
    }

    /**
     * Sends no arguments. Returns null for a non-2xx status, an empty body or an unparseable body.
     * An IOException thrown by execute() is not caught here and reaches the caller.
     */
    fun getAnonymousToken(): NewTokenResponse? {
        val call = webService.newToken()
        // execute() runs the request synchronously, so the calling thread waits for the whole
        // round trip.
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "newToken: response code=${response.code()}")
        if (!response.isSuccessful) {
            // string() reads the error body to its end; it is used only for the log line.
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "newToken: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            // The raw text is parsed here by JsonUtil rather than by a Retrofit converter, then
            // handed to the response model's fromJson.
            val json = JsonUtil.parse(responseText)
            return NewTokenResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "newToken: error parsing response")
            return null
        }
    }

    /**
     * Unlike the calls that send a JSON body, both tokens go to huaweiCallback as separate
     * arguments. IOException and SerializationException are caught and logged, and both paths fall
     * through to the final return null.
     */
    fun huaweiLogin(commenterToken: String, idToken: String): CommenterResponse? {
        val call = webService.huaweiCallback(commenterToken, idToken)
        try {
            val response = call.execute()
            AppLogger.log("CommentoWebClient", "huaweiCallback: response code=${response.code()}")
            if (!response.isSuccessful) {
                var errorBody = response.errorBody()
                if (errorBody != null) {
                    AppLogger.log("CommentoWebClient", "huaweiCallback: error ${errorBody.string()}")
                }
                return null
            }
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return CommenterResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "huaweiCallback: error parsing response")
        } catch (e: IOException) {
            AppLogger.log("CommentoWebClient", "huaweiCallback: $e")
            e.printStackTrace()
        }
        return null
    }

    /**
     * Success is judged by the status code alone and the body is never read: a 204 gives true,
     * while a 401 logs the error body and gives false. Network failures are caught and also give
     * false. The log tag is "callback", not the method name.
     */
    fun googleLogin(commenterToken: String, googleToken: String): Boolean {
        val call = webService.googleCallback(commenterToken, googleToken)
        try {
            val response = call.execute()
            AppLogger.log("CommentoWebClient", "callback: response code=${response.code()}")
            if (!response.isSuccessful) {
                var errorBody = response.errorBody()
                if (errorBody != null) {
                    AppLogger.log("CommentoWebClient", "callback: error ${errorBody.string()}")
                }
                return false
            }
            return true
        } catch (e: IOException) {
            AppLogger.log("CommentoWebClient", "callback: $e")
            e.printStackTrace()
            return false
        }
    }

    /**
     * The request model becomes a String before the call, and the scalars converter sends that
     * String unchanged as the body. Only SerializationException is caught, so an IOException from
     * execute() reaches the caller.
     */
    fun updateName(commenterToken:String, name: String): CommenterResponse? {
        val request = UpdateNameRequest()
        request.commenterToken = commenterToken
        request.name = name
        val payload = request.toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.updateName(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "updateName: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "updateName: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            // This json is declared inside the try block and shadows the request string above;
            // from here on the name refers to the parsed response.
            val json = JsonUtil.parse(responseText)
            return CommenterResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "updateName: error parsing response")
            return null
        }
    }


    /**
     * sort defaults to "newest" when not given. With page = -1 in a release build the check
     * reports the problem and the request is still sent with page -1, so the server decides what a
     * negative page means; a size of 0 passes both checks.
     */
    fun requestCommentList(token:String, path:String, page: Int, size: Int, sort: String = "newest"): CommentListResponse? {
        // Debug builds fail fast; other builds report the problem and go on
        if (page < 0) {
            val message = "Negative page number - $page"
            if (DebugFlags.isDebug) throw IllegalStateException(message)
            ErrorReporter.report(IllegalArgumentException(message))
        }
        if (size < 0) {
            val message = "Negative page size - $size"
            if (DebugFlags.isDebug) throw IllegalStateException(message)
            ErrorReporter.report(IllegalArgumentException(message))
        }
        // The values go into the request exactly as received, including any that the checks above
        // only reported.
        val request = CommentListRequest()
        request.token = token
        request.path = path
        request.page = page
        request.size = size
        request.sort = sort
        val payload = request.toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.rootCommentList(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "rootCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "rootCommentList: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return CommentListResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "rootCommentList: error parsing response")
            return null
        }
    }

    /**
     * parentHex selects which subtree to fetch. No paging arguments are sent, unlike
     * requestCommentList.
     */
    fun requestCommentTree(token: String, path: String, parentHex: String): CommentListResponse? {
        // Follows the same request and response steps as requestCommentList and returns the same
        // CommentListResponse type, so callers can handle a subtree like a page of root comments.
        val request = SubTreeCommentListRequest()
        request.token = token
        request.path = path
        request.parentHex = parentHex
        val payload = request.toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.subTreeCommentList(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "subTreeCommentList: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "subTreeCommentList: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return CommentListResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "subTreeCommentList: error parsing response")
            return null
        }
    }

    /**
     * The local named call holds the Retrofit Call. Calling execute() on
     * it a second time would throw, since a Call runs only once.
     */
    fun requestSelfProfile(token:String): SelfResponse? {
        // SelfRequest takes the token through its constructor rather than through a property set
        // afterwards.
        val payload = SelfRequest(token).toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.self(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "self: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "self: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return SelfResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "self: error parsing response")
            return null
        }
    }

    fun postComment(token: String, path: String, comment: String, parentCommentHex: String): PostCommentResponse? {
        val request = PostCommentRequest()
        request.domain = AppInfo.toDomain(checkNotNull(AppInfo.getAppId()))
        request.token = token
        request.path = path
        request.comment = comment
        // parentCommentHex is sent as given, with no check on its form here.
        request.parentCommentHex = parentCommentHex

        val payload = request.toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.postComment(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "postComment: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "postComment: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return PostCommentResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "postComment: error parsing response")
            return null
        }
    }

    /**
     * A non-2xx status and a body that fails to parse both return null, so the caller cannot tell
     * these two cases apart from the result.
     */
    fun deleteComment(token: String, commentHex: String): DeleteCommentResponse? {
        val request = DeleteCommentRequest()
        request.token = token
        request.commentHex = commentHex
        val payload = request.toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.deleteComment(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "deleteComment: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "deleteComment: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return DeleteCommentResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "deleteComment: error parsing response")
            return null
        }

    }

    /**
     * Only commentHex is sent; this request carries no token, unlike the other comment calls.
     */
    fun requestContext(commentHex: String): ContextResponse? {
        val request = ContextRequest()
        request.commentHex = commentHex
        val payload = request.toJson()
        val json = rs.lib.mp.json.JsonUtil.stringify(payload)
        val call = webService.requestContext(body = json)
        val response = call.execute()
        AppLogger.log("CommentoWebClient", "requestContext: response code=${response.code()}")
        if (!response.isSuccessful) {
            var errorBody = response.errorBody()
            if (errorBody != null) {
                AppLogger.log("CommentoWebClient", "requestContext: error ${errorBody.string()}")
            }
            return null
        }
        try {
            var responseText = response.body()
            if (responseText == null) return null
            val json = JsonUtil.parse(responseText)
            return ContextResponse.fromJson(json as JsonObject)
        } catch (e: SerializationException) {
            AppLogger.error("CommentoWebClient", "requestContext: error parsing response")
            return null
        }
    }


}
