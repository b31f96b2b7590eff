// A small replacement of ksoap2's SoapSerializationEnvelope, written from this app's callers:
// writes bodyOut (a SoapObject of String / Integer / null values) as a .NET-style SOAP 1.1 request
// and reads the response Body into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Request element carries xmlns="namespace" and its children are unqualified. */
    public boolean dotNet;
    /** Leaves out the i:type attributes. */
    public boolean implicitTypes;

    MarshalBase64 marshalBase64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The response element's single child, a Vector of its children when there are more, or null when none. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject body = (SoapObject) bodyIn;
        switch (body.getPropertyCount()) {
            case 0:
                return null;
            case 1:
                return body.getProperty(0);
            default:
                return new Vector<Object>(body.propertyValues);
        }
    }

    @Override
    protected void writeBody(StringBuilder out) {
        SoapObject so = (SoapObject) bodyOut;
        String tag = dotNet ? so.name : "n0:" + so.name;
        out.append('<').append(tag);
        out.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(so.namespace)).append('"');
        out.append(" id=\"o0\" c:root=\"1\">");
        for (int i = 0; i < so.getPropertyCount(); i++) {
            writeProperty(out, so.propertyNames.get(i), so.getProperty(i));
        }
        out.append("</").append(tag).append('>');
    }

    private void writeProperty(StringBuilder out, String name, Object value) {
        out.append('<').append(name);
        if (value == null) {
            out.append(" i:null=\"true\" />");
            return;
        }
        String type;
        String text;
        if (value instanceof String) {
            type = "d:string";
            text = (String) value;
        } else if (value instanceof Integer) {
            type = "d:int";
            text = value.toString();
        } else if (value instanceof byte[] && marshalBase64 != null) {
            type = "d:base64Binary";
            text = marshalBase64.write((byte[]) value);
        } else {
            throw new RuntimeException("Cannot serialize: " + value);
        }
        if (!implicitTypes) {
            out.append(" i:type=\"").append(type).append('"');
        }
        out.append('>').append(escape(text)).append("</").append(name).append('>');
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
        readChildren(parser, body);
        bodyIn = body;
    }

    /** Reads the child elements of the current element into so, up to its END_TAG. */
    private void readChildren(XmlPullParser parser, SoapObject so) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            so.addProperty(parser.getName(), readValue(parser));
        }
    }

    /**
     * An element with text is a SoapPrimitive; one with child elements or with nothing in it is a
     * SoapObject named "anyType" (so an empty element reads as "anyType{}").
     */
    private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        while (event == XmlPullParser.TEXT) {
            text.append(parser.getText());
            event = parser.next();
        }
        SoapObject so = new SoapObject(XSD, "anyType");
        if (event == XmlPullParser.START_TAG) {
            so.addProperty(parser.getName(), readValue(parser));
            readChildren(parser, so);
            return so;
        }
        if (text.length() == 0) {
            return so;
        }
        return new SoapPrimitive(namespace, name, text.toString());
    }
}
