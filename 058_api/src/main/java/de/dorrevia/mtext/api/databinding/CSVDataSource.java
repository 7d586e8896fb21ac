/*
 * Turns CSV text into template data in two forms. getSource streams SAX events for an XML tree
 * with a csv root, one row element per data line and one child element per column. getDataProvider
 * reads all lines into an in-memory tree of row and cell providers. The data is kept as a File or
 * a byte array, and Reader input is first copied to a UTF-8 temporary file, so each call opens a
 * fresh reader through createReader, wrapped in BOMAwareReader to drop a leading mark character.
 * Column names come from the caller or from the first line, pass through normalizeColumnName, and
 * every line is split by splitLine.
 */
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

public class CSVDataSource extends DataSource {
   public static final char DEFAULT_CSV_SEPARATOR = ',';

   /**
    * Name of each row element in the SAX output and of each row provider; CSVDataProvider answers
    * count(String) and getSubProvider only for this name, compared ignoring case.
    */
   private static final String ROW_PROVIDER_NAME = "row";

   /**
    * Shared empty attribute list, since no element produced here carries attributes.
    */
   private static final AttributesImpl EMPTY_ATTS = new AttributesImpl();

   /**
    * Caller-given column names, or null to take them from the first line; when given, this same
    * array's entries are replaced by their normalized form each time a source or provider is
    * built.
    */
   private final String[] mProvidedNames;

   /**
    * Holds either a File or a byte array, set by the constructor; createReader dispatches on its
    * runtime type.
    */
   private final Object mDataFile;

   private String mName;

   private final char mSeparator;

   /**
    * Charset used to decode mDataFile; it is UTF-8 for the Reader constructors because that is how
    * they write the temporary file.
    */
   private final String mEncoding;

   public CSVDataSource(String name, Reader data) throws IOException {
      this(name, data, defaultSeparator());
   }

   /**
    * Only the first character of the dorrevia.csv.default_separator system property counts, and an
    * empty value falls back to ','. Only the (name, Reader) constructor asks for it; the other
    * Reader and File constructors use DEFAULT_CSV_SEPARATOR directly.
    */
   private static char defaultSeparator() {
      String separator = System.getProperty("dorrevia.csv.default_separator", Character.toString(DEFAULT_CSV_SEPARATOR));
      return separator.length() > 0 ? separator.charAt(0) : DEFAULT_CSV_SEPARATOR;
   }

   public CSVDataSource(String name, Reader data, char separator) throws IOException {
      this(name, null, data, separator);
   }

   public CSVDataSource(String name, String[] columnNames, Reader data) throws IOException {
      this(name, columnNames, data, DEFAULT_CSV_SEPARATOR);
   }

   /**
    * Reads the Reader to its end into a temporary file, removed when the JVM exits, so the data
    * can be decoded again on every later call; the finally block closes the writer even when
    * reading fails, and the exception then propagates.
    */
   public CSVDataSource(String name, String[] columnNames, Reader data, char separator) throws IOException {
      mName = name;
      mProvidedNames = columnNames;

      /*
       * The input is copied into a temporary file encoded as UTF-8.
       */
      mEncoding = "UTF-8";
      File tempFile = File.createTempFile("csvdata", "csv");
      tempFile.deleteOnExit();
      Writer out = new OutputStreamWriter(new FileOutputStream(tempFile), mEncoding);
      try {
         char[] buf = new char[8192];
         int len;
         while ((len = data.read(buf)) > -1) {
            out.write(buf, 0, len);
         }
      } finally {
         out.close();
      }
      mDataFile = tempFile;
      mSeparator = separator;
   }

   public CSVDataSource(String name, File dataFile, String encoding) throws IOException {
      this(name, null, dataFile, encoding, DEFAULT_CSV_SEPARATOR);
   }

   public CSVDataSource(String name, File dataFile, String encoding, char separator) throws IOException {
      this(name, null, dataFile, encoding, separator);
   }

