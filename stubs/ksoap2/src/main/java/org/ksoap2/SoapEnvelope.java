/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope, written for this project because ksoap2 can't be
 * had here. It writes a SOAP 1.1 envelope around bodyOut and reads the reply's body into bodyIn;
 * a SOAP Fault in the reply is thrown as an IOException.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public Object bodyOut;
	public Object bodyIn;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** Writes the body element(s) for bodyOut. */
	protected abstract void writeBody(StringBuilder xml) throws IOException;

	/** Reads the body's first element, at the parser's start tag, up to its end tag. */
	protected abstract Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException;

	/** The whole request document. */
	public String toXml() throws IOException {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
				.append("\" xmlns:soap=\"").append(ENV).append("\">");
		xml.append("<soap:Body>");
		writeBody(xml);
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/** Reads a reply envelope into bodyIn, or throws its Fault. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
			// Skipped unread, where ksoap2 reads the header elements into headerIn.
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, null);
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			String code = null;
			String text = null;
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if ("faultcode".equals(parser.getName()))
					code = parser.nextText();
				else if ("faultstring".equals(parser.getName()))
					text = parser.nextText();
				else
					skip(parser);
			}
			// ksoap2 instead parses the Fault into a SoapFault kept as bodyIn, which getResponse
			// then throws.
			throw new IOException("SOAP Fault " + code + ": " + text);
		}
		bodyIn = readBody(parser);
	}

	/** Skips the element at the parser's start tag, children included. */
	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG)
				depth++;
			else if (type == XmlPullParser.END_TAG)
				depth--;
			else if (type == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
	}

	/** Escapes text for an element's content or an attribute value. */
	public static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\r': out.append("&#13;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
