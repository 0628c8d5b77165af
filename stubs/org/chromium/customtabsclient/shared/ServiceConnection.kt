// Stand-in for ServiceConnection and ServiceConnectionCallback of the Custom Tabs sample helpers
// (org.chromium.customtabsclient.shared, never published): a CustomTabsServiceConnection that
// forwards to the callback, held weakly so the connection does not keep the activity alive.
package org.chromium.customtabsclient.shared

import android.content.ComponentName
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import java.lang.ref.WeakReference

interface ServiceConnectionCallback {
    fun onServiceConnected(client: CustomTabsClient)
    fun onServiceDisconnected()
}

class ServiceConnection(callback: ServiceConnectionCallback) : CustomTabsServiceConnection() {
    private val callback = WeakReference(callback)

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        callback.get()?.onServiceConnected(client)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        callback.get()?.onServiceDisconnected()
    }
}
