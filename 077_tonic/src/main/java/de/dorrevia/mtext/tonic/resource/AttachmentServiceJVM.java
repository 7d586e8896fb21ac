/*
 * Loads the page details of a possibly multi-page attachment synchronously through the image
 * preview cache. load builds the details with getPageRangeDetails, wraps them in Pages and
 * notifies listeners before returning them. getPageRangeDetails serializes any PDF form fields
 * into URI form data, counts the document's pages with loadTotalPagesCount, then walks each
 * interval of the requested page range, collecting one ImageDetails per page from addImageDetails
 * and reporting bad intervals through checkRangeInterval. Every cache lookup passes a base path
 * reduced by normalizeBase.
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

/**
 * Attachment service that loads the page details of an attachment synchronously,
 * using the given ImagePreviewCache and resource provider.
 */
public class AttachmentServiceJVM extends AbstractResourceLoadingServiceJVM<AttachmentSection.AttachmentResourceKey, Pages, ResourceLoadingService.AttachmentResourceListener> implements ResourceLoadingService.AttachmentService {
	private static final Logger LOGGER = ServerLoggerFactory.get().getLogger();

    public AttachmentServiceJVM(IResourceProvider resourceProvider, ImagePreviewCache imageCache) {
    	super(resourceProvider, imageCache);
    }
    
    /**
     * Load the attachment (ie. its page details) synchronously and notify the listeners.
     */
    @Override
    public Pages load(AttachmentSection.AttachmentResourceKey key) throws ResourceLoaderException {
    	// Cache and I/O failures become a ResourceLoaderException with the same message; listeners
    	// are notified only after a successful load, before the result is returned.
    	List<ImageDetails> details;
    	try {
    		details = getPageRangeDetails(key);
    	} catch (ImageCacheException | IOException e) {
    		throw new ResourceLoaderException(e.getMessage(), e);
    	}
    	Pages pages = new Pages(details);
    	fireResourceLoaded(key, pages);
        return pages;
    }
    
    /**
     * This service caches no form results, so there are never stale forms to serve, refresh or
     * store.
     */
    @Override
    public boolean isServingStaleForms() {
        return false;
    }
    
    @Override
    public void refreshStaleForms() {
        // Do nothing
    }
    
    @Override
    public void cacheFilledForm(AttachmentSection.AttachmentResourceKey key, Pages pages) {
        // Do nothing.
    }

    
    private List<ImageDetails> getPageRangeDetails(AttachmentSection.AttachmentResourceKey key) throws ImageCacheException, IOException {
        List<ImageDetails> details = new ArrayList<>();
        // Stays null when the key has no form fields, and is passed to every cache lookup so each
        // lookup for this key carries the same form values.
        String formData = null;
        if (key.hasFormFields()) {
            // Each field is appended as a name/value pair and the whole result is URI-encoded,
            // giving one string for the form.
            FormDataSerializer.ValueSerializer serializer = new FormDataSerializer.ValueSerializer();
            for (PDFFormField fld : key.getFormFields()) {
                serializer.append(fld.getName(), fld.getValue());
            }
            formData = ImageUtil.encodeFormDataForURI(serializer.getResult());
        }

        // The page count bounds every interval below, so pages past the end of the document are
        // never requested.
        int totalPagesCount = loadTotalPagesCount(key.getBase(), key.getURL(), formData);
        // A resolved range wins over the plain one; with neither set the rule "*" is used, and a
        // set range is trimmed before parsing.
        String rangeString = key.getResolvedPageRange() != null? key.getResolvedPageRange(): key.getPageRange();
        String rule = (rangeString == null)? "*": rangeString.trim();
        PageRange pageRange = new PageRange(rule);

        Point[] rangeIntervals = pageRange.getRangeIntervals();
        String url = key.getURL();
        for (Point point: rangeIntervals) {
            // For example, an interval (2, 5) on a 3-page document gives a maximum of 3, so pages
            // 2 and 3 are requested; an upper bound of Integer.MAX_VALUE is clipped to the page
            // count the same way.
            int maxAllowedPageIndex = Math.min(point.getY(), totalPagesCount);
            for (int requestedPageIndex=point.getX(); requestedPageIndex<=maxAllowedPageIndex; requestedPageIndex++) {
                // Page 0 is skipped instead of requested, so an interval starting at 0 loads from
                // page 1; checkRangeInterval still reports it because its start is below 1.
                if (requestedPageIndex == 0) {
                    continue;
                }
                boolean result = addImageDetails(details, key.getBase(), url, formData, requestedPageIndex);
                // A failed lookup ends only this interval; the check and the later intervals still
                // run, so the details can hold pages from several intervals with gaps.
                if (!result) {
                    break;
                }
            }
            // Checked after loading, so an invalid interval still yields the pages that were in
            // range; in the (2, 5) example the end 5 exceeds 3 and is reported.
            checkRangeInterval(point, maxAllowedPageIndex, key.getURL());
        }
        return details;
    }

