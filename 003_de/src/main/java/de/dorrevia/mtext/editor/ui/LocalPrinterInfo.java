package de.dorrevia.mtext.editor.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Context information about the user printing a document and the information used
 * to generate M/SF message parts and documents. This class is used if a local printer
 * is accessed. If a Manager printer shall be accessed then it is assumed that the
 * user information is retrieved by the Manager.
 */
public class LocalPrinterInfo
{
    private final Map<String,String> mPaperSourceMapping;
    
    /**
     * Shared instance backed by Collections.emptyMap(). Putting into the map returned by
     * emptyInfo() throws UnsupportedOperationException.
     */
    private static final LocalPrinterInfo EMPTY_INFO = new LocalPrinterInfo(Collections.<String,String>emptyMap());
    
    /**
     * Creates a new info object with an empty paper source mapping.
     */
    public LocalPrinterInfo()
    {
        this(new HashMap<String,String>());
    }
    
    private LocalPrinterInfo( Map<String,String> paperSourceMapping )
    {
        mPaperSourceMapping = paperSourceMapping;
    }
    
    /**
     * Returns the mapping to use to map the paper source used for a document to the
     * paper source used to print a specific message part. The key of the returned map
     * is the paper source name of the document to map, the value is paper source name
     * of the message part.
     * @return see above.
     */
    public Map<String,String> getPaperSourceMapping()
    {
        // Returns the held map itself, so for instances from the public constructor, callers fill
        // the mapping through it.
        return mPaperSourceMapping;
    }

	public static LocalPrinterInfo emptyInfo() 
	{
		return EMPTY_INFO;
	}
    
}
