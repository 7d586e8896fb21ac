package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.util.StringUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Implements a data source for CSV data.
 * This class expects column names in the first row and values for those columns in the following rows.
 */
public class CSVDataSource extends DataSource {
	/** Default separated for CSV columns is comma. */
	public static final char DEFAULT_CSV_SEPARATOR = ',';
	/**
	 * Element and provider name of each data row. CSVDataProvider matches it case-insensitively in
	 * getSubProvider and count(String).
	 */
	private static final String ROW_PROVIDER_NAME = "row";
	private static final AttributesImpl EMPTY_ATTS = new AttributesImpl();

	private String mName;
	private final String[] mProvidedNames;
	/**
	 * Holds either a File or a byte[]. createReader opens a fresh reader from it on every call, so
	 * getSource and getDataProvider can each be called more than once.
	 */
	private final Object mDataFile;
	private final char mSeparator;
	private final String mEncoding;
	
	/**
	 * Creates an instance of this class for the given (physical) <b>Reader</b>.<br>
	 * Default separator {@link #defaultSeparator()} is used by this class.
	 * 
	 * @param name the data provider name
	 * @param data the data reader
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, Reader data) throws IOException {
		// Only this constructor takes the separator from the system property. The overload with
		// column names uses the comma constant.
		this(name, data, defaultSeparator());
	}

	private static char defaultSeparator() {
		// Only the first character of the property is used, and an empty value falls back to
		// comma.
		String separator = System.getProperty("dorrevia.csv.default_separator", Character.toString(DEFAULT_CSV_SEPARATOR));
		
		return separator.length() > 0 ? separator.charAt(0) : DEFAULT_CSV_SEPARATOR;
	}

	/**
	 * Creates an instance of this class for the given (physical) <b>Reader</b>, name and separator character.<br>
	 * 
	 * @param name the data provider name
	 * @param data the data reader
	 * @param separator the separator character for each column in CSV data
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, Reader data, char separator) throws IOException {
		this(name, null, data, separator);
	}

	/**
	 * Creates an instance of this class for the given (physical) <b>Reader</b>.<br>
	 * Default separator is comma <b>,</b>.<br>
	 * 
	 * @param name the data provider name
	 * @param columnNames the column names (they will not be read from the given data then)
	 * @param data the data reader
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, String[] columnNames, Reader data) throws IOException {
		this(name, columnNames, data, DEFAULT_CSV_SEPARATOR);
	}

	/**
	 * Creates an instance of this class for the given (physical) <b>Reader</b> and separator character.<br>
	 * 
	 * @param name the data provider name
	 * @param columnNames the column names (they will not be read from the given data then)
	 * @param data the data reader
	 * @param separator the separator character for each column in CSV data
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, String[] columnNames, Reader data, char separator) throws IOException {
		mName = name;
		mProvidedNames = columnNames;

		mEncoding = "UTF-8";
		// A Reader can be consumed only once, so its content is copied to a UTF-8 temp file that
		// createReader can reopen for every call. The passed Reader is not closed here. The file
		// stays until the JVM exits.
		File tempFile = File.createTempFile("csvdata", "csv");
		tempFile.deleteOnExit();
		Writer out = new OutputStreamWriter(new FileOutputStream(tempFile), mEncoding);
		try {
			char[] buf = new char[8192];
			int len;
			while ((len = data.read(buf)) > -1) {
				out.write(buf, 0, len);
			}
		}
		finally {
			out.close();
		}

		mDataFile = tempFile;
		mSeparator = separator;
	}

	/**
	 * Creates an instance of this class for the given <b>File</b> name and encoding.<br>
	 * Column names are read from the first line of the CSV data in this case.
	 * 
	 * @param name the data provider name
	 * @param dataFile the file name to be read
	 * @param encoding the encoding of the data file
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, File dataFile, String encoding) throws IOException {
		this(name, null, dataFile, encoding, DEFAULT_CSV_SEPARATOR);
	}

	/**
	 * Creates an instance of this class for the given <b>File</b> name and separator character.<br>
	 * Column names are read from the first line of the CSV data in this case.
	 * 
	 * @param name the data provider name
	 * @param dataFile the file name to be read
	 * @param encoding the encoding of the data file
	 * @param separator the separator character for each column in CSV data
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, File dataFile, String encoding, char separator) throws IOException {
		this(name, null, dataFile, encoding, separator);
	}

	/**
	 * Creates an instance of this class for the given <b>File</b> name and separator character.<br>
	 * 
	 * @param name the data provider name
	 * @param columnNames the column names (they will not be read from the given data then)
	 * @param dataFile the file name to be read
	 * @param encoding the encoding of the data file
	 * @param separator the separator character for each column in CSV data
	 * @throws IOException if reading the data failed
	 */
	public CSVDataSource(String name, String[] columnNames, File dataFile, String encoding, char separator) throws IOException {
		mName = name;
		mProvidedNames = columnNames;

		mDataFile = dataFile;
		mEncoding = encoding;
		mSeparator = separator;
	}

