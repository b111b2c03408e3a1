package com.valsania.free_security;

public interface MyObserver {
    /**
     * Receives a long time and an int id; their meaning depends on the caller.
     */
    void update(long time, int id);
}
