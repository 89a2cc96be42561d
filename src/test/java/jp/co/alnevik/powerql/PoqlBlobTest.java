/*
 * Pins down how PoqlBlob behaves for each kind of source. A byte array is copied when the blob is
 * built and is read with 1-based positions. A file or a stream is handed out through
 * getBinaryStream and is not served by getBytes.
 */
package jp.co.alnevik.powerql;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * PoqlBlob: 配列のコピー、1始まりの pos、ストリーム・ファイル・配列の順
 */
public class PoqlBlobTest {

	@Test
	public void bytesAreCopiedAndReadFromOne() throws Exception {
		byte[] bytes = { 1, 2, 3, 4, 5 };
		PoqlBlob blob = new PoqlBlob(bytes);
		// Changing the caller's array after construction must not show through, which proves the
		// constructor copied it.
		bytes[0] = 9;
		assertEquals(5, blob.length());
		// Positions start at 1, so getBytes(3, 3) returns the third to fifth bytes.
		assertArrayEquals(new byte[] { 1, 2 }, blob.getBytes(1, 2));
		assertArrayEquals(new byte[] { 3, 4, 5 }, blob.getBytes(3, 3));
		assertEquals(1, blob.getBinaryStream().read());
		assertEquals(0, new PoqlBlob((byte[]) null).length());
	}

	@Test
	public void fileAndStream() throws Exception {
		File file = File.createTempFile("blob", ".bin");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 7, 8, 9 });
		out.close();
		PoqlBlob from_file = new PoqlBlob(file);
		assertEquals(3, from_file.length());
		// A file-backed blob reports the file's length but returns null from getBytes; its bytes
		// come only through getBinaryStream.
		assertNull(from_file.getBytes(1, 1));
		InputStream in = from_file.getBinaryStream();
		assertEquals(7, in.read());
		in.close();

		InputStream stream = new ByteArrayInputStream(new byte[] { 4, 5 });
		PoqlBlob from_stream = new PoqlBlob(stream);
		// A stream-backed blob reports length 0 and returns the very same stream object on each
		// call, so both callers share one read position.
		assertEquals(0, from_stream.length());
		assertSame(stream, from_stream.getBinaryStream());
		assertSame(stream, from_stream.getBinaryStream());
	}
}
