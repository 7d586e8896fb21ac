/*
 * Builds a filename for a saved page from the request: an optional prefix, then the zero-padded
 * page number, then the group name and in-group number and the page name if the flag bits enable
 * them, then the format extension.
 */
package de.dorrevia.mtext.afpbox.tools.paintpages;

import de.dorrevia.mtext.afpbox.io.out.FilenameFactory;

public final class AFPSavePagesFilenameFactory implements FilenameFactory<AFPSavePageRequest> {
  public static final int FLAG_PAGE_GROUP_INFO = 1;
  public static final int FLAG_PAGE_NAME = (1 << 1);
  public static final int FLAGS_NO_DETAILS = 0;
  public static final int FLAGS_DEFAULT = FLAG_PAGE_GROUP_INFO | FLAG_PAGE_NAME;
  
  private final String mPrefix;
  private final int mFlags;

  public AFPSavePagesFilenameFactory(String prefix, int flags) {
    mPrefix = prefix;
    mFlags = flags;
  }

  @Override
  public String newFilename(AFPSavePageRequest request) {
    // A null prefix becomes empty, and each optional part is skipped when its flag is clear or its
    // name is null; for example, prefix "p", page 12, group "A/B", in-group 3, no page name and
    // FLAGS_DEFAULT give "p000012_A_B_0003.png".
    return (mPrefix != null ? mPrefix : "")
        + String.format("%06d", request.mPageNumber)
        + ((mFlags & FLAG_PAGE_GROUP_INFO) != 0 && request.mGroupName != null
          ? "_" + toFilenamePart(request.mGroupName) +  "_" + String.format("%04d", request.mPageNumberInGroup)
          : "")
        + ((mFlags & FLAG_PAGE_NAME) != 0 && request.mPageName != null
          ? "_" + toFilenamePart(request.mPageName) : "")
        + "." + request.mFormatName;
  }

  private static String toFilenamePart(String name) {
    // Replaces both path separators and NUL with underscores, so a name cannot add directory
    // levels.
    return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
  }
}
