package in2test.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZip {

	/**
	 * Encodes a string and compress it into a byte array
	 * @param str The string to be encoded
	 * @return a GZip compressed byte array
	 */
	public byte[] compress(String str) {
		try {
			return compressEx(str);
		} catch (IOException e) {
			throw new In2testException("GZip.compress", e);
		}
	}

	/**
	 * Decodes a byte array that is in GZip zipped format, returning the
	 * uncompressed string
	 *
	 * @param compressed
	 *          The value to be decoded
	 * @return The uncompressed string
	 */
	public String decompress(byte[] compressed) {
		try {
			return decompressEx(compressed);
		} catch (IOException e) {
			throw new In2testException("GZip.decompress", e);
		}
	}

	private byte[] compressEx(String str) throws IOException {
		// Null or empty input gives a zero-length array, not a gzip stream; decompress maps it
		// back to "".
		if ((str == null) || (str.length() == 0)) {
			return new byte[0];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		// Encodes explicitly as UTF-8 so the bytes do not depend on the platform charset.
		gzip.write(str.getBytes("UTF-8"));
		gzip.flush();
		// close writes the gzip trailer, so toByteArray must come after it or the stream is
		// incomplete.
		gzip.close();
		return bytes.toByteArray();
	}

	private String decompressEx(byte[] compressed) throws IOException {
		final StringBuilder outStr = new StringBuilder();
		if ((compressed == null) || (compressed.length == 0)) {
			return "";
		}
		// Bytes without the gzip header are decoded as plain UTF-8, so decompress accepts both
		// forms.
		if (isCompressed(compressed)) {
			final GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
			int c;
			while ((c = bufferedReader.read()) != -1) {
				outStr.append((char) c);
			}
			bufferedReader.close();
		} else {
			outStr.append(new String(compressed, "UTF-8"));
		}
		return outStr.toString();
	}

	public boolean isCompressed(byte[] compressed) {
		// Checks for the gzip magic bytes 0x1f 0x8b stored low byte first; an array of fewer than
		// two bytes is not compressed.
		return (compressed.length >= 2 && (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)));
	}
	
}
