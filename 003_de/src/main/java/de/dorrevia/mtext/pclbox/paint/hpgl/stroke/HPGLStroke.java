package de.dorrevia.mtext.pclbox.paint.hpgl.stroke;

import de.dorrevia.mtext.pclbox.internal.common.FloatArrayBuilder;
import de.dorrevia.mtext.pclbox.internal.geometry.PathLengthCalculator;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.util.CCWBasicStroke;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Model object for the LineAttributes command. This class implements the
 * {@link PCLBoxPainter.PCLBoxStroke}. The HPGL/2 definition for line attributes describes
 * more properties than the existing Java {@link BasicStroke} implementation.
 */
public final class HPGLStroke implements PCLBoxPainter.PCLBoxStroke {
    
    /**
     * Tolerance passed to the {@link PathLengthCalculator} when the segment
     * lengths of a path are measured for an adaptive dash pattern.
     */
    private static final double TOLERANCE_DASH_PHASE = 4E-5;
    
    /**
     * Factor by which the segment length is multiplied when a dash pattern
     * is adjusted by {@link #adjustAdaptiveDashPattern(float[], Shape)}, so
     * that the scaled patterns do not exceed the segment.
     */
    private static final double CORRECTION_DASH_PATTERN_LENGTH = 0.99998;
    
    /**
     * Definition of the choices of line joins. The order of the entries must
     * correspond to the values given by the HPGL/2 specification.
     */
    public enum HPGLLineJoin
    {
        MITERED,
        MITERED_BEVELED,
        TRIANGULAR,
        ROUND,
        BEVELED,
        NO_JOIN;
        
        /**
         * Return the value used with the LineAttributes command.
         * @return String representation of the instance as used by the HPGL API.
         */
        public String toHPGLValue()
        {
            // The value is the ordinal plus one, so MITERED gives "1". Reordering the constants
            // changes the emitted values.
            return "" + (1 + this.ordinal());
        }
    }

    /**
     * Definition of the choices of line ends. The order of the entries must
     * correspond to the values given by the HPGL/2 specification.
     */
    public enum HPGLLineEnd
    {
        BUTT,
        SQUARE,
        TRIANGULAR,
        ROUND;
        
        /**
         * Return the value used with the LineAttributes command.
         * @return String representation of the instance as used by the HPGL API.
         */
        public String toHPGLValue()
        {
            // The value is the ordinal plus one, so BUTT gives "1". Reordering the constants
            // changes the emitted values.
            return "" + (1 + this.ordinal());
        }
    }
    
    /**
     * Identity transform used when iterating over the segments of a shape.
     */
    private static final AffineTransform TRANSFORM_IDENTITY = new AffineTransform();
    
    /**
     * Map translating from the enum value used for {@link #mLineEnd} to the
     * cap values used by the {@link BasicStroke} constructors.
     */
    private static final Map<HPGLLineEnd, Integer> APPROXIMATE_LINE_ENDS;
    
    /**
     * Map translating from the enum value used for {@link #mLineJoin} to the
     * join values used by the {@link BasicStroke} constructors.
     */
    private static final Map<HPGLLineJoin, Integer> APPROXIMATE_LINE_JOINS;
    
    /**
     * Map translating from the enum value used for {@link #mLineEnd} to the
     * cap values of the auxiliary stroke used by {@link ExactHPGLAWTStroke}.
     * In contrast to {@link #APPROXIMATE_LINE_ENDS}, the triangular end maps
     * to a butt cap; the triangles are added separately.
     */
    private static final Map<HPGLLineEnd, Integer> AUX_LINE_ENDS;
    
    /**
     * Map translating from the enum value used for {@link #mLineJoin} to the
     * join values of the auxiliary stroke used by {@link ExactHPGLAWTStroke}.
     * In contrast to {@link #APPROXIMATE_LINE_JOINS}, the triangular join maps
     * to a bevel join; the triangles are added separately.
     */
    private static final Map<HPGLLineJoin, Integer> AUX_LINE_JOINS;
    
