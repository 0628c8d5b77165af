/*
 * Collects the shared pieces for API clients: a call adapter factory, a Gson converter built on
 * Network.gson, a 30-second timeout and a logging interceptor set from logLevel. Its init builds
 * ApiV1Service from these pieces. createService builds further Retrofit interfaces with the same
 * client setup.
 */
package ru.zalrolio.android.network.api

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.zalrolio.android.network.Network
import ru.zalrolio.android.network.api.network.BaseX509TrustManager
import ru.zalrolio.android.network.api.network.NetworkCallAdapterFactory
import ru.zalrolio.android.network.utils.LogLevel

class ServiceProvider(

    val apiUrl: String,
    private val logLevel: LogLevel = LogLevel.NONE
) {

    internal val networkCallAdapterFactory: NetworkCallAdapterFactory = NetworkCallAdapterFactory.create(this)

    /**
     * Reading Network.gson here forces the Network object to initialize if it has not been
     * initialized yet.
     */
    internal val gsonConverterFactory: GsonConverterFactory = GsonConverterFactory.create(Network.gson)

    internal val timeout: Long = 30000

    internal val logInterceptor: HttpLoggingInterceptor
    val apiService: ApiV1Service

    init {
        logInterceptor = HttpLoggingInterceptor().apply {
            level = when (logLevel) {
                LogLevel.NONE -> HttpLoggingInterceptor.Level.NONE
                // BODY logs request and response lines, headers and bodies.
                LogLevel.FULL -> HttpLoggingInterceptor.Level.BODY
            }
        }
        // This must stay after the properties above: ApiV1Service reads logInterceptor, timeout
        // and both factories in its constructor, and Kotlin initializes properties and init blocks
        // from top to bottom.
        apiService = ApiV1Service(this)
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    internal inline fun <reified T> createService(baseUrl: String, interceptor: Interceptor? = null): T {
        val httpBuilder = OkHttpClient().newBuilder()
        httpBuilder.addInterceptor(logInterceptor)
        httpBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
        httpBuilder.readTimeout(timeout, TimeUnit.MILLISECONDS)
        val baseX509TrustManager = BaseX509TrustManager()
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(baseX509TrustManager), SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        httpBuilder.sslSocketFactory(sslSocketFactory, baseX509TrustManager)
        interceptor?.let { httpBuilder.addInterceptor(it) }
        val httpClient = httpBuilder.build()

        val retrofitBuilder = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(networkCallAdapterFactory)
        retrofitBuilder.addConverterFactory(gsonConverterFactory)
        val retrofit = retrofitBuilder.build()
        return retrofit.create(T::class.java)
    }
}
