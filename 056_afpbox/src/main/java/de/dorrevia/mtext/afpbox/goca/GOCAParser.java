/*
 * Decodes a stream of GOCA drawing orders one order at a time and reports each one as a typed
 * callback on a GOCAHandler. parseAvailable repeatedly calls parseOrder. parseOrder reads an order
 * code and its argument bytes in one of four encodings. handleOrder then dispatches on the code to
 * a per-order method, which checks the argument length, unpacks fixed-offset fields into points,
 * scaled doubles or enums, and calls the matching handler method. When the stream ends partway
 * through an order, the reader is rewound to that order's first byte and parsing stops, so a later
 * call starts there again. The only state carried between orders is the open-segment byte counter,
 * which calls endSegment when it reaches zero. checkFinished fails if bytes remain unread or a
 * segment is still open.
 */
package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the reader position and the open-segment counter across calls, so consecutive
 * parseAvailable calls on one instance continue the same order stream.
 */
public final class GOCAParser {

	/**
	 * Covers the longest possible order: a 2-byte extended code, a 2-byte length and up to 65535
	 * argument bytes. The mark must span a whole order, or reset after a partly read extended
	 * order could fail.
	 */
	private static final int MAX_ORDER_LENGTH_INCLUDING_CODES = 4 + 256*256;

	/**
	 * Wraps the caller's stream. DataInputStream forwards mark and reset to it, so the rewind in
	 * parseOrder works only if the wrapped stream supports mark.
	 */
	private final DataInputStream mIn;
	private final GOCAHandler mHandler;

	/**
	 * Bytes still owed to the open segment, counting the orders after Begin Segment; -1 means no
	 * segment is open. A value of zero never persists, because reaching it calls endSegment and
	 * resets the counter to -1.
	 */
	private int mRemainingSegmentLength = -1;

	public GOCAParser(final InputStream in, final GOCAHandler handler) {
		mIn = new DataInputStream(in);
		mHandler = handler;
	}

	/**
	 * Stops when parseOrder finds the next order incomplete, and that includes a stream with no
	 * bytes left. Every order decoded before that point has already reached the handler.
	 */
	public void parseAvailable() throws IOException {
		while(parseOrder())
			;
	}

	/**
	 * For use after the last parseAvailable call. It fails if a byte was left over (an order that
	 * never completed) or if the stream ended before the open segment's declared length was used
	 * up.
	 */
	public void checkFinished() throws IOException {
		checkEOF();

		// Any value of zero or more is a segment whose counter never reached zero.
		if(mRemainingSegmentLength >= 0) {
			throw new AFPDataException("Not enough data for GOCA segment.");
		}
	}

	public void checkEOF() throws IOException, AFPDataException {
		// Reads one byte. Any result other than -1 means data remained after parseAvailable
		// stopped, and that byte is consumed.
		if(mIn.read() != -1) {
			throw new AFPDataException("Unmatched EOF in GOCA stream.");
		}
	}

	/**
	 * Reads one order and dispatches it, returning true, or returns false with the stream rewound
	 * when it ends inside the order. The first byte picks the encoding: 0x00 stands alone; codes
	 * with bit 0x80 clear and bit 0x08 set carry exactly one argument byte; 0xfe starts a two-byte
	 * code with a two-byte length; every other code carries a one-byte length followed by that
	 * many arguments.
	 */
	private boolean parseOrder() throws IOException {
		int orderLength;

		boolean finished = false;
		int orderCode;
		byte[] orderArguments = null;

		try {
			// Mark the maximum number of bytes for the (extended) order code plus
			// length field plus operands
			mIn.mark(MAX_ORDER_LENGTH_INCLUDING_CODES);

			// At end of stream read() returns -1 rather than throwing. -1 has bit 0x80 set and is
			// not 0xfe, so it takes the length-prefixed branch, where readUnsignedByte throws
			// EOFException and parsing ends without error.
			orderCode = mIn.read();

			// No-operation has no length byte, so orderArguments stays null.
			if(orderCode == 0x00) {
				orderLength = 1;
			} else if((orderCode & 0x80) == 0x00 && (orderCode & 0x08) != 0) {
				orderLength = 2;
				orderArguments = new byte[] { (byte)mIn.readUnsignedByte() };
			} else if(orderCode != 0xfe) {
				// The length byte (0..255) counts only the arguments. orderLength adds 2 for the
				// code and length bytes, and it is this total that the segment counter subtracts.
				final int arguments = mIn.readUnsignedByte();
				orderLength = 2 + arguments;
				orderArguments = new byte[arguments];
				mIn.readFully(orderArguments);
			} else {
				final int orderCodeLow = mIn.readUnsignedByte();
				// The combined code is 0xfe00 plus the second byte, e.g. 0xfe then 0x12 gives
				// 0xfe12.
				orderCode = (orderCode << 8) | orderCodeLow;
				final int arguments = mIn.readUnsignedShort();
				// A two-byte length allows up to 65535 arguments, so the order's total length is 4
				// plus that count.
				orderLength = 4 + arguments;
				orderArguments = new byte[arguments];
				mIn.readFully(orderArguments);
			}
		} catch(EOFException e) {
			// Reset stream to state before parsing this order
			mIn.reset();
			finished = true;

			// These values only keep both variables definitely assigned for the compiler. They are
			// never used, because finished makes the method return first.
			orderLength = 0;
			orderCode = 0;
		}

		if(finished) {
			return false;
		}

		// The handler runs before the segment bookkeeping, so an order that completes a segment is
		// reported before endSegment. For Begin Segment this order is needed: handleBeginSegment
		// sets the counter including this order's own length, which the next line then subtracts.
		handleOrder(orderCode, orderArguments);

		handleImplicitEndSegment(orderLength);

		return true;
	}

