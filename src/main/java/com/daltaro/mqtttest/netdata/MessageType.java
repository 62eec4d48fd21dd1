/*
 * Message kinds, each carrying a one-letter string code in value.
 */
package com.daltaro.mqtttest.netdata;

public enum MessageType {

    TYPE_TEXT("r"),
    TYPE_AUDIO("a"),
    TYPE_PICTURE("p"),
    TYPE_VIDEO("v");

    public String value;
    MessageType(String value) {
        this.value = value;
    }
}
