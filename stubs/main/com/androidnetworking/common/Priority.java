// Stand-in for com.androidnetworking.common.Priority (android-networking): the priority of a request, here the
// priority of the thread that runs the download.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM(Thread.NORM_PRIORITY);

    final int threadPriority;

    Priority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