	/**
	 * Subtracts a completed order's full encoded length from the open segment. Example: a segment
	 * declared as 10 bytes holding orders of 2, 4 and 4 bytes goes 10, 8, 4, 0, and the third
	 * order triggers endSegment. An order that would cross the declared end throws instead.
	 */
	private void handleImplicitEndSegment(final int orderLength) throws IOException {
		// Do nothing if we are not inside a segment
		if(mRemainingSegmentLength < 0) {
			return;
		}

		if((mRemainingSegmentLength -= orderLength) < 0) {
			throw new AFPDataException("Invalid segment length in GOCA stream detected.");
		}

		if(mRemainingSegmentLength == 0) {
			mHandler.endSegment();
			// Back to -1, so the next Begin Segment passes the nesting check.
			mRemainingSegmentLength = -1;
		}
	}

	/**
	 * Maps the decoded code to its per-order method. Every one-argument code listed here arrives
	 * with a one-byte array, so those methods read index 0 without a length check. No-operation
	 * gets null, and length-prefixed orders get an array that may be empty. An unlisted code
	 * throws only after its bytes have been consumed.
	 */
	private void handleOrder(final int orderCode, final byte[] arguments)
			throws IOException {
		switch(orderCode) {
			case 0x00:
				handleNoOperation(arguments);
				break;
			// Its arguments are discarded, but its length still counts toward an open segment,
			// because parseOrder subtracts the length after every handled order.
			case 0x71:
				// Order is accepted but ignored
				break;
			case 0x70:
				handleBeginSegment(arguments);
				break;
			case 0x01:
				handleComment(arguments);
				break;
			case 0x04:
				handleSegmentCharacterisrics(arguments);
				break;
			case 0x0a:
				handleSetColor(arguments);
				break;
			case 0x0c:
				handleSetMix(arguments);
				break;
			case 0x0d:
				handleSetBackgroundMix(arguments);
				break;
			case 0x11:
				handleSetFractionalLineWidth(arguments);
				break;
			case 0x08:
				handleSetPatternSet(arguments);
				break;
			case 0x18:
				handleSetLineType(arguments);
				break;
			case 0x19:
				handleSetLineWidth(arguments);
				break;
			case 0x1a:
				handleSetLineEnd(arguments);
				break;
			case 0x1b:
				handleSetLineJoin(arguments);
				break;
			case 0x21:
				handleSetCurrentPosition(arguments);
				break;
			case 0x22:
				handleSetArcParameters(arguments);
				break;
			case 0x26:
				handleSetExtendedColor(arguments);
				break;
			case 0x28:
				handleSetPatternSymbol(arguments);
				break;
			case 0x29:
				handleSetMarkerSymbol(arguments);
				break;
			case 0x33:
				handleSetCharacterCell(arguments);
				break;
			case 0x34:
				handleSetCharacterAngle(arguments);
				break;
			case 0x35:
				handleSetCharacterShear(arguments);
				break;
			case 0x37:
				handleSetMarkerCell(arguments);
				break;
			case 0x38:
				handleSetCharacterSet(arguments);
				break;
			case 0x39:
				handleSetCharacterPrecision(arguments);
				break;
			case 0x3a:
				handleSetCharacterDirection(arguments);
				break;
			case 0x3b:
				handleSetMarkerPrecision(arguments);
				break;
			case 0x3c:
				handleSetMarkerSet(arguments);
				break;
			case 0x3e:
				handleEndProlog(arguments);
				break;
			case 0x68:
				handleBeginArea(arguments);
				break;
			case 0x60:
				handleEndArea(arguments);
				break;
			case 0x80:
				handleBoxAtCurrentPosition(arguments);
				break;
			case 0x85:
				handleFilletAtCurrentPosition(arguments);
				break;
			case 0xa3:
				handlePartialArcAtCurrentPosition(arguments);
				break;
			case 0x87:
				handleFullArcAtCurrentPosition(arguments);
				break;
			case 0x91:
				handleBeginImageAtCurrentPosition(arguments);
				break;
			case 0x93:
				handleEndImage(arguments);
				break;
			case 0x92:
				handleImageData(arguments);
				break;
			case 0x81:
				handleLineAtCurrentPosition(arguments);
				break;
			case 0xa1:
				handleRelativeLineAtCurrentPosition(arguments);
				break;
			case 0x82:
				handleMarkerAtCurrentPosition(arguments);
				break;
			case 0x83:
				handleCharacterStringAtCurrentPosition(arguments);
				break;
			case 0xa5:
				handleCubicBezierCurveAtCurrentPosition(arguments);
				break;
			case 0xb2:
				handleSetProcessColor(arguments);
				break;
			case 0xc0:
				handleBoxAtGivenPosition(arguments);
				break;
			case 0xc1:
				handleLineAtGivenPosition(arguments);
				break;
			case 0xc2:
				handleMarkerAtGivenPosition(arguments);
				break;
			case 0xc3:
				handleCharacterStringAtGivenPosition(arguments);
				break;
			case 0xd1:
				handleBeginImageAtGivenPosition(arguments);
				break;
			case 0xc7:
				handleFullArcAtGivenPosition(arguments);
				break;
			case 0xc5:
				handleFilletAtGivenPosition(arguments);
				break;
			case 0xe3:
				handlePartialArcAtGivenPosition(arguments);
				break;
			case 0xe1:
				handleRelativeLineAtGivenPosition(arguments);
				break;
			case 0xe5:
				handleCubicBezierCurveAtGivenPosition(arguments);
				break;
			default:
				throw new AFPDataException("Unknown GOCA order code.");
		}
	}

