/*
 * A helper service whose every start command in turn starts MqttService, so starting this service
 * brings the push service back up.
 */
package com.daltaro.mqtttest.netdata;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 守护服务，由MqttService启动，被启动时重新启动MqttService
 */
public class MqttService2 extends Service {
    private static final String TAG = "MqttService2";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so it cannot be bound and works only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "启动MqttService");
        startService(new Intent(this, MqttService.class));
        // The base class's result is passed on, so the restart policy is the platform default.
        return super.onStartCommand(intent, flags, startId);
    }
}
