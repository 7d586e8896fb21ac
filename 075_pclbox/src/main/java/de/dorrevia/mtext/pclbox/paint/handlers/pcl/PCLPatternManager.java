/*
 * Tracks the current PCL pattern selection and turns it into a paint for filling areas. Raw
 * pattern commands arrive through the nested handler and update the pattern ID, type,
 * transparency, reference point and user-defined patterns. getPaint builds one paint prototype per
 * pattern type and caches it. The cache is cleared when the ID, transparency or foreground color
 * changes, and a reference-point translation is applied on each request. init must be called
 * before any paint is requested, because building a paint reads the foreground color from the
 * color manager.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.pcl;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLCrossHatchPatterns;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPattern;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPatternPaint;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLShadingPaint;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Manages patterns and additional pattern properties like pattern alignment (regarding the virtual page or the current print direction)
 * and pattern transparency.
 */
public final class PCLPatternManager implements PCLPartialStateManager
{
    /**
     * Entry point for raw PCL commands; it forwards the pattern-related ones to this manager and
     * ignores every other command.
     */
    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

    /**
     * Used only to read the cursor position when the pattern reference point is set.
     */
    private PCLPositionManager mPositionManager;

    /**
     * Supplies the foreground color that solid, shading and cross-hatch paints are built with.
     */
    private PCLColorManager mColorManager;

    // various pattern attributes

    private final Map<Integer, PCLPattern> mUserPatterns = new LinkedHashMap<Integer, PCLPattern>();

    /**
     * Meaning depends on the pattern type: shading or cross-hatch selector, or key into the user
     * pattern map.
     */
    private int mPatternID;

    /**
     * One of the TYPE_ constants; it is also the index into the paint prototype cache, and
     * getPaint checks that it is in range.
     */
    private int mPatternType;

    /**
     * Translation to the pattern reference point; null means no shift. After init it is null,
     * because reset overrides this initializer.
     */
    private AffineTransform mPatternAdditionalTransform = new AffineTransform();

    private boolean mIsPatternTransparent;

    private boolean mIsPatternRotatedWithPrintDirection;

    /**
     * Foreground color the cached prototypes were built with, compared on each request to detect a
     * color change.
     */
    private Color mPaintPrototypeForegroundColor = null;

    /**
     * One cached paint per pattern type, indexed by the TYPE_ constants; a null slot is rebuilt on
     * the next request.
     */
    private PCLBoxPainter.PCLBoxPaint[] mPaintPrototypes = new PCLBoxPainter.PCLBoxPaint[NUM_PATTERN_TYPES];

