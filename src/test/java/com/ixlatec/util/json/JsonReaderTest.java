package com.ixlatec.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class JsonReaderTest {
	@Test
	public void readsNestedValues() throws IOException {
		JsonReader r = new JsonReader(new StringReader("{\"user\":{\"name\":\"m\\u00f6b\\\"i\\tle\",\"uid\":{\"id\":7}}}"));
		r.beginObject();
		assertEquals("user", r.nextName());
		r.beginObject();
		assertEquals("name", r.nextName());
		assertEquals("m\u00f6b\"i\tle", r.nextString());
		assertEquals("uid", r.nextName());
		r.beginObject();
		assertEquals("id", r.nextName());
		// A number is read through nextString and comes back as its text.
		assertEquals("7", r.nextString());
		// The two outer objects are left open; the test never needs endObject.
		assertFalse(r.hasNext());
	}

	@Test
	public void skipsWhatTheCallersSkip() throws IOException {
		JsonReader r = new JsonReader(new StringReader(" {\"user\": {\"roles\": {\"2\": \"x\"}}, \"data\": [1, [2.5e-3, {\"}\": \"]\"}],"
				+ " true, false, null, \"[{\"],\n\"nid\": 42, \"f\": -0.5, \"sessid\": \"a\\/b\"} "));
		StringBuilder read = new StringBuilder();
		r.beginObject();
		while (r.hasNext()) {
			String name = r.nextName();
			// 42 comes back as the text "42", and the escape \/ turns into a plain slash.
			if (name.equals("nid") || name.equals("sessid")) read.append(name).append('=').append(r.nextString()).append(';');
			else r.skipValue();
		}
		r.close();
		assertEquals("nid=42;sessid=a/b;", read.toString());
	}

	@Test
	public void rejectsMalformedJsonWithAnIOException() {
		// In order: empty input, a top-level array (the server's 401 body), missing colon, missing
		// comma, trailing comma, unquoted name, bad literal, leading zero, trailing comma in an
		// array, unclosed object, unterminated string and unknown escape.
		String[] bad = { "", "[\"Wrong username or password.\"]", "{\"a\" 1}", "{\"a\":1 \"b\":2}", "{\"a\":1,}", "{a:1}",
				"{\"a\":tru}", "{\"a\":01}", "{\"a\":[1,]}", "{\"a\":{\"b\":1}", "{\"a\":\"x", "{\"a\":\"\\q\"}" };
		for (String json : bad) {
			try {
				JsonReader r = new JsonReader(new StringReader(json));
				r.beginObject();
				while (r.hasNext()) { r.nextName(); r.skipValue(); }
				fail("accepted " + json);
			} catch (IOException expected) {
			}
		}
	}
}
