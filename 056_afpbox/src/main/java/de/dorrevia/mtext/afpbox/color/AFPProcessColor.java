package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable class that provides access to a <i>Process Color</i>, used as AFP representation
 * of a color.
 * <p>
 * A process color is defined by nature and number of its components, which is defined by the color
 * space. A color value is defined by the combination of the components in a specified number of
 * bits per component. Components are read in <i>"big-endian"</i> bit order and regarded
 * <i>unsigned</i>.
 * <ul>
 * <li><i>RGB</i>: Red, Green, and Blue.</li>
 * <li><i>YCrCb:</i> Luminance (<i>Y</i>) and chrominance (<i>Cr</i>, <i>Cb</i>).</li>
 * <li><i>CMYK:</i> Cyan, Magenta, Yellow, and Black.</li>
 * <li><i>Highlight:</i> Output color identified by <i>Standard OCA Color Descriptor</i> with color
 * and black coverage components.</li>
 * <li><i>CIELAB:</i> Components L, a (red -&gt; green), b (yellow -&gt; blue), where a and b are
 * signed.</li>
 * <li><i>YCbCr:</i> Same as <i>YCrCb</i>, but scanning order <i>Y, Cb, Cr</i>.</li>
 * <li><i>Standard OCA:</i> Defined by <i>Standard OCA Color Descriptor</i> with value
 * component.</li>
 * </ul>
 */
public final class AFPProcessColor implements AFPGeneralColor {

    private static final Log log = LogFactory.getLog( AFPProcessColor.class );

    /**
     * Default components of <i>RGB</i> color space used for undefined components: Red, Green, Blue.
     */
    private static final float[] DEFAULTS_RGB = { 0.0f, 0.0f, 0.0f };

    /**
     * Default components of <i>YCrCb</i> or <i>YCbCr</i> color space used for undefined components.
     */
    private static final float[] DEFAULTS_YCC = { 0.0f, 0.5f, 0.5f };
    /**
     * Default components of <i>CMYK</i> color space used for undefined components: Cyan, Magenta,
     * Yellow, Black.
     */
    private static final float[] DEFAULTS_CMYK = { 0.0f, 0.0f, 0.0f, 0.0f };
    /**
     * Default components of <i>CIELAB</i> color space used for undefined components: L, a (red -&gt;
     * green), b (yellow -&gt; blue).
     */
    private static final float[] DEFAULTS_CIELAB = { 0.0f, 0.5f, 0.5f };
    /**
     * Default components of highlight color space: identifier for <i>Standard OCA Color
     * Descriptor</i> (-1: undefined), percentage of highlight color's coverage, percentage of black
     * to be mixed in.
     */
    private static final int[] DEFAULTS_HIGHLIGHT = { -1, 100, 0 };
    /**
     * Default components of <i>Standard OCA</i> color space: the single value for the <i>Standard
     * OCA Color Descriptor</i> (-1: undefined).
     */
    private static final int[] DEFAULTS_STANDARD_OCA = { -1 };

    /**
     * Color space the components belong to.
     */
    public final AFPColorSpace mColorSpace;
    /**
     * Count of bits per component that defines the precision the color value is specified with.
     * <p>
     * The scanning order of the components corresponds to the order in that array; that means
     * first the bits of the first component, then those of the second and so on until the last
     * component's. Rightmost bit of a component is least significant.
     */
    public final byte[] mBitsInComponents;
    /**
     * Color value that results from the color space components shaped the specified number of bits.
     */
    public final byte[] mValue;

    /**
     * Copy constructor.
     * 
     * @param other AFP process color to be cloned.
     */
    public AFPProcessColor(AFPProcessColor other) {

        this( other.mColorSpace, other.mBitsInComponents, other.mValue );
    }

    /**
     * Constructor.
     * 
     * @param colorSpace Color space the components belong to.
     * @param bitsInComponents Count of bits per component.
     * @param value Color value that results from the count of bits per component.
     */
    public AFPProcessColor(AFPColorSpace colorSpace, byte[] bitsInComponents, byte[] value) {

        // mColorSpace must be assigned before the check below, because the check reads it. A null
        // array fails here on clone().
        mColorSpace = colorSpace;
        // Clone arrays:
        mBitsInComponents = bitsInComponents.clone();
        mValue = value.clone();

        // Check bits in components to be conformant to expectations:
        checkBitsInComponents( bitsInComponents );
    }

