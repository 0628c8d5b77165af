/*
 * Registers the app's notification channels on Android O and later, where initNotificationChannels
 * asks for the silent channel and createChannel builds a channel only when the system has none
 * with that id.
 */
package ru.zalrolio.android.guide.util.notification

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.annotation.RequiresApi
import ru.zalrolio.android.guide.R

@RequiresApi(Build.VERSION_CODES.O)
fun initNotificationChannels(context: Context) {
    // This runtime check still protects callers that ignore the RequiresApi annotation on older
    // devices.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    createChannel(context, R.string.default_silent_channel_id, R.string.channel_name_silent)
}

@RequiresApi(Build.VERSION_CODES.O)
fun createChannel(context: Context, channelId: Int, channelName: Int) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // A channel that already exists is left as it is and is not created again.
    if (notificationManager.getNotificationChannel(context.getString(channelId)) != null) {
        return
    }

    // channelId is a string resource id, and only the silent channel's id is accepted; any other
    // id throws IllegalArgumentException.
    when (channelId) {
        R.string.default_silent_channel_id ->
            createSilentChannel(context.resources, notificationManager, channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        else -> throw IllegalArgumentException("Unknown channek id")
    }
}

@TargetApi(Build.VERSION_CODES.O)
private fun createSilentChannel(resources: Resources, notificationManager: NotificationManager, channelId: Int, channelName: Int, importance: Int) {
    // Both resource ids are resolved to strings here, and IMPORTANCE_LOW lets the notification
    // show without making a sound.
    val silentChannel = NotificationChannel(resources.getString(channelId), resources.getString(channelName), importance)
    silentChannel.enableLights(true)
    silentChannel.enableVibration(false)
    silentChannel.setSound(null, null)
    notificationManager.createNotificationChannel(silentChannel)
}
