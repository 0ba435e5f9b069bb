/*
 * Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE, written for this project because
 * ksoap2 can't be had here. call() POSTs the envelope to the URL with HttpURLConnection and reads
 * the reply into it; an HTTP error or a SOAP Fault throws an IOException.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;

	/** Set by the caller; this stand-in keeps no request or reply dumps. */
	public boolean debug;
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A service answers a fault with an error status; its faultstring is the better message.
				InputStream error = connection.getErrorStream();
				if (error != null) {
					try {
						envelope.parse(error);
					} catch (XmlPullParserException notSoap) {
						// not an envelope: the status below is the error
					} finally {
						error.close();
					}
				}
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				envelope.parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
