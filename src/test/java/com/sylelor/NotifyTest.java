package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private Application app;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void scheduleNotifySetsAnAlarmForTheReceiver() {
        GSGameInstance.getSharedInstance().init(null, app);
        long before = System.currentTimeMillis();
        GSNotify.scheduleNotify("{\"id\":5,\"msg\":\"Come back\",\"bg\":\"\",\"big\":\"\",\"sound\":\"\",\"icon\":\"\",\"trigger\":60,\"interval\":0}");
        assertEquals(1, scheduled().size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(0);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GSLocalNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals("Come back", intent.getStringExtra("msg"));
        assertEquals(5, shadowOf(alarm.operation).getRequestCode());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60000) < 2000);

        GSNotify.scheduleNotify("{\"id\":6,\"msg\":\"x\",\"bg\":\"\",\"big\":\"\",\"sound\":\"\",\"icon\":\"\",\"interval\":0}");
        assertEquals(1, scheduled().size());
    }
}
