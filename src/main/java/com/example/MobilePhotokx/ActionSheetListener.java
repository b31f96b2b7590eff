/*
 * Callback that receives the integer code of a tapped action-sheet button.
 */
package com.example.MobilePhotokx;

public interface ActionSheetListener {
    public void doOperation(int code);
}
