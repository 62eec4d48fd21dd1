/*
 * Plain holder for one message: sender, receiver, kind and byte content. The three-string
 * constructor marks the message as text and stores the string's bytes in the platform default
 * charset.
 */
package com.daltaro.mqtttest.netdata;

public class MqttMessage {
    public String from;
    public String to;
    public MessageType type;
    public byte[] content;

    public MqttMessage(){

    }

    public MqttMessage(String from,String to,MessageType type,byte[] content){
        this.from = from;
        this.to = to;
        this.type = type;
        this.content = content;
    }

    public MqttMessage(String from ,String to,String content){
        this.from = from;
        this.to = to;
        this.content = content.getBytes();
        this.type = MessageType.TYPE_TEXT;
    }

    public String getTopic(){
        return null;
    }

    public byte[] getPayload(){
        return content;
    }
}
