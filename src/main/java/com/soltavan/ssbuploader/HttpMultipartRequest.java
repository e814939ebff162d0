/*
 * Sends one multipart/form-data POST over HttpURLConnection and returns the raw response body.
 * send writes a part for each params entry, then the file at filePath as a part named fileField,
 * and finally the closing delimiter. The file's bytes are streamed through copy. The connection is
 * disconnected whether send succeeds or throws.
 */
package com.soltavan.ssbuploader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * One multipart/form-data POST: a part for each parameter, then the file.
 */
public class HttpMultipartRequest {
	private static final String LINE_END = "\r\n";
	private static final String BOUNDARY = "-----------------------------photomanager";

	private String url;
	private Hashtable<String, String> params;
	private String fileField;
	private String filePath;
	private String fileName;
	private String fileType;

	public HttpMultipartRequest(String url, Hashtable<String, String> params, String fileField,
			String filePath, String fileName, String fileType) {
		this.url = url;
		this.params = params;
		this.fileField = fileField;
		this.filePath = filePath;
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public byte[] send() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Parts follow the Hashtable's own iteration order, which need not match the order the
			// entries were put in.
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.writeBytes("--" + BOUNDARY + LINE_END);
				out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END);
				// Values are sent as UTF-8, while the header lines around them go through
				// writeBytes, which keeps only the low byte of each char.
				out.write(param.getValue().getBytes("UTF-8"));
				out.writeBytes(LINE_END);
			}
			out.writeBytes("--" + BOUNDARY + LINE_END);
			// The file name is encoded as UTF-8 like the values, so a non-ASCII name is not cut
			// down to one byte per char by writeBytes.
			out.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"" + LINE_END).getBytes("UTF-8"));
			out.writeBytes("Content-Type: " + fileType + LINE_END + LINE_END);
			copy(new FileInputStream(filePath), out);
			// This CRLF ends the file data and belongs to the closing delimiter, so a receiver
			// strips it from the file's bytes.
			out.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
			// Closing the output completes the request body; the response is read only after that.
			out.close();

			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// For an error status getInputStream throws an IOException, so such an answer reaches
			// the caller as an exception rather than as bytes.
			copy(conn.getInputStream(), response);
			return response.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies in 8 KB chunks until end of stream, then closes the input but not the output, which
	 * the caller still writes to.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
			out.write(buffer, 0, len);
		}
		in.close();
	}
}
