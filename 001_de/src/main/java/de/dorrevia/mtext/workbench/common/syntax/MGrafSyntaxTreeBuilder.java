/*
 * Builds a tree of syntax elements from a stream of MGraf drawing commands that arrive through
 * handler callbacks, attaching each new atom to the snippet last set with setCurrentLine. Shape
 * and text handlers first call ensureGraphic, so their elements land inside a vector graphic,
 * which is reused, reopened or auto-created as needed. Attribute commands (fill, line, border,
 * font, text color, text start position, picture frame) only store a pending element in
 * mProperties; the next shape or text chunk takes it through useProperty, which leaves a
 * snippet-less clone behind for later shapes. Palette colors live in a 16-slot array that fill and
 * line attributes look up by index. Parents are tracked on a stack, and close appends the MGF
 * element and pops back out of the graphic.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.MGrafCommandHandler;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.graf.SymbolType;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Builds a syntax tree from MGraf data.
 */
public class MGrafSyntaxTreeBuilder implements MGrafCommandHandler {
    /**
     * Keys into mProperties; each key holds at most one pending attribute element, and a newer
     * command of the same kind replaces the older one.
     */
    private final static String PROPERTY_CAA = "PROPERTY_CAA";
    private final static String PROPERTY_FTN = "PROPERTY_FTN";
    private final static String PROPERTY_RGB_TEXT = "PROPERTY_RGB_TEXT";
    private final static String PROPERTY_LNA = "PROPERTY_LNA";
    private final static String PROPERTY_APV = "PROPERTY_APV";
    private final static String PROPERTY_TSP = "PROPERTY_TSP";
    public final static String PROPERTY_PFR = "PROPERTY_PFR";
    /** Keeps property elements like CAA, LNA etc. to generate the GRF... elements. */
    private final HashMap<String, AbstractGrfSyntax> mProperties = new HashMap<>();

    /**
     * Palette colors by index; fill and line attributes only look up indexes 0 to 15, matching the
     * array length.
     */
    private final AtomGrfRgbCmykSyntax[] mPalette = new AtomGrfRgbCmykSyntax[16];
    private ISourceSnippet mCurrentLine;
    private ISyntaxElement mCurrentParent;
    /**
     * Graphic that new shapes go into; null while outside any graphic, and set or cleared only
     * through setCurrentParent, finishGraphic and leaveGraphicParent.
     */
    private GrfVectorGraphicSyntax mCurrentGraphic;
    /** A graphic that was finished but not closed (by an MGF). */
    private GrfVectorGraphicSyntax mUnclosedGraphic;
    /**
     * Text window that new chunks join; a new window replaces it, and it is reset to null when the
     * parent switches to a vector graphic.
     */
    private GrfTextWindowSyntax mCurrentTextWindow;
    /**
     * Chunk that further text lines join; set to null whenever font, text color or window changes,
     * so the next line opens a new chunk with the new settings.
     */
    private GrfTextChunkSyntax mCurrentTextChunk;
    /**
     * Polygon most recently started; handlePolyLineNext attaches its points here, and nothing in
     * this class sets it back to null.
     */
    private GrfPolygonSyntax mPoly;
    /** The height from the last GRF TCW statement which we keep to use it for TCA. */
    private int mLastGrfTcwCharHeight;
    /** A stack of current parents (e.g. group elements) */
    private Stack<ISyntaxElement> mParentStack = new Stack<>();


    /**
     * Creates a new builder that constructs the syntax tree in the model
     * passed with <code>modelRoot</code>.
     *
     * @param modelRoot Root of the model tree under construction.
     */
    public MGrafSyntaxTreeBuilder(ISyntaxElement modelRoot) {
        // If the root is itself a vector graphic, setCurrentParent also makes it the current
        // graphic.
        setCurrentParent(modelRoot);
    }

