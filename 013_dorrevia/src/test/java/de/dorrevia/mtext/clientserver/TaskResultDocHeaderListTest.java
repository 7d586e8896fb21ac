/*
 * Writes a task result followed by zipped content holding only an empty header list. It checks
 * that reading the bytes back as a header-list result fails.
 */
package de.dorrevia.mtext.clientserver;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.util.compression.zip.ZipCompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class TaskResultDocHeaderListTest
{
	@Test
	void truncatedCompressedContentFailsTheRead() throws Exception
	{
		// The compressed content holds the header list but not the resource count after it.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		new StreamParser(content).writeArrayListData(new ArrayList<>());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamParser writer = new StreamParser(out);
		// The plain task result part is written first, then the compressed bytes as one data
		// block.
		new TaskResult("t").writeToStreamParser(writer);
		writer.writeBytesData(new ZipCompressor().compress(content.toByteArray()));

		TaskResultDocHeaderList read = new TaskResultDocHeaderList("t");
		// The truncated content must surface as a StreamParserException rather than a partial
		// header list.
		assertThrows(StreamParserException.class,
			() -> read.readFromStreamParser(new StreamParser(new ByteArrayInputStream(out.toByteArray()))));
	}
}
