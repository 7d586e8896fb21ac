package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.format.extensions.docinfo.DocInfoObj;

import java.awt.Dimension;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

/**
 * Document handler for the HTML output.
 * <p>
 * A {@link DocInfoObj} extension object is converted by {@link HTMLDocInfoHandler}
 * into meta information, which is written into the &lt;head&gt;&lt;/head&gt;
 * section of the HTML document.
 */
public class HTMLDocumentHandler extends AbstractBinaryWritingIFDocumentHandler {

    /** The generator used by the document handler */
    protected HTMLGenerator mGenerator;

    /** The size of the current page. */
    private Dimension mPageSize;

    /** The vertical position of the current page */
    private double mPagePosition;

    /**
     * The default title to be used if doc-info does not specify a title.
     */
    protected String mDefaultTitle;

    /**
     * The default author to be used if doc-info does not specify an author.
     */
    protected String mDefaultAuthor;

    /**
     * The default copyright to be used if doc-info does not specify a copyright.
     */
    protected String mCopyright;

    /**
     * Defines if fallback fonts have to be specified.
     */
    private boolean mSpecifyFallbackFont = true;

    /**
     * Defines if the output of the generator must be packed.
     */
    protected boolean mIsOutputPacked = false;

    /**
     * Defines if soft hyphens should be disabled.
     */
    private boolean mDisableSoftHyphen = false;

    /** Defines an image and the base URI, which must be set for that image */
    public static class ReferencedImage {

        /** The image name mask */
        private final String mImageName;

        /** The base URI to be used for the image */
        private final String mBaseUri;

        /**
         * Creates a new ReferencedImage object.
         * @param imageName    the image name mask
         * @param baseUri      the base URI
         */
        public ReferencedImage(final String imageName, final String baseUri) {
            // imageName is later used as a regular expression, so it is required. A null base URI
            // is stored as "", so getBaseUri never returns null.
            if (imageName == null) {
                throw new IllegalArgumentException("imageName must not be null!");
            }
            this.mImageName = imageName;
            this.mBaseUri = (baseUri == null) ? "" : baseUri;
        }

        /**
         * Specifies, if the image name matches.
         * @param name the image name to check
         * @return true, if the image name matches the image name mask
         *         specified by this reference image instance
         */
        public boolean matches(final String name) {
            if (name == null) {
                throw new IllegalArgumentException("name must not be null!");
            }
            // The whole name must match the mask. For example, ".*\\.png" matches "logo.png", but
            // "png" does not. An invalid pattern fails here, not in the constructor.
            return name.matches(this.mImageName);
        }

        /**
         * Obtains the name mask.
         * @return the image name mask
         */
        public  String getNameMask() {
            return mImageName;
        }

        /**
         * Obtains the base URI
         * @return the base URI to be set
         */
        public String getBaseUri() {
            return mBaseUri;
        }

    } // class ReferencedImage

    /** The list of referenced images */
    private final List<ReferencedImage> mReferencedImages = new LinkedList<ReferencedImage>();


    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#
     * getConfigurator()
     */
    @Override
    public IFDocumentHandlerConfigurator getConfigurator() {
        return new HTMLDocumentHandlerConfigurator(getUserAgent());
    }

    /**
     * Indicates whether this document handler supports page sequences being
     * painted out of order.
     * @return always false, as the HTML renderer does not support out of order painting
     */
    public boolean supportsPagesOutOfOrder() {
        // Pages arrive in order, which endPage relies on when it sums the page heights into
        // mPagePosition.
        return false;
    }

    /**
     * @return the MIME type: "application/X-kw-html".
     */
    @Override
    public String getMimeType() {
        // This must equal the MIME type in HTMLDocumentHandlerMaker, and the configurator looks up
        // the renderer configuration under it.
        return "application/X-kw-html";
    }


