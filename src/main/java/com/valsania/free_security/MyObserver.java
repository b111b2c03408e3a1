package com.valsania.free_security;

public interface MyObserver {
    /**
     * Receives a long value and an int id; their meaning depends on the caller.
     */
    void update(long value, int id);
}
