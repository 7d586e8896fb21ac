/*
 * Turns a Group tree into MGraf statement lines. serialize picks a serializer for the root, and
 * each serializer recursively creates serializers for its children through createSerializer.
 * Serializers call the handle methods to set text, font and paint state, and call addLine for
 * their own statements. The instance remembers the last state it wrote, so a state line is emitted
 * only when a value changes. Lines and state build up across calls and are reset only in the
 * constructor, so each top-level serialize needs a new instance.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class supports to start serialization of a group into an MGraf text.
 */
public class MGrafSerializer {

    /**
     * The lookup uses the exact runtime class from getClass(), so a subclass of a listed type is
     * not matched.
     */
    private static final Map<Class, Class> SERIALIZERS = new HashMap<Class, Class>() {{
        put(Group.class, GroupSerializer.class);
        put(TextObject.class, TextObjectSerializer.class);
        put(PolyLine.class, PolyLineSerializer.class);
        put(Polygon.class, PolygonSerializer.class);
        put(Ellipse.class, EllipseSerializer.class);
        put(RoundRectangle.class, RoundRectangleSerializer.class);
        put(Symbol.class, SymbolSerializer.class);
        put(ExtraChar.class, ExtraCharSerializer.class);
        put(Comb.class, CombSerializer.class);
    }};

    /**
     * The .RGB lines assign the current line and fill colors to these palette slots, and .LNA and
     * .CAA then refer to the colors by these numbers.
     */
    private static final int LINE_COLOR_INDEX = 14;
    private static final int FILL_COLOR_INDEX = 15;

    /**
     * Output in emission order, returned by serialize.
     */
    private List<String> mLines = new ArrayList<>();

    private TextAttributes mCurrentTextAttributes;
    private TextStartPosition mCurrentTextStartPosition;
    private FontInformation mCurrentFontInformation = null;
    private String mCurrentFontName = null;
    private Color mCurrentTextColor;
    private PaintAttributes mCurrentPaintAttributes;
    private LineAttributes mCurrentLineAttributes;
    private FillAttributes mCurrentFillAttributes;
    private Color mCurrentLineColor;
    private Color mCurrentFillColor;
    private Boolean mCurrentLineVisible;

    /**
     * After this, every current value is null except the text attributes. An attribute object that
     * equals this initial TextAttributes therefore produces no line on the first call.
     */
    private void initialize() {
        mCurrentTextAttributes = new TextAttributes(0, 0, 0, 0, 0, 0);
        mCurrentTextStartPosition = null;
        mCurrentFontInformation = null;
        mCurrentTextColor = null;
        mCurrentPaintAttributes = null;
        mCurrentLineAttributes = null;
        mCurrentFillAttributes = null;
        mCurrentLineColor = null;
        mCurrentFillColor = null;
        mCurrentLineVisible = null;
    }

    public MGrafSerializer() {
        initialize();
    }

    GrafObjectSerializer createSerializer(GrafObject elem) throws MGrafSerializationFailedException {
        Class serializer = SERIALIZERS.get(elem.getClass());

        try {
            // A new serializer is made for each element, so each mapped class needs an accessible
            // no-argument constructor.
            return (GrafObjectSerializer) serializer.newInstance();
        } catch (InstantiationException e) {
            throw new MGrafSerializationFailedException(e);
        } catch (IllegalAccessException e) {
            throw new MGrafSerializationFailedException(e);
        }
    }

    /**
     * Adds an MGraf statement line to the result of this serialization.
     *
     * @param value the line to add
     */
    void addLine(String value) {
        mLines.add(value);
    }

    public void handleTextAttributes(TextAttributes attr) {
        // Only a change is written, so a run of texts with equal attributes produces one line.
        if (!mCurrentTextAttributes.equals(attr)) {
            mCurrentTextAttributes = attr;
            StringBuffer line = new StringBuffer();
            // A nonzero width selects .TXW, which ends with the width. Otherwise .TCW ends with
            // the character spacing, e.g. ".GRF .TCW y/x/rot height/spacing".
            boolean txw = (mCurrentTextAttributes.getWidth() != 0);
            if (txw) {
                line.append(".GRF .TXW ");
            } else {
                line.append(".GRF .TCW ");
            }
            // Vertical comes before horizontal, which matches the y/x order in .TSP and .BCF.
            line.append(Constants.twipsToMGraf(mCurrentTextAttributes.getPosition().y()));
            line.append("/");
            line.append(Constants.twipsToMGraf(mCurrentTextAttributes.getPosition().x()));
            line.append("/");
            line.append(mCurrentTextAttributes.getRotation());
            line.append(" ");
            line.append(Constants.twipsToMGraf(mCurrentTextAttributes.getHeight()));
            line.append("/");
            if (txw) {
                line.append(Constants.twipsToMGraf(mCurrentTextAttributes.getWidth()));
            } else {
                line.append(Constants.twipsToMGraf(mCurrentTextAttributes.getCharacterSpacing()));
            }
            addLine(line.toString());
        }
    }

