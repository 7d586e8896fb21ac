/*
 * Holds the settings of an explain run in the inherited key-value store and writes them to a
 * stream after the superclass data: two boolean flags, then the lines to explain. The lines can be
 * stored as ModelLine objects or as plain numbers. getExplainModelLineNumbers prefers the model
 * lines and falls back to the numbers. Only numbers cross the stream, so the receiving side holds
 * line numbers but no ModelLine objects. readFromStreamParser must consume fields in the same
 * order that writeToStreamParser produces them.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.clientserver.IExplainDocumentConfiguration;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Collection;
import java.util.Iterator;

public class ExplainDocumentConfiguration extends EditDocumentConfiguration
                                          implements IExplainDocumentConfiguration, StreamParseable
{
  public static final String EXPLAIN_MODEL_LINE_NUMBERS = "explainModelLineNumbers";
  
  /**
   * Both flags are put into the store explicitly as false, so the keys exist from construction on.
   */
  public ExplainDocumentConfiguration()
  {
    setContinueAfterAbort(false);
    setEditAfterExplain(false);
  }

  /**
   * @see de.dorrevia.mtext.clientserver.IExplainDocumentConfiguration#continueAfterAbort()
   */
  public boolean continueAfterAbort()
  {
    return getBooleanValue("continueAfterAbort", false);
  }

  /**
   * @see de.dorrevia.mtext.clientserver.IExplainDocumentConfiguration#setContinueAfterAbort(boolean)
   */
  public void setContinueAfterAbort(boolean val)
  {
    put("continueAfterAbort", val ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * @see de.dorrevia.mtext.clientserver.IExplainDocumentConfiguration#editAfterExplain()
   */
  public boolean editAfterExplain()
  {
    return getBooleanValue("editAfterExplain", false);
  }
  
  public void setEditAfterExplain(boolean val)
  {
    put("editAfterExplain", val ? Boolean.TRUE : Boolean.FALSE);
  }
  
  /**
   * Normalizes whatever is stored under "explainModelLines" into an array, or null for absent or
   * unsupported values. A Collection keeps its size and iteration order; an element that is not a
   * ModelLine becomes null, so positions still match the collection. For example, [lineA, "x"]
   * gives [lineA, null].
   */
  private ModelLine[] getExplainModelLines()
  {
    Object value = get("explainModelLines");
    if (value instanceof ModelLine)
    {
      ModelLine[] ret = {(ModelLine) value};
      return ret;
    }
    if (value instanceof Collection)
    {
      Collection col = (Collection) value;
      Iterator it = col.iterator();
      ModelLine[] result = new ModelLine[col.size()];
      int i = 0;
      while (it.hasNext())
      {
        Object next = it.next();
        if (next instanceof ModelLine)
        {
          result[i] = (ModelLine) next;
        }
        else
        {
          result[i] = null;
        }
        
        i++;
      }
      return result;
    }
    if (value instanceof ModelLine[])
    {
      // The stored array itself is returned, not a copy.
      return (ModelLine[]) value;
    }
    return null;
  }
  
	/**
	 * Reads line numbers stored as an int array or an Integer array.
	 */
	private int[] getExplainModelLineNumbersInternal()
	{
		// An int[] is returned as stored. An Integer[] is unboxed into a new array. Any other type
		// yields null.
		Object value = get(EXPLAIN_MODEL_LINE_NUMBERS);
		if (value instanceof int[])
		{
			return (int[]) value;
		}
		if (value instanceof Integer[])
		{
		  Integer[] intArray = (Integer[]) value;
			int len = intArray.length;
			int result[] = new int[len];
			for (int i = 0; i < len; i++)
			{
				result[i] = intArray[i];
			}
			return result;
		}

		return null;
	}
	
  public void setExplainModelLines(ModelLine[] lines)
  {
    put("explainModelLines", lines);
  }
  
	private void setExplainModelLineNumbers(int[] lineNumbers)
	{
    put(EXPLAIN_MODEL_LINE_NUMBERS, lineNumbers);
	}

	/**
	 * Model lines win over stored numbers whenever a non-empty model-line array exists. An empty
	 * array falls through to the numbers.
	 */
	public int[] getExplainModelLineNumbers()
  {
    ModelLine[] ret = getExplainModelLines();
    if (ret != null && ret.length != 0)
    {
      int[] result = new int[ret.length];
      for (int i = 0; i < ret.length; i++)
      {
        // Every non-null entry must be a ModelLineImpl, because its position is read from
        // getSequenceInDocument.
        ModelLineImpl mod = (ModelLineImpl) ret[i];
        if (mod == null)
        {
        	// -1 marks slots that held null or a non-ModelLine element. For example, [lineA at
        	// sequence 4, "x"] gives [4, -1].
        	result[i] = -1;
        } else  
        {
          result[i] = mod.getSequenceInDocument();
        }
      }
      return result;
    }

		int result[] = getExplainModelLineNumbersInternal();
		return result;
   }

  public void readFromStreamParser(StreamParser parser)
      throws StreamParserException
  {
    super.readFromStreamParser(parser);
    setContinueAfterAbort(parser.readBooleanData());
    setEditAfterExplain(parser.readBooleanData());

		// The count is written with writeInt and each value with writeIntData, and this loop
		// mirrors that.
		int count = parser.readInt();
		int[] lineNumbers = new int[count];
		
		for (int i = 0; i < count; i++)
		{
			lineNumbers[i] = parser.readIntData();
		}
		
		// Only numbers are stored here. If this object already holds model lines, those still take
		// precedence in getExplainModelLineNumbers.
		setExplainModelLineNumbers(lineNumbers);
  }

  public void writeToStreamParser(StreamParser parser) 
      throws StreamParserException
  {
    super.writeToStreamParser(parser);
    parser.writeBooleanData(continueAfterAbort());
    parser.writeBooleanData(editAfterExplain());

    int[] lineNumbers = getExplainModelLineNumbers();
    if (lineNumbers != null)
    {
			int count = lineNumbers.length;
			parser.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				parser.writeIntData(lineNumbers[i]);
			}
    } 
    else
    {
    	// A null number list is sent as count 0, so the reader stores an empty array rather than
    	// null.
    	parser.writeInt(0);
    }
  }

}
