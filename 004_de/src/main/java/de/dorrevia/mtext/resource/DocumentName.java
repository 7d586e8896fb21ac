package de.dorrevia.mtext.resource;

/**
 * Class of object holding information about a specific document.
 * 
 */
public class DocumentName {
  public static final char MTEXT_MODEL_CHAR = '#';
  public static final char FIRST_ALLOWED_CHARACTER = 0x20;
  public static final char LAST_ALLOWED_CHARACTER = (char) (0x10000 - 1); 
  public static final int MAX_NAME_LENGTH = 128;
  
  public static enum ValidationResult {
    OK,
    INVALID_NULL,
    INVALID_EMPTY,
    INVALID_LENGTH,
    INVALID_CHARS
  }
  
  public static final String MTEXT_MODEL_CHAR_S = String.valueOf(MTEXT_MODEL_CHAR);
  
  public static final String PROJECT_DOCUMENT_NAME = ".project";
  
  /**
   * Folder where the document is located.
   */
  private final FolderName mFolderName;
  
  /**
   * Name of the document.
   */
  private final String mDocumentName;
  
  /**
   * Constructor.
   * 
   * @param folderName
   * @param documentName
   */
  public DocumentName(FolderName folderName, String documentName) {
    // Everything before the last backslash moves into the folder, e.g. "a\b\doc" adds subfolder
    // "a\b" and keeps name "doc".
    int idx = documentName.lastIndexOf('\\');
    if (idx > -1) {
      String subfolder = documentName.substring(0, idx);
      folderName = folderName.addSubFolder(subfolder);
      documentName = documentName.substring(idx + 1);
    }
    
    mFolderName = folderName;
    mDocumentName = documentName;
  }
  
  /**
   * @param fullPath
   * @throws InvalidFolderNameException
   */
  public DocumentName(String fullPath) throws InvalidFolderNameException {
    int idx = fullPath.lastIndexOf('\\');
    
    if (idx > -1) {
      // The folder part keeps its trailing backslash. Unlike fromPath, slashes are not converted
      // here.
      mFolderName = FolderName.fromPath(fullPath.substring(0, idx + 1));
      mDocumentName = fullPath.substring(idx + 1);
    } else {
      mFolderName = FolderName.EMPTY;
      mDocumentName = fullPath;
    }
  }
  
  /**
   * @return Folder name for the document
   */
  public String getFolder() {
    return isFolderNameSet() ? mFolderName.getName() : "";
  }
  
  /**
   * @return Full reference name of the folder where the document is located.
   */
  public FolderName getFolderName() {
    return mFolderName;
  }
  
  /**
   * Returns the name of the document (i.e. the file name without the path).
   * 
   * @return Document name
   */
  public String getName() {
    return mDocumentName;
  }
  
  /**
   * Returns the full name of the document. This is a combination of the folder name and the document
   * name with a backslash as a separator.
   * @return Full name of the document
   */
  public String getFullName() {
    return getFullName(false);
  }

  /**
   * Returns the full name of the document. This is a combination of the folder name and the document
   * name with a backslash as a separator.
   *
   * @param doubleSlash Flag, if mText requires that vfs path is separated by double slashes
   * @return Full name of the document
   */
  public String getFullName(boolean doubleSlash) {
    if (isFolderNameSet()) {
      String folderName = mFolderName.toMTextString(doubleSlash);
      
      if (folderName == null) {
        return mDocumentName;
      } else if (folderName.endsWith("\\")) {
        return folderName + mDocumentName;
      }
      
      return folderName + "\\" + mDocumentName;
    }
    
    return mDocumentName;
  }
  