    public String handleFont(FontInformation font) {
        // Font name not yet available or new?
        if ((mCurrentFontInformation == null) || (!mCurrentFontInformation.equals(font))) {
            mCurrentFontInformation = font;
            //Set font name if changed
            String fontName = font.getFontName();
            if ((mCurrentFontName == null) || (!mCurrentFontName.equals(fontName))) {
                mCurrentFontName = fontName;
                String line = ".GRF .FTN " + fontName;
                addLine(line);
            }
            //Set font color if changed
            Color color = font.getColor();
            // A null color leaves the previous text color in force and writes nothing.
            if (color != null) {
                if ((mCurrentTextColor == null) || (!mCurrentTextColor.equals(color))) {
                    mCurrentTextColor = color;
                    String line = ".GRF .RGB TEXT " + color.r() + "/" + color.g() + "/" + color.b();
                    addLine(line);
                }
            }
        }

        // Set text attributes if known (in <>)
        String result = "";
        // The markers come from the current font on every call, even when nothing changed, so the
        // caller gets them for every text. For example, bold and underlined give "<F><U>".
        if (mCurrentFontInformation.isBold()) {
            result += "<F>";
        }
        if (mCurrentFontInformation.isItalic()) {
            result += "<K>";
        }
        if (mCurrentFontInformation.isUnderlined()) {
            result += "<U>";
        }
        return result;
    }

    public void handleTextStartPosition(TextStartPosition tsp) {
        // The position is stored only after its line is written, and the values are written
        // vertical first, then horizontal.
        if ((mCurrentTextStartPosition == null) || (!mCurrentTextStartPosition.equals(tsp))) {
            String line = ".GRF .TSP " + tsp.getVertical().toMTextString() + "/" + tsp.getHorizontal().toMTextString();
            addLine(line);
            mCurrentTextStartPosition = tsp;
        }

    }

    /**
     * Sets paint attributes, if changed in comparison to the paint attributes
     * of the last call of this method.
     *
     * @param paintAttributes the paint attributes used to update the serialization context
     * @param checkFillAttributes if the fill attributes shall be included
     */
    public void handlePaintAttributes(PaintAttributes paintAttributes, boolean checkFillAttributes) {
        // Passing true always enters this block. The line, visibility and fill parts below still
        // emit only what differs from the state they track.
        if (checkFillAttributes || (mCurrentPaintAttributes == null) || (!mCurrentPaintAttributes.equals(paintAttributes))) {
            mCurrentPaintAttributes = paintAttributes;

            LineAttributes lineAttributes = mCurrentPaintAttributes.getLineAttributes();

            // LineAttributes declares no equals, so for that class this compares references. Every
            // getModified result therefore counts as a change and rewrites .LNA.
            if ((mCurrentLineAttributes == null) || (!mCurrentLineAttributes.equals(lineAttributes))) {
                mCurrentLineAttributes = lineAttributes;
                Color lineColor = mCurrentLineAttributes.getLineColor();
                // The color line is written first so that the .LNA line below refers to slot 14
                // already holding this color. .LNA itself is rewritten whenever the line
                // attributes change, even when the color does not.
                if (mCurrentLineColor == null
                        || (lineColor != null && !lineColor.equals(mCurrentLineColor))) {
                    mCurrentLineColor = lineColor;
                    String line = ".GRF .RGB " + LINE_COLOR_INDEX + " " +
                            mCurrentLineColor.r() + "/" + mCurrentLineColor.g() + "/" +
                            mCurrentLineColor.b();
                    addLine(line);
                }

                String line = ".GRF .LNA " +
                              mCurrentLineAttributes.getLineWidth().toMTextString() + "/" +
                              mCurrentLineAttributes.getLineStyle().toMTextString() + "/" +
                              LINE_COLOR_INDEX; 
                addLine(line);
            }

            // Add APV element only when checkFillAttributes is true (else skip this)
            if (checkFillAttributes &&
                    ((mCurrentLineVisible == null) || (mCurrentLineVisible.booleanValue() != lineAttributes.isVisible()))) {
                // Visibility is taken from the line attributes and tracked on its own, so it is
                // written only on a flip, as ON or OFF.
                mCurrentLineVisible = lineAttributes.isVisible();
                String lineApv = ".GRF .APV";
                if (!lineAttributes.isVisible()) {
                    lineApv += " OFF";
                } else {
                    lineApv += " ON";
                }
                addLine(lineApv);
            }

            // The fill state is updated only when checkFillAttributes is true. A later true call
            // then compares against the last fill actually written.
            FillAttributes fillAttributes = mCurrentPaintAttributes.getFillAttributes();

            // Add CAA element only when checkFillAttributes is true (else skip this)
            if (checkFillAttributes && ((mCurrentFillAttributes == null) || (!mCurrentFillAttributes.equals(fillAttributes)))) {
                mCurrentFillAttributes = fillAttributes;
                Color fillColor = mCurrentFillAttributes.getFillColor();
                if (mCurrentFillColor == null
                        || (fillColor != null && !fillColor.equals(mCurrentFillColor))) {
                    mCurrentFillColor = fillColor;
                    String line = ".GRF .RGB " + FILL_COLOR_INDEX + " " +
                            mCurrentFillColor.r() + "/" + mCurrentFillColor.g() + "/" +
                            mCurrentFillColor.b();
                    addLine(line);
                }

                // The fill style number, the fill slot 15 and the line direction are joined with
                // slashes.
                String line = ".GRF .CAA " +
                              mCurrentFillAttributes.getFillStyle().getStyle() + "/" +
                              FILL_COLOR_INDEX + "/" +
                              mCurrentFillAttributes.getFillStyle().getMTextLineDirection();
                addLine(line);
            }
        }
    }

    public String[] serialize(Group container) throws MGrafSerializationFailedException {
        GrafObjectSerializer serializer = createSerializer(container);
        serializer.serialize(this, container);
        // A snapshot of every line written so far, including any from earlier calls on this
        // instance.
        return mLines.toArray(new String[mLines.size()]);
    }
}
