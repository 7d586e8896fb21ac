/*
 * Parses a line-oriented folder hash listing and passes each entry to a subclass. load checks the
 * version line, then sends every folder or resource line to a private parser. That parser builds
 * FolderInfo or ResourceInfo objects relative to the folder given at construction and hands them
 * to addFolder or addResource in file order. Fields are tab-separated and start after the
 * one-character line type and its tab, and a backspace marks a null field.
 */
package de.dorrevia.mtext.resource;

import java.io.IOException;
import java.util.Date;

public abstract class AbstractFolderHashResourceReader
{
  public static final String VERSION = "FH1";

  public static final char RESOURCE = 'R';

  public static final char FOLDER = 'F';

  public static final char TAB = '\t';

  public static final char NULL_INDICATOR = '\b';

  private final FolderName mFolderName;

  protected AbstractFolderHashResourceReader(FolderName folderName)
  {
    mFolderName = folderName;

  }

  /**
   * Consumes the whole source and closes it in every case, including when a bad version line or an
   * empty line throws; lines whose first character is neither F nor R are skipped.
   */
  public void load(LineSource content)
  throws IOException
  {
    try
    {
      String line = content.readLine();
      if (!VERSION.equals(line))
        throw new IOException("Unexpected content of folder list hash resource. "
          + "Expected version number, but found '" + line + "'");

      while ((line = content.readLine()) != null)
      {
        if (line.length() == 0) // invalid content
          throw new IOException("Unexpected content of folder list hash resource. "
            + "Found an empty line in content");
        switch (line.charAt(0))
        {
          case FOLDER:
            readFolder(line);
            break;

          case RESOURCE:
            readResource(line);
            break;
        }
      }
    }
    finally
    {
      content.close();
    }
  }

  /**
   * Reads tab-separated fields from left to right; each call consumes one field and its trailing
   * tab, so calls must follow the field order of the line type.
   */
  private static class LineParser
  {
    private int mPosition;

    private final String mLine;

    public LineParser(String line)
    {
      mLine = line;
      mPosition = 2; // line type already read at this point
    }

    /**
     * Example: for "F\tsub\tabc\t" the first call scans from index 2, meets the tab at index 5 and
     * returns "sub", leaving the position at 6 for the next field.
     */
    String nextString()
    {
      int start = mPosition;
      while (mPosition < mLine.length())
      {
        int c = mLine.charAt(mPosition);
        mPosition++;
        switch (c)
        {
          case TAB:
            return mLine.substring(start, mPosition - 1);

          // A backspace stands for the whole field, so that field yields null rather than an empty
          // string.
          case NULL_INDICATOR:
            mPosition++; // move beyond the tab
            return null;
        }
      }
      return mLine.substring(start, mPosition - 1);
    }

    long nextInt()
    {
      // A null field reaches Long.parseLong and throws NumberFormatException.
      return Long.parseLong(nextString());
    }

    Date nextDate()
    {
      String val = nextString();
      return val == null ? null : new Date(Long.parseLong(val));
    }
  }

  /**
   * Expected field order: document id, version, name, hash, description, title, change date,
   * resource type.
   */
  private void readResource(String line)
  {
    LineParser parser = new LineParser(line);

    long documentId = parser.nextInt();
    long versionNumber = parser.nextInt();
    String name = parser.nextString();
    String hash = parser.nextString();
    String description = parser.nextString();
    String title = parser.nextString();

    ResourceType resourceType;
    Date changeDate;
    try
    {
      changeDate = parser.nextDate();
      String rt = parser.nextString();
      resourceType = ResourceType.valueOf(rt);
    }
    catch (IllegalArgumentException e) // fall back to reading change date and type from the end of the line
    {
      // Counting tabs back from the last one makes the type the field before the final tab and the
      // date the field before that, whatever number of tabs the earlier fields contained.
      int end = line.lastIndexOf(TAB);
      int rtIndex = line.lastIndexOf(TAB, end - 1);
      String rt = line.substring(rtIndex + 1, end);
      resourceType = ResourceType.valueOf(rt);
      int dateIndex = line.lastIndexOf(TAB, rtIndex - 1);
      String dt = line.substring(dateIndex + 1, rtIndex);
      changeDate = new Date(Long.parseLong(dt));
    }

    // For a folder inside a project, the resource is anchored at the project folder and its name
    // carries the project-relative path; otherwise the reader's folder plays both roles.
    FolderName base =  mFolderName.isProjectSubfolder() ? mFolderName.getProjectFolder() : mFolderName;
    FolderName resourceRelativeFolder = mFolderName.isProjectSubfolder() ?
                                        mFolderName.getProjectRelativePath() : mFolderName;
    ResourceInfo ri = new ResourceInfo(documentId, base,
                                new DocumentName(resourceRelativeFolder, name), title,
                                description, resourceType, versionNumber, changeDate, hash);

    addResource(ri);
  }

  /**
   * Called once per resource line, in file order.
   */
  public abstract void addResource(ResourceInfo resourceInfo);

  private void readFolder(String line)
  {
    LineParser parser = new LineParser(line);

    String subfolder = parser.nextString();
    String hash = parser.nextString();

    // The listed subfolder becomes a child of the folder being read.
    FolderInfo info = new FolderInfo(new FolderName(mFolderName, subfolder), hash);
    addFolder(info);
  }

  public abstract void addFolder(FolderInfo folderInfo);
}
