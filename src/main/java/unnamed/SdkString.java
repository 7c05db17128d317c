/*
 * Compact string stored as bytes under an encoding tag. Encoding 0 stores each character as two
 * big-endian bytes. Encoding 1 stores one byte per character, mapping values above 127 to and from
 * Unicode through MaskFactory. offset and length locate the characters inside data, and the high
 * bit of encoding marks a buffer that append, setCharAt and setLength may change; concat and
 * format build new instances. convertBytes is the shared copier: it copies bytes unchanged when
 * the encodings match, and widens one-byte data to two bytes when the target is two-byte.
 */
package unnamed;

public final class SdkString {
	public byte[] data;
	public int offset;
	public short length;
	/* high bit set = mutable; low bits: 0 = 2-byte encoding, 1 = 1-byte encoding */
	public byte encoding;

	private static String logPrefix = null;
	static {
		if (BuildFlags.isDebug())
			logPrefix = "SDKString::";
	}

	/**
	 * Returns the bytes written: len characters become len * 2 bytes at encoding 0 and len bytes
	 * otherwise, so 5 one-byte characters widened to encoding 0 write 10 bytes.
	 */
	private static int convertBytes(byte[] srcdata, int srcoffset, byte[] destdata, int destoffset, short len, int srcEncoding, int outEncoding) {
		if (BuildFlags.isDebug()) {
			if (srcEncoding != outEncoding && srcEncoding != 1 && outEncoding != 0) {
				MaskFactory.log(
						logPrefix
								+ "convertBytes::method does not support copy from encoding: " + srcEncoding + " to encoding: " + outEncoding
								+ "; please contact the SDK team as this scenario should be protected in all public methods!", 4);
			}
		}
		int outbytes = (outEncoding == 0) ? (len << 1) : (int) len;
		if ((srcEncoding == outEncoding) || ((srcEncoding == 1) && (outEncoding != 0))) {
			System.arraycopy(srcdata, srcoffset, destdata, destoffset, outbytes);
		} else /* (srcEncoding == 1 && outEncoding == 0) */ {
			for (int i = srcoffset; i < srcoffset + len; i++) {
				// Masking with 0xff reads the byte as 0 to 255 instead of a negative value.
				short s = (short) (srcdata[i] & 0xff);
				if (s > 127) {
					s = MaskFactory.toUnicode(s);
				}
				destdata[destoffset++] = (byte) (s >> 8);
				destdata[destoffset++] = (byte) s;
			}
		}
		return outbytes;
	}

	public SdkString() {
	}

