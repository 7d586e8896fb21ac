/*
 * Checks that SegmentedInputStream joins its segments into one stream and goes on reading past a
 * zero-length segment.
 */
package de.dorrevia.mtext.afpbox.internal.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reading the segments of a structured field as one stream.
 */
class SegmentedInputStreamTest {

	@Test
	void readsTheSegmentsAfterAnEmptySegment() throws IOException {
		SegmentedInputStream in = new SegmentedInputStream(new SegmentedInputStream.ByteArraySegmentIterator(
				List.of(new byte[] { 1, 2 }, new byte[0], new byte[] { 3 }, new byte[] { 4 })));

		// The result must be 1, 2, 3, 4: the empty segment adds no bytes and does not end the
		// stream early.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, in.readAllBytes());
	}
}
