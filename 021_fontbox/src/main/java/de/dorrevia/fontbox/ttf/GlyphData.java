/*
 * Reads one TrueType glyph from a TTFDataStream positioned at its start. The header gives the
 * contour count and bounding box, and the sign of the count selects a simple or a composite
 * description. A simple description decodes the end points, skips the hinting instructions,
 * expands run-length flags and turns coordinate deltas into absolute values. A composite
 * description reads its component records, takes each component's description from the FontBox
 * font, and merges their transformed points on first use through resolve. initData or initEmpty
 * must run before the getters, which return null until then.
 */
package de.dorrevia.fontbox.ttf;

import java.io.IOException;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.util.BoundingBox;

/**
 * One glyph of the glyf table: its bounding box and outline description. Simple glyphs are read
 * here; the components of composite glyphs are taken from the font's own glyph table.
 */
public class GlyphData
{
    /**
     * Per-point flag bits of a simple glyph; bit 0x01 is kept in the flags but not read here.
     */
    private static final int X_SHORT_VECTOR = 0x02;
    private static final int Y_SHORT_VECTOR = 0x04;
    private static final int REPEAT = 0x08;
    private static final int X_IS_SAME_OR_POSITIVE = 0x10;
    private static final int Y_IS_SAME_OR_POSITIVE = 0x20;

    /**
     * Flag bits of each component record of a composite glyph.
     */
    private static final int ARG_1_AND_2_ARE_WORDS = 0x0001;
    private static final int ARGS_ARE_XY_VALUES = 0x0002;
    private static final int WE_HAVE_A_SCALE = 0x0008;
    private static final int MORE_COMPONENTS = 0x0020;
    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
    private static final int WE_HAVE_A_TWO_BY_TWO = 0x0080;

    private BoundingBox boundingBox;
    private GlyphDescription glyphDescription;

    /**
     * Reads the glyph at the current position of {@code data}.
     *
     * @param ttf The font that is being read.
     * @param data The stream, positioned at the start of the glyph.
     * @throws IOException If there is an error reading the glyph.
     */
    public void initData( TrueTypeFont ttf, TTFDataStream data ) throws IOException
    {
        // The header is five signed shorts, and the description follows it directly, so all five
        // are read first.
        short numberOfContours = data.readSignedShort();
        short xMin = data.readSignedShort();
        short yMin = data.readSignedShort();
        short xMax = data.readSignedShort();
        short yMax = data.readSignedShort();
        // The box comes from the header as stored, not recomputed from the points.
        boundingBox = new BoundingBox( xMin, yMin, xMax, yMax );
        // Any negative contour count marks a composite glyph.
        if (numberOfContours >= 0)
        {
            glyphDescription = new SimpleDescription( numberOfContours, data );
        }
        else
        {
            glyphDescription = new CompositeDescription( ttf, data );
        }
    }

    /**
     * Makes this a glyph without outline.
     */
    public void initEmpty()
    {
        // Zero points and zero contours, for a glyph without outline data.
        boundingBox = new BoundingBox();
        glyphDescription = new SimpleDescription();
    }

    public BoundingBox getBoundingBox()
    {
        return boundingBox;
    }

    public GlyphDescription getDescription()
    {
        return glyphDescription;
    }

    /**
     * Points and contours of a glyph with absolute coordinates.
     */
    private static class SimpleDescription implements GlyphDescription
    {
        /**
         * Not final: CompositeDescription.resolve replaces all four arrays with the merged points.
         */
        int[] endPtsOfContours;
        byte[] flags;
        short[] xCoordinates;
        short[] yCoordinates;

        SimpleDescription()
        {
            endPtsOfContours = new int[0];
            flags = new byte[0];
            xCoordinates = new short[0];
            yCoordinates = new short[0];
        }

        SimpleDescription( int contourCount, TTFDataStream data ) throws IOException
        {
            endPtsOfContours = new int[contourCount];
            for (int i = 0; i < contourCount; i++)
            {
                endPtsOfContours[i] = data.readUnsignedShort();
            }
            // The last end point index plus one is the point count; end points {3, 7} give 8
            // points, and zero contours give none.
            int pointCount = contourCount == 0 ? 0 : endPtsOfContours[contourCount - 1] + 1;
            int instructionLength = data.readUnsignedShort();
            // Hinting instructions are read and dropped only to move the stream on to the flags.
            for (int i = 0; i < instructionLength; i++)
            {
                data.readUnsignedByte();
            }
            flags = new byte[pointCount];
            for (int i = 0; i < pointCount;)
            {
                byte flag = (byte) data.readUnsignedByte();
                flags[i++] = flag;
                // With REPEAT, the next byte says how often the flag repeats; a flag with count 3
                // fills four entries. The i < pointCount check stops a run from writing past the
                // last point.
                if ((flag & REPEAT) != 0)
                {
                    for (int repeats = data.readUnsignedByte(); repeats > 0 && i < pointCount; repeats--)
                    {
                        flags[i++] = flag;
                    }
                }
            }
            // The file stores all x deltas before all y deltas, so the x pass has to come first.
            xCoordinates = readCoordinates( data, X_SHORT_VECTOR, X_IS_SAME_OR_POSITIVE );
            yCoordinates = readCoordinates( data, Y_SHORT_VECTOR, Y_IS_SAME_OR_POSITIVE );
        }

