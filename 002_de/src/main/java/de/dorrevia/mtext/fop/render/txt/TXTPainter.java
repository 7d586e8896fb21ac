package de.dorrevia.mtext.fop.render.txt;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.format.extensions.graf.MGrafImageObj;
import de.dorrevia.mtext.format.render.IFPainterFeatureInfo;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.intermediate.AbstractIFPainter;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFState;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * IFPainter implementation that generates TXT code.
 */
public class TXTPainter extends AbstractIFPainter<TXTDocumentHandler> implements IFPainterFeatureInfo
{
    /** the logging instance */
    private static Log log = LogFactory.getLog(TXTPainter.class);

    /** TXT generator used internally */
    private TXTGenerator gen;

    /**
     * Text gathered for the current output line, written by flushText. Null means nothing is
     * pending.
     */
    private TextObject currentText;

    /** Graphics State for the TXT output */
    private GraphicContext graphicContext = new GraphicContext();

    /** Stack holding graphic contexts. */
    private Stack graphicContextStack = new Stack();

    /** True when the last written text did not end its visual line. */
    private boolean continueLine = false;

    /**
     * May be null or empty. In that case no paragraph logic runs and every flushed text that ends
     * its line is written followed by a new line.
     */
    private Map<String, Node> mTextLineNodeMap;

    private Map<String, String> mParagraphStyleMap = null;

    /**
     * Main constructor
     * @param documentHandler the parent document handler
     * @param textLineNodeMap map from structure pointers to text line nodes
     */
    public TXTPainter(final TXTDocumentHandler documentHandler, final Map<String, Node> textLineNodeMap)
    {
        super(documentHandler);
        this.gen = documentHandler.getTXTGenerator();
        // TextObject reads font metrics from this state, so it must exist before the first
        // drawText.
        this.state = IFState.create();
        mTextLineNodeMap = textLineNodeMap;

        this.mParagraphStyleMap = documentHandler.getParagraphStyle();
    }

    /** {@inheritDoc} */
    public void startViewport(AffineTransform transform, Dimension size, Rectangle clipRect) throws IFException
    {
    }

