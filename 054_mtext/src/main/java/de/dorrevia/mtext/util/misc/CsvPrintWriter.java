/*
 * Writes CSV rows whose columns are named keys. addKey assigns each new key the next column index,
 * and writelnHeader sizes the row buffer and prints the names in index order. addData then fills
 * cells by key and writelnData prints the row. The buffer is created only by writelnHeader or
 * clearData, so one of them must run before data is added. Without a PrintWriter, rows are built
 * and discarded.
 */
package de.dorrevia.mtext.util.misc;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CsvPrintWriter
{
    /* ====================================================================== */

    protected static final char QUOTES = '"';
    protected static final String QUOTES_STR = "\"";
    protected static final char SEPARATOR = ',';
    
    /* ====================================================================== */
    
    PrintWriter mWriter = null;
    Hashtable mKeys = null;
    String[] mBuf = null;

    /* ====================================================================== */

    public CsvPrintWriter () {
        this((PrintWriter) null);
    }

    /* ---------------------------------------------------------------------- */

    public CsvPrintWriter (PrintWriter writer) {
        mWriter = writer;
        // Maps each key to its column index; indexes run 0, 1, 2 in insertion order, so the map
        // size is the next free index.
        mKeys = new Hashtable();
    }

    /* ====================================================================== */

    /**
     * This static function adds quotes to the argument string.
     *
     * @param src the text to format
     *
     * @return the text surounded with quotes
     */
    protected static String format (String src) {
        // Each quote inside the value is doubled and the whole value is surrounded with quotes.
        return QUOTES_STR + src.replace(QUOTES_STR, QUOTES_STR + QUOTES_STR) + QUOTES_STR;
    }

    /* ---------------------------------------------------------------------- */

    public void addKey (String key) {
        if (!mKeys.containsKey(key)) {
            // A key already present keeps its first index, so a duplicate adds no column.
            Integer idx = new Integer (mKeys.size());
            mKeys.put(key, idx);
        }
    }

    /* ---------------------------------------------------------------------- */

    public void writelnHeader () {
        mBuf = new String[mKeys.size()];

        for (Iterator it = mKeys.entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            // Hashtable iteration order is arbitrary, so each name is placed by its stored index.
            // Keys "a" then "b" always give the header a,b.
            mBuf[((Integer) item.getValue()).intValue()] = (String) item.getKey();
        }

        writelnData();
    }

    /* ---------------------------------------------------------------------- */

    public void clearKeys () {
        mKeys.clear();
    }

    /* ---------------------------------------------------------------------- */

    public void clearData () {
        // writelnData does not clear cells, so without this call a row's values carry over into
        // the next one.
        mBuf = new String[mKeys.size()];
    }

    /* ---------------------------------------------------------------------- */

    public void addData (String aKey, String aValue) {
        // Keys never registered with addKey are ignored.
        Object val = mKeys.get(aKey);
        if (val != null) {
			int index = ((Integer) val).intValue();
			mBuf[index] = aValue;
		}
    }

    /* ---------------------------------------------------------------------- */

    public void writelnData () {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < mBuf.length; i++) {
            if (i != 0)
                s.append(SEPARATOR);

            String str = mBuf[i];
            // A null cell becomes an empty unquoted field: cells "x", null, "y" print "x",,"y".
            if (str != null)
                s.append(format(mBuf[i]));
        }
        
        if (mWriter != null) {
		mWriter.println(s.toString());
	}
    }

    /* ====================================================================== */

    public void close() {
        if (mWriter != null) {
		mWriter.close();
	}
    }

    /* ====================================================================== */

    
} // end class