    /**
     * YCrCb and YCbCr share one defaults array. Their different scanning order comes only from the
     * AWT color space the manager returns for each.
     */
    @Override
    public Color toAWTColor(AFPColorManager colorManager) throws AFPException {

        // Map color space to Java color, in the order assigned by color space ID's codes:
        switch( mColorSpace ) {
        case RGB:
            return toAWTColorDefault( colorManager, DEFAULTS_RGB );
        case YCrCb:
            return toAWTColorDefault( colorManager, DEFAULTS_YCC );
        case CMYK:
            return toAWTColorDefault( colorManager, DEFAULTS_CMYK );
        case HIGHLIGHT:
            return toAWTColorHighlight( colorManager );
        case CIELAB:
            return toAWTColorCIELab( colorManager );
        case YCbCr:
            return toAWTColorDefault( colorManager, DEFAULTS_YCC );
        case STANDARD_OCA:
            return toAWTColorStandardOCA( colorManager );
        default:
            throw new IllegalStateException( "Corrupted code." );
        }
    }

    /**
     * A Standard OCA color has exactly one component, the descriptor value. The default -1 marks
     * it as missing, so a zero bit count for that component always ends in an AFPDataException.
     */
    private Color toAWTColorStandardOCA(AFPColorManager colorManager) throws AFPException {

        // Get OCA components with undefined components substituted by defaults. Use the first one
        // only which is the only one:
        int[] components = getUnnormalizedComponents( DEFAULTS_STANDARD_OCA );

        // Return color identified by its OCA Color Descriptor, which has to be defined:
        if( components[0] < 0 ) {
            throw new AFPDataException( String.format( "Invalid process color, no components: %s", this ) );
        }

        return new AFPColor( components[0] ).toAWTColor( colorManager );
    }

    /**
     * Components are descriptor, color coverage and black coverage, in percent. Percentages above
     * 100 are capped at 100. Example: coverage 50 and black 25 turn an RGB channel of 0.2 into 1 +
     * 0.5 * (0.2 - 1) = 0.6, then into 0.75 * 0.6 = 0.45.
     */
    private Color toAWTColorHighlight(AFPColorManager colorManager) throws AFPException {

        // Get highlighted color's components with undefined ones substituted by defaults and check
        // OCA Color Descriptor to be available:
        int[] components = getUnnormalizedComponents( DEFAULTS_HIGHLIGHT );
        if( components[0] < 0 ) {
            throw new AFPDataException( String.format( "Invalid process color, no components: %s", this ) );
        }
        // Let percentage of either color to be naively interpreted as "more c, less k" while color
        // shape and lightness remain:
        // get RGB components with max. lightness:
        ColorSpace rgbColorSpace = getAWTColorSpace( colorManager, AFPColorSpace.RGB );
        float[] rgbComponents = new AFPColor( components[0] ).getRGBComponents( rgbColorSpace );
        // Correct color shape and lightness according to specified amounts of color and black:
        // apply color amount (up to no more than 1): up to that factor "melt" rgb shape into white:
        float colorCoverage = Math.min( 1.0f, components[1] / 100.0f );
        for( int i = 0; i < rgbComponents.length; i++ ) {
            rgbComponents[i] = 1.0f + colorCoverage * (rgbComponents[i] - 1.0f);
        }
        // apply black amount (up to no more than 1): up to that factor keep color and only
        // correct its lightness by the complement of the black factor:
        float blackCoverage = Math.min( 1.0f, components[2] / 100.0f );
        for( int i = 0; i < rgbComponents.length; i++ ) {
            rgbComponents[i] = (1.0f - blackCoverage) * rgbComponents[i];
        }
        // Return RGB components with their original color and amended by both color and black
        // maximally to their maximum specified coverage:
        return new Color( rgbColorSpace, rgbComponents, 1f );
    }

    private Color toAWTColorCIELab(AFPColorManager colorManager) throws AFPException {

        // Get color space implementing CIELAB AWT ColorSpace:
        ColorSpace colorSpace = getAWTColorSpace( colorManager, mColorSpace );

        // For each component set its own normalized float value, with an undefined substituted by a
        // default:
        float[] components = getNormalizedComponentsLab( DEFAULTS_CIELAB );

        // Return color. Opaque alpha:
        return new Color( colorSpace, components, 1f );
    }

    /**
     * The defaults array decides how many components are read. The manager's color space must
     * expect the same count: 3 for RGB and the YCC spaces, 4 for CMYK.
     */
    private Color toAWTColorDefault(AFPColorManager colorManager, float[] defaults) throws AFPException {

        // Get color space:
        ColorSpace colorSpace = getAWTColorSpace( colorManager, mColorSpace );

        // Check number of components according to color model:
        if( colorSpace.getNumComponents() != defaults.length ) {
            throw new AFPAssortedException( String.format( "Invalid number of color space's components for %s",
                    mColorSpace ) );
        }
        // For each component set its own normalized float value, with an undefined substituted by a
        // default:
        float[] components = getNormalizedComponents( defaults );

        // Return color. Opaque alpha:
        return new Color( colorSpace, components, 1f );
    }

