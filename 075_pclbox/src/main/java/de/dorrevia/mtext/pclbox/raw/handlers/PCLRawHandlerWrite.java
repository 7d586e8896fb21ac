package de.dorrevia.mtext.pclbox.raw.handlers;

import static de.dorrevia.mtext.pclbox.raw.PCLRawStateManager.PCLRawMode.AFTER_EXIT;
import static de.dorrevia.mtext.pclbox.raw.PCLRawStateManager.PCLRawMode.HPGL;
import static de.dorrevia.mtext.pclbox.raw.PCLRawStateManager.PCLRawMode.PCL;
import static de.dorrevia.mtext.pclbox.raw.PCLRawStateManager.PCLRawMode.PJL;

import de.dorrevia.mtext.pclbox.exceptions.PCLRawException;
import de.dorrevia.mtext.pclbox.internal.common.FormatUtil;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLRawStateManager;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLCharsets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link PCLRawHandler} that writes input to an output stream.
 */
public final class PCLRawHandlerWrite implements PCLRawHandler, PCLStateful {

	private static final int ESC = 27;
	private static final int LF = 10;
	private static final int SPACE = 32;
	private static final int EQUALS = '=';
	private static final int COMMA = ',';
	private static final int COLON = ':';
	private static final int SEMICOLON = ';';
	private static final int QUOTES = '\"';

	private static final byte[] UNIVERSAL_EXIT_LANGUAGE = toBytes("\u001B%-12345X");
	private static final byte[] PJL_INTRODUCER = toBytes("@PJL");

	private final OutputStream mOut;

	/**
	 * Tracks the current mode and label settings; getState and setState read and replace this
	 * state.
	 */
	private PCLRawStateManager mRawStateManager = new PCLRawStateManager();

	/**
	 * The current PCL group. If this is <code>null</code>, we are not in the middle of a PCL escape sequence.
	 */
	private String mCurrentGroup;

	/**
	 * The last termination that was used in the current PCL escape sequence. 0 if none.
	 */
	private char mFollowingTermination;

	/**
	 * Flag that indicates that an HP-GL/2 command was written that must be terminated with a semicolon before
	 * leaving HP-GL/2 mode.
	 */
	private boolean mIsSemicolonRequiredToEndHPGL;

	/**
	 * @param out The output stream
	 */
	public PCLRawHandlerWrite(OutputStream out) {
		mOut = out;
	}

	@Override
	public Map<String, Object> getState(PCLStateType stateType) {
		return mRawStateManager.getState(stateType);
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException {
		mRawStateManager.setState(state);
	}

	@Override
	public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) throws IOException {
		// PJL lines are only accepted right after a Universal Exit Language or while already in
		// PJL mode.
		if (mRawStateManager.mCurrentMode != AFTER_EXIT && mRawStateManager.mCurrentMode != PJL) {
			throw new PCLRawException(String.format("PJL command not allowed in %s mode.", mRawStateManager.mCurrentMode));
		}

		finishPCLEscapeSequence();

		mOut.write(PJL_INTRODUCER);

		if (command != null) {
			mOut.write(SPACE);
			mOut.write(toBytes(command));
		}
		if (words != null) {
			mOut.write(SPACE);
			mOut.write(toBytes(words));
		}

		if (commandModifier != null) {
			mOut.write(SPACE);
			mOut.write(toBytes(commandModifier));

			// Written as "MODIFIER:VALUE" directly after the modifier, with no space before the
			// colon.
			mOut.write(COLON);
			mOut.write(toBytes(modifierValue));
		}

		if (options != null) {
			for (Map.Entry<String, String> entry : options.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				mOut.write(SPACE);
				mOut.write(toBytes(key));

				// An option with a null value is written as the bare key, without '='.
				if (value != null) {
					mOut.write(EQUALS);
					mOut.write(toBytes(value));
				}
			}
		}

		// Each PJL command occupies exactly one line ending in LF.
		mOut.write(LF);

		// The state manager is updated only after the bytes are written, so its mode governs the
		// checks of the next call.
		mRawStateManager.mUpdater.pjlCommand(command, words, commandModifier, modifierValue, options);
	}