    /** {@inheritDoc} */
    public void endViewport() throws IFException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startGroup(AffineTransform transform) throws IFException
    {
        // Every startGroup must be paired with an endGroup. An unmatched endGroup pops an empty
        // stack and throws.
        saveGraphicsState();
        try
        {
            concatenateTransformationMatrix(transform);
        }
        catch (IOException ioe)
        {
            throw new IFException("I/O error in startGroup()", ioe);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void endGroup() throws IFException
    {
        restoreGraphicsState();
    }

    /** {@inheritDoc} */
    @Override
    public void drawText(int x, int y, int letterSpacing, int wordSpacing, int[] dx, String text) throws IFException
    {
        // Empty text returns here, so it neither starts a new TextObject nor flushes the pending
        // one.
        if (text.length() == 0)
        {
            return;
        }

        Point2D.Float orgPoint = new Point2D.Float(x, y);
        Point2D.Float transPoint = new Point2D.Float();
        // Coordinates pass through the current group transform before unit conversion. Line
        // grouping compares the converted y values, so texts whose y maps to the same value join
        // one line.
        graphicContext.getTransform().transform(orgPoint, transPoint);
        int coorX = (int) Constants.twipsToMGraf(transPoint.getX());
        int coorY = (int) Constants.twipsToMGraf(transPoint.getY());
        if (getContext().isHyphenated())
        {
            // A trailing soft hyphen is dropped when paragraph lines are concatenated, so the word
            // joins the next line. It becomes "-" when soft hyphens are disabled, and is kept
            // otherwise.
            if (text.endsWith("\u00ad"))
            {
                // Soft hyphen is found, be cautions to consider actual feature option
                if (documentHandler.concatenateParagraphLines())
                {
                    text = text.substring(0, text.length() - 1);
                }
                else if (documentHandler.isSoftHyphenDisabled())
                {
                    text = text.substring(0, text.length() - 1) + "-";
                }
            }
        }
        if (currentText == null)
        {
            // First element
            currentText = new TextObject(coorX, coorY, state, text, wordSpacing, letterSpacing,
                                         mTextLineNodeMap == null ? null : mTextLineNodeMap.get(getContext().getStructurePointer()));
        }
        else if (currentText.getPosition().y != coorY)
        {
            // If text is in a different line generate a new instance
            try
            {
                flushText(true);
            }
            catch (IOException e)
            {
                throw new IFException("I/O error in drawText()", e);
            }
            currentText = new TextObject(coorX, coorY, state, text, wordSpacing, letterSpacing,
                                         mTextLineNodeMap == null ? null : mTextLineNodeMap.get(getContext().getStructurePointer()));
        } // If text is in the same line
        else
        {
            // End of the pending run is its start x plus the converted width of its text and one
            // space. Example: start 100, converted width 50 gives 150. Text at x 151 starts a new
            // object, while text at x 150 is appended directly.
            int width = Constants.twipsToMGraf(currentText.getTextWidth() + currentText.getSpaceWidth());
            width += currentText.getPosition().x;

            // Add a sempty space between different texts only if they are not
            // the same string
            if (coorX > width)
            {
                String tmpText = currentText.getText();
                // Add a space only if there is a string and is not a whitespace already
                if (tmpText.length() > 0 && tmpText.charAt(tmpText.length() - 1) != ' ')
                {
                    currentText.appendText(" ", 0, 0, null);
                }
                // Generate a new current text in this case
                try
                {
                    flushText(false);
                }
                catch (IOException e)
                {
                    throw new IFException("I/O error in drawText()", e);
                }
                currentText = new TextObject(coorX, coorY, state, text, wordSpacing, letterSpacing,
                                             mTextLineNodeMap == null ? null : mTextLineNodeMap.get(getContext().getStructurePointer()));
            }
            else
            {
                // Adjacent or overlapping text is joined with no separator added.
                currentText.appendText(text, wordSpacing, letterSpacing, state);
            }
        }
    }

    /**
     * Find a node that identifies the current paragraph
     * @param current the text node
     * @return the nearest "block" ancestor, otherwise the direct parent, or null for a null node
     */
    private Node findParagraphNode(final Node current)
    {
        if (current == null)
        {
            return null;
        }
        Node parent = current.getParentNode();
        while (parent != null)
        {
            if ("block".equals(parent.getLocalName()))
            {
                return parent;
            }
            parent = parent.getParentNode();
        }
        return current.getParentNode();
    }

    /**
     * Write the current text buffer to the output stream writer
     */
    public void flushText(boolean newLine) throws IOException
    {
        // Whitespace-only text is dropped, but the pending text is still cleared below.
        if (currentText != null)
        {
            boolean hasText = currentText.getText().trim().length() != 0;
            boolean byParagraph = mTextLineNodeMap != null && mTextLineNodeMap.size() > 0;
            // Whitespace-only texts are skipped
            if (hasText)
            {
                if (byParagraph)
                {
                    Node currentPar = this.findParagraphNode(currentText.getNode());
                    Node previousPar = this.findParagraphNode(documentHandler.getLastProcessedTextNode());
                    // It is possible there is not children
                    // Example <text:p text:style-name="wrongStyle"/>
                    boolean isDifferentParagraph = !continueLine && (currentPar != null && previousPar != null && !currentPar.equals(previousPar));

                    if (isDifferentParagraph && previousPar != null)
                    {
                        // Blank lines are taken from the previous paragraph's style. A zero or
                        // negative count writes none.
                        final int count = this.computeBlankLineNumber(previousPar);
                        for (int i = 0; i < count; i++)
                        {
                            gen.newLine();
                        }
                    }
                    // The new line is written before the text, not after it. Lines of one
                    // paragraph are joined with no separator when concatenation is on.
                    if (!continueLine && (isDifferentParagraph || !documentHandler.concatenateParagraphLines()))
                    {
                        if (previousPar != null)
                        {
                            // Alway write a new line before the current text
                            gen.newLine();
                        }
                        else if (documentHandler.getPageCount() > 1)
                        {
                            // All pages begins whith a new line, except the first one
                            gen.newLine();
                        }
                    }
                    documentHandler.setLastProcessedTextNode(currentText.getNode());
                    gen.write(currentText.getText(), null);
                }
                else
                {
                    // No line node information, write the text followed by a new line if it ends
                    // its line
                    gen.write(currentText.getText(), null);
                    if (newLine)
                    {
                        gen.newLine();
                    }
                }
            }
            else if (newLine && continueLine && !byParagraph)
            {
                // Ends the line that the texts before left open
                gen.newLine();
            }
            continueLine = !newLine && (continueLine || hasText);
            currentText = null;
        }
    }

    /**
     * Number of blank lines to write after a paragraph. The global empty-line option forces 1.
     * Otherwise the space-separated "style" attribute is searched from its last entry to its
     * first, so later styles win. Keys are upper-cased, and "DEFAULT" is the fallback. With no
     * match, or with no style map, the result is 0. A value that is not a number raises an
     * IOException.
     */
    private int computeBlankLineNumber(final Node parNode)
        throws IOException
    {
        if (documentHandler.insertEmptyLineBetweenParagraphs())
        {
            // Overrides the use of blank lines number for each style
            return 1;
        }
        String blankLinesNumber = null;
        if (mParagraphStyleMap != null)
        {
            String parStyles = obtainNodeAttributte(parNode.getAttributes(), "style");
            if (parStyles != null)
            {
                String[] styleArray = parStyles.split(" ");
                for (int i = styleArray.length - 1; i >= 0; i--)
                {
                    blankLinesNumber = mParagraphStyleMap.get(styleArray[i].toUpperCase());
                    if (blankLinesNumber != null)
                    {
                        break;
                    }
                }
            }
            if (blankLinesNumber == null)
            {
                // Default value can be expresed in place of undefined styles
                blankLinesNumber = mParagraphStyleMap.get("DEFAULT");
            }
        }
        if (blankLinesNumber == null)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(blankLinesNumber);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Found an invalid number of blank lines: " + blankLinesNumber, e);
        }
    }

    private void saveGraphicsState()
    {
        // The saved object is pushed and work continues on a clone, so changes made inside the
        // group never reach the saved context. Restoring simply drops the clone.
        graphicContextStack.push(graphicContext);
        graphicContext = (GraphicContext) graphicContext.clone();
    }

    private void restoreGraphicsState()
    {
        graphicContext = (GraphicContext) graphicContextStack.pop();
    }

    private void concatenateTransformationMatrix(AffineTransform transform) throws IOException
    {
        // Identity transforms are skipped because they would not change the context.
        if (!transform.isIdentity())
        {
            graphicContext.transform(transform);
        }
    }

    /** {@inheritDoc} */
    public void clipRect(Rectangle rect) throws IFException
    {
    }

    /** {@inheritDoc} */
    public void fillRect(Rectangle rect, Paint fill) throws IFException
    {
    }

    public void drawImage(String uri, Rectangle rect) throws IFException
    {
    }

    public void drawImage(final Object obj, final Rectangle rect)
        throws IFException
    {
        // Only MGrafImageObj is handled, and other objects are ignored. Pending text is flushed
        // first so it is written before the image output.
        if (obj instanceof MGrafImageObj)
        {
            try
            {
                // Write the current line to the output stream
                flushText(true);
            }
            catch (IOException e)
            {
                throw new IFException("I/O error in drawImage()", e);
            }

            // Image images get handled inline when painting is triggered.
            drawImageUsingObject(obj, rect);
        }
    }

    /**
     * Returns the context of the document handler.
     */
    protected IFContext getContext()
    {
        return documentHandler.getContext();
    }

    protected RenderingContext createRenderingContext()
    {
        // The anonymous context reads the painter's graphic context at call time, so image
        // handlers see the transform of the group open at that moment.
        TXTRenderingContext txtContext = new TXTRenderingContext(getUserAgent(), gen)
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Point2D transformedPoint(final int x, final int y)
            {
                return TXTPainter.this.transformedPoint(x, y);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public GraphicContext getGraphicContext()
            {
                return TXTPainter.this.graphicContext;
            }

            /**
             * {@inheritDoc}
             */
            public Dimension getPageSize()
            {
                return documentHandler.getPageSize();
            }
        };

        return txtContext;
    }

    /**
     * Returns the transformation of the current graphic context.
     */
    protected AffineTransform getTransform()
    {
        return this.graphicContext.getTransform();
    }

    private Point2D transformedPoint(final int x, final int y)
    {
        Point2D.Float orgPoint = new Point2D.Float(x, y);
        Point2D.Float transPoint = new Point2D.Float();
        graphicContext.getTransform().transform(orgPoint, transPoint);
        return transPoint;
    }

    /**
     * Text of one output line starting at a fixed position, with its accumulated width in font
     * units.
     */
    private class TextObject
    {
        private Point position;
        private StringBuffer text;
        private int textWidth = 0;
        private int spaceWidth = 0;
        private Node node;

        /**
         * Creates a new TextObject
         * @param x the x coordinate
         * @param y the y coordinate
         * @param state the painter state used for the font metrics
         * @param text the text
         * @param wordSpacing the word spacing
         * @param letterSpacing the letter spacing
         * @param node the text line node, may be null
         */
        public TextObject(int x, int y, IFState state, String text, int wordSpacing, int letterSpacing, Node node)
        {
            this.position = new Point(x, y);
            this.text = new StringBuffer();
            this.node = node;
            appendText(text, wordSpacing, letterSpacing, state);
        }

        public void appendText(final String appendText, final int wordSpacing, final int letterSpacing, final IFState ifstate)
        {
            // With a null state the text is appended without changing the width.
            if (ifstate != null)
            {
                FontInfo fontInfo = documentHandler.getFontInfo();
                FontTriplet triplet;
                Font font;
                if (fontInfo != null)
                {
                    triplet = fontInfo.fontLookup(ifstate.getFontFamily(), ifstate.getFontStyle(),
                        ifstate.getFontWeight());
                    if (triplet != null)
                    {
                        font = fontInfo.getFontInstance(triplet, ifstate.getFontSize(), false);
                    }
                    else
                    {
                        font = null;
                    }
                }
                else
                {
                    font = null;
                }
                // Without font metrics only a warning is logged and the width stays unchanged, so
                // later gap checks use the width computed so far.
                if (font == null)
                {
                    log.warn("Cannot read metrics for font " + ifstate.getFontFamily() + ", " + ifstate.getFontStyle()
                                 + ", " + ifstate.getFontWeight());
                }
                else
                {
                    // Compute word space with
                    this.spaceWidth = font.getCharWidth(' ') + wordSpacing;

                    // Count numer of space into the string
                    StringBuffer buff = new StringBuffer(appendText);
                    // Spaces are removed and counted, and each space is charged at spaceWidth.
                    // Every other character costs its width plus letterSpacing. Example: "ab c"
                    // with a=500, b=600, c=400, space 250 and zero spacing gives 1500 + 250 =
                    // 1750.
                    int numSpace = 0;
                    int index = buff.indexOf(" ");
                    while (index != -1)
                    {
                        buff.deleteCharAt(index);
                        numSpace++;
                        index = buff.indexOf(" ");
                    }

                    // Compute string with, but its does not consider space
                    // length
                    for (int i = 0; i < buff.length(); i++)
                    {
                        this.textWidth += font.getCharWidth(buff.charAt(i)) + letterSpacing;
                    }
                    this.textWidth += numSpace * this.spaceWidth;
                }
            }

            // Add new text
            this.text.append(appendText);
        }

        public int getSpaceWidth()
        {
            return spaceWidth;
        }

        public int getTextWidth()
        {
            return textWidth;
        }

        public Point getPosition()
        {
            return this.position;
        }

        public String getText()
        {
            return this.text.toString();
        }

        public Node getNode()
        {
            return this.node;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return "\"" + getText() + "\"";
        }
    }

    public void flush()
        throws IFException
    {
        try
        {
            // Writes any text still pending at the end of painting.
            this.flushText(true);
        }
        catch (IOException e)
        {
            throw new IFException("I/O error in flushContent()", e);
        }
    }

    public boolean isIgnoreHyperlinks()
    {
        return false;
    }

    public boolean isUnsupportedFeature(Feature feature)
    {
        // Combining character positioning is reported as unsupported, whatever the value.
        return feature == IFPainterFeatureInfo.Feature.COMBINING_CHARACTER_POSITIONING;
    }

    public boolean isUnsupportedFeature(Feature feature, Object value)
    {
        return feature == IFPainterFeatureInfo.Feature.COMBINING_CHARACTER_POSITIONING;
    }

    private static String obtainNodeAttributte(NamedNodeMap attributes, final String foAttName)
    {
        // Returns null when no name is given or the attribute is absent.
        if (foAttName != null)
        {
            Node foAttributeNode = attributes.getNamedItem(foAttName);
            if (foAttributeNode != null)
            {
                String textContent = foAttributeNode.getTextContent();
                return textContent;
            }
        }
        return null;
    }
}