    /**
     * Takes the pending CAA and APV properties and pairs the CAA with the palette color it names;
     * a missing CAA or an index outside 0 to 15 gives a null color.
     */
    private GrfFillAttributes getCurrentFill() {
        AtomGrfCaaSyntax caa = (AtomGrfCaaSyntax) useProperty(PROPERTY_CAA);
        AtomGrfRgbCmykSyntax caaRgb = null;
        if (caa != null && caa.getColorIndex() >= 0 && caa.getColorIndex() < 16) {
            // clone the ref_rgb object since it still might be referenced by other elements
            caaRgb = mPalette[caa.getColorIndex()];
            // The returned palette element goes to the new shape, and its slot gets a clone. For
            // example, two shapes that both use index 3 each get their own color element instead
            // of sharing one.
            mPalette[caa.getColorIndex()] = (AtomGrfRgbCmykSyntax) cloneElement(caaRgb);
        }
        AtomGrfApvSyntax apv = (AtomGrfApvSyntax) useProperty(PROPERTY_APV);
        return new GrfFillAttributes(caaRgb, caa, apv);
    }

    private void ensureGraphic() {
        // Does nothing while a graphic is current, so repeated calls within one graphic are cheap
        // and keep the same parent.
        if (mCurrentGraphic == null) {
            // if there is an "unclosed" graphic then just reopen it
            if (mUnclosedGraphic != null) {
                pushAndSetParent(mUnclosedGraphic);
                return;
            }
            // No graphic was ever opened here, so one is auto-created under the current parent;
            // close later sets its auto-created flag to false.
            GrfVectorGraphicSyntax vectorGraphic =
                    new GrfVectorGraphicSyntax(mCurrentParent, mCurrentParent == null ? null : mCurrentParent.getSourceCode());
            vectorGraphic.setAutoCreated(true);
            pushAndSetParent(vectorGraphic);
        }
    }

    @Override
    public void handleEllipse(int x1, int y1, int x2, int y2, int startAngle, int endAngle, String id) {
        ensureGraphic();
        // Converts corner points to origin and size, e.g. x1=10, x2=50 gives width 40; reversed
        // corners give a negative size.
        Rectangle bounds = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        AtomGrfEllSyntax ell = new AtomGrfEllSyntax(mCurrentParent, mCurrentLine, bounds, startAngle, endAngle, id);
        // The shape takes the pending line and fill attributes and their palette colors. The
        // element is not kept here; it is only given mCurrentParent as its parent.
        new GrfEllipseSyntax(mCurrentParent, mCurrentParent.getSourceCode(), getCurrentLineAttributes(), getCurrentFill(), ell);
    }

    /**
     * Returns the value only if it has the expected type; null passes silently, while a wrong type
     * is logged at debug level 3 and also yields null.
     */
    private Object checkClass(String property, Object value, Class expectedClass) {
        if (value == null) {
            return null;
        }
        if (expectedClass.isInstance(value)) {
            return value;
        }
        Debug.message("Encountered unexpected property value for " + property + "("
                + value.getClass() + ")", 3);
        return null;
    }

    private Integer getIntegerProperty(String property, Map<String, Object> properties) {
        return (Integer) checkClass(property, properties.get(property), Integer.class);
    }

    private UnitValue extractUnitValue(String property, Map<String, Object> properties) {
        // A missing or non-Integer entry yields null instead of a UnitValue.
        return getUnitValue(getIntegerProperty(property, properties));
    }

    private UnitValue getUnitValue(Integer value) {
        // Wraps the raw number as a value in internal units without scaling it.
        return value == null ? null : new UnitValue(value.doubleValue(), UnitValue.INTERNAL);
    }

