/*
 * Drives AppViewModel against StubServer on a free local port, through a real Repository on the
 * Robolectric application, so each flow crosses HTTP and the stored session. Each test signs in,
 * runs one flow (session resume, first and forgotten passwords, device approval and remote logout,
 * requests, leave and schedules, notices, offline check-in) and checks both the model's state and
 * the stub's rows. Work the model launches itself is awaited with until. Suspend calls run in
 * runBlocking and mostly return null on success and a message on refusal.
 */
package com.fenbedor.employee.ui

import android.os.Looper
import com.fenbedor.employee.data.AppState
import com.fenbedor.employee.data.Phase
import com.fenbedor.employee.data.Repository
import com.fenbedor.employee.core.GsClock
import com.fenbedor.employee.ui.design.CheckInResult
import com.fenbedor.employee.domain.Fix
import com.fenbedor.employee.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Port 0 takes any free port; start also reseeds every stub list, so each test begins from the
     * same rows.
     */
    private val port = StubServer.start(0)
    private val repository = Repository(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$port")
    private val model = AppViewModel(repository)

    @After fun stopStub() = StubServer.stop()

    /** viewModelScope runs on the main looper, which the test turns by hand while the stub answers. */
    private fun until(what: String, done: () -> Boolean) {
        // Each round advances the main looper 20 ms and sleeps 10 ms of real time, giving the stub
        // about three seconds or more before the test fails with the label.
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        fail("never: $what")
    }

    private fun signedIn(no: String = "1001", password: String = "pass1234", into: AppViewModel = model) {
        into.signIn(no, password)
        until("signed in") { into.state.value.phase == Phase.SIGNED_IN }
    }

    @Test fun bootResumesTheStoredSessionAndStaysOnTheSplashWithoutServer() {
        signedIn()
        val again = AppViewModel(repository)
        again.boot()
        until("resumed") { again.state.value.phase == Phase.SIGNED_IN }
        StubServer.stop()
        // With the server gone, boot records an error but stays on BOOTING rather than signing
        // out.
        again.boot()
        until("error") { again.state.value.lastError != null }
        assertEquals(Phase.BOOTING, again.state.value.phase)
        StubServer.start(port) // the restarted server forgot the session: back to sign-in
        again.boot()
        until("signed out") { again.state.value.phase == Phase.SIGNED_OUT }
    }

    @Test fun firstSignInWaitsForANewPasswordThatTheServerAccepts() {
        // 1002's seeded password is its own number and its row is marked must change, so sign-in
        // stops short of SIGNED_IN.
        model.signIn("1002", "1002")
        until("asked") { model.state.value.mustChangePassword }
        assertTrue(model.state.value.phase != Phase.SIGNED_IN)
        // Three characters break the stub's six-character minimum, so an error comes back and the
        // phase holds.
        model.changeFirstPassword("123")
        until("refused") { model.state.value.lastError != null }
        model.changeFirstPassword("new-pass-1")
        until("entered") { model.state.value.phase == Phase.SIGNED_IN }
        assertFalse(model.state.value.mustChangePassword)
    }

    @Test fun aResetCodeSetsTheNewPasswordOnlyWhenItMatches() = runBlocking {
        // Accepted despite the spaces, which the stub's exact lookup would not match, so the
        // number reaches the server trimmed.
        assertEquals(null, model.requestPasswordReset(" 1001 "))
        assertNotNull(model.completePasswordReset("1001", "000000x", "brand-new-1"))
        assertEquals(null, model.completePasswordReset("1001", StubServer.resetCode("1001")!!, "brand-new-1"))
        assertEquals("أحمد علي", repository.signIn("1001", "brand-new-1").profile.name)
    }

    @Test fun aSecondDeviceWaitsForApproval() {
        signedIn()
        // Clearing the stored session makes the next Repository register as another device of e1,
        // which waits because one device is approved already.
        RuntimeEnvironment.getApplication().getSharedPreferences("gs_session", 0).edit().clear().commit()
        val other = AppViewModel(Repository(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$port"))
        signedIn(into = other)
        assertTrue(other.state.value.devicePending)
        other.retryDeviceApproval()
        until("still pending") { other.state.value.lastError != null }
        assertTrue(other.state.value.devicePending)
        // Setting the stub row to approved, as an owner's approval would, lets the next retry
        // clear devicePending with no error.
        StubServer.devices.single { it["device_id"] == other.thisDeviceId }["status"] = "approved"
        other.retryDeviceApproval()
        until("approved") { !other.state.value.devicePending }
        assertEquals(null, other.state.value.lastError)
    }

    @Test fun oneCodeLogsOutEveryOtherDevice() = runBlocking {
        val session = RuntimeEnvironment.getApplication().getSharedPreferences("gs_session", 0)
        // Each call wipes the stored session and builds a new Repository, so the two sign-ins add
        // two more devices of e1.
        fun newPhone() = session.edit().clear().commit().let { Repository(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$port") }
        repeat(2) { newPhone().signIn("1001", "pass1234") }
        val here = AppViewModel(newPhone())
        signedIn(into = here)
        // Requesting stores one logout OTP for 1001; a wrong code is refused, and the stored one
        // leaves e1 with only this device.
        assertEquals(null, here.requestLogoutOtherDevices())
        assertNotNull(here.verifyLogoutDevices("000000"))
        assertEquals(null, here.verifyLogoutDevices(StubServer.otp("1001")!!))
        assertEquals(listOf(here.thisDeviceId), StubServer.devices.filter { it["employee_id"] == "e1" }.map { it["device_id"] })
    }

    @Test fun aPayslipTicketReachesTheServer() = runBlocking {
        signedIn()
        assertEquals(null, model.submitPayslipTicket("2026-11", "ناقص يوم"))
        assertEquals("ناقص يوم", StubServer.tickets.single()["message"])
    }

    @Test fun wornItemsAreConfirmedAndExtendedAndTheOwnerCompletesRequests() = runBlocking {
        signedIn()
        // c5 is the seeded expense at stage 2 dated today, still open to confirmation and
        // extension.
        val item = model.state.value.chain.single { it.id == "c5" }
        assertEquals(null, model.confirmWear(item))
        assertNotNull(model.state.value.chain.single { it.id == "c5" }.receivedAt)
        assertEquals(null, model.extendWear(item, 3))
        // No due_day was set, so the extension counts from the item's day; zero days is refused.
        assertEquals(java.time.LocalDate.parse(item.date).plusDays(3).toString(), StubServer.chain.single { it["id"] == "c5" }["due_day"])
        assertNotNull(model.extendWear(item, 0))

        val owner = AppViewModel(repository) // the owner signs in on the same phone
        signedIn("9001", "admin123", owner)
        until("admin view") { owner.ui.value is AppState.AdminAuthed }
        val pending = (owner.ui.value as AppState.AdminAuthed).pendingChain!!
        // Completing raises the stage by one both in the stub's row and in the model's copy.
        assertEquals(null, owner.completeChain(pending))
        assertEquals(pending.stage + 1, StubServer.chain.single { it["id"] == pending.id }["stage"])
        assertEquals(pending.stage + 1, owner.state.value.chain.single { it.id == pending.id }.stage)
    }

    @Test fun anUploadedAvatarIsServedUntilRemoved() = runBlocking {
        signedIn()
        val bytes = byteArrayOf(1, 2, 3, 4)
        var done: String? = "waiting"
        model.uploadAvatar(bytes) { done = it }
        until("uploaded") { done == null }
        // avatarBytes reads the stored image back from the server; after removal it gives null.
        assertTrue(bytes.contentEquals(repository.avatarBytes()))
        done = "waiting"
        model.removeAvatar { done = it }
        until("removed") { done == null }
        assertEquals(null, repository.avatarBytes())
    }

    @Test fun signInLoadsTheSessionAndAWrongPasswordLeavesTheError() {
        model.signIn("1001", "nope")
        until("error") { model.state.value.lastError != null }
        assertTrue(model.state.value.phase != Phase.SIGNED_IN)
        signedIn()
        assertEquals("أحمد علي", model.state.value.profile?.name)
        assertTrue(model.state.value.sites.isNotEmpty())
        assertEquals(null, model.state.value.lastError)
    }

    @Test fun anAdvanceAskedForIsEditedThenCancelledAndThenClosed() = runBlocking {
        signedIn()
        // RequestAdvance returns the created row; EditAdvance and CancelAdvance return an empty
        // string on success and the server's message on refusal.
        val sent = RequestAdvance(model)(500.0)
        assertEquals("", EditAdvance(model)(sent.id, 650.0))
        assertEquals(650.0, model.state.value.chain.single { it.id == sent.id }.amount, 0.0)
        assertEquals("", CancelAdvance(model)(sent.id))
        // Cancelling moves the stub row to stage 3, so the row is no longer open and later edits
        // are refused too.
        assertFalse(model.state.value.chain.single { it.id == sent.id }.open)
        assertTrue(CancelAdvance(model)(sent.id).isNotEmpty()) // closed already: the server's refusal comes back
        assertTrue(EditAdvance(model)(sent.id, 700.0).isNotEmpty())
    }

    @Test fun cityWeekWeeklyLeaveAndTheOwnersScheduleAreSavedOnce() = runBlocking {
        signedIn()
        assertEquals(null, model.submitCityWeek("s1"))
        assertNotNull(model.submitCityWeek("nowhere"))
        val leaves = model.state.value.weeklyLeaves.size
        assertEquals(null, model.submitWeeklyLeavePatterned(6, 2))
        assertEquals(leaves + 1, model.state.value.weeklyLeaves.size)
        assertTrue(ConfirmWeeklyDayOff(model)(7).isNotEmpty()) // this week's rest is chosen already
        StubServer.users.single { it["id"] == "e1" }["day_off"] = 3 // the office moves the rest day
        LoadWeeklyDayOff(model)(this)
        assertEquals(3, model.state.value.profile?.dayOff)
        assertEquals(leaves + 2, model.state.value.weeklyLeaves.size) // one row a week asked for
        assertNotNull(model.saveCompanySchedule("2026-12", 10, mapOf("morning" to "09:00"))) // owners only

        val owner = AppViewModel(repository)
        signedIn("9001", "admin123", owner)
        // The owner saves the current Cairo month, and rulesFor reads the saved values back from
        // the model state.
        val month = GsClock.monthKey()
        assertEquals(null, owner.saveCompanySchedule(month, 10, mapOf("morning" to "09:00")))
        val rules = owner.state.value.rulesFor(month)
        assertEquals(10, rules.graceMinutes)
        assertEquals("09:00", rules.shifts["morning"])
    }

    @Test fun anEarlierMonthIsLoadedOnceAsked() = runBlocking {
        signedIn()
        // Last month in Cairo, seeded with e1 attendance and a penalty, is not loaded at sign-in
        // until EnsureMonth fetches it.
        val last = java.time.YearMonth.now(GsClock.CAIRO).minusMonths(1).toString()
        assertFalse(model.state.value.attendanceLoaded(last))
        EnsureMonth(model)(last)
        assertTrue(model.state.value.attendance.any { it.day.startsWith(last) })
        assertTrue(model.state.value.penalties.any { it.day.startsWith(last) })
    }

    @Test fun markReadClearsTheNoticeHereAndOnTheServer() {
        signedIn()
        val notice = model.state.value.inbox.first { it.unread }
        // markRead returns at once, so the test waits; the refresh then shows the stub kept the
        // notice read.
        model.markRead(notice.id)
        until("read") { model.state.value.inbox.first { it.id == notice.id }.unread.not() }
        runBlocking { RefreshNow(model)() }
        assertFalse(model.state.value.inbox.first { it.id == notice.id }.unread)
        model.markAllRead()
        until("all read") { model.state.value.inbox.none { it.unread } }
        runBlocking { model.refresh() }
        assertTrue(model.state.value.inbox.none { it.unread })
    }

    @Test fun aCheckInWithoutServerIsQueuedAndSyncedLater() = runBlocking {
        signedIn()
        StubServer.stop()
        // The seeded site's own coordinates; with the stub down, the model still reports Done and
        // queues one pending check-in.
        val r = model.checkInPreflight(Fix(29.9602, 31.2569, 10f, false, 0L))
        assertTrue(r is CheckInResult.Done)
        assertEquals(1, model.state.value.pendingSync)
        StubServer.start(port) // back up, with fresh sessions: sign in again
        repository.signIn("1001", "pass1234")
        // retrySync sends the queued row once the session is valid again, and today's Cairo date
        // then shows in attendance.
        model.retrySync()
        until("synced") { model.state.value.pendingSync == 0 }
        assertTrue(model.state.value.attendance.any { it.day == GsClock.nowDate() })
    }
}
