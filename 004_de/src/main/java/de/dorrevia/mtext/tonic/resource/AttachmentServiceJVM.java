/*
 * Loads the pages of an attachment as per-page image details, resolved on the server through the
 * image cache. The key's form fields, if any, are serialized into one encoded form-data string
 * first, because both the page count lookup and every per-page lookup pass it along. The total
 * page count then bounds the intervals of the page range, each page in range is looked up, and the
 * resulting Pages is announced through fireResourceLoaded before it is returned. Stale-form
 * handling is left empty on the server.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.format.Messages;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.util.FormDataSerializer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class AttachmentServiceJVM extends AbstractResourceLoadingServiceJVM<AttachmentSection.AttachmentResourceKey, Pages, ResourceLoadingService.AttachmentResourceListener> implements ResourceLoadingService.AttachmentService {
	private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();

	public AttachmentServiceJVM(IResourceProvider resourceProvider, ImagePreviewCache imageCache) {
		super(resourceProvider, imageCache);
	}

	@Override
	public Pages load(AttachmentSection.AttachmentResourceKey key) throws ResourceLoaderException {
		List<ImageDetails> details;
		try {
			details = getPageRangeDetails(key);
		} catch (ImageCacheException | IOException e) {
			// Both cache and I/O failures surface to callers as ResourceLoaderException, keeping
			// the original as the cause.
			throw new ResourceLoaderException(e.getMessage(), e);
		}
		Pages pages = new Pages(details);
		// Listeners are told about the new Pages before the caller gets it.
		fireResourceLoaded(key, pages);
		return pages;
	}

	@Override
	public boolean isServingStaleForms() {
		return false;
	}

	@Override
	public void refreshStaleForms() {
		// nothing to do on server
	}

	@Override
	public void cacheFilledForm(AttachmentSection.AttachmentResourceKey key, Pages handle) {
		// nothing to do on server
	}

	private List<ImageDetails> getPageRangeDetails(AttachmentSection.AttachmentResourceKey key) throws ImageCacheException, IOException {
		List<ImageDetails> details = new ArrayList<>();
		String formData = null;
		if (key.hasFormFields()) {
			FormDataSerializer.ValueSerializer serializer = new FormDataSerializer.ValueSerializer();
			for (PDFFormField fld : key.getFormFields()) {
				serializer.append(fld.getName(), fld.getValue());
			}
			formData = ImageUtil.encodeFormDataForURI(serializer.getResult());
		}
		int totalPagesCount = loadTotalPagesCount(key.getBase(), key.getURL(), formData);
		// A resolved page range takes precedence over the raw one; with neither, the rule "*" is
		// used.
		String rangeString = key.getResolvedPageRange() != null ? key.getResolvedPageRange() : key.getPageRange();
		String rule = rangeString == null ? "*" : rangeString.trim();
		PageRange pageRange = new PageRange(rule);
		Point[] rangeIntervals = pageRange.getRangeIntervals();
		String url = key.getURL();
		for (Point point : rangeIntervals) {
			// Clamps the interval's end to the available pages, e.g. interval 3..Integer.MAX_VALUE
			// on a 5-page document iterates pages 3 to 5.
			int maxAllowedPageIndex = Math.min(point.getY(), totalPagesCount);
			for (int requestedPageIndex = point.getX(); requestedPageIndex <= maxAllowedPageIndex; requestedPageIndex++) {
				// Page index 0 is skipped.
				if (requestedPageIndex != 0) {
					boolean result = addImageDetails(details, key.getBase(), url, formData, requestedPageIndex);
					// A failed page lookup ends only the current interval; later intervals are
					// still tried.
					if (!result) {
						break;
					}
				}
			}
			// Checked after the pages are added, so an oversized interval such as 2..8 on 5 pages
			// still yields pages 2 to 5 and is also reported.
			checkRangeInterval(point, maxAllowedPageIndex, key.getURL());
		}
		return details;
	}

	private void checkRangeInterval(Point interval, int maxAllowedPageIndex, String url) {
		// Reports a start below 1, a bounded end past the available pages or a start after the
		// end; an open end of Integer.MAX_VALUE is never reported as too large. The report goes to
		// the global handler instead of being thrown here.
		if (interval.getX() < 1 || (interval.getY() != Integer.MAX_VALUE && interval.getY() > maxAllowedPageIndex) || interval.getX() > interval.getY()) {
			InvalidPageRangeException.globalHandler(new InvalidPageRangeException(MessageFormat.format(Messages.getString("InvalidPageRangeException.PageRangeExceeding"), //$NON-NLS-1$
					interval.getX(), interval.getY(), url)));
		}
	}

	private boolean addImageDetails(List<ImageDetails> details, FolderName base, String url, String formData, Integer currentPage) {
		try {
			ImageInfo imageInfo = this.mImageCache.getImageInfo(mResourceProvider, normalizeBase(base, url), url, formData, String.valueOf(currentPage), null);
			ImageMetadata imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(), imageInfo.getSize(), imageInfo.isScalePixelated());
			ImageDetails imageDetails = new ImageDetails(imageMetadata, currentPage);
			details.add(imageDetails);
			return true;
		} catch (ImageCacheException e) {
			LOGGER.warn(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * A null base stays null; for an absolute document URL the base loses its fragments; otherwise
	 * a fragmented base is reduced to its project fragment name.
	 */
	private String normalizeBase(FolderName base, String url) {
		if (base == null) {
			return null;
		}
		DocumentName documentName = DocumentNameUriUtil.fromUri(url, base.toMTextString(false));
		if (documentName != null && documentName.isAbsolute()) {
			return base.getWithoutFragments().toMTextString(false);
		}
		if (base.hasFragments()) {
			base = base.getProjectFragmentName();
		}
		return base.toMTextString(false);
	}

	private int loadTotalPagesCount(FolderName base, String url, String formData) throws ImageCacheException {
		// A URL that already names a page index counts as a single page.
		if (ImageUtil.getPageIndexFromURI(url) != null) {
			return 1;
		}
		ImageInfo imageInfo = mImageCache.getImageInfo(mResourceProvider, normalizeBase(base, url), url, formData, null, null);
		Object imageCount = imageInfo.getCustomObjects().get(ImageInfo.IMAGE_COUNT);
		if (imageCount instanceof Integer) {
			return (Integer) imageCount;
		}
		// let's count till there is no more pages
		int totalPagesCount = 1;
		Object more = imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
		while (Boolean.TRUE.equals(more)) {
			totalPagesCount += 1;
			url = ImageUtil.setURIPageNumber(url, totalPagesCount);
			imageInfo = mImageCache.getImageInfo(mResourceProvider, normalizeBase(base, url), url, formData, null, null);
			more = imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
		}
		return totalPagesCount;
	}

}
