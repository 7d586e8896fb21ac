/*
 * Holds a color as a color-space code, per-component bit widths and a packed byte value, parsed
 * and written in a fixed parameter layout by fromByteArray and toByteArray. toAWTColor dispatches
 * on the space: RGB, YCrCb, YCbCr and CMYK are normalized generically, CIELAB first re-centers the
 * signed a and b components, and highlight and standard OCA hand the first component to AFPColor
 * as a color code. Every path unpacks through internalGetUnnormalizedComponents, and per-space
 * defaults fill in its -1 markers for absent components. CMYK with all-zero bit widths is logged
 * as a warning, never rejected.
 */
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

public final class AFPProcessColor implements AFPGeneralColor
	{
	private static final Log log = LogFactory.getLog( AFPProcessColor.class );

	/**
	 * These replace components whose bit width is zero or lies past the end of the bit list; the
	 * 0.5 entries put a missing chroma or a/b component at the middle of its normalized range.
	 */
	private static final float[] DEFAULTS_RGB = { 0, 0, 0 };
	private static final float[] DEFAULTS_YCC = { 0, 0.5f, 0.5f };
	private static final float[] DEFAULTS_CMYK = { 0, 0, 0, 0 };
	private static final float[] DEFAULTS_CIELAB = { 0, 0.5f, 0.5f };
	/**
	 * These are raw values, not normalized ones: a missing color code stays -1 and is rejected, a
	 * missing color coverage means 100 percent, and a missing black coverage means none.
	 */
	private static final int[] DEFAULTS_HIGHLIGHT = { -1, 100, 0 };
	private static final int[] DEFAULTS_STANDARD_OCA =
		{
			-1,
		};

	public final AFPColorSpace mColorSpace;

	/**
	 * Bit width of each component in order, read as signed bytes; a width of 0 marks the component
	 * as absent.
	 */
	public final byte[] mBitsInComponents;

	/**
	 * Component values packed back to back from bit 0, with no padding between them.
	 */
	public final byte[] mValue;

	public AFPProcessColor( AFPProcessColor original )
		{
		this( original.mColorSpace, original.mBitsInComponents, original.mValue );
		}
	
	public AFPProcessColor( AFPColorSpace colorSpace, byte[] bitsInComponents, byte[] value )
		{
		mColorSpace = colorSpace;
		// Cloning keeps later changes to the caller's arrays from altering this color or its hash;
		// the copy constructor relies on this so that it shares no arrays with the original.
		mBitsInComponents = bitsInComponents.clone();
		mValue = value.clone();
		// This must run after mColorSpace is assigned, because the check reads it; it only logs,
		// so construction still succeeds.
		checkBitsInComponents( bitsInComponents );
		}

	@Override
	public Color toAWTColor( AFPColorManager colorManager ) throws AFPException
		{
		// YCrCb and YCbCr share one set of defaults and differ only in the AWT space the manager
		// assigns; an enum constant with no case here fails with IllegalStateException.
		switch ( mColorSpace )
			{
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

	private Color toAWTColorStandardOCA( AFPColorManager colorManager ) throws AFPException
		{
		// First component: color index into AFP color palette
		final int[] components = getUnnormalizedComponents( DEFAULTS_STANDARD_OCA );
		// -1 survives only when the first component has no bits, because the default for that
		// component is also -1.
		if ( components[0] < 0 )
			throw new AFPDataException( String.format( "Invalid process color, no components: %s", this ) );
		
		return new AFPColor( components[0] ).toAWTColor( colorManager );
		}

	private Color toAWTColorHighlight( AFPColorManager colorManager ) throws AFPException
		{
		// First component: color index into AFP color palette
		// Second component: color coverage in %
		// Third component: black coverage in %
		
		final int[] components = getUnnormalizedComponents( DEFAULTS_HIGHLIGHT );
		if ( components[0] < 0 )
			throw new AFPDataException( String.format( "Invalid process color, no components: %s", this ) );

		final ColorSpace rgbColorSpace = getAWTColorSpace( colorManager, AFPColorSpace.RGB );
		// Starts from the palette color scaled into the RGB space; for example, VALUE_RED in a
		// 0..1 space gives {1, 0, 0}.
		final float[] rgbComponents = new AFPColor( components[0] ).getRGBComponents( rgbColorSpace );

		// Highlight
		final float colorCoverage = Math.min( 1.0f, components[1] / 100.0f );
		for ( int i = 0; i < rgbComponents.length; i++ )
			rgbComponents[i] = 1.0f + colorCoverage * ( rgbComponents[i] - 1.0f );

		// Darken (higher coverage -> less lightness)
		final float blackCoverage = Math.min( 1.0f, components[2] / 100.0f );
		for ( int i = 0; i < rgbComponents.length; i++ )
			rgbComponents[i] = ( 1.0f - blackCoverage ) * rgbComponents[i];
		
		return new Color( rgbColorSpace, rgbComponents, 1.0f );
		}

	private Color toAWTColorCIELab( AFPColorManager colorManager ) throws AFPException
		{
		final ColorSpace cieLab = getAWTColorSpace( colorManager, mColorSpace );

		// Transformation to a standard scaled CIELab color (0..1 per component)
		float[] components = getNormalizedComponentsLab( DEFAULTS_CIELAB );
		
		return new Color( cieLab, components, 1.0f );
		}

	private Color toAWTColorDefault( AFPColorManager colorManager, float[] defaults ) throws AFPException
		{
		final ColorSpace colorSpace = getAWTColorSpace( colorManager, mColorSpace );
		// The length of the defaults array sets how many components are unpacked, so a CMYK color
		// needs a four-component AWT space.
		if ( colorSpace.getNumComponents() != defaults.length )
			throw new AFPAssortedException( String.format( "Invalid number of color space's components for %s", mColorSpace ) );

		final float[] components = getNormalizedComponents( defaults );

		return new Color( colorSpace, components, 1.0f );
		}

	private ColorSpace getAWTColorSpace( AFPColorManager colorManager, AFPColorSpace afpColorSpace ) throws AFPException
		{
		final ColorSpace colorSpace = colorManager.getAWTColorSpace( afpColorSpace );
		if ( colorSpace == null )
			throw new AFPAssortedException( String.format( "No AWT color space not assigned for %s", mColorSpace ) );
		return colorSpace;
		}

	/**
	 * Keeps the raw component values and replaces only the -1 markers for absent components with
	 * the matching default.
	 */
	private int[] getUnnormalizedComponents( int[] defaults ) throws AFPDataException
		{
		int[] unnormalizedComponents = internalGetUnnormalizedComponents( defaults.length );
		for ( int i = 0; i < unnormalizedComponents.length; i++ )
			{
			if ( unnormalizedComponents[i] >= 0 )
				continue;
			unnormalizedComponents[i] = defaults[i];
			}
		return unnormalizedComponents;
		}

	private float[] getNormalizedComponents( float[] defaults ) throws AFPDataException
		{
		final int[] unnormalizedComponents = internalGetUnnormalizedComponents( defaults.length );
		final float[] components = new float[defaults.length];
		for ( int i = 0; i < components.length; i++ )
			{
			if ( unnormalizedComponents[i] < 0 )
				{
				// Component not present: use default
				components[i] = defaults[i];
				}
			else
				{
				int bitsInComponent = mBitsInComponents[i];
				// Divides by the largest value the width can hold: with 8 bits, raw 128 gives
				// 128/255, about 0.502, and raw 255 gives exactly 1.
				components[i] = (float)unnormalizedComponents[i] / ( ( 1 << bitsInComponent ) - 1 );
				}
			}
		return components;
		}

	private float[] getNormalizedComponentsLab( float[] defaults ) throws AFPDataException
		{
		final int[] unnormalizedComponents = internalGetUnnormalizedComponents( defaults.length );
		final float[] components = new float[defaults.length];
		for ( int i = 0; i < components.length; i++ )
			{
			if ( unnormalizedComponents[i] < 0 )
				{
				components[i] = defaults[i];
				}
			else
				{
				final int bitsInComponent = mBitsInComponents[i];
				int unnormalizedComponent = unnormalizedComponents[i];
				// Flipping the top bit turns a two's-complement value into an offset one: with 8
				// bits, raw 0x00 becomes 128 (about 0.502), 0x80 becomes 0 and 0x7F becomes 255
				// (1.0); L at index 0 is kept as it is.
				if ( i > 0 ) // a and b are signed: flip the sign bit
					unnormalizedComponent ^= 1 << ( bitsInComponent-1 );
				components[i] = (float)unnormalizedComponent / ( ( 1 << bitsInComponent ) - 1 );
				}
			}
		return components;
		}

	private int[] internalGetUnnormalizedComponents( int desiredLength ) throws AFPDataException
		{
		int currentBitOffset = 0;
		int[] unnormalizedComponents = new int[desiredLength];
		
		// Components are packed bit by bit; missing components are marked with -1
		for ( int i = 0; i < unnormalizedComponents.length; i++ )
			{
			// A component past the end of the bit list is treated like a zero-width one: it reads
			// no bits and does not advance the offset.
			final int bitsInComponent = i < mBitsInComponents.length ? mBitsInComponents[i] : 0;
			if ( bitsInComponent > 0 )
				{
				// The running total of widths must fit in the value's bits: widths {8, 8, 8} need
				// at least 3 value bytes.
				if ( currentBitOffset + bitsInComponent > 8 * mValue.length )
					throw new AFPDataException( String.format( "Invalid process color: %s", this ) );
				
				unnormalizedComponents[i] = (int)BitArrayUtil.getBits( mValue, currentBitOffset, bitsInComponent );
				currentBitOffset += bitsInComponent;
				}
			else
				{
				unnormalizedComponents[i] = -1;
				}
			}
		return unnormalizedComponents;
		}

	@Override
	public int hashCode()
		{
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode( mColorSpace );
		result = prime * result + Arrays.hashCode( mBitsInComponents );
		result = prime * result + Arrays.hashCode( mValue );
		return result;
		}

	@Override
	public boolean equals( Object obj )
		{
		if ( this == obj )
			return true;
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		AFPProcessColor other = (AFPProcessColor)obj;
		if ( mColorSpace != other.mColorSpace )
			return false;
		if ( !Arrays.equals( mBitsInComponents, other.mBitsInComponents ) )
			return false;
		if ( !Arrays.equals( mValue, other.mValue ) )
			return false;
		return true;
		}

	@Override
	public String toString()
		{
		return "ProcessColor [colorSpace=" + mColorSpace + ", bitsInComponents=" +
			Arrays.toString( mBitsInComponents ) + ", value=X'" + HexDataUtil.bytesToHexContinuous( mValue, 4 ) + "']";
		}

	/**
	 * Accepts 12 to 14 bytes, with bytes 0 and 2 to 5 zero; byte 1 is the color-space code, bytes
	 * 6 to 9 hold the four bit widths, and the remaining 2 to 4 bytes hold the packed value, so a
	 * 14-byte parameter carries 32 value bits.
	 */
	public static AFPProcessColor fromByteArray( byte[] bytes ) throws AFPException
		{
		if ( bytes.length < 12 || bytes.length > 14 || // parameter length
			bytes[0] != 0 || bytes[2] != 0 || bytes[3] != 0 || bytes[4] != 0 || bytes[5] != 0 ) // reserved bytes
			throw new AFPDataException( "Illegal arguments for Process Color." );

		AFPColorSpace colorSpace = AFPColorSpace.fromCode( ByteArrayUtil.getByte( bytes, 1 ) );
		byte[] bitsInComponents = Arrays.copyOfRange( bytes, 6, 10 );
		byte[] value = Arrays.copyOfRange( bytes, 10, bytes.length );

		AFPProcessColor processColor = new AFPProcessColor( colorSpace, bitsInComponents, value );
		return processColor;
		}

	/**
	 * Layout: byte 1 color space code, bytes 6..9 bits in components, bytes 10.. value; all other bytes zero.
	 */
	public byte[] toByteArray()
		{
		// The new array is zero-filled, which supplies the reserved bytes, and its length of 10
		// plus the value length matches what fromByteArray reads back.
		byte[] bytes = new byte[10 + mValue.length];
		ByteArrayUtil.setByte( bytes, 1, mColorSpace.mCode );
		// Repeats the CMYK warning, so a stack trace is also logged when the color is written.
		checkBitsInComponents( mBitsInComponents );
		System.arraycopy( mBitsInComponents, 0, bytes, 6, mBitsInComponents.length );
		System.arraycopy( mValue, 0, bytes, 10, mValue.length );
		return bytes;
		}

	/**
	 * Only warns; the message carries the current call stack, so the log shows the code that built
	 * or wrote the color.
	 */
	private void checkBitsInComponents( byte[] bitsInComponents )
		{
		if ( mColorSpace == AFPColorSpace.CMYK && isAllZeroes( bitsInComponents ) )
			{
			StringBuilder message = new StringBuilder( "Invalid bits in components for CMYK color space: " );
			message.append( Arrays.toString( bitsInComponents ) );
			appendStackTrace( message );

			log.warn( message );
			}
		}

	private static boolean isAllZeroes( byte[] array )
		{
		for ( byte value : array )
			{
			if ( value != 0 )
				return false;
			}
		return true;
		}
	
	private static void appendStackTrace( StringBuilder stringBuilder )
		{
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for ( StackTraceElement stackTraceElement : stackTraceElements )
			stringBuilder.append( '\n' ).append( stackTraceElement.toString() );
		}
	}
