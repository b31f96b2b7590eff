/*
 * Builds ksoap2 SOAP 1.1 calls for ASP.NET-style services from a parameter map. The two public
 * entry points copy every map entry into a SoapObject named after the method, then hand it to one
 * of three private senders: connectWebService sends the two image-upload methods to the
 * encoding-style sender and every other method to the plain one, while
 * connectWebServiceReturnString always uses the string sender. Every sender catches failures
 * itself and returns null instead of throwing, so callers must check for null.
 */
package com.example.MobilePhotokx.soaptool.http;

import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SendRequest {

    /**
     * Shared by every request: it is the namespace of the request element and the prefix of the
     * SOAPAction.
     */
    private final static String NAMESPACE = "http://tempuri.org/";

    /**
     * Returns the whole response body object, not only its first value, so callers read fields off
     * it by name or index; null when the call throws or getResponse finds nothing.
     */
    private static SoapObject sendRequest(SoapObject rpc,String URL, String METHOD_NAME) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        // This sets a JVM-wide system property, so turning keep-alive off here also affects every
        // later HttpURLConnection in the process, not just this transport.
        System.setProperty("http.keepAlive", "false");
        envelope.bodyOut = rpc;
        // dotNet makes ksoap2 format the body the way ASP.NET services expect.
        envelope.dotNet = true;

        // Registering the Base64 marshaller lets byte[] parameters be written as base64 text.
        new MarshalBase64().register(envelope);

        envelope.setOutputSoapObject(rpc);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug = true;
        try {
            // This is blocking network I/O: the thread waits until the reply arrives or the
            // transport throws.
            transport.call(NAMESPACE + METHOD_NAME, envelope);
            if (envelope.getResponse() != null) {
                return (SoapObject) envelope.bodyIn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns toString() of the first response value, which for a primitive result is its text;
     * null when the call throws or there is no response value.
     */
    private static String sendRequestReturnString(SoapObject rpc,String URL, String METHOD_NAME) {
        String result = null;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        System.setProperty("http.keepAlive", "false");
        envelope.bodyOut = rpc;
        envelope.dotNet = true;
        new MarshalBase64().register(envelope);

        envelope.setOutputSoapObject(rpc);
        HttpTransportSE transport = new HttpTransportSE(URL);
        transport.debug = true;
        try {
            transport.call(NAMESPACE + METHOD_NAME, envelope);
            Object obj = envelope.getResponse();
            if (obj != null) {
                result = obj.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // Image uploads use SOAP encoding with implicit types and a 15 s timeout
    private static SoapObject sendRequestWithImg(SoapObject rpc,String URL, String METHOD_NAME) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        System.setProperty("http.keepAlive", "false");
        // implicitTypes leaves out the xsi:type attributes on the serialized parameters.
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(rpc);
        envelope.bodyOut = rpc;
        envelope.dotNet = true;
        envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        // The timeout is in milliseconds, so 15 * 1000 gives 15 s; the other senders keep the
        // transport's default.
        HttpTransportSE transport = new HttpTransportSE(URL, 15 * 1000);
        transport.debug = true;
        try {
            transport.call(NAMESPACE + METHOD_NAME, envelope);
            if (envelope.getResponse() != null) {
                return (SoapObject) envelope.bodyIn;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("result_fail", e.getMessage() + " : " + e.getStackTrace() + " ");
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Properties are added in HashMap iteration order, which does not follow the order in which
     * entries were put into the map.
     */
    public static SoapObject connectWebService(HashMap<String, Object> params,String URL, String METHOD_NAME) {
        SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
        for (Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            rpc.addProperty(key, val);
        }
        // Only the exact names "SavePhoto" and "FileUploadImage" take the upload path with its
        // timeout and encoding style; any other name, including a differently cased one, goes to
        // sendRequest.
        if (METHOD_NAME.equals("SavePhoto") || METHOD_NAME.equals("FileUploadImage")) {
            return sendRequestWithImg(rpc,URL,METHOD_NAME);
        } else {
            return sendRequest(rpc,URL,METHOD_NAME);
        }
    }

    /**
     * Copies parameters the same way as connectWebService but does no upload routing: even an
     * image method would go through the string sender with the default timeout.
     */
    public static String connectWebServiceReturnString(HashMap<String, Object> params,String URL,String METHOD_NAME) {
        SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
        for (Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            rpc.addProperty(key, val);
        }
        return sendRequestReturnString(rpc,URL,METHOD_NAME);
    }

    
}
