/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, written for this
 * project because ksoap2 can't be had here. The body is one SoapObject: its element in its own
 * namespace, each property a child element holding the value's text (in the same namespace when
 * dotNet is set, as .NET services expect). The reply's body element becomes a SoapObject whose
 * properties are its children.
 */
package org.ksoap2.serialization;

import android.util.Base64;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	boolean base64;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	@Override
	protected void writeBody(StringBuilder xml) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		// dotNet: the default namespace covers the children too; otherwise only the method is in it.
		String prefix = dotNet ? "" : "n0:";
		xml.append('<').append(prefix).append(request.name).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(request.namespace)).append("\">");
		for (int i = 0; i < request.names.size(); i++) {
			String name = request.names.get(i);
			Object value = request.values.get(i);
			if (value == null) {
				xml.append('<').append(name).append(" xsi:nil=\"true\" />");
				continue;
			}
			String text = value instanceof byte[] && base64 ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP)
					: value.toString();
			// No xsi:type attribute is written, where ksoap2 adds one unless implicitTypes is set.
			xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
		}
		xml.append("</").append(prefix).append(request.name).append('>');
	}

	@Override
	protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
		readInto(parser, response);
		return response;
	}

	/**
	 * Adds the children of the element at the parser's start tag to target, up to its end tag, and
	 * returns the element's own text. A child with children of its own becomes a SoapObject, any
	 * other its text.
	 */
	private static String readInto(XmlPullParser parser, SoapObject target) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		for (int type = parser.next(); type != XmlPullParser.END_TAG; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				SoapObject child = new SoapObject(parser.getNamespace(), parser.getName());
				String childText = readInto(parser, child);
				// Text-only children are kept as String here, where ksoap2 gives a SoapPrimitive;
				// toString yields the text in both.
				target.addProperty(child.name, child.names.isEmpty() ? childText : child);
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		return text.toString();
	}
}
