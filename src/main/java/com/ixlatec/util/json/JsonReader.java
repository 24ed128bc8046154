/*
 * peek decides the next token from the scope on top of the stack and the next non-blank character,
 * and caches it in mPeeked until a consuming call clears it. Brackets, commas and colons are
 * consumed inside peek, while strings and literals stay in the buffer for readQuoted and
 * readLiteral. An object goes from EMPTY_OBJECT to DANGLING_NAME after nextName, then to
 * NONEMPTY_OBJECT once peek has passed the colon, so the next peek demands a comma or a closing
 * brace. Callers loop on hasNext and take a name, then a value, for each member.
 */
package com.ixlatec.util.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Pull reader for one JSON value (RFC 8259), read token by token from a Reader. The nesting is kept
 * as a stack of {@link JsonScope}s and {@link #peek()} reports the next {@link JsonToken}.
 * Malformed input and a token other than the one asked for throw an IOException.
 */
public class JsonReader implements Closeable {
	private final Reader mIn;
	/**
	 * mBuf from mPos up to mLimit holds characters read but not yet consumed; peekChar refills it
	 * only when it is empty.
	 */
	private final char[] mBuf = new char[1024];
	private int mPos = 0;
	private int mLimit = 0;
	private long mOffset = 0; // characters consumed, for messages

	/**
	 * The bottom entry is always present, so mStack[mSize - 1] is always valid; push doubles the
	 * array when it is full.
	 */
	private JsonScope[] mStack = new JsonScope[32];
	private int mSize = 0;
	/**
	 * Once set, the token's brackets and separators are already consumed, so it must not be worked
	 * out a second time.
	 */
	private JsonToken mPeeked = null;

	public JsonReader(Reader in) {
		if (in == null) throw new NullPointerException("in == null");
		mIn = in;
		mStack[mSize++] = JsonScope.EMPTY_DOCUMENT;
	}

	/** Reports the kind of the next token without consuming it. */
	public JsonToken peek() throws IOException {
		if (mPeeked != null) return mPeeked;
		int c;
		// Trace of {"a":1}: EMPTY_DOCUMENT gives BEGIN_OBJECT; EMPTY_OBJECT sees '"' and gives
		// NAME; after nextName, DANGLING_NAME reads ':' and gives NUMBER; NONEMPTY_OBJECT then
		// sees '}' and gives END_OBJECT.
		switch (mStack[mSize - 1]) {
		case EMPTY_OBJECT:
		case NONEMPTY_OBJECT:
			c = skipWhitespace();
			if (c == '}') { read(); return mPeeked = JsonToken.END_OBJECT; }
			if (mStack[mSize - 1] == JsonScope.NONEMPTY_OBJECT) {
				if (c != ',') throw syntaxError("Expected ',' or '}'");
				read();
				c = skipWhitespace();
			}
			// The quote is left for readQuoted to consume.
			if (c != '"') throw syntaxError("Expected a name");
			return mPeeked = JsonToken.NAME;
		case DANGLING_NAME:
			if (skipWhitespace() != ':') throw syntaxError("Expected ':'");
			read();
			mStack[mSize - 1] = JsonScope.NONEMPTY_OBJECT;
			return mPeeked = peekValue();
		case EMPTY_ARRAY:
		case NONEMPTY_ARRAY:
			c = skipWhitespace();
			if (c == ']') { read(); return mPeeked = JsonToken.END_ARRAY; }
			if (mStack[mSize - 1] == JsonScope.NONEMPTY_ARRAY) {
				if (c != ',') throw syntaxError("Expected ',' or ']'");
				read();
			}
			// Marked non-empty before the value, so the next element has to follow a comma.
			mStack[mSize - 1] = JsonScope.NONEMPTY_ARRAY;
			return mPeeked = peekValue();
		case EMPTY_DOCUMENT:
			// Exactly one top-level value; any non-blank content after it is an error, e.g. in "1
			// 2".
			mStack[mSize - 1] = JsonScope.NONEMPTY_DOCUMENT;
			return mPeeked = peekValue();
		case NONEMPTY_DOCUMENT:
			if (skipWhitespace() != -1) throw syntaxError("Content after the end of the document");
			return mPeeked = JsonToken.END_DOCUMENT;
		default:
			// Only the CLOSED scope that close leaves behind reaches here.
			throw new IllegalStateException("JsonReader is closed");
		}
	}

	/** Enters an object; its names and values follow. */
	public void beginObject() throws IOException {
		expect(JsonToken.BEGIN_OBJECT);
		push(JsonScope.EMPTY_OBJECT);
	}

	/** True while the current object or array has another member. */
	public boolean hasNext() throws IOException {
		JsonToken t = peek();
		return t != JsonToken.END_OBJECT && t != JsonToken.END_ARRAY && t != JsonToken.END_DOCUMENT;
	}

	public String nextName() throws IOException {
		expect(JsonToken.NAME);
		String name = readQuoted();
		mStack[mSize - 1] = JsonScope.DANGLING_NAME;
		return name;
	}

	/** A string's value, or a number's text as it stands, e.g. 42 gives "42". */
	public String nextString() throws IOException {
		JsonToken t = peek();
		if (t == JsonToken.STRING) { mPeeked = null; return readQuoted(); }
		// readLiteral also checks the number's form, so 01 is rejected.
		if (t == JsonToken.NUMBER) { mPeeked = null; return readLiteral(t); }
		throw syntaxError("Expected a string but was " + t);
	}

	/** Skips the next value, with all it holds when it is an object or an array. */
	public void skipValue() throws IOException {
		// depth counts brackets opened while skipping, and the loop ends once the value's own
		// closing bracket is consumed. Example [1,{"a":2}]: BEGIN_ARRAY 1, NUMBER, BEGIN_OBJECT 2,
		// NAME, NUMBER, END_OBJECT 1, END_ARRAY 0.
		int depth = 0;
		do {
			JsonToken t = peek();
			mPeeked = null;
			switch (t) {
			// peek has already consumed the bracket, so only the scope is pushed here.
			case BEGIN_OBJECT: push(JsonScope.EMPTY_OBJECT); depth++; break;
			case BEGIN_ARRAY: push(JsonScope.EMPTY_ARRAY); depth++; break;
			case END_OBJECT:
			case END_ARRAY:
				// On error the token is put back, so a later peek still sees it.
				if (depth == 0) { mPeeked = t; throw syntaxError("Expected a value but was " + t); }
				mSize--; depth--; break;
			case NAME:
				if (depth == 0) { mPeeked = t; throw syntaxError("Expected a value but was " + t); }
				// Names inside skipped objects are read and leave DANGLING_NAME, so their colon is
				// still checked.
				readQuoted(); mStack[mSize - 1] = JsonScope.DANGLING_NAME; break;
			case STRING: readQuoted(); break;
			case END_DOCUMENT: mPeeked = t; throw syntaxError("Expected a value but was " + t);
			default: readLiteral(t);
			}
		} while (depth > 0);
	}

	@Override public void close() throws IOException {
		mPeeked = null;
		// One CLOSED scope remains, so any later peek throws IllegalStateException.
		mSize = 1;
		mStack[0] = JsonScope.CLOSED;
		mIn.close();
	}

	private void expect(JsonToken expected) throws IOException {
		JsonToken t = peek();
		if (t != expected) throw syntaxError("Expected " + expected + " but was " + t);
		// The token is consumed only when it matches; otherwise it stays peeked.
		mPeeked = null;
	}

	private void push(JsonScope scope) {
		if (mSize == mStack.length) mStack = Arrays.copyOf(mStack, mSize * 2);
		mStack[mSize++] = scope;
	}

	/** Works out the kind of value that starts here; brackets are consumed, other values are not. */
	private JsonToken peekValue() throws IOException {
		int c = skipWhitespace();
		switch (c) {
		case '{': read(); return JsonToken.BEGIN_OBJECT;
		case '[': read(); return JsonToken.BEGIN_ARRAY;
		case '"': return JsonToken.STRING;
		// Only the first letter is looked at here; readLiteral checks the whole word, so "nul"
		// fails there.
		case 't': case 'f': return JsonToken.BOOLEAN;
		case 'n': return JsonToken.NULL;
		case -1: throw syntaxError("Unexpected end of input");
		default:
			if (c == '-' || (c >= '0' && c <= '9')) return JsonToken.NUMBER;
			throw syntaxError("Unexpected character '" + (char) c + "'");
		}
	}

	/** Reads true, false, null or a number up to the next delimiter and checks its form. */
	private String readLiteral(JsonToken kind) throws IOException {
		StringBuilder sb = new StringBuilder();
		// A literal runs to the next delimiter or the end of input, so "truex" is read whole and
		// rejected.
		for (int c = peekChar(); c != -1 && ",:]} \t\r\n".indexOf(c) < 0; c = peekChar()) sb.append((char) read());
		String s = sb.toString();
		boolean ok;
		// -0.5e+3 passes; 01 and 1. do not.
		if (kind == JsonToken.NUMBER) ok = s.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?");
		else if (kind == JsonToken.BOOLEAN) ok = s.equals("true") || s.equals("false");
		else ok = s.equals("null");
		if (!ok) throw syntaxError("Malformed " + kind + " '" + s + "'");
		return s;
	}

	/** Reads a quoted string, resolving its escapes. */
	private String readQuoted() throws IOException {
		read(); // the opening quote
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = read();
			if (c == -1) throw syntaxError("Unterminated string");
			if (c == '"') return sb.toString();
			if (c < 0x20) throw syntaxError("Control character in string");
			if (c != '\\') { sb.append((char) c); continue; }
			c = read();
			switch (c) {
			case '"': case '\\': case '/': sb.append((char) c); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				int v = 0;
				for (int i = 0; i < 4; i++) {
					// Character.digit gives -1 both for a non-hex character and for the -1 of end
					// of input, so both fail here.
					int d = Character.digit(read(), 16);
					if (d < 0) throw syntaxError("Malformed \\u escape");
					v = v * 16 + d;
				}
				// Each escape adds one UTF-16 unit, so a surrogate pair written as two escapes
				// rebuilds the character.
				sb.append((char) v);
				break;
			default: throw syntaxError("Malformed escape");
			}
		}
	}

	/** Skips whitespace and returns the next character without consuming it, or -1 at the end. */
	private int skipWhitespace() throws IOException {
		int c;
		while ((c = peekChar()) == ' ' || c == '\t' || c == '\n' || c == '\r') read();
		return c;
	}

	private int peekChar() throws IOException {
		if (mPos == mLimit) {
			int n = mIn.read(mBuf, 0, mBuf.length);
			// At the end the buffer stays empty, so every later call asks the reader again and
			// gets -1.
			if (n <= 0) return -1;
			mPos = 0;
			mLimit = n;
		}
		return mBuf[mPos];
	}

	private int read() throws IOException {
		int c = peekChar();
		// Only consumed characters are counted, so an error reports how far reading got.
		if (c != -1) { mPos++; mOffset++; }
		return c;
	}

	private IOException syntaxError(String message) {
		// Returned rather than thrown, so callers write throw syntaxError(...).
		return new IOException(message + " at character " + mOffset);
	}
}
