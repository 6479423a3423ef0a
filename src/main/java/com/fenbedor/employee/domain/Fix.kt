/*
 * Inputs and outcome of a check-in attempt: a device location fix, an authorized work site and
 * the verdict CheckInPolicy gives for the pair.
 */
package com.fenbedor.employee.domain

import com.fenbedor.employee.core.dbl
import com.fenbedor.employee.core.str
import kotlinx.serialization.json.JsonObject

/** One device position; [accuracy] is the platform's Float metres, kept as Double. */
class Fix(val lat: Double, val lon: Double, accuracy: Float, val mocked: Boolean, val ageMillis: Long) {
    val accuracyMeters: Double = accuracy.toDouble()
}

/** A place the employee may check in at: a centre and a radius in metres. */
data class Site(val id: String, val name: String, val lat: Double, val lon: Double, val radiusMeters: Double) {
    companion object {
        fun from(row: JsonObject) =
            Site(row.str("id"), row.str("name"), row.dbl("lat"), row.dbl("lon"), row.dbl("radius_m"))
    }
}

sealed interface CheckInVerdict {
    data class Refused(val reason: String) : CheckInVerdict
    data class Ready(val site: Site, val distanceMeters: Double) : CheckInVerdict
}
