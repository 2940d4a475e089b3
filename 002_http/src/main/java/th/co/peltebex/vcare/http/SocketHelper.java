/*
 * Blocking read helpers over an InputStream that HttpResponse uses while parsing. readLine pulls
 * one byte per read call, so it never consumes bytes past the newline and leaves the body for
 * later reads. Each helper signals a premature end of stream by throwing IOException.
 */
package th.co.peltebex.vcare.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SocketHelper {

	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final int MAX_BUFFER_SIZE = 10240;
	
	/**
	 * Strips "\n" or "\r\n" and decodes the rest as US-ASCII. The buffer grows from 1024 to 2048,
	 * 4096 and 8192 bytes, and a line that fills 8192 bytes without a newline throws, because
	 * doubling again to 16384 exceeds MAX_BUFFER_SIZE.
	 */
	public static String readLine(InputStream in) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int current_size = 0;			
		
		// keep reading until the end or newline
		while (true) {
			int count = in.read(buffer, current_size, 1);
			// end of stream
			if (count == -1 || count == 0) {
				throw new IOException("End of response stream.");
			}
			
			if (buffer[current_size] == '\n') {
				current_size += count;

				if (current_size == 1) return "";

				int crop_size = current_size - 1;
				if (buffer[current_size - 2] == '\r') crop_size--;
				if (crop_size == 0) return "";
				return new String(buffer, 0, crop_size, "US-ASCII");
			} else {
				current_size += count;
			}
			
			if (current_size >= buffer.length) {
				// double the size
				if (buffer.length * 2 > MAX_BUFFER_SIZE)
					throw new IOException("Request is too long.");

				byte[] new_buffer = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, new_buffer, 0, buffer.length);				
				buffer = new_buffer;
			}
		}
	}
	
	/**
	 * Loops until the whole array is filled, throwing if the stream stops first.
	 */
	public static void read(InputStream in, byte[] buffer) throws IOException {
		int current_size = 0;
		while (current_size < buffer.length) {
			int count = in.read(buffer, current_size, buffer.length - current_size);
			// end of stream
			if (count == -1 || count == 0) {
				throw new IOException("End of stream");
			}
			current_size += count;
		}
	}

	/**
	 * Only -1 ends the loop, so a read that returns 0 simply tries again.
	 */
	public static byte[] readToEnd(InputStream in) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// read until stream closed
		while (true) {
			int read_count = in.read(buffer, 0, buffer.length);
		
			// end of stream
			if (read_count == -1)
				break;
						
			out.write(buffer, 0, read_count);
		}			
	
		byte[] final_buffer = out.toByteArray();
		out.close();
	
		return final_buffer;		
	}
}