   /**
    * Opens nothing here: the file is opened on each getSource or getDataProvider call, so a
    * missing file or an unknown encoding is reported there.
    */
   public CSVDataSource(String name, String[] columnNames, File dataFile, String encoding, char separator)
      throws IOException
   {
      mName = name;
      mProvidedNames = columnNames;
      mDataFile = dataFile;
      mEncoding = encoding;
      mSeparator = separator;
   }

   /**
    * Keeps the byte array as given; each later call decodes it anew with the given encoding.
    */
   public CSVDataSource(String name, String[] columnNames, byte[] data, String encoding, char separator)
      throws IOException
   {
      mName = name;
      mProvidedNames = columnNames;
      mDataFile = data;
      mEncoding = encoding;
      mSeparator = separator;
   }

   /**
    * Builds a SAX source whose reader emits the XML events while parsing; beyond the header line,
    * nothing is read until a consumer calls parse on it.
    */
   @Override
   public Source getSource() throws IOException {
      BufferedReader rdr = createReader();
      SAXSource result;
      try {
         result = new SAXSource(new CSVSaxReader("csv"), new CSVSaxInputSource(rdr, mSeparator, mProvidedNames));
      } catch (IOException | RuntimeException e) {
         rdr.close();
         throw e;
      }
      result.setSystemId("");
      return result;
   }

   /**
    * Opens a new decoding reader from the start of the stored data, with any leading mark
    * character removed by BOMAwareReader.
    */
   private BufferedReader createReader() throws UnsupportedEncodingException, FileNotFoundException {
      if (mDataFile instanceof File) {
         return new BufferedReader(new BOMAwareReader(new InputStreamReader(new FileInputStream((File) mDataFile),
            mEncoding)));
      } else if (mDataFile instanceof byte[]) {
         return new BufferedReader(new BOMAwareReader(new InputStreamReader(new ByteArrayInputStream((byte[]) mDataFile),
            mEncoding)));
      } else {
         throw new IllegalStateException("Data type not supported: " + mDataFile.getClass());
      }
   }

   /**
    * SAX reader that turns the rows of a CSVSaxInputSource into elements under a root named by the
    * constructor argument; getSource passes csv.
    */
   private static class CSVSaxReader extends AbstractObjectReader {
      private final String mRootNodeName;

      CSVSaxReader(String rootNodeName) {
         mRootNodeName = rootNodeName;
      }

      @Override
      public void parse(InputSource source) throws IOException, SAXException {
         // Any other input source is rejected with a SAXException before any event is sent.
         if (source instanceof CSVSaxInputSource)
         {
            CSVSaxInputSource in = (CSVSaxInputSource) source;
            String[] columnNames = in.mColumnNames;
            try {
               mHandler.startDocument();
               mHandler.startElement("", mRootNodeName, mRootNodeName, EMPTY_ATTS);

               String[] row;
               while ((row = in.next()) != null) {
                  mHandler.startElement("", ROW_PROVIDER_NAME, ROW_PROVIDER_NAME, EMPTY_ATTS);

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
            } finally {
               // Closes the reader if next() did not already do so at end of input, including when
               // a handler throws midway.
               if (in.mInput != null) {
                  in.mInput.close();
                  in.mInput = null;
               }
            }
         } else {
            throw new SAXException("Unsupported input source " + source + ". Only CSVSaxInputSource is supported.");
         }
      }
   }

   /**
    * Carries the open reader, the separator and the final column names from getSource to
    * CSVSaxReader.parse.
    */
   private static class CSVSaxInputSource extends InputSource {
      private BufferedReader mInput;

      private final String[] mColumnNames;

      private final char mSeparator;

      CSVSaxInputSource(BufferedReader input, char separator, String[] columnNames)
         throws IOException
      {
         mInput = input;
         mSeparator = separator;
         // With no given names, the first line is the header and is consumed here, so next()
         // starts with the first data line; empty input yields zero columns and thus row elements
         // without children.
         if (columnNames == null) {
            String line = mInput.readLine();
            mColumnNames = line == null ? new String[0] : CSVDataSource.splitLine(line, separator);
         } else {
            mColumnNames = columnNames;
         }
         // Normalizes in place, which also rewrites a caller-supplied array.
         for (int i = 0; i < mColumnNames.length; i++) {
            mColumnNames[i] = CSVDataSource.normalizeColumnName(mColumnNames[i]);
         }
      }

