/*
 * Receives the raw parser's callbacks and writes one readable line per PJL, PCL or HP-GL/2
 * command, plus raw text, raw bytes, universal exit language and end of file, to the shared
 * writer. A blank line is inserted only when the output switches between the PJL, PCL, HP-GL/2 and
 * other classes. Each PCL and HP-GL/2 command is also counted in a histogram, which
 * writeStatistics prints after parsing. Every PCL command passes through the soft font helper
 * twice: before it is printed, so a pending glyph is rendered above it, and after it is printed,
 * so font descriptors appear below their command.
 */
package de.dorrevia.mtext.pclbox.tools.dump;

import de.dorrevia.mtext.pclbox.internal.common.FormatUtil;
import de.dorrevia.mtext.pclbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.pclbox.internal.common.StringHistogram;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontDumpUtil;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLSoftFontManager;
import de.dorrevia.mtext.pclbox.raw.HPGLMnemonics;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PolylineEncodedParser;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Internal handler for collecting statistics and printing comments for the PCL commands.
 */
public final class PCLRawHandlerDump implements PCLRawHandler {

    /**
     * Output classes; a change between two of them is what triggers the separating blank line in
     * switchDumpClass.
     */
    private enum PCLDumpClass {
        PJL, PCL, HPGL, OTHER
    }


    /**
     * Limit passed to HexDataUtil.bytesToHex for PCL binary data and HP-GL/2 PE parameters; the
     * reported byte count always uses the full array length.
     */
    private static final int MAX_DUMP_SIZE = 32;

    /**
     * Target columns for fillToColumn: the PCL description in the dump, the PCL description in the
     * histogram key, and the HP-GL/2 mnemonic after its description.
     */
    private static final int PCL_DESCRIPTION_POSITION = 32;
    private static final int PCL_DESCRIPTION_POSITION_HISTOGRAM = 13;
    private static final int HPGL_COMMAND_POSITION = 48;

    private final Writer mWriter;

    /**
     * Null until the first output, so switchDumpClass writes no blank line before the very first
     * command.
     */
    private PCLDumpClass mDumpClass = null;

    /**
     * Keys are built from command text, so PCL commands differing only in their numeric value
     * share one entry.
     */
    private final StringHistogram mPCLCommandHistogram = new StringHistogram();
    private final StringHistogram mHPGLCommandHistogram = new StringHistogram();

    /**
     * Non-static inner class, so its output goes to the same mWriter and interleaves with the
     * command lines.
     */
    private final PCLDumpSoftFontsHandler mDumpSoftFontHelper = new PCLDumpSoftFontsHandler();