    /**
     * Prototypes are always built unshifted; the reference-point shift is applied later in
     * getPaint through derive.
     */
    private static final AffineTransform IDENTITY = new AffineTransform();

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
    {
        // Only these two snapshot kinds are supported; any other state type fails immediately.
        if (stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)
        {
            throw new IllegalArgumentException("Not implemented yet.");
        }

        Map<String, Object> state = new LinkedHashMap<String, Object>();

        state.put(KEY_PATTERN_ID, mPatternID);
        state.put(KEY_PATTERN_TYPE, mPatternType);
        // The transform is copied so that callers cannot change the live state through the
        // snapshot.
        state.put(KEY_PATTERN_ADDITIONAL_TRANSFORM, mPatternAdditionalTransform != null ? new AffineTransform(mPatternAdditionalTransform) : null);
        state.put(KEY_IS_PATTERN_TRANSPARENT, mIsPatternTransparent);
        state.put(KEY_IS_PATTERN_ROTATED_WITH_PRINT_DIRECTION, mIsPatternRotatedWithPrintDirection);

        return state;
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException
    {
        // Only keys that are present are applied; absent keys leave the current value untouched,
        // so partial maps are allowed.
        if (state.containsKey(KEY_PATTERN_ID))
        {
            mPatternID = (Integer) state.get(KEY_PATTERN_ID);
        }

        if (state.containsKey(KEY_PATTERN_TYPE))
        {
            mPatternType = (Integer) state.get(KEY_PATTERN_TYPE);
        }

        if (state.containsKey(KEY_PATTERN_ADDITIONAL_TRANSFORM))
        {
            AffineTransform patternAdditionalTransform = (AffineTransform) state.get(KEY_PATTERN_ADDITIONAL_TRANSFORM);
            // Copied for the same reason as in getState: the caller's transform must not alias the
            // live field.
            mPatternAdditionalTransform = patternAdditionalTransform != null ? new AffineTransform(patternAdditionalTransform) : null;
        }

        if (state.containsKey(KEY_IS_PATTERN_TRANSPARENT))
        {
            mIsPatternTransparent = (Boolean) state.get(KEY_IS_PATTERN_TRANSPARENT);
        }

        if (state.containsKey(KEY_IS_PATTERN_ROTATED_WITH_PRINT_DIRECTION))
        {
            mIsPatternRotatedWithPrintDirection = (Boolean) state.get(KEY_IS_PATTERN_ROTATED_WITH_PRINT_DIRECTION);
        }

        // cached paints may depend on the restored pattern ID and transparency
        Arrays.fill(mPaintPrototypes, null);
    }

    /**
     * Stores the collaborators and then resets all pattern state to its defaults.
     */
    public void init(PCLPositionManager positionManager, PCLColorManager colorManager)
    {
        mPositionManager = positionManager;
        mColorManager = colorManager;

        reset();
    }

    public int getPatternID()
    {
        return mPatternID;
    }

    public void setPatternID(int patternID)
    {
        if (patternID != mPatternID)
        {
            mPatternID = patternID;

            // The ID affects shading, cross-hatch and user paints, so the whole cache is dropped.
            Arrays.fill(mPaintPrototypes, null);
        }
    }

    public int getPatternType()
    {
        return mPatternType;
    }

    public void setPatternType(int patternType)
    {
        // The cache is per type, so switching type needs no invalidation.
        if (patternType != mPatternType)
        {
            mPatternType = patternType;
        }
    }

    public AffineTransform getPatternAdditionalTransform()
    {
        return mPatternAdditionalTransform != null ? new AffineTransform(mPatternAdditionalTransform) : null;
    }

    public void setPatternAdditionalTransform(AffineTransform patternAdditionalTransform)
    {
        // No cache reset is needed, because the shift is applied per request rather than stored in
        // the prototypes.
        mPatternAdditionalTransform = patternAdditionalTransform != null ? new AffineTransform(patternAdditionalTransform) : null;
    }

    public boolean isPatternTransparent()
    {
        return mIsPatternTransparent;
    }

    public void setPatternTransparent(boolean isPatternTransparent)
    {
        if (isPatternTransparent != mIsPatternTransparent)
        {
            mIsPatternTransparent = isPatternTransparent;

            // Transparency is baked into the pattern paints, so all prototypes are rebuilt.
            Arrays.fill(mPaintPrototypes, null);
        }
    }

    public PCLPattern getUserPattern()
    {
        // Returns null when no pattern is defined under the current ID.
        return mUserPatterns.get(mPatternID);
    }

    public void setUserPattern(PCLPattern pattern)
    {
        // Stored under the current ID, so the ID must be selected before the pattern data arrives;
        // an existing entry is replaced.
        mUserPatterns.put(mPatternID, pattern);

        // Reset user pattern paint prototype
        mPaintPrototypes[TYPE_USER_PATTERN] = null;
    }

    public void defineUserPattern(byte[] rawData) throws PCLException
    {
        // Header layout: format, continuation, pixel encoding and reserved bytes at offsets 0 to
        // 3, then height and width words at 4 and 6.
        if (rawData.length < 8)
        {
            throw new PCLDataException(String.format("Invalid pattern data for patternID %s: Header incomplete.", mPatternID));
        }

        int format = ByteArrayUtil.getByte(rawData, 0);
        int continuation = ByteArrayUtil.getByte(rawData, 1);
        int pixelEncoding = ByteArrayUtil.getByte(rawData, 2);
        int reserved = ByteArrayUtil.getByte(rawData, 3);

        // Only single-part, one-bit-per-pixel data with a zero reserved byte is accepted.
        if (continuation != 0 || pixelEncoding != 1 || reserved != 0)
        {
            throw new PCLDataException(String.format("Invalid pattern data for patternID %s: Invalid header.", mPatternID));
        }

        int height = ByteArrayUtil.getWord(rawData, 4);
        int width = ByteArrayUtil.getWord(rawData, 6);

        if (width <= 0 || height <= 0)
        {
            throw new PCLDataException(String.format("Invalid pattern dimension: [%s, %s].", width, height));
        }

        // Rows are padded to whole bytes. For example, width 10 gives (10+7)/8 = 2 bytes per row,
        // and height 3 gives 6 image bytes.
        int lineStride = (width + 7) / 8;
        int expectedImageLength = lineStride * height;

        PCLPattern pattern;

        if (format == 0)
        {
            // Format 0 has its image right after the 8-byte header. With the example above, at
            // least 14 bytes are needed, and the resolution is fixed at 300 by 300.
            byte[] imageData = checkLengthAndExtractImageData(rawData, expectedImageLength, 8);

            pattern = new PCLPattern(PCLPattern.PCLPatternType.USER, mPatternID, width, height, imageData, 300, 300);
        }
        else if (format == 20)
        {
            // Format 20 adds X and Y resolution words at offsets 8 and 10, so the image starts at
            // 12. With the same example, 18 bytes are needed.
            byte[] imageData = checkLengthAndExtractImageData(rawData, expectedImageLength, 12);
            int resolutionX = ByteArrayUtil.getWord(rawData, 8);
            int resolutionY = ByteArrayUtil.getWord(rawData, 10);

            pattern = new PCLPattern(PCLPattern.PCLPatternType.USER, mPatternID, width, height, imageData, resolutionX, resolutionY);
        }
        else
        {
            throw new PCLDataException(String.format("Invalid pattern data for patternID %s: Unsupported format %s.", mPatternID, format));
        }

        setUserPattern(pattern);
    }

    private byte[] checkLengthAndExtractImageData(byte[] rawData, int expectedImageLength, int imageOffset) throws PCLDataException
    {
        // Extra trailing bytes are allowed and ignored; only too little data is rejected.
        if (rawData.length < imageOffset + expectedImageLength)
        {
            throw new PCLDataException(String.format("Invalid pattern data for patternID %s, insufficient data (expected %s bytes, actual %s bytes).",
                    mPatternID,
                    imageOffset + expectedImageLength,
                    rawData.length));
        }

        // Copies just the image bytes, dropping the header and any trailing bytes.
        byte[] imageData = Arrays.copyOfRange(rawData, imageOffset, imageOffset + expectedImageLength);
        return imageData;
    }

    /**
     * Clears all user patterns and restores the defaults: ID 0, type 0 (solid black), no reference
     * shift, transparent, and rotated with print direction.
     */
    public void reset()
    {
        mUserPatterns.clear();
        mPatternID = 0;
        mPatternType = 0;
        mPatternAdditionalTransform = null;
        mIsPatternTransparent = true;
        mIsPatternRotatedWithPrintDirection = true;

        Arrays.fill(mPaintPrototypes, null);
    }

    public PCLBoxPainter.PCLBoxPaint getPaint() throws PCLException
    {
        // Uses the current type selected by the select-pattern command.
        return getPaint(mPatternType);
    }

    public PCLBoxPainter.PCLBoxPaint getPaint(int patternType) throws PCLException
    {
        // The check happens before any cache access, so an out-of-range type never indexes the
        // prototype array.
        if (patternType < 0 || patternType >= NUM_PATTERN_TYPES)
        {
            throw new PCLDataException(String.format("Unsupported pattern type %s.", patternType));
        }

        PCLBoxPainter.PCLBoxPaint paint = getPaintPrototype(patternType);

        // only pattern paints are moved to the pattern reference point
        if (paint instanceof PCLPatternPaint)
        {
            // derive returns a paint shifted to the reference point, while the cached prototype
            // itself stays unshifted.
            return mPatternAdditionalTransform != null ? ((PCLPatternPaint) paint).derive(mPatternAdditionalTransform) : paint;
        }

        return paint;
    }

    private PCLBoxPainter.PCLBoxPaint getPaintPrototype(int patternType)
    {
        // Read on every request, because the color manager can change the foreground color without
        // notifying this class.
        Color foregroundColor = mColorManager.getForegroundColor();

        // if foreground paint changes since last pattern paint request - reset pattern paint cache
        if (!Objects.equals(mPaintPrototypeForegroundColor, foregroundColor))
        {
            mPaintPrototypeForegroundColor = foregroundColor;

            // The range end is exclusive, so only types 0 to 3 are cleared; the user pattern slot
            // is kept, since that paint uses black regardless of the foreground color.
            Arrays.fill(mPaintPrototypes, 0, NUM_PATTERN_TYPES - 1, null);
        }

        PCLBoxPainter.PCLBoxPaint paintPrototype = mPaintPrototypes[patternType];

        if (paintPrototype == null)
        {
            // Built lazily and cached, so repeated requests with unchanged state return the same
            // prototype.
            paintPrototype = newPaintPrototype(patternType);
            mPaintPrototypes[patternType] = paintPrototype;
        }

        return paintPrototype;
    }

    public boolean isPatternRotatedWithPrintDirection()
    {
        return mIsPatternRotatedWithPrintDirection;
    }

    private PCLBoxPainter.PCLBoxPaint newPaintPrototype(int patternType)
    {
        switch (patternType)
        {
            case TYPE_SOLID_BLACK:
                // Solid black uses the current foreground color rather than literal black.
                return new PCLColorPaint(mPaintPrototypeForegroundColor);

            case TYPE_SOLID_WHITE:
                return new PCLColorPaint(Color.WHITE);

            case TYPE_SHADING_PATTERN:
                // The shading paint receives the pattern ID as its selector together with the
                // transparency flag.
                return new PCLShadingPaint(mPaintPrototypeForegroundColor, mPatternID, mIsPatternTransparent);

            case TYPE_CROSS_HATCH_PATTERN:
                // If no predefined cross-hatch pattern exists for the current ID, a solid
                // foreground fill is used instead.
                PCLPattern pattern = PCLCrossHatchPatterns.INSTANCES.get(mPatternID);
                return pattern != null ? new PCLPatternPaint(pattern, mPaintPrototypeForegroundColor, mIsPatternTransparent,
                                                             IDENTITY) : new PCLColorPaint(mPaintPrototypeForegroundColor);

            case TYPE_USER_PATTERN:
                PCLPattern userPattern = getUserPattern();
                // User patterns are painted in black, and an undefined user pattern falls back to
                // a solid black fill.
                return userPattern != null ? new PCLPatternPaint(userPattern, Color.BLACK, mIsPatternTransparent, IDENTITY) : new PCLColorPaint(Color.BLACK);

            default:
                // Reached only if the range check in getPaint and the TYPE_ constants fall out of
                // step.
                throw new IllegalStateException("Corrupted code.");
        }
    }

    /**
     * These key names are used in the maps exchanged by getState and setState.
     */
    public static final String KEY_PATTERN_ID = "patternID";

    public static final String KEY_PATTERN_TYPE = "patternType";

    public static final String KEY_PATTERN_ADDITIONAL_TRANSFORM = "patternAdditionalTransform";

    public static final String KEY_IS_PATTERN_TRANSPARENT = "isPatternTransparent";

    public static final String KEY_IS_PATTERN_ROTATED_WITH_PRINT_DIRECTION = "isPatternRotatedWithPrintDirection";

    /**
     * The type values 0 to 4 double as cache indices and must stay contiguous, with
     * NUM_PATTERN_TYPES one past the last.
     */
    public static final int TYPE_SOLID_BLACK = 0;

    public static final int TYPE_SOLID_WHITE = 1;

    public static final int TYPE_SHADING_PATTERN = 2;

    public static final int TYPE_CROSS_HATCH_PATTERN = 3;

    public static final int TYPE_USER_PATTERN = 4;

    private static final int NUM_PATTERN_TYPES = 5;

    public final class PartialRawHandler
    {
        /**
         * Private, so the only instance is the one held by the outer manager.
         */
        private PartialRawHandler()
        {

        }

        /**
         * Parameters arrive as text and are parsed by the individual handlers; data is used only
         * by the user-defined pattern command.
         */
        public void pclCommand(PCLCommandName command, String parameters, byte[] data) throws IOException
        {
            switch (command)
            {
                // pattern transparency - transparency mode
                // TODO: Check depending on pattern rotation - not sure if it works for rotated pattern
                case PATTERN_TRANSPARENCY_MODE:
                    handlePatternTransparencyMode(parameters);
                    break;

                case PATTERN_ID:
                    handlePatternID(parameters);
                    break;

                case SELECT_CURRENT_PATTERN:
                    handleSelectCurrentPattern(parameters);
                    break;

                case SET_PATTERN_REFERENCE_POINT:
                    handleSetPatternReferencePoint(parameters);
                    break;

                // pattern definition
                case USER_DEFINED_PATTERN:
                    handleUserDefinedPattern(data);
                    break;

                // ignore all the others
                default:
                    break;
            }
        }

        private void handlePatternTransparencyMode(String parameters) throws PCLException
        {
            int transparencyMode = PCLValues.parseInt(parameters);

            // Values other than 0 and 1 are ignored and leave transparency unchanged; 0 makes the
            // pattern transparent.
            switch (transparencyMode)
            {
                // TODO: Check if there's some default transparency mode for the pattern?
                case 0:
                    setPatternTransparent(true);
                    break;

                case 1:
                    setPatternTransparent(false);
                    break;
            }
        }

        private void handlePatternID(String parameters) throws PCLException
        {
            // Setting an ID equal to the current one leaves the cache intact.
            int patternID = PCLValues.parseInt(parameters);
            setPatternID(patternID);
        }

        private void handleSelectCurrentPattern(String parameters) throws PCLException
        {
            // The value is stored without a range check; an invalid type only fails later, in
            // getPaint.
            int patternType = PCLValues.parseInt(parameters);
            setPatternType(patternType);
        }

        private void handleSetPatternReferencePoint(String parameters) throws PCLException
        {
            // The reference point is the cursor position at the moment the command arrives, stored
            // as a translation.
            AffineTransform additionalTransform = AffineTransform.getTranslateInstance(mPositionManager.getCursorX(), mPositionManager.getCursorY());
            setPatternAdditionalTransform(additionalTransform);

            int reference = PCLValues.parseInt(parameters);

            // 0 makes the pattern follow the print direction and 1 fixes it to the page; any other
            // value keeps the previous setting.
            switch (reference)
            {
                case 0:
                    mIsPatternRotatedWithPrintDirection = true;
                    break;

                case 1:
                    mIsPatternRotatedWithPrintDirection = false;
                    break;
            }
        }

        private void handleUserDefinedPattern(byte[] data) throws PCLException
        {
            // Parse errors propagate to the caller, and a failed definition leaves the previously
            // stored pattern for this ID in place.
            defineUserPattern(data);
        }

    }
}
