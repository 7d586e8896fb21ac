/*
 * Turns each GOCA drawing order reported through the GOCAHandler callbacks into one readable line
 * on the inherited writer, prefixed with the inherited indent and named by the order's mnemonic.
 * Byte fields either go through the inherited text heuristic, which shows a decoded IBM500 or
 * ASCII string beside a hex dump, or are shown as hex only, with MAX_DUMP_SIZE passed as the octet
 * limit. Points are rendered by GeometryFormatUtil and point lists by formatPointGroups. No state
 * is kept between calls, so lines appear in the order the callbacks arrive and no call depends on
 * an earlier one.
 */
package de.dorrevia.mtext.afpbox.tools.dump;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.goca.GOCACharacterDirection;
import de.dorrevia.mtext.afpbox.goca.GOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAImageFormat;
import de.dorrevia.mtext.afpbox.goca.GOCALineEnd;
import de.dorrevia.mtext.afpbox.goca.GOCALineJoin;
import de.dorrevia.mtext.afpbox.goca.GOCALineType;
import de.dorrevia.mtext.afpbox.goca.GOCAMixMode;
import de.dorrevia.mtext.afpbox.goca.GOCAPrecision;
import de.dorrevia.mtext.afpbox.internal.common.GeometryFormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.awt.Point;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Dump handler for the GOCA (Graphics Object Content Architecture).
 */
final public class DumpGOCAHandler extends AbstractDumpHandler implements GOCAHandler {
    /**
     * Create a dump handler for the GOCA (Graphics Object Content Architecture).
     *
     * @param writer stream which receives the generated dump output
     * @param indent string for indentation
     */
    public DumpGOCAHandler(Writer writer, String indent) {
        // The base constructor wraps the given writer in a PrintWriter, so every write below goes
        // through that wrapper rather than straight to the caller's writer.
        super(writer, indent);
    }

    @Override
    public void beginSegment(byte[] name, int flags) throws IOException {
        // Every order line starts with the indent, so a longer indent string sets all GOCA lines
        // deeper than the surrounding output.
        mWriter.write(mIndent);
        // The name goes through dumpBytesAsText: if its IBM500 or ASCII decoding scores at least
        // 0.5 credible characters per character, the decoded text is shown with the hex dump. An
        // empty name gives 0/0 = NaN for both scores, both comparisons fail and only the bracketed
        // hex is printed. Flags print as at least two lowercase hex digits, so 5 becomes X'05' and
        // 0xAB becomes X'ab'.
        mWriter.write(String.format("Begin segment, name=%s, flags=X'%02x'\n",
                        dumpBytesAsText(name), flags));
    }

    @Override
    public void endSegment() throws IOException {
        mWriter.write(mIndent);
        // Segment ends carry no data, so the line is a fixed string.
        mWriter.write("End segment\n");
    }

    @Override
    public void noOperation() throws IOException {
        mWriter.write(mIndent);
        mWriter.write("GNOP1 (no operation)\n");
    }

    @Override
    public void comment(byte[] data) throws IOException {
        mWriter.write(mIndent);
        // Comments are free-form bytes, so the same heuristic decides between decoded text and
        // bare hex; when both readings score at least 0.5 and tie, the IBM500 reading is shown
        // because its test uses >=.
        mWriter.write(String.format("GCOMT (comment): %s\n", dumpBytesAsText(data)));
    }

    @Override
    public void segmentCharacteristics(byte[] params) throws IOException {
        mWriter.write(mIndent);
        // The characteristics are not interpreted, only shown as hex with MAX_DUMP_SIZE (32)
        // passed as the limit for this potentially large field.
        mWriter.write(String.format("GSGCH (segment characteristics): [%s]\n",
                        HexDataUtil.bytesToHex(params, MAX_DUMP_SIZE)));
    }

    @Override
    public void setPatternSet(int localID) throws IOException {
        mWriter.write(mIndent);
        // %s on an int prints its decimal value, so 3 gives "GSPS (set pattern set): 3".
        mWriter.write(String.format("GSPS (set pattern set): %s\n", localID));
    }

    @Override
    public void setColor(AFPColor color) throws IOException {
        mWriter.write(mIndent);
        // The color is rendered by its toString through %s; if null is passed, %s prints "null".
        mWriter.write(String.format("GSCOL (set color): %s\n", color));
    }