    /**
     * Initialization of the maps with the definition of line ends and
     * joins. The auxiliary maps are derived from the approximate maps.
     */
    static {
        Map<HPGLLineEnd, Integer> approximateLineEnds = new LinkedHashMap<>();
        approximateLineEnds.put(HPGLLineEnd.BUTT, BasicStroke.CAP_BUTT);
        approximateLineEnds.put(HPGLLineEnd.SQUARE, BasicStroke.CAP_SQUARE);
        // BasicStroke has no triangular cap, so the approximate stroke draws it as round.
        approximateLineEnds.put(HPGLLineEnd.TRIANGULAR, BasicStroke.CAP_ROUND);
        approximateLineEnds.put(HPGLLineEnd.ROUND, BasicStroke.CAP_ROUND);
        APPROXIMATE_LINE_ENDS = Collections.unmodifiableMap(approximateLineEnds);
        
        Map<HPGLLineJoin, Integer> approximateLineJoins = new LinkedHashMap<>();
        approximateLineJoins.put(HPGLLineJoin.MITERED, BasicStroke.JOIN_MITER);
        approximateLineJoins.put(HPGLLineJoin.MITERED_BEVELED, BasicStroke.JOIN_MITER);
        // BasicStroke has no triangular join, so the approximate stroke draws it as round.
        approximateLineJoins.put(HPGLLineJoin.TRIANGULAR, BasicStroke.JOIN_ROUND);
        approximateLineJoins.put(HPGLLineJoin.ROUND, BasicStroke.JOIN_ROUND);
        approximateLineJoins.put(HPGLLineJoin.BEVELED, BasicStroke.JOIN_BEVEL);
        // With no joins the approximate stroke still draws bevels. Only the exact stroke removes
        // joins by splitting the path.
        approximateLineJoins.put(HPGLLineJoin.NO_JOIN, BasicStroke.JOIN_BEVEL);
        APPROXIMATE_LINE_JOINS = Collections.unmodifiableMap(approximateLineJoins);
        
        // The copy keeps every entry except the triangular one. On the butt cap the exact stroke
        // adds the triangle itself.
        Map<HPGLLineEnd, Integer> auxLineEnds = new LinkedHashMap<>(APPROXIMATE_LINE_ENDS);
        auxLineEnds.put(HPGLLineEnd.TRIANGULAR, BasicStroke.CAP_BUTT);
        AUX_LINE_ENDS = Collections.unmodifiableMap(auxLineEnds);

        Map<HPGLLineJoin, Integer> auxLineJoins = new LinkedHashMap<>(APPROXIMATE_LINE_JOINS);
        // On the bevel the exact stroke adds the triangle itself.
        auxLineJoins.put(HPGLLineJoin.TRIANGULAR, BasicStroke.JOIN_BEVEL);
        AUX_LINE_JOINS = Collections.unmodifiableMap(auxLineJoins);
    }
    
    /**
     * Stroke width in user units. This value gives the thickness/width of
     * the stroke.
     */
    public final float mWidth;
    
    /**
     * Line end attribute.
     */
    public final HPGLLineEnd mLineEnd;
    
    /**
     * Line join attribute.
     */
    public final HPGLLineJoin mLineJoin;
    
    /**
     * Miter limit attribute.
     */
    public final float mMiterLimit;
    
    /**
     * Selection of the LineType command subcommand. This integer value selects
     * the way the definition given by {@link #mDashPatternDefinition} is
     * interpreted:
     * <dl>
     * <dt>null
     * <dd>Use a solid line, ignore dash pattern definition and pattern length.
     * <dt>0
     * <dd>Use the pattern definition with adaptive length. The value of the
     * argument {@link #mPatternLength} is interpreted as the length of a single
     * pattern. The pattern definition is scaled accordingly. This scaled pattern
     * is used separately for each segment of the path that fits exactly a fixed number of scaled dash patterns.
     * <dt>&gt;0
     * <dd>Use the pattern definition with fixed length: The value of the
     * argument {@link #mPatternLength} is interpreted as the length for all the
     * patterns given by the argument. No further adjustments happen for any
     * path.
     * </dl>
     */
    public final Integer mLineType;

    /**
     * Length in user units to which the {@link #mDashPatternDefinition}
     * is scaled.
     */
    public final float mPatternLength;
    
    /**
     * If {@link #mLineType} is not null, this is the definition of the pattern
     * used for dash generation. It is represented as an array of float in the
     * same format needed by the dash array of {@link BasicStroke}. The first
     * element specifies a pen down length, the second a pen up, the third a pen
     * down length and so on in this manner.
     */
    public final float[] mDashPatternDefinition;
    
    /**
     * Dash phase passed to the {@link BasicStroke} of the approximate stroke.
     */
    public final float mDashPhase;

    // Collaborator cached for performance
    private HPGLAWTStroke mApproximateStroke;
    
    // Collaborator cached for performance
    private HPGLAWTStroke mExactStroke;
    