	/**
	 * Begin Segment carries 12 bytes: a 4-byte name, flags at offset 4 and the body length at
	 * offset 6; bytes 8 to 11 are not read. The handler hears beginSegment before the nesting
	 * check, so for a nested segment it sees the call and then the exception.
	 */
	private void handleBeginSegment(final byte[] arguments) throws IOException {
		if(arguments.length != 12) {
			throw new AFPDataException("Illegal arguments for Begin Segment.");
		}

		final byte[] name = Arrays.copyOf(arguments, 4);
		final int flags = ByteArrayUtil.getWord(arguments, 4);
		final int segmentLength = ByteArrayUtil.getWord(arguments, 6);

		mHandler.beginSegment(name, flags);

		if(mRemainingSegmentLength >= 0) {
			throw new AFPDataException("GOCA segments must not be nested.");
		}

		// 14 is the code and length bytes plus 12 arguments, the same length parseOrder computed,
		// so it cancels the subtraction made for this very order. Example: a segmentLength of 100
		// gives 114, then 100 once this order is counted. A segmentLength of 0 ends the segment
		// right after it begins.
		final int orderLength = 2 + arguments.length;
		mRemainingSegmentLength = segmentLength + orderLength;
	}

	/**
	 * arguments is null here, because the 0x00 form has no argument bytes.
	 */
	private void handleNoOperation(final byte[] arguments) throws IOException {
		mHandler.noOperation();
	}

	private void handleComment(final byte[] arguments) throws IOException {
		mHandler.comment(arguments);
	}

