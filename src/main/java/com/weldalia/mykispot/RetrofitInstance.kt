/*
 * Builds Retrofit clients for two base URLs that share one OkHttp client. Each base URL can be
 * overridden by a JVM system property.
 */
package com.weldalia.mykispot

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitInstance {
    companion object {

    private val interceptor=HttpLoggingInterceptor()

    /**
     * Companion initializers run in textual order, so this runs after the interceptor exists and
     * before the client is built. NONE means nothing is logged.
     */
    init {
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
    }

        private val client=OkHttpClient.Builder().apply {
            addInterceptor(interceptor)
        }.build()

    private const val BASE_URL="https://api.example:6020/api/"
    fun getRetrofitInstance(): Retrofit { return Retrofit.Builder()
            .baseUrl(System.getProperty("mykispot.api.url", BASE_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Every access builds a new Retrofit. The JvmName is there because the default getter name
     * would clash with getRetrofitInstance().
     */
    val retrofitInstance: Retrofit @JvmName("retrofitInstanceProp") get() = getRetrofitInstance()

    fun getRetrofitInstanceForNotifications(): Retrofit { return Retrofit.Builder()
        .baseUrl(System.getProperty("mykispot.push.url", "https://push.example/pet/user/"))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    }
    }
}