    @Override
    public void startDocument() throws IFException {
        // Each document restarts at vertical position 0. The packed flag must be set before this
        // call, because it selects the generator class below.
        super.startDocument();
        mPagePosition = 0;
        try {
            this.mGenerator = (mIsOutputPacked) ? new HTMLPackingGenerator(outputStream) :
                                         new HTMLEmbeddingGenerator(outputStream);

            // write first lines of HTML
            mGenerator.writeln("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
            mGenerator.writeln("");
            // The head and body start tags come from startDocumentHeader and endDocumentHeader.
            mGenerator.writeln("<html>");
        } catch (IOException ex) {
            throw new IFException("I/O error in startDocument()", ex);
        }
    }

    @Override
    public void endDocument() throws IFException {
        try {
            // This closes the body opened in endDocumentHeader. The generator is closed before
            // super.endDocument.
            mGenerator.writeln("</body>");
            mGenerator.writeln("</html>");
            mGenerator.close();
        } catch (IOException ex) {
            throw new IFException("I/O error in endDocument()", ex);
        }
        super.endDocument();
    }

    @Override
    public void startDocumentHeader() throws IFException {
        super.startDocumentHeader();
        try {
            mGenerator.writeln("<head>");
            // The doc-info meta tags from handleExtensionObject follow these lines inside the
            // head.
            mGenerator.writeln("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        } catch (IOException ex) {
            throw new IFException("I/O error in startDocumentHeader()", ex);
        }
    }

    @Override
    public void endDocumentHeader() throws IFException {
        super.endDocumentHeader();
        try {
            mGenerator.writeln("</head>");
            mGenerator.writeln("<body>");
        } catch (IOException ex) {
            throw new IFException("I/O error in endDocumentHeader()", ex);
        }
    }

    /**
     * Specifies, if the given <code>str</code> is empty.
     * @param str   the sring to check
     * @return true, if <code>str</code> is null or <code>trim(str)</code> is empty
     */
    public static boolean stringEmpty(final String str) {
        // trim() removes all characters up to U+0020, so "\t " counts as empty.
        return ((str == null) || (str.trim().length() == 0));
    }

    @Override
    public void endPageSequence() throws IFException {
        // does nothing
    }

    @Override
    public void startPage(final int index, final String name,
                          final String pageMasterName, final Dimension size)
                            throws IFException {
        // endPage reads this size, so startPage must come before every endPage.
        mPageSize = size;
    }

    @Override
    public void endPage() throws IFException {
        // Adds the height of each finished page. For example, two pages of height 842000 put the
        // third page at 1684000, in the units of the page size.
        mPagePosition += mPageSize.getHeight();
    }

    protected IFPainter internalStartPageContent() throws IFException {
        // A new painter is created for each page.
        return new HTMLPainter(this);
    }

    /**
     * Sets additional information for the HTML output.
     * @param extension The extension object.
     * @throws IFException in case of an I/O error while writing the doc-info
     */
    @Override
    public void handleExtensionObject(final Object extension) throws IFException {
        if (extension instanceof DocInfoObj) {
            // The tags are written at once. They land inside the head only if the extension
            // arrives between startDocumentHeader and endDocumentHeader. Other extension types are
            // ignored.
            HTMLDocInfoHandler htmlDocInfo = new HTMLDocInfoHandler((DocInfoObj) extension,
                    getUserAgent(), this.mDefaultTitle, this.mDefaultAuthor, mCopyright);
            try {
                htmlDocInfo.writeToGenerator(this.mGenerator);
            } catch (IOException ex) {
                throw new IFException("I/O error in handleDocInfo()", ex);
            }

        }
    }

    /**
     * Obtains the generator for direct access, i.e. by a plain Java renderer
     * @return the generator for direct access, i.e. by a plain Java renderer
     */
    public HTMLGenerator getHTMLGenerator() {
        // This is null until startDocument has run.
        return mGenerator;
    }

    /**
     * Returns the vertical position of the current page, i.e. the sum of the
     * heights of all previous pages.
     * @return the y position of the current page.
     */
    public double getPagePosition() {
        return mPagePosition;
    }

    /**
     * Specifies the default title to be used if doc-info does not specify a title.
     * @param defaultTitle   the default title
     */
    public void setDefaultTitle(final String defaultTitle) {
        mDefaultTitle = defaultTitle;
    }

    /**
     * Specifies the default autor to be used if doc-info does not specify an autor.
     * @param defaultAuthor    the default author
     */
    public void setDefaultAuthor(final String defaultAuthor) {
        mDefaultAuthor = defaultAuthor;
    }

    /**
     * Specifies the default copyright string to be used if doc-info does not specify a copyright.
     * @param copyright    the copyright to be set
     */
    public void setCopyright(final String copyright) {
        mCopyright = copyright;
    }

    /**
     * Specifies if the "font-name:fallback-font-name" syntax should be used for fonts.
     * @param specifyFallbackFont    specifies if fallback fon have to be specified
     */
    public void setSpecifyFallbackFont(final boolean specifyFallbackFont) {
        this.mSpecifyFallbackFont = specifyFallbackFont;
    }

    /**
     * Defines if the generated output has to be packed
     * @param isEnabled    a value of true means using HTMLPackingGenerator
     *                                 instead of HTMLEmbeddingGenerator
     */
    public void setPackedOutputEnabled(final boolean isEnabled) {
        this.mIsOutputPacked = isEnabled;
    }

    /**
     * Specifies if font selection using "font-name:fallback-font-name" syntax is enabled.
     * @return  true, if font selection using fallback is enabled, false otherwise
     */
    public boolean getSpecifyFallbackFont() {
        return mSpecifyFallbackFont;
    }

    /**
     * Adds a new image to the list of referenced images.
     * @param referencedImage    the image to be handled
     */
    public void addReferencedImage(final ReferencedImage referencedImage) {
        mReferencedImages.add(referencedImage);
    }

    /**
     * Obtains the list of referenced images.
     * @return the list of referenced images
     */
    public List<ReferencedImage> getReferencedImages() {
        // This returns the handler's own list, so changes made by the caller affect this handler.
        return mReferencedImages;
    }

    /**
     * Obtains the size of the current page
     * @return the size of the current page
     */
    public Dimension getPageSize() {
        return mPageSize;
    }

    /**
     * Specifies if the disabling of soft hyphens is set.
     * @return true, if soft hyphens are disabled
     */
    public boolean isSoftHyphenDisabled() {
        return mDisableSoftHyphen;
    }

    /**
     * Sets or unsets disabling of soft hyphens.
     * @param disable a value of true deactivates soft hyphens.
     */
    public void setSoftHyphenDisabled(final boolean disable) {
        this.mDisableSoftHyphen = disable;
    }

    /**
     * @see org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler
     * #getContext()
     */
    @Override
    public IFContext getContext() {
        return super.getContext();
    }

    /**
     * @see org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler#setContext(IFContext)
     */
    @Override
    public void setContext(final IFContext context) {
        // HTMLDocumentHandlerMaker sets the context right after construction.
        super.setContext(context);
    }

} // class HTMLDocumentHandler
