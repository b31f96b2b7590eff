/*
 * Callback that receives an action code, such as MoneyLeakDialog's 1 or 2.
 */
package com.example.MobilePhotokx;

public interface MoneyListener {
	
	public void setMoneyListener(int type);
}
