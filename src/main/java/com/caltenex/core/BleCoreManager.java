/*
 * A singleton whose one field is replaced by setDataManager. The field is volatile, so a manager
 * set on one thread is seen on others; it is null until first set.
 */
package com.caltenex.core;

import com.caltenex.protocol.DeviceDataManager;

/**
 * Holds the data manager of the current connection, so that the results of the reads it asks
 * for can be handed back to it.
 */
public final class BleCoreManager {

    private static final BleCoreManager INSTANCE = new BleCoreManager();

    private volatile DeviceDataManager dataManager;

    private BleCoreManager() {
    }

    public static BleCoreManager getInstance() {
        return INSTANCE;
    }

    public void setDataManager(DeviceDataManager dataManager) {
        this.dataManager = dataManager;
    }
}
