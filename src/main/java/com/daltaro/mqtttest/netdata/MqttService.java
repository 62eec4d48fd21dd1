/*
 * Runs as a foreground service that keeps the shared MQTT connection alive. On each start it
 * reuses the client MqttConnectionManager already holds, or logs in again from the saved data, and
 * attaches its MqttCallback. Each arriving message goes to the bound listener, which is the
 * Client. When the payload holds the expected JSON, it is also shown as a notification that opens
 * MainActivity with a url. A lost connection starts reConn on its own thread, which retries with
 * growing pauses until connected or destroyed. NetWorkReceiver also tries a reconnect whenever the
 * network is available.
 */
package com.daltaro.mqtttest.netdata;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.daltaro.yinchuan_customer.R;
import com.daltaro.yinchuan_customer.activity.MainActivity;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;

public class MqttService extends Service {
    private static final String TAG = "MqttService";

    /**
     * The client this service last attached mqttCallback to; set in onStartCommand and reLogin.
     */
    private MqttClient mClient;



    // 用于Activity和service通讯
    private MessageCallBack mListener;
    /**
     * Fetched on every onStartCommand and used by reLogin, reConn and the network receiver.
     */
    private MqttConnectionManager mcm;
    /**
     * Set in onDestroy; reConn returns at its next check of this flag.
     */
    private boolean mDestroy = false;
    private NetWorkReceiver receiver;

    /**
     * mqtt回调
     */
    MqttCallback mqttCallback = new MqttCallback() {

        @Override
        public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
            Log.e(TAG, "#MessageArrived:" + message.toString());
            // Forwarded before the parsing below, so every payload reaches the listener even when
            // it is not the expected JSON.
            if (mListener != null) {
                mListener.msgCallBack(topic, message.getPayload());
            }
            try{
                // Each \\\" in the text becomes \", removing one level of escaping. The text must
                // then be an object whose datas.content is itself a JSON string holding msg and
                // url, which is parsed a second time.
                String mes = new String(message.getPayload()).replace("\\\\\\\"", "\\\"");
                JSONObject object = new JSONObject(mes);
                String contents = object.getJSONObject("datas").getString("content");
                JSONObject json = new JSONObject(contents);
                String msg = json.getString("msg");
                String url =json.getString("url");
                showNotification(msg,url);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

            Log.e(TAG, "#Delivery Complate");

        }

        @Override
        public void connectionLost(Throwable cause) {
            //重连
            Log.e(TAG, "#connect lost");
            // The listener is told about the disconnect with a null client; Client passes itself
            // on instead.
            if (mListener != null) {
                mListener.connStateChange(null, false);
            }
            // reConn runs on its own thread because it blocks in connect and sleeps for up to a
            // minute per round, which would otherwise hold the Paho callback thread.
            new Thread(){
                public void run() {
                    reConn();
                }
            }.start();


        }
    };
    /**
     * True while a retry loop runs, so other triggers return at once.
     */
    private boolean isReConn = false;
    /**
     * Counts failed attempts in the current loop and chooses the pause length in reConn.
     */
    private int retryCount = 0;
    /**
     * Incremented after each notification, so each one gets its own notification id and
     * PendingIntent request code.
     */
    private int notificationId = 0;

    /**
     * 绑定服务时返回的Binder
     */
    public class MyBinder extends Binder {

        /**
         * 获取service
         * @return
         */
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.e(TAG, "onBind");
        // Client casts the binder to MyBinder to reach this service.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "服务开启");
        //增加网络的监听
        receiver = new NetWorkReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy.
        registerReceiver(receiver, mFilter);

        //以前台服务运行
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notification.icon = getApplicationInfo().icon;
        // The ongoing, no-clear notification runs this service in the foreground.
        startForeground(-1, notification);

