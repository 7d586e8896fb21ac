/*
 * Wraps data in a zip archive holding a single entry named DEFAULT_ENTRY, deflated at best
 * compression, and reads such archives back. Streams, byte arrays and the open writer pair
 * (openZipOutputStream, then closeZipOutputStream) all produce this same layout, while decompress
 * positions on the first entry and hands the stream to the caller. The copy buffer is per-instance
 * state reused by every stream compress call.
 */
package de.dorrevia.mtext.util.compression.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class to handle simple compression with ZipOutputStream.
 * 
 *  
 */
public class ZipCompressor {
	protected static final int DEFAULT_BUFFER_SIZE = 1024;

	protected static final String DEFAULT_ENTRY_NAME = "DEFAULT_ENTRY";

	/**
	 * Reused for each read in compress(InputStream, OutputStream); its length sets the chunk size,
	 * e.g. 1024 bytes per read by default.
	 */
	protected byte[] buffer = null;

	public ZipCompressor() {
		buffer = new byte[DEFAULT_BUFFER_SIZE];
	}

	public ZipCompressor(int bufferSize) {
		buffer = new byte[bufferSize];
	}

	public InputStream compress(InputStream input) throws IOException, ZipException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			compress(input, output);
		}
		finally {
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// archive afterwards.
			output.close();
		}

		return new ByteArrayInputStream(output.toByteArray());
	}

	public void compress(InputStream input, OutputStream output) throws IOException, ZipException {
		ZipOutputStream zipOutput = new ZipOutputStream(output);
		try {
			zipOutput.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
			zipOutput.setMethod(java.util.zip.Deflater.DEFLATED);

			ZipEntry entry = new ZipEntry(DEFAULT_ENTRY_NAME);
			zipOutput.putNextEntry(entry);
			try {
				int readSize = input.read(buffer);
				// read returns -1 only at end of stream; a read of zero bytes writes nothing and
				// loops again.
				while (readSize >= 0) {
					zipOutput.write(buffer, 0, readSize);
					readSize = input.read(buffer);
				}
			}
			finally {
				// Closing the entry in finally writes its trailer even when copying fails, before
				// the exception goes on to the caller.
				zipOutput.closeEntry();
			}

			zipOutput.finish();
		}
		finally {
			// Closing the zip stream also closes the caller's output stream.
			zipOutput.close();
		}
	}

	/**
	 * The returned stream already has its entry open; the caller writes the uncompressed data and
	 * must hand it to closeZipOutputStream to complete the archive.
	 */
	public OutputStream openZipOutputStream(OutputStream out) throws IOException, ZipException {
		ZipOutputStream zipOutput = new ZipOutputStream(out);

		zipOutput.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
		zipOutput.setMethod(java.util.zip.Deflater.DEFLATED);

		ZipEntry entry = new ZipEntry(DEFAULT_ENTRY_NAME);
		zipOutput.putNextEntry(entry);
		return zipOutput;
	}

	/**
	 * Only accepts a stream from openZipOutputStream, otherwise the cast fails. IO errors are
	 * thrown to the caller.
	 */
	public void closeZipOutputStream(OutputStream stream) throws IOException {
		ZipOutputStream zipOutput = (ZipOutputStream) stream;
		zipOutput.closeEntry();
		zipOutput.finish();
		zipOutput.close();
	}

	public byte[] compress(byte[] uncompressed) throws IOException, ZipException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			ZipOutputStream zipOutput = new ZipOutputStream(output);
			try {
				zipOutput.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
				zipOutput.setMethod(java.util.zip.Deflater.DEFLATED);

				ZipEntry entry = new ZipEntry(DEFAULT_ENTRY_NAME);
				zipOutput.putNextEntry(entry);
				try {
					zipOutput.write(uncompressed);
				}
				finally {
					zipOutput.closeEntry();
				}

				zipOutput.finish();
				// The bytes are taken after finish() has written the central directory, so the
				// array already is a complete archive.
				return output.toByteArray();
			}
			finally {
				zipOutput.close();
			}
		}
		finally {
			output.close();
		}
	}

	/**
	 * The caller reads the first entry's uncompressed bytes from the returned stream and must
	 * close it; with no entry, getNextEntry returns null and the stream reads as empty.
	 */
	public InputStream decompress(InputStream input) throws IOException, ZipException {
		ZipInputStream zipInput = new ZipInputStream(input);
		try {
			zipInput.getNextEntry();
			return zipInput;
		}
		catch (ZipException except) {
			zipInput.close();
			throw except;
		}
		catch (RuntimeException except) {
			zipInput.close();
			throw except;
		}
	}
}
