/*
 * Gives the app one Client object for MQTT. Login saves the connection data to ConnData and
 * SharedPreferences, connects through the MqttConnectionManager singleton, and then starts and
 * binds MqttService. Subscribe, publish and session calls are passed straight to that manager.
 * Once the service is bound, it is handed this object as its MessageCallBack. Each message or
 * connection change the service reports is reposted to the main thread and sent to every listener
 * added with addListener. close tears all of this down and drops the singleton, so the next
 * getInstance builds a fresh Client.
 */
package com.daltaro.mqtttest.netdata;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class Client implements MessageCallBack, ServiceConnection {
    //保存的数据作为key的名字
    public final static String sharedPreference = "com.daltaro.sharedpreference";
    /**
     * Keys under which saveState writes the last login's data into the sharedPreference file, and
     * under which initService here and in MqttService read it back.
     */
    public final static String sharedUsername = "com.daltaro.sharedperference.username";
    public final static String sharedPassword = "com.daltaro.sharedperference.password";
    public final static String sharedServiceIp = "com.daltaro.sharedperference.serviceip";
    public final static String sharedServicePort = "com.daltaro.sharedperference.serviceport";
    public final static String sharedClientId = "com.daltaro.sharedperference.clientid";

    //调用回调时处理消息体
    private Handler handler = new Handler(Looper.getMainLooper());
    //内部属性
    private Context mContext;
    /**
     * Set in onServiceConnected and cleared in close.
     */
    private MqttService service;
    /**
     * Holds the result of bindService; close only unbinds and stops the service when this is true.
     */
    private boolean bound;
    private static Client instance;

    /**
     * A HashSet, so a listener added twice is held once and called once per event.
     */
    private Set<MessageCallBack> callBacks;


    /**
     * Reached only through getInstance.
     */
    private Client() {
        callBacks = new HashSet<>();
    }

    /**
     * 获取单例
     * @return 客户端单例
     */
    public static Client getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // racing threads from each creating one.
        if (instance == null) {
            synchronized (Client.class) {
                if (instance == null) {
                    instance = new Client();
                }
            }
        }
        return instance;
    }

    /**
     * 登入用户，启动Mqtt后台服务，在service中处理连接及自动重连
     * @param context 上下文
     * @param serviceIp 服务器ip
     * @param servicePort 服务器端口
     * @param clientId 当前客户端id
     * @param userName 用户名
     * @param password 密码
     * @throws MqttException MQTT异常
     */
    public void Login(Context context,String serviceIp,int servicePort,String clientId,String userName,String password) throws MqttException {
        Log.e("client","Login");
        // ConnData is filled before the manager's login because that method takes the user name
        // and password from ConnData, not from its own arguments.
        ConnData data = ConnData.getInstance();
        data.setUserName(userName);
        data.setPassWord(password);
        data.setServiceIp(serviceIp);
        data.setServicePort(servicePort);
        data.setClientId(clientId);
        // The application context is kept because this singleton outlives activities; the same
        // context is used later for preferences, starting the service and unbinding it.
        mContext = context.getApplicationContext();
        // The data is saved before connecting, so it stays on disk even if the connect below
        // throws, and the service can log in again from it later.
        saveState(data);
        // This connect blocks until it succeeds or fails. If it throws MqttException, Login ends
        // here and the service is never started.
        MqttConnectionManager.getInstance().login(serviceIp, servicePort,
                clientId, userName, password);
        startService();
    }

    private void saveState(ConnData data){
        SharedPreferences sp = mContext.getSharedPreferences(sharedPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putString(sharedUsername,data.getUserName());
        editor.putString(sharedPassword,data.getPassWord());
        editor.putString(sharedServiceIp,data.getServiceIp());
        editor.putInt(sharedServicePort,data.getServicePort());
        editor.putString(sharedClientId,data.getClientId());
        // commit writes synchronously, so the data is on disk before the service is started and
        // may read it.
        editor.commit();
    }

    /*
     * 开启服务
     */
    private void startService(){
        Log.e("client","startService");
        Intent i = new Intent(mContext,MqttService.class);
        // The service is started as well as bound, so it keeps running after an unbind until close
        // stops it.
        mContext.startService(i);
        // When the bind completes, onServiceConnected hands the service this object as its
        // callback.
        bound = mContext.bindService(i, this,Context.BIND_AUTO_CREATE);
    }

    /**
     * 订阅主题，QoS默认为1
     * @param topicName
     * @throws MqttException
     * @throws NotLoginException
     */
    public void sub(String topicName) throws MqttException,
            MqttConnectionManager.NotLoginException {
        MqttConnectionManager.getInstance().sub(topicName);
    }

    /**
     * 按指定QoS订阅主题
     * @param topicName
     * @param qos
     * @throws MqttException
     * @throws NotLoginException
     */
    public void sub(String topicName, int qos) throws MqttException,
            MqttConnectionManager.NotLoginException {
        MqttConnectionManager.getInstance().sub(topicName, qos);
    }

    /**
     * 向主题发布消息
     * @param topic
     * @param msg
     * @throws MqttPersistenceException
     * @throws MqttException
     * @throws NotLoginException
     */
    public void pub(String topic, byte[] msg) throws MqttPersistenceException,
            MqttException, MqttConnectionManager.NotLoginException {
        MqttConnectionManager.getInstance().pub(topic, msg);
    }

    /**
     * 按指定QoS和retained向主题发布消息
     * @param topic
     * @param msg
     * @param qos
     * @param retained
     * @throws MqttPersistenceException
     * @throws MqttException
     * @throws MqttConnectionManager.NotLoginException
     */
    public void pub(String topic, byte[] msg, int qos, boolean retained)
            throws MqttPersistenceException, MqttException,
            MqttConnectionManager.NotLoginException {
        MqttConnectionManager.getInstance().pub(topic, msg, qos, retained);
    }

    /**
     * 取消订阅
     * @param topicName
     * @throws MqttConnectionManager.NotLoginException
     * @throws MqttException
     */
    public void unsub(String topicName)
            throws MqttConnectionManager.NotLoginException, MqttException {
        MqttConnectionManager.getInstance().unsub(topicName);
    }


    /**
     * 订阅主题,并在session中记录所订阅的主题，session一般用于重连后恢复数据,
     * 向session中记录订阅的数据
     * @param topic
     * @throws MqttException
     * @throws MqttConnectionManager.NotLoginException
     */
    public void subSession(String topic) throws MqttException,
            MqttConnectionManager.NotLoginException {
        // Recorded with QoS 1 when no QoS is given.
        MqttConnectionManager.getInstance().subSession(topic, 1);
    }

    /**
     * 按指定的QoS订阅主题
     * @param topic
     * @param qos
     * @throws MqttException
     * @throws MqttConnectionManager.NotLoginException
     */
    public void subSession(String topic, int qos) throws MqttException,
            MqttConnectionManager.NotLoginException {
        MqttConnectionManager.getInstance().subSession(topic, qos);
    }

    /**
     * 取消订阅主题，并把主题记录到session中
     * @param topic
     * @throws MqttConnectionManager.NotLoginException
     * @throws MqttException
     */
    public void unsubSession(String topic)
            throws MqttConnectionManager.NotLoginException, MqttException {
        MqttConnectionManager.getInstance().unsubSession(topic);
    }

    /**
     * 从session中移除订阅过的主题，无论是否连接到服务器，都会把该主题从session中清除，重连就不会再订阅该主题
     * @param topic
     */
    public void removeSubSession(String topic) {
        MqttConnectionManager.getInstance().removeSubSession(topic);
    }


    /**
     * 从session中移除取消订阅的主题，无论是否连接到服务器，都会把该主题取消订阅的记录从session中清除，
     * 重连时不会对该主题取消订阅
     * @param topic
     */
    public void removeUnsubSession(String topic) {
        MqttConnectionManager.getInstance().removeUnsubSession(topic);
    }

    /**
     * 移除session中所有订阅的主题
     */
    public void removeAllSubSession() {
        MqttConnectionManager.getInstance().removeAllSubSession();
    }

    /**
     * 移除全部session中所有退订的主题
     */
    public void removeAllUnsubSession() {
        MqttConnectionManager.getInstance().removeAllUnsubSession();
    }

    /**
     * 添加发布回调，
     * 注意： 用户类中的所以回调都将在主线程中执行，
     * 不要添加消息处理，以免影响其它回调的执行
     * @param listener
     */
    public void addListener(MessageCallBack listener) {
        // Listeners are called on the main thread through the handler, so a slow one delays all
        // the others.
        callBacks.add(listener);
    }

    /**
     * 移除消息回调
     * @param listener
     */
    public void removeListener(MessageCallBack listener) {
        // Removing a listener that was never added changes nothing.
        callBacks.remove(listener);
    }

    public boolean isConnected() {
        return MqttConnectionManager.getInstance().isConnected();
    }

    /**
     * 不执行任何操作，重连由service处理
     * @param context 上下文
     * @deprecated 已超期，客户端不应该再有此方法的调用
     */
    @Deprecated
    public void reConnect(Context context) throws Exception {
    }

    /**
     * 连接数据为空时，从SharedPreferences中读取保存的连接数据
     * @param context 上下文
     */
    private ConnData initService(Context context) {
        ConnData data = ConnData.getInstance();
        // Stored values are loaded only when the in-memory user name or password is empty; missing
        // keys give empty strings and port 0.
        if (TextUtils.isEmpty(data.getUserName())
                || TextUtils.isEmpty(data.getPassWord())) {
            SharedPreferences sp = context.getSharedPreferences(
                    sharedPreference, Context.MODE_PRIVATE);
            data.setUserName(sp.getString(sharedUsername, ""));
            data.setPassWord(sp.getString(sharedPassword, ""));
            data.setServiceIp(sp.getString(sharedServiceIp, ""));
            data.setServicePort(sp.getInt(sharedServicePort, 0));
            data.setClientId(sp.getString(sharedClientId, ""));
        }
        return data;
    }

    @Override
    public void msgCallBack(final String topic, final byte[] msg) {
        // Posted rather than called directly, so listeners run on the main thread whichever thread
        // delivered the message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets a listener add or remove listeners inside its own
                // callback without a ConcurrentModificationException.
                for (MessageCallBack callBack : new HashSet<>(callBacks)) {
                    callBack.msgCallBack(topic, msg);
                }
            }
        });

    }

    @Override
    public void connStateChange(final Client client, final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallBack callBack : new HashSet<>(callBacks)) {
                    // Every listener receives this Client, whatever client was passed in;
                    // MqttService passes null.
                    callBack.connStateChange(Client.this, connected);
                }
            }
        });
    }

    /**
     * 关闭连接，不用再使用该实例，若再使用应当用getInstance方法重新生成新实例
     */
    public void close() {
        // A disconnect failure is only printed, and the rest of the teardown still runs.
        try {
            MqttConnectionManager.getInstance().disConnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // The unbind and stop are done only after a Login whose bind succeeded. stopService is
        // needed as well because the service was also started.
        if (mContext != null && bound) {
            mContext.unbindService(this);
            mContext.stopService(new Intent(mContext, MqttService.class));
            service = null;
            bound = false;
        }

        // Clearing the session lists keeps a later login from replaying these topics on reconnect.
        removeAllSubSession();
        removeAllUnsubSession();
        callBacks.clear();
        // With the field null, the next getInstance builds a new Client; this object already has
        // no listeners.
        instance = null;
    }

    /*
     * 绑定服务成功后，设置服务回调
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because MqttService.onBind returns a MyBinder. From here on, service
        // events reach msgCallBack and connStateChange.
        service = ((MqttService.MyBinder) binder).getService();
        service.setMessageCallBack(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; service and bound keep their values.
        Log.e("ee","服务断开啦。。。。。。。。。。。。");
    }

}
