/*
 * Builds an immutable form description from a ControlDataReader: title, language, flags, size,
 * start position and column layout. readFormSetup reads the "formdefinition" section and then
 * readColumns, which combines the "columndefinition" titles and widths with the "database"
 * visiblefields list into one Column per position. Only the language can be changed after reading.
 */
package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.util.context.ContextException;

import java.io.IOException;

public class FormSetup
{
  protected static final boolean DEFAULT_SHOW_SINGLE = false;

  protected static final boolean DEFAULT_SHOW_NONE = false;

  private String mTitle = null;

  private String mLanguage = null;

  private boolean mShowSingle = DEFAULT_SHOW_SINGLE;

  private boolean mShowNone = DEFAULT_SHOW_NONE;

  private Integer mPosX = null;

  private Integer mPosY = null;

  private Integer mHeight = null;

  private Integer mWidth = null;

  private Column[] mColumns = null;

  /**
   * Missing keys keep null or the defaults; note the key "shownull" feeds the show-none flag. A
   * "begin" value must be two integers, otherwise ContextException is thrown.
   */
  public static FormSetup readFormSetup(ControlDataReader reader) throws ContextException, IOException
  {
    final String[] section = { "formdefinition" };

    FormSetup result = new FormSetup();
    result.mTitle = reader.getString(section, "title", null);
    result.mLanguage = reader.getString(section, "language", null);
    result.mShowSingle = reader.getBoolean(section, "showsingle", DEFAULT_SHOW_SINGLE);
    result.mShowNone = reader.getBoolean(section, "shownull", DEFAULT_SHOW_NONE);
    result.mHeight = reader.getOptionalInteger(section, "height");
    result.mWidth = reader.getOptionalInteger(section, "width");
    String location = reader.getString(section, "begin", null);
    if (location != null)
    {
      // Example: "10,20" gives X 10 and Y 20; "10" or "10,20,30" fails the length check, and
      // "a,20" fails in parsing.
      String[] pos = StringSplitter.split(location, ",");
      if (pos.length != 2)
      {
        throw new ContextException("'" + location + "' is not a valid position.");
      }
      try
      {
        result.mPosX = Integer.valueOf(pos[0]);
        result.mPosY = Integer.valueOf(pos[1]);
      }
      catch (NumberFormatException except)
      {
        throw new ContextException("'" + location + "' is not a valid position.", except);
      }
    }
    readColumns(reader, result);
    return result;
  }

  private static void readColumns(ControlDataReader reader, FormSetup form) throws ContextException, IOException
  {
    final String[] columnSection = { "columndefinition" };
    final String[] dbSection = { "database" };
    String[] titles = null;
    String[] widths = null;
    String[] visible = null;

    String titleEntry = reader.getString(columnSection, "title", null);
    String widthEntry = reader.getString(columnSection, "width", null);
    String visibleEntry = reader.getString(dbSection, "visiblefields", null);
    // With none of the three lists given, the columns stay null, which QueryResult treats as "use
    // default widths and names".
    if (titleEntry == null && widthEntry == null && visibleEntry == null)
    {
      form.mColumns = null;
      return;
    }
    titles = titleEntry == null ? null : split(titleEntry);
    widths = widthEntry == null ? null : split(widthEntry);
    visible = visibleEntry == null ? null : split(visibleEntry);
    int titlesSize = titles == null ? 0 : titles.length;
    int widthsSize = widths == null ? 0 : widths.length;
    int visibleSize = visible == null ? 0 : visible.length;
    // If visiblefields is given, its length alone decides the column count, and extra titles or
    // widths are dropped. Example: visiblefields "3 name" with titles "A,B,C" gives two columns.
    // Without it, the longer of the titles and widths lists wins, and missing items become null.
    int commonSize = visibleSize > 0 ? visibleSize : Math.max(titlesSize, widthsSize);
    form.mColumns = new Column[commonSize];
    for (int index = 0; index < form.mColumns.length; index++)
    {
      String titleItem = index < titlesSize && titles != null ? titles[index] : null;
      String visibleItem = index < visibleSize && visible != null ? visible[index] : null;
      String widthItem = index < widthsSize && widths != null ? widths[index] : null;
      form.mColumns[index] = new Column(titleItem, parseFieldID(visibleItem), parseWidth(widthItem));
    }
  }

  /**
   * A number is read as a one-based field position and stored zero-based, for example "3" becomes
   * Integer 2. Other text stays a field name. A null item makes parseInt throw, so the field ID is
   * null, which disables the custom view in QueryResult.
   */
  private static Object parseFieldID(String item) throws ContextException
  {
    int col;
    try
    {
      col = Integer.parseInt(item);
      return col - 1;
    }
    catch (NumberFormatException e)
    {
      return item;
    }
  }

  /**
   * A missing width becomes 0, which QueryResult leaves at the table's default; non-numeric text
   * raises ContextException.
   */
  private static int parseWidth(String item) throws ContextException
  {
    try
    {
      return item == null ? 0 : Integer.parseInt(item);
    }
    catch (NumberFormatException except)
    {
      throw new ContextException(item + " is not a valid column width.", except);
    }
  }

  /**
   * Splits with the delimiter string " ," through StringSplitter.
   */
  private static String[] split(String value)
  {
    return StringSplitter.split(value, " ,");
  }

  /**
   * Instances are created only by readFormSetup.
   */
  private FormSetup()
  {
    super();
  }

  public Integer getHeight()
  {
    return mHeight;
  }

  public String getLanguage()
  {
    return mLanguage;
  }

  public void setLanguage(String language)
  {
    mLanguage = language;
  }

  public Integer getPosX()
  {
    return mPosX;
  }

  public Integer getPosY()
  {
    return mPosY;
  }

  public boolean isShowSingleEnabled()
  {
    return mShowSingle;
  }

  public boolean isShowNoneEnabled()
  {
    return mShowNone;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public Integer getWidth()
  {
    return mWidth;
  }

  public Column[] getColumns()
  {
    return mColumns;
  }
}