	@Override
	public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
		if (mRawStateManager.mCurrentMode == HPGL) {
			// In HP-GL/2 mode only the ESC % ... A command, which switches back to PCL, is
			// accepted.
			if (!Objects.equals(group, "%") || termination != 'A') {
				throw new PCLRawException("PCL command not allowed in HP-GL/2 mode.");
			}

			// Before leaving HP-GL/2, the last HP-GL/2 command still waiting for its semicolon is
			// terminated.
			if (mIsSemicolonRequiredToEndHPGL) {
				mOut.write(SEMICOLON);
				mIsSemicolonRequiredToEndHPGL = false;
			}
		} else if (mRawStateManager.mCurrentMode != AFTER_EXIT && mRawStateManager.mCurrentMode != PCL) {
			throw new PCLRawException(String.format("PCL command not allowed in %s mode.", mRawStateManager.mCurrentMode));
		}

		if (!Objects.equals(group, mCurrentGroup)) {
			finishPCLEscapeSequence();

			mOut.write(ESC);
			mOut.write(toBytes(group));

			// A '\0' termination cannot be chained, so the group is cleared and the next command
			// starts a new ESC sequence.
			if (termination != '\0') {
				mCurrentGroup = group;
			} else {
				mCurrentGroup = null;
			}
		} else {
			// Same group again: the held termination is written lowercase to chain this command
			// into the open sequence, e.g. 'A' (0x41) + 0x20 = 'a' (0x61). Only the last command
			// of the chain ends in uppercase.
			mOut.write(mFollowingTermination + 0x20);
		}

		if (value != null) {
			mOut.write(value.getBytes(PCLCharsets.EDIT_PCL_CHARSET));
		}

		// The termination is held back, not written yet, so the next command in the same group can
		// still turn it lowercase. finishPCLEscapeSequence writes it uppercase to close the
		// sequence.
		mFollowingTermination = termination;

		// The sequence is closed with an uppercase termination before the data bytes, since the
		// data must follow a finished command.
		if (data != null) {
			finishPCLEscapeSequence();
			mOut.write(data);
		} else if (Objects.equals(group, "%") || (Objects.equals(group, "&p") && termination == 'A')) {
			// These commands end the current escape sequence immediately:
			finishPCLEscapeSequence();
		}