      String[] next() throws IOException {
         // Returns null on every call after input has ended or parse has closed the reader.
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
         // Short rows, including empty lines that split to nothing, are padded with nulls to the
         // column count so parse can index every column; longer rows stay as they are.
         if (row.length < mColumnNames.length) {
            row = Arrays.copyOf(row, mColumnNames.length);
         }
         return row;
      }
   }

   /**
    * Reads the whole input into memory on every call and returns a new provider.
    */
   @Override
   public DataProvider getDataProvider() throws IOException {
      return new CSVDataProvider(mName, createReader(), mSeparator, mProvidedNames);
   }

   private static String[] splitLine(String line, char separator) {
      ArrayList<String> names = new ArrayList<String>();

      boolean quoted = false;
      StringBuilder item = new StringBuilder();
      boolean start = true;
      int linelength = line.length();
      // An empty line yields no items, so the loop is skipped
      if (linelength > 0) {
         for (int i = 0; i < linelength; i++) {
            char c = line.charAt(i);
            boolean done = false;

            if (c == '"') {
               if (start) {
                  // Start quoted string with first character
                  quoted = true;
               } else if (quoted) {
                  if (i + 1 < linelength && line.charAt(i + 1) == '"') {
                     // "" means a escaped real quote
                     // ignore this quote by skipping next one
                     item.append('"');
                     i++;
                  } else {
                     // After the closing quote the item stays open until the next separator, so
                     // "ab"c yields abc.
                     quoted = false;
                  }
               } else {
                  // A quote inside an unquoted item is taken literally
                  item.append(c);
               }
            } else if (c == separator) {
               if (quoted) {
                  item.append(c);
               } else {
                  done = true;
               }
            } else {
               // Not quote or separator, therefore append it
               item.append(c);
            }
            // Any character, a quote included, ends the start-of-item state, so only a quote in
            // the first position of an item opens quoting.
            start = false;
            if (done) {
               names.add(item.toString());
               item.setLength(0);
               start = true;
            }
         }
         if (!start && item.length() > 0) {
            // We have no tailing delimiter but some content in the last item,
            // so add last item
            names.add(item.toString());
            item.setLength(0);
            start = true;
         }
      }
      return names.toArray(new String[names.size()]);
   }

   /**
    * In-memory provider for the whole file: each stored line is a row array exposed as a
    * CSVRowDataProvider child, and the provider's name can be changed through setName.
    */
   private static class CSVDataProvider extends AbstractUserDataHolder implements DataProvider, RenamableDataProvider {
      /**
       * Maps each lowercased normalized column name to its index so row lookups ignore case; with
       * duplicate names such as Name,name the later column wins, mapping name to 1.
       */
      private final HashMap<String, Integer> mColumnNames = new HashMap<String, Integer>();

      private final String[] mNames;

      private final ArrayList<String[]> mValues = new ArrayList<String[]>();

      private String mName;

      /**
       * With no given names, the first line becomes the header; in both cases all remaining lines
       * are read now, and the reader is closed once reading completes.
       */
      CSVDataProvider(String name, BufferedReader data, char separator, String[] columnNames) throws IOException {
         this.mName = name;
         if (columnNames == null) {
            mNames = read(data, separator);
         } else {
            mNames = columnNames;
            read(columnNames, data, separator);
         }
      }

      @Override
      public int count() {
         return mValues.size();
      }

      /**
       * Wraps the stored row in a new row provider on each call, sharing the names array and index
       * map across rows; an out-of-range index throws from the list.
       */
      @Override
      public DataProvider get(int index) throws IndexOutOfBoundsException {
         return new CSVRowDataProvider(mNames, mColumnNames, mValues.get(index));
      }

