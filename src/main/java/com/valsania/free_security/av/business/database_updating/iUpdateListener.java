package com.valsania.free_security.av.business.database_updating;

public interface iUpdateListener {
    void onStarted();
    void onUpdate(int value);
    void onCompleted(boolean isSuccess);

    void onCalculationSizeCompleted();

    void onNoAvailableUpdate();
}
