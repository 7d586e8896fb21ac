/*
 * Represents a document as a folder plus a plain name and converts between that pair and
 * backslash-separated path strings. The constructors and fromPath split a path at its last
 * backslash, and fromPath first turns forward slashes into backslashes. getFullName and
 * toReference join the parts back, treating a null, unknown or empty folder as absent. Static
 * helpers check single characters and whole names against the naming rules, and equality covers
 * both folder and name.
 */
package de.dorrevia.mtext.resource;

public class DocumentName
{
  public static final char MTEXT_MODEL_CHAR = '#';

  public static final char FIRST_ALLOWED_CHARACTER = ' ';

  /**
   * Equals the largest char value, so only the lower bound can reject a character.
   */
  public static final char LAST_ALLOWED_CHARACTER = 0xffff;

  public static final int MAX_NAME_LENGTH = 128; // maximum characters for Resource/Folder names

  public static final String MTEXT_MODEL_CHAR_S = "#";

  public static final String PROJECT_DOCUMENT_NAME = ".project";

  private final FolderName mFolderName;

  private final String mDocumentName;

  /**
   * A name holding backslashes is split at the last one: for a\b\doc the folder becomes
   * folderName.addSubFolder("a\b") and the name becomes doc.
   */
  public DocumentName(FolderName folderName, String documentName)
  {
    int idx = documentName.lastIndexOf('\\');
    if (idx > -1)
    {
      String subfolder = documentName.substring(0, idx);
      folderName = folderName.addSubFolder(subfolder);
      documentName = documentName.substring(idx + 1);
    }
    mFolderName = folderName;
    mDocumentName = documentName;
  }

  public DocumentName(String fullPath)
  throws InvalidFolderNameException
  {
    int idx = fullPath.lastIndexOf('\\');
    if (idx > -1)
    {
      // The folder part keeps its trailing backslash; with no backslash the folder is EMPTY and
      // the whole path is the name.
      mFolderName = FolderName.fromPath(fullPath.substring(0, idx + 1));
      mDocumentName = fullPath.substring(idx + 1);
    }
    else
    {
      mFolderName = FolderName.EMPTY;
      mDocumentName = fullPath;
    }
  }

  public String getFolder()
  {
    return isFolderNameSet() ? mFolderName.getName() : "";
  }
  
  public FolderName getFolderName()
  {
	  return mFolderName;
  }

  public String getName()
  {
    return mDocumentName;
  }

  /**
   * <p>returns the full path and document name without double-slashes</p>
   */
  public String getFullName()
  {
    return getFullName(false);
  }

  /**
   * <p>returns the full path and document name</p>
   */
  public String getFullName(boolean doubleSlash)
  {
    // Joins folder and name with one backslash, leaving it out when the folder string already ends
    // in one; a null folder string or an unset folder gives the bare name.
    if (isFolderNameSet())
    {
      String folderName = mFolderName.toMTextString(doubleSlash);
      if (folderName == null)
        return mDocumentName;
      if (folderName.endsWith("\\"))
        return folderName + mDocumentName;
      return folderName + "\\" + mDocumentName;
    }
    return mDocumentName;
  }

