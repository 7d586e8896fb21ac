/*
 * Turns an input stream into an Iterable of lines that a BufferedReader reads lazily in the given
 * charset. asIterableBomAware wraps this and strips a leading U+FEFF from the first line only. The
 * reader is closed once readLine reports end of stream, and IOExceptions come out as unchecked
 * RuntimeExceptions.
 */
package de.dorrevia.mtext.tonic.spell.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

class IOUtils {

	// UTF-8 byte order mark, removed from the first line if present
	private static final char UTF8_BOM = (char) 0xFEFF;
	
	
	public static Iterable<String> asIterable(InputStream input, Charset charset) {

		InputStreamReader isr = new InputStreamReader(input, charset);
		BufferedReader br = new BufferedReader(isr);
		return asIterable(br);
	}

	private static Iterable<String> asIterable(final BufferedReader reader) {

		return new Iterable<String>() {

			@Override
			public Iterator<String> iterator() {

				// Every iterator shares the same reader, so a second iteration continues from
				// where the first one stopped.
				return new BufferedReaderIterator(reader);
			}
		};
	}

	public static Iterable<String> asIterableBomAware(final InputStream input, final Charset charset) {

		final Iterable<String> iterable = asIterable(input, charset);
		// The underlying iterator is created once here, so all iterators from the returned
		// Iterable share one read position, while each wrapper keeps its own first flag.
		final Iterator<String> iterator = iterable.iterator();
		return new Iterable<String>() {

			@Override
			public Iterator<String> iterator() {

				return new Iterator<String>() {

					private boolean first = true;

					@Override
					public boolean hasNext() {

						return iterator.hasNext();
					}

					@Override
					public String next() {

						String next = iterator.next();
						if (first) {
							first = false;
							// The length check lets an empty first line through unchanged instead
							// of calling charAt on it.
							return next.length() > 0 && next.charAt(0) == UTF8_BOM ? next.substring(1) : next;
						} else
							return next;
					}

					@Override
					public void remove() {

						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	private static class BufferedReaderIterator implements Iterator<String> {

		private final BufferedReader reader;
		private String line;
		private boolean closed;

		BufferedReaderIterator(BufferedReader reader) {

			this.reader = reader;
			this.line = null;
			this.closed = false;
		}

		@Override
		public boolean hasNext() {

			// Reads one line ahead and holds it in line, so repeated hasNext calls do not consume
			// input.
			load();
			if (line != null)
				return true;
			else
				return false;
		}

		@Override
		public String next() {

			load();
			String returnValue = line;
			// Clearing line makes the next load read a fresh line; once the stream has ended, next
			// returns null instead of throwing.
			line = null;
			return returnValue;
		}

		private void load() {

			if (line == null)
				try {
					if (closed)
						return;
					line = reader.readLine();
					if (line == null) {
						reader.close();
						closed = true;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
		}

		@Override
		public void remove() {

			throw new UnsupportedOperationException();
		}
	}
}