	/**
	 * The first argument byte is skipped and only the bytes after it reach the handler, so a
	 * one-byte argument list yields an empty array.
	 */
	private void handleSegmentCharacterisrics(final byte[] arguments)
			throws IOException {
		if(arguments.length < 1) {
			throw new AFPDataException("Illegal arguments for Segment Characteristics.");
		}

		final byte[] parameters = Arrays.copyOfRange(arguments, 1, arguments.length);
		mHandler.segmentCharacteristics(parameters);
	}

	private void handleSetPatternSet(final byte[] arguments) throws IOException {
		final int localID = ByteArrayUtil.getByte(arguments, 0);

		mHandler.setPatternSet(localID);
	}

	/**
	 * The byte becomes 0xff00 combined with the value, e.g. 0x02 becomes 0xff02, the same form
	 * that Set Extended Color passes on. 0 is passed as null.
	 */
	private void handleSetColor(final byte[] arguments) throws IOException {
		final int rawColor = ByteArrayUtil.getByte(arguments, 0);
		if(rawColor != 0) {
			mHandler.setColor(new AFPColor(0xff00 | rawColor));
		} else {
			mHandler.setColor(null);
		}
	}

	private void handleSetMix(final byte[] arguments) throws IOException {
		final GOCAMixMode mixMode = GOCAMixMode.fromCode(ByteArrayUtil.getByte(
				arguments, 0));

		mHandler.setMix(mixMode);
	}

	private void handleSetBackgroundMix(final byte[] arguments) throws IOException {
		final GOCAMixMode mixMode = GOCAMixMode.fromCode(ByteArrayUtil.getByte(
				arguments, 0));

		mHandler.setBackgroundMix(mixMode);
	}

	private void handleSetFractionalLineWidth(final byte[] arguments)
			throws IOException {
		if(arguments.length != 2) {
			throw new AFPDataException(
					"Illegal arguments for Set Fractional Line Width.");
		}

		// The value is in 1/256 units: 0x0180 (384) gives 1.5.
		final double multiplier = ByteArrayUtil.getWord(arguments, 0) / 256.0;

		mHandler.setFractionalLineWidth(multiplier);
	}

	private void handleSetLineType(final byte[] arguments) throws IOException {
		final GOCALineType lineType =
				GOCALineType.fromCode(ByteArrayUtil.getByte(arguments, 0));

		mHandler.setLineType(lineType);
	}

	private void handleSetLineWidth(final byte[] arguments) throws IOException {
		final int multiplier = ByteArrayUtil.getByte(arguments, 0);

		mHandler.setLineWidth(multiplier);
	}

	private void handleSetLineEnd(final byte[] arguments) throws IOException {
		final GOCALineEnd lineEnd =
				GOCALineEnd.fromCode(ByteArrayUtil.getByte(arguments, 0));

		mHandler.setLineEnd(lineEnd);
	}

	private void handleSetLineJoin(final byte[] arguments) throws IOException {
		final GOCALineJoin lineJoin =
				GOCALineJoin.fromCode(ByteArrayUtil.getByte(arguments, 0));

		mHandler.setLineJoin(lineJoin);
	}

	private void handleSetCurrentPosition(final byte[] arguments)
			throws IOException {
		if(arguments.length != 4) {
			throw new AFPDataException("Illegal arguments for Set Current Position.");
		}

		// The two coordinates come from consecutive 2-byte fields.
		final int x = ByteArrayUtil.getShort(arguments, 0);
		final int y = ByteArrayUtil.getShort(arguments, 2);
		final Point position = new Point(x, y);

		mHandler.setCurrentPosition(position);
	}

	private void handleSetArcParameters(final byte[] arguments) throws IOException {
		if(arguments.length != 8) {
			throw new AFPDataException("Illegal arguments for Set Arg Parameters.");
		}

		// Four consecutive 2-byte fields, passed to the handler in stream order.
		final int majorX = ByteArrayUtil.getShort(arguments, 0);
		final int minorY = ByteArrayUtil.getShort(arguments, 2);
		final int minorX = ByteArrayUtil.getShort(arguments, 4);
		final int majorY = ByteArrayUtil.getShort(arguments, 6);

		mHandler.setArcParameters(majorX, minorY, minorX, majorY);
	}

