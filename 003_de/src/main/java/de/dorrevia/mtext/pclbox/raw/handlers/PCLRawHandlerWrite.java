/*
 * Writes parsed PJL, PCL, HP-GL/2 and raw events back out as bytes, checking each call against the
 * mode held in a PCLRawStateManager and passing it to that manager's updater after writing, so
 * checks on later calls reflect what has been written so far. PCL parameters of the same group are
 * combined into one escape sequence. The group is written once, and each parameter's termination
 * is held back until the next call shows whether another parameter of that group follows. Every
 * output path except a same-group pclCommand first calls finishPCLEscapeSequence to write the held
 * termination, so eof must be called to complete the last sequence. HP-GL/2 commands get their
 * closing semicolon either right away or only when PCL is re-entered.
 */
package de.dorrevia.mtext.pclbox.raw.handlers;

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
 * {@link PCLRawHandler} that writes the received data to the output stream.
 */
public final class PCLRawHandlerWrite implements PCLRawHandler, PCLStateful {

    private static final int ESC = 0x1B;

    private static final int LF = 0x0A;

    private static final int SPACE = 0x20;

    private static final int EQUALS = 0x3D;

    private static final int COMMA = 0x2C;

    private static final int COLON = 0x3A;

    private static final int SEMICOLON = 0x3B;

    private static final int QUOTES = 0x22;

    private static final byte[] UNIVERSAL_EXIT_LANGUAGE = toBytes("\033%-12345X");

    private static final byte[] PJL_INTRODUCER = toBytes("@PJL");

    private final OutputStream mOut;

    /**
     * Holds the current mode and the DT label settings that the write methods validate against.
     */
    private PCLRawStateManager mRawStateManager = new PCLRawStateManager();

    /**
     * Group of the escape sequence that is still open, awaiting its final termination; null when
     * no sequence is open.
     */
    private String mCurrentGroup;

    /**
     * Termination of the last parameter of the open sequence, written lowercase if another
     * parameter of the same group follows or as given when the sequence is closed; 0 when nothing
     * is held.
     */
    private char mFollowingTermination;

    /**
     * Whether the last written HP-GL/2 command still needs a terminating semicolon.
     */
    private boolean mIsSemicolonRequiredToEndHPGL;

    /**
     * Creates a new instance.
     *
     * @param out output stream to write to.
     */
    public PCLRawHandlerWrite(OutputStream out) {
        mOut = out;
    }