	/* constructs a SDKString from a String (content must be ASCII) */
	public SdkString(String source) {
		// Each char is truncated to its low byte, and length counts chars, so an empty String
		// gives an empty data array.
		encoding = 1;
		offset = 0;
		this.length = (short) source.length();
		data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) source.charAt(i);
			if (BuildFlags.isDebug()) {
				if (source.charAt(i) > 0x7f) {
					MaskFactory.log(logPrefix + "constructor::char: " + source.charAt(i) + " at index: " + i + " of String: " + source
							+ " is above ASCII range, it's representation is undefined!", 3);
				}
			}
		}
	}

	/* constructs a SDKString from a char[] */
	public SdkString(char[] source, int off, int len) {
		// Stores each char high byte first, the layout getUnit reads back; only the len characters
		// starting at off are copied.
		encoding = 0;
		offset = 0;
		length = (short) len;
		data = new byte[len << 1];
		for (int i = 0; i < len; i++) {
			data[(i << 1)] = (byte) (source[off + i] >> 8);
			data[(i << 1) + 1] = (byte) (source[off + i]);
		}
	}

	/* constructs a SDKString intended to be used as a buffer (mutable) */
	public SdkString(int cap, int encode) {
		if (BuildFlags.isDebug())
			MaskFactory.log(logPrefix + "constructor::creating an empty SDKString for use as a buffer w/ capacity: " + cap + " ,encoding: "
					+ encode, 1);
		// Capacity counts characters: 10 allocates 20 bytes at encoding 0 and 10 bytes at encoding
		// 1. Length starts at 0, so the buffer reads as empty until an append or setLength.
		encoding = (byte) (encode | (1 << 7)); /* set highest order bit, mutable */
		data = new byte[(encode == 0 ? (cap << 1) : cap)];
		offset = 0;
		length = 0;
	}

	public final boolean isMutable() {
		if ((encoding & (1 << 7)) != 0) {
			return true;
		}
		return false;
	}

	/* add the SDKString other to the SDKString and return a reference to this */
	public final SdkString append(SdkString other) {
		if (BuildFlags.isDebug())
			MaskFactory.log(logPrefix + "append::appending str: " + other.toString() + " onto this: " + toString(), 1);
		// An immutable string is returned unchanged.
		if (!isMutable()) {
			if (BuildFlags.isDebug())
				MaskFactory.log(logPrefix + "append::this is not a mutable SDKString, cannot append. " +
						"To create a mutable (buffer) SDKString, use SDKString(int,int)", 4);
			return this;
		}
		byte outEncoding = (byte) getEncoding();
		byte srcEncoding = (byte) other.getEncoding();

		// Two-byte text cannot be narrowed into a one-byte buffer, so the append is skipped.
		if (srcEncoding != outEncoding && srcEncoding != 1 && outEncoding != 0) {
			if (BuildFlags.isDebug())
				MaskFactory.log(logPrefix + "append::unable to append SDKString w/ encoding: " + srcEncoding +
						" onto SDKString w/ encoding: " + outEncoding, 4);
			return this;
		}
		// Writes after the last character: a two-byte buffer with offset 0 and length 3 appends at
		// byte 6. Outside debug builds nothing checks capacity, so the caller must leave room for
		// the new length.
		int outPos = offset + (outEncoding == 0 ? (length << 1) : (int) length);

		if (BuildFlags.isDebug()) {
			int scale = (outEncoding == 0) ? 2 : 1;
			int totalBytes = (other.length * scale);
			if ((outPos + totalBytes) > data.length) {
				MaskFactory.log(logPrefix + "append::buffer overflow; " + "this buffer has size(bytes): " + data.length +
						" , and contained: " + outPos + " bytes prior" + " to appending str: " + other.toString() +
						" containing " + totalBytes + " bytes", 4);
			}
		}
		/* scale / unscale happen inside */
		convertBytes(other.data, other.offset, data, outPos, other.length, srcEncoding, outEncoding);
		this.length += other.length;
		return this;
	}

	/* index is not bounds-checked */
	public final void setCharAt(int i, char c) {
		if (!isMutable()) {
			if (BuildFlags.isDebug())
				MaskFactory.log(logPrefix + "setCharAt::this method cannot be called on an immutable" +
						"SDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)", 4);
			return;
		}
		if (BuildFlags.isDebug()) {
			MaskFactory.log(logPrefix + "setCharAt::setting the char at index: " + i + " of SDKString (mutable): " + toString()
					+ " to: " + c, 1);
			if (i >= length || i < 0) {
				MaskFactory.log(logPrefix + "setCharAt::index out of bounds: " + i + " , this.length(): " + length, 4);
			}
		}
		int outEncoding = getEncoding();
		short s = (short) c;
		if (s > 0x7f && outEncoding != 0) {
			s = MaskFactory.fromUnicode(s);
		}
		int o = offset + (outEncoding == 0 ? (i << 1) : i);
		if (outEncoding == 0) {
			data[o++] = (byte) (s >> 8);
		}
		data[o] = (byte) s;
	}

	/**
	 * One-byte units above 0x7f are mapped back through MaskFactory.toUnicode; two-byte units are
	 * returned as stored.
	 */
	public final char charAt(int i) {
		short ret = getUnit(i);
		if (ret > 0x7f && this.getEncoding() != 0) {
			ret = MaskFactory.toUnicode(ret);
		}
		return (char) ret;
	}

	/**
	 * index is relative to offset and is not checked against length.
	 */
	public final short getUnit(int index) {
		if (getEncoding() == 0) {
			int i = offset + (index << 1);
			return (short) (((data[i] & 0xff) << 8) | (data[i + 1] & 0xff));
		}
		return (short) (data[offset + index] & 0xff);
	}

	/* "format" - replace every \d with replacement strings [ \0:0 , \1:1 , \2:2, ... ] */
	public final SdkString format(SdkString[] repl) {
		byte enc = (byte) (encoding & 0x7f);
		SdkString out = new SdkString();
		out.encoding = enc;
		out.offset = 0;

		/* Check encoding of everything to make sure only ONE byte-representation is needed */
		int len = 0; /* initially the calling string, plus for each replacement len-2 */
		// A two-byte replacement makes the output two-byte; one-byte replacements never change the
		// encoding.
		for (int i = 0; i < repl.length; i++) {
			if (repl[i] != null) {
				len += repl[i].length - 2;
				enc = (byte) (repl[i].encoding & 0x7f);
				if (enc != out.encoding && enc != 1) {
					out.encoding = 0;
				}
			}
		}
		// A shift amount: 1 doubles character counts into bytes for two-byte output, 0 leaves them
		// as they are.
		int scale = (out.encoding == 0) ? 1 : 0;
		if (len < 0)
			len = 0;

		// Parsed as (len + length) << scale: a 10-character one-byte string with one 5-character
		// replacement reserves 10 + 3 = 13 bytes. The growth checks below and the final trim
		// correct any misestimate.
		out.data = new byte[len + length << scale];
		int i = 0;
		int copyStart = 0;
		int o = 0;
		int charShift = 0;
		int thisEncoding = encoding & 0x7f;
		charShift = (thisEncoding == 0) ? 1 : 0;
		int outbytes = 0;
		while (i < length) {
			int pos = offset + (i << charShift);
			short c;
			if (thisEncoding == 0) {
				c = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
			} else {
				c = (short) (data[pos] & 0xff);
			}

			if (c == '\\') {
				// Flushes the plain text since the last copy point before handling the escape,
				// growing data to fit exactly when needed.
				int copybytes = (i - copyStart);
				if ((o + (copybytes << scale)) > out.data.length) {
					byte[] newdata = new byte[o + (copybytes << scale)];
					System.arraycopy(out.data, 0, newdata, 0, o);
					out.data = newdata;
				}
				outbytes = convertBytes(data, offset + (copyStart << charShift), out.data, o, (short) copybytes, (byte) thisEncoding, out.encoding);
				o += outbytes;
				copyStart = i;
				i++;
				if (i < length) {
					int nextPos = pos + (1 << charShift);
					short c2;
					if (thisEncoding == 0) {
						c2 = (short) (((data[nextPos] & 0xff) << 8) | (data[nextPos + 1] & 0xff));
					} else {
						c2 = (short) (data[nextPos] & 0xff);
					}
					// Moving copyStart past the first backslash keeps exactly one backslash in the
					// output.
					if (c2 == '\\') {
						copyStart++;
					} else if (c2 <= 0x5a && c2 >= 0x30 && c2 - 0x30 < repl.length && repl[c2 - 0x30] != null) {
						c2 -= 0x30;
						if (BuildFlags.isDebug()) {
							if (c2 >= repl.length || c2 < 0 || repl[c2] == null) {
								MaskFactory.log(logPrefix + "replace::replacement string missing: SDKString repl[" + c2 +
										"]; it is needed to replace: " + toString(), 4);
							}
						}
						if (o + (repl[c2].length << scale) > out.data.length) {
							byte[] newdata = new byte[o + (repl[c2].length << scale)];
							System.arraycopy(out.data, 0, newdata, 0, o);
							out.data = newdata;
						}
						outbytes = convertBytes(repl[c2].data, repl[c2].offset, out.data, o, repl[c2].length,
								(byte) (repl[c2].encoding & 0x7f), out.encoding);
						o += outbytes;
						// Copying resumes after the index character, so the backslash and that
						// character are dropped.
						copyStart = (i + 1);
					}
				}
			}
			i++;
		}

		// Copies the tail after the last escape.
		int copybytes = (length - copyStart);
		if ((o + (copybytes << scale)) > out.data.length) {
			byte[] newdata = new byte[o + (copybytes << scale)];
			System.arraycopy(out.data, 0, newdata, 0, o);
			out.data = newdata;
		}

		outbytes = convertBytes(data, offset + (copyStart << charShift), out.data, o, (short) copybytes, (byte) thisEncoding, out.encoding);
		o += outbytes;

		// Trims data to the bytes written, so data.length matches the content.
		if (o < out.data.length) {
			byte[] newdata = new byte[o];
			System.arraycopy(out.data, 0, newdata, 0, o);
			out.data = newdata;
		}
		// Converts bytes to characters by shifting right by scale.
		out.length = (short) (o >> scale);
		return out;
	}

	/**
	 * Builds a new immutable string holding this followed by other. The result is one-byte only
	 * when both parts are one-byte; otherwise it is two-byte, and any one-byte part is widened.
	 */
	public final SdkString concat(SdkString other) {
		if (BuildFlags.isDebug())
			MaskFactory.log(logPrefix + "concat::concatenating '" + other.toString() + "' onto '" + this.toString() + "'", 1);
		int encode1 = getEncoding();
		int encode2 = other.getEncoding();
		SdkString ret = new SdkString();
		ret.length = (short) (length + other.length);
		ret.offset = 0;

		if (encode1 != encode2 && encode2 != 1) {
			ret.encoding = 0;
		} else {
			ret.encoding = (byte) encode1;
		}
		ret.data = new byte[(ret.encoding == 0 ? (ret.length << 1) : (int) ret.length)];

		int o = convertBytes(data, this.offset, ret.data, 0, this.length, encode1, ret.encoding);
		convertBytes(other.data, other.offset, ret.data, o, other.length, encode2, ret.encoding);
		return ret;
	}

	public final String toString() {
		// Goes through charAt, so one-byte text above 0x7f comes back as mapped Unicode.
		StringBuffer ret = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			ret.append(charAt(i));
		}
		return ret.toString();
	}

	public final SdkString copy() {
		// Concatenating an empty one-byte string gives a fresh immutable copy in this string's
		// encoding, with offset 0.
		return concat(new SdkString(""));
	}

	/**
	 * Counts characters from the start of data, ignoring offset.
	 */
	public final int capacity() {
		if (getEncoding() == 0) {
			return (data.length >> 1);
		}
		return data.length;
	}

	public final int getEncoding() {
		// Strips the mutable bit, leaving 0 or 1.
		return (encoding & 0x7f);
	}

	// ///////////
	// EXTENSIONS
	// ///////////

	public final SdkString formatString(String s) {
		// s becomes replacement 0, so only \0 escapes are replaced, and s must be ASCII like any
		// String passed to that constructor.
		return format(new SdkString[] { new SdkString(s) });
	}

	public final SdkString formatSingle(SdkString repl) {
		return format(new SdkString[] { repl });
	}

	// This is only safe for mutable strings, otherwise it has no meaning.
	public final void setLength(int l) {
		// Only the character count changes; bytes past the old length keep whatever they held.
		if (!isMutable()) {
			if (BuildFlags.isDebug())
				MaskFactory.log(logPrefix + "setLength::this method cannot be called on an immutable" +
						"SDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)", 4);
			return;
		}
		if (BuildFlags.isDebug()) {
			MaskFactory.log(logPrefix + "setLength::setting the length of SDKString (mutable): " + toString()
					+ " to: " + l, 1);
			if (l > capacity() || l < 0) {
				MaskFactory.log(logPrefix + "setLength::the specified length is out of bounds, capacity: " + capacity(), 4);
			}
		}
		length = (short) l;
	}

}
