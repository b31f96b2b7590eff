// A small replacement of ksoap2's MarshalBase64, written from this app's callers: once registered
// on an envelope, byte[] values are sent as Base64 text typed d:base64Binary.
package org.ksoap2.serialization;

import android.util.Base64;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.marshalBase64 = this;
    }

    String write(byte[] value) {
        return Base64.encodeToString(value, Base64.DEFAULT);
    }
}