		mRawStateManager.mUpdater.pclCommand(group, value, termination, data);
	}

	@Override
	public void pclRawText(byte[] data) throws IOException {
		if (mRawStateManager.mCurrentMode != AFTER_EXIT && mRawStateManager.mCurrentMode != PCL) {
			throw new PCLRawException(String.format("Raw text not allowed in %s mode.", mRawStateManager.mCurrentMode));
		}

		finishPCLEscapeSequence();
		mOut.write(data);

		mRawStateManager.mUpdater.pclRawText(data);
	}

	@Override
	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
		if (mRawStateManager.mCurrentMode != HPGL) {
			throw new PCLRawException(String.format("HP-GL/2 command not allowed in %s mode.", mRawStateManager.mCurrentMode));
		}

		finishPCLEscapeSequence();

		mOut.write(toBytes(mnemonic));
		// Every HP-GL/2 command starts out needing a semicolon. PE and DT/SM without parameters
		// terminate themselves and clear the flag.
		mIsSemicolonRequiredToEndHPGL = true;

		// Special case handling of commands that require a different handling:
		switch (mnemonic) {
		case "PE":
			writeHPGLParametersPolylineEncoded(parameters);
			break;
		case "LB":
			writeHPGLParameterLabel(parameters);
			break;
		case "DT":
			writeHPGLParametersWithCharacterParameter(parameters);
			break;
		case "CO":
		case "MG":
			writeHPGLParameterAsQuotedString(parameters);
			break;
		case "SM":
			writeHPGLParametersWithCharacterParameter(parameters);
			break;
		default:
			writeHPGLParametersRaw(parameters);
			break;
		}

		mRawStateManager.mUpdater.hpglCommand(mnemonic, parameters);
	}

	private void writeHPGLParametersPolylineEncoded(List<byte[]> parameters) throws IOException {
		// PE is always terminated with a semicolon:
		writeHPGLParametersRaw(parameters);
		mOut.write(SEMICOLON);
		mIsSemicolonRequiredToEndHPGL = false;
	}

	private void writeHPGLParametersWithCharacterParameter(List<byte[]> parameters) throws IOException {
		writeHPGLParametersRaw(parameters);

		// Write semicolon if there is no parameter:
		if (parameters.isEmpty()) {
			mOut.write(SEMICOLON);
			mIsSemicolonRequiredToEndHPGL = false;
		}
	}

	private void writeHPGLParametersRaw(List<byte[]> parameters) throws IOException {
		boolean isFirst = true;
		for (byte[] parameter : parameters) {
			if (!isFirst) {
				mOut.write(COMMA);
			} else {
				isFirst = false;
			}

			mOut.write(parameter);
		}
	}

	private void writeHPGLParameterLabel(List<byte[]> parameters) throws IOException {
		if (parameters.size() != 1) {
			throw new PCLRawException(String.format("Expected only one parameter for LB but %s found.", parameters.size()));
		}

		// The label terminator must not appear inside the label:
		byte[] parameter = parameters.get(0);
		// When the DT setting includes the terminator, the last byte is the terminator itself and
		// is excluded from the scan.
		int labelLengthWithoutTerminator = parameter.length - (mRawStateManager.mIsIncludeLabelTerminator ? 1 : 0);
		for (int i = 0; i < labelLengthWithoutTerminator; ++i) {
			if ((parameter[i] & 0xFF) == mRawStateManager.mLabelTerminator) {
				throw new PCLRawException(String.format("Label must not contain terminator %s: %s",
						FormatUtil.formatByte(mRawStateManager.mLabelTerminator),
						FormatUtil.formatAsASCII(parameter)));
			}
		}

		mOut.write(parameter);

		// Write termination according to DT setting:
		if (mRawStateManager.mIsIncludeLabelTerminator) {
			if (parameter.length == 0 || (parameter[parameter.length - 1] & 0xFF) != mRawStateManager.mLabelTerminator) {
				throw new PCLRawException(String.format("Label must end with terminator %s according to current DT setting.",
						FormatUtil.formatByte(mRawStateManager.mLabelTerminator)));
			}
		} else {
			// The terminator is written as one byte, after the label bytes.
			mOut.write(mRawStateManager.mLabelTerminator);
		}
	}

	private void writeHPGLParameterAsQuotedString(List<byte[]> parameters) throws IOException {
		// CO and MG accept one parameter:
		if (parameters.size() != 1) {
			throw new PCLRawException(String.format("Expected only one parameter but %s found.", parameters.size()));
		}

		byte[] parameter = parameters.get(0);

		mOut.write(QUOTES);
		for (int i = 0; i < parameter.length; ++i) {
			// Escape quotes by duplicating them:
			if (parameter[i] == QUOTES) {
				mOut.write(QUOTES);
			}
			mOut.write(parameter[i] & 0xFF);
		}
		mOut.write(QUOTES);
	}

	@Override
	public void rawBytes(byte[] data) throws IOException {
		// Raw bytes are written in every mode and do not update the state manager.
		finishPCLEscapeSequence();
		mOut.write(data);
	}

	@Override
	public void universalExitLanguage() throws IOException {
		finishPCLEscapeSequence();
		mOut.write(UNIVERSAL_EXIT_LANGUAGE);

		mRawStateManager.mUpdater.universalExitLanguage();
	}

	@Override
	public void eof() throws IOException {
		// Only closes a pending escape sequence; the stream is neither flushed nor closed here.
		finishPCLEscapeSequence();

		mRawStateManager.mUpdater.eof();
	}

	/**
	 * Writes the pending termination as given, i.e. the uppercase closing character. It does
	 * nothing when no sequence is open, so it can be called before any output.
	 */
	private void finishPCLEscapeSequence() throws IOException {
		if (mCurrentGroup != null) {
			mOut.write(mFollowingTermination);

			mCurrentGroup = null;
			mFollowingTermination = 0;
		}
	}

	/**
	 * Characters outside US-ASCII are replaced by the charset's replacement byte '?'.
	 */
	private static byte[] toBytes(String string) {
		return string.getBytes(StandardCharsets.US_ASCII);
	}

}
