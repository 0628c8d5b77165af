// Stand-in for SessionHelper of the Custom Tabs sample helpers (org.chromium.customtabsclient.shared,
// never published): holds the current session weakly.
package org.chromium.customtabsclient.shared

import androidx.browser.customtabs.CustomTabsSession
import java.lang.ref.WeakReference

object SessionHelper {
    private var currentSession: WeakReference<CustomTabsSession>? = null

    @JvmStatic
    fun setCurrentSession(session: CustomTabsSession?) {
        currentSession = session?.let { WeakReference(it) }
    }
}
