/*
 * Keeps the settings of an explain run in the inherited key-value map: two flags, both false
 * unless set, and which model lines to explain, given either as ModelLine objects or as plain line
 * numbers. getExplainModelLineNumbers reduces both forms to int sequence numbers and prefers the
 * objects. The stream methods handle the parent's fields first, then the two flags, a count and
 * that many numbers, so reading and writing must keep this same order. After reading, only numbers
 * are stored.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.clientserver.IExplainDocumentConfiguration;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Collection;
import java.util.Iterator;

public class ExplainDocumentConfiguration 
			extends EditDocumentConfiguration
			implements IExplainDocumentConfiguration, StreamParseable
{
	
	public static final String EXPLAIN_MODEL_LINE_NUMBERS = "explainModelLineNumbers";
	
    public ExplainDocumentConfiguration()
    {
        setContinueAfterAbort(false);
        setEditAfterExplain(false);
    }

    public boolean continueAfterAbort()
    {
        return getBooleanValue("continueAfterAbort", false);
    }

    public void setContinueAfterAbort(boolean val)
    {
        put("continueAfterAbort", val ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean editAfterExplain()
    {
        return getBooleanValue("editAfterExplain", false);
    }

    public void setEditAfterExplain(boolean val)
    {
        put("editAfterExplain", val ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Accepts a single ModelLine, a Collection or a ModelLine[] under the key, and anything else
     * gives null; collection elements that are not ModelLine stay as null at their position, e.g.
     * [lineA, "x"] gives [lineA, null].
     */
    private ModelLine[] getExplainModelLines()
    {
        Object value = get("explainModelLines");
        ModelLine result[] = null;
        if(value instanceof ModelLine)
        {
            ModelLine ret[] = {
                (ModelLine)value
            };
            result = ret;
        } else
        if(value instanceof Collection)
        {
            Collection col = (Collection)value;
            Iterator it = col.iterator();
            result = new ModelLine[col.size()];
            for(int i = 0; it.hasNext(); i++)
            {
                Object next = it.next();
                if(next instanceof ModelLine)
                    result[i] = (ModelLine)next;
                else
                    result[i] = null;
            }

        } else
        if(value instanceof ModelLine[])
            result = (ModelLine[])value;
        return result;
    }

    /**
     * An int[] value is returned as is and an Integer[] value is converted to int[]; any other
     * type gives null.
     */
    private int[] getExplainModelLineNumbersInternal()
    {
        int result[] = null;
        Object value = get(EXPLAIN_MODEL_LINE_NUMBERS);
        if(value instanceof int[])
            return (int[])value;
        if(value instanceof Integer[])
        {
            Integer intArray[] = (Integer[])value;
            int len = intArray.length;
            result = new int[len];
            for(int i = 0; i < len; i++)
                result[i] = intArray[i].intValue();

        }
        return result;
    }

    public void setExplainModelLines(ModelLine lines[])
    {
        put("explainModelLines", lines);
    }

    private void setExplainModelLineNumbers(int lineNumbers[])
    {
        put(EXPLAIN_MODEL_LINE_NUMBERS, lineNumbers);
    }

    /**
     * Null or empty model lines fall back to the stored numbers. Otherwise each line must be a
     * ModelLineImpl or the cast throws, and null entries become -1, e.g. lines with sequence 4 and
     * null give [4, -1].
     */
    public int[] getExplainModelLineNumbers()
    {
        ModelLine ret[] = getExplainModelLines();
        if(ret == null || ret.length == 0)
        {
            int result[] = getExplainModelLineNumbersInternal();
            return result;
        }
        int result[] = new int[ret.length];
        for(int i = 0; i < ret.length; i++)
        {
            ModelLineImpl mod = (ModelLineImpl)ret[i];
            if(mod == null)
                result[i] = -1;
            else
                result[i] = mod.getSequenceInDocument();
        }

        return result;
    }

    @Override
    public void readFromStreamParser(StreamParser parser)
		throws StreamParserException 
	{
    	super.readFromStreamParser(parser);
	    setContinueAfterAbort(parser.readBooleanData());
	    setEditAfterExplain(parser.readBooleanData());
	    // The count is read with readInt while each number uses readIntData, mirroring
	    // writeToStreamParser.
	    int count = parser.readInt();
	    int lineNumbers[] = new int[count];
	    for(int i = 0; i < count; i++)
	        lineNumbers[i] = parser.readIntData();
	
	    // Only numbers come back from the stream, so getExplainModelLineNumbers returns them as
	    // long as no ModelLine objects are set.
	    setExplainModelLineNumbers(lineNumbers);
	}

	@Override
	public void writeToStreamParser(StreamParser parser)
			throws StreamParserException 
	{
		super.writeToStreamParser(parser);
		parser.writeBooleanData(continueAfterAbort());
		parser.writeBooleanData(editAfterExplain());
		int lineNumbers[] = getExplainModelLineNumbers();
		// Null numbers are written as count 0, so the reader ends up with an empty array rather
		// than null.
		if(lineNumbers != null)
		{
			int count = lineNumbers.length;
			parser.writeInt(count);
			for(int i = 0; i < count; i++)
				parser.writeIntData(lineNumbers[i]);
	
		} else
		{
		    parser.writeInt(0);
		}
	}

}
