package com.fenbedor.employee.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.fenbedor.employee.domain.CheckInPolicy
import com.fenbedor.employee.domain.CheckInVerdict
import com.fenbedor.employee.domain.Fix
import com.fenbedor.employee.domain.Site
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationFixerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = Site("s1", "HQ", 30.0444, 31.2357, 50.0)

    /** Puts a fresh GPS fix on the shadow location manager and reads it back through LocationFixer. */
    private fun fixAt(lat: Double): Fix {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 31.2357; accuracy = 5f; time = System.currentTimeMillis()
        })
        // lastKnown hops onto the main looper, which the test drives by hand.
        val fix = CoroutineScope(Dispatchers.Unconfined).async { LocationFixer(app).lastKnown() }
        repeat(40) { if (!fix.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        return runBlocking { fix.await() }!!
    }

    @Test fun shadowFixReachesFixerAndPolicyJudgesTheRadius() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(CheckInPolicy.evaluate(fixAt(30.0446), listOf(site)) is CheckInVerdict.Ready)
        assertTrue(CheckInPolicy.evaluate(fixAt(30.0464), listOf(site)) is CheckInVerdict.Refused)
    }
}
