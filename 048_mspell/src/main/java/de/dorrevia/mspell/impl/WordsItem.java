package de.dorrevia.mspell.impl;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class providing an iterable access to the resources of a words item found within a
 * {@link TableItemWalker.TableItem}.
 */
public final class WordsItem {
	private final int numberOfEntries;
	private final int maxWordLength;
	private final Iterator<Entry> iterator;
	
	/**
	 * Creates a new streaming based access to the words of a words {@link TableItemWalker.TableItem}.
	 * No closing of the underlying {@link InputStream} is done within methods of this class.
	 * 
	 * @param	inputStream		The {@link InputStream} to read from.
	 * @throws	IOException		In case of read errors or errornous data.
	 */
	public WordsItem(InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
		numberOfEntries = in.readInt();	
		maxWordLength = in.readInt();
		iterator = new WordsIterator(numberOfEntries, in);
	}

	/**
	 * Gets the number of word entries available.
	 * 
	 * @return		The number of word entries.
	 */
	public int getNumberOfEntries() {
		return numberOfEntries;
	}
	
	/**
	 * Gets the length of the longest word stored within this set.
	 * 
	 * @return		Maximum word length occurring in this set.
	 */
	public int getMaxWordLength() {
		return maxWordLength;
	}
	
	public Iterator<Entry> iterator() {
		return iterator;
	}
	
	/*
	 * Inner class enabling the iteration over all words of a .tbl WORDS entry.
	 */
	private static final class WordsIterator implements Iterator<Entry> {
		
		private final int numberOfEntries;
		private final DataInputStream in;
		private int entriesRead;
		private String previousWord;
		private final StringBuilder builder;
		
		private WordsIterator(final int numberOfEntries, final DataInputStream in) {
			this.numberOfEntries = numberOfEntries;
			this.in = in;
			this.entriesRead = 0;
			this.previousWord = "";
			this.builder = new StringBuilder();
		}
		
		@Override
		public boolean hasNext() {
			return entriesRead < numberOfEntries;
		}

		@Override
		public Entry next() {
			if (hasNext()) {
				try {
					entriesRead++;
					
					// words are prefix-compressed against the previous word
					int prefixLength = in.readByte();
					if (prefixLength < 0) {
						throw new IOException("Could not read prefix length");
					}
					builder.setLength(0);
					builder.append(previousWord.substring(0, prefixLength));
					builder.append(Helper.readString(in));
					if (builder.toString().compareTo(previousWord) <= 0) {
						throw new AssertionError("String are not sorted: '" + builder.toString() + "', '" + previousWord + "'");
					}
					previousWord = builder.toString();
					
					// read optional byte array attached to the word ...
					
					int arrayLength = in.readByte();
					if (arrayLength < 0) {
						throw new IOException("Could not read array length");
					}
					if (arrayLength == 0) {
						return new Entry(previousWord, null);
					} else {
						byte[] buffer = new byte[arrayLength];
						in.readFully(buffer);
						return new Entry(previousWord, buffer);
					}
				} catch (IOException ex) {
					throw new IllegalStateException("Read error", ex);
				}
			} else {
				throw new NoSuchElementException();
			}
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
