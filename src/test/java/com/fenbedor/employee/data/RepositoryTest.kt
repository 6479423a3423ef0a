/*
 * Calls Repository and AppContainer directly against the stub server, with no UI. It covers
 * sign-in with a right and a wrong password, a chain entry written and read back, and an update
 * download compared byte for byte with the stub's APK.
 */
package com.fenbedor.employee.data

import com.fenbedor.employee.stub.StubServer
import com.fenbedor.employee.AppContainer
import com.fenbedor.employee.ui.GsUpdater
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val repository = Repository(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${StubServer.start(0)}")

    @After fun stopStub() { StubServer.stop(); System.clearProperty("gs.baseUrl") }

    @Test fun signInGivesTheProfileAndAWrongPasswordIs401() = runBlocking {
        val r = repository.signIn("1001", "pass1234")
        assertEquals("أحمد علي", r.profile.name)
        assertFalse(r.mustChangePassword)
        val e = assertThrows(ApiError::class.java) { runBlocking { repository.signIn("1001", "wrong") } }
        assertEquals(401, e.status)
    }

    @Test fun aSubmittedAdvanceIsReadBackFromTheServer() = runBlocking {
        repository.signIn("1001", "pass1234")
        val sent = repository.submitChain("advance", 750.0, "سلفة")
        val back = repository.chain().single { it.id == sent.id }
        assertEquals(750.0, back.amount, 0.0)
        assertEquals("advance", back.kind)
    }

    @Test fun theListedUpdateDownloadsItsApkFromTheSameServer() = runBlocking {
        // The property is set before the container is built, so its API and updater point at this
        // stub.
        System.setProperty("gs.baseUrl", repository.baseUrl)
        val container = AppContainer(RuntimeEnvironment.getApplication())
        val update = container.api.checkAppUpdate().getOrThrow()!!
        assertEquals(124, update.versionCode)
        // The collector is started and given a yield before the download is queued, so it is
        // already subscribed when Done arrives. Started events are skipped.
        val done = async { container.updater.events.first { it !is GsUpdater.DownloadEvent.Started } }
        yield()
        container.updater.enqueueDownload(update)
        val file = (withTimeout(15_000) { done.await() } as GsUpdater.DownloadEvent.Done).file
        assertTrue(StubServer.apkBytes.contentEquals(file.readBytes()))
    }
}