    /**
     * Standard constructor
     *
     * @param writer The writer to print the dump to.
     */
    public PCLRawHandlerDump(Writer writer) {
        mWriter = writer;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
            Map<String, String> options) throws IOException {
        switchDumpClass(PCLDumpClass.PJL);

        mWriter.write("@PJL");
        // Each null part is left out; modifierValue is written only after a non-null
        // commandModifier, separated by a colon.
        if (command != null) {
            mWriter.write(' ');
            mWriter.write(command);
        }
        if (words != null) {
            mWriter.write(' ');
            mWriter.write(words);
        }
        if (commandModifier != null) {
            mWriter.write(' ');
            mWriter.write(commandModifier);
            mWriter.write(':');
            mWriter.write(modifierValue);
        }
        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                mWriter.write(' ');
                mWriter.write(key);
                // Options with a null value are printed as a bare key without '='.
                if (value != null) {
                    mWriter.write('=');
                    mWriter.write(value);
                }
            }
        }

        mWriter.write("\n");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        // Soft font state is updated in two steps around the printing, first flushing any glyph
        // that this command ends.
        switchDumpClass(PCLDumpClass.PCL);

        // Handle the soft font before the actual printing to get the required information
        mDumpSoftFontHelper.beforePCLCommand(group, value, termination, data);

        PCLCommandName command = PCLCommandName.fromRaw(group, termination);
        String description = command.mDescription;
        addPCLCommandToHistogram(group, value, termination, description);

        // For group "&l", value "1" and termination 'O' this builds "[ <ESC> &l 1 O ]"; a
        // termination of 0 means none and is omitted.
        StringBuilder stringBuilder = new StringBuilder("[ <ESC> ");
        stringBuilder.append(group);
        if (value != null) {
            stringBuilder.append(' ');
            stringBuilder.append(value);
        }
        if (termination != 0) {
            stringBuilder.append(' ');
            stringBuilder.append(termination);
        }
        stringBuilder.append(" ]");

        if (description != null) {
            stringBuilder.append(" ");
            // Pads with dots up to column 32 so the descriptions line up.
            fillToColumn(stringBuilder, PCL_DESCRIPTION_POSITION, '.');
            stringBuilder.append("(");
            stringBuilder.append(description);
            stringBuilder.append(")");
        }
        // Binary payload goes on its own indented line after the command.
        if (data != null) {
            stringBuilder.append("\n");
            String binarayData =
                    String.format("    %s byte(s) of binary data: [%s]", data.length, HexDataUtil.bytesToHex(data,
                            MAX_DUMP_SIZE));
            stringBuilder.append(binarayData);
        }
        stringBuilder.append("\n");

        mWriter.write(stringBuilder.toString());

        // Handle remaining parts of soft fonts
        mDumpSoftFontHelper.afterPCLCommand(group, value, termination, data);
    }


    /**
     * Builds the histogram key: the numeric value is replaced by '#', so "&l 1 O" and "&l 26 O"
     * are counted under the same key.
     */
    private void addPCLCommandToHistogram(String group, String value, char termination, String description) {
        StringBuilder stringBuilder = new StringBuilder("<ESC> ");
        stringBuilder.append(group);
        if (value != null) {
            stringBuilder.append(' ');
            stringBuilder.append('#');   // Use generic placeholder for each number
        }
        if (termination != 0) {
            stringBuilder.append(' ');
            stringBuilder.append(termination);
        }
        if (description != null) {
            stringBuilder.append(" ");
            // Spaces rather than dots here, with column 13 for the shorter histogram layout.
            fillToColumn(stringBuilder, PCL_DESCRIPTION_POSITION_HISTOGRAM, ' ');
            stringBuilder.append("(");
            stringBuilder.append(description);
            stringBuilder.append(")");
        }

        String commandAsString = stringBuilder.toString();
        mPCLCommandHistogram.add(commandAsString);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void pclRawText(byte[] data) throws IOException {
        // Raw text counts as the PCL class, so it is not separated from the PCL commands around it
        // by a blank line.
        switchDumpClass(PCLDumpClass.PCL);
        mWriter.write(FormatUtil.formatAsASCII(data));
        mWriter.write("\n");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        // Add to histogram
        addHPGLCommandToHistogram(mnemonic);

        // Dump to output
        switchDumpClass(PCLDumpClass.HPGL);

        // The line starts with the mnemonic's description, then a dot leader up to column 48, then
        // the mnemonic and its parameters.
        StringBuilder stringBuilder = new StringBuilder("HP-GL/2:");

        // Handle special polyline encoding sub parser
        DumpPolylineEncodedHandler polylineEncodedHandler = new DumpPolylineEncodedHandler();

        String mnemonicDescription = HPGLMnemonics.getDescription(mnemonic);
        if (mnemonicDescription != null) {
            stringBuilder.append(" (");
            stringBuilder.append(mnemonicDescription);
            stringBuilder.append(")");
        }
        fillToColumn(stringBuilder, HPGL_COMMAND_POSITION, '.');
        stringBuilder.append(mnemonic);
        String separator = " ";
        // The first parameter is preceded by a space and each later one by ", ", giving e.g. "PA
        // 10, 20;".
        for (byte[] parameter : parameters) {
            stringBuilder.append(separator);
            // PE parameters are binary: they are shown as hex and decoded at once, and the decoded
            // events collect in the one handler shared by all parameters of this command.
            if (Objects.equals(mnemonic, "PE")) {
                stringBuilder.append("[");
                stringBuilder.append(HexDataUtil.bytesToHex(parameter, MAX_DUMP_SIZE));
                stringBuilder.append("]");

                // Process binary data immediately
                PolylineEncodedParser polylineEncodedParser =
                        new PolylineEncodedParser(parameter, polylineEncodedHandler);
                polylineEncodedParser.parseAll();
            } else {
                String parameterAsAskii = FormatUtil.formatAsASCII(parameter);
                stringBuilder.append(parameterAsAskii);
            }
            separator = ", ";
        }
        stringBuilder.append(';');
        stringBuilder.append('\n');

        mWriter.write(stringBuilder.toString());
        // Decoded PE lines follow the command line; for any other mnemonic the handler stays empty
        // and nothing extra is written.
        mWriter.write(polylineEncodedHandler.getResult());
    }


    /**
     * Unlike PCL keys, the HP-GL/2 key has no parameters, only the mnemonic and its description if
     * one is known.
     */
    private void addHPGLCommandToHistogram(String mnemonic) {
        String key;
        String description = HPGLMnemonics.getDescription(mnemonic);
        if (description != null) {
            key = mnemonic + " (" + description + ")";
        } else {
            key = mnemonic;
        }

        mHPGLCommandHistogram.add(key);
    }


    /**
     * Pads to the column with at least one space on each side of the fill: at length 20 and column
     * 32 it adds a space, 10 fill characters and a space, ending at length 32. If the text already
     * reaches the column, nothing is added and nothing is cut.
     */
    private static void fillToColumn(StringBuilder stringBuilder, int column, char character) {
        if (stringBuilder.length() < column) {
            stringBuilder.append(' ');
        }
        while (stringBuilder.length() < column - 1) {
            stringBuilder.append(character);
        }
        if (stringBuilder.length() < column) {
            stringBuilder.append(' ');
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void universalExitLanguage() throws IOException {
        // The universal exit language is also passed to the soft font manager so its state follows
        // the language switch.
        switchDumpClass(PCLDumpClass.OTHER);
        mWriter.write("<ESC> % -12345 X (Universal exit language)\n");

        mDumpSoftFontHelper.universalExitLanguage();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void rawBytes(byte[] data) throws IOException {
        switchDumpClass(PCLDumpClass.OTHER);
        mWriter.write(FormatUtil.formatAsASCII(data));
        mWriter.write("\n");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void eof() throws IOException {
        // A pending glyph is rendered at end of input; a failure is written as an error message
        // instead of propagating, so the "<EOF>" line is still written.
        try {
            mDumpSoftFontHelper.flush();
        } catch (IOException e) {
            mDumpSoftFontHelper.reportError();
        }
        switchDumpClass(PCLDumpClass.OTHER);
        mWriter.write("<EOF>\n");
    }


    /**
     * Writes out statistical information
     *
     * @throws IOException Thrown on IO errors.
     */
    public void writeStatistics() throws IOException {
        // Empty histograms are skipped, so a stream without HP-GL/2 prints no HP-GL/2 section.
        if (!mPCLCommandHistogram.isEmpty()) {
            mWriter.write("\n");
            mWriter.write("Used PCL commands:\n");
            mWriter.write("=================\n");
            mWriter.write(mPCLCommandHistogram.toString());
        }

        if (!mHPGLCommandHistogram.isEmpty()) {
            mWriter.write("\n");
            mWriter.write("Used HP-GL/2 commands:\n");
            mWriter.write("=====================\n");
            mWriter.write(mHPGLCommandHistogram.toString());
        }
    }


    /**
     * The newline is written only on an actual change of class and never before the first output.
     */
    private void switchDumpClass(PCLDumpClass newCommandType) throws IOException {
        if (newCommandType != mDumpClass) {
            if (mDumpClass != null) {
                mWriter.write('\n');
            }

            mDumpClass = newCommandType;
        }
    }


    /**
     * Collects the events decoded from PE parameters as indented lines, which hpglCommand writes
     * out after the command line.
     */
    private static class DumpPolylineEncodedHandler implements PolylineEncodedParser.PolylineEncodedHandler {

        /**
         * Eight spaces, so decoded events sit below the unindented command line and deeper than
         * the four-space binary data lines.
         */
        private static final String INDENT = "        ";

        private final StringBuilder stringBuilder = new StringBuilder();


        public String getResult() {
            return stringBuilder.toString();
        }


        @Override
        public void selectPen(int penNumber) throws IOException {
            stringBuilder.append(INDENT);
            stringBuilder.append("Select pen: ");
            stringBuilder.append(penNumber);
            stringBuilder.append("\n");
        }


        @Override
        public void nextMovePenUp() throws IOException {
            stringBuilder.append(INDENT);
            stringBuilder.append("Next move pen up");
            stringBuilder.append("\n");
        }


        @Override
        public void fractionalData(int numFractionalBits) throws IOException {
            stringBuilder.append(INDENT);
            stringBuilder.append("Fractional data: ");
            stringBuilder.append(numFractionalBits);
            stringBuilder.append(" bits");
            stringBuilder.append("\n");
        }


        @Override
        public void nextCoordsAbsolute() throws IOException {
            stringBuilder.append(INDENT);
            stringBuilder.append("Next coords absolute");
            stringBuilder.append("\n");
        }


        @Override
        public void sevenBitMode() throws IOException {
            stringBuilder.append(INDENT);
            stringBuilder.append("7-bit mode");
            stringBuilder.append("\n");
        }


        @Override
        public void coords(double x, double y) throws IOException {
            stringBuilder.append(INDENT);
            stringBuilder.append("Coords: [");
            stringBuilder.append(x);
            stringBuilder.append(", ");
            stringBuilder.append(y);
            stringBuilder.append("]\n");
        }
    }


    /**
     * Drives a PCLSoftFontManager with the same command stream, to print font descriptors and
     * render each completed glyph as ASCII art.
     */
    private final class PCLDumpSoftFontsHandler {

        private final PCLSoftFontManager mSoftFontManager = new PCLSoftFontManager();
        /**
         * True once character descriptor data has been received and its glyph not yet rendered;
         * flush clears it.
         */
        private boolean mIsDirty = false;


        public void beforePCLCommand(String group, String value, char termination, byte[] data) throws IOException {
            // First output remaining data from glyphs
            try {
                // Any command other than character descriptor data ends the current glyph, so
                // consecutive data chunks keep accumulating before rendering.
                PCLCommandName command = PCLCommandName.fromRaw(group, termination);
                if (command != PCLCommandName.CHARACTER_DESCRIPTOR_DATA) {
                    // Glyph data is closed due to other command -> output render
                    flush();
                }
            } catch (IOException e) {
                // Parse errors are written inline and not rethrown, so the dump goes on; only the
                // writer's own IOException can still escape.
                reportError();
            }

        }


        public void afterPCLCommand(String group, String value, char termination, byte[] data) throws IOException {
            try {
                PCLCommandName command = PCLCommandName.fromRaw(group, termination);
                // Every PCL command is fed to the manager so it tracks the current font, font ID
                // and codepoint used below and in reportError.
                mSoftFontManager.mPartialRawHandler.pclCommand(command, value, data);

                switch (command) {
                // The descriptor is read from the current font after the manager has processed
                // this command.
                case FONT_DESCRIPTOR:
                    mWriter.write("\n");
                    mWriter.write(mSoftFontManager.getCurrentFont().getFontDescriptor().toString());
                    mWriter.write("\n\n");
                    break;

                case CHARACTER_DESCRIPTOR_DATA:
                    // Rendering is deferred to flush, as the glyph may still receive further data.
                    mIsDirty = true;
                    break;

                default:
                    break;
                }
            } catch (IOException e) {
                reportError();
            }
        }


        public void universalExitLanguage() throws IOException {
            mSoftFontManager.mPartialRawHandler.universalExitLanguage();
        }


        private void reportError() throws IOException {
            // Names the font ID and codepoint the manager was working on when parsing failed.
            mWriter.write(String.format("\nError parsing character data: fontID=%s, codepoint=%s\n\n",
                    mSoftFontManager.getCurrentFontID(), mSoftFontManager.getCurrentCodepoint()));
        }


        public void flush() throws IOException {
            if (!mIsDirty) {
                return;
            }

            // Cleared before rendering, so a failure during rendering does not make later flushes
            // try the same glyph again.
            mIsDirty = false;

            PCLFont currentFont = mSoftFontManager.getCurrentFont();
            // Without a current font nothing is rendered, but the dirty flag is still cleared.
            if (currentFont != null) {
                int currentCodepoint = mSoftFontManager.getCurrentCodepoint();
                mWriter.write("\n");
                mWriter.write(PCLFontDumpUtil.glyphToASCIIArt(currentFont, currentCodepoint));
                mWriter.write("\n");
            }

        }
    }

}
