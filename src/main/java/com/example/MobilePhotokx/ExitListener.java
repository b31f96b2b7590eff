/*
 * Callback that ExitConfirmDialog runs when its OK button is pressed.
 */
package com.example.MobilePhotokx;

public interface ExitListener 
{
	void finishEditing();
}