        /**
         * The file holds deltas to the previous point: one unsigned byte whose sign is given by
         * the same-or-positive flag, a signed short, or nothing when the value repeats.
         */
        private short[] readCoordinates( TTFDataStream data, int shortFlag, int sameOrPositiveFlag ) throws IOException
        {
            short[] coordinates = new short[flags.length];
            int value = 0;
            for (int i = 0; i < flags.length; i++)
            {
                if ((flags[i] & shortFlag) != 0)
                {
                    int delta = data.readUnsignedByte();
                    // Short vector: one byte of magnitude, so delta 10 gives +10 with the positive
                    // bit set and -10 without it.
                    value += (flags[i] & sameOrPositiveFlag) != 0 ? delta : -delta;
                }
                else if ((flags[i] & sameOrPositiveFlag) == 0)
                {
                    // Neither bit set: a signed 16-bit delta follows; with only the same bit set
                    // and no short bit, the value stays as it was.
                    value += data.readSignedShort();
                }
                // The running sum is cast to short, keeping its low 16 bits; deltas 10 then -3
                // give 10 and 7.
                coordinates[i] = (short) value;
            }
            return coordinates;
        }

        @Override
        public int getPointCount()
        {
            return flags.length;
        }

        @Override
        public int getEndPtOfContours( int index )
        {
            return endPtsOfContours[index];
        }

        @Override
        public int getContourCount()
        {
            return endPtsOfContours.length;
        }

        @Override
        public short getXCoordinate( int index )
        {
            return xCoordinates[index];
        }

        @Override
        public short getYCoordinate( int index )
        {
            return yCoordinates[index];
        }

        @Override
        public boolean isComposite()
        {
            return false;
        }

        @Override
        public byte getFlags( int index )
        {
            return flags[index];
        }

        @Override
        public void resolve()
        {
            // nothing to resolve
        }
    }

    /**
     * A glyph built from transformed other glyphs; {@link #resolve()} merges their points.
     */
    private static final class CompositeDescription extends SimpleDescription
    {
        /**
         * Components in file order; resolve merges them in this order, and point-matching
         * arguments index points of the earlier ones.
         */
        private final java.util.List<Component> components = new java.util.ArrayList<Component>();
        private boolean resolved;

