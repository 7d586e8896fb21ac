/*
 * Writes CSV rows whose columns are fixed by keys. addKey gives each new key the next column
 * index; writelnHeader sizes the row buffer, fills it with the key names in index order and prints
 * it. addData then sets cells by key, and writelnData prints the buffer. The buffer is not reset
 * after printing, so values carry over into the next row unless clearData is called between rows;
 * without a PrintWriter, rows are built but not printed.
 */
package de.dorrevia.mtext.util.misc;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CsvPrintWriter
{
    protected static final char QUOTES = '"';

    protected static final String QUOTES_STR = "\"";

    protected static final char SEPARATOR = ',';
    
    PrintWriter mWriter = null;
    
    Hashtable mKeys = null; // <string, Integer> Key, column index
    
    /**
     * Current row, one cell per key index; null until writelnHeader or clearData runs, and addData
     * and writelnData need it. Keys added after sizing need clearData before their cells are set.
     */
    String mBuf[] = null;
    
    public CsvPrintWriter()
    {
        this(null);
    }
    
    public CsvPrintWriter(PrintWriter aWriter)
    {
        mWriter = aWriter;
        mKeys = new Hashtable();
    }

    /**
     * Adds a double quote only where one is missing at either end: abc becomes "abc", while "abc"
     * stays as it is.
     */
    protected static String format(String aSrc)
    {
        StringBuffer result = new StringBuffer();
        if (aSrc.startsWith(QUOTES_STR) == false)
            result.append(QUOTES_STR);

        result.append(aSrc);

        if (aSrc.endsWith(QUOTES_STR) == false)
            result.append(QUOTES_STR);

        return result.toString();
    }
    
    public void addKey(String aKey)
    {
        if (mKeys.containsKey(aKey) == false)
        {
            // Indices follow first-add order: adding a, b, a gives a=0 and b=1.
            Integer idx = mKeys.size();
            mKeys.put(aKey, idx);
        }
    }
    
    public void writelnHeader()
    {
        mBuf = new String[mKeys.size()];
        
        Iterator it = mKeys.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry item = (Map.Entry) it.next();
            mBuf[((Integer) item.getValue()).intValue()] = (String) item.getKey();
        }

        writelnData();
    }
    
    public void clearKeys()
    {
        mKeys.clear();
    }
    
    public void clearData()
    {
        mBuf = new String[mKeys.size()];
    }

    /**
     * Keys that were never added are ignored.
     */
    public void addData(String aKey, String aValue)
    {
        Object val = mKeys.get(aKey);
        if (val != null)
        {
            int index = ((Integer) val).intValue();
            mBuf[index] = aValue;
        } // if
    }
    
    public void writelnData()
    {
        StringBuffer s = new StringBuffer();
        
        for (int i=0; i<mBuf.length; i++) { 
                if (i != 0) s.append(SEPARATOR);
                String str = mBuf[i];
                // Null cells yield an empty field, as in "a",,"c".
                if (str != null)
                {
                    s.append(format(mBuf[i]));
                }
        }
        
        if (mWriter != null)
        {
            mWriter.println(s.toString());
        }    
    }
    
    public void close()
    {
        if (mWriter != null)
            mWriter.close();
    }
}
