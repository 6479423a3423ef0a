/*
 * Gets a single device position as a Fix from the fused location provider, always with a time
 * limit. The permission check gates both suspend functions, which return null without touching the
 * provider when it fails. lastKnown reads the provider's cached position and rejects stale ones.
 * bestFix subscribes to high-accuracy updates until one is accurate enough or a watchdog fires,
 * then unsubscribes. Both run on the main thread and convert platform locations with toFix.
 */
package com.fenbedor.employee.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.fenbedor.employee.domain.CheckInPolicy
import com.fenbedor.employee.domain.Fix
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import android.content.Context

/**
 * Captura puntual de la posición, con tope de tiempo. Requiere permiso de ubicación concedido.
 */
class LocationFixer(private val context: Context) {

    /**
     * Created on first use, so no provider client exists until a permission check passes.
     */
    private val client: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Either fine or coarse permission counts, so fixes may carry coarse-level accuracy.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** GPS o red activos a nivel de sistema (no el permiso de la app). */
    fun isLocationEnabled(): Boolean {
        // If no LocationManager is returned, location is reported as disabled instead of throwing.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Última posición cacheada del sistema, esperando como mucho 2 s. Devuelve null si no hay
     * permiso, no hay dato o es más antigua que [maxAgeMillis].
     */
    @SuppressLint("MissingPermission")
    suspend fun lastKnown(maxAgeMillis: Long = CheckInPolicy.LAST_KNOWN_MAX_AGE_MILLIS): Fix? = withContext(Dispatchers.Main) {
        if (!hasPermission()) return@withContext null
        // Bridges the Task listeners to the coroutine; the isCompleted checks let only the first
        // outcome count.
        val deferred = CompletableDeferred<Location?>()
        try {
            client.lastLocation
                .addOnSuccessListener { if (!deferred.isCompleted) deferred.complete(it) }
                .addOnFailureListener { if (!deferred.isCompleted) deferred.complete(null) }
        } catch (e: Throwable) {
            return@withContext null
        }
        // A timeout and a null cached location both end in null.
        val loc = withTimeoutOrNull(2_000L) { deferred.await() } ?: return@withContext null
        val fix = loc.toFix()
        // With the default 120000 ms limit, a fix that is 150000 ms old is discarded.
        if (fix.ageMillis > maxAgeMillis) null else fix
    }

    /**
     * Toma UN fix con buena precisión (≤ [goodAccuracy] m) o el mejor obtenido al agotarse
     * [maxWaitMillis]. Devuelve null si no hay permiso o no consigue ninguno.
     */
    @SuppressLint("MissingPermission")
    suspend fun bestFix(maxWaitMillis: Long = 10_000L, goodAccuracy: Double = CheckInPolicy.GOOD_ACCURACY_METERS): Fix? =
        withContext(Dispatchers.Main) {
            if (!hasPermission()) return@withContext null
            val deferred = CompletableDeferred<Fix?>()
            // Written only from callbacks on the main looper while this coroutine also runs on
            // Main, so both see it on one thread.
            var best: Fix? = null
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    val loc = result.lastLocation ?: return
                    val fix = loc.toFix()
                    // A lower accuracyMeters value is better: readings of 40 then 30 leave best at
                    // 30.
                    if (best == null || fix.accuracyMeters < best!!.accuracyMeters) best = fix
                    // With goodAccuracy 25, a reading of 30 keeps waiting, while 20 completes at
                    // once.
                    if (fix.accuracyMeters <= goodAccuracy && !deferred.isCompleted) {
                        deferred.complete(fix)
                    }
                }
            }
            // Requests an update every second, at most one per 500 ms, delivered without batching.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                .setMinUpdateIntervalMillis(500L)
                .setMaxUpdateDelayMillis(0L)
                .build()
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            // Once maxWaitMillis elapses, completes with the best fix so far, or null if none
            // arrived.
            val watchdog = launch {
                delay(maxWaitMillis)
                if (!deferred.isCompleted) deferred.complete(best)
            }
            try {
                deferred.await()
            } finally {
                watchdog.cancel()
                client.removeLocationUpdates(callback)
            }
        }

    private fun Location.toFix(): Fix {
        // isMock exists from API 31; older versions fall back to the deprecated flag.
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else @Suppress("DEPRECATION") isFromMockProvider
        // The age is clamped to zero when the location's timestamp is ahead of the device clock.
        val ageMillis = System.currentTimeMillis() - time
        return Fix(latitude, longitude, accuracy, mock, ageMillis.coerceAtLeast(0L))
    }
}