    /**
     * Create an HPGL stroke by specifying each of the values for each
     * attribute.
     * @param width See {@link #mWidth}.
     * @param lineEnd See {@link #mLineEnd}.
     * @param lineJoin See {@link #mLineJoin}.
     * @param miterLimit See {@link #mMiterLimit}.
     * @param lineType See {@link #mLineType}.
     * @param patternLength See {@link #mPatternLength}.
     * @param dashPatternDefinition See {@link #mDashPatternDefinition}.
     * @param dashPhase See {@link #mDashPhase}.
     */
    public HPGLStroke(float width, HPGLLineEnd lineEnd, HPGLLineJoin lineJoin,
            float miterLimit, Integer lineType, float patternLength,
            float[] dashPatternDefinition, float dashPhase) {
        // && binds tighter than ||, so this requires non-null end and join, and lineType and
        // dashPatternDefinition to be either both null or both non-null.
        if (lineEnd == null
                || lineJoin == null
                || lineType == null && dashPatternDefinition != null
                || lineType != null && dashPatternDefinition == null) {
            throw new IllegalArgumentException(
                    "Invalid arguments to the constructor (probably null values).");
        }
        
        mWidth = width;
        mLineEnd = lineEnd;
        mLineJoin = lineJoin;
        mMiterLimit = miterLimit;
        mLineType = lineType;
        mPatternLength = patternLength;
        mDashPatternDefinition = dashPatternDefinition;
        mDashPhase = dashPhase;
    }
    
