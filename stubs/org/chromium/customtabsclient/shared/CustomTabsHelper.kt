// Stand-in for CustomTabsHelper of the Custom Tabs sample helpers
// (org.chromium.customtabsclient.shared), which were never published as a library.
package org.chromium.customtabsclient.shared

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService

object CustomTabsHelper {
    private const val EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE"

    /**
     * A package serving the Custom Tabs service: the default browser when it does, else the first
     * one found; null when there is none.
     */
    @JvmStatic
    fun getPackageNameToUse(context: Context): String? {
        val pm = context.packageManager
        val defaultBrowser = pm.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), 0)
                ?.activityInfo?.packageName
        val serving = pm.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
                .map { it.serviceInfo.packageName }
        return if (defaultBrowser in serving) defaultBrowser else serving.firstOrNull()
    }

    /** Names KeepAliveService, which the browser binds to keep the app alive while a tab is open. */
    @JvmStatic
    fun addKeepAliveExtra(context: Context, intent: Intent) {
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE,
                Intent().setClassName(context.packageName, KeepAliveService::class.java.name))
    }
}
