/*
 * Serializable holder pairing a success flag with a result string; the no-argument constructor
 * starts as failure with an empty result.
 */
package com.example.MobilePhotokx.soaptool.http;

import java.io.Serializable;

public class GetResponse implements Serializable {

	public boolean success;
	public String result;

	public GetResponse(){
		success = false;
		result = "";
	}

	public GetResponse(boolean success, String result) {  
		this.success = success;  
		this.result = result;
	}

}
