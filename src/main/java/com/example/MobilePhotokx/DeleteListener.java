/*
 * Callback run when the user confirms a deletion.
 */
package com.example.MobilePhotokx;

public interface DeleteListener {
    void deleteUser();
}
