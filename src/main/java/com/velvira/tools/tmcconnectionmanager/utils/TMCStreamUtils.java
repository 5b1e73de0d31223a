package com.velvira.tools.tmcconnectionmanager.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and copies streams. Every method reads its input to the end and closes it.
 */
public class TMCStreamUtils {

	/**
	 * Reads the whole stream as UTF-8 text. Returns "" when the stream can't be read.
	 */
	public static String convertStreamToString(InputStream in) {
		try {
			return new String(convertStreamToByteArray(in), "UTF-8");
		} catch (IOException e) {
			TMCLog.e("TMCStreamUtils", "TMCStreamUtils", "convertStreamToString", e.getMessage());
			return "";
		}
	}

	/**
	 * Reads every byte of the stream.
	 */
	public static byte[] convertStreamToByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStreams(in, out);
		return out.toByteArray();
	}

	/**
	 * Copies the input to the output, then closes both.
	 */
	public static void copyStreams(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
