package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;

/**
 * Extension of the {@link AbstractParentLayoutReportingFileFilter} that is used
 * to find files valid as parent documents for a {@link PageLayouts} resource.
 * The following checks are performed:
 * 
 * <ol>
 * <li>The file is accepted by the super class filter and its extension is
 * other than {@link #PAGE_LAYOUT_EXTENSION}.</li>
 * <li>The {@link #checkFile} method is called by the
 * {@link #accept(IFile, PageLayouts)} method to apply a more complex
 * acceptance criterion: <em>The region names of a potential parent file and
 * of the current page layouts are not duplicate</em></li>
 * </ol>
 */
public class ParentLayoutsFileFilter extends AbstractParentLayoutReportingFileFilter {

	private static final String PAGE_LAYOUT_EXTENSION = "pageLayout";

	/**
	 * Creates an instance.
	 */
	public ParentLayoutsFileFilter() {
		super(EclipseUtils.getCurrentProject(), new WorkbenchResourceType[] {
				WorkbenchResourceType.PAGE_LAYOUT
				});
	}

	/**
	 * Returns true, if the file is accepted by the super class filter and its
	 * extension is other than {@link #PAGE_LAYOUT_EXTENSION}
	 * 
	 * @param file - The file
	 * @return True, if the file is accepted by the super class filter and its
	 *         extension is other than {@link #PAGE_LAYOUT_EXTENSION}
	 */
	@Override
	public boolean accept(IFile file) {

		if (super.accept(file) && acceptExtension(file)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, if the file is accepted by the super class filter and
	 * fulfills all conditions imposed by the
	 * {@link #checkFile(IFile, PageLayouts)} method
	 * 
	 * @param file - The file
	 * @param currentPageLayouts - Page layouts to test
	 * @return True, if the file is accepted by the super class filter and
	 *         fulfills all conditions imposed by the
	 *         {@link #checkFile(IFile, PageLayouts)} method
	 */
	public boolean accept(IFile file, PageLayouts currentPageLayouts) {

		// The cheap extension test runs before the superclass filter and the region check, which
		// loads the file. Files without an extension are rejected here as well.
		if (!acceptExtension(file)) {
			return false;
		}
		
		boolean returnValue = super.accept(file);
		if (returnValue == true) {
			returnValue = checkFile(file, currentPageLayouts);
		}
		return returnValue;
	}

	/**
	 * Returns true, if the file extension is other than
	 * {@link #PAGE_LAYOUT_EXTENSION}
	 * 
	 * @param file - The file
	 * @return True, if the file extension is other than
	 *         {@link #PAGE_LAYOUT_EXTENSION}
	 */
	private boolean acceptExtension(IFile file) {

		// A null extension counts as not accepted, so files without an extension never pass either
		// accept method.
		if (file.getFileExtension() != null
				&& !file.getFileExtension().equals(PAGE_LAYOUT_EXTENSION)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Applies more restrictive checks on the document file. In particular, it
	 * imposes an additional requirement on a potential parent document file:
	 * <em>The merged regions of each page type must not have names equal to
	 * those of the current page layouts</em>
	 * 
	 * @param file - The file
	 * @param currentPageLayouts - It is additionally tested, if the region
	 *        names of the current page layouts and the file are not
	 *        duplicate.
	 * @return True, if the file meets the imposed requirements.
	 */
	private boolean checkFile(IFile file, PageLayouts currentPageLayouts) {
		// Reset on every check so the flag only reflects the file currently being tested.
		mCreatesDuplicities = false;
		Resource currentResource = null;
		try {
			DocumentName currentDocumentName = DocumentName.fromPath(PathUtil
					.toMTextPath(file.getFullPath(), false));
			currentResource = loadResource(currentDocumentName);
			PageLayouts pageLayouts = loadPageLayouts(currentResource);
			
			// With no current page layouts there is nothing to compare, so any file that loads
			// without an exception is accepted.
			if (currentPageLayouts != null) {
				for (PageType pageType : PageType.values()) {
					PageLayout parentLayout = pageLayouts.getPageLayout(pageType);
					PageLayout layout = null;
					
					// Pairs each page type with the current layouts' local layout of the same
					// type. Any other type leaves layout null and is skipped.
					switch (pageType) {
						case FIRST:
							layout = currentPageLayouts.getLocalFirst();
							break;
						case FRONT:
							layout = currentPageLayouts.getLocalFront();
							break;
						case BACK:
							layout = currentPageLayouts.getLocalBack();
							break;
						case DEFAULT:
							layout = currentPageLayouts.getLocalDefault();
							break;
						default:
							break;
					}

					// Only page types that both the parent and the current layouts define are
					// compared. A missing side can never produce a clash.
					if (parentLayout != null && layout != null) {

						// Merged regions are used on both sides, so names the parent gets through
						// merging also count.
						Region[] parentRegions = parentLayout.getRegions(
								new PageLayoutRegionFilterOptions(
										new PageLayoutRegionFilterOptions.RegionFilterOptions[] {
												PageLayoutRegionFilterOptions.RegionFilterOptions.MERGED_REGIONS }));
						Region[] regions = layout.getRegions(
								new PageLayoutRegionFilterOptions(
										new PageLayoutRegionFilterOptions.RegionFilterOptions[] {
												PageLayoutRegionFilterOptions.RegionFilterOptions.MERGED_REGIONS }));

						if (hasDuplicatedName(parentRegions, regions)) {
							return false;
						}
					}
				}
				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			if (mReportExceptions) {
				String logMessage = MessageFormat.format(Messages
						.getString("ParentLayoutFileFilter.OpenErrorMessage"), //$NON-NLS-1$
						file.getFullPath(), e.getLocalizedMessage());
				// The same file failing with the same message on repeated scans is listed only
				// once.
				if (!mExceptionMessagesList.contains(logMessage)) {
					mExceptionMessagesList.add(logMessage);
				}
			}
			return false;
		}
	}

	/**
	 * Return the {@link PageLayouts} object of the resource
	 * 
	 * @param resource - The current resource
	 * @return {@link PageLayouts} object of the resource
	 */
	protected PageLayouts loadPageLayouts(Resource resource) throws ResourceLoaderException {
		
		PageLayouts pageLayouts = null;
		// A null resource yields null rather than an exception.
		if (resource != null) {
			pageLayouts = resource
					.getRepresentation(PageLayouts.PAGE_LAYOUTS);
		}
		
		return pageLayouts;
	}

	/**
	 * Returns <code>true</code> if a region name of the first regions is also
	 * contained in the second regions
	 * 
	 * @param regions1 - Page regions to check
	 * @param regions2 - Page regions to check
	 * @return true if the regions do have a duplicated name at the same layout
	 */
	private boolean hasDuplicatedName(Region[] regions1, Region[] regions2) {
		// The flag is cleared first and set only when a match is found, so it stays false when
		// either array is null.
		mCreatesDuplicities = false;
		if (regions1 == null || regions2 == null) {
			return false;
		}
		for (Region region1 : regions1) {
			String regionName1 = region1.getName();
			for (Region region2 : regions2) {
				String regionName2 = region2.getName();
				// Names must match exactly, including case.
				if (regionName2.equals(regionName1)) {
					mCreatesDuplicities = true;
					return true;
				}
			}
		}
		return false;
	}

}
