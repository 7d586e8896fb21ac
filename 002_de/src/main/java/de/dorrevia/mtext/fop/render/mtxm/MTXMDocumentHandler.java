package de.dorrevia.mtext.fop.render.mtxm;

import de.dorrevia.mtext.editor.model.Constants;

import java.awt.Dimension;
import java.io.IOException;

import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * Document handler to generate MTXM output.
 *
 */
public class MTXMDocumentHandler extends AbstractBinaryWritingIFDocumentHandler
{

    /**
     * Tolerance for page size comparisons, in the units of the size passed to startPage.
     */
    private int DEFAULT_ERROR_MARGIN = 1000;

    protected MTXMGenerator gen;
    private String extractedImageDir = null;
    /**
     * The stored size starts at Constants.DEFAULT_PAGE_SIZE and changes only when a new paper size
     * is written.
     */
    private double pageWidth = Constants.DEFAULT_PAGE_SIZE.getWidth();
    private double pageHeight = Constants.DEFAULT_PAGE_SIZE.getHeight();
    private boolean isPageLandscape = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public IFDocumentHandlerConfigurator getConfigurator()
    {
        return new MTXMDocumentHandlerConfigurator(getUserAgent());
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsPagesOutOfOrder()
    {
        // Pages must arrive in order, because section lines are written to the stream one after
        // another.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType()
    {
        // Must equal the MIME type in MTXMDocumentHandlerMaker. The configurator also uses it to
        // find the renderer configuration.
        return "application/X-kw-mtxm";
    }

    @Override
    public void endPageSequence() throws IFException {
        // Nothing to do
    }

    /**
     * When not landscape, true if the new page is the stored size with width and height swapped;
     * when landscape, true if it is the stored size again. Each within DEFAULT_ERROR_MARGIN. A
     * square page matches both ways and keeps the orientation.
     */
    private boolean changePageOrientation(int pageWidth, int pageHeight) {
        if (this.isPageLandscape) {
            return pageSizeMatches(pageWidth, pageHeight, DEFAULT_ERROR_MARGIN)
                    && !pageSizeMatches(pageHeight, pageWidth, DEFAULT_ERROR_MARGIN);
        }
        return pageSizeMatches(pageHeight, pageWidth, DEFAULT_ERROR_MARGIN)
                && !pageSizeMatches(pageWidth, pageHeight, DEFAULT_ERROR_MARGIN);
    }

    private boolean pageSizeMatches(int pageWidth, int pageHeight, int epsilon) {
        // A strict comparison: a difference equal to epsilon does not match.
        return (Math.abs(this.pageWidth - pageWidth) < epsilon && Math.abs(this.pageHeight - pageHeight) < epsilon);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage(int index, String name, String pageMasterName, Dimension size) throws IFException {
        // Every page but the first starts a new section with a page break.
        if (index > 0) {
            // Handle begin of regular page
            try {
                gen.writeln(".SECTION breakBefore=page");
            } catch (IOException ioe) {
                throw new IFException("I/O error in endPage()", ioe);
            }
        }

        // Fractions are dropped before comparing.
        int pageHeight = (int) size.getHeight();
        int pageWidth = (int) size.getWidth();
        try {
            // Orientation is checked first, so a swapped page writes a landscape section instead
            // of a new paper size. That branch keeps the stored size.
            if (changePageOrientation(pageWidth, pageHeight)) {
                // Page orientation changes
                if (isPageLandscape) {
                    gen.writeln(".SECTION landscape=false");
                } else {
                    gen.writeln(".SECTION landscape=true");
                }
                isPageLandscape = !isPageLandscape;
            } else if (!pageSizeMatches(isPageLandscape ? pageHeight : pageWidth,
                    isPageLandscape ? pageWidth : pageHeight, DEFAULT_ERROR_MARGIN)) {
                // Page size changes. The new size is stored as it stands, so it is not turned.
                if (isPageLandscape) {
                    gen.writeln(".SECTION landscape=false");
                    isPageLandscape = false;
                }
                this.pageWidth = pageWidth;
                // The raw values are stored, so later comparisons use the same units as size.
                this.pageHeight = pageHeight;
                // Converted with Constants.twipsToMGraf, divided by 100 and rounded; the result is
                // written with an mm suffix.
                pageWidth = Math.round(Constants.twipsToMGraf(pageWidth) / 100f);
                pageHeight = Math.round(Constants.twipsToMGraf(pageHeight) / 100f);
                gen.writeln(".SECTION paperSize=(" + pageWidth + "mm," + pageHeight + "mm)");
            }
        } catch (IOException ioe) {
            throw new IFException("I/O error in endPage()", ioe);
        }
    }

    @Override
    public void endPageContent() throws IFException {
        super.startDocument();
        super.endPageContent();
    }

    @Override
    public void endPage() throws IFException {
        super.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    protected IFPainter internalStartPageContent() throws IFException {
        return new MTXMPainter(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleExtensionObject(Object extension) throws IFException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws IFException {
        super.startDocument();
        // The generator exists only after startDocument; page methods and getMTXMGenerator rely on
        // it being set by then.
        gen = new MTXMGenerator(this.outputStream);

        try {
            // The model line is the first output of every document.
            gen.writeln(".MODEL type=FORM");
        } catch (IOException ioe) {
            throw new IFException("I/O error in startDocument()", ioe);
        }
    }


    /**
     * MTXM Generator getter.
     * @return MTXMGenerator
     */
    public MTXMGenerator getMTXMGenerator() {
        return gen;
    }

    /**
     * Get the output directory of extracted images.
     * @return String the image source path
     */
    public String getExtractedImageDir() {
        return extractedImageDir;
    }

    /**
     * Set the output directory of extracted images.
     *
     * @param extractedImageDir String the image source path
     */
    public void setExtractedImageDir(String extractedImageDir) {
        this.extractedImageDir = extractedImageDir;
    }

    /**
     * Page width getter.
     * @return the page width
     */
    public double getPageWidth() {
        return pageWidth;
    }

    /**
     * Page height getter.
     * @return the page height
     */
    public double getPageHeight() {
        return pageHeight;
    }
}