    /**
     * Returns the state map for the given type.
     *
     * @param stateType state type.
     * @return the state map.
     * @see PCLStateful
     */
    @Override
    public Map<String, Object> getState(PCLStateType stateType) {
        return mRawStateManager.getState(stateType);
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        mRawStateManager.setState(state);
    }

    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
                           Map<String, String> options) throws IOException {

        // PJL is accepted only after a Universal Exit Language sequence or while already in PJL
        // mode.
        if (mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.AFTER_EXIT
                && mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.PJL) {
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
            mOut.write(COLON);
            mOut.write(toBytes(modifierValue));
        }
        // Each option becomes " key=value", or just " key" when its value is null, in the map's
        // iteration order.
        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                mOut.write(SPACE);
                mOut.write(toBytes(key));
                if (value != null) {
                    mOut.write(EQUALS);
                    mOut.write(toBytes(value));
                }
            }
        }
        mOut.write(LF);
        // The updater sees the command only after its bytes are written, so any mode change it
        // makes applies from the next call on.
        mRawStateManager.mUpdater.pjlCommand(command, words, commandModifier, modifierValue, options);
    }

    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        // In HP-GL/2 mode only ESC % ... A is accepted; a pending semicolon is written before it
        // to close the last HP-GL/2 command.
        if (mRawStateManager.mCurrentMode == PCLRawStateManager.PCLRawMode.HPGL) {
            if (!Objects.equals(group, "%") || termination != 'A') {
                throw new PCLRawException("PCL command not allowed in HP-GL/2 mode.");
            }
            if (mIsSemicolonRequiredToEndHPGL) {
                mOut.write(';');
                mIsSemicolonRequiredToEndHPGL = false;
            }
        } else if (mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.AFTER_EXIT
                && mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.PCL) {
            throw new PCLRawException(String.format("PCL command not allowed in %s mode.", mRawStateManager.mCurrentMode));
        }

        // Example: ("&l","1",'O') then ("&l","2",'A') writes ESC &l 1, holds 'O', then writes 'o'
        // (0x4F + 0x20), then 2 and holds 'A', which the closing call writes, giving ESC&l1o2A.
        if (!Objects.equals(group, mCurrentGroup)) {
            finishPCLEscapeSequence();
            mOut.write(ESC);
            mOut.write(toBytes(group));
            // A zero termination leaves no sequence open, so the next command always starts a new
            // escape sequence.
            if (termination != 0) {
                mCurrentGroup = group;
            } else {
                mCurrentGroup = null;
            }
        } else {
            // combined sequence: previous termination is written in lower case
            mOut.write(mFollowingTermination + 0x20);
        }
        if (value != null) {
            // The value is encoded with the PCL charset rather than the US-ASCII used for PJL text
            // and mnemonics.
            mOut.write(value.getBytes(PCLCharsets.EDIT_PCL_CHARSET));
        }
        mFollowingTermination = termination;
        // Data bytes follow the terminated command, so the sequence is closed before them; ESC %
        // commands and ESC &p...A are also closed at once instead of staying open for combination.
        if (data != null) {
            finishPCLEscapeSequence();
            mOut.write(data);
        } else if (Objects.equals(group, "%") || Objects.equals(group, "&p") && termination == 'A') {
            finishPCLEscapeSequence();
        }
        mRawStateManager.mUpdater.pclCommand(group, value, termination, data);
    }

    @Override
    public void pclRawText(byte[] data) throws IOException {
        if (mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.AFTER_EXIT
                && mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.PCL) {
            throw new PCLRawException(String.format("Raw text not allowed in %s mode.", mRawStateManager.mCurrentMode));
        }
        // Closing the open sequence first keeps the text from landing between its parameters and
        // its termination.
        finishPCLEscapeSequence();
        mOut.write(data);
        mRawStateManager.mUpdater.pclRawText(data);
    }

    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        if (mRawStateManager.mCurrentMode != PCLRawStateManager.PCLRawMode.HPGL) {
            throw new PCLRawException(String.format("HP-GL/2 command not allowed in %s mode.", mRawStateManager.mCurrentMode));
        }
        finishPCLEscapeSequence();
        mOut.write(toBytes(mnemonic));
        // The semicolon stays pending until the next HP-GL/2 command or ESC % ... A, unless a
        // parameter writer below writes it and clears the flag.
        mIsSemicolonRequiredToEndHPGL = true;
        switch (mnemonic) {
            case "DT":
            case "SM":
                writeHPGLParametersWithCharacterParameter(parameters);
                break;
            case "LB":
                writeHPGLParameterLabel(parameters);
                break;
            case "CO":
            case "MG":
                writeHPGLParameterAsQuotedString(parameters);
                break;
            case "PE":
                writeHPGLParametersPolylineEncoded(parameters);
                break;
            default:
                writeHPGLParametersRaw(parameters);
                break;
        }
        mRawStateManager.mUpdater.hpglCommand(mnemonic, parameters);
    }

    /**
     * PE parameters are always followed by an explicit semicolon.
     */
    private void writeHPGLParametersPolylineEncoded(List<byte[]> parameters) throws IOException {
        writeHPGLParametersRaw(parameters);
        mOut.write(';');
        mIsSemicolonRequiredToEndHPGL = false;
    }

    /**
     * With no parameters the semicolon is written at once; with parameters it stays pending.
     */
    private void writeHPGLParametersWithCharacterParameter(List<byte[]> parameters) throws IOException {
        writeHPGLParametersRaw(parameters);
        if (parameters.isEmpty()) {
            mOut.write(';');
            mIsSemicolonRequiredToEndHPGL = false;
        }
    }

    /**
     * Joins parameters with commas in list order; an empty list writes nothing.
     */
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
        byte[] parameter = parameters.get(0);
        // When the DT setting says the label carries its own terminator, its last byte is excluded
        // from the check; for an empty label this gives -1, the loop is skipped and the check
        // below throws.
        int labelLengthWithoutTerminator = parameter.length - (mRawStateManager.mIsIncludeLabelTerminator ? 1 : 0);
        for (int i = 0; i < labelLengthWithoutTerminator; i++) {
            if ((parameter[i] & 0xFF) == mRawStateManager.mLabelTerminator) {
                throw new PCLRawException(String.format("Label must not contain terminator %s: %s",
                        FormatUtil.formatByte(mRawStateManager.mLabelTerminator), FormatUtil.formatAsASCII(parameter)));
            }
        }
        mOut.write(parameter);
        // Example with terminator T: if the label must include it, "ABT" is written as is;
        // otherwise "AB" is written followed by T.
        if (mRawStateManager.mIsIncludeLabelTerminator) {
            if (parameter.length == 0 || (parameter[parameter.length - 1] & 0xFF) != mRawStateManager.mLabelTerminator) {
                throw new PCLRawException(String.format("Label must end with terminator %s according to current DT setting.",
                        FormatUtil.formatByte(mRawStateManager.mLabelTerminator)));
            }
        } else {
            mOut.write(mRawStateManager.mLabelTerminator);
        }
    }

    /**
     * Used for CO and MG: the single parameter is wrapped in quotes with inner quotes doubled, so
     * a"b becomes "a""b".
     */
    private void writeHPGLParameterAsQuotedString(List<byte[]> parameters) throws IOException {
        if (parameters.size() != 1) {
            throw new PCLRawException(String.format("Expected only one parameter but %s found.", parameters.size()));
        }
        byte[] parameter = parameters.get(0);
        mOut.write(QUOTES);
        for (int i = 0; i < parameter.length; i++) {
            if (parameter[i] == QUOTES) {
                // escape quotes by doubling them
                mOut.write(QUOTES);
            }
            mOut.write(parameter[i] & 0xFF);
        }
        mOut.write(QUOTES);
    }

    @Override

    public void rawBytes(byte[] data) throws IOException {
        // Raw bytes skip the mode check and are not passed to the updater, so the tracked mode is
        // unchanged.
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
        // Writes any held termination so the last escape sequence is complete before the updater
        // sees end of input.
        finishPCLEscapeSequence();
        mRawStateManager.mUpdater.eof();
    }

    /**
     * Writes the held termination as received and resets both fields, so a second call writes
     * nothing.
     */
    private void finishPCLEscapeSequence() throws IOException {
        if (mCurrentGroup != null) {
            mOut.write(mFollowingTermination);
            mCurrentGroup = null;
            mFollowingTermination = 0;
        }
    }

    /**
     * Characters outside US-ASCII are replaced by String.getBytes with the charset's replacement
     * byte.
     */
    private static byte[] toBytes(String string) {
        return string.getBytes(StandardCharsets.US_ASCII);
    }
}