    /**
     * Helper method that checks the given image page range interval. If the given
     * interval is upper unbounded i.e. y == Integer.MAX_VALUE its value will be ignored. An
     * out-of-range or inverted interval is passed to the global InvalidPageRangeException handler.
     * 
     * @param interval the page range interval
     * @param maxAllowedPageIndex the highest accepted value
     * @param url the image url
     */
    private void checkRangeInterval(Point interval, int maxAllowedPageIndex, String url) {

        // Reports a start below 1, a bounded end above the clipped maximum (that is, above the
        // page count), or an inverted interval; (1, Integer.MAX_VALUE) passes for any page count.
        if ( ((interval.getX() < 1) || ((interval.getY() != Integer.MAX_VALUE) && (interval.getY() > maxAllowedPageIndex))) || 
              (interval.getX() > interval.getY()) ) {

            InvalidPageRangeException exception = new InvalidPageRangeException(
                    MessageFormat.format(Messages.getString("InvalidPageRangeException.PageRangeExceeding"), //$NON-NLS-1$
                            interval.getX(), interval.getY(), url));
            // The exception goes to the global handler and is not thrown here.
            InvalidPageRangeException.globalHandler(exception);
        }
    }

    private boolean addImageDetails(List<ImageDetails> details, FolderName base, String url, String formData, Integer currentPage) {
        try {
            // Each page is looked up on its own with its number as a string; only
            // ImageCacheException is caught, logged and turned into false so the caller can stop
            // the interval.
            ImageInfo imageInfo = mImageCache.getImageInfo(mResourceProvider, normalizeBase(base, url), url, formData, String.valueOf(currentPage), null);
            // The metadata takes the original URI, size and pixelated-scaling flag from the
            // cache's ImageInfo, and the page number is stored beside it.
            ImageMetadata imageMetadata = ImageDimensionsAdapter.createImageMetadata(imageInfo.getOriginalURI(), imageInfo.getSize(), imageInfo.isScalePixelated());
            ImageDetails imageDetails = new ImageDetails(imageMetadata, currentPage);
            details.add(imageDetails);
            return true;
        } catch (ImageCacheException ex) {
            LOGGER.warn(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Gives the base folder as a string for cache lookups: null stays null; if the URL resolves
     * against the base to an absolute document name, the base is stripped of fragments; otherwise
     * a base with fragments is reduced to its project fragment name.
     */
    private String normalizeBase(FolderName base, String url) {
        if (base == null) {
            return null;
        }
        DocumentName documentName = DocumentNameUriUtil.fromUri(url, base.toMTextString(false));
        if ((documentName != null) && documentName.isAbsolute()) {
            return base.getWithoutFragments().toMTextString(false);
        }
        if (base.hasFragments()) {
            base = base.getProjectFragmentName();
        }
        return base.toMTextString(false);
    }

    private int loadTotalPagesCount(FolderName base, String url, String formData) throws ImageCacheException {
        // A URL that already names a page counts as one page, and no lookup is made.
        if (ImageUtil.getPageIndexFromURI(url) != null) {
            return 1;
        }
        ImageInfo imageInfo = mImageCache.getImageInfo(mResourceProvider, normalizeBase(base, url), url, formData, null, null);
        // A numeric image count from the cache is used directly; anything else falls back to
        // probing page by page.
        Object imageCount = imageInfo.getCustomObjects().get(ImageInfo.IMAGE_COUNT);
        if (imageCount instanceof Integer) {
            return (Integer)imageCount;
        }
        int totalPagesCount = 1;
        Object more = imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
        // Each step writes the next page number into the URL and asks again; for example, if page
        // 1 reports more images and page 2 does not, the count is 2. The url parameter is
        // reassigned only locally.
        while (Boolean.TRUE.equals(more)) {
            totalPagesCount += 1;
            url = ImageUtil.setURIPageNumber(url, totalPagesCount);
            imageInfo = mImageCache.getImageInfo(mResourceProvider, normalizeBase(base, url), url, formData, null, null);
            more = imageInfo.getCustomObjects().get(ImageInfo.HAS_MORE_IMAGES);
        }
        return totalPagesCount;
    }

}