    /**
     * Creates an syntax element {@link GrfCombSyntax}
     * to store the element's data.
     */
    @Override
    public void handleComb(HashMap<String, Object> properties, String id) {
        ensureGraphic();
        // Must be present: unboxing a missing entry throws NullPointerException.
        int charCount = (Integer) properties.get("charactersCount");
        UnitValue width = extractUnitValue("width", properties);
        UnitValue startLineHeight = extractUnitValue("startLineHeight", properties);
        UnitValue endLineHeight = extractUnitValue("endLineHeight", properties);
        UnitValue innerLineHeight = extractUnitValue("innerLineHeight", properties);
        UnitValue separatorLineHeight = extractUnitValue("separatorLineHeight", properties);
        Set<Integer> separatorPositions = (Set<Integer>) properties.get("separatorPositions");

        Integer lineWidth;
        lineWidth = (Integer) properties.get("outerLineWidth");
        // Each of the three line widths defaults to 1 when its key is absent.
        int outerLineWidth = lineWidth != null ? lineWidth : 1;
        lineWidth = (Integer) properties.get("innerLineWidth");
        int innerLineWidth = lineWidth != null ? lineWidth : 1;
        lineWidth = (Integer) properties.get("separatorLineWidth");
        int separatorLineWidth = lineWidth != null ? lineWidth : 1;
        Color color = (Color) properties.get("color");
        Color textColor = (Color) properties.get("textColor");
        Color backgroundColor = (Color) properties.get("backgroundColor");
        String text = (String) properties.get("text");
        FontInformation font = (FontInformation)properties.get("fontInformation");

        // Must be present, since its coordinates are read directly into the left and top unit
        // values.
        Point position = (Point) properties.get("position");
        UnitValue left = new UnitValue(
                position.getX(), UnitValue.INTERNAL);
        UnitValue top = new UnitValue(
                position.getY(), UnitValue.INTERNAL);
        AtomGrfCombSyntax comb = new AtomGrfCombSyntax(mCurrentParent, mCurrentLine,
                charCount, width, startLineHeight, endLineHeight, innerLineHeight, separatorLineHeight, separatorPositions,
                outerLineWidth, innerLineWidth, separatorLineWidth, color, textColor, backgroundColor, text, font, left, top, id);
        new GrfCombSyntax(mCurrentParent, mCurrentParent.getSourceCode(), comb);
    }

    @Override
    public void handleFillAttribute(BrushStyle brushStyle, int colorIndex) {
        ensureGraphic();
        // Stays pending until a shape that takes a fill reads it through getCurrentFill.
        setProperty(PROPERTY_CAA, new AtomGrfCaaSyntax(mCurrentParent, mCurrentLine, brushStyle, colorIndex));
    }

    @Override
    public void handleFontName(String mtextName, String fontName) {
        ensureGraphic();
        // Only the mtext name is stored in the FTN atom; the chunk reset makes the next text line
        // open a chunk carrying this font.
        setProperty(PROPERTY_FTN, new AtomGrfFtnSyntax(mCurrentParent, mCurrentLine, mtextName));
        mCurrentTextChunk = null;
    }

    @Override
    public void handleGroupEnd() {
        ensureGraphic();
        // The ECF atom is added before popping, so the end marker sits inside the group it closes.
        new AtomGrfEcfSyntax(mCurrentParent, mCurrentLine);
        // Pops only when a group is the current parent, so an unmatched group end adds the marker
        // but leaves the parent unchanged.
        if (mCurrentParent instanceof GrfGroupSyntax) {
            popParent();
        }
    }

    private void setProperty(String property, AbstractGrfSyntax value) {
        mProperties.put(property, value);
    }

    /**
     * Retrieves a property element from the properties map without removing it
     * from the map but by storing a clone of it in the map.
     * @return The property whose clone is stored in the map from now on
     * (<code>null</code> if no property could be found).
     */
    public AbstractGrfSyntax useProperty(String property) {
        // Example: after one fill command, two ellipses both get a CAA. The first gets the stored
        // element and the second gets its clone, because a clone always stays behind for the next
        // caller.
        AbstractGrfSyntax result = mProperties.get(property);
        if (result != null) {
            mProperties.put(property, cloneElement(result));
        }
        return result;
    }


    @Override
    public void handleGroupStart(int groupStartX, int groupStartY, int groupSizeX, int groupSizeY, String id) {
        // The group is created under the current parent and then pushed, so later shapes go inside
        // it until handleGroupEnd pops it.
        ensureGraphic();
        Point position = new Point(groupStartX, groupStartY);
        Point size = new Point(groupSizeX, groupSizeY);
        AtomGrfBcfSyntax grp = new AtomGrfBcfSyntax(mCurrentParent, mCurrentLine, position, size, id);
        GrfGroupSyntax group = new GrfGroupSyntax(mCurrentParent, mCurrentParent.getSourceCode(), grp);
        pushAndSetParent(group);
    }

