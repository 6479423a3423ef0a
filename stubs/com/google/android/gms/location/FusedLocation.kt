/*
 * Stand-in for Google Play services' fused location provider: Play services can't run here, so
 * these few classes keep the library's names and the members LocationFixer calls, and take their
 * fixes from the platform LocationManager (every enabled provider). Under Robolectric a location
 * set through ShadowLocationManager therefore reaches the app. Task is a stand-in as well.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) =
        FusedLocationProviderClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

/** Only the fastest rate matters to LocationManager, which never batches. */
class LocationRequest(val minUpdateIntervalMillis: Long) {
    class Builder(priority: Int, private var intervalMillis: Long) {
        fun setMinUpdateIntervalMillis(millis: Long) = apply { intervalMillis = millis }
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun build() = LocationRequest(intervalMillis)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(private val lm: LocationManager) {
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest cached location of the enabled providers, or null. Throws without permission. */
    val lastLocation: Task<Location?>
        get() = Task(lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        lm.getProviders(true).forEach { lm.requestLocationUpdates(it, request.minUpdateIntervalMillis, 0f, listener, looper) }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { lm.removeUpdates(it) }
    }
}
