/*
 * Describes one print error: an error number, a message, an error value, a model name and a stack
 * of resource locations, each holding a resource, a line number and a source line. Everything is
 * streamed in one fixed order, with the stack written through a ParseableList as a count followed
 * by its entries. The stream id is 3025.
 */
package de.dorrevia.mtext.clientserver;

import java.io.Serializable;

public class PrintErrorResult implements StreamParseable, Serializable
{
  protected int mErrorNumber;
  protected String mMessage;
  protected String mErrorValue;
  protected String mModelName;
  /**
   * Anonymous ParseableList subclass, so that reading can create empty ResourceStackEntry objects
   * for the stream to fill.
   */
  private final ParseableList<ResourceStackEntry> mResourceStack = new ParseableList<ResourceStackEntry>()
  {
    @Override
    public ResourceStackEntry createItemInstance()
    {
      return new ResourceStackEntry();
    }
  };

  public PrintErrorResult()
  {
    // The error number starts at 0; the string fields stay null until they are set or read.
    mErrorNumber = 0;
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    mErrorNumber = parser.readIntData();
    mMessage = parser.readStringData();
    mErrorValue = parser.readStringData();
    mModelName = parser.readStringData();
    mResourceStack.readFromStreamParser(parser);
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    parser.writeIntData(mErrorNumber);
    parser.writeStringData(mMessage);
    parser.writeStringData(mErrorValue);
    parser.writeStringData(mModelName);
    mResourceStack.writeToStreamParser(parser);
  }

  public int getStreamParseableId()
  {
    return 3025;
  }

  public int getErrorNumber()
  {
    return mErrorNumber;
  }

  public void setErrorNumber(int errorNumber)
  {
    mErrorNumber = errorNumber;
  }

  /**
   * Returns the source line of the first resource stack entry, or an empty string if
   * there is none.
   */
  public String getLine()
  {
    if (mResourceStack.size() == 0)
    {
      return "";
    }
    else
    {
      // Entry 0 is the first location added or read, so the order of addStackTraceLocation calls
      // decides which line is returned.
      return mResourceStack.get(0).getSourceLine();
    }
  }

  public String getMessage()
  {
    return mMessage;
  }

  public void setMessage(String message)
  {
    mMessage = message;
  }

  public String getErrorValue()
  {
    return mErrorValue;
  }

  public void setErrorValue(String errorValue)
  {
    mErrorValue = errorValue;
  }

  public String getModelName()
  {
    return mModelName;
  }

  public void setModelName(String modelName)
  {
    mModelName = modelName;
  }

  public void addStackTraceLocation(String resource, int lineNumber, String sourceLine)
  {
    // Appends to the end of the stack.
    mResourceStack.add(new ResourceStackEntry(resource, lineNumber, sourceLine));
  }

  public ResourceStackEntry[] getResourceStack()
  {
    // Returns a new array, so changing it does not change the stack, although the entries
    // themselves are shared.
    return mResourceStack.toArray(new ResourceStackEntry[mResourceStack.size()]);
  }

  /**
   * One stack location. Its fields are set only by the package-private constructor or by reading,
   * and they are streamed as resource, line number, source line.
   */
  public static class ResourceStackEntry implements StreamParserReadWrite
  {
    private String mResource;
    private String mSourceLine;
    private int mLineNumber;

    /**
     * Public no-argument constructor used by the list's createItemInstance.
     */
    public ResourceStackEntry()
    {
    }

    ResourceStackEntry(String resource, int lineNumber, String sourceLine)
    {
      mResource = resource;
      mLineNumber = lineNumber;
      mSourceLine = sourceLine;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
      mResource = parser.readStringData();
      mLineNumber = parser.readIntData();
      mSourceLine = parser.readStringData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
      parser.writeStringData(mResource);
      parser.writeIntData(mLineNumber);
      parser.writeStringData(mSourceLine);
    }

    public String getResource()
    {
      return mResource;
    }

    public String getSourceLine()
    {
      return mSourceLine;
    }

    public int getLineNumber()
    {
      return mLineNumber;
    }
  }
}
