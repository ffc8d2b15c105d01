/*
 * Turns each request to the photo service into a blocking call through one Retrofit interface.
 * Every request passes through the OkHttp interceptor, which sets the Cookie header to the
 * constructor's cookies, or to an empty value when they are null. The data calls share call(),
 * which gives the parsed body or null. Login alone answers with a LoginResult in every case, so
 * the message of a refused sign-in can still be shown.
 */
package com.pritador.instasaver.repository

import com.google.gson.Gson
import com.pritador.instasaver.models.Highlight
import com.pritador.instasaver.models.HighlightItem
import com.pritador.instasaver.models.Post
import com.pritador.instasaver.models.TimelinePage
import com.pritador.instasaver.models.UserAccount
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException

/**
 * The photo service, signed in with the given cookies. Calls block: run them off the main
 * thread. A failed call answers null.
 */
class PostRepository(cookies: String?) {

    /**
     * Gson parses this from either a successful body or an error body, so which fields are set
     * depends on the answer; a network failure during login fills only message.
     */
    class LoginResult(val user: UserAccount? = null, val cookies: String? = null, val message: String? = null)

    interface PhotoService {
        @FormUrlEncoded
        @POST("accounts/login")
        fun login(@Field("username") username: String, @Field("password") password: String): Call<LoginResult>

        @GET("api/me")
        fun currentUser(): Call<UserAccount>

        @GET("api/me/following")
        fun following(): Call<List<UserAccount>>

        @GET("api/search")
        fun search(@Query("query") query: String): Call<List<UserAccount>>

        @GET("api/users/{user}/posts")
        fun posts(@Path("user") user: String, @Query("after") after: String?): Call<TimelinePage>

        @GET("api/posts/{shortcode}")
        fun post(@Path("shortcode") shortcode: String): Call<Post>

        @GET("api/users/{user}/highlights")
        fun highlights(@Path("user") user: String): Call<List<Highlight>>

        @GET("api/highlights/{id}/items")
        fun highlightItems(@Path("id") id: String): Call<List<HighlightItem>>
    }

    /**
     * The base URL is read from instasaver.url when the repository is built, so the property must
     * be set before that. The default ends in "/", which Retrofit needs to resolve the relative
     * paths above.
     */
    private val service = Retrofit.Builder()
        .baseUrl(System.getProperty("instasaver.url", "https://www.instagram.com/"))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Cookie", cookies ?: "").build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PhotoService::class.java)

    fun login(username: String, password: String): LoginResult = try {
        val response = service.login(username, password).execute()
        // A non-2xx answer has no body(), so the error body is parsed as a LoginResult instead,
        // which carries the service's message.
        response.body() ?: Gson().fromJson(response.errorBody()?.string(), LoginResult::class.java)
    } catch (e: IOException) {
        LoginResult(message = e.message)
    }

    fun fetchCurrentUser(): UserAccount? = call { service.currentUser() }

    fun fetchAccounts(): List<UserAccount>? = call { service.following() }

    fun search(query: String): List<UserAccount>? = call { service.search(query) }

    fun getUserTimeline(userId: Int?): TimelinePage? = call { service.posts("$userId", null) }

    /**
     * Uses the same endpoint as getUserTimeline, but keyed by username, with the previous page's
     * endCursor passed as after.
     */
    fun getNextTimelinePage(cursor: String?, username: String?): TimelinePage? = call { service.posts("$username", cursor) }

    fun getPostDetail(shortcode: String?): Post? = call { service.post("$shortcode") }

    fun getHighlights(userId: Int?): List<Highlight>? = call { service.highlights("$userId") }

    fun getHighlightItems(highlightId: String?): List<HighlightItem>? = call { service.highlightItems("$highlightId") }

    private fun <T> call(request: () -> Call<T>): T? = try {
        // An HTTP error also ends here, with a null body, so callers cannot tell it apart from a
        // network failure.
        request().execute().body()
    } catch (e: IOException) {
        null
    }
}