        /**
         * The no-argument SimpleDescription constructor runs first, so the inherited arrays stay
         * empty until resolve. Records are read until one lacks MORE_COMPONENTS.
         */
        CompositeDescription( TrueTypeFont ttf, TTFDataStream data ) throws IOException
        {
            int flags;
            do
            {
                Component component = new Component();
                flags = data.readUnsignedShort();
                int glyphIndex = data.readUnsignedShort();
                component.xyValues = (flags & ARGS_ARE_XY_VALUES) != 0;
                // Argument width and sign: words are signed shorts, byte offsets are signed bytes
                // (0xFF becomes -1), and byte point numbers stay unsigned, 0 to 255.
                if ((flags & ARG_1_AND_2_ARE_WORDS) != 0)
                {
                    component.argument1 = data.readSignedShort();
                    component.argument2 = data.readSignedShort();
                }
                else if (component.xyValues)
                {
                    component.argument1 = (byte) data.readUnsignedByte();
                    component.argument2 = (byte) data.readUnsignedByte();
                }
                else
                {
                    component.argument1 = data.readUnsignedByte();
                    component.argument2 = data.readUnsignedByte();
                }
                // One shared scale, separate x and y scales, or a full 2x2 matrix; with none of
                // them, Component keeps its identity defaults.
                if ((flags & WE_HAVE_A_SCALE) != 0)
                {
                    component.xScale = readF2Dot14( data );
                    component.yScale = component.xScale;
                }
                else if ((flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0)
                {
                    component.xScale = readF2Dot14( data );
                    component.yScale = readF2Dot14( data );
                }
                else if ((flags & WE_HAVE_A_TWO_BY_TWO) != 0)
                {
                    component.xScale = readF2Dot14( data );
                    component.scale01 = readF2Dot14( data );
                    component.scale10 = readF2Dot14( data );
                    component.yScale = readF2Dot14( data );
                }
                // The child's description comes from the FontBox glyph table of the same font, not
                // from this class.
                org.apache.fontbox.ttf.GlyphData glyph = ttf.getGlyph().getGlyph( glyphIndex );
                if (glyph == null)
                {
                    throw new IOException( "Composite glyph refers to missing glyph " + glyphIndex );
                }
                component.description = glyph.getDescription();
                components.add( component );
            }
            while ((flags & MORE_COMPONENTS) != 0);
        }

        private static double readF2Dot14( TTFDataStream data ) throws IOException
        {
            // F2Dot14 fixed point is the raw short divided by 2^14, so 16384 gives 1.0, 8192 gives
            // 0.5 and -16384 gives -1.0.
            return data.readSignedShort() / 16384.0;
        }

        @Override
        public boolean isComposite()
        {
            return true;
        }

        /**
         * Transforms each component's points into the glyph's space. Without x/y values the
         * arguments name a point of the glyph so far and a point of the component that must
         * coincide.
         */
        @Override
        public void resolve()
        {
            if (resolved)
            {
                return;
            }
            // Set before the merge, so later calls from getPointCount and getContourCount return
            // at once.
            resolved = true;
            int pointCount = 0;
            int contourCount = 0;
            // The first pass sizes the merged arrays from the resolved counts of every component.
            for (Component component : components)
            {
                component.description.resolve();
                pointCount += component.description.getPointCount();
                contourCount += component.description.getContourCount();
            }
            int[] endPts = new int[contourCount];
            byte[] allFlags = new byte[pointCount];
            short[] xs = new short[pointCount];
            short[] ys = new short[pointCount];
            int points = 0;
            int contours = 0;
            for (Component component : components)
            {
                org.apache.fontbox.ttf.GlyphDescription description = component.description;
                // With xy values, the arguments are the offset itself.
                double dx = component.argument1;
                double dy = component.argument2;
                if (!component.xyValues)
                {
                    // Point matching: argument1 is a point already merged, and argument2 is a
                    // point of this component. Parent point (100, 50) and child point (10, 0)
                    // under the identity give dx = 90 and dy = 50.
                    int childPoint = component.argument2;
                    dx = xs[component.argument1] - component.transformX( description.getXCoordinate( childPoint ),
                            description.getYCoordinate( childPoint ) );
                    dy = ys[component.argument1] - component.transformY( description.getXCoordinate( childPoint ),
                            description.getYCoordinate( childPoint ) );
                }
                for (int i = 0; i < description.getContourCount(); i++)
                {
                    // End points shift by the number of points merged so far; a child end point 3
                    // after 8 earlier points becomes 11.
                    endPts[contours++] = description.getEndPtOfContours( i ) + points;
                }
                for (int i = 0; i < description.getPointCount(); i++)
                {
                    short x = description.getXCoordinate( i );
                    short y = description.getYCoordinate( i );
                    allFlags[points] = description.getFlags( i );
                    // Transform first, then add the offset, then round; the result is cast to
                    // short.
                    xs[points] = (short) Math.round( component.transformX( x, y ) + dx );
                    ys[points] = (short) Math.round( component.transformY( x, y ) + dy );
                    points++;
                }
            }
            // From here on the inherited getters serve the merged data. getXCoordinate,
            // getYCoordinate, getFlags and getEndPtOfContours do not call resolve, so
            // getPointCount, getContourCount or resolve must run before them.
            endPtsOfContours = endPts;
            flags = allFlags;
            xCoordinates = xs;
            yCoordinates = ys;
        }

        @Override
        public int getPointCount()
        {
            resolve();
            return super.getPointCount();
        }

        @Override
        public int getContourCount()
        {
            resolve();
            return super.getContourCount();
        }
    }

    /**
     * Transform of one component: x' = x * xScale + y * scale10 and y' = x * scale01 + y * yScale.
     * With xScale 0.5 and the rest at their defaults, (100, 40) maps to (50, 40).
     */
    private static final class Component
    {
        int argument1;
        int argument2;
        boolean xyValues;
        /**
         * Together with scale01 and scale10 at zero, these defaults give the identity when a
         * record has no scale.
         */
        double xScale = 1;
        double scale01;
        double scale10;
        double yScale = 1;
        org.apache.fontbox.ttf.GlyphDescription description;

        double transformX( int x, int y )
        {
            return x * xScale + y * scale10;
        }

        double transformY( int x, int y )
        {
            return x * scale01 + y * yScale;
        }
    }
}
