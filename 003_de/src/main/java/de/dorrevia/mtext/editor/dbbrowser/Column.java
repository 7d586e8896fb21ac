package de.dorrevia.mtext.editor.dbbrowser;

/**
 * One column of the browse table as set up in the control file: its title, the result field it
 * shows (an Integer index or a String field name, null if not given) and its width in pixels
 * (0 keeps the default width).
 */
public class Column
{
  private final String mName;

  private final Object mFieldID;

  private final int mWidth;

  public Column(String name, Object fieldID, int width)
  {
    mName = name;
    mFieldID = fieldID;
    mWidth = width;
  }

  /**
   * The title of the column, null if the field name is to be shown.
   */
  public String getName()
  {
    return mName;
  }

  public Object getFieldID()
  {
    return mFieldID;
  }

  public int getWidth()
  {
    return mWidth;
  }
}
