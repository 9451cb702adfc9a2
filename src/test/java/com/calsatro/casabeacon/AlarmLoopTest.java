/*
 * Runs one full alarm cycle under Robolectric and checks the schedule through the shadow alarm
 * manager. Starting the service, and later firing its alarm, must each leave exactly one alarm for
 * the receiver 30 s ahead. Firing must also start the scan service, and cancelling must clear the
 * schedule.
 */
package com.calsatro.casabeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** DworxAlarmService and DworxAlarmReceiver keep a 30 s exact alarm chain of scans going. */
@RunWith(RobolectricTestRunner.class)
public class AlarmLoopTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * before is the wall-clock time read just before the step that scheduled the alarm.
     */
    private void assertOneAlarmForReceiverIn30s(long before) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.isAllowWhileIdle());
        // The trigger must be 30 s after some moment between before and now: with before 1000 ms,
        // scheduling at 1005 and checking at 1010, the trigger 31005 lies in 31000 to 31010.
        assertTrue(alarm.getTriggerAtMs() >= before + 30000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30000);
        assertEquals(DworxAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmChainStartsScansAndCancels() {
        long before = System.currentTimeMillis();
        // The controller is kept so the same service instance can be destroyed at the end.
        ServiceController<DworxAlarmService> service = Robolectric.buildService(DworxAlarmService.class).create().startCommand(0, 1);
        assertOneAlarmForReceiverIn30s(before);

        before = System.currentTimeMillis();
        // Firing sends the alarm's broadcast, and idling the main looper delivers it to the
        // receiver, which must start one scan and re-arm the alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLEScanIntentSvc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertOneAlarmForReceiverIn30s(before);

        new DworxAlarmReceiver().cancelAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Destroying the service is expected to start it again, so the chain outlives a stopped
        // service.
        service.destroy();
        assertEquals(DworxAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
