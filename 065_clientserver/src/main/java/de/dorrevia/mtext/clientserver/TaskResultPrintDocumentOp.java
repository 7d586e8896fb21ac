/*
 * Records the outcome of a print operation: an optional error set, the printer name, key/value
 * results for the main destination, separate result maps for additional destinations, a document
 * header and the page count. Results are collected with addPrintResult and
 * addAdditionalPrintResult and sent through the stream parser. On the receiving side,
 * fillPrintResult copies them into a PrintResultImpl. Writing emits the base fields and then each
 * part in a fixed order, with every map preceded by its entry count, and reading consumes the same
 * sequence.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TaskResultPrintDocumentOp
	extends TaskResultDocumentOp
	implements IPrintJobTaskResult
{
	protected PrintErrorResultSet mErrorResultSet;
	protected String mPrinterName;
	/**
	 * Results for the main destination; the field is final, so reading clears it instead of
	 * replacing it.
	 */
	private final HashMap<String, Object> mPrintResults = new HashMap<String, Object>();
    /**
     * Created lazily by addAdditionalPrintResult or while reading, so it stays null until an
     * additional destination appears; keyed by destination first and then by result key.
     */
    private HashMap<String, HashMap<String, Object>> mAdditionalPrintResults;
    private TaskResultDocHeader mHeader;
    private int mNumberOfPages;
	
	public TaskResultPrintDocumentOp(String sTaskId)
	{
		super(sTaskId);
		mErrorResultSet = null;
	}
	/**
	 * Sets the error result set
	 * 
	 * @param errorSet The error result set, that describles the errors of this task
	 */
	public void setErrorSet(PrintErrorResultSet errorSet)
	{
		mErrorResultSet = errorSet;
	}
	
	/**
	 * Returns the error result set
	 * 
	 * @return The error result set
	 */
	public PrintErrorResultSet getErrorSet()
	{
		return mErrorResultSet;
	}
	
	/**
	 * Returns the error result set. Creates a new set, if no set is created
	 * until now.
	 * 
	 * @return The error result set
	 */
	public PrintErrorResultSet getCreateErrorSet()
	{
		// Because of this lazy creation, getErrorSet can return null but this method never does.
		if (mErrorResultSet == null)
			mErrorResultSet = new PrintErrorResultSet();
		return mErrorResultSet;
	}
	/**
	 * Gets the attached printer name
	 * 
	 * @return The attached printer name
	 */
	public String getPrinterName() 
	{
		return mPrinterName;
	}
	
	/**
	 * Sets the attached printer name
	 * 
	 * @param printerName The attached printer name
	 */
	public void setPrinterName(String printerName)
	{
		mPrinterName = printerName;
	}
  
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mErrorResultSet = (PrintErrorResultSet)parser.readObjectData();
		mPrinterName = parser.readStringData();
		// Clearing first keeps entries added before reading from mixing with the streamed ones.
		mPrintResults.clear();
		readResultMap(parser, mPrintResults);
		mHeader = (TaskResultDocHeader)parser.readObjectData();
		mNumberOfPages = parser.readIntData();
		// A count of 0 leaves mAdditionalPrintResults untouched, so a null map stays null; the
		// writer sends 0 when it has no map.
		int additionalDests = parser.readIntData();
		for (int i=0; i<additionalDests; i++)
		{
            if (mAdditionalPrintResults == null)
            {
                mAdditionalPrintResults = new HashMap<String, HashMap<String, Object>>();
            }
            String dest = parser.readStringData();
            HashMap<String, Object> results = new HashMap<String, Object>();
            // The map is registered before it is filled, and readResultMap then adds the entries
            // to it in place.
            mAdditionalPrintResults.put(dest, results);
            readResultMap(parser, results);
		}
	}

    /**
     * Reads a count and then that many key/object pairs, which is the layout the writer produces
     * for each map; if a key appears twice, the later value wins.
     */
    private void readResultMap(StreamParser parser, HashMap<String, Object> results) 
    	throws StreamParserException
    {
        int resCount = parser.readIntData();
        for (int j=0; j<resCount; j++)
        {
            String key = parser.readStringData();
            Object value = parser.readObjectData();
            results.put(key, value);
            
        }
    }

	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
		super.writeToStreamParser(parser);
		parser.writeObjectData(mErrorResultSet, 3026);
		parser.writeStringData(mPrinterName);
		// The count comes before the pairs so that readResultMap knows how many to read; for
		// example, two results are written as 2, key1, value1, key2, value2.
		parser.writeIntData(mPrintResults.size());
		for (Map.Entry<String, Object> entry : mPrintResults.entrySet())
        {
		    parser.writeStringData(entry.getKey());
		    parser.writeObjectData(entry.getValue());
        }
		parser.writeObjectData(mHeader, 3004);
		parser.writeIntData(mNumberOfPages);
		// Writing 0 for a null map matches the read loop, which then skips this block.
		if (mAdditionalPrintResults != null)
		{
		    parser.writeIntData(mAdditionalPrintResults.size());
		    for (Map.Entry<String, HashMap<String, Object>> aprEntry 
		    	: mAdditionalPrintResults.entrySet())
		    {
		        String dest = aprEntry.getKey();
		        parser.writeStringData(dest);
                HashMap<String, Object> additionalResult = aprEntry.getValue();
                parser.writeIntData(additionalResult.size());
		        for (Map.Entry<String, Object> entry : additionalResult.entrySet())
		        {
		        	parser.writeStringData(entry.getKey());
                    parser.writeObjectData(entry.getValue());
		        }
		    }
		}
		else
		{
		    parser.writeIntData(0);
		}
	}

    @Override
    public int getStreamParseableId()
    {
        return 3024;
    }
	
	@Override
	public void addPrintResult(String key, Object value)
	{
		mPrintResults.put(key, value);
	}
	
    public void addAdditionalPrintResult(String destination, String key, Object value)
    {
        // Example: the first call for destination "x" creates both the outer map and the inner map
        // for "x"; later calls for "x" reuse that inner map and overwrite any existing key.
        if (mAdditionalPrintResults == null)
        {
            mAdditionalPrintResults = new HashMap<String, HashMap<String, Object>>();
        }
        HashMap<String, Object> results = mAdditionalPrintResults.get(destination);
        if (results == null)
        {
            results = new HashMap<String, Object>();
            mAdditionalPrintResults.put(destination, results);
        }
        results.put(key, value);
    }
    
    public Map<String, Object> getAdditionalPrintResult(String destination)
    {
        if (mAdditionalPrintResults == null)
            return null;
        HashMap<String, Object> result = mAdditionalPrintResults.get(destination);
        // Callers get a read-only view, so changes have to go through addAdditionalPrintResult;
        // null means there are no results for that destination.
        return result == null ? null : Collections.unmodifiableMap(result);
    }
    
    /**
     * Sets the number of printed pages
     */
    public void setNumberOfPages(int numberOfPages)
    {
        mNumberOfPages = numberOfPages;
    }
    
    void fillPrintResult(PrintResultImpl printResult)
    {
        printResult.putAll(mPrintResults);
        printResult.setNumberOfPages(mNumberOfPages);
        if (mAdditionalPrintResults != null)
        {
            for (Map.Entry<String, HashMap<String, Object>> aprEntry 
            	: mAdditionalPrintResults.entrySet())
            {
                String dest = aprEntry.getKey();
                HashMap<String, Object> result = aprEntry.getValue();
                // Relies on printResult returning an OperationResultImpl for every destination
                // stored here; the cast and the putAll both depend on that.
                OperationResultImpl aprResult =
                    (OperationResultImpl)printResult.getAdditionalDestinationResult(dest);
                aprResult.putAll(result);
            }
        }
    }

    public String[] getPrintResultKeys()
    {
		Set<String> keys = mPrintResults.keySet();
		// Returns a separate array of the keys, so results added later do not appear in it.
		return keys.toArray(new String[keys.size()]);
    }

    public Object getPrintResult(String key)
    {
        return mPrintResults.get(key);
    }
	
    public Iterator<Map.Entry<String, Object>> getPrintResults()
	{
		// The iterator works over the live map, so adding results while iterating can make it
		// throw ConcurrentModificationException.
		return mPrintResults.entrySet().iterator();
	}

    public TaskResultDocHeader getHeader()
    {
        return mHeader;
    }

    public void setHeader(TaskResultDocHeader header)
    {
        mHeader = header;
    }
}