	private void handleSetExtendedColor(final byte[] arguments) throws IOException {
		if(arguments.length != 2) {
			throw new AFPDataException("Illegal arguments for Set Extended Color.");
		}

		final int rawColor = ByteArrayUtil.getWord(arguments, 0);
		// Both 0 and 0xff00 become null. 0xff00 is what Set Color would build from 0, so both
		// orders map that value to null.
		if(rawColor != 0 && rawColor != 0xff00) {
			mHandler.setExtendedColor(new AFPColor(rawColor));
		} else {
			mHandler.setExtendedColor(null);
		}
	}

	private void handleSetPatternSymbol(final byte[] arguments) throws IOException {
		final int pattern = ByteArrayUtil.getByte(arguments, 0);

		mHandler.setPatternSymbol(pattern);
	}

	private void handleSetMarkerSymbol(final byte[] arguments) throws IOException {
		final int symbol = ByteArrayUtil.getByte(arguments, 0);

		mHandler.setMarkerSymbol(symbol);
	}

	/**
	 * Accepts 4 bytes (integer width and height) or 8 bytes (adding fraction fields in 1/65536
	 * units). Example: width 10 with fraction 0x4000 (16384) gives 10.25.
	 */
	private void handleSetCharacterCell(final byte[] arguments) throws IOException {
		if(!(arguments.length == 4 || arguments.length == 8)) {
			throw new AFPDataException("Illegal arguments for Set Character Cell.");
		}

		double width = ByteArrayUtil.getWord(arguments, 0);
		double height = ByteArrayUtil.getWord(arguments, 2);

		if(arguments.length >= 8) {
			width += ByteArrayUtil.getWord(arguments, 4) / 65536d;
			height += ByteArrayUtil.getWord(arguments, 6) / 65536d;
		}

		mHandler.setCharacterCell(width, height);
	}

	private void handleSetCharacterAngle(final byte[] arguments) throws IOException {
		if(arguments.length != 4) {
			throw new AFPDataException("Illegal arguments for Set Character Angle.");
		}

		final int x = ByteArrayUtil.getShort(arguments, 0);
		final int y = ByteArrayUtil.getShort(arguments, 2);

		mHandler.setCharacterAngle(x, y);
	}

	private void handleSetCharacterShear(final byte[] arguments) throws IOException {
		if(arguments.length != 4) {
			throw new AFPDataException("Illegal arguments for Set Character Shear.");
		}

		final int hx = ByteArrayUtil.getShort(arguments, 0);
		final int hy = ByteArrayUtil.getShort(arguments, 2);

		mHandler.setCharacterShear(hx, hy);
	}

	private void handleSetMarkerCell(final byte[] arguments) throws IOException {
		if(arguments.length != 4) {
			throw new AFPDataException("Illegal arguments for Set Marker Cell.");
		}

		final int width = ByteArrayUtil.getShort(arguments, 0);
		final int height = ByteArrayUtil.getShort(arguments, 2);

		mHandler.setMarkerCell(width, height);
	}

	private void handleSetCharacterSet(final byte[] arguments) throws IOException {
		// The byte goes through AFPSpecialValues.replace with 0 and null, so the handler receives
		// a nullable Integer rather than the raw byte.
		final Integer localID = AFPSpecialValues.replace(ByteArrayUtil.getByte(arguments,
				0), 0, null);

		mHandler.setCharacterSet(localID);
	}

	private void handleSetCharacterPrecision(final byte[] arguments)
			throws IOException {
		final GOCAPrecision precision = GOCAPrecision.fromCode(ByteArrayUtil.getByte(
				arguments, 0));

		mHandler.setCharacterPrecision(precision);
	}

	private void handleSetCharacterDirection(final byte[] arguments)
			throws IOException {
		final GOCACharacterDirection direction = GOCACharacterDirection
				.fromCode(ByteArrayUtil.getByte(arguments, 0));

		mHandler.setCharacterDirection(direction);
	}

	private void handleSetMarkerPrecision(final byte[] arguments) throws IOException {
		final GOCAPrecision precision = GOCAPrecision.fromCode(ByteArrayUtil.getByte(
				arguments, 0));

		mHandler.setMarkerPrecision(precision);
	}

	private void handleSetMarkerSet(final byte[] arguments) throws IOException {
		final int localID = ByteArrayUtil.getByte(arguments, 0);

		mHandler.setMarkerSet(localID);
	}

	/**
	 * parseOrder reads this order's one argument byte, but nothing uses it.
	 */
	private void handleEndProlog(final byte[] arguments) throws IOException {
		mHandler.endProlog();
	}