      /**
       * Iterates by index through count() and get(int), so rows come in file order.
       */
      @Override
      public Iterator<DataProvider> iterator() {
         return new Iterator() {
            int mIndex = -1;

            @Override
            public boolean hasNext() {
               return mIndex + 1 < CSVDataProvider.this.count();
            }

            @Override
            public Object next() {
               mIndex++;
               return CSVDataProvider.this.get(mIndex);
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }
         };
      }

      /**
       * Ignores the name: every child is a row, so this equals get(index).
       */
      @Override
      public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
         return get(index);
      }

      @Override
      public String getName() {
         return mName;
      }

      @Override
      public String getNodeName() {
         return "csv";
      }

      /**
       * Only the row name gives a provider, namely the first row; any other name, or no rows,
       * gives null.
       */
      @Override
      public DataProvider getSubProvider(String name) {
         if (!name.equalsIgnoreCase(ROW_PROVIDER_NAME) || count() == 0) {
            return null;
         }
         return get(0);
      }

      @Override
      public String getValue() {
         return "";
      }

      @Override
      public void setName(String name) {
         mName = name;
      }

      /**
       * Counts rows for row in any letter case, and zero for every other name.
       */
      @Override
      public int count(String name) {
         if (ROW_PROVIDER_NAME.equalsIgnoreCase(name)) {
            return count();
         }
         return 0;
      }

      /**
       * Reads the header line and then all rows, and returns the normalized header; the reader is
       * closed in every case, and a close failure is swallowed so it cannot hide a read error.
       */
      private String[] read(BufferedReader data, char separator) throws IOException {
         String[] columnNames;

         try {
            String line = data.readLine();
            columnNames = line == null ? new String[0] : CSVDataSource.splitLine(line, separator);
            read(columnNames, data, separator);
         } finally {
            try
            {
               data.close();
            } catch (IOException ignored)
            {
               // Ignored
            }
         }
         return columnNames;
      }

      /**
       * Normalizes names in place and builds the index map, then stores every further line as a
       * row.
       */
      private void read(String[] columnNames, BufferedReader data,
         char separator) throws IOException
      {
         for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = normalizeColumnName(columnNames[i]);
            mColumnNames.put(columnNames[i].toLowerCase(), i);
         }

