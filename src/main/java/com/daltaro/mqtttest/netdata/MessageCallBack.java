package com.daltaro.mqtttest.netdata;

public interface MessageCallBack {

    /**
     * 消息回调接口
     * @param topic
     * @param msg
     */
    void msgCallBack(String topic, byte[] msg);

    /**
     * 连接状态改变时调用
     * @param client MqttClient实例
     * @param connected 是否连接
     */
    void connStateChange(Client client, boolean connected);

}
