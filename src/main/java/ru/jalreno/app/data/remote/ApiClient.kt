package ru.jalreno.app.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {
    /**
     * Built lazily once. REST and WebSocket share it, and with it the connection pool and
     * interceptors. BASIC logs only request and response lines, so headers and bodies stay out of
     * the log.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
    }

    /** Общий OkHttp-клиент — для WebSocket-канала (использует тот же interceptor-стек). */
    val wsClient: OkHttpClient get() = client

    val api: Api by lazy {
        // The reflection adapter lets Moshi respect Kotlin nullability and default values in the
        // models.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        Retrofit.Builder()
            .baseUrl("https://lists-backend.example/")
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(Api::class.java)
    }
}
