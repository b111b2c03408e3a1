package com.valsania.free_security;

/**
 * An EventBus message from the scanner: type 0 is a progress percentage, 1 the running threat
 * count and 2 the final count, each carried as text.
 */
public class MessageEvent {
    public final int type;
    public final String message;

    public MessageEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }
}
