/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject, written for this project because
 * ksoap2 can't be had here. A named element in a namespace with its child properties in order:
 * a request's parameters, or a reply element whose children are text (String) or SoapObjects.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	/** The first property of that name; an unknown name throws. */
	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(index);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append("{");
		for (int i = 0; i < names.size(); i++)
			text.append(names.get(i)).append("=").append(values.get(i)).append("; ");
		return text.append("}").toString();
	}
}
