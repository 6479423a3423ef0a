/*
 * Runs Reminders and ReminderReceiver under Robolectric and reads the shadow AlarmManager and
 * NotificationManager to see what they leave behind. Scheduling twice keeps only the later alarm,
 * and cancelling clears it. The receiver posts a notification only when the intent's day extra
 * equals today's date from GsClock.
 */
package com.fenbedor.employee.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.fenbedor.employee.core.GsClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun scheduleReplacesTheAlarmAndCancelRemovesIt() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        Reminders.scheduleCheckIn(ctx, 1_000L, "2025-03-02", "e1")
        Reminders.scheduleCheckIn(ctx, 2_000L, "2025-03-02", "e1")
        // Only the second trigger time remains, so the second schedule replaced the first rather
        // than adding a second alarm.
        assertEquals(listOf(2_000L), alarms.scheduledAlarms.map { it.triggerAtMs })
        Reminders.cancelCheckIn(ctx)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun receiverNotifiesOnlyForToday() {
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        ReminderReceiver().onReceive(ctx, Intent().putExtra("day", "2000-01-01").putExtra("employee", "e1"))
        assertEquals(0, posted.allNotifications.size)
        ReminderReceiver().onReceive(ctx, Intent().putExtra("day", GsClock.nowDate()).putExtra("employee", "e1"))
        assertEquals(1, posted.allNotifications.size)
    }
}
