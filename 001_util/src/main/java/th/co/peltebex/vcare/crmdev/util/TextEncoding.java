package th.co.peltebex.vcare.crmdev.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Text helpers: stack traces as text, Base64 of UTF-8 text and the system's end of line.
 */
public class TextEncoding {

	public static String exceptionToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}

	public static String encodeBASE64(String text) throws UnsupportedEncodingException {
		return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}

	public static String getEndOfLine() {
		return System.getProperty("line.separator");
	}
}
