/*
 * Contract for a source that registers, removes and notifies MyObserver instances.
 */
package com.valsania.free_security;

public interface Subject {
    void notifyObserver(int value, int id);

    void registerObserver(MyObserver observer);

    void removeObserver(MyObserver observer);
}
