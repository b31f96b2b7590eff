/*
 * Background thread that sends a crash report string to the GetError SOAP method of the common
 * service. The request is built like SendRequest's plain requests, but the endpoint is set here.
 * The report text goes into ErrorMessage, and the fixed value 1 goes into types. The reply is
 * fetched but never used, and every failure, including a null reply, ends as a log line instead of
 * reaching the caller.
 */
package com.example.MobilePhotokx.update;

import android.content.Context;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendErrorMessage extends Thread {

    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String METHOD_NAME = "GetError";
    private Context mContext;
    private String message;

    public SendErrorMessage(Context context, String crashReport) {
        mContext = context;
        message = crashReport;
    }

    @Override
    public void run() {
        try {
            SoapObject soapObject = connectWebServiceGet();
            // A null from connectWebServiceGet makes this call throw, and the catch below turns
            // that into a log line.
            Object result = soapObject.getProperty(0);
        } catch (Exception e) {
            Log.e("demo", e.getMessage() + "");
        }
    }

    private SoapObject connectWebServiceGet() throws IOException {
        SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
        rpc.addProperty("ErrorMessage", message);
        rpc.addProperty("types", 1);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        envelope.bodyOut = rpc;
        envelope.dotNet = true;

        new MarshalBase64().register(envelope);
        envelope.setOutputSoapObject(rpc);

        // The endpoint is rootUrl + commonService from WebOperationAddress, so changing either
        // field changes where reports go.
        HttpTransportSE transport = new HttpTransportSE(WebOperationAddress.rootUrl + WebOperationAddress.commonService);
        transport.debug = true;

        try {
            transport.call(NAMESPACE + METHOD_NAME, envelope);
            if (envelope.getResponse() != null) {
                return (SoapObject) envelope.bodyIn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
