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

    /**
     * The one backend setting: the system property "jalreno.backend" (an http URL ending in "/")
     * points REST at it and the socket at its "ws" path. Unset, the given addresses stay. Read when
     * [api] is first built and at each socket connect.
     */
    private val backend: String? get() = System.getProperty("jalreno.backend")
    val baseUrl: String get() = backend ?: "https://lists-backend.example/"
    val wsUrl: String get() = backend?.let { it.replaceFirst("http", "ws") + "ws" } ?: "wss://shoplist.example/ws"

    val api: Api by lazy {
        // The reflection adapter lets Moshi respect Kotlin nullability and default values in the
        // models.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(Api::class.java)
    }
}
