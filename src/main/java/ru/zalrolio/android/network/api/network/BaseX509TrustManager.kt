/*
 * Delegates client and server certificate checks to the platform's default X509 trust manager. The
 * init block builds a TrustManagerFactory with the default algorithm and a null key store, so it
 * uses the system trust store, and keeps the first manager returned. Accepted issuers fall back to
 * an empty array.
 */
package ru.zalrolio.android.network.api.network

import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class BaseX509TrustManager : X509TrustManager {
    private var standardTrustManager: X509TrustManager? = null

    init {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        val trustManagers = factory.trustManagers
        // An empty result is reported as NoSuchAlgorithmException, so construction fails instead
        // of leaving the delegate null.
        if (trustManagers.isEmpty())
            throw NoSuchAlgorithmException("no trust manager found")
        standardTrustManager = trustManagers[0] as X509TrustManager
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?){
        standardTrustManager?.checkClientTrusted(chain,authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
        standardTrustManager?.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return standardTrustManager?.acceptedIssuers ?: emptyArray()
    }
}
