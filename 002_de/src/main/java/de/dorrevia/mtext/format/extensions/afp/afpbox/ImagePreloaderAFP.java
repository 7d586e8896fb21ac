/*
 * Recognizes an AFP byte stream, parses it into a DOM and turns every page into an ImageInfo for
 * the XML Graphics image loader. preloadImage checks the header and parses the stream. It wraps
 * the pages as a document using a paint context from the ImageContext, strips two node types, then
 * summarizes the tree and pulls out its first resource group and its page nodes. Each summary page
 * gets its own ImageInfo. The one matching the page requested in the URI is returned, and the rest
 * are attached to it under "additionalPages". All pages share one ImageAFP list, one
 * auxiliary-object map and one "references" list.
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

public class ImagePreloaderAFP implements ImagePreloader
{
    private static final int CLASS_CODE = 211;
    private static final int PREAMBLE = 0x5a;

    @Override
    public ImageInfo preloadImage(String originalURI, Source src, ImageContext context) throws ImageException, IOException
    {
        // A null stream means the source cannot be read as image bytes, so this preloader declines
        // by returning null.
        ImageInputStream imageInputStream = ImageUtil.getImageInputStream(src);
        if (imageInputStream == null)
        {
            return null;
        }
        // Paired with the reset in the finally block, so the source is rewound to this point
        // whether the stream was recognized, rejected or failed.
        imageInputStream.mark();
        try
        {
            try (InputStream in = new ImageInputStreamAdapter(imageInputStream, true))
            {
                // isAFPStream resets after peeking, so buildDOM still starts reading from the
                // first byte.
                if (!isAFPStream(in))
                {
                    return null;
                }

                // Analyze image requsted
                int selectedPageIndex = ImageUtil.needPageIndexFromURI(originalURI);

                // parse entire document into DOM:
                AFPObjectNode dom = AFPBoxDOMLayer.buildDOM(in);

                // wrap all pages in a document object:
                AFPWrapObjectAsDocumentWorker afpWrapObjectAsDocumentWorker = new AFPWrapObjectAsDocumentWorker(dom);
                afpWrapObjectAsDocumentWorker.setPaintContext(AFPImageContextUtils.newPaintContext(context));
                // The worker returns a new root, and all later steps must run on it rather than on
                // the unwrapped tree.
                dom = afpWrapObjectAsDocumentWorker.run();

                // remove some non-needed meta-data objects:
                removeMetadataFromDOM(dom);

                // build summary and split objects:
                AFPSummary summary = makeSummary(dom);
                AFPObjectNode resourceGroup = extractResourceGroup(dom);
                // The summary and this list come from the same pruned tree, and mPageObjectIndex
                // is used as an index into this list; a bad index throws and is reported as an
                // ImageException.
                List<AFPObjectNode> pages = extractPages(dom);

                List<ImageAFP> allImages = new ArrayList<>();
                List<ImageInfo> infos = new ArrayList<>();
                Map<String, ImageInfo> additionalPages = new HashMap<>();
                Map<String, Object> printFileAuxiliaryObjects = new HashMap<>();
                // Stays null when no summary page matches the requested index, and then the method
                // returns null.
                ImageInfo info = null;
                for (AFPSummary.AFPSummaryPage summaryPage : summary.mPages)
                {
                    String pageURI = ImageUtil.setURIPageNumber(originalURI, summaryPage.mPageNumber);
                    int pageIndex = summaryPage.mPageObjectIndex;
                    AFPObjectNode page = pages.get(pageIndex);
                    // infos is the list still being filled, so once the loop ends every
                    // ImageInfo's "references" entry holds all pages.
                    ImageInfo currentInfo = createImageInfo(pageURI, context, summaryPage, resourceGroup, page, allImages, infos, printFileAuxiliaryObjects, summary.mPages.size());
                    infos.add(currentInfo);
                    // For example, a URI asking for page index 1 selects the summary page with
                    // mPageNumber 2; every other page is keyed by its own page URI.
                    if (summaryPage.mPageNumber == selectedPageIndex + 1)
                    {
                        info = currentInfo;
                    }
                    else
                    {
                        additionalPages.put(pageURI, currentInfo);
                    }
                }
                if (info != null)
                {
                    info.getCustomObjects().put("additionalPages", additionalPages);
                }
                return info;
            }
        }
        catch (RuntimeException e)
        {
            // Runtime failures from parsing or summarizing surface as ImageException, with the
            // original class name kept in the message.
            throw new ImageException(e.getClass().getName() + ": " + e.getMessage(), e);
        }
        finally
        {
            imageInputStream.reset();
        }
    }

    /**
     * Detaching a matched node removes its whole subtree with it.
     */
    private static void removeMetadataFromDOM(AFPObjectNode root) throws IOException
    {
        AFPBoxDOMSearch.depthFirstSearch(root, new AFPBoxDOMSearch.AFPNodeVisitor()
        {
            @Override
            public boolean onNode(AFPNode node) throws IOException
            {
                int typeID = node.getTypeID();
                if (typeID == 13889262 || typeID == 13869200)
                {
                    node.getParent().removeChild(node);
                    return false;
                }
                return true;
            }
        });
    }

    private static AFPSummary makeSummary(AFPObjectNode printFile) throws IOException
    {
        AFPSummaryWorker afpSummaryWorker = new AFPSummaryWorker(AFPBoxDOMLayer.newProcessor(printFile));
        afpSummaryWorker.run();
        AFPSummary summary = afpSummaryWorker.getResult();
        return summary;
    }

    /**
     * Searches depth-first in pre-order, returns the first match without looking inside it, and
     * returns null when none exists; leaf children are skipped.
     */
    private AFPObjectNode extractResourceGroup(AFPObjectNode node)
    {
        AFPLeafNode begin = node.getBegin();
        // begin resource group
        if (begin != null && begin.getTypeID() == 13871302)
        {
            return node;
        }
        for (AFPNode child : node.getChildren())
        {
            if (child instanceof AFPObjectNode)
            {
                AFPObjectNode candidate = extractResourceGroup((AFPObjectNode) child);
                if (candidate != null)
                {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * The result keeps the visiting order, which is the order the page indices in the summary are
     * resolved against.
     */
    private static List<AFPObjectNode> extractPages(AFPObjectNode root) throws IOException
    {
        List<AFPObjectNode> result = new ArrayList<>();
        AFPBoxDOMSearch.depthFirstSearch(root, new AFPBoxDOMSearch.AFPNodeVisitor()
        {
            @Override
            public boolean onNode(AFPNode node) throws IOException
            {
                if (!(node instanceof AFPObjectNode))
                {
                    return false;
                }
                AFPObjectNode objectNode = (AFPObjectNode) node;
                AFPLeafNode begin = objectNode.getBegin();
                // begin page
                if (begin != null && begin.getTypeID() == 13871279)
                {
                    result.add(objectNode);
                    return false;
                }
                return true;
            }
        });
        return result;
    }

    /**
     * The header is valid when the first byte is PREAMBLE and the fourth is 0xd3; the finally
     * block rewinds so the caller sees the untouched stream.
     */
    private static boolean isAFPStream(InputStream in) throws IOException
    {
        in.mark(4);
        try
        {
            byte[] header = new byte[4];
            int bytesRead = in.read(header);
            // A stream shorter than four bytes fails the check. Masking with 0xff compares the
            // signed byte as an unsigned value.
            return (bytesRead == 4 && header[0] == PREAMBLE && (header[3] & 0xff) == 0xd3);
        }
        finally
        {
            in.reset();
        }
    }

    @Override
    public int getPriority()
    {
        return 1000;
    }

    /**
     * Treats the summary page size as points, so a width of 612.0 becomes 612000 millipoints.
     */
    private static ImageInfo createImageInfo(String pageURI, ImageContext context, AFPSummary.AFPSummaryPage summaryPage, AFPObjectNode resourceGroup, AFPObjectNode currentPage, List<ImageAFP> outAllImages, List<ImageInfo> references, Map<String, Object> printFileAuxiliaryObjects, int numPages)
    {
        ImageSize size = new ImageSize();
        size.setSizeInMillipoints((int) (summaryPage.mSize.mWidth * 1000.0), (int) (summaryPage.mSize.mHeight * 1000.0));
        size.setResolution(context.getSourceResolution());
        // Pixel counts are derived from the millipoint size and resolution, so both must be set
        // first.
        size.calcPixelsFromSize();
        ImageInfo info = new ImageInfo(pageURI, "application/x-afp");
        info.setSize(size);
        ImageAFP imageAFP = new ImageAFP(info, resourceGroup, currentPage, summaryPage, outAllImages, printFileAuxiliaryObjects);
        outAllImages.add(imageAFP);
        info.getCustomObjects().put(ImageInfo.ORIGINAL_IMAGE, imageAFP);
        info.getCustomObjects().put("references", references);
        // Assumes pages are numbered 1 to numPages. With 3 pages, pages 1 and 2 are flagged as
        // having more images and page 3 is not.
        if (summaryPage.mPageNumber < numPages)
        {
            info.getCustomObjects().put(ImageInfo.HAS_MORE_IMAGES, Boolean.TRUE);
        }
        info.getCustomObjects().put(ImageInfo.IMAGE_COUNT, Integer.valueOf(numPages));
        return info;
    }
}
