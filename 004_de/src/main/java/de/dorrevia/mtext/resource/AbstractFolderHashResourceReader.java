/*
 * Reads a versioned, line-based folder listing and hands each entry to subclass callbacks. The
 * first line must equal the version marker, and each later line must be non-empty. Each line is
 * dispatched on its first character to folder or resource parsing. Fields are tab-separated, and a
 * backspace marks an absent field. Entries are passed to addFolder or addResource in file order,
 * and the line source is closed whether or not loading succeeds.
 */
package de.dorrevia.mtext.resource;

import java.io.IOException;
import java.util.Date;

/**
 * Base class for resource containing a folder listing in compressed form.
 * 
 */
public abstract class AbstractFolderHashResourceReader {
  public static final String VERSION = "FH1";
  public static final char RESOURCE = 'R';
  public static final char FOLDER = 'F';
  public static final char TAB = '\t';
  public static final char NULL_INDICATOR = '\b';
  
  /**
   * Folder whose listing is being loaded; every parsed folder and resource is placed relative to
   * it.
   */
  private final FolderName mFolderName;
  
  protected AbstractFolderHashResourceReader(FolderName folderName) {
    mFolderName = folderName;
  }

  public void load(LineSource content) throws IOException {
    
    try {
      String version = content.readLine();
      if (!VERSION.equals(version)) {
        throw new IOException("Unexpected content of folder list hash resource. Expected version number, but found '" + version + "'");
      }
      
      String line;
      while ((line = content.readLine()) != null) {
        if (line.length() == 0) {
          throw new IOException("Unexpected content of folder list hash resource. Found an empty line in content");
        }
        
        // Lines starting with any other character are skipped without error.
        switch (line.charAt(0)) {
        case FOLDER:
          readFolder(line);
          break;
          
        case RESOURCE:
          readResource(line);
          break;
        }
      }
    } finally {
      content.close();
    }
  }
  
  private static class LineParser {
    private final String mLine;
    private int mPosition;
    
    public LineParser(String line) {
      mLine = line;
      // Fields begin after the type character and the character following it, so "F\tsub\th1"
      // yields "sub" and then "h1".
      mPosition = 2;
    }
    
    /**
     * Returns the text up to the next tab and moves past that tab; a null indicator returns null
     * and also skips the tab that follows it.
     */
    String nextString() {
      int start = mPosition;
      
      while (mPosition < mLine.length()) {
        char c = mLine.charAt(mPosition);
        mPosition++;
        
        if (c == TAB) {
          break;
        } else if (c == NULL_INDICATOR) {
          mPosition++;
          return null;
        }
      }
      
      return mLine.substring(start, mPosition - 1);
    }
    
    /**
     * A null field reaches Long.parseLong and throws NumberFormatException.
     */
    long nextInt() {
      return Long.parseLong(nextString());
    }
    
    Date nextDate() {
      String val = nextString();
      return val == null ? null : new Date(Long.parseLong(val));
    }    
  }
  
  private void readResource(String line) {
    LineParser parser = new LineParser(line);
    
    long documentId = parser.nextInt();
    long versionNumber = parser.nextInt();
    String name = parser.nextString();
    String hash = parser.nextString();
    String description = parser.nextString();
    // Special handling of the title if it contained a tab: Always use the date
    // and resource type information from the end of the line
    String title = parser.nextString();
    Date changeDate;
    ResourceType resourceType;
    
    try {
      // A tab inside the title shifts later fields, so parsing the date throws
      // NumberFormatException or valueOf rejects the type; both are IllegalArgumentException and
      // lead to the fallback below.
      changeDate = parser.nextDate();
      String rt = parser.nextString();
      
      resourceType = ResourceType.valueOf(rt);
    } catch (IllegalArgumentException e) {
      
      // The title contained a tab character and now we need to parse from the
      // end ...
      int end = line.lastIndexOf(TAB);
      // Expects the line to end with "date TAB type TAB", so the final two tabs enclose the type.
      int rtIndex = line.lastIndexOf(TAB, end - 1);
      String rt = line.substring(rtIndex + 1, end);
      resourceType = ResourceType.valueOf(rt);

      int dateIndex = line.lastIndexOf(TAB, rtIndex - 1);
      String dt = line.substring(dateIndex + 1, rtIndex);
      changeDate = new Date(Long.parseLong(dt));
    }
    
    // For a project subfolder, the project folder becomes the base and the document is named by
    // its path relative to that project.
    FolderName base = mFolderName.isProjectSubfolder() ? mFolderName.getProjectFolder() : mFolderName;
    FolderName resourceRelativeFolder = mFolderName.isProjectSubfolder() ? mFolderName.getProjectRelativePath() : mFolderName;
    ResourceInfo ri = new ResourceInfo(documentId, base, new DocumentName(resourceRelativeFolder, name), title, description,
        resourceType, versionNumber, changeDate, hash);
    
    addResource(ri);
  }
  
  public abstract void addResource(ResourceInfo resourceInfo);
  
  private void readFolder(String line) {
    LineParser parser = new LineParser(line);
    String subfolder = parser.nextString();
    String hash = parser.nextString();
    
    // The subfolder name is appended to the folder being loaded.
    FolderInfo info = new FolderInfo(new FolderName(mFolderName, subfolder), hash);
    addFolder(info);
  }
  
  public abstract void addFolder(FolderInfo folderInfo);
}
