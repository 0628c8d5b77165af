/*
 * Wraps the Retrofit API in blocking calls that return the raw Retrofit Response. The constructor
 * reads the timeout, log interceptor and factory settings from the ServiceProvider and builds its
 * own OkHttp client and Retrofit instance. The provider's fields must therefore be initialized
 * before it is passed in.
 */
package ru.zalrolio.android.network.api

import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit

import ru.zalrolio.android.network.api.network.BaseX509TrustManager
import ru.zalrolio.android.network.data.excursion.ExcursionsWrapper
import ru.zalrolio.android.network.data.media.MediaArchiveWrapper
import ru.zalrolio.android.network.data.scene.SceneGroups
import ru.zalrolio.android.network.data.scene.ScenesWrapper

class ApiV1Service internal constructor(serviceProvider: ServiceProvider) {

    private val apiService: BaseApiV1Service
    private val interceptor: ApiV1RequestInterceptor

    init {
        val apiUrl = serviceProvider.apiUrl
        interceptor = ApiV1RequestInterceptor()

        val httpBuilder = OkHttpClient().newBuilder()
        // Application interceptors run in the order they are added, so the logger sees each
        // request before ApiV1RequestInterceptor handles it.
        httpBuilder.addInterceptor(serviceProvider.logInterceptor)
        // timeout is in milliseconds, so the provider's 30000 gives 30 seconds for both connecting
        // and reading.
        httpBuilder.connectTimeout(serviceProvider.timeout, TimeUnit.MILLISECONDS)
        httpBuilder.readTimeout(serviceProvider.timeout, TimeUnit.MILLISECONDS)
        val baseX509TrustManager = BaseX509TrustManager()
        // The SSL context is initialized with BaseX509TrustManager as its only trust manager, and
        // the same manager is handed to OkHttp along with the socket factory.
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(baseX509TrustManager), SecureRandom())
        val sslSocketFactory = sslContext.socketFactory
        httpBuilder.sslSocketFactory(sslSocketFactory, baseX509TrustManager)
        httpBuilder.addInterceptor(interceptor)
        val httpClient = httpBuilder.build()

        val retrofitBuilder = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(apiUrl)
            .addCallAdapterFactory(serviceProvider.networkCallAdapterFactory)
        retrofitBuilder.addConverterFactory(serviceProvider.gsonConverterFactory)
        val retrofit = retrofitBuilder.build()
        apiService = retrofit.create(BaseApiV1Service::class.java)
    }

    /**
     * execute blocks the calling thread; network failures surface as IOException, while HTTP error
     * statuses come back as a Response whose isSuccessful is false.
     */
    @Throws(IOException::class)
    fun getSceneGroupsSync(url: String): Response<SceneGroups> {
        return apiService.getSceneGroupsSync(url).execute()
    }

    @Throws(IOException::class)
    fun getExcursionsSync(url: String): Response<ExcursionsWrapper> {
        return apiService.getExcursionsSync(url).execute()
    }

    @Throws(IOException::class)
    fun getScenesSync(url: String): Response<ScenesWrapper> {
        return apiService.getScenesSync(url).execute()
    }

    @Throws(IOException::class)
    fun getMediaArchives(url: String): Response<MediaArchiveWrapper> {
        return apiService.getMediaArchives(url).execute()
    }
}