    @Override
    public void handleLineAttribute(LineWidth lineWidth, PenStyle style, int colorIndex, LineEnd lineEnd, LineJoin lineJoin) {
        ensureGraphic();
        // Stays pending; the color index is resolved against the palette only when a shape reads
        // it through getCurrentLineAttributes.
        setProperty(PROPERTY_LNA, new AtomGrfLnaSyntax(mCurrentParent,
                mCurrentLine, lineWidth, lineEnd, lineJoin, style, colorIndex));
    }


    @Override
    public void handleLineWidth(LineWidth lineWidth) {
    }

    @Override
    public void handleObjectBorder(boolean value) {
        ensureGraphic();
        // Stored as the APV that getCurrentFill passes along with the next fill.
        setProperty(PROPERTY_APV, new AtomGrfApvSyntax(mCurrentParent, mCurrentLine, value));
    }

    @Override
    public void handlePaletteColor(int index, Color color) {
        ensureGraphic();
        // The index must lie within 0 to 15, or the array store throws; the index also becomes the
        // atom's name as text.
        AtomGrfRgbCmykSyntax rgb = new AtomGrfRgbCmykSyntax(mCurrentParent, mCurrentLine, Integer.toString(index), color);
        mPalette[index] = rgb;
    }

    @Override
    public void handlePictureFrame() {
        // Unlike the other handlers, this one does not call ensureGraphic; the PFR stays pending
        // until leaveGraphicParent or removePictureFrameProperty removes it.
        setProperty(PROPERTY_PFR, new AtomGrfPfrSyntax(mCurrentParent, mCurrentLine));
    }

    public void removePictureFrameProperty() {
        mProperties.remove(PROPERTY_PFR);
    }

    @Override
    public void handlePolyLineNext(int x1, int y1, boolean relative) {
        ensureGraphic();
        // Points are attached to mPoly, not to mCurrentParent; without a started polygon the point
        // is dropped.
        if (mPoly != null) {
            new AtomGrfPolyPointSyntax(mPoly, mCurrentLine, PolyPointType.POLY_NEXT, new Point(x1, y1), relative, null);
        }
    }

    @Override
    public void handlePolyLineStart(int x1, int y1, boolean filled, String id) {
        ensureGraphic();
        // A filled start makes a polygon and takes the pending fill; an unfilled start makes a
        // polyline, takes only the line attributes and leaves the fill pending for a later shape.
        PolyPointType type = filled ? PolyPointType.POLYGON_START : PolyPointType.POLYLINE_START;
        AtomGrfPolyPointSyntax start = new AtomGrfPolyPointSyntax(mCurrentParent,
                mCurrentLine, type, new Point(x1, y1), false, id);
        // The start atom is handed to the polygon, which keeps it as its first point.
        GrfLineAttributes lna = getCurrentLineAttributes();
        GrfFillAttributes caa = filled ? getCurrentFill() : null;
        mPoly = new GrfPolygonSyntax(mCurrentParent, mCurrentParent.getSourceCode(), lna, caa, start);
    }

    @SneakyThrows
    private AbstractGrfSyntax cloneElement(AbstractGrfSyntax element) {
        if (element != null) {
            // @SneakyThrows lets CloneNotSupportedException escape without being declared. The
            // snippet is cleared so the clone is not tied to the source line of the original
            // command.
            element = (AbstractGrfSyntax) element.clone();
            element.setSnippet(null);
        }
        return element;
    }

    /**
     * Creates a new GrfLineAttributes object from the current LNA property
     * and the palette color it refers to.
     * @return The new object.
     */
    private GrfLineAttributes getCurrentLineAttributes() {
        // Mirrors getCurrentFill for lines: the pending LNA is taken, and its palette entry, if in
        // range, is handed out and replaced by a clone.
        AtomGrfLnaSyntax lna = (AtomGrfLnaSyntax) useProperty(PROPERTY_LNA);
        AtomGrfRgbCmykSyntax lnaRgb = null;
        if (lna != null) {
            int colorIndex = lna.getColorIndex();
            if (colorIndex >= 0 && colorIndex < 16) {
                lnaRgb = mPalette[colorIndex];
                // clone the ref_rgb object since it still might be referenced by other elements
                mPalette[colorIndex] = (AtomGrfRgbCmykSyntax) cloneElement(lnaRgb);
            }
        }
        return new GrfLineAttributes(lnaRgb, lna);
    }

