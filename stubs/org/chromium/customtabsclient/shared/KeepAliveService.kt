// Stand-in for KeepAliveService of the Custom Tabs sample helpers
// (org.chromium.customtabsclient.shared, never published): an empty service the browser binds.
package org.chromium.customtabsclient.shared

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder = Binder()
}
