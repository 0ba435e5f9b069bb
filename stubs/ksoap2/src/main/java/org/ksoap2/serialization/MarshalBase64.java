/*
 * Stand-in for ksoap2's org.ksoap2.serialization.MarshalBase64, written for this project because
 * ksoap2 can't be had here. Registered on an envelope, it has byte[] property values sent as
 * base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		// Affects outgoing values only, where ksoap2's mapping also reads base64Binary replies
		// back as byte[].
		envelope.base64 = true;
	}
}