    @Override
    public HPGLAWTStroke getAWTStroke(Shape path,
            double userUnitInPixels, RenderingHints renderingHints) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null.");
        }
        
        // The exact stroke is only used for solid lines wider than one pixel whose end or join
        // BasicStroke cannot draw. Dashed or thinner lines use the approximation, with triangular
        // ends and joins drawn round.
        if (mLineType == null && mWidth * userUnitInPixels > 1
                && (mLineEnd == HPGLLineEnd.TRIANGULAR
                        || mLineJoin == HPGLLineJoin.TRIANGULAR
                        || mLineJoin == HPGLLineJoin.NO_JOIN)) {
            if (mExactStroke == null) {
                mExactStroke = new ExactHPGLAWTStroke();
            }
            return mExactStroke;
        }
        
        // Both strokes are created lazily on the first call and then returned unchanged, except the
        // approximate stroke of an adaptive line type, whose dashes are fitted to each path anew.
        // They are not part of equals or hashCode.
        if (mApproximateStroke == null || mLineType != null && mLineType <= 0) {
            mApproximateStroke = new ApproximateHPGLAWTStroke(mWidth,
                    APPROXIMATE_LINE_ENDS.get(mLineEnd),
                    APPROXIMATE_LINE_JOINS.get(mLineJoin),
                    mMiterLimit, makeDashPattern(path), mDashPhase);
        }
        return mApproximateStroke;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // floatToIntBits matches equals, so NaN values hash alike while 0.0 and -0.0 differ.
        result = prime * result + Float.floatToIntBits(mWidth);
        result = prime * result + Objects.hashCode(mLineEnd);
        result = prime * result + Objects.hashCode(mLineJoin);
        result = prime * result + Float.floatToIntBits(mMiterLimit);
        result = prime * result + Objects.hashCode(mLineType);
        result = prime * result + Float.floatToIntBits(mPatternLength);
        result = prime * result + Arrays.hashCode(mDashPatternDefinition);
        result = prime * result + Float.floatToIntBits(mDashPhase);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HPGLStroke other = (HPGLStroke) obj;
        // Comparing bits treats NaN as equal to itself and 0.0 as different from -0.0, consistent
        // with hashCode.
        if (Float.floatToIntBits(mWidth) != Float.floatToIntBits(other.mWidth))
            return false;
        if (mLineEnd != other.mLineEnd)
            return false;
        if (mLineJoin != other.mLineJoin)
            return false;
        if (Float.floatToIntBits(mMiterLimit) != Float.floatToIntBits(other.mMiterLimit))
            return false;
        if (!Objects.equals(mLineType, other.mLineType))
            return false;
        if (Float.floatToIntBits(mPatternLength) != Float.floatToIntBits(other.mPatternLength))
            return false;
        // Dash definitions are compared by content, not by identity.
        if (!Arrays.equals(mDashPatternDefinition, other.mDashPatternDefinition))
            return false;
        if (Float.floatToIntBits(mDashPhase) != Float.floatToIntBits(other.mDashPhase))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "HPGLStroke [\n    width=" + mWidth + ",\n    lineEnd=" + mLineEnd
                + ",\n    lineJoin=" + mLineJoin + ",\n    miterLimit=" + mMiterLimit
                + ",\n    lineType=" + mLineType + ",\n    patternLength=" + mPatternLength
                + ",\n    dashPatternDefinition=" + Arrays.toString(mDashPatternDefinition)
                + ",\n    dashPhase=" + mDashPhase + "\n]";
    }
    
    /**
     * Make a dash pattern for the path that needs to be generated,
     * maintaining consistency with {@link #mLineType}.
     * @param shapeToStroke Shape to generate a stroked shape for, not
     *        null.
     * @return A dash pattern as defined by {@link BasicStroke}, or null for a solid line.
     */
    float[] makeDashPattern(Shape shapeToStroke) {
        if (mDashPatternDefinition == null) {
            return null;
        }
        
        // mLineType cannot be null here because the constructor ties it to the definition. Zero
        // and negative values select the adaptive pattern.
        if (mLineType > 0) {
            return makeScaledDashPattern(mDashPatternDefinition);
        } else {
            return adjustAdaptiveDashPattern(mDashPatternDefinition, shapeToStroke);
        }
    }
    
    /**
     * Make the scaled dash pattern so that its length equals
     * {@link #mPatternLength}.
     * @param dashPatternDefinition A non null dash pattern definition.
     * @return Adjusted through scaling dash pattern definition as copy for read-only usage by
     *         {@link BasicStroke}.
     */
    private float[] makeScaledDashPattern(float[] dashPatternDefinition) {
        
        // The length is rounded up to even, so an odd definition gets a trailing zero pen up and
        // every repetition still starts with pen down. For {2, 1, 1} and a pattern length of 8 the
        // scale is 2 and the result is {4, 2, 2, 0}.
        float[] result = new float[((dashPatternDefinition.length + 1) / 2) * 2];
        
        float dashPatternDefinitionLength = calculateDashPatternDefinitionLength(dashPatternDefinition);
        float patternScale = mPatternLength / dashPatternDefinitionLength;

        for (int i = 0; i < dashPatternDefinition.length; i++) {
            result[i] = dashPatternDefinition[i] * patternScale;
        }
        
        return result;
    }

    /**
     * Make a dash pattern adjusted to the size of the path to be generated.
     * 
     * @param dashPatternDefinition A non null dash pattern definition.
     * @param shapeToStroke Path to generate the dash pattern for, not null.
     * @return Adjusted dash pattern definition for readonly usage by {@link BasicStroke}, or null
     *         for a path without length.
     */
    private float[] adjustAdaptiveDashPattern(
            float[] dashPatternDefinition, Shape shapeToStroke) {
        
        // An even-length definition ends with pen up. An odd one ends with pen down, and that last
        // dash is merged with the first one into the halves around each repetition.
        final boolean definitionEndsWithPenUp = dashPatternDefinition.length % 2 == 0;
        
        // Length of the segment that is used to join the ending pen up element
        // with the next beginning pen down element.
        final float connectingSegmentDefinitionLength = definitionEndsWithPenUp
                ? dashPatternDefinition[0] / 2 : (dashPatternDefinition[0]
                        + dashPatternDefinition[dashPatternDefinition.length - 1]) / 2;
        
        // Index of the pen up element that is the last element actually copied and scaled
        // into the dash pattern of the outline.
        final int lastPenUpIndex = definitionEndsWithPenUp
                ? dashPatternDefinition.length - 1 : dashPatternDefinition.length - 2;
        
        // Dash entries are added per drawn segment and returned as one array for the whole path.
        FloatArrayBuilder dashPatternBuilder = new FloatArrayBuilder();
        
        PathLengthCalculator pathLengthCalculator = new PathLengthCalculator(
                TOLERANCE_DASH_PHASE);

        PathIterator it = shapeToStroke.getPathIterator(null);
        double[] coords = new double[6];
        while (! it.isDone()) {
            int currentSegmentType = it.currentSegment(coords);
            
            double thisSegmentLength = 0;
            switch (currentSegmentType) {
            case PathIterator.SEG_MOVETO:
                pathLengthCalculator.moveTo(coords[0], coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                thisSegmentLength = pathLengthCalculator.lineTo(coords[0], coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                thisSegmentLength = pathLengthCalculator.quadTo(coords[0], coords[1],
                        coords[2], coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                thisSegmentLength = pathLengthCalculator.cubicTo(coords[0], coords[1],
                        coords[2], coords[3], coords[4], coords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                thisSegmentLength = pathLengthCalculator.closePath();
                break;
            default:
                throw new IllegalStateException("Corrupted code.");
            }
            
            // Move-to and zero-length segments add no dash entries, so the array holds only the
            // segments that are actually drawn, in path order.
            if (thisSegmentLength > 0) {
                // Scale the pattern so that a whole number of patterns fits into the segment.
                float dashPatternDefinitionLength = calculateDashPatternDefinitionLength(
                        dashPatternDefinition);
                // Rounding up means the scaled pattern is never longer than mPatternLength. It is
                // only shrunk, for example 4 patterns for a segment of 100 with a pattern length
                // of 30.
                int memoryNumPatterns = (int) Math.ceil(
                        thisSegmentLength / mPatternLength);
                // Each repetition covers the full definition length, so the repetitions fill the
                // segment times the correction factor. For a segment of 100, a pattern length of
                // 30 and the definition {2, 1}: 4 repetitions, scale 100 * 0.99998 / 12 = 8.3332.
                float patternScale = (float) (thisSegmentLength * CORRECTION_DASH_PATTERN_LENGTH
                        / (memoryNumPatterns * dashPatternDefinitionLength));
                // Each repetition is half the connecting length, the elements 1 to lastPenUpIndex,
                // the other half, then a zero pen up. With {2, 1} and the scale above this gives
                // {8.3332, 8.3332, 8.3332, 0}, four times, 99.998 in all. Every segment therefore
                // starts and ends with pen down.
                for (int i = 0; i < memoryNumPatterns; i++) {                        
                    dashPatternBuilder.add(patternScale * connectingSegmentDefinitionLength);
                    for (int j = 1; j <= lastPenUpIndex; j++) {
                        dashPatternBuilder.add(patternScale * dashPatternDefinition[j]);
                    }
                    dashPatternBuilder.add(patternScale * connectingSegmentDefinitionLength);
                    // The zero pen up keeps the entry count per repetition even, so the next
                    // repetition starts with pen down and its first half dash joins this last one
                    // into one dash.
                    dashPatternBuilder.add(0);
                }
            }
            
            it.next();
        }
        
        // A path without length gets no dash entries. It is stroked solid, as BasicStroke takes
        // no empty dash array.
        float[] dashPattern = dashPatternBuilder.toFloatArray();
        return dashPattern.length > 0 ? dashPattern : null;
    }

    /**
     * Calculate the dash pattern length of a definition.
     * @param dashPatternDefinition
     * @return the length of the given dash pattern.
     */
    private static float calculateDashPatternDefinitionLength(float[] dashPatternDefinition) {
        float dashPatternDefinitionLength = 0;
        for (int i = 0; i < dashPatternDefinition.length; i++) {
            dashPatternDefinitionLength += dashPatternDefinition[i];
        }
        return dashPatternDefinitionLength;
    }

    /**
     * General interface for classes that provide a {@link Stroke}
     * simulating an HPGL attribute setting.
     */
    public static interface HPGLAWTStroke extends Stroke {
        
        /**
         * Return the HPGL stroke this AWT stroke was created from.
         * @return The model object defining the stroke, never null.
         */
        HPGLStroke getHPGLStroke();
    }

    /**
     * Stroke class that uses an auxiliary {@link BasicStroke} for the main
     * part of the stroke and adds the triangular ends and joins as well as
     * the missing joins of HPGL separately.
     */
    private class ExactHPGLAWTStroke implements HPGLAWTStroke {
        /**
         * Stroke generating the base geometry, with triangular ends and
         * joins replaced by butt caps and bevel joins.
         */
        private final BasicStroke mAuxStroke;
        
        private ExactHPGLAWTStroke() {
            mAuxStroke = new CCWBasicStroke(mWidth, AUX_LINE_ENDS
                    .get(mLineEnd), AUX_LINE_JOINS.get(mLineJoin), mMiterLimit);
        }
        
        @Override
        public Shape createStrokedShape(Shape p) {
            // Splitting comes before both the auxiliary stroke and the triangle pass, so with no
            // joins every segment is an open subpath and gets its own line ends.
            if (mLineJoin == HPGLLineJoin.NO_JOIN) {
                p = preprocessForNoJoin(p);
            }
            
            Shape helperStrokedShape = mAuxStroke.createStrokedShape(p);
            // Non-zero winding keeps areas covered by both the outline and the added triangles
            // filled, where even-odd would clear such double coverage.
            Path2D strokePath = new Path2D.Double(PathIterator.WIND_NON_ZERO);
            strokePath.append(helperStrokedShape, false);
            
            if (mLineEnd == HPGLLineEnd.TRIANGULAR
                    || mLineJoin == HPGLLineJoin.TRIANGULAR) {
                // This gets the preprocessed path, so the triangles match the subpaths the
                // auxiliary stroke saw.
                workaroundTriangular(strokePath, p);
            }
            
            return strokePath;
        }
        
        @Override
        public HPGLStroke getHPGLStroke() {
            return HPGLStroke.this;
        }

        /**
         * Split the path into separate subpaths, one per segment, so that
         * the auxiliary stroke draws no joins between the segments.
         * @param shape The shape needing preprocessing, not null.
         * @return A path with a separate subpath for each segment of the original path.
         */
        private Shape preprocessForNoJoin(Shape shape) {
            Point2D startPoint = new Point2D.Double();
            Point2D currentPoint = new Point2D.Double();
            Path2D noJoinPath = new Path2D.Double();
            
            PathIterator it = shape.getPathIterator(TRANSFORM_IDENTITY);
            double[] coords = new double[6];
            while (! it.isDone()) {
                int currentSegmentType = it.currentSegment(coords);
                
                switch (currentSegmentType) {
                case PathIterator.SEG_MOVETO:
                    startPoint.setLocation(coords[0], coords[1]);
                    currentPoint.setLocation(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    // A move-to before every segment makes each segment a subpath of its own, so
                    // no join is drawn between segments.
                    noJoinPath.moveTo(currentPoint.getX(), currentPoint.getY());
                    noJoinPath.lineTo(coords[0], coords[1]);
                    currentPoint.setLocation(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    noJoinPath.moveTo(currentPoint.getX(), currentPoint.getY());
                    noJoinPath.quadTo(coords[0], coords[1], coords[2], coords[3]);
                    currentPoint.setLocation(coords[2], coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    noJoinPath.moveTo(currentPoint.getX(), currentPoint.getY());
                    noJoinPath.curveTo(coords[0], coords[1], coords[2], coords[3],
                            coords[4], coords[5]);
                    currentPoint.setLocation(coords[4], coords[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    // A closing segment is only added when it has length. The current point
                    // returns to the start, so a following segment continues from there.
                    if (! Objects.equals(startPoint, currentPoint)) {
                        noJoinPath.moveTo(currentPoint.getX(), currentPoint.getY());
                        noJoinPath.lineTo(startPoint.getX(), startPoint.getY());
                        currentPoint.setLocation(startPoint);
                    }
                    break;
                default:
                    throw new IllegalStateException("Corrupted code.");
                }
                
                it.next();
            }
            
            return noJoinPath;
        }

        /**
         * Draw triangular joins and caps over the triangular ends that could
         * not be constructed correctly by the helper stroke.
         * @param outPath The path to extend, not null.
         * @param originalShape The original path that should be borderized,
         *        not null.
         */
        private void workaroundTriangular(Path2D outPath, Shape originalShape) {
            // Iteration state variables
            Point2D startPoint = new java.awt.geom.Point2D.Double();
            Point2D startTangent = new java.awt.geom.Point2D.Double();
            Point2D currentPoint = new java.awt.geom.Point2D.Double();
            Point2D currentTangent = new java.awt.geom.Point2D.Double();
            Point2D nextTangent = new java.awt.geom.Point2D.Double();
            Point2D tmp = new java.awt.geom.Point2D.Double();
            boolean isPathOpen = false;
            
            PathIterator it = originalShape.getPathIterator(TRANSFORM_IDENTITY);
            double[] coords = new double[6];

            while (! it.isDone()) {
                final int currentSegmentType = it.currentSegment(coords);
                switch (currentSegmentType) {
                case PathIterator.SEG_MOVETO:
                    // A new move-to ends an open subpath, which then gets its triangular ends
                    // before the state is reset.
                    if (isPathOpen) {
                        workaroundTriangularEnds(outPath, startPoint,
                                startTangent, currentPoint, currentTangent);
                        isPathOpen = false;
                    }
                    
                    startPoint.setLocation(coords[0], coords[1]);
                    currentPoint.setLocation(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                case PathIterator.SEG_QUADTO:
                case PathIterator.SEG_CUBICTO:
                    // coords[0] and coords[1] are the first control point or the end point, so for
                    // every segment type they give the direction leaving the current point.
                    if (isPathOpen) {
                        nextTangent.setLocation(coords[0] - currentPoint.getX(),
                                coords[1] - currentPoint.getY());
                        workaroundTriangularJoin(outPath, currentPoint,
                                currentTangent, nextTangent, tmp);
                    } else {
                        // The start tangent is kept for the end at the start point, or for the
                        // join when the subpath is closed.
                        startTangent.setLocation(coords[0] - startPoint.getX(),
                                coords[1] - startPoint.getY());
                        isPathOpen = true;
                    }
                    
                    switch (currentSegmentType) {
                    case PathIterator.SEG_LINETO:
                        currentTangent.setLocation(coords[0] - currentPoint.getX(),
                                coords[1] - currentPoint.getY());
                        currentPoint.setLocation(coords[0], coords[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        // The tangent at the end of a curve is the direction from its last control
                        // point to its end point.
                        currentTangent.setLocation(coords[2] - coords[0], coords[3]
                                - coords[1]);
                        currentPoint.setLocation(coords[2], coords[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        currentTangent.setLocation(coords[4] - coords[2], coords[5]
                                - coords[3]);
                        currentPoint.setLocation(coords[4], coords[5]);
                        break;
                    default:
                        throw new IllegalStateException("Corrupted code.");
                    }
                    break;
                case PathIterator.SEG_CLOSE:
                    if (isPathOpen) {
                        // A closing line of non-zero length first needs a join at the last point.
                        // Its direction then becomes the incoming tangent at the start point.
                        if (! Objects.equals(startPoint, currentPoint)) {
                            nextTangent
                                    .setLocation(
                                            startPoint.getX() - currentPoint.getX(),
                                            startPoint.getY() - currentPoint.getY());
                            workaroundTriangularJoin(outPath, currentPoint,
                                    currentTangent, nextTangent, tmp);
                            currentTangent.setLocation(nextTangent);
                        }
                        
                        // A closed subpath gets a join at its start point instead of ends, so
                        // closed subpaths never get triangular ends.
                        workaroundTriangularJoin(outPath, startPoint, currentTangent,
                                startTangent, tmp);
                        
                        isPathOpen = false;
                    }
                    break;
                default:
                    throw new IllegalStateException("Corrupted code.");
                }
                
                it.next();
            }
            
            // The last subpath has no following move-to, so its ends are drawn here if it was left
            // open.
            if (isPathOpen) {
                workaroundTriangularEnds(outPath, startPoint, startTangent,
                        currentPoint, currentTangent);
            }
        }
        
        /**
         * Draw triangular cap over at the two ends of an open path.
         * @param outPath Path to extend, not null.
         * @param startPoint Start point of the open path, not null.
         * @param startTangent Tangent at the start point of the open path, not null.
         * @param currentPoint End point of the open path, not null.
         * @param currentTangent Tangent at the end point of the open path, not null.
         */
        private void workaroundTriangularEnds(Path2D outPath,
                Point2D startPoint, Point2D startTangent, Point2D currentPoint,
                Point2D currentTangent) {
            workaroundTriangularEnd(outPath, startPoint, startTangent);
            // The tangent is reversed so that at both ends it points into the line. The caller's
            // currentTangent is changed by this.
            currentTangent.setLocation(-currentTangent.getX(), -currentTangent.getY());
            workaroundTriangularEnd(outPath, currentPoint, currentTangent);
        }

        /**
         * Draw triangular joins, when required by the relation between joints.
         * @param outPath Path to extend, not null.
         * @param point The join point, not null.
         * @param tangentBefore Tangent immediately before the join point, not null.
         * @param tangentAfter Tangent immediately after the join point, not null.
         * @param tmp Temporary Point2D instance used to avoid extra allocations.
         */
        private void workaroundTriangularJoin(Path2D outPath, Point2D point,
                Point2D tangentBefore, Point2D tangentAfter, Point2D tmp) {
            // The tangents passed in are rescaled in place. Callers reassign them before they are
            // used again.
            if (mLineJoin == HPGLLineJoin.TRIANGULAR) {
                normalizeToHalfWidth(tangentBefore);
                normalizeToHalfWidth(tangentAfter);
                
                tmp.setLocation(tangentBefore.getX() + tangentAfter.getX(),
                        tangentBefore.getY() + tangentAfter.getY());
                normalizeToHalfWidth(tmp);
                
                // The sign of the cross product gives the turn direction. At zero, when the
                // segments continue straight or reverse, no triangle is added.
                final double crossProduct = tangentBefore.getX() * tangentAfter.getY()
                        - tangentBefore.getY() * tangentAfter.getX();
                
                // The triangle lies on the outer side of the turn, with all three outer vertices
                // half the width from the point. For tangents (1, 0) and (0, 1) and width 2 they
                // are (0, -1), (0.7071, -0.7071) and (1, 0) from the point.
                if (crossProduct > 0) {
                    outPath.moveTo(point.getX(), point.getY());
                    outPath.lineTo(point.getX() + tangentBefore.getY(), point.getY()
                            - tangentBefore.getX());
                    outPath.lineTo(point.getX() + tmp.getY(), point.getY() - tmp.getX());
                    outPath.lineTo(point.getX() + tangentAfter.getY(), point.getY()
                            - tangentAfter.getX());
                    outPath.closePath();
                } else if (crossProduct < 0) {
                    outPath.moveTo(point.getX(), point.getY());
                    outPath.lineTo(point.getX() - tangentAfter.getY(), point.getY()
                            + tangentAfter.getX());
                    outPath.lineTo(point.getX() - tmp.getY(), point.getY() + tmp.getX());
                    outPath.lineTo(point.getX() - tangentBefore.getY(), point.getY()
                            + tangentBefore.getX());
                    outPath.closePath();
                }
            }
        }
        
        /**
         * Draw the triangular end.
         * @param outPath Path to extend, not null.
         * @param point Path end point, not null.
         * @param tangent Tangent at the point, not null.
         */
        private void workaroundTriangularEnd(Path2D outPath, Point2D point,
                Point2D tangent) {
            if (mLineEnd == HPGLLineEnd.TRIANGULAR) {
                normalizeToHalfWidth(tangent);
                // The quad runs from one side of the line through the inner and outer tips to the
                // other side. For tangent (3, 0) at the origin and width 2 the vertices are (0,
                // -1), (1, 0), (0, 1) and (-1, 0), so the tip reaches half the width past the butt
                // cap.
                outPath.moveTo(point.getX() + tangent.getY(), point.getY()
                        - tangent.getX());
                outPath.lineTo(point.getX() + tangent.getX(), point.getY()
                        + tangent.getY());
                outPath.lineTo(point.getX() - tangent.getY(), point.getY()
                        + tangent.getX());
                outPath.lineTo(point.getX() - tangent.getX(), point.getY()
                        - tangent.getY());
                outPath.closePath();
            }
        }
        /**
         * Change the length of the parameter <code>tangent</code> to half the stroke width.
         * @param tangent The tangent to adjust.
         */
        private void normalizeToHalfWidth(Point2D tangent) {
            // A zero tangent makes the factor infinite, or NaN for zero width. The check then
            // leaves the tangent unchanged instead of producing NaN coordinates.
            double factor = 0.5 * mWidth / tangent.distance(0, 0);
            if (factor < Double.POSITIVE_INFINITY) {
                tangent.setLocation(factor * tangent.getX(),
                        factor * tangent.getY());
            }
        }
    }

    /**
     * Stroke class that uses just the very basic features of {@link BasicStroke}
     * directly.
     */
    private class ApproximateHPGLAWTStroke extends BasicStroke implements
            HPGLAWTStroke {
        
        /**
         * Create a basic stroke with the given attributes.
         * @param width  See {@link BasicStroke#BasicStroke(float, int, int, float, float[], float)}.
         * @param cap  See {@link BasicStroke#BasicStroke(float, int, int, float, float[], float)}.
         * @param join  See {@link BasicStroke#BasicStroke(float, int, int, float, float[], float)}.
         * @param miterlimit  See {@link BasicStroke#BasicStroke(float, int, int, float, float[], float)}.
         * @param dash  See {@link BasicStroke#BasicStroke(float, int, int, float, float[], float)}.
         * @param dash_phase  See {@link BasicStroke#BasicStroke(float, int, int, float, float[], float)}.
         */
        public ApproximateHPGLAWTStroke(float width, int cap, int join,
                float miterlimit, float[] dash, float dash_phase) {
            super(width, cap, join, miterlimit, dash, dash_phase);
        }

        @Override
        public HPGLStroke getHPGLStroke() {
            return HPGLStroke.this;
        }
    }
}
