/*
 * Holds one process-wide set of push login parameters (user name, password, server address and
 * port, client id) on a singleton created on first use. Callers fill it through the setters and
 * read it back through the getters.
 */
package com.daltaro.mqtttest.netdata;

/**
 * 连接数据，登录时设置，服务重启时从SharedPreferences恢复
 */
public class ConnData {
    private static ConnData instance;

    private String userName;
    private String passWord;
    private String serviceIp;
    /**
     * Zero until set, since an int field defaults to zero; the other fields stay null until set.
     */
    private int servicePort;
    private String clientId;

    /**
     * The unsynchronized null test skips the lock once the instance exists. The second test inside
     * the lock stops two racing threads from each creating one.
     */
    public static ConnData getInstance() {
        if (instance == null) {
            synchronized (ConnData.class) {
                if (instance == null) {
                    instance = new ConnData();
                }
            }
        }
        return instance;
    }

    private ConnData() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
