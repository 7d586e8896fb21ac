/*
 * Writes one indented line for each PTOCA control sequence reported to the handler, labelled with
 * the sequence's short mnemonic (SIM, AMI, TRN and so on) and its long name. Each method writes
 * the inherited mIndent, then one formatted line ending in a newline. No state is kept, so the
 * output order is the call order. Byte payloads (transparent data, repeat strings, no-ops, free
 * text and the overstrike character) go through the inherited dumpBytesAsText. Local IDs, bypass
 * values and precisions are shown as hex, and a failing Writer surfaces as IOException.
 */
package de.dorrevia.mtext.afpbox.tools.dump;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAAdjustmentDirection;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCATemporaryBaselineMoveDirection;

import java.io.IOException;
import java.io.Writer;

/**
 * This implementation of {@link PTOCAHandler} simply generates a human-readable dump of all PTOCA data it handles.
 */
public final class DumpPTOCAHandler extends AbstractDumpHandler implements PTOCAHandler
{
    public DumpPTOCAHandler(Writer writer, String indent)
    {
        // The writer and indent go straight to AbstractDumpHandler, which supplies mWriter and
        // mIndent to every method.
        super(writer, indent);
    }

    @Override
    public void setInlineMargin(Integer displacement) throws IOException
    {
        mWriter.write(mIndent);
        // displacement is an Integer, and %s prints 'null' when null is passed.
        mWriter.write(String.format("SIM (set inline margin): %s\n", displacement));
    }

    @Override
    public void setIntercharacterAdjustment(Integer adjustment, PTOCAAdjustmentDirection direction) throws IOException
    {
        mWriter.write(mIndent);
        // adjustment and direction may each be null, and each then prints as 'null'.
        mWriter.write(String.format("SIA (set intercharacter adjustment): %s, direction=%s\n", adjustment, direction));
    }

    @Override
    public void setVariableSpaceCharacterIncrement(Integer increment) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("SVI (set variable space character increment): %s\n", increment));
    }

    @Override
    public void absoluteMoveInline(int displacement) throws IOException
    {
        mWriter.write(mIndent);
        // Absolute and relative moves take primitive ints, so unlike SIM, SVI and SBI they always
        // print a number.
        mWriter.write(String.format("AMI (absolute move inline): %s\n", displacement));
    }

    @Override
    public void relativeMoveInline(int increment) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("RMI (relative move inline): %s\n", increment));
    }

    @Override
    public void setBaselineIncrement(Integer increment) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("SBI (set baseline increment): %s\n", increment));
    }

    @Override
    public void absoluteMoveBaseline(int displacement) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("AMB (absolute move baseline): %s\n", displacement));
    }

    @Override
    public void relativeMoveBaseline(int increment) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("RMB (relative move baseline): %s\n", increment));
    }

    @Override
    public void beginLine() throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write("BLN (begin line)\n");
    }

    @Override
    public void setTextOrientation(AFPRotation rotationInline, AFPRotation rotationBaseline) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("STO (set text orientation): inline=%s, baseline=%s\n", rotationInline, rotationBaseline));
    }

    @Override
    public void transparentData(byte[] text) throws IOException
    {
        mWriter.write(mIndent);
        // The payload is rendered by dumpBytesAsText, the same rendering that RPS, NOP, OVS and
        // free text use.
        mWriter.write(String.format("TRN (transparent data): %s\n", dumpBytesAsText(text)));
    }

    @Override
    public void repeatString(int repeatLength, byte[] text) throws IOException
    {
        mWriter.write(mIndent);
        // repeatLength is printed beside the given bytes, and the repetition itself is not
        // expanded in the dump.
        mWriter.write(String.format("RPS (repeat string): repeatLength=%s, %s\n", repeatLength, dumpBytesAsText(text)));
    }

    @Override
    public void noOperation(byte[] data) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("NOP (no operation): %s\n", dumpBytesAsText(data)));
    }

    @Override
    public void drawIAxisRule(int length, Double width) throws IOException
    {
        mWriter.write(mIndent);
        // width is a nullable Double and prints either 'null' or Double's toString, such as 1.5.
        // length is a primitive int and is always a number.
        mWriter.write(String.format("DIR (draw I-axis rule): length=%s, width=%s\n", length, width));
    }

    @Override
    public void drawBAxisRule(int length, Double width) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("DBR (draw B-axis rule): length=%s, width=%s\n", length, width));
    }

    @Override
    public void setTextColor(AFPColor foregroundColor, Integer precision) throws IOException
    {
        mWriter.write(mIndent);
        // precision is formatted as hex only when it is non-null, so 1 prints X'01'. A null
        // precision reaches the outer %s and prints 'null'.
        mWriter.write(String.format("STC (set text color): %s, precision=%s\n", foregroundColor, precision != null ? String.format("X'%02x'",
                precision) : null));
    }

    @Override
    public void setExtendedTextColor(AFPProcessColor color) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("SEC (set extended text color): %s\n", color));
    }

    @Override
    public void setCodedFontLocal(Integer lid) throws IOException
    {
        mWriter.write(mIndent);
        // Unlike BSU and ESU, this nullable lid goes through FormatUtil.formatHex2Digit rather
        // than an inline %02x.
        mWriter.write(String.format("SCFL (set coded font local): %s\n", FormatUtil.formatHex2Digit(lid)));
    }

    @Override
    public void beginSuppression(int lid) throws IOException
    {
        mWriter.write(mIndent);
        // lid is a primitive int shown with at least two hex digits, so 5 prints X'05'.
        mWriter.write(String.format("BSU (begin suppression): X'%02x'\n", lid));
    }

    @Override
    public void endSuppression(int lid) throws IOException
    {
        mWriter.write(mIndent);
        mWriter.write(String.format("ESU (end suppression): X'%02x'\n", lid));
    }

    @Override
    public void overstrike(int bypass, int overstrikeCharacter) throws IOException
    {
        mWriter.write(mIndent);
        // The cast keeps only the low 8 bits, so 0x1C1 becomes 0xC1. Wrapping that byte in a
        // one-element array lets it go through dumpBytesAsText and render like the text payloads.
        mWriter.write(String.format("OVS (overstrike): bypass=X'%02x', overstrikeCharacter=%s\n", bypass, dumpBytesAsText(new byte[] {
                (byte) overstrikeCharacter
        })));
    }

    @Override
    public void underscore(int bypass) throws IOException
    {
        mWriter.write(mIndent);
        // bypass prints as hex with at least two digits, so 3 prints X'03'.
        mWriter.write(String.format("USC (underscore): bypass=X'%02x'\n", bypass));
    }

    @Override
    public void temporaryBaselineMove(PTOCATemporaryBaselineMoveDirection direction, Integer precision, Integer increment) throws IOException
    {
        mWriter.write(mIndent);
        // precision is nullable and goes through FormatUtil.formatHex2Digit, as in SCFL. increment
        // prints through %s, which gives 'null' when increment is null.
        mWriter.write(String.format("TBM (temporary baseline move): direction=%s, precision=%s, increment=%s\n", direction, FormatUtil
                .formatHex2Digit(precision), increment));
    }

    @Override
    public void freeText(byte[] text) throws IOException
    {
        mWriter.write(mIndent);
        // Free text has no mnemonic in its label, but its bytes get the same dumpBytesAsText
        // rendering as the other payloads.
        mWriter.write(String.format("Free text: %s\n", dumpBytesAsText(text)));
    }
}