	public CSVDataSource(String name, String[] columnNames, byte[] data, String encoding, char separator) throws IOException {
		mName = name;
		mProvidedNames = columnNames;

		// The array is kept as passed. Its content is decoded anew on each createReader call.
		mDataFile = data;
		mEncoding = encoding;
		mSeparator = separator;
	}

	@Override
	public Source getSource() throws IOException {
		BufferedReader rdr = createReader();

		SAXSource result = new SAXSource(new CSVSaxReader("csv"), new CSVSaxInputSource(rdr, mSeparator, mProvidedNames));
		result.setSystemId("");

		return result;
	}

	private BufferedReader createReader() throws UnsupportedEncodingException, FileNotFoundException {
		if (mDataFile instanceof File) {
			// BOMAwareReader sits below the BufferedReader so a leading byte order mark is removed
			// before the header line is split.
			return new BufferedReader(new BOMAwareReader(new InputStreamReader(new FileInputStream((File) mDataFile), mEncoding)));
		}
		else if (mDataFile instanceof byte[]) {
			return new BufferedReader(new BOMAwareReader(new InputStreamReader(new ByteArrayInputStream((byte[]) mDataFile), mEncoding)));
		}
		else {
			throw new IllegalStateException("Data type not supported: " + mDataFile.getClass());
		}
	}

	/**
	 * Emits a csv root element, one row element per data line, and one child per column named by
	 * the normalized header.
	 */
	private static class CSVSaxReader extends AbstractObjectReader {
		private final String mRootNodeName;

		CSVSaxReader(String rootNodeName) {
			mRootNodeName = rootNodeName;
		}

		@Override
		public void parse(InputSource source) throws IOException, SAXException {
			if (source instanceof CSVSaxInputSource) {
				CSVSaxInputSource in = (CSVSaxInputSource) source;
				String[] columnNames = in.mColumnNames;

				mHandler.startDocument();
				mHandler.startElement("", mRootNodeName, mRootNodeName, EMPTY_ATTS);
				String[] row;
				while ((row = in.next()) != null) {
					mHandler.startElement("", ROW_PROVIDER_NAME, ROW_PROVIDER_NAME, EMPTY_ATTS);
					// The loop is bounded by the header length, so fields beyond the header are
					// dropped. Null fields from padding yield empty elements.
					for (int i = 0; i < columnNames.length; i++) {
						String name = columnNames[i];
						mHandler.startElement("", name, name, EMPTY_ATTS);
						if (row[i] != null) {
							mHandler.characters(row[i].toCharArray(), 0, row[i].length());
						}
						mHandler.endElement("", name, name);
					}
					mHandler.endElement("", ROW_PROVIDER_NAME, ROW_PROVIDER_NAME);
				}
				mHandler.endElement("", mRootNodeName, mRootNodeName);
				mHandler.endDocument();
			}
			else {
				throw new SAXException("Unsupported input source " + source + ". Only CSVSaxInputSource is supported.");
			}
		}
	}

