/*
 * Callback through which a preview reports an item back by index and command.
 */
package com.example.MobilePhotokx;

import java.util.HashMap;

public interface PreviewSingleListener {
	public void updateItem(HashMap<String, String> item,int index,int command);
}
