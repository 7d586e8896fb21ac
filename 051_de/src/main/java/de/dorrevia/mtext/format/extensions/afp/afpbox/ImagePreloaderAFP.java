/*
 * Recognises AFP data by its header bytes and turns it into image metadata for the XML Graphics
 * image loader. It builds an AFP DOM from the stream, wraps it as a document, detaches nodes of
 * two type IDs, then summarises the result to get page numbers and sizes. It also locates the
 * resource group and the page objects. Each summary page becomes an ImageInfo whose original image
 * is an ImageAFP. The list of all ImageAFP objects and the auxiliary object map are shared by
 * every ImageAFP, and every ImageInfo gets the same references list. Only the page selected by the
 * URI is returned; the others ride along under "additionalPages".
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummaryWorker;
import de.dorrevia.mtext.afpbox.tools.wrap.AFPWrapObjectAsDocumentWorker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;
import javax.xml.transform.Source;

import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.spi.ImagePreloader;
import org.apache.xmlgraphics.image.loader.util.ImageInputStreamAdapter;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class ImagePreloaderAFP implements ImagePreloader {
    /**
     * isAFPStream compares CLASS_CODE with the fourth header byte and PREAMBLE with the first.
     */
    private static final int CLASS_CODE = 0xd3;
    private static final int PREAMBLE = 0x5a;

    /** {@inheritDoc} */
    @Override
    public ImageInfo preloadImage(String originalURI, Source src, ImageContext context)
            throws ImageException, IOException {
        // A null stream means the source cannot be read as an image input stream, so this
        // preloader declines and other preloaders may try.
        ImageInputStream imageIn = ImageUtil.getImageInputStream(src);
        if (imageIn == null) {
            return null;
        }
        // Paired with the reset in finally, so the stream returns to this position whether the
        // data is accepted, declined or fails, and later readers start from the same place.
        imageIn.mark();
        try (InputStream in = new ImageInputStreamAdapter(imageIn, true)) {
            if (!isAFPStream(in)) {
                return null;
            }

            // The result is zero-based, so it is compared with mPageNumber + 1 below; an index of
            // 1 selects summary page number 2.
            int selectedPageIndex = ImageUtil.needPageIndexFromURI(originalURI);

            // scan AFP from input stream, summarize it, extract the pages
            AFPObjectNode dom = AFPBoxDOMLayer.buildDOM(in);
            // Every later step (cleanup, summary, resource group and page search) works on the
            // wrapped tree, not on dom; the paint context comes from the caller's image context.
            AFPWrapObjectAsDocumentWorker afpWrapObjectAsDocumentWorker =
                    new AFPWrapObjectAsDocumentWorker(dom);
            afpWrapObjectAsDocumentWorker.setPaintContext(AFPImageContextUtils.newPaintContext(context));
            AFPObjectNode wrappedDOM = afpWrapObjectAsDocumentWorker.run();
            removeMetadataFromDOM(wrappedDOM);
            AFPSummary summary = makeSummary(wrappedDOM);  // .. needed for positioning
            AFPObjectNode resourceGroup = extractResourceGroup(wrappedDOM);  // may be needed for resolving resources
            List<AFPObjectNode> pages = extractPages(wrappedDOM);

            // create an image info for each page (required for positioning pages in FO graphics)
            ImageInfo selectedPageImageInfo = null;
            List<ImageAFP> allImages = new ArrayList<>();
            List<ImageInfo> imagePages = new ArrayList<>();
            Map<String, ImageInfo> additionalPages = new HashMap<>();
            Map<String, Object> printFileAuxiliaryObjects = new HashMap<>();
            // mPageObjectIndex picks the page object out of the list from extractPages, so it must
            // be within that list; otherwise get throws, and the catch below turns that into an
            // ImageException.
            for (AFPSummary.AFPSummaryPage summaryPage : summary.mPages) {
                String pageURI = ImageUtil.setURIPageNumber(originalURI, summaryPage.mPageNumber);
                int pageIndex = summaryPage.mPageObjectIndex;
                AFPObjectNode page = pages.get(pageIndex);
                ImageInfo pageImageInfo = createImageInfo(pageURI, context,
                        summaryPage, resourceGroup, page, allImages, imagePages, printFileAuxiliaryObjects,
                        summary.mPages.size());
                imagePages.add(pageImageInfo);
                // With three pages and selectedPageIndex 0, page 1 becomes the result and pages 2
                // and 3 go into additionalPages under their page URIs.
                if (summaryPage.mPageNumber == selectedPageIndex + 1) {  // +1 because an URI page index starts at 1.
                    selectedPageImageInfo = pageImageInfo;
                } else {
                    additionalPages.put(pageURI, pageImageInfo);
                }
            }

            // error case
            if (selectedPageImageInfo == null) {
                // The URI asked for a page number the summary does not contain, so no ImageInfo is
                // returned even though other pages were built.
                return null;
            }
            selectedPageImageInfo.getCustomObjects().put("additionalPages", additionalPages);
            return selectedPageImageInfo;
        } catch (RuntimeException e) {
            // Runtime failures from DOM building or summarising surface as ImageException, with
            // the original class name kept in the message.
            throw new ImageException(e.getClass().getName() + ": " + e.getMessage(), e);
        } finally {
            imageIn.reset();
        }
    }

    /**
     * Nodes whose type ID matches either value are detached from their parent; returning false
     * stops the search from descending into the detached node, while every other node is searched
     * further.
     */
    private static void removeMetadataFromDOM(AFPObjectNode root) throws IOException {
        AFPBoxDOMSearch.depthFirstSearch(root, new AFPBoxDOMSearch.AFPNodeVisitor() {
            @Override
            public boolean onNode(AFPNode node) throws IOException {
                int typeID = node.getTypeID();
                if (typeID == 0xD3EEEE || typeID == 0xD3A090) {
                    node.getParent().removeChild(node);
                    return false;
                }
                return true;
            }
        });
    }

    private static AFPSummary makeSummary(AFPObjectNode printFile) throws IOException {
        AFPSummaryWorker afpSummaryWorker = new AFPSummaryWorker(AFPBoxDOMLayer.newProcessor(printFile));
        afpSummaryWorker.run();
        AFPSummary summary = afpSummaryWorker.getResult();
        return summary;
    }

    /**
     * Recursive pre-order search: the node itself wins if its begin field has the given type ID,
     * otherwise the first match among object children in order; null when nothing matches.
     */
    private AFPObjectNode extractResourceGroup(AFPObjectNode node) {
        AFPLeafNode begin = node.getBegin();
        if (begin != null) {
            if (begin.getTypeID() == 0xD3A8C6) {
                return node;
            }
        }
        for (AFPNode child : node.getChildren()) {
            if (child instanceof AFPObjectNode) {
                AFPObjectNode candidate = extractResourceGroup((AFPObjectNode) child);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Collects matching objects in depth-first order, and that order is what mPageObjectIndex
     * indexes. The search neither descends into a match, so nested matches are not collected, nor
     * into non-object nodes.
     */
    private static List<AFPObjectNode> extractPages(AFPObjectNode root) throws IOException {
        final List<AFPObjectNode> result = new ArrayList<>();
        AFPBoxDOMSearch.depthFirstSearch(root, new AFPBoxDOMSearch.AFPNodeVisitor() {
            @Override
            public boolean onNode(AFPNode node) throws IOException {
                if (!(node instanceof AFPObjectNode)) {
                    return false;
                }
                AFPObjectNode objectNode = (AFPObjectNode) node;
                AFPLeafNode begin = objectNode.getBegin();
                if (begin != null && begin.getTypeID() == 0xd3a8AF) {
                    result.add(objectNode);
                    return false;
                }
                return true;
            }
        });
        return result;
    }

    /**
     * The mark and reset leave the stream at its start for buildDOM. A stream shorter than four
     * bytes yields false.
     */
    private static boolean isAFPStream(InputStream in) throws IOException {
        in.mark(4);
        try {
            byte[] header = new byte[4];
            int bytesRead = in.read(header);
            return bytesRead == 4 && header[0] == PREAMBLE && header[3] == (byte) CLASS_CODE;
        } finally {
            in.reset();
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getPriority() {
        return 1000;
    }

    /**
     * The summary size is multiplied by 1000 into millipoints, so it is taken as points; 595.3
     * becomes 595300, as the cast truncates. Pixel dimensions follow from the context's source
     * resolution.
     */
    private static ImageInfo createImageInfo(String pageURI, ImageContext context,
                                             AFPSummary.AFPSummaryPage summaryPage, AFPObjectNode resourceGroup,
                                             AFPObjectNode currentPage, List<ImageAFP> outAllImages, List<ImageInfo> references,
                                             Map<String, Object> printFileAuxiliaryObjects, int numPages) {
        ImageSize size = new ImageSize();
        size.setSizeInMillipoints(
                (int) (summaryPage.mSize.mWidth * 1000), (int) (summaryPage.mSize.mHeight * 1000));
        size.setResolution(context.getSourceResolution());
        size.calcPixelsFromSize();
        ImageInfo info = new ImageInfo(pageURI, "application/x-afp");
        info.setSize(size);
        ImageAFP imageAFP = new ImageAFP(info,
                resourceGroup, currentPage, summaryPage, outAllImages, printFileAuxiliaryObjects);
        outAllImages.add(imageAFP);
        info.getCustomObjects().put(ImageInfo.ORIGINAL_IMAGE, imageAFP);
        // The same list is passed for every page and the caller appends each info after this
        // returns, so once the loop ends every info's references hold all pages.
        info.getCustomObjects().put("references", references);
        // With numPages 3, pages 1 and 2 are flagged as having more images and page 3 is not;
        // mPageNumber is treated as one-based.
        if (summaryPage.mPageNumber < numPages) {
            info.getCustomObjects().put(ImageInfo.HAS_MORE_IMAGES, Boolean.TRUE);
        }
        info.getCustomObjects().put(ImageInfo.IMAGE_COUNT, numPages);
        return info;
    }

}
