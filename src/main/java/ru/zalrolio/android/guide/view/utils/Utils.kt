/*
 * Helpers for an Android screen: detecting Google Play services and offering to install them,
 * running an action only when permissions are held, and rescaling drawables into bitmaps. The
 * functions share no state; request codes tag dialogs and permission requests so result callbacks
 * can tell them apart.
 */
package ru.zalrolio.android.guide.view.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import timber.log.Timber
import kotlin.math.roundToInt

const val GPS_REQUEST_CODE = 902
const val GPS_REQUEST_CODE_MAPBOX = 902

/**
 * Returns true if GooglePlayServices is available
 */
fun arePlayServicesAvailable(context: Context): Boolean {
    val googleAvailability = GoogleApiAvailability.getInstance()
    // Any status other than SUCCESS, such as missing or outdated services, makes this return
    // false.
    val resultCode = googleAvailability.isGooglePlayServicesAvailable(context)
    return resultCode == ConnectionResult.SUCCESS
}


const val INSTALL_PLAY_SERVICES_REQUEST_CODE = 900
const val CHECK_SETTINGS_REQUEST_CODE = 901
/**
 * Starts installing GooglePlayServices if not installed
 */
fun installPlayServices(activity: Activity) {
    val googleAvailability = GoogleApiAvailability.getInstance()
    val result = googleAvailability.isGooglePlayServicesAvailable(activity)
    if (result != ConnectionResult.SUCCESS) {
        if (googleAvailability.isUserResolvableError(result)) {
            try {
                googleAvailability.getErrorDialog(
                        activity,
                        result,
                        INSTALL_PLAY_SERVICES_REQUEST_CODE).show()
            } catch (e: Exception) {
                Timber.e("Unable to install Google play services")
                Timber.e(e)
            }

        }
    }
}

/**
 * Helper function that executes a given function if all permissions are granted or if not prompts the user for permissions.
 */
fun withLocationPermission(
  activity: Activity,
  fragment: Fragment,
  permissions: Array<String>,
  requestCode: Int,
  onSuccess: Runnable
){
    // The fold starts at true and ANDs each check, so an empty array counts as granted, and after
    // one failure the && skips the remaining checks.
    val allPermissionsGranted = permissions.fold(true, { result, permission ->
        result && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    })
    if (allPermissionsGranted) {
        onSuccess.run()
    } else {
        // onSuccess does not run here; the outcome arrives at the fragment's permission callback
        // with requestCode.
        fragment.requestPermissions(permissions, requestCode)
    }
}


/**
 * Scales a drawable
 */
fun scaledDrawable(resources: Resources, drawable: Drawable, scale: Double): Drawable {
    // At scale 1.0 the same instance comes back; any other scale yields a new BitmapDrawable.
    if (scale == 1.0) {
        return drawable
    }

    // For example, an intrinsic width of 25 at scale 0.5 gives 12.5, which roundToInt makes 13.
    val newWidth = (drawable.intrinsicWidth * scale).roundToInt()
    val newHeight = (drawable.intrinsicHeight * scale).roundToInt()

    val bitmap = Bitmap.createBitmap(
            newWidth,
            newHeight,
            Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(bitmap)
    // This changes the bounds of the caller's drawable itself.
    drawable.setBounds(0, 0, newWidth, newHeight)
    drawable.draw(canvas)
    return BitmapDrawable(resources, bitmap)
}
