/*
 * Reads big-endian integers and null-terminated strings from a stream while counting consumed
 * bytes in offset, and uses them to measure a bundle header. getHeaderLen must run on a fresh
 * reader at the start of the stream. It checks the signature, reads the fixed header fields, pads
 * to 16 bytes for format version 7 and above, and skips the compressed blocks-info area. It
 * returns the total byte length, or 0 when the signature does not match.
 */
package com.telnenor.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class AssetBundleReader {
	private InputStream is;
	/**
	 * Running count of bytes the read methods have consumed; align advances it without reading, so
	 * callers must skip the same number of bytes themselves.
	 */
	private int offset;

	public AssetBundleReader(InputStream is) {
		this.is = is;
		offset = 0;
	}

	public int readInt() throws IOException {
		offset += 4;
		int ch1 = this.is.read();
		int ch2 = this.is.read();
		int ch3 = this.is.read();
		int ch4 = this.is.read();
		// A byte of -1 (end of stream) makes the OR negative; otherwise e.g. bytes 00 00 01 02
		// yield 258.
		if((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	public byte readByte() throws IOException {
		offset += 1;
		return (byte)this.is.read();
	}

	public String readStringNull(int maxLen) throws IOException {
		byte[] stringNull = new byte[maxLen];
		int idx = 0;
		while (idx < stringNull.length) {
			final byte ch = readByte();
			stringNull[idx]  = ch;
			if (ch == 0) {
				break;
			}
			idx += 1;
		}

		// The terminator is counted in offset but excluded from the result; with no zero byte
		// within maxLen bytes, all maxLen bytes are returned.
		return new String(stringNull, 0, idx);
	}

	public long readLong() throws IOException {
		offset += 8;
		long ch1 = this.is.read();
		long ch2 = this.is.read();
		long ch3 = this.is.read();
		long ch4 = this.is.read();
		long ch5 = this.is.read();
		long ch6 = this.is.read();
		long ch7 = this.is.read();
		long ch8 = this.is.read();
		if((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
			throw new EOFException();
		return (ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32)
			   + (ch5 << 24) + (ch6 << 16) + (ch7 << 8) + (ch8 << 0);
	}

	public int getOffset() {
		return offset;
	}

	public int align(int alignment) {
		// Example: offset 45 with alignment 16 gives remainder 13, so 3 is returned and offset
		// becomes 48; an already aligned offset returns 0.
		int remainder = offset % alignment;
		int ret = 0;

		if (remainder > 0) {
			ret = alignment - remainder;
			offset += ret;
		}

		return ret;
	}

	public int getHeaderLen() throws IOException {
		final String signature = this.readStringNull(20);
		if (!"UnityFS".equals(signature)) {
			return 0;
		}

		final int formatVersion = this.readInt();
		final String unityWebBundleVersion = this.readStringNull(20);
		final String unityRevision = this.readStringNull(20);
		final long size = this.readLong();
		final int compressedBlocksInfoSize = this.readInt();
		final int uncompressedBlocksInfoSize = this.readInt();
		final int flags = this.readInt();
		int align = 0;

		// Header length before padding; the padding is added separately in the return value.
		final int streamSize = this.getOffset();
		if (formatVersion >= 7) {
			align = this.align(16);
		}
		if (align > 0) {
			final byte[] padding = new byte[align];
			is.read(padding);
		}
		final byte[] blocksInfo = new byte[compressedBlocksInfoSize];
		is.read(blocksInfo);

		return streamSize + align + compressedBlocksInfoSize;
	}
}