	private static class CSVSaxInputSource extends InputSource {
		private BufferedReader mInput;
		private final String[] mColumnNames;
		private final char mSeparator;

		CSVSaxInputSource(BufferedReader input, char separator, String[] columnNames) throws IOException {
			mInput = input;
			mSeparator = separator;

			if (columnNames == null) {
				// Without provided names the first line is consumed as the header, so next()
				// starts at the first data row.
				String line = mInput.readLine();
				mColumnNames = splitLine(line, separator);
			}
			else {
				mColumnNames = columnNames;
			}
			
			// normalize column names, e.g. contain only alphanum characters etc.
			for (int i = 0; i < mColumnNames.length; i++) {
				// Normalizes in place, so a caller-supplied array is changed too. Repeating this
				// on later getSource calls changes nothing, since the result holds only allowed
				// characters.
				mColumnNames[i] = normalizeColumnName(mColumnNames[i]);
			}
		}

		/**
		 * Returns null once input is exhausted. The reader is closed at that point, and later
		 * calls keep returning null.
		 */
		String[] next() throws IOException {
			if (mInput == null) {
				return null;
			}

			String line = mInput.readLine();
			if (line == null) {
				mInput.close();
				mInput = null;

				return null;
			}

			String[] row = splitLine(line, mSeparator);
			// Short rows, including empty lines, are padded with nulls so every column index is
			// valid.
			if (row.length < mColumnNames.length) {
				row = Arrays.copyOf(row, mColumnNames.length);
			}

			return row;
		}
	}

	@Override
	public DataProvider getDataProvider() throws IOException {
		// The provider reads the entire data into memory when it is constructed.
		return new CSVDataProvider(mName, createReader(), mSeparator, mProvidedNames);
	}

	private static String[] splitLine(String line, char separator) {
		ArrayList<String> names = new ArrayList<String>();

		boolean quoted = false;
		StringBuilder item = new StringBuilder();
		boolean start = true;

		// Quoted fields cannot span lines, because each call gets a single line from readLine.
		int linelength = line.length();
		if (linelength > 0) {
			for (int i = 0; i < linelength; i++) {
				char c = line.charAt(i);

				boolean done = false;

				// A quote opens quoting only as the first character of a field. Elsewhere outside
				// quotes it is literal, e.g. a"b stays a"b.
				if (c == '"') {
					if (start) {
						quoted = true;
					}
					else if (quoted) {
						// Inside quotes a doubled quote stands for one quote, e.g. "say ""hi"""
						// gives say "hi".
						if (i + 1 < linelength && line.charAt(i + 1) == '"') {
							item.append('"');
							i++;
						}
						else {
							// Characters after the closing quote are appended to the same field,
							// e.g. "ab"c gives abc.
							quoted = false;
						}
					}
					else {
						item.append(c);
					}
				}
				else if (c == separator) {
					if (quoted) {
						item.append(c);
					}
					else {
						done = true;
					}
				}
				else {
					item.append(c);
				}

				start = false;

				if (done) {
					names.add(item.toString());
					item.setLength(0);
					start = true;
				}
			}

			// The last field is kept only if non-empty. So a,b, gives two fields, a,"" gives one,
			// and an empty line gives none.
			if (!start && item.length() > 0) {
				names.add(item.toString());
				item.setLength(0);
			}
			start = true;
		}

		return names.toArray(new String[names.size()]);
	}

	/**
	 * Holds all rows in memory. mColumnNames maps lower-cased normalized names to column indexes
	 * for case-insensitive lookup.
	 */
	static class CSVDataProvider extends AbstractUserDataHolder implements DataProvider, RenamableDataProvider {
		private final HashMap<String, Integer> mColumnNames = new HashMap<String, Integer>();
		private final String[] mNames;
		private final ArrayList<String[]> mValues = new ArrayList<String[]>();
		private String mName;

		CSVDataProvider(String name, BufferedReader data, char separator, String[] columnNames) throws IOException {
			mName = name;

			if (columnNames == null) {
				mNames = read(data, separator);
			}
			else {
				mNames = columnNames;
				read(columnNames, data, separator);
			}
		}

