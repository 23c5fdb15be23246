/*
 * Builds the app's Retrofit services once, on first access to Client, from one shared Moshi and
 * two OkHttp clients. Both clients attach JwtInterceptor, a basic logger and
 * FirebaseAuthenticator, and the second also adds RefreshTokenInterceptor. userIdentityService
 * goes on the first client and the other API services on the second, each rooted at a v2 path
 * under the API base URL. downloadService uses a bare Retrofit with no custom client or JSON
 * converter. CustomInterceptor renews the JWT before a request according to its remaining
 * lifetime, calling userIdentityService and storing the results in UserRepository.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.log
import com.velnelio.shelly.client.adapters.Base64JsonAdapter
import com.velnelio.shelly.client.adapters.RealmListJsonAdapter
import com.velnelio.shelly.models.AuthRequest
import com.velnelio.shelly.models.RefreshRequest
import com.velnelio.shelly.repositories.UserRepository

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import java.util.concurrent.TimeUnit

object Client {

    /**
     * Public so other code can parse JSON with the same adapters as the services: Kotlin
     * reflection support plus the factories from RealmListJsonAdapter and Base64JsonAdapter.
     */
    val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .add(RealmListJsonAdapter.FACTORY)
            .add(Base64JsonAdapter.FACTORY)
            .build()

    /**
     * Each service below is assigned once in init, so all are set once Client has loaded.
     */
    val userIdentityService: UserIdentityService

    val preferencesService: PreferencesService

    val menuService: MenuService

    val ptsService: PTSService

    val reportsService: ReportsService

    val devicesService: DevicesService

    val unifiedService: UnifiedService

    val assetsService: AssetsService

    val downloadService: DownloadService

    val feedbackService: FeedbackService

    val walletService: WalletService

    init {
        val logging = HttpLoggingInterceptor()
        // BASIC logs request and response lines with status, size and timing, but no headers or
        // bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        // Interceptors run in the order added, so JwtInterceptor sees the request before the
        // logger; the authenticator is consulted on 401 responses.
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(JwtInterceptor)
                .addInterceptor(logging)
                .authenticator(FirebaseAuthenticator)
                .build()

        // Same as httpClient plus RefreshTokenInterceptor; userIdentityService is built on
        // httpClient, so its own auth and refresh calls skip that interceptor.
        val refresh = OkHttpClient.Builder()
                .addInterceptor(JwtInterceptor)
                .addInterceptor(logging)
                .addInterceptor(RefreshTokenInterceptor)
                .authenticator(FirebaseAuthenticator)
                .build()

        // One builder serves many services; each baseUrl call below replaces the URL before build,
        // keeping the converter, call adapter and client.
        val builderRetrofit = Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)


        val builderRetrofitRefresh = Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(refresh)

        // Base URLs come from the shelly.api.url / shelly.files.url settings (defaults as written).
        val api = System.getProperty("shelly.api.url", "https://api.backend.example/")
        // Retrofit needs base URLs ending in a slash, which holds because each default base and
        // each v2 path end in one, so relative endpoint paths resolve under that path.
        userIdentityService = builderRetrofit
                .baseUrl(api + "v2/identity/")
                .build()
                .create(UserIdentityService::class.java)

        preferencesService = builderRetrofitRefresh
                .baseUrl(api + "v2/preferences/")
                .build()
                .create(PreferencesService::class.java)

        menuService = builderRetrofitRefresh
                .baseUrl(api + "v2/ui/")
                .build()
                .create(MenuService::class.java)

        ptsService = builderRetrofitRefresh
                .baseUrl(api + "v2/pts/")
                .build()
                .create(PTSService::class.java)

        reportsService = builderRetrofitRefresh
                .baseUrl(api + "v2/reports/")
                .build()
                .create(ReportsService::class.java)

        devicesService = builderRetrofitRefresh
                .baseUrl(api + "v2/devices/")
                .build()
                .create(DevicesService::class.java)

        unifiedService = builderRetrofitRefresh
                .baseUrl(api + "v2/interpreter/")
                .build()
                .create(UnifiedService::class.java)

        assetsService = builderRetrofitRefresh
                .baseUrl(api + "v2/assets/")
                .build()
                .create(AssetsService::class.java)

        // Has no converter and uses Retrofit's default OkHttp client, so none of the interceptors
        // or the authenticator above apply; ResponseBody needs no converter.
        downloadService = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(System.getProperty("shelly.files.url", "https://files.backend.example/"))
                .build()
                .create(DownloadService::class.java)

        feedbackService = builderRetrofitRefresh
                .baseUrl(api + "v2/ghost-pins/")
                .build()
                .create(FeedbackService::class.java)

        walletService = builderRetrofitRefresh
                .baseUrl(api + "v2/identity/me/wallet/")
                .build()
                .create(WalletService::class.java)
    }

    /**
     * For statusCode 404 and msg "Not found" the message is "Error statusCode code: 404", a
     * newline, then "Not found"; a null msg prints as null.
     */
    class Exception(statusCode: Int, msg: String?) : java.lang.Exception("Error statusCode code: $statusCode\n$msg")

    /**
     * Pairs an Authenticator that allows one unchanged resend after a 401 with an interceptor that
     * renews the JWT before letting the request through.
     */
    class CustomInterceptor : Interceptor, Authenticator {
        /**
         * Returning the original request makes OkHttp resend it unchanged; returning null hands
         * the 401 back to the caller, as it does once the resent request has been refused too.
         */
        override fun authenticate(route: Route?, response: Response): Request? {
            return try {
                if (response.priorResponse() != null) null else response.request()
            } catch (e: Throwable) {
                null
            }
        }


        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // now is in epoch seconds, so jwtExpiration is treated as epoch seconds too;
            // expiration is the remaining lifetime and is zero or negative once expired.
            val now = System.currentTimeMillis() / 1000
            val expiration = UserRepository.jwtExpiration - now
            // 600 seconds. For example, 900 left proceeds untouched, and 300 left with a stored
            // refresh token uses refresh. Zero or less, exactly 600, or a missing refresh token
            // goes to Firebase.
            val threshold = 600

            // The JWT is still valid for long enough, so no renewal is needed.
            if (expiration > threshold) {
                return chain.proceed(request)
            }

            // Fallback: authenticate again with the Firebase ID token.
            fun firebaseAuth(t: Throwable? = null){
                val auth = FirebaseAuth.getInstance()
                val firebaseUser = auth.currentUser
                // With no signed-in Firebase user no renewal is attempted; the request proceeds
                // once, at the end of intercept.
                if (firebaseUser != null) {
                    // false reuses the cached ID token unless Firebase considers it expired. Waits
                    // on this OkHttp thread, so the renewal ends before the request proceeds.
                    try {
                        val result = Tasks.await(firebaseUser.getIdToken(false), 10, TimeUnit.SECONDS)
                        // With the create() call adapter the call runs on the subscribing thread,
                        // so subscribe returns after the response and dispose only releases the
                        // finished subscription.
                        userIdentityService.auth(AuthRequest(result.token!!))
                                .subscribe { auth, error ->
                                    if (auth?.data != null) {
                                        // Inside with, token and refreshToken name the response
                                        // data's fields.
                                        with(auth.data) {
                                            UserRepository.jwt = token
                                            UserRepository.refreshToken = refreshToken
                                        }
                                    }
                                    if (error != null) {
                                        log(error)
                                    }
                                }.dispose()
                    } catch (e: Exception) {
                        log(e)
                    }
                }
            }
            // Use the refresh token if the JWT expires within the threshold,
            // otherwise fall back to Firebase authentication.
            val refreshToken = UserRepository.refreshToken
            if (expiration in 1 until threshold && refreshToken != null) {
                // Synchronous like the call in firebaseAuth, so new tokens are stored before
                // chain.proceed below.
                userIdentityService.refresh(RefreshRequest(refreshToken))
                        .subscribe { refreshData, error ->
                            if (refreshData?.data != null) {
                                with(refreshData.data) {
                                    UserRepository.jwt = token
                                    // this. is needed because the local refreshToken above would
                                    // otherwise be chosen over the receiver's field, storing the
                                    // old token again.
                                    UserRepository.refreshToken = this.refreshToken
                                }
                            }
                            if (error != null) {
                                log(error)
                                // A failed refresh falls back to Firebase re-authentication within
                                // the same intercept.
                                firebaseAuth(error)
                            }
                        }
                        .dispose()

            } else {
                firebaseAuth()
            }
            // The request proceeds once in every branch, whether or not renewal succeeded.
            return chain.proceed(request)
        }


    }

}