         String line;
            while ((line = data.readLine()) != null) {
               String[] row = CSVDataSource.splitLine(line, separator);
               // Pads short rows with nulls to the header length so a row provider can index any
               // header column; an empty line becomes a row of all nulls.
               if (row.length < columnNames.length) {
                  String[] bigger = new String[columnNames.length];
                  System.arraycopy(row, 0, bigger, 0, row.length);
                  row = bigger;
               }
               mValues.add(row);
            }
            data.close();
      }
   }

   /**
    * View of one row: its children are the cells in column order, each a SingleValueDataProvider
    * named by its header column.
    */
   private static class CSVRowDataProvider extends AbstractUserDataHolder implements DataProvider {
      private final String[] mValues;

      private final String[] mNames;

      private final HashMap<String, Integer> mColumnNames;

      public CSVRowDataProvider(String[] names, HashMap<String, Integer> columnNames, String[] values) {
         mNames = names;
         mColumnNames = columnNames;
         mValues = values;
      }

      /**
       * Looks a column up by lowercased name in the shared map; unknown names give null, and a
       * padded cell gives a provider whose value is null.
       */
      @Override
      public DataProvider getSubProvider(String name) {
         Integer index = mColumnNames.get(name.toLowerCase());
         if (index == null) {
            return null;
         }
         int idx = index.intValue();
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
         return getName();
      }

      @Override
      public Iterator<DataProvider> iterator() {
         return new Iterator<DataProvider>() {
            private int mIndex = -1;

            @Override
            public boolean hasNext() {
               return mIndex + 1 < CSVRowDataProvider.this.count();
            }

            @Override
            public DataProvider next() {
               mIndex++;
               return CSVRowDataProvider.this.get(mIndex);
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }
         };
      }

      /**
       * Rows are padded to at least the header length, so this is the cell count, which exceeds
       * the header length for long rows.
       */
      @Override
      public int count() {
         return Math.max(mValues.length, mNames.length);
      }

      @Override
      public DataProvider get(int index) throws IndexOutOfBoundsException {
         try {
            String name;
            if (index < mNames.length) {
               name = mNames[index];
            } else {
               name = null;
            }
            return new SingleValueDataProvider(name, mValues[index]);
         } catch (ArrayIndexOutOfBoundsException e) {
            IndexOutOfBoundsException ex = new IndexOutOfBoundsException();
            ex.initCause(e);
            throw ex;
         }
      }

      /**
       * Name lookups scan the cells by position and compare ignoring case, so nameless extra cells
       * never match.
       */
      @Override
      public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
         return DataProviderUtil.get(this, name, index);
      }

      @Override
      public int count(String name) {
         return DataProviderUtil.count(this, name);
      }
   }

   /**
    * Leaf for one cell: it has a name and a possibly null value but no children, so count is zero
    * and indexed access always throws.
    */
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
         return getName();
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
    * Holds one delimiter character fixed at construction.
    */
   public static class Data {
      private char mDelimeter;

      public Data(char delimeter) {
         mDelimeter = delimeter;
      }

      public char getDelimeter() {
         return mDelimeter;
      }
   }

   /**
    * Names for which StringUtilities.isEmpty holds are returned unchanged; otherwise each
    * character other than ASCII letters, digits, '_', ':', '.' and '-' becomes '_', so Unit Price
    * (€) becomes Unit_Price____. The results name elements in getSource and keys in the index map.
    */
   private static String normalizeColumnName(String columnName) {
      if (StringUtilities.isEmpty(columnName)) {
         return columnName;
      }
      return columnName.replaceAll("[^a-zA-Z0-9_:.-]", "_");
   }

   /**
    * This reader checks, if the delivered character stream starts with a BOM (byte-order-mark) character, i.e.
    * 0xfeff, 0xfffe, the replacement character 0xfffd or '?'.
    *
    * If the first character is such a mark, it is skipped, i.e. it is not delivered to the callers buffer but still
    * removed from the input stream.
    *
    */
   private static class BOMAwareReader extends Reader {
      /**
       * True until the first read call; only that call checks for the mark.
       */
      private boolean mFirstCall = true;

      private Reader mReader;

      protected BOMAwareReader(Reader in) {
         mReader = in;
      }

      /**
       * On the first call only, a leading mark is dropped by shifting the rest of the buffer left
       * and lowering the count by one; for example, 0xfeff followed by a,b reads as a,b, and a
       * leading literal ? is dropped the same way.
       */
      @Override
      public int read(char[] buffer, int offset, int length) throws IOException {
         if (mReader == null) {
            throw new IOException("Reader is already closed.");
         }
         int read = mReader.read(buffer, offset, length);
         if (mFirstCall) {
            mFirstCall = false;
            if (hasBOM(buffer, offset, read)) {
               if (read > 1) {
                  read--;
                  System.arraycopy(buffer, offset + 1, buffer, offset, read);
               } else {
                  // When the mark was the only character read, the buffer is refilled by a second
                  // read, which may itself return -1 at end of input.
                  read = mReader.read(buffer, offset, length);
               }
            }
         }
         return read;
      }

      /**
       * Sets the reference to null so a second close does nothing and later reads throw
       * IOException.
       */
      @Override
      public void close() throws IOException
      {
         if (mReader != null)
         {
            mReader.close();
            mReader = null;
         }
      }

      /**
       * A count of zero, or -1 at end of input, counts as no mark, so empty input passes through.
       */
      private boolean hasBOM(char[] buffer, int offset, int length) {
         if (length <= 0) {
            return false;
         }

         return (buffer[offset] == '?' || buffer[offset] == '\uFFFD' || buffer[offset] == '\uFFFE' || buffer[offset] == '\uFEFF');
      }
   }
}
