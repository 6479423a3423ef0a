package com.fenbedor.employee.data

import com.fenbedor.employee.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val repository = Repository(RuntimeEnvironment.getApplication(), "http://127.0.0.1:${StubServer.start(0)}")

    @After fun stopStub() = StubServer.stop()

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
}
