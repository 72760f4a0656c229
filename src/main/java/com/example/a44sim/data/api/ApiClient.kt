package com.example.a44sim.data.api

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the Retrofit [ApiService]. The base URL is the shop's address unless the system property
 * [BASE_URL_PROPERTY] points it elsewhere (runs and tests point it at this machine).
 */
object ApiClient {

    const val BASE_URL_PROPERTY = "a44sim.baseUrl"
    private const val DEFAULT_BASE_URL = "https://sim-shop.example/"

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    // The Kotlin adapter calls the constructors, so absent fields keep their default values.
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun getApiService(context: Context): ApiService {
        val session = SessionManager.getInstance(context)
        // Every call carries the session's token, read at send time.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = session.token
                val request = if (token.isNullOrBlank()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiService::class.java)
    }
}
