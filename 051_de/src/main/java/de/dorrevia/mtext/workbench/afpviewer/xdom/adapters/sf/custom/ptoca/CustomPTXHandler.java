/*
 * Turns each control sequence that a PTOCA parser reports through PTOCAHandler into one recorded
 * entry, tagged with a PTOCACommand and its parameters as formatted strings. Entries build up in
 * the inherited EntryHandler store, and callers read them with getData() once parsing is done.
 * Most methods pass null as the byte argument. Only transparentData, repeatString, noOperation and
 * freeText hand their raw bytes on, and freeText is the only one that records no command. The
 * charset given to the constructor is used only by decode, for the overstrike character.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAAdjustmentDirection;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCATemporaryBaselineMoveDirection;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryHandler;

import java.io.IOException;
import java.nio.charset.Charset;

public class CustomPTXHandler extends EntryHandler<PTOCACommand> implements PTOCAHandler {
    /**
     * Charset from the caller, used by decode to turn raw bytes into display text; it is fixed for
     * the handler's lifetime.
     */
    private final Charset mCharset;

    public CustomPTXHandler(Charset charset) {
        mCharset = charset;
    }
    
    /**
     * Decodes the whole array with the handler's charset, so the same bytes can show differently
     * depending on the charset the caller chose.
     */
    public String decode(byte[] data) {
        return new String(data, mCharset);
    }

    @Override
    public void setInlineMargin(Integer displacement) throws IOException {
        // No raw bytes are kept for this sequence, since its only parameter is the displacement,
        // shown through format.
        add(PTOCACommand.SIM, null, format("%s", displacement));
    }

    @Override
    public void setIntercharacterAdjustment(Integer adjustment, PTOCAAdjustmentDirection direction)
                    throws IOException {
        // The direction is a second formatted parameter after the bare adjustment value, so the
        // entry shows two values.
        add(PTOCACommand.SIA, null, format("%s", adjustment), format("direction=%s", direction));
    }

    @Override
    public void setVariableSpaceCharacterIncrement(Integer increment) throws IOException {
        add(PTOCACommand.SVI, null, format("%s", increment));
    }

    @Override
    public void absoluteMoveInline(int displacement) throws IOException {
        add(PTOCACommand.AMI, null, format("%s", displacement));
    }

    @Override
    public void relativeMoveInline(int increment) throws IOException {
        add(PTOCACommand.RMI, null, format("%s", increment));
    }

    @Override
    public void setBaselineIncrement(Integer increment) throws IOException {
        add(PTOCACommand.SBI, null, format("%s", increment));
    }

    @Override
    public void absoluteMoveBaseline(int displacement) throws IOException {
        add(PTOCACommand.AMB, null, format("%s", displacement));
    }

    @Override
    public void relativeMoveBaseline(int increment) throws IOException {
        add(PTOCACommand.RMB, null, format("%s", increment));
    }

    @Override
    public void beginLine() throws IOException {
        add(PTOCACommand.BLN, null);
    }

    @Override
    public void setTextOrientation(AFPRotation rotationInline, AFPRotation rotationBaseline) throws IOException {
        add(PTOCACommand.STO, null, format("inline=%s", rotationInline),
                        format("baseline=%s", rotationBaseline));
    }

    @Override
    public void transparentData(byte[] text) throws IOException {
        add(PTOCACommand.TRN, text);
    }

    @Override
    public void repeatString(int repeatLength, byte[] text) throws IOException {
        add(PTOCACommand.RPS, text, format("repeatLength=%s", repeatLength));
    }

    @Override
    public void noOperation(byte[] data) throws IOException {
        add(PTOCACommand.NOP, data);
    }

    @Override
    public void drawIAxisRule(int length, Double width) throws IOException {
        add(PTOCACommand.DIR, null, format("length=%s", length), format("width=%s", width));
    }

    @Override
    public void drawBAxisRule(int length, Double width) throws IOException {
        add(PTOCACommand.DBR, null, format("length=%s", length), format("width=%s", width));
    }

    @Override
    public void setTextColor(AFPColor foregroundColor, Integer precision) throws IOException {
        // A non-null precision is shown as two lowercase hex digits, so 1 becomes X'01' and 255
        // becomes X'ff'. A null precision is passed on as null instead of a hex string.
        add(PTOCACommand.STC, null, format("%s", foregroundColor),
                        format("precision=%s", precision != null ? String.format("X'%02x'", precision) : null));
    }

    @Override
    public void setExtendedTextColor(AFPProcessColor color) throws IOException {
        add(PTOCACommand.SEC, null, format("%s", color));
    }

    @Override
    public void setCodedFontLocal(Integer lid) throws IOException {
        // The local ID goes through FormatUtil.formatHex2Digit, unlike beginSuppression and
        // endSuppression, which format their ID inline with %02x.
        add(PTOCACommand.SCFL, null, format("%s", FormatUtil.formatHex2Digit(lid)));
    }

    @Override
    public void beginSuppression(int lid) throws IOException {
        // Formatted with %02x, so an ID of 5 shows as X'05'.
        add(PTOCACommand.BSU, null, format("X'%02x'", lid));
    }

    @Override
    public void endSuppression(int lid) throws IOException {
        add(PTOCACommand.ESU, null, format("X'%02x'", lid));
    }
    
    @Override
    public void overstrike(int bypass, int overstrikeCharacter) throws IOException {
        // The overstrike character is cast to a byte, which keeps only its low 8 bits, and is
        // decoded as a one-byte string in the handler's charset. The bypass flags show as
        // two-digit hex.
        add(PTOCACommand.OVS, null, format("bypass=X'%02x'", bypass),
                        format("overstrikeCharacter=%s", decode(new byte[] { (byte) overstrikeCharacter })));
    }
    
    @Override
    public void underscore(int bypass) throws IOException {
        add(PTOCACommand.USC, null, format("bypass=X'%02x'", bypass));
    }

    @Override
    public void temporaryBaselineMove(PTOCATemporaryBaselineMoveDirection direction, Integer precision,
                    Integer increment) throws IOException {
        // The three parameters are stored in the order direction, precision, increment.
        add(PTOCACommand.TBM, null, format("direction=%s", direction),
                        format("precision=%s", FormatUtil.formatHex2Digit(precision)), format("increment=%s", increment));
    }

    @Override
    public void freeText(byte[] text) throws IOException {
        // Text outside control sequences is stored with a null command, so the entry carries only
        // the bytes.
        add(null, text);
    }
}
