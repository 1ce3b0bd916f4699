/*
 * Declares the comment server's endpoints for Retrofit: the token and OAuth callbacks are GETs
 * with query parameters, and the commenter and comment calls are POSTs with a JSON text body, each
 * returning a Call whose reply is read as text.
 */
package commento

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The comment server's HTTP API; bodies and replies are JSON text.
 */
interface WebService {
    @GET("commenter/token/new")
    fun newToken(): Call<String>

    /**
     * state carries the commenter token and code the provider's token.
     */
    @GET("oauth/huawei/callback")
    fun huaweiCallback(@Query("state") commenterToken: String, @Query("code") idToken: String): Call<String>

    @GET("oauth/google/callback")
    fun googleCallback(@Query("state") commenterToken: String, @Query("code") googleToken: String): Call<String>

    @POST("commenter/update")
    fun updateName(@Body body: String): Call<String>

    @POST("comment/list")
    fun rootCommentList(@Body body: String): Call<String>

    @POST("comment/subtree")
    fun subTreeCommentList(@Body body: String): Call<String>

    @POST("commenter/self")
    fun self(@Body body: String): Call<String>

    @POST("comment/new")
    fun postComment(@Body body: String): Call<String>

    @POST("comment/delete")
    fun deleteComment(@Body body: String): Call<String>

    @POST("comment/context")
    fun requestContext(@Body body: String): Call<String>
}