	/**
	 * Passed raw. The array is empty, never null, when the length byte is 0.
	 */
	private void handleEndArea(final byte[] arguments) throws IOException {
		mHandler.endArea(arguments);
	}

	private void handleBeginArea(final byte[] arguments) throws IOException {
		final int flags = ByteArrayUtil.getByte(arguments, 0);

		mHandler.beginArea(flags);
	}

	/**
	 * The reserved word at offset 0 must be 0x2000, and the diagonal point follows at offset 2.
	 * The rounding values at 6 and 8 exist only for lengths 8 and 10; otherwise they are null, so
	 * length 8 gives roundX and a null roundY.
	 */
	private void handleBoxAtCurrentPosition(final byte[] arguments) throws IOException {
		if(!(arguments.length == 6 || arguments.length == 8 || arguments.length == 10)) {
			throw new AFPDataException("Illegal arguments for Box At Current Position.");
		}

		if(ByteArrayUtil.getWord(arguments, 0) != 0x2000) {
			throw new AFPDataException(
					"Illegal arguments for Box At Current Position: Reserved field.");
		}

		final Point diagonal = getPointFromBytes(arguments, 2);
		final Integer roundX = arguments.length >= 8 ? ByteArrayUtil.getWord(arguments, 6)
				: null;
		final Integer roundY = arguments.length >= 10
				? ByteArrayUtil.getWord(arguments, 8) : null;

		mHandler.boxAtCurrentPosition(diagonal, roundX, roundY);
	}

