/*
 * Decodes a byte array of polyline-encoded plotting data and reports each element to a
 * PolylineEncodedHandler callback. parseAll repeatedly calls parseNext, which reads one flag byte
 * and either updates the parser's mode, reports a pen, pen-up, fractional-bit or absolute marker,
 * or pushes the byte back and decodes an x/y pair. parseValue decodes the variable-length signed
 * digits, and parseCoordinate scales them. Seven-bit mode and the fractional bit count persist
 * across calls, so every later value and coordinate is decoded under them.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.internal.common.FormatUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Simple parser for Polyline Encoded data.
 */
public class PolylineEncodedParser
{
	private static final int SELECT_PEN    = 0x3a;
	private static final int PEN_UP        = 0x3c;
	private static final int FRACTIONAL_DATA = 0x3e;
	private static final int ABSOLUTE      = 0x3d;
	private static final int SEVEN_BIT_MODE = 0x37;

	/**
	 * Receives every decoded element, in input order.
	 */
	private final PolylineEncodedHandler mHandler;
	/**
	 * One byte of pushback lets parseNext return a coordinate's first digit to the stream after
	 * using it as a flag.
	 */
	private final PushbackInputStream mIn;
	private boolean mIsSevenBitMode = false;
	/**
	 * Scale for coordinates: each one is divided by 2^mNumFractionalBits.
	 */
	private int mNumFractionalBits = 0;

	public PolylineEncodedParser(byte[] polylineEncodedData, PolylineEncodedHandler handler)
	{
		mHandler = handler;
		mIn = new PushbackInputStream(new ByteArrayInputStream(polylineEncodedData), 1);
	}

	public void parseAll() throws IOException
	{
		while (parseNext());
	}

	/**
	 * Returns false only at end of input; malformed bytes raise PCLDataException.
	 */
	private boolean parseNext() throws IOException
	{
		int firstByte = mIn.read();
		if (firstByte < 0)
			return false;
		// The high bit is masked off, so 0xBA selects a pen just as 0x3A does. All five flag
		// constants lie below 63, so they never clash with a coordinate's first digit.
		int flag = firstByte & 0x7f;
		switch (flag)
		{
		case SEVEN_BIT_MODE:
			mIsSevenBitMode = true;
			mHandler.sevenBitMode();
			break;
		case SELECT_PEN:
			int penNumber = parseValue();
			mHandler.selectPen(penNumber);
			break;
		case PEN_UP:
			mHandler.nextMovePenUp();
			break;
		case FRACTIONAL_DATA:
			// Negative counts are clamped to 0, so the shift in parseCoordinate never goes
			// negative.
			mNumFractionalBits = Math.max(0, parseValue());
			mHandler.fractionalData(mNumFractionalBits);
			break;
		case ABSOLUTE:
			mHandler.nextCoordsAbsolute();
			break;
		default:
			// A masked byte in 63..126 can only start a coordinate, so it is unread and decoded as
			// the first digit of x.
			if (flag >= 63 && flag <= 126)
			{
				mIn.unread(firstByte);
				double x = parseCoordinate();
				double y = parseCoordinate();
				mHandler.coords(x, y);
			}
			else
			{
				throw makeInvalidDataException("flag or value", firstByte);
			}
		}
		return true;
	}

	private double parseCoordinate() throws IOException
	{
		int intValue = parseValue();
		// Example: a raw value of 33 with 2 fractional bits gives 33 / 4 = 8.25.
		int fractionalDivider = 1 << mNumFractionalBits;
		return (double)intValue / fractionalDivider;
	}

	/**
	 * Digits are stored least significant first. A byte at or above startOfTerminals ends the
	 * value. In 8-bit mode, 0x41 (digit 2) followed by 0xC0 (digit 1, shifted by 6) gives raw 66.
	 * Bit 0 of the raw value is the sign and the rest is the magnitude, so 66 yields 33 and 67
	 * yields -33. End of input reads as -1 and is rejected.
	 */
	private int parseValue() throws IOException
	{
		int rawValue = 0;
		int shift = 0;
		int digitSize = mIsSevenBitMode ? 5 : 6;
		int digitBase = 1 << digitSize;
		int startOfNonTerminals = 0x3f;
		int startOfTerminals = mIsSevenBitMode ? 0x5f : 0xbf;
		while (true)
		{
			int inputByte = mIn.read();
			if (inputByte < startOfNonTerminals)
				throw makeInvalidDataException("value", inputByte);
			boolean isTerminal = inputByte >= startOfTerminals;
			int digitValue = isTerminal ? inputByte - startOfTerminals : inputByte - startOfNonTerminals;
			// In 8-bit mode this rejects bytes 0x7F..0xBE, whose digit would exceed 63.
			if (digitValue >= digitBase)
				throw makeInvalidDataException("value", inputByte);
			rawValue |= digitValue << shift;
			shift += digitSize;
			if (isTerminal)
				break;
		}
		int signedValue = (rawValue & 0x01) != 0 ? -(rawValue >> 1) : rawValue >> 1;
		return signedValue;
	}

	private PCLDataException makeInvalidDataException(String expected, int inputByte)
	{
		return new PCLDataException(String.format("Invalid Polyline Encoded data, expected %s and found %s.", expected, FormatUtil.formatByte(inputByte)));
	}

	/**
	 * Callbacks arrive in stream order. Markers such as pen-up and absolute precede the
	 * coordinates they apply to.
	 */
	public interface PolylineEncodedHandler
	{
		void selectPen(int penNumber) throws IOException;

		void nextMovePenUp() throws IOException;

		void fractionalData(int numFractionalBits) throws IOException;

		void nextCoordsAbsolute() throws IOException;

		void sevenBitMode() throws IOException;

		void coords(double x, double y) throws IOException;
	}

}
