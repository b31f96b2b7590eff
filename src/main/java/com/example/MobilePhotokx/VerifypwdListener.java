/*
 * VerifypasswordDialog calls this callback with the server's result string after a successful
 * password check.
 */
package com.example.MobilePhotokx;

public interface VerifypwdListener {
    public void verifypwd(String flag);
}
