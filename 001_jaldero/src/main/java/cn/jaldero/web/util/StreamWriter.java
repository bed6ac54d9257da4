/*
 * Declares writers that send data from an InputStream or a byte array starting at an offset, with
 * overloads that also take buffer size and length.
 */
package cn.jaldero.web.util;

import java.io.IOException;
import java.io.InputStream;

public interface StreamWriter {
	void write(InputStream in, Long offset, Integer bufferSize, Long length) throws IOException;
	void write(InputStream in, Long offset) throws IOException;	
	void writeBytes(byte[] data, Long offset, Integer bufferSize, Long length) throws IOException;
	void writeBytes(byte[] data, Long offset) throws IOException;	
	
}
