/*
 * Represents a folder path whose segments are separated by backslashes, checked when it is built,
 * that can carry a list of project fragments. The public constructors all pass through the
 * protected two-argument constructor, which strips one trailing delimiter and runs validatePath.
 * Names whose first segment is library are project folders. A fragment-qualified project segment
 * such as p[a,b] is split into a base name plus a fragment list by fromProjectName and
 * resolveFragmentName, and getProjectFragmentName puts it back together. Most path queries work on
 * the segments that split returns, which drops empty segments, so the library checks ignore
 * whether a name is absolute. The name is final, but the fragment list is set after construction
 * and can be the same list object in several instances.
 */
package de.dorrevia.mtext.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FolderName
{
  /**
   * Outcome of validatePath. NOERROR is the only value isPathValid accepts, and the checks stop at
   * the first problem found.
   */
  public enum PathValidationError
  {
    NOERROR,
    NULL_VALUE,
    RELATIVE_PATH_NOT_ALLOWED,
    EMPTY_FOLDER_NAME,
    FOLDER_NAME_TOO_LONG,
    UNSUPPORTED_CHARACTERS
  }
  
  /**
   * Brackets that mark a fragment list in a project name, as in p[a,b]. isProjectFragment,
   * removeProjectFragment and ProjectFragmentUtils all read them.
   */
  public static char LEFT_FRAGMENT_BRACKET = '[';
  public static char RIGHT_FRAGMENT_BRACKET = ']';

  /**
   * Validated path text, with one trailing delimiter removed unless it is the root \ alone. It may
   * be empty for a relative name.
   */
  private final String mName;
  public static final String MTEXTCS_PATH_DELIMITER_STRING = "\\";
  public static final char MTEXTCS_PATH_DELIMITER_CHAR = '\\';
  /**
   * validatePath rejects any character below this bound, which excludes control characters such as
   * tab and newline.
   */
  public static final char FIRST_ALLOWED_CHARACTER = 32;
  public static final char LAST_ALLOWED_CHARACTER = 65535;
  public static final String LIB_NAME_STRING = "library";
  public static final String LIB_FOLDER_NAME_STRING = "\\" + LIB_NAME_STRING;
  /**
   * Limit for a single segment, which validatePath counts in UTF-8 bytes rather than chars. 128
   * ASCII letters pass, but 43 three-byte characters (129 bytes) fail.
   */
  public static final int FOLDER_NAME_MAX_LENGTH = 128;
  protected static final int FOLDER_NAME_MIN_LENGTH = 1;
  public static FolderName LIB_FOLDER_NAME = new FolderName(LIB_FOLDER_NAME_STRING);
  private static String UNKNOWN_FOLDER_NAME_STRING = "\\Unknown";
  public static FolderName UNKNOWN_FOLDER_NAME = new FolderName(UNKNOWN_FOLDER_NAME_STRING);
  /**
   * Built through fromPath, which allows relative names, so the empty string is accepted here
   * although the public one-argument constructor would refuse it.
   */
  public static FolderName EMPTY = fromPath("");
  public static final String EMBEDDED_NAME_STRING = "embedded";
  public static final String EMBEDDED_FOLDER_NAME_STRING = "\\" + EMBEDDED_NAME_STRING;
  public static FolderName EMBEDDED_FOLDER_NAME = new FolderName(EMBEDDED_FOLDER_NAME_STRING);
  public static final String SYSTEM_FOLDER_NAME = "kwsystem";
  private static final String SYSTEM_FOLDER_NAME_PATH = "\\" + SYSTEM_FOLDER_NAME;
  public static FolderName SYSTEM_FOLDER = new FolderName(SYSTEM_FOLDER_NAME_PATH);
  private static final String FAVOURITES_ROOT_FOLDER_NAME = "favourites";
  /**
   * Static fields are assigned in declaration order, so SYSTEM_FOLDER must stay above this line;
   * placed earlier, the constructor would call getName on a null. The result is
   * \kwsystem\favourites.
   */
  public static FolderName FAVOURITES_ROOT_FOLDER = new FolderName(SYSTEM_FOLDER, FAVOURITES_ROOT_FOLDER_NAME);
  public static FolderName PREFERENCES_ROOT_FOLDER = new FolderName(SYSTEM_FOLDER, "preferences");
  public static final String FAVOURITES_GROUP_SUBFOLDER_NAME = "Group";
  public static final String FAVOURITES_PERSONAL_SUBFOLDER_NAME = "Personal";
  /**
   * Same ordering rule: these need FAVOURITES_ROOT_FOLDER first, and give
   * \kwsystem\favourites\Personal and \kwsystem\favourites\Group.
   */
  public static FolderName FAVOURITES_PERSONAL_FOLDER = new FolderName(FAVOURITES_ROOT_FOLDER, FAVOURITES_PERSONAL_SUBFOLDER_NAME);
  public static FolderName FAVOURITES_GROUP_FOLDER = new FolderName(FAVOURITES_ROOT_FOLDER, FAVOURITES_GROUP_SUBFOLDER_NAME);
  /**
   * Null and an empty list both mean no fragments, and equals, hashCode and hasFragments treat
   * them alike. The list is assigned by setProjectFragments or the copy constructor, so it may be
   * the same object that another instance holds.
   */
  private List<String> mProjectFragments;

  /**
   * Accepts only absolute names, because allowRelative is false. A trailing delimiter is dropped,
   * so \a\ is stored as \a.
   */
  public FolderName(final String folder) throws InvalidFolderNameException
  {
    this(folder, false);
  }

  /**
   * Joins the parts with concatFolders before validation, so ("\a", "b") and ("\a\", "\b") both
   * give \a\b. The result must still be absolute.
   */
  public FolderName(final String folder, final String subfolder) throws InvalidFolderNameException
  {
    this(concatFolders(folder, subfolder), false);
  }

  /**
   * Builds the same join from an existing name. The new instance has no fragments, even if folder
   * has some.
   */
  public FolderName(final FolderName folder, final String subfolder) throws InvalidFolderNameException
  {
    this(concatFolders(folder.getName(), subfolder), false);
  }

  /**
   * Joins two parts with exactly one delimiter between them, and an empty part yields the other
   * part unchanged. One leading delimiter on subfolder is dropped. A subfolder that starts with
   * two delimiters, or with \library (so \libraryX too), is refused as absolute. A null part
   * throws NullPointerException from length().
   */
  private static String concatFolders(final String folder, String subfolder) throws InvalidFolderNameException
  {
    if (subfolder.length() == 0) {
      return folder;
    }
    if (folder.length() == 0) {
      return subfolder;
    }
    StringBuilder result = new StringBuilder(folder);
    // Avoids a doubled delimiter when folder already ends with one, for example the root \.
    if (!folder.endsWith(MTEXTCS_PATH_DELIMITER_STRING)) {
      result.append(MTEXTCS_PATH_DELIMITER_STRING);
    }
    if (subfolder.startsWith(MTEXTCS_PATH_DELIMITER_STRING)) {
      if (subfolder.startsWith(LIB_FOLDER_NAME_STRING)) {
        throw new InvalidFolderNameException("Subfolder name must not be an absolute path (" + subfolder + ")");
      }
      subfolder = subfolder.substring(1);
      if (subfolder.startsWith(MTEXTCS_PATH_DELIMITER_STRING)) {
        throw new InvalidFolderNameException("Subfolder name must not be an absolute path (" + MTEXTCS_PATH_DELIMITER_STRING + subfolder + ")");
      }
    }
    result.append(subfolder);
    return result.toString();
  }

  /**
   * Strips a single trailing delimiter, except for the root, and then validates. allowRelative
   * lets the factory methods build relative and empty names that the public constructors refuse.
   */
  protected FolderName(String folder, final boolean allowRelative) throws InvalidFolderNameException
  {
    if (folder.endsWith(MTEXTCS_PATH_DELIMITER_STRING) && (folder.length() != 1)) {
      folder = folder.substring(0, folder.length() - 1);
    }
    if (FolderName.isPathValid(folder, allowRelative)) {
      mName = folder;
    } else {
      throw new InvalidFolderNameException("'" + folder + "' is not valid folder path.");
    }
  }
  
  /**
   * Copies the name. The fragment list is duplicated into a new ArrayList only when copyFragments
   * is true; otherwise the copy has no fragments. copy, getWithFragments and getWithoutFragments
   * use this constructor.
   */
  private FolderName(FolderName copy, boolean copyFragments)
  {
    this.mName = copy.mName;
    if (copyFragments && (copy.mProjectFragments != null)) {
      this.mProjectFragments = new ArrayList<>(copy.mProjectFragments);
    }
  }

  public static boolean isPathValid(final String path, final boolean allowRelative)
  {
    return PathValidationError.NOERROR.equals(validatePath(path, allowRelative));
  }
  
  /**
   * Empty input is fine only when relative names are allowed, and a leading delimiter marks an
   * absolute name and is skipped. Each delimiter closes a segment that must be non-empty and
   * within the byte limit, and the last segment is checked after the loop. The root \ alone passes
   * because the loop never runs.
   */
  public static PathValidationError validatePath(final String path, final boolean allowRelative)
  {
    if (path == null) {
      return PathValidationError.NULL_VALUE;
    }
    int length = path.length();
    if (length == 0) {
      return allowRelative ? PathValidationError.NOERROR : PathValidationError.RELATIVE_PATH_NOT_ALLOWED;
    }
    int startIndex;
    if (path.charAt(0) != MTEXTCS_PATH_DELIMITER_CHAR) {
      if (!allowRelative) {
        return PathValidationError.RELATIVE_PATH_NOT_ALLOWED;
      } else {
        startIndex = 0;
      }
    } else {
      startIndex = 1;
    }
    // Size of the current segment in UTF-8 bytes: one for ASCII, two below 2048, three for other
    // BMP chars, and two per surrogate, so a pair adds four. For é followed by a CJK ideograph the
    // counter reaches 2 + 3 = 5.
    int counter = 0;
    for (int index = startIndex; index < length; index++) {
      char character = path.charAt(index);
      if (character == MTEXTCS_PATH_DELIMITER_CHAR) {
        // Two adjacent delimiters, as in \a\\b, give an empty segment here. A trailing delimiter
        // is not caught, because the loop ends before another delimiter is seen.
        if (counter < FOLDER_NAME_MIN_LENGTH) {
          return PathValidationError.EMPTY_FOLDER_NAME;
        }
        // at the moment a byte is really counted here
        if (counter > FOLDER_NAME_MAX_LENGTH) {
          return PathValidationError.FOLDER_NAME_TOO_LONG;
        }
        counter = 0;
      } else if (character < 128) {
        counter++;
      } else if (character < 2048) {
          counter += 2;
      } else if (Character.isSurrogate(character)) {
          counter += 2;
      } else if (character < 65536) {
          counter += 3;
      } else {
        counter += 4;
      }
      if ((character < FIRST_ALLOWED_CHARACTER) || (character > LAST_ALLOWED_CHARACTER)) {
        return PathValidationError.UNSUPPORTED_CHARACTERS;
      }
    }
    
    // at the moment a byte is really counted here
    if (counter > FOLDER_NAME_MAX_LENGTH) {
      return PathValidationError.FOLDER_NAME_TOO_LONG;
    }
    
    return PathValidationError.NOERROR;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * Compares the name and the fragment list, with a null list and an empty list counted as the
   * same. Because getClass must match exactly, a subclass instance never equals a plain
   * FolderName.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FolderName other = (FolderName)obj;
    if (mName == null) {
      if (other.mName != null) {
        return false;
      }
    } else if (!mName.equals(other.mName)) {
      return false;
    }
    if ((mProjectFragments != null) && !mProjectFragments.isEmpty()) {
      if (!mProjectFragments.equals(other.mProjectFragments)) {
        return false;
      }
    } else if ((other.mProjectFragments != null) && !other.mProjectFragments.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Mirrors equals: a null or empty fragment list contributes 0, so equal objects get equal
   * hashes.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = (prime * result) + ((mName == null) ? 0 : mName.hashCode());
    result = (prime * result) + (((mProjectFragments != null) && !mProjectFragments.isEmpty()) ? mProjectFragments.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    return mName;
  }

  /**
   * Returns the segments without delimiters: \library\p gives [library, p], and the root or the
   * empty name gives an empty array.
   */
  public String[] getPathElements()
  {
    return FolderName.getDirectoriesList(mName);
  }

  /**
   * Static form of getPathElements for raw path text. A null path yields an empty array.
   */
  public static String[] getDirectoriesList(final String folderPath)
  {
    return FolderName.split(folderPath, MTEXTCS_PATH_DELIMITER_CHAR);
  }

  // TODO: better use default Java implementation
  private static String[] split(final String value, final char separator)
  {
    if (value == null) {
      return new String[0];
    }
    // The first pass counts non-empty tokens to size the array, and the second pass fills it.
    // Empty tokens before, between or after separators are dropped, so \a\\b\ yields [a, b].
    int prev = 0;
    int count = 0;
    int length = value.length();
    for (int i = 0; i < length; i++) {
      if (value.charAt(i) == separator) {
        if (prev < i) {
          count++;
        }
        prev = i + 1;
      }
    }
    // Counts a final token that has no separator after it.
    if (value.length() > prev) {
      count++;
    }
    String[] result = new String[count];
    prev = 0;
    count = 0;
    for (int i = 0; i < length; i++) {
      if (value.charAt(i) == separator) {
        if (prev < i) {
          result[count] = value.substring(prev, i);
          count++;
        }
        prev = i + 1;
      }
    }
    if (value.length() > prev) {
      result[count] = value.substring(prev);
    }
    return result;
  }

  /**
   * Returns the text after the last delimiter: \a\b gives b, the root \ gives an empty string, and
   * a name with no delimiter is returned whole.
   */
  public String getLastPathElement()
  {
    int idx = mName.lastIndexOf(MTEXTCS_PATH_DELIMITER_CHAR);
    if (idx > -1) {
      if (idx + 1 < mName.length()) {
        return mName.substring(idx + 1);
      }
      return "";
    }
    return mName;
  }
  
  public FolderName getParentName()
  {
    // The root has no parent. For an absolute name with no delimiter after position 0, the parent
    // is the root, and for a one-segment relative name it is the empty name.
    if (mName.equals(MTEXTCS_PATH_DELIMITER_STRING)) {
      return null;
    }
    int idx = mName.lastIndexOf(MTEXTCS_PATH_DELIMITER_CHAR);
    try {
      // A delimiter after position 0 cuts the name there and keeps its absoluteness: \a\b gives
      // \a, and a\b gives a.
      if (idx > 0) {
        return new FolderName(mName.substring(0, idx), true);
      } else if ((idx < 0) && (mName.length() > 0)) {
        return EMPTY;
      } else {
        // Reached for a delimiter at position 0, and also for the empty name, whose parent is
        // therefore the root.
        return new FolderName(MTEXTCS_PATH_DELIMITER_STRING);
      }
    } catch (InvalidFolderNameException e) {
      // If the parent text fails validation, the result is null, the same as for the root.
      return null;
    }
  }

  public String getFirstPathElement()
  {
    return getPathElement(0, mName);
  }

  /**
   * Makes an absolute one-segment name from the first segment: \library\p\x gives \library, and a
   * relative a\b gives \a. An empty first segment gives the root. If the built name is invalid,
   * this instance is returned.
   */
  public FolderName getFirstPathNode()
  {
    try {
      return new FolderName(MTEXTCS_PATH_DELIMITER_STRING + getPathElement(0, mName));
    } catch (InvalidFolderNameException e) {
      return this;
    }
  }

  /**
   * Returns the segment at a zero-based index, skipping empty segments as split does, or an empty
   * string when there are fewer segments. For \kwsystem\favourites, index 1 gives favourites.
   */
  private static String getPathElement(final int index, final String name)
  {
    int from = 0;
    int found = -1;
    for (int i = 0; i < name.length(); i++) {
      if (name.charAt(i) == MTEXTCS_PATH_DELIMITER_CHAR) {
        if (i > from) {
          found++;
          if (found == index) {
            return name.substring(from, i);
          }
          from = i + 1;
        } else {
          from = i + 1;
        }
      }
    }
    // Counts the text after the last delimiter as one more segment, even when that text is empty.
    found++;
    if (found == index) {
      return name.substring(from);
    }
    return "";
  }

  public boolean isAbsolute()
  {
    return mName.startsWith(MTEXTCS_PATH_DELIMITER_STRING);
  }

  public boolean isRelative()
  {
    return !isAbsolute();
  }

  /**
   * Appends a segment with concatFolders and allows a relative result, so relative bases work too.
   * The new name carries no fragments.
   */
  public FolderName addSubFolder(final String subFolderName) throws InvalidFolderNameException
  {
    return new FolderName(concatFolders(mName, subFolderName), true);
  }

  /**
   * Builds \library\ followed by projectName. concatFolders refuses a projectName that begins with
   * \library.
   */
  public static FolderName fromProjectName(final String projectName) throws InvalidFolderNameException
  {
    return LIB_FOLDER_NAME.addSubFolder(projectName);
  }
  
  /**
   * Expands the short forms before validation: ~\x becomes \embedded\x, ~ alone becomes \embedded,
   * and \\p\x becomes \library\p\x by replacing its first delimiter. Relative names are allowed.
   */
  public static FolderName fromPath(String path) throws InvalidFolderNameException
  {
    if (path.startsWith(EMBEDDED_MARK) || path.equals("~")) {
      // -> embedded
      path = EMBEDDED_FOLDER_NAME_STRING + path.substring(1);
    } else if (path.startsWith(DOUBLE_SLASH)) {
      path = LIB_FOLDER_NAME_STRING + path.substring(1);
    }
    return new FolderName(path, true);
  }
  
  public static FolderName fromResourcePath(final String path) throws InvalidFolderNameException
  {
    return fromPath(path);
  }

  /**
   * An absolute argument is returned as is. Otherwise it is appended to this absolute name and its
   * . and .. segments are collapsed: \a\b with ..\c gives \a\b\..\c, which canonicalize turns into
   * \a\c.
   */
  public FolderName resolve(final FolderName folderName) throws InvalidFolderNameException
  {
    if (folderName.isAbsolute()) {
      return folderName;
    }
    if (isRelative()) {
      throw new IllegalStateException("Cannot resolve \"" + folderName + "\" against relative folder name \"" + toString() + "\".");
    }
    // The two-argument constructor rejects relative results, which is fine because this name was
    // just checked to be absolute.
    FolderName result = new FolderName(getName(), folderName.getName());
    return result.canonicalize();
  }

  /**
   * Rebuilds the name only when a . or .. segment occurs; otherwise it returns this instance.
   * charAt(0) is safe because split never returns empty segments. If everything collapses on an
   * absolute name, the root is returned, since fromPathElements of no elements would give the
   * empty name.
   */
  private FolderName canonicalize() throws InvalidFolderNameException
  {
    String[] segments = getPathElements();
    for (String segment : segments) {
      if ((segment.charAt(0) == '.') && (segment.equals("..") || segment.equals("."))) {
        String[] collapsed = collapseParentReferences(segments);
        if ((collapsed.length == 0) && isAbsolute()) {
          return new FolderName(MTEXTCS_PATH_DELIMITER_STRING);
        }
        return FolderName.fromPathElements(collapsed);
      }
    }
    return this;
  }

  private static FolderName fromPathElements(String[] pathElements) throws InvalidFolderNameException
  {
    return fromPathElements(pathElements, 0, pathElements.length);
  }
  
  /**
   * Joins elements from index from up to, but not including, to, skipping empty ones. A leading
   * delimiter is added only when element 0 is included, so [library, p, x, y] from 2 gives the
   * relative x\y. When to is below the array length, a trailing delimiter is appended, and the
   * constructor then strips it.
   */
  public static FolderName fromPathElements(String[] pathElements, int from, int to) throws InvalidFolderNameException
  {
    StringBuilder name = new StringBuilder();
    for (int i = from; i < to; i++) {
      String element = pathElements[i];
      if (element.length() > 0) {
        if (i == 0) {
          name.append(MTEXTCS_PATH_DELIMITER_STRING);
        }
        name.append(element);
        if (i < pathElements.length - 1) {
          name.append(MTEXTCS_PATH_DELIMITER_STRING);
        }
      }
    }
    return new FolderName(name.toString(), true);
  }

  /**
   * Works as a stack: a normal segment is pushed, .. pops the previous one, and . is dropped
   * unless it is the only segment. An absolute name drops a .. that would climb above the root,
   * while a relative name keeps it, and a .. on top of the stack stays, so ..\.. survives. On an
   * absolute name, [a, .., .., b] gives [b]. If nothing was dropped, the input array itself is
   * returned.
   */
  private String[] collapseParentReferences(String[] segments)
  {
    int segmentCount = segments.length;
    String[] stack = new String[segmentCount];
    int stackPointer = 0;
    for (int i = 0; i < segmentCount; i++) {
      String segment = segments[i];
      if (segment.equals("..")) {
        if (stackPointer == 0) {
          // relative path, cannot collapse
          if (!isAbsolute()) {
            stack[stackPointer++] = segment;
          }
        } else {
          if ("..".equals(stack[stackPointer - 1])) {
            stack[stackPointer++] = "..";
          } else {
            stackPointer--;
          }
        }
      } else if (segment.equals(".") && segmentCount != 1) {
        // no-op
      } else {
        stack[stackPointer++] = segment;
      }
    }
    if (stackPointer == segmentCount) {
      return segments;
    }
    String[] newSegments = new String[stackPointer];
    System.arraycopy(stack, 0, newSegments, 0, stackPointer);
    return newSegments;
  }
  
  /**
   * Matches exactly one segment, library. Absoluteness is not checked, so the relative name
   * library matches too.
   */
  public boolean isLibraryRootFolder()
  {
    String[] elements = getPathElements();
    if ((elements.length == 1) && elements[0].equals(LIB_NAME_STRING)) {
      return true;
    }
    return false;
  }

  public boolean isProjectFolder()
  {
    String[] elements = getPathElements();
    if ((elements.length == 2) && elements[0].equals(LIB_NAME_STRING)) {
      return true;
    }
    return false;
  }

  /**
   * True for two or more segments under library, so the project folder itself counts.
   */
  public boolean isProjectSubfolder()
  {
    String[] elements = getPathElements();
    if ((elements.length >= 2) && elements[0].equals(LIB_NAME_STRING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Takes the fragment list out of the project segment: \library\p[a,b]\x becomes \library\p\x
   * with fragments [a, b]. addSubFolder drops fragments, so the base folder's list is attached
   * again, and both names share that list object. Names without such a segment are returned
   * unchanged.
   */
  public FolderName resolveFragmentName()
  {
    String[] elements = getPathElements();
    if ((elements.length >= 2) && elements[0].equals(LIB_NAME_STRING) && isProjectFragment(elements[1])) {
      FolderName baseFolder = FolderName.fromProjectName(elements[1], true);
      if (elements.length > 2) {
        FolderName subfolder = FolderName.fromPathElements(elements, 2, elements.length);
        return baseFolder.addSubFolder(subfolder.getName()).getWithFragments(baseFolder.getProjectFragments());
      }
      return baseFolder;
    }
    return this;
  }

  /**
   * True for one or more segments under library, including \library itself.
   */
  public boolean isLibrarySubfolder()
  {
    String[] elements = getPathElements();
    if ((elements.length >= 1) && elements[0].equals(LIB_NAME_STRING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Requires an exact match segment by segment. Leading delimiters are ignored, so \a\b and a\b
   * match the same array.
   */
  public boolean isFolderPath(String[] path)
  {
    String[] elements = getPathElements();
    if (elements.length != path.length) {
      return false;
    }
    for (int i = 0; i < path.length; i++) {
      if (!elements[i].equals(path[i])) {
        return false;
      }
    }
    return true;
  }
  
  public boolean isFolderPath(FolderName folder)
  {
    return isFolderPath(folder.getPathElements());
  }
  
  /**
   * True when this name's segments begin with path's segments, including an equal path. An empty
   * path array matches any name.
   */
  public boolean isSubfolderPath(String[] path)
  {
    String[] elements = getPathElements();
    if (elements.length < path.length) {
      return false;
    }
    for (int i = 0; i < path.length; i++) {
      if (!elements[i].equals(path[i])) {
        return false;
      }
    }
    return true;
  }
  
  public boolean isSubfolderPath(FolderName folder)
  {
    return isSubfolderPath(folder.getPathElements());
  }
  
  /**
   * Unlike the library checks, this one requires an absolute name whose first segment is embedded.
   */
  public boolean isEmbeddedFolder()
  {
    if (!isAbsolute()) {
      return false;
    }
    String[] elements = getPathElements();
    if ((elements.length >= 1) && elements[0].equals(EMBEDDED_NAME_STRING)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the second segment of a name under library. Names with fewer than two segments, or
   * with another first segment, throw IllegalStateException.
   */
  public String getProjectName()
  {
    String[] elements = getPathElements();
    if ((elements.length >= 2) && elements[0].equals(LIB_NAME_STRING)) {
      return elements[1];
    }
    throw new IllegalStateException("Folder " + mName + " is not a valid project folder.");
  }

  /**
   * Rebuilds \library plus the project segment, dropping deeper segments and any fragments. An
   * invalid result is turned into an IllegalStateException.
   */
  public FolderName getProjectFolder()
  {
    try {
      return FolderName.fromProjectName(getProjectName());
    } catch (InvalidFolderNameException e) {
      // should not happen
      throw new IllegalStateException("Folder " + mName + " is not a valid project folder.");
    }
  }

  /**
   * Returns the segments after library and the project as a relative name: \library\p\x\y gives
   * x\y, and \library\p gives the empty name. Names outside a project are returned unchanged.
   */
  public FolderName getProjectRelativePath() throws InvalidFolderNameException
  {
    if (!isProjectSubfolder()) {
      return this;
    } else {
      String[] elements = getPathElements();
      return FolderName.fromPathElements(elements, 2, elements.length);
    }
  }
  
  /**
   * Strips the embedded segment in the same way, so \embedded\x\y gives x\y.
   */
  public FolderName getEmbeddedRelativePath() throws InvalidFolderNameException
  {
    if (!isEmbeddedFolder()) {
      return this;
    } else {
      String[] elements = getPathElements();
      return FolderName.fromPathElements(elements, 1, elements.length);
    }
  }

  /**
   * When doubleSlashes is set, reverses the double-slash short form of fromPath: \library\p\x
   * becomes \\p\x. \library alone has no delimiter after it and is left as it is.
   */
  public String toMTextString(final boolean doubleSlashes)
  {
    String result = mName;
    if (doubleSlashes && mName.startsWith(LIB_FOLDER_NAME_STRING + MTEXTCS_PATH_DELIMITER_STRING)) {
      result = MTEXTCS_PATH_DELIMITER_STRING + result.substring(LIB_FOLDER_NAME_STRING.length());
    }
    return result;
  }
  
  /**
   * True for absolute names whose first segment is kwsystem. The favourites check below also needs
   * favourites as the second segment.
   */
  public boolean isSystemFolder()
  {
    if (isAbsolute() && (getFirstPathElement().equals(SYSTEM_FOLDER_NAME))) {
      return true;
    }
    return false;
  }
  
  public boolean isFavouritesFolder()
  {
    if (isSystemFolder() && FAVOURITES_ROOT_FOLDER_NAME.equals(getPathElement(1, mName))) {
      return true;
    }
    return false;
  }

  public boolean hasFragments() {
    return (mProjectFragments != null) && (mProjectFragments.size() > 0);
  }
  
  /**
   * Returns the list itself, so a caller's changes affect this instance and any instance sharing
   * the list.
   */
  public List<String> getProjectFragments() {
    return mProjectFragments;
  }
  
  /**
   * Returns a new array built from the list, or null when there is no list. An empty list gives an
   * empty array.
   */
  public String[] getFragments() {
    return (mProjectFragments == null) ? null : mProjectFragments.toArray(new String[mProjectFragments.size()]);
  }
  
  /**
   * Gives the order in which fragment sets are tried: first all fragments together, then each one
   * alone. [a, b] gives [[a, b], [a], [b]], one fragment gives just [[a]], and none gives an empty
   * list.
   */
  public List<String[]> getFragmentSearchOrder() {
    if ((mProjectFragments == null) || (mProjectFragments.size() == 0)) {
      return Collections.emptyList();
    }
    if (mProjectFragments.size() == 1) {
      return Collections.singletonList(getFragments());
    }
    ArrayList<String[]> result = new ArrayList<>();
    result.add(getFragments());
    for (String f: mProjectFragments) {
      result.add(new String[] { f });
    }
    return result;
  }
  
  private void setProjectFragments(List<String> folderFragments) {
    mProjectFragments = folderFragments;
  }
  
  /**
   * Returns this instance when the lists are equal by content; otherwise it returns a copy that
   * holds the given list object itself. A null list and an empty list are not equal here, so
   * switching between them makes a new instance even though equals treats the two as the same.
   */
  public FolderName getWithFragments(List<String> folderFragments) {
    if (Objects.equals(mProjectFragments, folderFragments)) {
      return this;
    }
    FolderName result = new FolderName(this, false);
    result.setProjectFragments(folderFragments);
    return result;
  }
  
  /**
   * Null when there are no fragments; otherwise the name with the fragments in brackets, built by
   * the overload below.
   */
  public FolderName getProjectFragmentName() {
    if ((mProjectFragments == null) || (mProjectFragments.size() == 0)) {
      return null;
    } else {
      return getProjectFragmentName(mProjectFragments.toArray(new String[mProjectFragments.size()]));
    }
  }
  
  /**
   * Puts the fragment list after the project segment and appends the deeper segments again:
   * \library\p\x with [a, b] gives \library\p[a,b]\x. Other names get the brackets at the end of
   * the whole name, and no brackets are added when every fragment is empty. Both results go
   * through the absolute-only constructors.
   */
  public FolderName getProjectFragmentName(String[] fragments) {
    if (fragments == null) {
      return null;
    }
    if (isProjectSubfolder()) {
      String[] elements = getPathElements();
      String projectPath = "\\" + elements[0] + "\\" + elements[1];
      StringBuilder subfolderPath = new StringBuilder();
      for (int i = 2; i < elements.length; i++) {
        subfolderPath.append("\\").append(elements[i]);
      }
      String projectFragmentName = ProjectFragmentUtils.getProjectFragmentName(projectPath, fragments);
      return new FolderName(projectFragmentName, subfolderPath.toString());
    }
    return new FolderName(ProjectFragmentUtils.getProjectFragmentName(mName, fragments));
  }
  
  /**
   * Returns a copy without fragments only when there are some; otherwise it returns this instance.
   */
  public FolderName getWithoutFragments() {
    return hasFragments() ? new FolderName(this, false) : this;
  }

  /**
   * True when a [ appears and the first ] comes after it, so p[a] qualifies and p]a[ does not.
   */
  public static boolean isProjectFragment(String projectName) {
    int left = projectName.indexOf(LEFT_FRAGMENT_BRACKET);
    int right = projectName.indexOf(RIGHT_FRAGMENT_BRACKET);
    if ((left > -1) && (right > left)) {
      return true;
    }
    return false;
  }
  
  /**
   * Works on raw text: true for a leading double delimiter, for \library alone, or for \library
   * followed by a delimiter. \libraryX does not match, because the character after the prefix is
   * tested.
   */
  public static boolean isProjectSubfolder(String folderName) {
    if (folderName.startsWith(DOUBLE_SLASH)) {
      return true;
    }
    if (folderName.startsWith(LIB_FOLDER_NAME_STRING)) {
      if ((folderName.length() == LIB_FOLDER_NAME_STRING.length()) || (folderName.charAt(LIB_FOLDER_NAME_STRING.length()) == MTEXTCS_PATH_DELIMITER_CHAR)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same prefix test with \kwsystem, so \kwsystem\x matches and \kwsystemX does not.
   */
  public static boolean isSystemFolder(String folderName) {
    if (folderName.startsWith(SYSTEM_FOLDER_NAME_PATH)) {
      if ((folderName.length() == SYSTEM_FOLDER_NAME_PATH.length()) || (folderName.charAt(SYSTEM_FOLDER_NAME_PATH.length()) == MTEXTCS_PATH_DELIMITER_CHAR)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * True for text that is neither a project path nor a system path, so relative text and the empty
   * string count as document folders.
   */
  public static boolean isDocumentFolder(String folderName) {
    return !isProjectSubfolder(folderName) && !isSystemFolder(folderName);
  }
  
  private static final String EMBEDDED_TILDE = "~";
  public static final String DOUBLE_SLASH = "\\\\";
  public static final String EMBEDDED_MARK = EMBEDDED_TILDE + MTEXTCS_PATH_DELIMITER_STRING;
  
  /**
   * Accepts ~ alone and text starting with ~\ or ~/. It also accepts embedded after a leading \ or
   * /, when the text ends there or a separator of either kind follows. /embedded/x and \embedded\x
   * match, \embeddedX does not, and null or empty text gives false.
   */
  public static boolean isEmbeddedFolderPath(String path) {
    if ((path == null) || (path.length() == 0)) {
      return false;
    }
    if (path.startsWith(EMBEDDED_MARK) || path.startsWith(EMBEDDED_TILDE + "/") || path.equals(EMBEDDED_TILDE)) {
      return true;
    }
    if ((path.charAt(0) == MTEXTCS_PATH_DELIMITER_CHAR) || (path.charAt(0) == '/')) {
      int end = 1 + EMBEDDED_NAME_STRING.length();
      return path.regionMatches(1, EMBEDDED_NAME_STRING, 0, EMBEDDED_NAME_STRING.length())
        && ((path.length() == end) || (path.charAt(end) == MTEXTCS_PATH_DELIMITER_CHAR) || (path.charAt(end) == '/'));
    }
    return false;
  }
  
  /**
   * Splits on commas, dropping empty entries, and removes one pair of surrounding single quotes,
   * then appends each entry to result. 'a',b,,c gives [a, b, c].
   */
  public static void splitFragmentList(String fragments, List<String> result) {
    String[] frags = FolderName.split(fragments, ',');
    for (String next: frags) {
      if (next.startsWith("'") && next.endsWith("'")) {
        next = next.substring(1, next.length() - 1);
      }
      result.add(next);
    }
  }
  
  /**
   * With checkFragments set, p[a,b] gives \library\p carrying fragments [a, b]; otherwise the text
   * becomes the project segment unchanged. Because this method declares no exception yet calls a
   * method that throws InvalidFolderNameException, that exception type is unchecked.
   */
  public static FolderName fromProjectName(String projectName, boolean checkFragments) {
    if (checkFragments && isProjectFragment(projectName)) {
      ArrayList<String> fragments = new ArrayList<>();
      String base = removeProjectFragment(projectName, fragments);
      FolderName result = fromProjectName(base);
      result.setProjectFragments(fragments);
      return result;
    }
    return fromProjectName(projectName);
  }
  
  /**
   * Uses the first [ and the first ]. The comma-separated names between them are appended to
   * fragments when it is not null, and the text is returned with the bracketed part cut out, so
   * p[a]q gives pq.
   */
  public static String removeProjectFragment(String projectName, List<String> fragments) {
    int left = projectName.indexOf(LEFT_FRAGMENT_BRACKET);
    int right = projectName.indexOf(RIGHT_FRAGMENT_BRACKET);
    if ((left > -1) && (right > left)) {
      if (fragments != null) {
        String fr = projectName.substring(left + 1,  right);
        splitFragmentList(fr, fragments);
      }
      return projectName.substring(0,  left) + projectName.substring(right + 1);
    }
    return projectName;
  }

  /**
   * Uses the segment-based checks, which need two or more segments under library for a project
   * path, so \library itself counts as a document folder here.
   */
  public boolean isDocumentFolder() {
    return !isProjectSubfolder() && !isSystemFolder();
  }

  /**
   * Makes an independent copy with its own fragment list, unlike getWithFragments, which shares
   * the list.
   */
  public FolderName copy() {
    return new FolderName(this, true);
  }
}
