/*
 * Callback for refreshing one photo item by its index.
 */
package com.example.MobilePhotokx;

/**
 * viewShareImageListener
 */
public interface ViewShareImageListener {
    public abstract void refreshPhotoItems(int index);
}
