/*
 * Asks the web service's SaveUnfollow method, on its own thread, to make one user stop following
 * another. run hands the outcome to the Handler as a GetResponse under AppConstants.SOAP_RESPONSE.
 * Both numbers are sent inside one hand-built JSON string under the property json. The reply text
 * decides success, and any exception is reported as an explicit failure.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Description:取消关注
 */
public class CancelFollowUser extends Thread {

    private String userNumber = "";
    private String to_userNumber = "";
    private Handler myHandler;

    /**
     * Static and rewritten by every constructor, so all instances use the latest driftService
     * address.
     */
    private static String URL;
    // 调用方法(要同WebService中的方法同名)
    private static final String METHOD_NAME = "SaveUnfollow";

    public CancelFollowUser(String userNum, String to_UserNum, Handler myHandler) {
        this.userNumber = userNum;
        this.to_userNumber = to_UserNum;
        this.myHandler = myHandler;
        URL= WebOperationAddress.rootUrl+WebOperationAddress.driftService;
    }

    @Override
    public void run() {
        try {
            String result = "";
            SoapObject soapResult = connectWebServiceGet();
            result = soapResult.getProperty(0).toString();
            Logger.e("result_cancel_follow", result);
            GetResponse response = new GetResponse();
            // Only "-1" and "0" are failures; any other reply text counts as success.
            if (result.equals("-1") || result.equals("0"))
                response.success = false;
            else
                response.success = true;
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putSerializable(AppConstants.SOAP_RESPONSE, response);
            msg.setData(b);
            myHandler.sendMessage(msg);
        } catch (Exception e) {
            Message msg = myHandler.obtainMessage();
            Bundle b = new Bundle();
            // Here the failure is set explicitly through the two-argument constructor, with an
            // empty second value.
            GetResponse response = new GetResponse(false,"");
            b.putSerializable(AppConstants.SOAP_RESPONSE, response);
            msg.setData(b);
            myHandler.sendMessage(msg);
        }

    }

    /**
     * @return
     * @category 调用WebService
     */
    private SoapObject connectWebServiceGet() {
        // Built by concatenation: user 123 and target 456 give
        // {"UserNumber":"123","ToUserNumber":"456"}.
        String json_str = "{\"UserNumber\":\"" + userNumber
                + "\",\"ToUserNumber\":\"" + to_userNumber + "\"}";
        HashMap<String, Object> map_Properties = new HashMap<String, Object>();
        map_Properties.put("json", json_str);

        return SendRequest.connectWebService(map_Properties, URL, METHOD_NAME);
    }
}