    private ColorSpace getAWTColorSpace(AFPColorManager colorManager, AFPColorSpace afpColorSpace)
            throws AFPException {

        // Have AWT color space returned by color manager. If no color space returned, throw
        // error:
        ColorSpace colorSpace = colorManager.getAWTColorSpace( afpColorSpace );
        if( colorSpace == null ) {
            throw new AFPAssortedException( String.format(
                    "No AWT color space not assigned for %s", mColorSpace ) );
        }
        return colorSpace;
    }

    /**
     * A negative entry marks an undefined component. Defined values stay raw, not scaled by their
     * bit count.
     */
    private int[] getUnnormalizedComponents(int[] defaults) throws AFPDataException {

        // Get unnormalized component values, assuming a valid length:
        int[] unnormalizedComponents = internalGetUnnormalizedComponents( defaults.length );

        // Substitute undefined component values by defaults:
        for( int i = 0; i < unnormalizedComponents.length; i++ ) {
            if( unnormalizedComponents[i] < 0 ) {
                unnormalizedComponents[i] = defaults[i];
            }
        }
        return unnormalizedComponents;
    }

    private float[] getNormalizedComponents(float[] defaults) throws AFPDataException {

        // Get unnormalized component values, assuming a valid length:
        int[] unnormalizedComponents = internalGetUnnormalizedComponents( defaults.length );

        // Normalize undefined component values with defaults and defined ones with their
        // bit counts:
        float[] components = new float[defaults.length];
        for( int i = 0; i < components.length; i++ ) {
            if( unnormalizedComponents[i] >= 0 ) {
                int bitsInComponent = mBitsInComponents[i];
                // Scales by the largest value the bit count can hold. For example, 8 bits with
                // value 128 gives 128 / 255 ≈ 0.502, and value 255 gives exactly 1.0.
                components[i] = unnormalizedComponents[i] / (float) ((1 << bitsInComponent) - 1);
            } else {
                components[i] = defaults[i];
            }
        }
        return components;
    }

    /**
     * L (index 0) is unsigned. a and b are signed two's complement and are mapped to offset
     * binary, so that 0 lands near the 0.5 default.
     */
    private float[] getNormalizedComponentsLab(float[] defaults) throws AFPDataException {

        // Get unnormalized component values, assuming a valid length:
        int[] unnormalizedComponents = internalGetUnnormalizedComponents( defaults.length );

        // Normalize undefined component values with defaults and defined ones with their
        // bit counts. Normalized CIELab components are in range 0.0..1.0, with 0.5 representing 0
        // for a and b:
        float[] components = new float[defaults.length];
        for( int i = 0; i < components.length; i++ ) {
            if( unnormalizedComponents[i] >= 0 ) {
                int bitsInComponent = mBitsInComponents[i];
                // Represent signed integer component value 0 by 0.5, simply XOR MSB:
                int unnormalizedComponent = unnormalizedComponents[i];
                if( i > 0 ) {
                    // Flipping the top bit maps signed values onto 0..max. With 8 bits, 0x00 (0)
                    // becomes 128 → 0.502, 0xFF (-1) becomes 127 → 0.498, and 0x80 (-128) becomes
                    // 0 → 0.0.
                    unnormalizedComponent ^= 1 << (bitsInComponent - 1);
                }
                components[i] = unnormalizedComponent / (float) ((1 << bitsInComponent) - 1);
            } else {
                components[i] = defaults[i];
            }
        }
        return components;
    }

    /**
     * Returns unnormalized int values for color space's components, with an undefined one
     * substituted by a negative int value.
     * 
     * @param desiredLength Desired length of the array to be returned.
     * @return Integer array of color space's components.
     * @throws AFPDataException Thrown by invalid data.
     */
    private int[] internalGetUnnormalizedComponents(int desiredLength) throws AFPDataException {

        // Bits are packed back to back in component order. For example, bits {8, 8, 8, 0} read
        // offsets 0, 8 and 16 of a 3-byte value.
        int currentBitOffset = 0;
        int[] unnormalizedComponents = new int[desiredLength];
        for( int i = 0; i < unnormalizedComponents.length; i++ ) {
            // Assuming a bit count greater than 0 for each supported component that of type
            // "int" contains its unsigned value, otherwise a negative value:
            int bitsInComponent = i < mBitsInComponents.length ? mBitsInComponents[i] : 0;
            if( bitsInComponent > 0 ) {
                // Check whether all bits to be extracted. If not, throw error: 
                if( currentBitOffset + bitsInComponent > 8 * mValue.length ) {
                    throw new AFPDataException( String.format( "Invalid process color: %s", this ) );
                }
                // Get bits and have them stored as least significant ones in unsigned int:
                unnormalizedComponents[i] = (int)BitArrayUtil.getBits( mValue, currentBitOffset, bitsInComponent );
                currentBitOffset+= bitsInComponent;
            } else {
                unnormalizedComponents[i] = -1;
            }
        }
        return unnormalizedComponents;
    }

