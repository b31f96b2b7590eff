/*
 * Holds app-wide string constants, including the WeChat app id.
 */
package com.example.MobilePhotokx.contants;

public class AppConstants {
	
	public static String SOAP_RESPONSE = "Response";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";//*请替换成您自己申请到的app id

}
