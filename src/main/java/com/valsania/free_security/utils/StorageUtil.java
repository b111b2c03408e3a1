package com.valsania.free_security.utils;

import com.valsania.free_security.models.StorageSize;

public class StorageUtil {

    private static final String[] SUFFIXES = {"B", "KB", "MB", "GB"};

    /**
     * Divides by 1024 until the value is under 1024 or the suffix is GB.
     */
    public static StorageSize convertStorageSize(long bytes) {
        StorageSize size = new StorageSize();
        float value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < SUFFIXES.length - 1) {
            value /= 1024;
            unit++;
        }
        size.value = value;
        size.suffix = SUFFIXES[unit];
        return size;
    }
}