  @Override
  public String toString() {
    return getFullName();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof lets subclasses compare equal. hashCode uses the same two fields.
    if (!(obj instanceof DocumentName))
      return false;
    final DocumentName other = (DocumentName) obj;
    if (mDocumentName == null) {
      if (other.mDocumentName != null)
        return false;
    } else if (!mDocumentName.equals(other.mDocumentName))
      return false;
    if (mFolderName == null) {
      if (other.mFolderName != null)
        return false;
    } else if (!mFolderName.equals(other.mFolderName))
      return false;
    return true;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mDocumentName == null) ? 0 : mDocumentName.hashCode());
    result = prime * result + ((mFolderName == null) ? 0 : mFolderName.hashCode());
    return result;
  }
  
  public boolean isModelName() {
    // Requires a non-empty name; charAt(0) throws otherwise.
    if (getName().charAt(0) == DocumentName.MTEXT_MODEL_CHAR) {
      return true;
    }
    return false;
  }
  
  /**
   * Tests if the given document name (the last name within the full reference name respectively)
   * consists only of allowed characters:
   * <ul>
   * <li>No backslash, slash, comma or semicolon allowed</li>
   * <li>Characters at an index >= 32 are allowed</li>
   * </ul>
   * Also empty names (or {@code null} references) are not allowed.
   * <p>
   * Names starting with the model token are accepted if they are longer than the token.
   * 
   * @param docName Document name to be tested
   * @return {@code true} if the document name doesn't contain any prohibited characters
   */
  public static boolean isDocNameMTextFriendly(String docName) {
    if (docName == null || docName.length() == 0) {
      return false;
    }
    
    // After a leading model char the rest is not checked, so "#a/b" is accepted; only "#" alone is
    // rejected.
    if (docName.charAt(0) == MTEXT_MODEL_CHAR) {
      if (docName.length() > 1) {
        return true;
      }
      return false;
    }
    
    for (int i = 0; i < docName.length(); i++) {
      char c = docName.charAt(i);
      if (!isMTextNameChar(c, i)) {
        return false;
      }
    }
    return true;
  }
  
  public static boolean isMTextNameChar(char c, int pos) {
    // '#' is allowed only at position 0, and backslash never.
    return isAllowedCharacter(false, pos == 0, c);
  }
  
  public static boolean isAllowedCharacter(boolean pathDelimiterAllowed, boolean modelTokenAllowed,
      char character) {
    // Slash, comma and semicolon are never allowed. Backslash is allowed only as a path delimiter,
    // '#' only where the model token is allowed, and characters below space never.
    switch (character) {
    case '/':
    case ',':
    case ';':
      return false;
    case '\\':
      if (!pathDelimiterAllowed) {
        return false;
      }
      break;
    default:
      if (character < FIRST_ALLOWED_CHARACTER || character > LAST_ALLOWED_CHARACTER) {
        return false;
      }
      if (character == '#' && !modelTokenAllowed) {
        return false;
      }
      break;
    }
    
    return true;
  }
  
  public boolean isNewDocumentName() {
    return false;
  }
  
  public static DocumentName fromResourceName(String path) throws InvalidFolderNameException {
    return fromPath(path);
  }
  
  public static DocumentName fromPath(String path) throws InvalidFolderNameException {
    // Slash and backslash are both accepted as separators.
    path = path.replace('/', '\\');
    int lastSeparatorIndex = path.lastIndexOf('\\');
    
    if (lastSeparatorIndex >= 0) {
      String prefix = "";
      int pathStart = 0;
      // A leading model char moves from the path onto the document name, e.g. "#\a\doc" gives
      // folder "\a" and name "#doc".
      if (path.startsWith(MTEXT_MODEL_CHAR_S)) {
        prefix = MTEXT_MODEL_CHAR_S;
        pathStart = MTEXT_MODEL_CHAR_S.length();
      }
      
      // Advance to the first character which is not a path separator
      int firstNonSeparator = 0;
      while (firstNonSeparator < path.length() && path.charAt(firstNonSeparator) == '\\') {
        firstNonSeparator++;
      }
      
      // When every separator before the last one is leading, they are kept so the folder is root,
      // not empty: "\doc" gives folder "\" and name "doc".
      int pathLength = lastSeparatorIndex;
      if (firstNonSeparator > lastSeparatorIndex) {
        pathLength = lastSeparatorIndex + 1;
      }
      
      String folderPath = path.substring(pathStart, pathLength);
      
      if (folderPath.length() == 0) {
        // Folder part is only the separator character, so interpret as root path
        folderPath = "\\";
      }
      return new DocumentName(FolderName.fromPath(folderPath),
          prefix + path.substring(lastSeparatorIndex + 1));
    } else {
      return new DocumentName(FolderName.EMPTY, path);
    }
  }
  
  public String toReference() {
    return toReference(false, false);
  }
  
  public String toReference(boolean doubleSlash, boolean removeFragments) {
    return toReference(doubleSlash, removeFragments, false);
  }
  
  public String toReference(boolean doubleSlash, boolean removeFragments, boolean isTonicName) {
    StringBuffer result = new StringBuffer();
    
    String name = getName();
    // The model char goes before the folder rather than before the name. A tonic name keeps it
    // inside the name.
    if (name.startsWith("#") && !isTonicName) {
      name = name.substring(1);
      result.append('#');
    }
    
    if (isFolderNameSet()) {
      String folderName;
      if (removeFragments) {
        // Rebuilds the folder from only the project name and the project-relative path.
        FolderName fn = FolderName.fromProjectName(mFolderName.getProjectName(), true);
        String subFolders = mFolderName.getProjectRelativePath().getName();
        if (!subFolders.isEmpty()) {
          fn = fn.addSubFolder(subFolders);
        }
        folderName = fn.toMTextString(doubleSlash);
      } else {
        folderName = mFolderName.toMTextString(doubleSlash);
      }
      result.append(folderName);
      
      // Root already ends in the separator, so none is added.
      if (!"\\".equals(folderName)) {
        result.append("\\");
      }
    }
    
    result.append(name);
    
    return result.toString();
  }
  
  private boolean isFolderNameSet() {
    // Null, unknown and empty folders all count as no folder.
    if (mFolderName == null || FolderName.UNKNOWN_FOLDER_NAME.equals(mFolderName) || FolderName.EMPTY.equals(mFolderName)) {
      return false;
    }
    return true;
  }
  
  public boolean isAbsolute() {
    if (isFolderNameSet() && mFolderName.isAbsolute()) {
      return true;
    }
    return false;
  }
  
  /**
   * Stricter than isDocNameMTextFriendly: '#' is rejected at every position and at most 128 chars
   * are allowed. Checks run in the order null, empty, length, characters.
   */
  public static ValidationResult validate(String name) {
    if (name == null) {
      return ValidationResult.INVALID_NULL;
    }
    
    int len = name.length();
    
    if (len == 0) {
      return ValidationResult.INVALID_EMPTY;
    }
    
    if (len > MAX_NAME_LENGTH) {
      return ValidationResult.INVALID_LENGTH;
    }
    
    for (int i = 0; i < len; i++) {
      if (!isAllowedCharacter(false, false, name.charAt(i))) {
        return ValidationResult.INVALID_CHARS;
      }
    }
    
    return ValidationResult.OK;
  }
}
