package de.dorrevia.mtext.fop.render.txt;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.render.intermediate.AbstractBinaryWritingIFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * IF document handler that writes plain text. Page sequence start is delayed until the first page
 * so the structure tree is available.
 */
public class TXTDocumentHandler extends AbstractBinaryWritingIFDocumentHandler {

    /**
     * A text-line element is only collected if it carries this attribute; its value is the map
     * key.
     */
    private static String PTR_ATTRIBUTE_NAME = "foi:ptr";

    private TXTGenerator gen;

    private Dimension mPageSize;

    /** flag if soft hyphen shall be disabled */
    private boolean mDisableSoftHyphen = false;

    /** flag if empty line shall be inserted between text paragraphs */
    private boolean mEmptyLineBetweenParagraphs = false;

    /** index of the current page sequence */
    private int pageSequenceIndex;
    
    private Map<String, String> mParagraphStyleMap = null;

    private boolean mConcatenateParagraphLines = false;

    /**
     * Maps each foi:ptr value to its text-line node. It is filled at each page sequence start and
     * the same map is handed to every TXTPainter.
     */
    private Map<String, Node> mTextLineNodeMap = new HashMap<String, Node>();

    /** last processed text node (used for empty line insertion) */
    private Node mLastProcessedTextNode = null;

    /** the number of pages */
    private int mPageCount;

    /** if startPageSequence was called */
    private boolean mStartPageSequencePending = false;

    /** pending startPageSequence id */
    private String mStartPageSequencePendingId = null;

    /** whether the output shall be ascii only characters */
    private boolean mConvertToAscii;

    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#getConfigurator()
     */
    public IFDocumentHandlerConfigurator getConfigurator() {
        return new TXTDocumentHandlerConfigurator(getUserAgent());
    }

    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#supportsPagesOutOfOrder()
     */
    public boolean supportsPagesOutOfOrder() {
        // Pages must arrive in document order.
        return false;
    }

    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#getMimeType()
     */
    public String getMimeType() {
        return "application/X-kw-txt";
    }

    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#endPageSequence()
     */
    public void endPageSequence() throws IFException {
        // A page sequence without pages never runs the delayed start. The index is still advanced
        // so it stays in step with the structure tree page sequences.
        mStartPageSequencePending = false;
        mStartPageSequencePendingId = null;
        pageSequenceIndex++;

    }

    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#startPage(int, 
     *              java.lang.String, java.lang.String, java.awt.Dimension)
     */
    public void startPage(int index, String name, String pageMasterName, Dimension size)
                                    throws IFException {
        // Runs the delayed page sequence start on the first page only, because
        // performStartPageSequence clears the pending flag.
        if (mStartPageSequencePending) {
            performStartPageSequence(mStartPageSequencePendingId);
        }
        this.mPageSize = size;
        // Counts started pages across all page sequences.
        mPageCount++;
    }

    /**
     * @see org.apache.fop.render.intermediate.IFDocumentHandler#endPage()
     */
    public void endPage() throws IFException {
    }

    @Override
    protected IFPainter internalStartPageContent() throws IFException {
        return new TXTPainter(this, mTextLineNodeMap);
    }

    /**
     * Extension objects are ignored for text output.
     */
    @Override
    public void handleExtensionObject(Object extension) throws IFException {
    }

    @Override
    public void startDocument() throws IFException {
        super.startDocument();
        // The ASCII flag must be configured before this point; changing it later does not affect
        // the generator already created.
        this.gen = new TXTGenerator(this.outputStream, mConvertToAscii);
    }

    /** @return the text generator used to write the text file */
    public TXTGenerator getTXTGenerator() {
        return gen;
    }

    /**
     * Creates a new {@link TXTGraphics2D} instance.
     * @return the new Graphics2D instance
     */
    public TXTGraphics2D createGraphics2D() {
        TXTGraphics2D g = new TXTGraphics2D();
        return g;
    }

    /** @return the page dimensions of the current page */
    public Dimension getPageSize() {
        return mPageSize;
    }

    public boolean isSoftHyphenDisabled() {
        return mDisableSoftHyphen;
    }

    public void setSoftHyphenDisabled(boolean mDisableSoftHyphen) {
        this.mDisableSoftHyphen = mDisableSoftHyphen;
    }

    public boolean insertEmptyLineBetweenParagraphs() {
        return mEmptyLineBetweenParagraphs;
    }

    public void setEmptyLineBetweenParagraphs(boolean mEmptyLineBetweenParagraphs) {
        this.mEmptyLineBetweenParagraphs = mEmptyLineBetweenParagraphs;
    }

    @Override
    public void startPageSequence(String id) throws IFException {
        // we have to wait with startPageSequence, until the content of the 
        // first page of the page sequence is available, to make the
        // structure available for resolving paragraph style and other
        // things
        mStartPageSequencePending = true;
        mStartPageSequencePendingId = id;

    }

    private void performStartPageSequence(String id) throws IFException {
        // The structure tree page sequence is found by pageSequenceIndex, which counts every ended
        // sequence, including empty ones.
        super.startPageSequence(id);
        // collect the text line nodes for later reference
        NodeList nodeList = getContext().getStructureTree()
                                        .getPageSequence(pageSequenceIndex);
        collectTextLineNodes(nodeList);
        mStartPageSequencePending = false;
        mStartPageSequencePendingId = null;
    }

    public Map<String, String> getParagraphStyle() {
        return mParagraphStyleMap;
    }

    public void setParagraphStyle(Map<String, String> paragraphStyleMap) {
        this.mParagraphStyleMap = paragraphStyleMap;
    }

    public boolean concatenateParagraphLines() {
        return mConcatenateParagraphLines;
    }

    public void setConcatenateParagraphLines(boolean concatenateParagraphLines) {
        this.mConcatenateParagraphLines = concatenateParagraphLines;
    }


    /**
     * Walks the tree depth-first. If several text-line elements share a ptr value, the last one
     * visited wins.
     */
    private void collectTextLineNodes(NodeList nodeList) {
        if (nodeList != null && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element el = (Element)nodeList.item(i);
                if (el.getLocalName().equals("text-line") && 
                                el.hasAttribute(PTR_ATTRIBUTE_NAME)) {
                    String ptr = el.getAttribute(PTR_ATTRIBUTE_NAME);
                    mTextLineNodeMap.put(ptr, nodeList.item(i));
                }
                collectTextLineNodes(el.getChildNodes());
            }
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    public Node getLastProcessedTextNode() {
        return mLastProcessedTextNode;
    }

    public void setLastProcessedTextNode(Node lastProcessedTextNode) {
        this.mLastProcessedTextNode = lastProcessedTextNode;
    }

    /**
     * Returns whether the output is converted to pure ascii (using accent normalization) or not.
     *
     * @return Returns whether the output is converted to pure ascii.
     */
    boolean isConvertToAscii() {
        // Package-private; set by the configurator from the "convert-to-ascii" option.
        return this.mConvertToAscii;
    }

    /**
     * Sets whether the output shall be converted to pure ascii (using accent normalization) or not.
     *
     * @param convertToAscii True if output is converted to pure ascii.
     */
    void setConvertToAscii(boolean convertToAscii) {
        this.mConvertToAscii = convertToAscii;
    }

}