        //同时启动MqttService2
        Intent bIntent = new Intent(this,MqttService2.class);
        startService(bIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mcm = MqttConnectionManager.getInstance();
        //从mcm获取clien实例的值，第一次赋值为null;
        if (mcm.getClient() == null) {
            //从保存的值里重新登录
            reLogin();
        } else {
            //复用已登录的client
            mClient = mcm.getClient();
            // This client was connected by Client.Login. Attaching the callback is what lets its
            // messages and connection loss reach this service.
            mClient.setCallback(mqttCallback);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 用保存的连接数据重新登录，失败时开始重连
     */
    private void reLogin() {
        // The connection data comes from memory, or from preferences when memory is empty.
        ConnData data = initService();
        try {
            // login first closes any earlier client. If it fails, the manager keeps the new
            // unconnected client, so the next reConn pass calls reConnect rather than login.
            mClient = mcm.login(data.getServiceIp(), data.getServicePort(),
                    data.getClientId(), data.getUserName(), data.getPassWord());
            mClient.setCallback(mqttCallback);
        } catch (MqttException e) {
            e.printStackTrace();
            // When reLogin runs inside reConn, this extra thread's reConn returns at once because
            // isReConn is already true.
            new Thread() {
                public void run() {
                    reConn();
                }
            }.start();

        }
    }

    /**
     * Falls back to preferences when ConnData has no user name or password, for example when the
     * service starts in a process where Login has not run. Missing keys give empty strings and
     * port 0.
     */
    private ConnData initService() {
        ConnData data = ConnData.getInstance();
        if (TextUtils.isEmpty(data.getUserName())
                || TextUtils.isEmpty(data.getPassWord())) {
            SharedPreferences sp = this.getSharedPreferences(
                    Client.sharedPreference, Context.MODE_PRIVATE);
            data.setUserName(sp.getString(Client.sharedUsername, ""));
            data.setPassWord(sp.getString(Client.sharedPassword, ""));
            data.setServiceIp(sp.getString(Client.sharedServiceIp, ""));
            data.setServicePort(sp.getInt(Client.sharedServicePort, 0));
            data.setClientId(sp.getString(Client.sharedClientId, ""));
        }
        return data;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // Stops reConn, but a loop asleep in Thread.sleep notices only after the sleep ends.
        mDestroy = true;
        super.onDestroy();
        Log.e(TAG, "服务关闭");
    }


    /**
     * callback的set方法
     * @param listener 回调
     */
    public void setMessageCallBack(MessageCallBack listener) {
        // Called from Client.onServiceConnected; until then, the listener checks skip every
        // callback.
        mListener = listener;
    }

    /**
     * 判断当前网络是否可用
     * @return
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as available.
        return ni != null && ni.isConnectedOrConnecting();
    }


    /**
     * 处理连接断开后的重连
     */
    private void reConn() {

        // The flag is checked and set under one lock, so only one thread enters the loop. Later
        // triggers from connectionLost or a failed reLogin return here.
        synchronized (this) {
            if (mDestroy || isReConn) {
                return;
            }
            isReConn = true;
        }
        while (!mDestroy) {

            try {

                retryCount++;
                if (mcm.getClient() == null) {
                    reLogin();
                } else {
                    mcm.reConnect();
                }
                // reLogin swallows its own errors and reConnect does nothing on a connected
                // client, so the state is checked here and failure is turned into an exception
                // that drives the backoff.
                if (!mcm.isConnected()) {
                    throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
                }
                if (mListener != null) {
                    mListener.connStateChange(null, true);
                }
                // Cleared so the next connection loss can start a new loop.
                isReConn = false;
                retryCount = 0;
                Log.e("service","已连接");
                break;

            } catch (Exception e) {
                e.printStackTrace();
                // retryCount is raised before each attempt. Failures 1 to 4 retry at once,
                // failures 5 to 19 wait 10 seconds, and every later failure waits 60 seconds.
                if (retryCount < 5) {
                    Log.e("service","连接失败，重连");
                } else if (retryCount < 20) {
                    Log.e("service","连接失败，10秒后重新连接");
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // Pinned at 20, so the counter stops growing and every later failure takes the
                    // 60-second branch.
                    retryCount = 20;
                    Log.e("service","连接失败，60秒后重新连接");
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }

    }


    private void showNotification(String contentText,String url) {
        // 点击的意图ACTION是跳转到Intent

        Intent clickIntent = new Intent(this, MainActivity.class);
        clickIntent.putExtra("url",url);
        // Using notificationId as the request code gives each notification its own PendingIntent.
        // With a shared code, FLAG_UPDATE_CURRENT would also replace the url extra in earlier
        // notifications.
        PendingIntent pi = PendingIntent.getActivity(this, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PackageManager pm = getPackageManager();

        NotificationManager mNotif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setWhen(System.currentTimeMillis()).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(pm));
        mBuilder.setContentText(contentText);
        Notification n = mBuilder.build();
        if (n != null) {
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The assignment replaces all defaults with lights only; vibration and sound are then
            // added according to the settings.
            n.defaults = Notification.DEFAULT_LIGHTS;
            SharedPreferences mPushState = getSharedPreferences(getString(R.string.config_name), MODE_PRIVATE);
            // A setting that has never been saved counts as on, for both vibration and sound.
            boolean shake = mPushState.getBoolean(getString(R.string.config_shake_reminder), true);
            if (shake) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            boolean ring = mPushState.getBoolean(getString(R.string.config_message_reminder), true);
            if (ring) {
                n.defaults |= Notification.DEFAULT_SOUND;
            }
            // A fresh id for each notification, so earlier notifications stay visible instead of
            // being replaced.
            mNotif.notify(notificationId, n);
            notificationId++;
            Log.d(TAG, n.number+"myCounts");
        }
    }


    /**
     * 网络状态变化的监听，网络可用时重连
     */
    private class NetWorkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                try {
                    // reConnect returns without work when there is no client or it is already
                    // connected, and the listener below is still told connected in that case.
                    mcm.reConnect();
                    if (mListener != null) {
                        mListener.connStateChange(null, true);
                    }
                    Log.e(TAG, "#Mqtt 网络可用，已恢复连接");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