    @Override
    public void handleRoundRectangle(int x1, int y1, int x2, int y2, int radius, String id) {
        ensureGraphic();
        // Same corner-to-size conversion as handleEllipse; the radius is passed to the atom
        // unchanged.
        Rectangle bounds = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        AtomGrfDbrSyntax dbr = new AtomGrfDbrSyntax(mCurrentParent, mCurrentLine, bounds, radius, id);
        new GrfRoundedRectangleSyntax(mCurrentParent, mCurrentParent.getSourceCode(), getCurrentLineAttributes(), getCurrentFill(), dbr);
    }

    @Override
    public void handleSymbol(SymbolType symType, int xc, int yc, int xhalf, int yhalf) {
        ensureGraphic();
        // The symbol is given by its center and its half axes, not by its corners.
        Point center = new Point(xc, yc);
        Point axis = new Point(xhalf, yhalf);
        AtomGrfSymSyntax sym = new AtomGrfSymSyntax(mCurrentParent, mCurrentLine, symType, center, axis);
        new GrfSymbolSyntax(mCurrentParent, mCurrentParent.getSourceCode(), getCurrentLineAttributes(), getCurrentFill(), sym);
    }

    @Override
    public void handleTextColor(Color color) {
        ensureGraphic();
        // The fixed name "TEXT" marks this color as the text color, apart from the numbered
        // palette entries.
        setProperty(PROPERTY_RGB_TEXT, new AtomGrfRgbCmykSyntax(mCurrentParent, mCurrentLine, "TEXT", color));
        mCurrentTextChunk = null;
    }

    @Override
    public void handleTextStartPosition(TextStartPosition tsp) {
        ensureGraphic();
        // A new start position inside a window that already holds text continues below the text.
        // Example: window at (100,200) with a last chunk 30 high gives a new TCW at (100,230) with
        // the same size and rotation and no id.
        if (mCurrentTextWindow != null) {
            int chunkCount = mCurrentTextWindow.getChunkCount();
            if (chunkCount > 0) {
                GrfTextChunkSyntax lastChunk = mCurrentTextWindow.getChunk(chunkCount - 1);
                Rectangle chunkBounds = lastChunk.getBounds();
                // open a new char window below the last chunk of the current text window
                Point pos = mCurrentTextWindow.getPosition();
                AtomGrfTcwSyntax textOrCharWindowAtom = new AtomGrfTcwSyntax(mCurrentParent, mCurrentLine,
                        new Point(pos.getX(), pos.getY() + chunkBounds.getHeight()),
                        mCurrentTextWindow.getSize(),
                        mCurrentTextWindow.getRotation(), null);
                handleTextOrCharWindow(textOrCharWindowAtom);
            }
        }
        // Stored last, so the chunk that the new window starts picks up this start position.
        setProperty(PROPERTY_TSP, new AtomGrfTspSyntax(mCurrentParent, mCurrentLine, tsp));
    }

    @Override
    public void handleTextWindow(int x1, int y1, int width, int height, int angle, String id) {
        ensureGraphic();
        AtomGrfTxwSyntax textOrCharWindowAtom = new AtomGrfTxwSyntax(mCurrentParent,
                mCurrentLine, new Point(x1, y1), new Point(width, height), angle, id);
        // note: mCurrentTextWindow is assigned in the following method!
        handleTextOrCharWindow(textOrCharWindowAtom);
    }

    @Override
    public void handleCharWindow(int x1, int y1, int angle, int width, int height, String id) {
        ensureGraphic();
        // A zero height means reuse the last height. Example: TCW with height 40, then TCW with
        // height 0 gives 40 again, and 40 stays remembered.
        if (height == 0) {
            // use last height for the next and following tca
            height = mLastGrfTcwCharHeight;
        }
        mLastGrfTcwCharHeight = height;
        AtomGrfTcwSyntax textOrCharWindowAtom = new AtomGrfTcwSyntax(mCurrentParent,
                mCurrentLine, new Point(x1, y1), new Point(width, height), angle, id);
        // note: mCurrentTextWindow is assigned in the following method!
        handleTextOrCharWindow(textOrCharWindowAtom);
    }

