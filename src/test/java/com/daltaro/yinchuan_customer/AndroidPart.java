package com.daltaro.yinchuan_customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.daltaro.mqtttest.netdata.MqttService;
import com.daltaro.mqtttest.netdata.MqttService2;
import com.daltaro.yinchuan_customer.activity.MainActivity;
import com.daltaro.yinchuan_customer.service.DownloadService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part under Robolectric, which only records started and bound services: it sets the device's
 * ANDROID_ID, launches MainActivity as the launcher does, runs the services that the app starts and hands
 * MqttService's binder to bindService. The app's own code does the rest.
 */
public class AndroidPart {
    public final MixApplication app = (MixApplication) RuntimeEnvironment.getApplication();
    private final ServiceController<MqttService> mqtt = Robolectric.buildService(MqttService.class);
    private boolean mqttCreated;

    public AndroidPart(String androidId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqtt.get().onBind(null));
    }

    public MainActivity launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper and the started services until the app's own threads are done. */
    public void settle() {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(AndroidPart::busy));
    }

    /** Runs the main looper and the started services until the condition holds. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            boolean done = condition.getAsBoolean();
            // runs what the app's threads left before the check, so that it is not lost once the check holds
            pump();
            if (done) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the services started so far, then what the main looper holds. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MqttService.class.getName())) {
                if (!mqttCreated) {
                    mqtt.create();
                    mqttCreated = true;
                }
                mqtt.withIntent(intent).startCommand(0, 0);
            } else if (name.equals(MqttService2.class.getName())) {
                Robolectric.buildService(MqttService2.class, intent).create().startCommand(0, 0);
            } else if (name.equals(DownloadService.class.getName())) {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean busy(Thread thread) {
        if (thread == Thread.currentThread() || !thread.isAlive()) {
            return false;
        }
        if (thread.getClass().getName().startsWith("com.daltaro")) {
            return true;
        }
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("com.daltaro")) {
                return true;
            }
        }
        return false;
    }
}
