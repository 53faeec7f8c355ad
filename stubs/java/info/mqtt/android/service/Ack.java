// Stands in for info.mqtt.android.service.Ack: how MqttAndroidClient acknowledges arrived messages (AUTO_ACK: once handed to the callback).
package info.mqtt.android.service;

public enum Ack {
    AUTO_ACK
}
