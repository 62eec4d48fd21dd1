/*
 * Robolectric tests of the push client against a live MQTT broker. The app logs in as it does at
 * launch, and a second plain client plays the server by publishing to the device's topic. The
 * tests cover shown notifications and their tap intents, sub/pub/unsub, calls made before login, a
 * restart from saved preferences, and which subscriptions survive a lost connection. A single
 * listener records each delivered message and connection state and notes whether any callback ran
 * off the main thread. setUp and tearDown both close the client singleton so that no login carries
 * over between tests.
 */
package com.daltaro.mqtttest.netdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.daltaro.yinchuan_customer.AndroidPart;
import com.daltaro.yinchuan_customer.R;
import com.daltaro.yinchuan_customer.activity.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs Debian's mosquitto on loopback port 1883 (stubs/servers starts it). */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * Broker URI used by the test's own MQTT clients; 1883 is the plain MQTT port.
     */
    private static final String BROKER = "tcp://app.update-server.example:1883";
    /**
     * nanoTime gives each test instance its own id, so no broker session left by an earlier run
     * uses the same client id or topic.
     */
    private final String deviceId = "device-" + System.nanoTime();
    /**
     * MainActivity reads ANDROID_ID as both client id and push topic, so setting it here fixes
     * both.
     */
    private final AndroidPart device = new AndroidPart(deviceId);
    private final List<String> received = new ArrayList<>();
    private final List<Boolean> states = new ArrayList<>();
    /**
     * Becomes true once any callback runs on a thread other than the main looper's; the tests
     * assert it stays false.
     */
    private boolean offMainThread;
    private final MessageCallBack listener = new MessageCallBack() {
        @Override
        public void msgCallBack(String topic, byte[] msg) {
            // The |= keeps a true left by any earlier callback.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            // Stored as topic:payload, e.g. body x on topic device-5 is recorded as device-5:x.
            received.add(topic + ":" + new String(msg, StandardCharsets.UTF_8));
        }

        @Override
        public void connStateChange(Client client, boolean connected) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            // A dropped and restored connection shows up as false, then true.
            states.add(connected);
        }
    };
    private MqttClient peer;

    @Before
    public void setUp() throws Exception {
        // Clears any login a previous test left on the singleton.
        Client.getInstance().close();
        // The peer has its own client id and in-memory persistence, so it never shares a session
        // with the device.
        peer = new MqttClient(BROKER, "peer-" + deviceId, new MemoryPersistence());
        peer.connect();
    }

    @After
    public void tearDown() throws Exception {
        Client.getInstance().close();
        // Waits for the app's threads to end after close so that they do not run into the next
        // test.
        device.settle();
        peer.disconnect();
        peer.close();
    }

    /** The app's own login at start, then a listener as app code adds it. */
    private Client login() {
        // The launch runs the app's real login thread and settles until it ends, so the connection
        // is up when the assert runs.
        device.launch(null);
        assertTrue(Client.getInstance().isConnected());
        // Added after login, so states stays empty until a later drop, which is what takeOver
        // expects.
        Client.getInstance().addListener(listener);
        return Client.getInstance();
    }

    private void publish(String topic, String payload) throws Exception {
        // QoS 1 and not retained, so only subscribers present at publish time receive it.
        peer.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private Notification pushAndWaitForNotification(String msg, String url) throws Exception {
        String payload = push(msg, url);
        // Waits until exactly one message, the push itself, has arrived on the device's topic.
        device.waitFor(() -> received.size() == 1);
        assertEquals(deviceId + ":" + payload, received.get(0));
        assertFalse(offMainThread);
        // the first pushed notification's id is 0; the foreground service holds -1
        return waitForNotification(0);
    }

    private String push(String msg, String url) throws Exception {
        // The msg/url object is serialized to a string that becomes the value of content, so it is
        // JSON nested inside a JSON string under datas.
        String content = new JSONObject().put("msg", msg).put("url", url).toString();
        String payload = new JSONObject().put("datas", new JSONObject().put("content", content)).toString();
        publish(deviceId, payload);
        return payload;
    }

    private Notification waitForNotification(int id) {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the shadow is polled until that id
        // appears.
        device.waitFor(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /** Another client takes the device's id over, then drops; the app's connection is lost and comes back. */
    private void takeOver(boolean keepSession) throws Exception {
        MqttConnectOptions options = new MqttConnectOptions();
        // keepSession true lets the broker keep the stored session for this id; false makes it
        // discard that session, including the app's subscriptions.
        options.setCleanSession(!keepSession);
        MqttClient other = new MqttClient(BROKER, deviceId, new MemoryPersistence());
        // Connecting with the device's own client id makes the broker drop the app's connection,
        // since MQTT allows one connection per id.
        other.connect(options);
        // Drops without sending DISCONNECT and with zero timeouts, freeing the id at once so that
        // the app can reconnect.
        other.disconnectForcibly(0, 0, false);
        other.close(true);
        // The list was empty after login, so one drop and one reconnect leave exactly [false,
        // true].
        device.waitFor(() -> states.equals(List.of(false, true)));
    }

    @Test
    public void pushToDeviceTopicShowsNotificationThatOpensItsUrl() throws Exception {
        login();
        String url = "http://app.update-server.example/order/7";
        Notification notification = pushAndWaitForNotification("订单已发货", url);

        // The notification text is the msg field of the pushed JSON.
        assertEquals("订单已发货", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Masked so that other default flags do not matter; with the reminder settings untouched,
        // both vibrate and sound are set.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND,
                notification.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
        assertEquals(url, tap(notification).getStringExtra("url"));
    }

    private Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent makes Robolectric record the activity start, which the next
        // line reads.
        notification.contentIntent.send();
        Intent tap = shadowOf(device.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    @Test
    public void eachNotificationOpensItsOwnUrl() throws Exception {
        login();
        Notification older = pushAndWaitForNotification("订单已发货", "http://app.update-server.example/order/1");
        push("订单已签收", "http://app.update-server.example/order/2");
        // The second push gets id 1. Tapping the first one afterwards must still carry url 1, so a
        // later notification must not overwrite an earlier one's intent extras.
        waitForNotification(1);
        assertEquals("http://app.update-server.example/order/1", tap(older).getStringExtra("url"));
    }

    @Test
    public void shakeAndRingOffLeaveVibrateAndSoundOut() throws Exception {
        // Written before login with a synchronous commit, so the settings are in place when the
        // push arrives.
        device.app.getSharedPreferences(device.app.getString(R.string.config_name), Context.MODE_PRIVATE).edit()
                .putBoolean(device.app.getString(R.string.config_shake_reminder), false)
                .putBoolean(device.app.getString(R.string.config_message_reminder), false)
                .commit();
        login();
        Notification notification = pushAndWaitForNotification("静音消息", "http://app.update-server.example/");
        // With both reminders off, neither the vibrate bit nor the sound bit is set.
        assertEquals(0, notification.defaults & (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND));
    }

    @Test
    public void subPubUnsubDeliverThenStop() throws Exception {
        Client client = login();
        String topic = deviceId + "/news";
        String marker = deviceId + "/marker";
        // QoS 1 is given explicitly; the marker uses the overload without QoS.
        client.sub(topic, 1);
        client.sub(marker);
        client.pub(topic, "一".getBytes(StandardCharsets.UTF_8), 1, false);
        device.waitFor(() -> received.contains(topic + ":一"));

        client.unsub(topic);
        client.pub(topic, "二".getBytes(StandardCharsets.UTF_8), 1, false);
        // Published after the unsubscribed message on the same connection, so once the marker
        // arrives, 二 would have arrived too if the unsubscription had failed.
        client.pub(marker, "end".getBytes(StandardCharsets.UTF_8));
        device.waitFor(() -> received.contains(marker + ":end"));
        assertFalse(received.contains(topic + ":二"));
    }

    @Test
    public void callsBeforeLoginThrowNotLogin() {
        Client client = Client.getInstance();
        // Each call needs a login first; before one, each throws NotLoginException.
        assertThrows(MqttConnectionManager.NotLoginException.class, () -> client.sub("news", 1));
        assertThrows(MqttConnectionManager.NotLoginException.class, () -> client.pub("news", new byte[1]));
        assertThrows(MqttConnectionManager.NotLoginException.class, () -> client.unsub("news"));
        assertThrows(MqttConnectionManager.NotLoginException.class, () -> client.subSession("news"));
        assertThrows(MqttConnectionManager.NotLoginException.class, () -> client.unsubSession("news"));
    }

    @Test
    public void restartedServiceLogsInFromSavedPrefs() {
        // Saved credentials as an earlier login would leave them, with no activity launched in
        // this test.
        device.app.getSharedPreferences(Client.sharedPreference, Context.MODE_PRIVATE).edit()
                .putString(Client.sharedUsername, "customer")
                .putString(Client.sharedPassword, "customer")
                .putString(Client.sharedServiceIp, "app.update-server.example")
                .putInt(Client.sharedServicePort, 1883)
                .putString(Client.sharedClientId, deviceId)
                .commit();
        // Clears the in-memory user name so the restart cannot rely on login data left from an
        // earlier test.
        ConnData.getInstance().setUserName(null);

        // The helper service starts MqttService, which AndroidPart runs while settling.
        device.app.startService(new Intent(device.app, MqttService2.class));
        device.settle();
        assertTrue(MqttConnectionManager.getInstance().isConnected());
        // The client id comes from the saved preferences, not from ANDROID_ID.
        assertEquals(deviceId, MqttConnectionManager.getInstance().getClient().getClientId());
    }

    @Test
    public void restartedServiceShowsPushesWithNoActivityListening() throws Exception {
        // the device's earlier login left its topic in the broker's session
        MqttConnectOptions keep = new MqttConnectOptions();
        // With a session that is not cleaned, the broker keeps this subscription for the client id
        // after the disconnect.
        keep.setCleanSession(false);
        MqttClient earlier = new MqttClient(BROKER, deviceId, new MemoryPersistence());
        earlier.connect(keep);
        earlier.subscribe(deviceId, 1);
        earlier.disconnect();
        earlier.close();
        // Reuses that test as the restart step. No listener is added, so the restarted service
        // alone must show the push.
        restartedServiceLogsInFromSavedPrefs();

        push("订单已发货", "http://app.update-server.example/order/7");
        // The first pushed notification has id 0, shown with no activity and no listener present.
        assertEquals("订单已发货", waitForNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void reconnectRestoresSessionAndTellsListeners() throws Exception {
        Client client = login();
        // subSession topics are the ones the client sets up again after a reconnect; b is removed
        // again so that it must not come back.
        client.subSession(deviceId + "/a");
        client.subSession(deviceId + "/b");
        client.unsubSession(deviceId + "/b");

        // the other client starts a clean session: the broker forgets the app's subscriptions
        takeOver(false);

        // b is published before a, so when a arrives without b, b was not subscribed again.
        publish(deviceId + "/b", "b");
        publish(deviceId + "/a", "a");
        device.waitFor(() -> received.contains(deviceId + "/a:a"));
        assertFalse(received.contains(deviceId + "/b:b"));
        // Callbacks after the reconnect also reach the listener on the main thread.
        assertFalse(offMainThread);
    }

    @Test
    public void reconnectKeepsTheBrokersSession() throws Exception {
        Client client = login();
        String topic = deviceId + "/plain";
        client.sub(topic, 1);
        // keepSession true leaves the broker's session intact, so the plain subscription still
        // delivers after the reconnect.
        takeOver(true);

        publish(topic, "仍在");
        device.waitFor(() -> received.contains(topic + ":仍在"));
    }

    @Test
    public void sessionTopicSubscribedAgainAfterUnsubStaysAfterReconnect() throws Exception {
        Client client = login();
        String topic = deviceId + "/again";
        // After subscribe, unsubscribe and subscribe again, the last call must win, so the topic
        // is set up again after the clean-session takeover.
        client.subSession(topic);
        client.unsubSession(topic);
        client.subSession(topic);
        takeOver(false);

        publish(topic, "再订阅");
        device.waitFor(() -> received.contains(topic + ":再订阅"));
    }

    @Test
    public void closeDisconnectsAndClearsSession() throws Exception {
        Client client = login();
        String topic = "news/" + deviceId;
        client.subSession(topic);
        // close disconnects and ends the session; the singleton reports not connected afterwards.
        client.close();
        assertFalse(Client.getInstance().isConnected());

        // a new login under another id subscribes the topic afresh: nothing of the old session is kept
        Client again = Client.getInstance();
        // A new client id means the broker holds no session for it, so delivery depends only on
        // the fresh subSession below.
        again.Login(device.app, "app.update-server.example", 1883, deviceId + "-2", "customer", "customer");
        again.addListener(listener);
        // Waits for the login's threads before subscribing.
        device.settle();
        again.subSession(topic);
        publish(topic, "再次");
        device.waitFor(() -> received.contains(topic + ":再次"));
    }
}
