/*
 * Collects PrintErrorResult objects in a raw list and streams them through the parser's array-list
 * methods under id 3026. toErrorList converts each entry into an MTextFormatException.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;

import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrintErrorResultSet implements StreamParseable, Serializable
{
  java.util.ArrayList mErrors = new ArrayList();

  private static final java.io.ObjectStreamField[] serialPersistentFields = { new ObjectStreamField("mErrors", ArrayList.class) };

  public void addError(PrintErrorResult err)
  {
    mErrors.add(err);
  }

  public int getCount()
  {
    return mErrors.size();
  }

  public void clear()
  {
    mErrors.clear();
  }

  public PrintErrorResult getError(int i)
  {
    return (PrintErrorResult) mErrors.get(i);
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    // Replaces the list with whatever the parser returns instead of appending to it.
    mErrors = parser.readArrayListData();
  }

  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    parser.writeArrayListData(mErrors);
  }

  public int getStreamParseableId()
  {
    return 3026;
  }

  public List<MTextFormatException> toErrorList()
  {
    List<MTextFormatException> result = new ArrayList<MTextFormatException>();
    for (int i = 0; i < mErrors.size(); i++)
    {
      PrintErrorResult error = (PrintErrorResult) mErrors.get(i);
      // The error number is used as an index into MTextFormattingErrorType.values(), so 2 selects
      // the third constant. A negative number, or one at or above the number of constants, throws
      // ArrayIndexOutOfBoundsException. The message is passed for both text arguments.
      MTextFormatException e = new MTextFormatException(
        MTextFormattingErrorType.values()[error.getErrorNumber()],
        error.getMessage(),
        error.getMessage());
      result.add(e);
    }
    return result;
  }
}
