/*
 * Plain holder of two byte counts, both 0 until filled.
 */
package com.ixlevan.sigma;

/**
 * JSON {Free, Total} in bytes.
 */
public class StorageDeviceSpace {
    public long Free;
    public long Total;
}
