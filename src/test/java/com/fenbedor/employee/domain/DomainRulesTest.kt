/*
 * Checks the pure domain rules on fixed inputs: geofenced check-in verdicts, lateness per row,
 * tiered deductions, month rule lookup and parsing, paid rest days, update selection and reminder
 * timing. No Android runtime or server is involved.
 */
package com.fenbedor.employee.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class DomainRulesTest {
    private val site = Site("s1", "HQ", 30.0444, 31.2357, 50.0)
    /**
     * Only latitude and the mocked flag vary; longitude equals the site's and accuracy is 10 m, so
     * the north–south offset alone sets the distance.
     */
    private fun fix(lat: Double, mocked: Boolean = false) = Fix(lat, 31.2357, 10f, mocked, 1_000)

    private val rules = AttendanceRules(
        "2025-03", graceMinutes = 10, shifts = mapOf("A" to "08:00"),
        lateTiers = listOf(LateTier(1, 0.25), LateTier(60, 0.5)),
    )
    private fun row(time: String, review: String? = null) = AttendanceRow("e1", "2025-03-02", time, "s1", review = review)
    private fun upd(code: Int, force: Boolean, pkg: String = "app") = AppUpdateRow(pkg, code, "", "", "", force)

    @Test fun checkInWithinRadiusPlusAccuracySlackIsReady() {
        // ~56 m away: outside the 50 m radius, inside it once the 10 m accuracy is added.
        val v = CheckInPolicy.evaluate(fix(30.0449), listOf(site))
        assertEquals(site, (v as CheckInVerdict.Ready).site)
    }

    @Test fun checkInOutsideRadiusIsRefused() {
        // 0.001 degrees of latitude north is about 111 m, beyond 50 m even with the 10 m accuracy
        // added.
        assertTrue(CheckInPolicy.evaluate(fix(30.0454), listOf(site)) is CheckInVerdict.Refused)
    }

    @Test fun mockedFixIsRefusedEvenAtTheSite() {
        assertTrue(CheckInPolicy.evaluate(fix(30.0444, mocked = true), listOf(site)) is CheckInVerdict.Refused)
    }

    @Test fun lateBeyondGraceCountsAllMinutesWithinGraceIsOnTime() {
        // 08:25 is 25 minutes past the 08:00 start and beyond grace, so all 25 count, not 15;
        // 08:10 is exactly at the grace edge and counts as on time.
        assertEquals(25, rules.latenessForRow(row("08:25"), "e1", "A", "s1")!!.late)
        assertEquals(0, rules.latenessForRow(row("08:10"), "e1", "A", "s1")!!.late)
    }

    @Test fun unreadableTimeOrFlaggedRowNeedsReview() {
        assertTrue(rules.latenessForRow(row("8h"), "e1", "A", "s1")!!.needsReview)
        val flagged = rules.latenessForRow(row("08:30", "بعيد عن الموقع"), "e1", "A", "s1")!!
        assertEquals(30 to true, flagged.late to flagged.needsReview)
    }

    @Test fun dayOverrideWinsAndNoShiftGivesNoResult() {
        // The override key joins employee id and day with @; its 09:00 replaces 08:00, so 09:05 is
        // within grace, and an empty shift name gives null.
        val r = rules.copy(dayShifts = mapOf("e1@2025-03-02" to "09:00"))
        assertEquals(0, r.latenessForRow(row("09:05"), "e1", "A", "s1")!!.late)
        assertNull(rules.latenessForRow(row("09:05"), "e1", "", "s1"))
    }

    @Test fun lateTierTakesItsShareOfTheDailyWage() {
        // With 3000 as the month's pay the day is worth 100, so 30 minutes takes the quarter tier
        // (25.0), 90 minutes the half tier (50.0), and 0 minutes gives no entry.
        val d = Lateness.deductions(listOf("a" to 30, "b" to 90, "c" to 0), rules.lateTiers, 3000.0)
        assertEquals(listOf(25.0, 50.0), d.map { it.amount })
    }

    @Test fun rulesCarryForwardToLaterMonths() {
        val all = listOf(AttendanceRules("2025-01", 5), AttendanceRules("2025-03", 10))
        assertEquals(5, AttendanceRules.forMonth(all, "2025-02").graceMinutes)
        assertEquals(10, AttendanceRules.forMonth(all, "2025-04").graceMinutes)
        assertEquals(0, AttendanceRules.forMonth(all, "2024-12").graceMinutes)
    }

    @Test fun rulesRowParses() {
        // The month given as a full date keeps only its year-month, the grace arrives as a string,
        // and 07:30 reads as 450 minutes (7×60+30).
        val r = AttendanceRules.from(Json.parseToJsonElement(
            """{"month":"2025-03-01","grace_minutes":"15","shifts":{"A":"07:30"},"late_tiers":[{"from_minutes":1,"day_share":0.5}]}""",
        ).jsonObject)
        assertEquals(listOf("2025-03", 15, 450, 0.5), listOf(r.month, r.graceMinutes, r.startOf("A"), r.lateTiers[0].dayShare))
    }

    @Test fun restDayPaidAfterFiveDayStreakElsePendingAndNoneAfterToday() {
        // Fridays (day off 5) of March 2025: the 7th follows six attended days, the 14th a broken week.
        val att = (1..13).filter { it != 7 && it != 11 }.map { "2025-03-%02d".format(it) }.toSet()
        // Today is the 15th, so the Fridays of the 21st and 28th fall in neither list.
        val r = PayrollMath.restDays("2025-03", LocalDate.of(2025, 3, 15), 5, { true }, att, emptySet(), emptySet())
        assertEquals(listOf("2025-03-07") to listOf("2025-03-14"), r.paid to r.pending)
    }

    @Test fun forcedOnlyWhenMandatoryAndNewer() {
        // Installed code 123: 124 with the flag is forced, while an equal code or an unforced
        // newer build is not.
        assertNotNull(forcedUpdateFor(upd(124, true), 123))
        assertNull(forcedUpdateFor(upd(123, true), 123))
        assertNull(forcedUpdateFor(upd(200, false), 123))
    }

    @Test fun listingPicksNewestBuildOfThisPackage() {
        val rows = listOf(upd(5, false), upd(9, false, "other"), upd(7, false))
        assertEquals(7, updateForThisApp(rows, "app")!!.versionCode)
    }

    @Test fun reminderBeforeShiftUnlessCheckedInOrPast() {
        val zone = ZoneId.of("Africa/Cairo")
        val day = LocalDate.of(2025, 3, 2)
        val early = day.atTime(7, 0).atZone(zone).toInstant()
        // A shift at 480 minutes, 08:00, reminds at 07:50 Cairo time when now is 07:00; a check-in
        // already made, or now at 08:00, gives null.
        assertEquals(day.atTime(7, 50).atZone(zone).toInstant().toEpochMilli(), CheckInReminder.atMillis(day, 480, false, early, zone))
        assertNull(CheckInReminder.atMillis(day, 480, true, early, zone))
        assertNull(CheckInReminder.atMillis(day, 480, false, early.plusSeconds(3600), zone))
    }
}