  @Override
  public String toString()
  {
    return getFullName();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof DocumentName))
      return false;
    DocumentName other = (DocumentName) obj;
    if (mDocumentName == null)
    {
      if (other.mDocumentName != null)
        return false;
    }
    else if (!mDocumentName.equals(other.mDocumentName))
      return false;
    if (mFolderName == null)
    {
      if (other.mFolderName != null)
        return false;
    }
    else if (!mFolderName.equals(other.mFolderName))
      return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (mDocumentName == null ? 0 : mDocumentName.hashCode());
    result = prime * result + (mFolderName == null ? 0 : mFolderName.hashCode());
    return result;
  }

  public boolean isModelName()
  {
    // Throws StringIndexOutOfBoundsException for an empty name.
    return getName().charAt(0) == MTEXT_MODEL_CHAR;
  }

  /**
   * A leading # accepts any name longer than one character without checking the rest; otherwise
   * every character must pass isMTextNameChar, which allows # only at position 0, so inside this
   * loop # is rejected everywhere.
   */
  public static boolean isDocNameMTextFriendly(String docName)
  {
    if (docName == null || docName.length() == 0)
      return false;
    if (docName.charAt(0) == MTEXT_MODEL_CHAR)
      return (docName.length() > 1);
    for (int i = 0; i < docName.length(); i++)
    {
      char c = docName.charAt(i);
      if (!isMTextNameChar(c, i))
        return false;
    }
    return true;
  }

  public static boolean isMTextNameChar(char c, int pos)
  {
    return isAllowedCharacter(false, pos == 0, c);
  }

  /**
   * Slash, semicolon and comma are always rejected, backslash passes only when path delimiters are
   * allowed, characters below space fail, and # needs modelTokenAllowed.
   */
  public static boolean isAllowedCharacter(boolean pathDelimiterAllowed,
                                           boolean modelTokenAllowed, char character)
  {
    switch (character)
    {
      case '/':
      case ';':
      case ',':
        return false;
      case '\\':
        if (!pathDelimiterAllowed)
          return false;
        break;

      default:
        if (character < FIRST_ALLOWED_CHARACTER || character > LAST_ALLOWED_CHARACTER)
          return false;
        if (character == MTEXT_MODEL_CHAR && !modelTokenAllowed)
          return false;
    }
    return true;
  }

  public boolean isNewDocumentName()  
  {
    // Always false here; subclasses can override it.
    return false;
  }

  public static DocumentName fromResourceName(String path)
  throws InvalidFolderNameException
  {
    return fromPath(path);
  }

  public static DocumentName fromPath(String path)
  throws InvalidFolderNameException
  {
    // Forward slashes are normalised first, so a/doc and a\doc give the same result.
    path = path.replace('/', '\\');
    int lastSeparatorIndex = path.lastIndexOf('\\');
    if (lastSeparatorIndex >= 0)
    {
      String prefix = "";
      int pathStart = 0;
      // A leading # moves from the path to the document name: #\a\doc yields folder \a and name
      // #doc.
      if (path.startsWith("#"))
      {
        prefix = "#";
        ++pathStart;
      }
      // Counts leading backslashes; a # prefix is not a backslash, so it makes this count zero.
      int firstNonSeparator = 0;
      while (firstNonSeparator < path.length() && path.charAt(firstNonSeparator) == '\\')
        ++firstNonSeparator;

      // Example: in \doc the last separator is at 0 and one separator leads, so the length grows
      // to 1 and the folder is \; for \a\doc the folder is \a.
      int pathLength = lastSeparatorIndex;
      if (firstNonSeparator > lastSeparatorIndex)
        ++pathLength; // only leading separators: keep the root separator in the folder path

      String folderPath = path.substring(pathStart, pathLength);
      // Happens for #\doc, where the substring from 1 to 1 is empty, so the root is used instead.
      if (folderPath.length() == 0)
        folderPath = "\\";

      return new DocumentName(FolderName.fromPath(folderPath), prefix + path.substring(lastSeparatorIndex + 1));
    }
    else
      return new DocumentName(FolderName.EMPTY, path);
  }

  public String toReference()
  {
    return toReference(false, false);
  }

  public String toReference(boolean doubleSlash, boolean removeFragments)
  {
    return toReference(doubleSlash, removeFragments, false);
  }

  /**
   * A leading # is moved in front of the folder part unless isTonicName keeps it in the name. With
   * removeFragments the folder is rebuilt from the project name plus the project-relative
   * subfolders instead of using the stored folder string.
   */
  public String toReference(boolean doubleSlash, boolean removeFragments, boolean isTonicName)
  {
    StringBuffer result = new StringBuffer();
    String name = getName();
    if (name.startsWith(MTEXT_MODEL_CHAR_S) && !isTonicName)
    {
      name = name.substring(1);
      result.append(MTEXT_MODEL_CHAR);
    }

    if (isFolderNameSet())
    {
      String folderName;
      if (removeFragments)
      {
        FolderName fn = FolderName.fromProjectName(mFolderName.getProjectName(), true);

        String subFolders = mFolderName.getProjectRelativePath().getName();
        if (!subFolders.isEmpty())
          fn = fn.addSubFolder(subFolders);

        folderName = fn.toMTextString(doubleSlash);
      }
      else
        folderName = mFolderName.toMTextString(doubleSlash);

      result.append(folderName);
      // No separator follows a folder string that is exactly one backslash, so a root folder does
      // not produce a doubled one.
      if (!"\\".equals(folderName))
        result.append("\\");
    }

    result.append(name);
    return result.toString();
  }

  private boolean isFolderNameSet()
  {
    // Null, the unknown folder and the empty folder all count as no folder.
    return mFolderName != null && !FolderName.UNKNOWN_FOLDER_NAME.equals(mFolderName)
        && !FolderName.EMPTY.equals(mFolderName);
  }

  public boolean isAbsolute()
  {
    // False whenever the folder is unset.
    return isFolderNameSet() && mFolderName.isAbsolute();
  }

  public enum ValidationResult
  {
    OK,
    INVALID_NULL,
    INVALID_EMPTY,
    INVALID_LENGTH,
    INVALID_CHARS
  };

  /**
   * Checks in order for null, empty, more than 128 characters, then each character with neither
   * backslash nor # allowed, and returns the first failure. So #model yields INVALID_CHARS, and a
   * 129-character name yields INVALID_LENGTH even if it also has bad characters.
   */
  public static ValidationResult validate(String name)
  {
    if (name == null)
      return ValidationResult.INVALID_NULL;
    final int len = name.length();
    if (len == 0)
      return ValidationResult.INVALID_EMPTY;
    if (len > DocumentName.MAX_NAME_LENGTH)
      return ValidationResult.INVALID_LENGTH;
    for (int i = 0; i < len; i++)
      if (!DocumentName.isAllowedCharacter(false, false, name.charAt(i)))
        return ValidationResult.INVALID_CHARS;
    return ValidationResult.OK;
  }

}