		@Override
		public int count() {
			return mValues.size();
		}

		@Override
		public DataProvider get(int index) throws IndexOutOfBoundsException {
			return new CSVRowDataProvider(mNames, mColumnNames, mValues.get(index));
		}

		/**
		 * Walks the rows by index through get(int); remove is unsupported.
		 */
		@Override
		public Iterator<DataProvider> iterator() {
			return new Iterator() {
				int mIndex = -1;
				
				@Override
				public boolean hasNext() {
					if (mIndex + 1 < count()) {
						return true;
					}
					return false;
				}

				@Override
				public Object next() {
					mIndex++;
					return get(mIndex);
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
			// The name is ignored, and rows are addressed by index only.
			return this.get(index);
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getNodeName() {
			return "csv";
		}

		@Override
		public DataProvider getSubProvider(String name) {
			if (!name.equalsIgnoreCase(CSVDataSource.ROW_PROVIDER_NAME)) {
				return null;
			}

			// Returns the first row only. With no data rows, get(0) throws
			// IndexOutOfBoundsException.
			return this.get(0);
		}

		@Override
		public String getValue() {
			return "";
		}

		@Override
		public void setName(String name) {
			mName = name;
		}

		@Override
		public int count(String name) {
			if (ROW_PROVIDER_NAME.equalsIgnoreCase(name)) {
				return this.count();
			}
			else {
				return 0;
			}
		}

		private String[] read(BufferedReader data, char separator) throws IOException {
			String[] columnNames;

			try {
				String line = data.readLine();
				columnNames = splitLine(line, separator);

				read(columnNames, data, separator);
			}
			finally {
				try {
					data.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
			return columnNames;
		}

		private void read(String[] columnNames, BufferedReader data, char separator) throws IOException {
			// normalize column names, e.g. contain only alphanum characters etc.
			for (int i = 0; i < columnNames.length; i++) {
				columnNames[i] = normalizeColumnName(columnNames[i]);
				// Keys are lower-cased. If two names differ only in case, the later column wins
				// the lookup.
				mColumnNames.put(columnNames[i].toLowerCase(), i);
			}

			String line;
			while ((line = data.readLine()) != null) {
				String[] row = splitLine(line, separator);

				if (row.length < columnNames.length) {
					// extend array in order to prevent an array index out of bounds exception
					String[] bigger = new String[columnNames.length];
					System.arraycopy(row, 0, bigger, 0, row.length);
					row = bigger;
				}

				mValues.add(row);
			}
			data.close();
		}
	}

	static class CSVRowDataProvider extends AbstractUserDataHolder implements DataProvider {
		private final String[] mValues;
		private final String[] mNames;
		private final HashMap<String, Integer> mColumnNames;

		public CSVRowDataProvider(String[] names, HashMap<String, Integer> columnNames, String[] values) {
			mNames = names;
			mColumnNames = columnNames;
			mValues = values;
		}

		@Override
		public DataProvider getSubProvider(String name) {
			// The lookup is case-insensitive because CSVDataProvider stored the keys lower-cased.
			Integer index = mColumnNames.get(name.toLowerCase());
			if (index == null) {
				return null;
			}

			int idx = index.intValue();

			// Rows built by CSVDataProvider are padded to the header length, so idx is in range
			// for mValues.
			return new SingleValueDataProvider(mNames[idx], mValues[idx]);
		}

		@Override
		public String getValue() {
			return "";
		}

		@Override
		public String getName() {
			return ROW_PROVIDER_NAME;
		}

		@Override
		public String getNodeName() {
			return this.getName();
		}

		@Override
		public Iterator<DataProvider> iterator() {
			return new Iterator<DataProvider>() {
				private int mIndex = -1;
				
				@Override
				public boolean hasNext() {
					if (mIndex + 1 < count()) {
						return true;
					}
					return false;
				}

				@Override
				public DataProvider next() {
					mIndex++;
					return get(mIndex);
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public int count() {
			// For rows from CSVDataProvider this is the row length, since rows are padded to at
			// least the header length. Fields beyond the header are counted too.
			return Math.max(mValues.length, mNames.length);
		}

		@Override
		public DataProvider get(int index) throws IndexOutOfBoundsException {
			try {
				String name;
				if (index < mNames.length) {
					name = mNames[index];
				}
				else {
					// Fields beyond the header have no column and get a null name.
					name = null;
				}
				return new SingleValueDataProvider(name, mValues[index]);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				IndexOutOfBoundsException ex = new IndexOutOfBoundsException();
				ex.initCause(e);

				throw ex;
			}
		}

		@Override
		public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
			return DataProviderUtil.get(this, name, index);
		}

		@Override
		public int count(String name) {
			return DataProviderUtil.count(this, name);
		}
	}

	private static class SingleValueDataProvider extends AbstractUserDataHolder implements DataProvider {
		private final String mName;
		private final String mValue;

		public SingleValueDataProvider(String name, String value) {
			mName = name;
			mValue = value;
		}

		@Override
		public DataProvider getSubProvider(String name) {
			return null;
		}

		@Override
		public String getValue() {
			return mValue;
		}

		@Override
		public Iterator<DataProvider> iterator() {
			return Collections.EMPTY_LIST.iterator();
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getNodeName() {
			return this.getName();
		}

		@Override
		public int count() {
			return 0;
		}

		@Override
		public DataProvider get(int index) throws IndexOutOfBoundsException {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public int count(String name) {
			return 0;
		}
	}

	/**
	 * Holds a delimiter character.
	 */
	public static class Data {
		private char mDelimeter;

		/**
		 * @param delimeter the delimiter character
		 */
		public Data(char delimeter) {
			mDelimeter = delimeter;
		}

		/**
		 * @return the delimeter
		 */
		public char getDelimeter() {
			return mDelimeter;
		}
	}
	
	private static String normalizeColumnName(String columnName) {
		if (StringUtilities.isEmpty(columnName)) {
			return columnName;
		}
		
		// Every character outside letters, digits, underscore, colon, dot and hyphen becomes an
		// underscore, e.g. "first name" becomes first_name. Null or empty names are returned
		// unchanged.
		return columnName.replaceAll("[^a-zA-Z0-9_:.-]", "_");
	}

	/**
	 * Implements a {@link Reader} that keeps in mind an existing BOM and ignores it.
	 */
	private static class BOMAwareReader extends Reader {
		private boolean mFirstCall = true;
		private Reader mReader;

		/**
		 * @param in the wrapped reader
		 */
		protected BOMAwareReader(Reader in) {
			super();
			mReader = in;
		}

		@Override
		public int read(char[] buffer, int offset, int length) throws IOException {
			if (mReader == null) {
				throw new IOException("Reader is already closed.");
			}

			int read = mReader.read(buffer, offset, length);

			// Only the first read is checked, so at most one mark is removed, and only at the
			// start of the stream.
			if (mFirstCall) {
				mFirstCall = false;
				if (hasBOM(buffer, offset, read)) {
					// The mark is dropped by shifting the rest left. If it was the only character
					// read, a fresh read refills the buffer instead.
					if (read > 1) {
						read--;
						System.arraycopy(buffer, offset + 1, buffer, offset, read);
					}
					else {
						read = mReader.read(buffer, offset, length);
					}
				}
			}

			return read;
		}

		@Override
		public void close() throws IOException {
			if (mReader != null) {
				mReader.close();
				mReader = null;
			}
		}

		private boolean hasBOM(char[] buffer, int offset, int length) {
			if (length <= 0) {
				return false;
			}

			// Any of these as the very first character is dropped, including a literal '?' at the
			// start of the data.
			if (buffer[offset] != '?' // if original BOM or unknown character
					&& buffer[offset] != 0xfffd // Replacement Character
					&& buffer[offset] != 0xfffe // byte-swapped Byte Order Mark
					&& buffer[offset] != 0xfeff // Byte Order Mark
					) {
				return false;
			}

			return true;
		}
	}
}
