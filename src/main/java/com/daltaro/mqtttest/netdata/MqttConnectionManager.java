/*
 * Keeps one Paho MqttClient in a singleton and connects it with a persistent session, a 10-second
 * connect timeout and a 60-second keep-alive. Subscribe, unsubscribe and publish calls go straight
 * to that client, or throw NotLoginException when no client exists. The session lists record
 * topics to subscribe to and to unsubscribe from. reConnect replays them after connecting again,
 * with subscriptions first and unsubscriptions second. login replaces any earlier client by
 * calling disConnect before building a new one.
 */
package com.daltaro.mqtttest.netdata;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnectionManager {
    /**
     * Seconds, passed to setConnectionTimeout.
     */
    private static final int CONN_TIME_OUT = 10;
    /**
     * Seconds, passed to setKeepAliveInterval.
     */
    private static final int KEEP_ALIVE_INTERVAL = 60;
    private static MqttConnectionManager mqttConnectionManager;

    /**
     * Null before login and after disConnect. This null check is the only login test in sub, pub
     * and unsub.
     */
    private MqttClient mClient;
    /**
     * Kept so that reConnect reconnects with the same credentials and settings.
     */
    private MqttConnectOptions options;

    //session中记录的订阅及取消订阅的主题，重连后用于恢复
    private List<String> subList = new ArrayList<>();
    /**
     * Parallel to subList: index i holds the QoS for subList[i], so the two lists are always added
     * to and removed from in pairs.
     */
    private List<Integer> subQos = new ArrayList<>();
    /**
     * May hold the same topic more than once, because unsubSession does not check for duplicates.
     */
    private List<String> unsubList = new ArrayList<>();

    /**
     * 保证单例
     * @return 返回一个实例
     */
    public static MqttConnectionManager getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // racing threads from each creating one.
        if (null == mqttConnectionManager) {
            synchronized (MqttConnectionManager.class) {
                if (null == mqttConnectionManager) {
                    mqttConnectionManager = new MqttConnectionManager();
                }
            }

        }
        return mqttConnectionManager;
    }

    /**
     * 私有构造，保证单例
     */
    private MqttConnectionManager() {

    }

    /**
     * 登录
     * @param serviceIp 服务器地址
     * @param port 端口
     * @param clientId 客户端id
     * @param userName 用户名
     * @param password 密码
     * @return 客户端实例
     * @throws MqttException mqtt连接异常
     */
    public MqttClient login(String serviceIp, int port, String clientId,
                            String userName, String password) throws MqttException {
        //先断开之前链接的客户端
        disConnect();
        //初始化新的客户端
        mClient = new MqttClient("tcp://" + serviceIp + ":" + port, clientId,
                new MemoryPersistence());
        options = new MqttConnectOptions();
        // Without a clean session, the MQTT broker keeps this clientId's subscriptions between
        // connections.
        options.setCleanSession(false);
        ConnData data = ConnData.getInstance();
        // Credentials come from ConnData rather than from the arguments, so ConnData must be
        // filled first. A null password there throws NullPointerException.
        options.setUserName(data.getUserName());
        options.setPassword(data.getPassWord().toCharArray());
        options.setConnectionTimeout(CONN_TIME_OUT);
        options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
        // Blocks until connected. If it throws, mClient stays set but unconnected, so later calls
        // take the reConnect path instead of logging in again.
        mClient.connect(options);
        return mClient;
    }

    /**
     * 获取客户端实例
     * @return 客户端实例
     */
    public MqttClient getClient() {
        return mClient;
    }

    /**
     * 结束客户端，用于切换用户
     * @throws MqttException
     */
    public void disConnect() throws MqttException {
        // Disconnects only a connected client, but always closes it and drops it, so isConnected
        // then returns false and sub or pub throw NotLoginException.
        if (mClient != null) {
            if (mClient.isConnected()) {
                mClient.disconnect();
            }
            mClient.close();
            mClient = null;
        }
    }

    /**
     * 是否已经连接成功
     * @return
     */
    public boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }

    /**
     * 重连   先重连，重连成功后再恢复订阅的内容,取消订阅
     * @throws Exception
     */
    public void reConnect() throws Exception {
        // Does nothing, without an exception, when there is no client or it is already connected.
        if (mClient != null && !mClient.isConnected()) {
            mClient.connect(options);
            // The session is replayed only after connect succeeds; a failed connect throws before
            // this line.
            handleSession();
        }

    }

    /**
     * 当session被中断恢复时，要恢复session中的内容，先订阅，再取消订阅
     * @throws MqttException mqtt异常
     */
    public void handleSession() throws MqttException {
        // Builds both arrays from the parallel lists by index. For example, subList [a, b] with
        // subQos [1, 0] becomes subscribe({a, b}, {1, 0}).
        if (subList.size() > 0) {
            String[] topics = new String[subList.size()];
            int[] qosValues = new int[subQos.size()];
            for (int i = 0; i < subList.size(); i++) {
                topics[i] = subList.get(i);
                qosValues[i] = subQos.get(i);
            }
            mClient.subscribe(topics, qosValues);
        }

        // Runs after the subscribe, so a topic recorded in both lists ends up unsubscribed.
        if (unsubList.size() > 0) {
            String[] unsubTopicName = new String[unsubList.size()];
            unsubList.toArray(unsubTopicName);
            mClient.unsubscribe(unsubTopicName);
        }

    }

    /**
     * 以默认的QoS订阅主题，QoS为1
     * @param topicName 要订阅的主题
     * @throws MqttException mqtt异常
     */
    public void sub(String topicName) throws MqttException,
            NotLoginException {
        if (mClient == null) {
            throw new NotLoginException();
        }
        mClient.subscribe(topicName);

    }

    /**
     * 以给定的QoS订阅主题
     * @param topicName 要订阅的主题
     * @param qos 要订阅的QoS
     * @throws MqttException mqtt异常
     */
    public void sub(String topicName, int qos) throws MqttException,
            NotLoginException {
        if (mClient == null) {
            throw new NotLoginException();
        }
        mClient.subscribe(topicName, qos);
    }

    /**
     * 取消订阅某个主题
     * @param topicName
     * @throws MqttException
     */
    public void unsub(String topicName) throws NotLoginException, MqttException {
        if (mClient == null) {
            throw new NotLoginException();
        }
        mClient.unsubscribe(topicName);
    }

    /**
     * 发布信息到给定主题
     * @param topic
     * @param msg
     * @throws MqttPersistenceException
     * @throws MqttException
     */
    public void pub(String topic, byte[] msg) throws MqttPersistenceException,
            MqttException, NotLoginException {
        if (mClient == null) {
            throw new NotLoginException();
        }
        // The Paho class is named in full because this package has its own MqttMessage; the
        // message is built with Paho's default QoS and retained flag.
        org.eclipse.paho.client.mqttv3.MqttMessage message = new org.eclipse.paho.client.mqttv3.MqttMessage(msg);
        mClient.publish(topic, message);
    }

    /**
     * 以给定的QoS及是否保持最后发送的消息来发布主题
     * @param topic
     * @param msg
     * @param qos
     * @param retained
     * @throws MqttPersistenceException
     * @throws MqttException
     */
    public void pub(String topic, byte[] msg, int qos, boolean retained)
            throws MqttPersistenceException, MqttException, NotLoginException {
        if (mClient == null) {
            throw new NotLoginException();
        }
        mClient.publish(topic, msg, qos, retained);
    }

    /**
     * 订阅主题，同时把订阅的数据存到内存中，以备连接丢失时重连使用
     * @param topic
     * @param qos
     * @throws MqttException
     */
    public void subSession(String topic, int qos) throws MqttException,
            NotLoginException {
        // Subscribing cancels a recorded unsubscribe, but List.remove(Object) drops only the first
        // copy of the topic.
        unsubList.remove(topic);
        // A topic that is already recorded keeps its first QoS in subQos, even though the
        // subscribe below uses the new qos.
        if (subList.indexOf(topic) == -1) {
            subList.add(topic);
            subQos.add(qos);
        }
        // The topic is recorded before this check, so it is kept even when NotLoginException is
        // thrown.
        if (mClient == null) {
            throw new NotLoginException();
        }
        mClient.subscribe(topic, qos);
    }

    /**
     * 取消订阅，取消订阅的主题也有存到内存中，
     * 用以丢失连接后重连，
     * 上次取消订阅动作有未执行，重新连接时要先重订阅后反订阅
     * @param topic
     * @throws MqttException
     */
    public void unsubSession(String topic) throws NotLoginException,
            MqttException {
        // The topic is appended without a duplicate check and left in subList, so handleSession
        // subscribes to it and then unsubscribes from it.
        unsubList.add(topic);
        if (mClient == null) {
            throw new NotLoginException();
        }
        mClient.unsubscribe(topic);
    }

    /**
     * 移除session中存储的订阅主题，并非是取消订阅
     * @param topic
     */
    public void removeSubSession(String topic) {
        // The int index selects List.remove(int) on both lists, so subQos loses the entry at that
        // position and not the first entry equal to i.
        int i = subList.indexOf(topic);
        if (i != -1) {
            subList.remove(i);
            subQos.remove(i);
        }
    }

    /**
     * 移除session中存储的需要取消订阅的主题，并非是取消订阅
     * @param topic
     */
    public void removeUnsubSession(String topic) {
        // Drops only the first copy when the topic was recorded more than once.
        unsubList.remove(topic);
    }

    /**
     * 清除session中所有订阅的数据
     */
    public void removeAllSubSession() {
        subList.clear();
        subQos.clear();
    }

    /**
     * 清除session中所有需要取消订阅的主题
     */
    public void removeAllUnsubSession() {
        unsubList.clear();
    }

    /**
     * 未登录异常类
     */
    public class NotLoginException extends Exception {
        private static final long serialVersionUID = 1L;

        public NotLoginException(String detailMessage) {
            super(detailMessage);
        }

        public NotLoginException() {
            super("not login");
        }

    }
}
