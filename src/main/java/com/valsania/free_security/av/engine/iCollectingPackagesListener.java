/*
 * Single callback for when package collection is done.
 */
package com.valsania.free_security.av.engine;

public interface iCollectingPackagesListener {
    void onCollectionDone();
}