    @Override
    public void setMix(GOCAMixMode mixMode) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSMX (set mix): %s\n", mixMode));
    }

    @Override
    public void setBackgroundMix(GOCAMixMode mixMode) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSBMX (set background mix): %s\n", mixMode));
    }

    @Override
    public void setFractionalLineWidth(double multiplier) throws IOException {
        mWriter.write(mIndent);
        // %s on a double uses Double.toString, so 1.5 prints as 1.5 and a whole multiplier of 2
        // prints as 2.0, unlike the int multiplier of GSLW below.
        mWriter.write(String.format("GSFLW (set fractional line width): %s\n", multiplier));
    }

    @Override
    public void setLineType(GOCALineType lineType) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSLT (set line type): %s\n", lineType));
    }

    @Override
    public void setLineWidth(int multiplier) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSLW (set line width): %s\n", multiplier));
    }

    @Override
    public void setLineEnd(GOCALineEnd lineEnd) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSLE (set line end): %s\n", lineEnd));
    }

    @Override
    public void setLineJoin(GOCALineJoin lineJoin) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSLJ (set line join): %s\n", lineJoin));
    }

    @Override
    public void setCurrentPosition(Point position) throws IOException {
        mWriter.write(mIndent);
        // All positions go through GeometryFormatUtil.formatPoint, so coordinates look the same in
        // every order that carries a point.
        mWriter.write(String.format("GSCP (set current position): %s\n",
                        GeometryFormatUtil.formatPoint(position)));
    }

    @Override
    public void setArcParameters(int majorX, int minorY, int minorX, int majorY) throws IOException {
        mWriter.write(mIndent);
        // The labels follow the parameter order majorX, minorY, minorX, majorY; keep labels and
        // arguments in step when editing this line.
        mWriter.write(String.format("GSAP (set arc parameters): majorX=%s, minorY=%s, minorX=%s, majorY=%s\n",
                majorX, minorY, minorX, majorY));
    }

    @Override
    public void setExtendedColor(AFPColor color) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSECOL (set extended color): %s\n", color));
    }

    @Override
    public void setPatternSymbol(int pattern) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSPT (set pattern symbol): %s\n", pattern));
    }

    @Override
    public void setMarkerSymbol(int symbol) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSMT (set marker symbol): %s\n", symbol));
    }

    @Override
    public void setCharacterCell(double width, double height) throws IOException {
        mWriter.write(mIndent);
        // Width and height are doubles, so they print with a decimal part even when whole, for
        // example 10.0.
        mWriter.write(String.format("GSCC (set character cell): width=%s, height=%s\n", width, height));
    }

    @Override
    public void setCharacterAngle(int x, int y) throws IOException {
        mWriter.write(mIndent);
        // The angle is printed as its raw x and y components; no angle in degrees is derived here.
        mWriter.write(String.format("GSCA (set character angle): x=%s, y=%s\n", x, y));
    }

    @Override
    public void setCharacterShear(int hx, int hy) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSCH (set character shear): hx=%s, hy=%s\n", hx, hy));
    }

    @Override
    public void setMarkerCell(int width, int height) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSMC (set marker cell): width=%s, height=%s\n", width, height));
    }

    @Override
    public void setCharacterSet(Integer localID) throws IOException {
        mWriter.write(mIndent);
        // localID is a boxed Integer, so a null passed by the caller prints as "null" rather than
        // failing.
        mWriter.write(String.format("GSCS (set character set): %s\n", localID));
    }

    @Override
    public void setCharacterPrecision(GOCAPrecision precision) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSCR (set character precision): %s\n", precision));
    }

    @Override
    public void setCharacterDirection(GOCACharacterDirection direction) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSCD (set character direction): %s\n", direction));
    }

    @Override
    public void setMarkerPrecision(GOCAPrecision precision) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSMP (set marker precision): %s\n", precision));
    }

    @Override
    public void setMarkerSet(int localID) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSMS (set marker set): %s\n", localID));
    }

    @Override
    public void endProlog() throws IOException {
        mWriter.write(mIndent);
        mWriter.write("GEPROL (end prolog)\n");
    }

    @Override
    public void endArea(byte[] reservedData) throws IOException {
        mWriter.write(mIndent);
        // Reserved data is not interpreted, only dumped as hex with the same MAX_DUMP_SIZE limit.
        mWriter.write(String.format("GEAR (end area): [%s]\n", HexDataUtil.bytesToHex(reservedData, MAX_DUMP_SIZE)));
    }

    @Override
    public void beginArea(int areaFlags) throws IOException {
        mWriter.write(mIndent);
        // Area flags use the same two-digit hex form as segment flags, for example 0x80 prints as
        // X'80'.
        mWriter.write(String.format("GBAR (begin area): flags=X'%02x'\n", areaFlags));
    }

    @Override
    public void boxAtCurrentPosition(Point diagonal, Integer roundX, Integer roundY) throws IOException {
        // The line is built in pieces and terminated only after the optional rounding values, so
        // the newline written at the end must stay last.
        mWriter.write(mIndent);
        mWriter.write(String.format("GCBOX (box at current position): diagonal=%s",
                GeometryFormatUtil.formatPoint(diagonal)));

        // Each rounding value is printed only when non-null and independently of the other; with
        // roundX 2 and roundY null the line ends with ", roundX=2".
        if (roundX != null) {
            mWriter.write(String.format(", roundX=%s", roundX));
        }

        if (roundY != null) {
            mWriter.write(String.format(", roundY=%s", roundY));
        }

        mWriter.write("\n");
    }

    @Override
    public void lineAtCurrentPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        // formatPoints keeps every point in one group, so the list prints comma-separated in
        // brackets, and an empty list prints as [].
        mWriter.write(String.format("GCLINE (line at current position): %s\n", formatPoints(points)));
    }

    @Override
    public void markerAtCurrentPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GCMARK (marker at current position): %s\n", formatPoints(points)));
    }

    @Override
    public void characterStringAtCurrentPosition(byte[] string) throws IOException {
        mWriter.write(mIndent);
        // Character strings use the text heuristic, so readable strings appear decoded next to
        // their raw octets.
        mWriter.write(String.format("GCCHST (character string at current position): %s\n", dumpBytesAsText(string)));
    }

    @Override
    public void filletAtCurrentPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GCFLT (fillet at current position): %s\n", formatPoints(points)));
    }

    @Override
    public void fullArcAtCurrentPosition(double multiplier) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GCFARC (full arc at current position): multiplier=%s\n", multiplier));
    }

    @Override
    public void beginImageAtCurrentPosition(GOCAImageFormat format, int width, int height) throws IOException {
        mWriter.write(mIndent);
        // The image format is printed through its toString, followed by the width and height as
        // given.
        mWriter.write(String.format("GCBIMG (begin image at current position): format=%s, width=%s, height=%s\n",
                format, width, height));
    }

    @Override
    public void imageData(byte[] imageData) throws IOException {
        mWriter.write(mIndent);
        // Image data is dumped only as hex with the MAX_DUMP_SIZE limit and never through the text
        // heuristic.
        mWriter.write(String.format("GIMD (image data): [%s]\n", HexDataUtil.bytesToHex(imageData, MAX_DUMP_SIZE)));
    }

    @Override
    public void endImage(byte[] reservedData) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GEIMG (end image): [%s]\n", HexDataUtil.bytesToHex(reservedData, MAX_DUMP_SIZE)));
    }

    @Override
    public void relativeLineAtCurrentPosition(List<Point> offsets) throws IOException {
        mWriter.write(mIndent);
        // The offsets are printed as given, one comma-separated group; no absolute positions are
        // computed from them.
        mWriter.write(String.format("GCRLINE (relative line at current position): %s\n", formatPoints(offsets)));
    }

    @Override
    public void partialArcAtCurrentPosition(Point center, double multiplier, double startAngle, double sweepAngle)
            throws IOException {
        mWriter.write(mIndent);
        // The angles and multiplier are doubles printed with Double.toString, so whole values show
        // as 90.0 and similar.
        mWriter.write(String.format("GCPARC (partial arc at current position): center=%s, multiplier=%s, startAngle=%s, sweepAngle=%s\n",
                GeometryFormatUtil.formatPoint(center), multiplier, startAngle, sweepAngle));
    }

    @Override
    public void cubicBezierCurveAtCurrentPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        // With a first group size of 0 the counter is refilled to 3 before the second point, so
        // six points print as [p0, p1, p2; p3, p4, p5], in groups of three from the start.
        mWriter.write(String.format("GCCBEZ (cubic bezier curve at current position): %s\n", formatPointGroups(points, 0, 3)));
     }

    @Override
    public void setProcessColor(AFPProcessColor color) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GSPCOL (set process color): %s\n", color));
    }

    @Override
    public void boxAtGivenPosition(Point point0, Point point1, Integer roundX, Integer roundY) throws IOException {
        mWriter.write(mIndent);
        // Both corners are formatted before the optional rounding values are appended, in the same
        // manner as GCBOX.
        mWriter.write(String.format("GBOX (box at given position): point0=%s, point1=%s",
                GeometryFormatUtil.formatPoint(point0), GeometryFormatUtil.formatPoint(point1)));

        if (roundX != null) {
            mWriter.write(String.format(", roundX=%s", roundX));
        }

        if (roundY != null) {
            mWriter.write(String.format(", roundY=%s", roundY));
        }

        mWriter.write("\n");
    }

    @Override
    public void lineAtGivenPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GLINE (line at given position): %s\n", formatPoints(points)));
    }

    @Override
    public void markerAtGivenPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GMARK (marker at given position): %s\n", formatPoints(points)));
    }

    @Override
    public void characterStringAtGivenPosition(Point position, byte[] string) throws IOException {
        mWriter.write(mIndent);
        // The position is formatted as a point and the string goes through the text heuristic, so
        // an unreadable string still shows as bare hex.
        mWriter.write(String.format("GCHST (character string at given position): position=%s, string=%s\n",
                GeometryFormatUtil.formatPoint(position), dumpBytesAsText(string)));
    }

    @Override
    public void filletAtGivenPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GFLT (fillet at given position): %s\n", formatPoints(points)));
    }

    @Override
    public void fullArcAtGivenPosition(Point position, double multiplier) throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GFARC (full arc at given position): position=%s, multiplier=%s\n",
                GeometryFormatUtil.formatPoint(position), multiplier));
    }

    @Override
    public void beginImageAtGivenPosition(Point position, GOCAImageFormat format, int width, int height)
            throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GBIMG (begin image at given position): position=%s, format=%s, width=%s, height=%s\n",
                GeometryFormatUtil.formatPoint(position), format, width, height));
    }

    @Override
    public void relativeLineAtGivenPosition(Point startPoint, List<Point> offsets) throws IOException {
        mWriter.write(mIndent);
        // The start point is shown on its own and the offsets through formatPoints, so the offsets
        // stay one comma-separated group.
        mWriter.write(String.format("GRLINE (relative line at given position): startPoint=%s, offsets=%s\n",
                GeometryFormatUtil.formatPoint(startPoint), formatPoints(offsets)));
    }

    @Override
    public void partialArcAtGivenPosition(Point startPoint, Point center, double multiplier, double startAngle, double sweepAngle)
            throws IOException {
        mWriter.write(mIndent);
        mWriter.write(String.format("GPARC (partial arc at given position): startPoint=%s, center=%s, multiplier=%s, startAngle=%s, sweepAngle=%s\n",
                GeometryFormatUtil.formatPoint(startPoint), GeometryFormatUtil.formatPoint(center), multiplier, startAngle, sweepAngle));
    }

    @Override
    public void cubicBezierCurveAtGivenPosition(List<Point> points) throws IOException {
        mWriter.write(mIndent);
        // Here the first group holds one point, giving [p0; p1, p2, p3; p4, p5, p6]: the leading
        // point stands alone and the rest follow in threes, unlike the current-position variant.
        mWriter.write(String.format("GCBEZ (cubic bezier curve at given position): %s\n", formatPointGroups(points, 1, 3)));
     }

    private static String formatPoints(List<Point> points) {
        // With Integer.MAX_VALUE as the group size the counter reaches zero only after more than
        // two billion points, so in practice every separator is ", ".
        return formatPointGroups(points, 0, Integer.MAX_VALUE);
    }

    /* Points are separated by ", " within a group and by "; " between groups. */
    private static String formatPointGroups(List<Point> points, int firstGroupSize,int nextGroupSize) {
        StringBuilder result = new StringBuilder();

        result.append('[');

        // An iterator lets the first point be written without a separator and every later point be
        // preceded by one.
        Iterator<Point> it = points.iterator();

        if (it.hasNext()) {
            result.append(GeometryFormatUtil.formatPoint(it.next()));
            // groupCounter counts the separators left before a "; " is due; a first size of 0
            // makes the next point refill it to nextGroupSize.
            int groupCounter = firstGroupSize;

            while (it.hasNext()) {
                // A spent counter is refilled before the decrement, so after a "; " the new group
                // holds nextGroupSize points, counting the one right after the semicolon.
                if (groupCounter <= 0) {
                    groupCounter = nextGroupSize;
                }

                // Pre-decrement makes the separator "; " exactly when this point opens a new
                // group: with sizes 1 and 3 the counter goes from 1 to 0 before the second point,
                // giving "p0; p1".
                result.append(--groupCounter == 0 ? "; " : ", ");
                result.append(GeometryFormatUtil.formatPoint(it.next()));
            }
        }

        // The brackets are written even when the list has no points, so the result is then "[]".
        result.append(']');

        return result.toString();
    }
}
