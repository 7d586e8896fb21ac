package de.dorrevia.mtext.afpbox.tools.extractimages;

import de.dorrevia.mtext.afpbox.io.out.FilenameFactory;

/**
 * Build the filename for an extracted image file.
 */
public final class AFPSaveImagesFilenameFactory implements FilenameFactory<AFPSaveImageRequest>
	{
	public static final int FLAG_PAGE_GROUP_INFO = 0x0001;
	public static final int FLAG_PAGE_NAME = 0x0002;

	public static final int FLAGS_ALL = FLAG_PAGE_GROUP_INFO | FLAG_PAGE_NAME;
	public static final int FLAGS_NO_DETAILS = 0;
	public static final int FLAGS_DEFAULT = FLAG_PAGE_NAME;

	private final String mPrefix;
	private final int mFlags;

	/**
	 * Create a new {@link AFPSaveImagesFilenameFactory}.
	 * 
	 * @param prefix
	 *          For all filenames that are created with this factory, write this prefix in front of the base filename.
	 * @param flags
	 *          The flags that select the details in the filename.
	 * 
	 * @see AFPSaveImagesFilenameFactory#FLAGS_ALL
	 * @see AFPSaveImagesFilenameFactory#FLAGS_NO_DETAILS
	 * @see AFPSaveImagesFilenameFactory#FLAGS_DEFAULT
	 * @see AFPSaveImagesFilenameFactory#FLAG_PAGE_GROUP_INFO
	 * @see AFPSaveImagesFilenameFactory#FLAG_PAGE_NAME
	 */
	public AFPSaveImagesFilenameFactory(String prefix, int flags)
		{
		mPrefix = prefix;
		mFlags = flags;
		}

	@Override
	public String newFilename(AFPSaveImageRequest request)
		{
		// Example: prefix "x_", page 3, page name "P1", index 2, format "png", default flags gives
		// "x_page_000003_P1_002.png". With FLAG_PAGE_GROUP_INFO and group "G", page 1 in the
		// group, it gives "x_G_0001_P1_002.png". A resource "R" gives "x_R_000.tiff". The widths
		// are minimums, so larger numbers only make the name longer.
		return (mPrefix != null ? mPrefix : "") + (request.mResourceName != null ? fileNamePart(request.mResourceName) + "_" : "")
				+ (((mFlags & FLAG_PAGE_GROUP_INFO) != 0 && request.mPageGroupName != null)
						? fileNamePart(request.mPageGroupName) + "_" + String.format("%04d", request.mPageNumberInGroup) + "_"
						: request.mPageNumber != null ? "page_" + String.format("%06d", request.mPageNumber) + "_" : "")
				+ (((mFlags & FLAG_PAGE_NAME) != 0 && request.mPageName != null) ? fileNamePart(request.mPageName) + "_" : "")
				+ String.format("%03d", request.mImageIndexInParent) + "." + fileNamePart(request.mFormatName);
		}

	private static String fileNamePart(String name)
		{
		// Slashes and backslashes become underscores, so a name cannot add directory levels to the
		// path.
		return name == null ? null : name.replace('/', '_').replace('\\', '_');
		}
	}