    /**
     * Shared by TXW and TCW: the new window replaces the current one, and the chunk reset makes
     * the next text line start a chunk inside it.
     */
    private void handleTextOrCharWindow(AbstractGrfTextPositionSyntax textOrCharWindowAtom) {
        ensureGraphic();
        mCurrentTextChunk = null;
        mCurrentTextWindow = new GrfTextWindowSyntax(mCurrentParent, mCurrentParent.getSourceCode(), textOrCharWindowAtom);
    }

    @Override
    public void handleTextLine(int style, String text) {
        ensureGraphic();
        if (mCurrentTextChunk == null) {
            if (mCurrentTextWindow == null) {
                // free standing
                new AtomGrfTxlSyntax(mCurrentParent, mCurrentLine, style, text);
                return;
            }
            // start a new chunk with the next text line, use corresponding font and color
            AtomGrfFtnSyntax font = (AtomGrfFtnSyntax) useProperty(PROPERTY_FTN);
            AtomGrfRgbCmykSyntax color = (AtomGrfRgbCmykSyntax) useProperty(PROPERTY_RGB_TEXT);
            AtomGrfTspSyntax tsp = (AtomGrfTspSyntax) useProperty(PROPERTY_TSP);

            // The line is created without a parent and handed to the chunk, which is itself
            // created under the text window, not under mCurrentParent.
            AtomGrfTxlSyntax line = new AtomGrfTxlSyntax(null, mCurrentLine, style, text);
            mCurrentTextChunk = new GrfTextChunkSyntax(mCurrentTextWindow, mCurrentParent.getSourceCode(),
                    color, font, tsp, line);
        } else {
            new AtomGrfTxlSyntax(mCurrentTextChunk, mCurrentLine, style, text);
        }
    }

    @Override
    public void handleCharacter(char trtnr) {
        ensureGraphic();
        // The atom is created before the chunk check, so with no open chunk its parent is null and
        // it becomes the first member of the chunk built below.
        AtomGrfTrtSyntax line = new AtomGrfTrtSyntax(mCurrentTextChunk, mCurrentLine, trtnr);
        if (mCurrentTextChunk == null) {
            // start a new chunk with the next text line, use corresponding font and color
            AtomGrfFtnSyntax font = (AtomGrfFtnSyntax) useProperty(PROPERTY_FTN);
            AtomGrfRgbCmykSyntax color = (AtomGrfRgbCmykSyntax) useProperty(PROPERTY_RGB_TEXT);
            AtomGrfTspSyntax tsp = (AtomGrfTspSyntax) useProperty(PROPERTY_TSP);

            // This chunk is created under mCurrentParent even when a text window is open, unlike
            // the chunks opened in handleTextLine.
            mCurrentTextChunk = new GrfTextChunkSyntax(mCurrentParent,
                    mCurrentParent.getSourceCode(), color, font, tsp, line);
        }
    }

    public ISourceSnippet getCurrentLine() {
        return mCurrentLine;
    }

    public void setCurrentLine(ISourceSnippet currentLine) {
        this.mCurrentLine = currentLine;
    }

    public ISyntaxElement getCurrentParent() {
        return mCurrentParent;
    }

    private void setCurrentParent(ISyntaxElement currentParent) {
        // Every parent change goes through here, so the graphic and text state always follows the
        // parent.
        mCurrentParent = currentParent;
        // Entering a graphic makes it the current one and resets text window, chunk and any
        // unclosed graphic.
        if (currentParent instanceof GrfVectorGraphicSyntax) {
            mCurrentGraphic = (GrfVectorGraphicSyntax) currentParent;
            mCurrentTextChunk = null;
            mCurrentTextWindow = null;
            mUnclosedGraphic = null;
        }
        // leave the graphic if a new child is added directly to
        // the data model root since an "unclosed" graphic can't
        // be "reopened" anymore
        else if (!(currentParent instanceof GrfGroupSyntax) && mCurrentGraphic != null) {
            // Leaves the graphic only once getGrafCommand returns non-null; before that the
            // graphic stays current even though the parent is outside it.
            if (mCurrentGraphic.getGrafCommand() != null) {
                mCurrentGraphic = null;
                mUnclosedGraphic = null;
            }
        }
    }

