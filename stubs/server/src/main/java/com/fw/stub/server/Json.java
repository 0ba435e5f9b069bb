/*
 * Part of the plain stand-in of the tracker web service (see TrackerServer): a tiny JSON writer
 * for its replies and reader for its seed file. Objects are Maps, arrays Lists, numbers Integer,
 * Long or Double.
 */
package com.fw.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes Maps, Lists, numbers, booleans and null as JSON text, and any other object as its
 * toString in quotes. Parses JSON back with a recursive-descent reader: one cursor i walks the
 * single string s, and value, text, expect and skip all move it. Every parse call makes a new
 * instance, so no cursor is shared between calls.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	/**
	 * Map keys pass through String.valueOf, so an Integer key is written as a quoted string.
	 */
	private static void write(StringBuilder b, Object o) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) b.append(',');
				first = false;
				string(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object v : (List<?>) o) {
				if (!first) b.append(',');
				first = false;
				write(b, v);
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			string(b, o.toString());
		}
	}

	private static void string(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.skip();
		// Only whitespace may follow the value: for "1 2" the cursor stops at the 2 and parse
		// throws.
		if (p.i != text.length()) throw p.error();
		return v;
	}

	private Object value() {
		skip();
		if (i >= s.length()) throw error();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			skip();
			if (s.charAt(i) == '}') { i++; return m; }
			while (true) {
				skip();
				String k = text();
				skip();
				expect(':');
				m.put(k, value());
				skip();
				// The separator is consumed before it is checked, so the error position points
				// just past it.
				if (s.charAt(i++) == '}') return m;
				if (s.charAt(i - 1) != ',') throw error();
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			skip();
			if (s.charAt(i) == ']') { i++; return l; }
			while (true) {
				l.add(value());
				skip();
				if (s.charAt(i++) == ']') return l;
				if (s.charAt(i - 1) != ',') throw error();
			}
		}
		if (c == '"') return text();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		// Scans greedily over sign, digit, dot and exponent characters and leaves the checking to
		// Double.valueOf and Long.parseLong, whose NumberFormatException is also an
		// IllegalArgumentException.
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(start, i);
		if (n.isEmpty()) throw error();
		if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
		long l = Long.parseLong(n);
		// Whole numbers that fit in an int become Integer and the rest become Long: 42 gives
		// Integer, 3000000000 gives Long.
		return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
	}

	private String text() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return b.toString();
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Covers \", \\ and \/ by keeping the escaped character itself.
				default: b.append(c);
				}
			} else {
				b.append(c);
			}
		}
	}

	private void expect(char c) {
		if (i >= s.length() || s.charAt(i) != c) throw error();
		i++;
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}
}
