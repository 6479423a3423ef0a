package com.fenbedor.employee.ui

import android.os.Looper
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
    private val port = StubServer.start(0)
    private val repository = Repository(RuntimeEnvironment.getApplication(), "http://127.0.0.1:$port")
    private val model = AppViewModel(repository)

    @After fun stopStub() = StubServer.stop()

    /** viewModelScope runs on the main looper, which the test turns by hand while the stub answers. */
    private fun until(what: String, done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        fail("never: $what")
    }

    private fun signedIn() {
        model.signIn("1001", "pass1234")
        until("signed in") { model.state.value.phase == Phase.SIGNED_IN }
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

    @Test fun anAdvanceAskedForThenCancelledIsClosed() = runBlocking {
        signedIn()
        val sent = model.requestAdvance(500.0)
        assertEquals("", model.cancelAdvance(sent.id))
        val row = model.state.value.chain.single { it.id == sent.id }
        assertFalse(row.open)
        assertNotNull(model.cancelAdvance(sent.id).ifEmpty { null }) // closed already: the server's refusal comes back
    }

    @Test fun markReadClearsTheNoticeHereAndOnTheServer() {
        signedIn()
        val notice = model.state.value.inbox.first { it.unread }
        model.markRead(notice.id)
        until("read") { model.state.value.inbox.first { it.id == notice.id }.unread.not() }
        runBlocking { model.refreshNow() }
        assertFalse(model.state.value.inbox.first { it.id == notice.id }.unread)
    }

    @Test fun aCheckInWithoutServerIsQueuedAndSyncedLater() = runBlocking {
        signedIn()
        StubServer.stop()
        val r = model.checkInPreflight(Fix(29.9602, 31.2569, 10f, false, 0L))
        assertTrue(r is CheckInResult.Done)
        assertEquals(1, model.state.value.pendingSync)
        StubServer.start(port) // back up, with fresh sessions: sign in again
        repository.signIn("1001", "pass1234")
        model.retrySync()
        until("synced") { model.state.value.pendingSync == 0 }
        assertTrue(model.state.value.attendance.any { it.day == GsClock.nowDate() })
    }
}