    void pushAndSetParent(ISyntaxElement newParent) {
        // The old parent is saved so popParent can restore it, along with the graphic state that
        // setCurrentParent derives from it.
        mParentStack.push(mCurrentParent);
        setCurrentParent(newParent);
    }

    boolean popParent() {
        // An empty stack leaves the parent unchanged and returns false, which ends the loop in
        // leaveGraphicParent.
        if (mParentStack.size() > 0) {
            setCurrentParent(mParentStack.pop());
            return true;
        } else {
            return false;
        }
    }

    public void close(ImagePropertyMap props, ISourceSnippet grfCommandLine) {
        // A close with no current graphic still gets one: an unclosed graphic is reopened, or else
        // an empty one is auto-created.
        if (mCurrentGraphic == null) {
            ensureGraphic();
        }
        mCurrentGraphic.setAutoCreated(false);
        ImageProperty.SizeUnit sizeUnit = props.getSizeUnit();
        ImageProperty.SizeUnit positionUnit = props.getPositionUnit();
        // determine the position
        Boolean relativeXProp = props.getPositionRelativeX();
        // A null relative-X flag counts as absolute here. With a relative position, the CL
        // position replaces the plain one when it is set.
        boolean relativePosition = Boolean.TRUE.equals(relativeXProp);
        Point position = props.getPosition();
        if (relativePosition && props.getPositionCL() != null) {
            position = props.getPositionCL();
        }
        // determine the size (and convert from twips to MGraf units if necessary)
        Point size;
        if (sizeUnit == ImageProperty.SizeUnit.CL) {
            size = props.getSizeCL();
        } else {
            Point ori = props.getSize();
            // Values of -1 pass through unchanged, and other values are converted from twips to
            // MGraf units; a missing size stays null.
            size = ori == null ? null : new Point(ori.getX() == -1 ? -1 : Constants.twipsToMGraf(ori.getX()),
                    ori.getY() == -1 ? -1 : Constants.twipsToMGraf(ori.getY()));
        }
        // Tri-state: null gives no horizontal anchor, true gives RELATIVE, false gives ABSOLUTE.
        Anchor.Horizontal anchorX = relativeXProp == null ? null
                : relativeXProp ? Anchor.Horizontal.RELATIVE : Anchor.Horizontal.ABSOLUTE;
        Anchor.Vertical anchorY = props.getVerticalAnchor();
        String id = props.getId();
        ElementRoleType role = props.getRole();
        String description = props.getDescription();

        // create the MGF
        ImageLayer layer = props.getLayer();
        // The MGF atom is attached directly to the graphic, whatever the current parent is, e.g.
        // an open group.
        new AtomGrfMGrafSyntax(mCurrentGraphic, grfCommandLine, position, relativePosition, size, sizeUnit, props.getRotation(),
                positionUnit, anchorX, anchorY, role, id, description, props.getWrap(), layer);
        mCurrentGraphic.setAutoCreated(false);
        // after an MGF element, we immediately leave the current graphic (alias MGF "close" !!)
        leaveGraphicParent();
    }

    /**
     * Called after an MGF element: leave the current graphic
     * and remove a pending picture frame property.
     */
    private void leaveGraphicParent() {
        mCurrentGraphic = null;
        mUnclosedGraphic = null;
        // remove a possible pending PFR property
        removePictureFrameProperty();
        // pop parents as long as the restored parent is a graphic
        while (popParent() && mCurrentParent instanceof GrfVectorGraphicSyntax) {
        }
    }

    /**
     * Sets the "unclosed" graphic to this current graphic so that
     * it gets reopened by the next graphic command.
     */
    public void finishGraphic() {
        // The graphic is parked rather than closed, so ensureGraphic pushes it again on the next
        // drawing command instead of creating a new one.
        if (mCurrentGraphic != null) {
            mUnclosedGraphic = mCurrentGraphic;
            mCurrentGraphic = null;
        }
    }
}