    /**
     * Hashes array contents, not identities, to stay consistent with equals.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hashCode( mColorSpace );
        result = prime * result + Arrays.hashCode( mBitsInComponents );
        result = prime * result + Arrays.hashCode( mValue );
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if( this == obj ) {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() ) {
            return false;
        }
        AFPProcessColor other = (AFPProcessColor)obj;
        // Color spaces are compared by identity. Arrays are compared element by element.
        return (mColorSpace == other.mColorSpace)
               && Arrays.equals( mBitsInComponents, other.mBitsInComponents )
               && Arrays.equals( mValue, other.mValue );
    }

    /**
     * Returns a String representation of this color's textual parameters.
     * 
     * @return Textual representation.
     */
    @Override
    public String toString() {

        return new StringBuilder( "ProcessColor [colorSpace=" ).append( mColorSpace )
                .append( ", bitsInComponents=" )
                .append( Arrays.toString( mBitsInComponents ) )
                .append( ", value=X'" )
                .append( HexDataUtil.bytesToHexContinuous( mValue, 4 ) )
                .append( "']" )
                .toString();
    }

    /**
     * Returns an AFP process color structure object created from its byte array value, with field
     * values already set.
     * 
     * @param bytes Byte array representation. The value of the last named field starts at 10th
     *            position of the array and exceeds up to its end.
     * @return AFP process color structure object.
     * @throws AFPException Thrown by invalid arguments, invalid length or reserved bytes not 0.
     */
    public static AFPProcessColor fromByteArray(byte[] bytes) throws AFPException {

        // Check length to be in limits: reserved byte, color space ID byte, 4 reserved bytes,
        // 4 bits in components bytes, 2 .. 4 value bytes:
        if( bytes.length < 12 || bytes.length > 14 )
        {
            throw new AFPDataException( "Illegal arguments for Process Color." );
        }
        // Check reserved bytes to be 0:
        if( bytes[0] != 0 || bytes[2] != 0 || bytes[3] != 0 || bytes[4] != 0 || bytes[5] != 0 ) {
            throw new AFPDataException( "Illegal arguments for Process Color." );
        }
        // Get color space from its code:
        AFPColorSpace colorSpace = AFPColorSpace.fromCode( ByteArrayUtil.getByte( bytes, 1 ) );
        // Exactly four bit counts are always taken, even for three-component spaces. The unused
        // fourth count is then ignored on reading.
        byte[] bitsInComponents = Arrays.copyOfRange( bytes, 6, 10 );
        // Value covers the rest of the structures' bytes:
        byte[] value = Arrays.copyOfRange( bytes, 10, bytes.length );

        return new AFPProcessColor( colorSpace, bitsInComponents, value );
    }

    /**
     * Returns an byte array representation of this object.
     * 
     * @return Byte array representation.
     */
    public byte[] toByteArray() {

        // Create array and set byte 1 with color space ID. Reserved bytes remain 0:
        byte[] bytes = new byte[10 + mValue.length];
        ByteArrayUtil.setByte( bytes, 1, mColorSpace.mCode );
        // Check bits in components to be conformant to expectations:
        checkBitsInComponents( mBitsInComponents );
        // Set bits in components:
        System.arraycopy( mBitsInComponents, 0, bytes, 6, mBitsInComponents.length );
        System.arraycopy( mValue, 0, bytes, 10, mValue.length );
        return bytes;
    }

    /**
     * Only logs a warning and never throws. All-zero CMYK bit counts leave every component
     * undefined, so the color falls back to the defaults. The stack trace shows where such a color
     * was created. An empty array also counts as all zeroes.
     */
    private void checkBitsInComponents(byte[] bitsInComponents) {

        if( (mColorSpace == AFPColorSpace.CMYK) && isAllZeroes( bitsInComponents ) ) {
            StringBuilder message = new StringBuilder( "Invalid bits in components for CMYK color space: " );
            message.append( Arrays.toString( bitsInComponents ) );
            appendStackTrace( message );
            log.warn( message );
        }
    }

    /**
     * Returns true for an empty array.
     */
    private static boolean isAllZeroes(byte[] array) {

        for( byte b : array ) {
            if( b != 0 ) {
                return false;
            }
        }
        return true;
    }

    private static void appendStackTrace(StringBuilder stringBuilder) {

        for( StackTraceElement element : Thread.currentThread().getStackTrace() ) {
            stringBuilder.append( '\n' );
            stringBuilder.append( element.toString() );
        }
    }
}
