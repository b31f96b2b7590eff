// A small replacement of ksoap2's SoapEnvelope (SOAP 1.1 only), written from this app's callers:
// the constant VER11, the fields bodyIn / bodyOut / encodingStyle, and the write / parse steps the
// transport needs.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The parsed first element of the response Body, or a SoapFault. */
    public Object bodyIn;
    /** The request object written into the Body. */
    public Object bodyOut;
    /** When set, written as the Body's v:encodingStyle attribute. */
    public String encodingStyle;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** Writes the whole request envelope (no XML declaration). */
    public void write(StringBuilder out) {
        out.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        out.append("<v:Header />");
        out.append("<v:Body");
        if (encodingStyle != null) {
            out.append(" v:encodingStyle=\"").append(escape(encodingStyle)).append('"');
        }
        out.append('>');
        writeBody(out);
        out.append("</v:Body></v:Envelope>");
    }

    protected abstract void writeBody(StringBuilder out);

    /** Reads a response envelope: a soap:Fault becomes bodyIn as a SoapFault, anything else goes to parseBody. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(parser);
                bodyIn = fault;
            } else {
                parseBody(parser);
            }
        }
    }

    /** Called on the START_TAG of the Body's first element. */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    /** Skips the element whose START_TAG the parser is on, up to its END_TAG. */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    public static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
