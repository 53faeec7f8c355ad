package io.privora.android.core;

public class PrivoRaEvents {
    /**
     * This is a non-static inner class, so it can only be created through an existing
     * PrivoRaEvents instance.
     */
    public class MQTTConnectionEvent {
        public final String message;

        public MQTTConnectionEvent(String message) {
            this.message = message;
        }
    }
}
