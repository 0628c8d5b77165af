package ru.zalrolio.android.guide.view.utils

import android.app.Activity
import android.content.Intent
import ru.zalrolio.android.guide.view.activity.main.MainActivity

object ActivityStarter {

    /**
     * Opens the main screen and closes the calling one, so back does not return to the splash.
     */
    fun openMainActivity(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}
