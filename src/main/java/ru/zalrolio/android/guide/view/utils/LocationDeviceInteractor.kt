/*
 * Turns LocationManager callbacks into an RxJava Observable of device positions. Each subscription
 * registers its own listener with every enabled provider, on the main looper.
 */
package ru.zalrolio.android.guide.view.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import io.reactivex.Observable

/**
 * Device locations from every enabled provider. The caller must hold the location permission.
 */
class LocationDeviceInteractor(activity: Activity) {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Emits the last known location first, if any, then each update; disposing stops the updates.
     */
    @SuppressLint("MissingPermission")
    val location: Observable<Location> = Observable.create { emitter ->
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                emitter.onNext(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }
        val providers = locationManager.getProviders(true)
        // Of the last known locations from the enabled providers, the one with the newest time is
        // sent; providers with none are skipped, and if no provider has one, nothing is sent
        // before live updates.
        providers.mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { emitter.onNext(it) }
        providers.forEach {
            // Updates come at most every 1000 ms, with no minimum distance, and are delivered on
            // the main looper whatever thread subscribes.
            locationManager.requestLocationUpdates(it, 1000L, 0f, listener, Looper.getMainLooper())
        }
        // Runs on dispose and removes the one listener from all providers at once. With no enabled
        // provider, the Observable emits nothing and never completes.
        emitter.setCancellable { locationManager.removeUpdates(listener) }
    }
}
