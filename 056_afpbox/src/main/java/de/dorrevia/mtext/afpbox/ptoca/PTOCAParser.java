/*
 * Turns a byte stream into calls on a PTOCAHandler, separating free text from control sequences.
 * parseAvailable repeatedly calls parsePTOCAElement. Outside a chain, that method collects plain
 * bytes into a free-text buffer until a '+' followed by 0xD3 starts a control sequence chain.
 * Inside a chain, parseFunction reads one length-prefixed sequence, strips its chained bit and
 * dispatches it through handleFunction to a handler-specific method. Each of those methods checks
 * the argument length, decodes the fields and calls the matching handler method. If a read hits
 * end of stream mid-element, the stream is reset to its mark so the element can be read on a later
 * call; checkEOF is then used to confirm nothing was left over.
 */
package de.dorrevia.mtext.afpbox.ptoca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class PTOCAParser 
{
	/** Read-ahead limit for one control sequence, including its length and function codes. */
	private static final int MAX_ORDER_LENGTH_INCLUDING_CODES = 257;

	/**
	 * Low bit of the function code; when set, another control sequence follows directly without a
	 * new '+' 0xD3 introducer.
	 */
	private static final int FLAG_CHAINED = 0x01;
	
	private final DataInputStream mIn;
	private final PTOCAHandler mHandler;
	/**
	 * True from a '+' 0xD3 introducer until a sequence without the chained bit is read; while
	 * true, every element is parsed as a control sequence rather than free text.
	 */
	private boolean mIsControlSequenceChain;
	
	/** Buffer for free text. */
	private ByteArrayOutputStream mFreeText = null;
	
	public PTOCAParser(InputStream in, PTOCAHandler handler) 
	{
		mIn = new DataInputStream(in);
		mHandler = handler;
	}
	
	/**
	 * Parses all available PTOCA elements from the stream.
	 */
	public void parseAvailable() throws IOException
	{
		while (parsePTOCAElement());
		
		// Free text at the very end of the input has no following '+' to trigger a flush, so it is
		// handed to the handler only here.
		flushFreeText();
	}
	
	/**
	 * Checks, whether the whole stream was parsed (correct EOF).
	 * 
	 * @throws IOException if data remains in the stream or a control sequence chain is unfinished
	 */
	public void checkEOF() throws IOException
	{
		// Reads one byte to test for leftover data, so this consumes input and is meant to be
		// called after parsing has finished.
		if (mIn.read() != -1)
		{
			throw new AFPDataException("Unmatched EOF in PTOCA stream.");
		}
		
		// Set when the last parsed sequence still had its chained bit, so another sequence was
		// expected.
		if (mIsControlSequenceChain)
		{
			throw new AFPDataException("Unfinished control sequence chain PTOCA stream.");
		}
	}

    private boolean parsePTOCAElement() throws IOException
    {
    	if (mIsControlSequenceChain)
    	{
    		return parseFunction();
    	}
    	
    	// Marks before the possible '+' so that an introducer cut off at end of stream can be
    	// pushed back and read whole later.
    	mIn.mark(2);

    	int currentByte = mIn.read();
    	
    	if (currentByte < 0)
    	{
    		return false;
    	}
    	
    	if (currentByte == '+')
    	{
    		// Flushing before the control sequence keeps the handler's calls in stream order, with
    		// the text before the functions it precedes.
    		flushFreeText();
    		try
    		{
        		if (mIn.readUnsignedByte() != 0xD3)
        		{
        			throw new PTOCAException("PTOCA stream corrupted - invalid class.");
        		}
    		}
    		catch (EOFException e)
    		{
        		// Only the '+' was available, so it is put back and parsing stops without treating
        		// it as free text.
        		mIn.reset();
        		return false;
    		}
    		
    		mIsControlSequenceChain = true;
    		
    		return true;
    	}

    	// Any byte other than '+' outside a chain, including 0xD3 on its own, is treated as free
    	// text.
    	appendFreeText(currentByte);
    	
    	return true;
    }

	private void appendFreeText(int currentByte)
	{
		if (mFreeText == null)
		{
			// create line buffer only when there is free text, avoid creating this for each line
			mFreeText = new ByteArrayOutputStream();
		}
		
		mFreeText.write(currentByte);
	}

	private void flushFreeText() throws IOException
	{
		if (mFreeText != null)
		{
			mHandler.freeText(mFreeText.toByteArray());
			// Dropping the buffer means each run of text between control sequences is delivered as
			// its own array.
			mFreeText = null;
		}
	}

	private boolean parseFunction() throws IOException
	{
		int function;
		byte[] args;
		try
		{
			// The mark spans the largest sequence, so a sequence truncated by end of stream can be
			// rewound entirely.
			mIn.mark(MAX_ORDER_LENGTH_INCLUDING_CODES);
			int length = mIn.readUnsignedByte();
			// The length byte counts itself and the function byte, so 2 is a sequence with no
			// arguments.
			if (length < 2)
			{
				throw new PTOCAException("Invalid control sequence length, must be at least 2.");
			}
			function = mIn.readUnsignedByte();
			// For example, 0xC7 is chained and is dispatched as 0xC6, while 0xC6 ends the chain.
			boolean isChained = (function & FLAG_CHAINED) != 0;
			function &= ~FLAG_CHAINED;
			
			// For example, a length byte of 4 leaves 4 - 2 = 2 argument bytes.
			args = new byte[length - 2];
			mIn.readFully(args);
			
			// Updated only after the whole sequence has been read, so a truncated sequence leaves
			// the chain state unchanged for the retry.
			mIsControlSequenceChain = isChained;
		}
		catch (EOFException e)
		{
			// Rewinds to before the length byte; a later call re-enters parseFunction because the
			// chain flag is still set.
			mIn.reset();
			return false;
		}
		
		handleFunction(function, args);
		return true;
	}
	
	@SuppressWarnings("unused")
	private void handleFunction(int function, byte[] args) throws IOException
	{
		// The chained bit is already cleared here, so only even codes reach this switch.
		switch (function)
		{
		case 0x76: handleUnderscore(args); break;
		case 0x72: handleOverstrike(args); break;
		case 0x78: handleTemporaryBaselineMove(args); break;
		case 0xC0: handleSetInlineMargin(args); break;
		case 0xC2: handleSetIntercharacterAdjustment(args); break;
		case 0xC4: handleSetVariableSpaceCharacterIncrement(args); break;
		case 0xC6: handleAbsoluteMoveInline(args); break;
		case 0xC8: handleRelativeMoveInline(args); break;
		case 0xD0: handleSetBaselineIncrement(args); break;
		case 0xD2: handleAbsoluteMoveBaseline(args); break;
		case 0xD4: handleRelativeMoveBaseline(args); break;
		case 0xD8: handleBeginLine(args); break;
		case 0xF6: handleSetTextOrientation(args); break;
		case 0xDA: handleTransparentData(args); break;
		case 0xEE: handleRepeatString(args); break;
		case 0xF8: handleNoOperation(args); break;
		case 0xE4: handleDrawIAxisRule(args); break;
		case 0xE6: handleDrawBAxisRule(args); break;
		case 0x74: handleSetTextColor(args); break;
		case 0x80: handleSetExtendedTextColor(args); break;
		case 0xF0: handleSetCodedFontLocal(args); break;
		case 0xF2: handleBeginSuppression(args); break;
		case 0xF4: handleEndSuppression(args); break;
		default: 
			throw new PTOCAException("Unknown PTOCA Function.");
		}
	}

	private void handleSetInlineMargin(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Set Inline Margin.");

		// Passes the raw word with 0xFFFF as the special value and null as its replacement, so the
		// handler can receive null.
		Integer displacement = 
			AFPSpecialValues.replace(ByteArrayUtil.getWord(args, 0), 0xFFFF, null);

		mHandler.setInlineMargin(displacement);
	}
	
	private void handleSetIntercharacterAdjustment(byte[] args) throws IOException
	{
		if (args.length < 2 || args.length > 3)
			throw new PTOCAException("Illegal arguments for Set Intercharacter Adjustment.");

		Integer adjustment = 
			AFPSpecialValues.replace(ByteArrayUtil.getWord(args, 0), 0xFFFF, null);

		// The direction byte is optional; with only two argument bytes, both the direction and its
		// code lookup are skipped and null is passed.
		Integer directionRaw = args.length >= 3 ? 
			AFPSpecialValues.replace(ByteArrayUtil.getByte(args, 2), 0xFF, null) : null;
		
		PTOCAAdjustmentDirection direction = directionRaw != null ? PTOCAAdjustmentDirection.fromCode(directionRaw) : null;
		
		mHandler.setIntercharacterAdjustment(adjustment, direction);
	}
	
	private void handleSetVariableSpaceCharacterIncrement(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Set Variable Space Character Increment.");

		Integer increment = 
			AFPSpecialValues.replace(ByteArrayUtil.getWord(args, 0), 0xFFFF, null);

		mHandler.setVariableSpaceCharacterIncrement(increment);
	}
	
	/**
	 * Absolute move presentation space position to the specified offset along the I-axis.
	 */
	private void handleAbsoluteMoveInline(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Absolute Move Inline.");

		// Absolute moves read the argument with getWord, while the relative moves below use
		// getShort.
		int displacement = ByteArrayUtil.getWord(args, 0);
		
		mHandler.absoluteMoveInline(displacement);
	}
	
	private void handleRelativeMoveInline(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Relative Move Inline.");

		int increment = ByteArrayUtil.getShort(args, 0);
		
		mHandler.relativeMoveInline(increment);
	}
	
	private void handleSetBaselineIncrement(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Set Baseline Increment.");

		Integer increment = 
			AFPSpecialValues.replace(ByteArrayUtil.getWord(args, 0), 0xFFFF, null);

		mHandler.setBaselineIncrement(increment);
	}
	
	/**
	 * Absolute move presentation space position to the specified offset along the B-axis.
	 */
	private void handleAbsoluteMoveBaseline(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Absolute Move Baseline.");

		int displacement = ByteArrayUtil.getWord(args, 0);
		
		mHandler.absoluteMoveBaseline(displacement);
	}
	
	private void handleRelativeMoveBaseline(byte[] args) throws IOException
	{
		if (args.length != 2)
			throw new PTOCAException("Illegal arguments for Relative Move Baseline.");

		int increment = ByteArrayUtil.getShort(args, 0);
		
		mHandler.relativeMoveBaseline(increment);
	}
	
	private void handleBeginLine(byte[] args) throws IOException
	{
		if (args.length != 0)
			throw new PTOCAException("Illegal arguments for Begin Line.");

		mHandler.beginLine();
	}
	
	private void handleSetTextOrientation(byte[] args) throws IOException
	{
		if (args.length != 4)
			throw new PTOCAException("Illegal arguments for Set Text Orientation.");

		// The first word is the inline rotation and the second word is the baseline rotation, each
		// converted by AFPRotation.fromRaw.
		AFPRotation rotationInline = AFPRotation.fromRaw(ByteArrayUtil.getWord(args, 0));
		AFPRotation rotationBaseline = AFPRotation.fromRaw(ByteArrayUtil.getWord(args, 2));
		
		mHandler.setTextOrientation(rotationInline, rotationBaseline);
	}
	
	private void handleTransparentData(byte[] args) throws IOException
	{
		// No length check: the arguments are passed through as they are, and an empty array is
		// possible.
		mHandler.transparentData(args);
	}
	
	private void handleRepeatString(byte[] args) throws IOException
	{
		if (args.length < 2)
			throw new PTOCAException("Illegal arguments for Repeat String.");

		// The first two argument bytes are the repeat length, and the remaining bytes, possibly
		// none, are the text to repeat.
		int repeatLength = ByteArrayUtil.getWord(args, 0);
		byte[] text = Arrays.copyOfRange(args, 2, args.length);
		
		mHandler.repeatString(repeatLength, text);
	}
	
	private void handleNoOperation(byte[] args) throws IOException
	{
		mHandler.noOperation(args);
	}
	
	@SuppressWarnings("null")
	private void handleDrawIAxisRule(byte[] args) throws IOException
	{
		// Only 2 argument bytes (length only) or 5 (length plus a three-byte width) are accepted.
		if (args.length < 2 || args.length > 5 || args.length == 3 || args.length == 4)
			throw new PTOCAException("Illegal arguments for Draw I-Axis Rule.");

		int length = ByteArrayUtil.getShort(args, 0);

		Integer widthRaw = args.length >= 5 ? 
			AFPSpecialValues.replace(ByteArrayUtil.get3BytesSigned(args, 2), -1, null) : null;
		
		// The raw width is divided by 256, so for example a raw value of 384 gives a width of 1.5.
		Double width = widthRaw != null ? Double.valueOf(widthRaw.intValue() / 256.) : null;

		mHandler.drawIAxisRule(length, width);
	}

	@SuppressWarnings("null")
	private void handleDrawBAxisRule(byte[] args) throws IOException
	{
		if (args.length < 2 || args.length > 5 || args.length == 3 || args.length == 4)
			throw new PTOCAException("Illegal arguments for Draw B-Axis Rule.");

		int length = ByteArrayUtil.getShort(args, 0);

		Integer widthRaw = args.length >= 5 ? 
			AFPSpecialValues.replace(ByteArrayUtil.get3BytesSigned(args, 2), -1, null) : null;
		
		// This matches the I-axis rule: a raw width of -1 or a two-byte argument list gives a null
		// width.
		Double width = widthRaw != null ? Double.valueOf(widthRaw.intValue() / 256.) : null;

		mHandler.drawBAxisRule(length, width);
	}
	
	private void handleSetTextColor(byte[] args) throws IOException
	{
		if (args.length < 2 || args.length > 3)
			throw new PTOCAException("Illegal arguments for Set Text Color.");

		Integer foregroundColorRaw = 
			AFPSpecialValues.replace(ByteArrayUtil.getWord(args, 0), 0xFFFF, null);
		
		// An AFPColor is built only when the raw value was not replaced by null.
		AFPColor foregroundColor = foregroundColorRaw != null ? new AFPColor(foregroundColorRaw.intValue()) : null;

		Integer precision = args.length >= 3 ? 
			AFPSpecialValues.replace(ByteArrayUtil.getByte(args, 2), 0xFF, null) : null;
		
		mHandler.setTextColor(foregroundColor, precision);
	}
	
	private void handleSetExtendedTextColor(byte[] args) throws IOException
	{
		AFPProcessColor color = AFPProcessColor.fromByteArray(args);
		mHandler.setExtendedTextColor(color);
	}
	
	private void handleSetCodedFontLocal(byte[] args) throws IOException
	{
		if (args.length != 1)
			throw new PTOCAException("Illegal arguments for Set Coded Font Local.");

		// 0xFF is passed as the special value for the local identifier, so the handler may get
		// null.
		Integer lid = AFPSpecialValues.replace(ByteArrayUtil.getByte(args, 0), 0xFF, null);
		
		mHandler.setCodedFontLocal(lid);
	}
	
	private void handleBeginSuppression(byte[] args) throws IOException
	{
		if (args.length != 1)
			throw new PTOCAException("Illegal arguments for Begin Suppression.");

		// Unlike Set Coded Font Local, the identifier here is passed as read, with no
		// special-value replacement.
		int suppressionLID = ByteArrayUtil.getByte(args, 0);
		
		mHandler.beginSuppression(suppressionLID);
	}

	private void handleEndSuppression(byte[] args) throws IOException
	{
		if (args.length != 1)
			throw new PTOCAException("Illegal arguments for End Suppression.");

		int suppressionLID = ByteArrayUtil.getByte(args, 0);
		
		mHandler.endSuppression(suppressionLID);
	}
	
	private void handleOverstrike(byte[] args) throws IOException
	{
		if (args.length != 3)
			throw new PTOCAException("Illegal arguments for Overstrike.");
		
		// The first argument byte is the bypass flag and the next two bytes are read as one word
		// for the overstrike character.
		int bypass = ByteArrayUtil.getByte(args, 0);
		int overstrikeCharacter = ByteArrayUtil.getWord(args, 1);

		mHandler.overstrike(bypass, overstrikeCharacter);
	}

	private void handleUnderscore(byte[] args) throws IOException
	{
		if (args.length != 1)
			throw new PTOCAException("Illegal arguments for Underscore.");
		
		int bypass = ByteArrayUtil.getByte(args, 0);

		mHandler.underscore(bypass);
	}
	
	private void handleTemporaryBaselineMove(byte[] args) throws IOException
	{
		// Accepts 1, 2 or 4 argument bytes: direction, then optional precision, then an optional
		// two-byte increment.
		if (args.length < 1 || args.length > 4 || args.length == 3)
			throw new PTOCAException("Illegal arguments for Set Temporary Baseline Move.");
		
		PTOCATemporaryBaselineMoveDirection direction = PTOCATemporaryBaselineMoveDirection.fromCode(ByteArrayUtil.getByte(args, 0));
		
		// Precision and increment are passed as read, with no special-value replacement, and are
		// null when absent.
		Integer precision = args.length >= 2 ? Integer.valueOf(ByteArrayUtil.getByte(args, 1)) : null;

		Integer increment = args.length >= 4 ? Integer.valueOf(ByteArrayUtil.getWord(args, 2)) : null;

		mHandler.temporaryBaselineMove(direction, precision, increment);
	}
}