	/**
	 * Length 0 passes the check and yields an empty list. Every 4 bytes form one point.
	 */
	private void handleLineAtCurrentPosition(final byte[] arguments) throws IOException {
		if((arguments.length % 4) != 0) {
			throw new AFPDataException("Illegal arguments for Line At Current Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.lineAtCurrentPosition(points);
	}

	private void handleMarkerAtCurrentPosition(final byte[] arguments)
			throws IOException {
		if((arguments.length % 4) != 0) {
			throw new AFPDataException("Illegal arguments for Marker At Current Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.markerAtCurrentPosition(points);
	}

	/**
	 * The whole argument array is passed as the string bytes, with no position prefix.
	 */
	private void handleCharacterStringAtCurrentPosition(final byte[] arguments)
			throws IOException {
		mHandler.characterStringAtCurrentPosition(arguments);
	}

	private void handleFilletAtCurrentPosition(final byte[] arguments) throws IOException {
		if((arguments.length % 4) != 0) {
			throw new AFPDataException("Illegal arguments for Fillet At Current Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.filletAtCurrentPosition(points);
	}

	private void handleFullArcAtCurrentPosition(final byte[] arguments)
			throws IOException {
		if(arguments.length != 2) {
			throw new AFPDataException(
					"Illegal arguments for Full Arc At Current Position.");
		}

		// The multiplier is in 1/256 units, as in Set Fractional Line Width.
		final double multiplier = ByteArrayUtil.getWord(arguments, 0) / 256d;

		mHandler.fullArcAtCurrentPosition(multiplier);
	}

	private void handleBeginImageAtCurrentPosition(final byte[] arguments)
			throws IOException {
		if(arguments.length != 6) {
			throw new AFPDataException(
					"Illegal arguments for Begin Image At Current Position.");
		}

		// Byte 1 is skipped, and width and height sit at offsets 2 and 4.
		final GOCAImageFormat format = GOCAImageFormat.fromCode(ByteArrayUtil.getByte(
				arguments, 0));
		final int width = ByteArrayUtil.getWord(arguments, 2);
		final int height = ByteArrayUtil.getWord(arguments, 4);

		mHandler.beginImageAtCurrentPosition(format, width, height);
	}

	/**
	 * Image Data and End Image pass their bytes unchanged, and the parser does not check them
	 * against an earlier Begin Image.
	 */
	private void handleImageData(final byte[] arguments) throws IOException {
		mHandler.imageData(arguments);
	}

	private void handleEndImage(final byte[] arguments) throws IOException {
		mHandler.endImage(arguments);
	}

	private void handleRelativeLineAtCurrentPosition(final byte[] arguments)
			throws IOException {
		// Each offset is two signed bytes, so the length must be even; e.g. bytes 0x05 0xfb give
		// the offset (5, -5).
		if((arguments.length % 2) != 0) {
			throw new AFPDataException(
					"Illegal arguments for Relative Line At Current Position.");
		}

		final List<Point> offsets = getOffsetsFromBytes(arguments, 0,
				arguments.length / 2);

		mHandler.relativeLineAtCurrentPosition(offsets);
	}

	private void handlePartialArcAtCurrentPosition(final byte[] arguments)
			throws IOException {
		// 14 bytes: the center point, a multiplier at 4 in 1/256 units, then start and sweep
		// angles as 4-byte values in 1/65536 units, so a raw 0x005A0000 gives 90.0.
		if(arguments.length != 14) {
			throw new AFPDataException(
					"Illegal arguments for Partial Arc At Current Position.");
		}

		final Point center = getPointFromBytes(arguments, 0);
		final double multipiler = ByteArrayUtil.getWord(arguments, 4) / 256d;
		final double startAngle = ByteArrayUtil.getInt(arguments, 6) / 65536d;
		final double sweepAngle = ByteArrayUtil.getInt(arguments, 10) / 65536d;

		mHandler.partialArcAtCurrentPosition(center, multipiler, startAngle, sweepAngle);
	}

	private void handleCubicBezierCurveAtCurrentPosition(final byte[] arguments)
			throws IOException {
		// Length 0 gives an empty list. Each 12 bytes give three control points, so 24 bytes yield
		// 6 points.
		if((arguments.length % 12) != 0) {
			throw new AFPDataException(
					"Illegal arguments for Cubic Bezier Curve At Current Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.cubicBezierCurveAtCurrentPosition(points);
	}

	private void handleSetProcessColor(final byte[] arguments) throws IOException {
		// Parsing and checking of the argument bytes are left entirely to
		// AFPProcessColor.fromByteArray.
		final AFPProcessColor color = AFPProcessColor.fromByteArray(arguments);
		mHandler.setProcessColor(color);
	}

	private void handleBoxAtGivenPosition(final byte[] arguments) throws IOException {
		// Same layout as the current-position box with a second corner: reserved 0x2000, point0 at
		// 2, point1 at 6, and optional rounding at 10 and 12.
		if(!(arguments.length == 10 || arguments.length == 12 || arguments.length == 14)) {
			throw new AFPDataException("Illegal arguments for Box At Given Position.");
		}

		if(ByteArrayUtil.getWord(arguments, 0) != 0x2000) {
			throw new AFPDataException(
					"Illegal arguments for Box At Given Position: Reserved field.");
		}

		final Point point0 = getPointFromBytes(arguments, 2);
		final Point point1 = getPointFromBytes(arguments, 6);
		final Integer roundX = arguments.length >= 12
				? ByteArrayUtil.getWord(arguments, 10) : null;
		final Integer roundY = arguments.length >= 14
				? ByteArrayUtil.getWord(arguments, 12) : null;

		mHandler.boxAtGivenPosition(point0, point1, roundX, roundY);
	}

	private void handleLineAtGivenPosition(final byte[] arguments) throws IOException {
		// Unlike the current-position form, at least one point is required.
		if(arguments.length < 4 || (arguments.length % 4) != 0) {
			throw new AFPDataException("Illegal arguments for Line At Given Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.lineAtGivenPosition(points);
	}

	private void handleMarkerAtGivenPosition(final byte[] arguments)
			throws IOException {
		if(arguments.length < 4 || (arguments.length % 4) != 0) {
			throw new AFPDataException(
					"Illegal arguments for Marker At Given Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.markerAtGivenPosition(points);
	}

	private void handleCharacterStringAtGivenPosition(final byte[] arguments)
			throws IOException {
		// The first 4 bytes are the position, and the rest, possibly empty, is the string.
		if(arguments.length < 4) {
			throw new AFPDataException("Illegal arguments for Character String At Given Position.");
		}

		final Point position = getPointFromBytes(arguments, 0);
		final byte[] string = Arrays.copyOfRange(arguments, 4, arguments.length);

		mHandler.characterStringAtGivenPosition(position, string);
	}

	private void handleFilletAtGivenPosition(final byte[] arguments) throws IOException {
		if(arguments.length < 4 || (arguments.length % 4) != 0) {
			throw new AFPDataException("Illegal arguments for Fillet At Given Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.filletAtGivenPosition(points);
	}

	private void handleFullArcAtGivenPosition(final byte[] arguments) throws IOException {
		if(arguments.length != 6) {
			throw new AFPDataException(
					"Illegal arguments for Full Arc At Given Position.");
		}

		final Point center = getPointFromBytes(arguments, 0);
		final double multiplier = ByteArrayUtil.getWord(arguments, 4) / 256d;

		mHandler.fullArcAtGivenPosition(center, multiplier);
	}

	private void handleBeginImageAtGivenPosition(final byte[] arguments)
			throws IOException {
		// Like the current-position form, shifted by a leading 4-byte position; byte 5 is not
		// read.
		if(arguments.length != 10) {
			throw new AFPDataException(
					"Illegal arguments for Begin Image At Given Position.");
		}

		final Point position = getPointFromBytes(arguments, 0);
		final GOCAImageFormat format = GOCAImageFormat.fromCode(ByteArrayUtil.getByte(
				arguments, 4));
		final int width = ByteArrayUtil.getWord(arguments, 6);
		final int height = ByteArrayUtil.getWord(arguments, 8);

		mHandler.beginImageAtGivenPosition(position, format, width, height);

	}

	private void handleRelativeLineAtGivenPosition(final byte[] arguments)
			throws IOException {
		// A start point in the first 4 bytes, then signed byte pairs, so 8 bytes give the start
		// point and two offsets.
		if(arguments.length < 4 || (arguments.length % 2) != 0) {
			throw new AFPDataException(
					"Illegal arguments for Relative Line At Given Position.");
		}

		final Point startPoint = getPointFromBytes(arguments, 0);
		final List<Point> offsets = getOffsetsFromBytes(arguments, 4,
				(arguments.length - 4) / 2);

		mHandler.relativeLineAtGivenPosition(startPoint, offsets);
	}

	private void handlePartialArcAtGivenPosition(final byte[] arguments)
			throws IOException {
		if(arguments.length != 18) {
			throw new AFPDataException(
					"Illegal arguments for Partial Arc At Given Position.");
		}

		// Same fields as the current-position partial arc, shifted by a leading start point.
		final Point startPoint = getPointFromBytes(arguments, 0);
		final Point center = getPointFromBytes(arguments, 4);
		final double multiplier = ByteArrayUtil.getWord(arguments, 8) / 256d;
		final double startAngle = ByteArrayUtil.getInt(arguments, 10) / 65536d;
		final double sweepAngle = ByteArrayUtil.getInt(arguments, 14) / 65536d;

		mHandler.partialArcAtGivenPosition(startPoint, center, multiplier, startAngle,
				sweepAngle);
	}

	private void handleCubicBezierCurveAtGivenPosition(final byte[] arguments)
			throws IOException {
		// The first 4 bytes are one point and the rest come in groups of three points. Java's
		// remainder is negative for lengths below 4, so those lengths throw. 16 bytes yield 4
		// points; 4 bytes yield only the start point.
		if(((arguments.length - 4) % 12) != 0) {
			throw new AFPDataException(
					"Illegal arguments for Cubic Bezier Curve At Given Position.");
		}

		final List<Point> points = getPointsFromBytes(arguments, 0, arguments.length / 4);

		mHandler.cubicBezierCurveAtGivenPosition(points);
	}

	/**
	 * Reads count points of 4 bytes each, beginning at start. The caller's length check keeps
	 * every read inside the array.
	 */
	private static List<Point> getPointsFromBytes(final byte[] arguments, final int start,
			final int count) {
		final List<Point> result = new ArrayList<Point>();

		for(int i = 0; i < count; i++) {
			final Point point = getPointFromBytes(arguments, start + i * 4);
			result.add(point);
		}

		return result;
	}

	private static Point getPointFromBytes(final byte[] arguments, final int offset) {
		final Point point = new Point(ByteArrayUtil.getShort(arguments, offset),
				ByteArrayUtil.getShort(arguments, offset + 2));
		return point;
	}

	private static List<Point> getOffsetsFromBytes(final byte[] arguments, final int start,
			final int count) {
		final List<Point> result = new ArrayList<Point>();

		for(int i = 0; i < count; i++) {
			final Point point = getOffsetFromBytes(arguments, start + i * 2);
			result.add(point);
		}

		return result;
	}

	/**
	 * Each component is one signed byte in the range -128..127, widened to int for Point.
	 */
	private static Point getOffsetFromBytes(final byte[] arguments, final int offset) {
		final Point point = new Point(arguments[offset], arguments[offset + 1]);

		return point;
	}

}
