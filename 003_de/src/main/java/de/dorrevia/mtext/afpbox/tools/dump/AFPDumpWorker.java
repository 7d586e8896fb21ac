/*
 * Reads an AFP stream of structured fields and writes a readable, indented text dump of it to a
 * Writer. run gives an AFPProcessor a DumpSFHandler. Each field it gets either opens an object or
 * goes to a dumper. The begin of an object opens a nested handler with a deeper indent for the
 * whole object. Any other field goes to the first enabled Dumper that accepts its type ID. A
 * Dumper is driven in a fixed order: acceptsStructuredField, loadData, isSpaceNeeded, then the
 * header line, then dump. The flags word picks which dumpers exist, and two flags on the worker,
 * shared by all handlers, decide where blank lines go.
 */
package de.dorrevia.mtext.afpbox.tools.dump;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData;
import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeDataDescriptor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.afpbox.goca.GOCAParser;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageCellPosition;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageRasterData;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.afpbox.ioca.sf.ImagePictureData;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.sf.parsed.PageModificationControl;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeCategories;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldReader;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that does for example the following for each structured field:<br>
 * - print the structured field header of each structures field<br>
 * - print structured field data for recognized structured fields<br>
 */
public final class AFPDumpWorker {
    /**
     * Width limit used by writeNonEmptyLine: a line is broken at a ', ' separator once the indent,
     * the text so far and the next piece would exceed it. A single piece longer than this is still
     * written whole.
     */
    private static final int MAX_LINE_LENGTH = 120;

    /**
     * Flag for triplets.
     */
    public static final int FLAG_TRIPLETS = 0x01;
    /**
     * Flag for PTOCA.
     */
    public static final int FLAG_PTOCA = 0x02;
    /**
     * Flag for GOCA.
     */
    public static final int FLAG_GOCA = 0x04;
    /**
     * Flag for BCOCA.
     */
    public static final int FLAG_BCOCA = 0x08;
    /**
     * Flag for IOCA.
     */
    public static final int FLAG_IOCA = 0x10;
    /**
     * Flag for IM image.
     */
    public static final int FLAG_IM_IMAGES = 0x20;
    /**
     * Flag for FOCA.
     */
    public static final int FLAG_FOCA = 0x40;
    /**
     * Flag for mediums.
     */
    public static final int FLAG_MEDIUMS = 0x80;

    /**
     * All flags set.
     */
    public static final int FLAGS_ALL = FLAG_TRIPLETS
            | FLAG_PTOCA | FLAG_GOCA | FLAG_BCOCA | FLAG_IOCA | FLAG_IM_IMAGES |
            FLAG_FOCA | FLAG_MEDIUMS;

    /**
     * Prefix added per nesting level: a nested object's handler gets its parent's indent plus
     * this, so fields two objects deep start with '  |   | '.
     */
    private static final String INDENT_STRUCTURED_FIELD = "  | ";
    /**
     * Prefix for the first line of a parsed field's toString output; dumpToString puts the same
     * number of spaces, ten, before its later lines.
     */
    private static final String INDENT_DEFINITION = "        = ";
    /**
     * Prefix for token names and triplets, and the indent handed to the PTOCA, GOCA and IOCA
     * handlers on top of the handler's own indent.
     */
    private static final String INDENT_INNER = "    - ";
    /**
     * Extra step for content of a repeating group, so it sits four spaces deeper than the field's
     * own triplets.
     */
    private static final String INDENT_SPACE = "    ";
    /**
     * Base indent of a wrapped continuation line; makeIndentContinuationBasedOnLine adds one space
     * per leading blank of the line being wrapped.
     */
    private static final String INDENT_CONTINUATION = "        ";

    private InputStream mIn;
    private Writer mWriter;
    /**
     * Bit set of FLAG_* values that each DumpSFHandler reads when it is built to pick its dumpers.
     * For example, FLAG_PTOCA | FLAG_TRIPLETS = 0x03 gives a PTOCA dumper and a triplet dumper;
     * FLAGS_ALL is 0xFF.
     */
    private int mFlags;

    /**
     * True right after a blank line was written and cleared by writeNonEmptyLine; both blank-line
     * writers check it so a blank line is not doubled.
     */
    private boolean mEmptyLineJustWritten = false;
    /**
     * Set after a field's details or an object's footer to ask for a blank line before the next
     * field, and cleared when a blank line is written. Both flags live on the worker, not on a
     * handler, so nested handlers share them.
     */
    private boolean mNeedsEmptyLine = false;

    /**
     * Constructor.
     *
     * @param in     input stream
     * @param writer character output
     * @param flags  see FLAG_* constants
     */
    public AFPDumpWorker(
            final InputStream in, final Writer writer, final int flags) throws IOException {
        // Only stores the arguments; the reader, the processor and the dumpers are built later, in
        // run.
        this.mIn = in;
        this.mWriter = writer;
        this.mFlags = flags;
    }

    /**
     * Run the dump.
     */
    public void run() throws IOException {
        // The pipeline is built afresh on each call, so the handler, its dumpers and their parser
        // state start empty.
        StructuredFieldReader sfReader = new StructuredFieldReader(this.mIn, 1);
        AFPProcessor processor = new AFPProcessor(sfReader, new TripletContext());
        // The top handler has no indent and treats an object begin as the start of a nested
        // object.
        DumpSFHandler dumpSFHandler = new DumpSFHandler("", true);
        try {
            processor.processAll(dumpSFHandler);
        } catch (IOException e) {
            // The error text is written into the dump at the point reading stopped before the
            // exception is passed on.
            dumpSFHandler.onException(e);
            throw e;
        }
    }

    /**
     * Inner class responsible for dumping structured fields.
     * It makes use of the parsing capabilities of the AFP box.
     */
    private class DumpSFHandler implements AFPProcessor.StructuredFieldHandler {
        /**
         * Prefix of every line this handler writes, blank ones included; it grows by
         * INDENT_STRUCTURED_FIELD per nesting level.
         */
        private final String mIndent;
        /**
         * When false, an object begin is dumped as an ordinary field instead of opening another
         * nested handler; onStructuredField sets it to true after the first field.
         */
        private boolean mIsInitialBeginRead;
        /**
         * Dumpers in priority order; handleStructuredField uses only the first that accepts a
         * field.
         */
        private List<Dumper> mDumpers;
        /**
         * Segments of a font name map collected across fields until they can be parsed together;
         * FOCADumper fills and resets it.
         */
        private List<StructuredField> mFontNameMapStructuredFields = new ArrayList<>();

        private DumpSFHandler(
                final String indent, final boolean isInitialBeginRead) {
            this.mIndent = indent;
            this.mIsInitialBeginRead = isInitialBeginRead;

            this.mDumpers = new ArrayList<>();

            // The order of these checks is the dispatch priority.
            if ((mFlags & FLAG_PTOCA) != 0) {
                this.mDumpers.add(new PTOCADumper());
            }
            if ((mFlags & FLAG_GOCA) != 0) {
                this.mDumpers.add(new GOCADumper());
            }
            if ((mFlags & FLAG_BCOCA) != 0) {
                this.mDumpers.add(new BCOCADumper());
            }
            if ((mFlags & FLAG_IOCA) != 0) {
                this.mDumpers.add(new IOCADumper());
            }
            if ((mFlags & FLAG_IM_IMAGES) != 0) {
                this.mDumpers.add(new IMImageDumper());
            }
            if ((mFlags & FLAG_FOCA) != 0) {
                this.mDumpers.add(new FOCADumper());
            }
            if ((mFlags & FLAG_MEDIUMS) != 0) {
                this.mDumpers.add(new MediumInfoDumper());
            }
            // The triplet dumper accepts every type ID, so it comes last and handles only the
            // fields no dumper above took. When its flag is set, the header-only fallback in
            // handleStructuredField is never reached.
            if ((mFlags & FLAG_TRIPLETS) != 0) {
                this.mDumpers.add(new TripletDumper());
            }
        }

        @Override
        public void onStructuredField(
                int typeID, final AFPProcessor processor) throws IOException {

            // A blank line requested by the previous field or object is written before anything of
            // this field.
            this.writeEmptyLineIfNeeded();
            // type code 0xA8: begin of an object
            if (this.mIsInitialBeginRead && (SFTypeIDs.getTypeCode(typeID) == 168)) {
                // The whole object is handed to a nested handler through processObject.
                this.handleObject(typeID, processor);
            } else {
                this.handleStructuredField(processor);
            }

            // From the second field on, any object begin opens a nested handler. This only changes
            // anything for a nested handler, whose first field is its own object's begin.
            this.mIsInitialBeginRead = true;
        }

        /**
         * Frames an object: a blank line, a header naming the object's category, the object's
         * fields through a nested handler one indent level deeper, then a dashed footer.
         */
        private void handleObject(
                int typeID, final AFPProcessor processor) throws IOException {

            this.writeEmptyLine();
            this.writeNonEmptyLine(String.format("  o== Object: %s ==========================",
                    SFTypeCategories.toString(SFTypeIDs.getTypeCategory(typeID))));
            // isInitialBeginRead is false so the nested handler dumps the object's own begin field
            // as a field instead of nesting once more.
            processor.processObject(new DumpSFHandler(
                    this.mIndent + INDENT_STRUCTURED_FIELD, false));
            this.writeNonEmptyLine(String.format("   --------------------------"));
            // The request is kept on the worker, so the parent handler writes the blank line
            // before its next field.
            mNeedsEmptyLine = true;
        }

        /**
         * Gives a field to the first dumper that accepts its type ID and writes the header between
         * loading and dumping, so the parsed details appear right under the header. Fields no
         * dumper takes get only the header.
         */
        private void handleStructuredField(final AFPProcessor processor) throws IOException {
            StructuredField structuredField = processor.current();

            for (Dumper dumper : this.mDumpers) {
                if (dumper.acceptsStructuredField(structuredField.mTypeID)) {
                    // Parsing comes before the header so isSpaceNeeded can look at the result; if
                    // parsing throws, the field's header is not printed.
                    dumper.loadData(processor);
                    // A blank line before the header sets fields that carry details apart from
                    // plain header lines.
                    if (dumper.isSpaceNeeded()) {
                        writeEmptyLine();
                    }
                    // The header comes from StructuredField.toString and is wrapped like any other
                    // line.
                    this.writeNonEmptyLine(structuredField.toString());
                    dumper.dump();
                    // Only one dumper handles a field, even if later ones would accept it too.
                    return;
                }
            }
            // Reached only when no dumper took the field, which needs FLAG_TRIPLETS to be off.
            this.writeNonEmptyLine(structuredField.toString());
        }

        /**
         * Each line is wrapped on its own, so a multi-line toString result keeps its own line
         * breaks.
         */
        private void writeLines(final String[] lines) throws IOException {
            for (String line : lines) {
                this.writeNonEmptyLine(line);
            }
        }

        /**
         * Write a non-empty line (wrapping lines that are too long).
         *
         * @param line line
         */
        private void writeNonEmptyLine(final String line) throws IOException {
            // The continuation indent follows the line's leading blanks, so a wrapped part stays
            // to the right of where the line's text starts.
            String indentContinuation = makeIndentContinuationBasedOnLine(line);

            // Pieces are split on ', ' and joined back greedily; the first piece is always taken,
            // even when it alone is longer than MAX_LINE_LENGTH.
            String[] words = line.split(", ");
            StringBuilder sb = new StringBuilder(this.mIndent);
            boolean isFirst = true;
            for (String word : words) {
                // The width check counts the handler's indent, since sb starts with it.
                if (isFirst || (sb.length() + word.length() <= MAX_LINE_LENGTH)) {
                    if (!isFirst) {
                        sb.append(", ");
                    }
                    sb.append(word);
                } else {
                    // The ', ' separator stays at the end of the line just written, and the next
                    // line starts with the handler indent plus the continuation indent. For
                    // example, with no indent and no leading blanks, the piece that would cross
                    // the limit goes to a new line after eight spaces.
                    AFPDumpWorker.this.mWriter.write(sb.toString());
                    sb = new StringBuilder(", \n");
                    sb.append(this.mIndent);
                    sb.append(indentContinuation);
                    sb.append(word);
                }
                isFirst = false;
            }
            AFPDumpWorker.this.mWriter.write(sb.toString());

            // Every call ends with one newline and marks the last line as not blank.
            AFPDumpWorker.this.mWriter.write('\n');
            AFPDumpWorker.this.mEmptyLineJustWritten = false;
        }

        /**
         * Example: for '    - Token name', which has four leading spaces before '-', this returns
         * 8 + 4 = 12 spaces.
         */
        private String makeIndentContinuationBasedOnLine(final String line) {
            StringBuilder indentContinuationBuilder = new StringBuilder(INDENT_CONTINUATION);
            for (int i = 0;
                 i < line.length() && Character.isWhitespace(line.charAt(i));
                 i++) {
                indentContinuationBuilder.append(' ');
            }
            String indentContinuation = indentContinuationBuilder.toString();
            return indentContinuation;
        }

        /**
         * Writes a blank line only when one was asked for and the last line is not already blank.
         * If the last line was blank, the request stays until a blank line is written.
         */
        private void writeEmptyLineIfNeeded() throws IOException {
            if (!AFPDumpWorker.this.mEmptyLineJustWritten && AFPDumpWorker.this.mNeedsEmptyLine) {
                // A blank line inside a nested object still carries the indent, so the '|' bars of
                // the object run on unbroken.
                AFPDumpWorker.this.mWriter.write(this.mIndent);
                AFPDumpWorker.this.mWriter.write('\n');
                AFPDumpWorker.this.mEmptyLineJustWritten = true;
                AFPDumpWorker.this.mNeedsEmptyLine = false;
            }
        }

        /**
         * Writes whether or not a blank line was requested, and clears any pending request.
         */
        private void writeEmptyLine() throws IOException {
            if (!AFPDumpWorker.this.mEmptyLineJustWritten) {
                AFPDumpWorker.this.mWriter.write(this.mIndent);
                AFPDumpWorker.this.mWriter.write('\n');
                AFPDumpWorker.this.mEmptyLineJustWritten = true;
                AFPDumpWorker.this.mNeedsEmptyLine = false;
            }
        }

        /**
         * Puts blank lines around the exception text. Clearing the flag after the text is what
         * lets the second writeEmptyLine write.
         */
        public void onException(final Exception ex) throws IOException {
            this.writeEmptyLine();
            AFPDumpWorker.this.mWriter.write(ex.toString());
            AFPDumpWorker.this.mWriter.write('\n');
            AFPDumpWorker.this.mEmptyLineJustWritten = false;
            this.writeEmptyLine();
        }

        /**
         * Lets each dumper finish; the PTOCA, GOCA and IOCA dumpers run their parser's final check
         * here.
         */
        @Override
        public void close() throws IOException {
            for (Dumper dumper : this.mDumpers) {
                dumper.close();
            }
        }

        /**
         * Writes an object's toString output, the first line after firstLineIndent and the rest
         * after as many spaces so they line up. For example, with INDENT_DEFINITION the later
         * lines get ten spaces.
         */
        private void dumpToString(final Object object, final String firstLineIndent)
                throws IOException {
            char[] nextLinesIndentChars = firstLineIndent.toCharArray();
            Arrays.fill(nextLinesIndentChars, ' ');
            String nextLineIndent = new String(nextLinesIndentChars);

            // A null object writes nothing; dumpers leave it null when a FOCA field could not be
            // parsed or its control field was missing.
            if (object != null) {
                String[] lines = object.toString().split("\n");
                lines[0] = firstLineIndent + lines[0];
                for (int i = 1; i < lines.length; i++) {
                    lines[i] = nextLineIndent + lines[i];
                }
                this.writeLines(lines);
            }
            // Set even for null so the next field is set apart by a blank line.
            AFPDumpWorker.this.mNeedsEmptyLine = true;
        }

        /**
         * Catch-all dumper: parses a field's token names, triplets and repeating groups with
         * SFTripletUtil and lists them under the header.
         */
        private class TripletDumper extends Dumper {
            private ParsedTripletInfo mParsedTripletInfo;

            public TripletDumper() {
            }

            @Override
            public boolean acceptsStructuredField(final int typeID) {
                return true;
            }

            @Override
            public void loadData(final StructuredFieldAccessor structuredFieldAccessor)
                    throws IOException {

                this.mParsedTripletInfo = SFTripletUtil.readAndParse(structuredFieldAccessor);
            }

            @Override
            public boolean isSpaceNeeded() {
                // No blank line before a header that has nothing under it, so runs of plain fields
                // stay compact.
                if (this.mParsedTripletInfo.mTokenNames.isEmpty() &&
                        this.mParsedTripletInfo.mTriplets.isEmpty() &&
                        this.mParsedTripletInfo.mRepeatingGroups.isEmpty()) {
                    return false;
                }
                return true;
            }

            @Override
            public void dump() throws IOException {
                if (!this.mParsedTripletInfo.mTokenNames.isEmpty() ||
                        !this.mParsedTripletInfo.mTriplets.isEmpty() ||
                        !this.mParsedTripletInfo.mRepeatingGroups.isEmpty()) {
                    // The field's own token names and triplets print at the first inner level.
                    dumpRepeatingGroup(this.mParsedTripletInfo, INDENT_INNER);

                    // Each repeating group gets a 'Repeating group:' line with its content four
                    // spaces deeper.
                    for (ParsedRepeatingGroupInfo parsedRepeatingGroupInfo : this.mParsedTripletInfo.mRepeatingGroups) {
                        DumpSFHandler.this.writeNonEmptyLine(String.format(
                           "%sRepeating group:", INDENT_INNER));
                        dumpRepeatingGroup(parsedRepeatingGroupInfo, INDENT_SPACE + INDENT_INNER);
                    }
                    // Asks for a blank line after the listed items so the next header is set
                    // apart.
                    AFPDumpWorker.this.mNeedsEmptyLine = true;
                }
            }

            /**
             * Writes each token name in quotes, then each triplet's toString through dumpToString,
             * both at the given indent.
             */
            private void dumpRepeatingGroup(final ParsedRepeatingGroupInfo parsedRepeatingGroupInfo,
                    final String indent) throws IOException {

                for (String tokenName : parsedRepeatingGroupInfo.mTokenNames) {
                    DumpSFHandler.this.writeNonEmptyLine(String.format("%sToken name: '%s'",
                            indent, tokenName));
                }
                for (AbstractParsedTriplet triplet : parsedRepeatingGroupInfo.mTriplets) {
                    DumpSFHandler.this.dumpToString(triplet, indent);
                }
            }
        }

        /**
         * Dumps presentation text descriptors and data. The text of all PresentationTextData
         * fields is appended to one stream read by a single PTOCAParser, so data split over
         * several fields is parsed as one stream. The parser reports through DumpPTOCAHandler,
         * which writes to the same Writer one level deeper.
         */
        private class PTOCADumper extends Dumper {
            /**
             * Lives as long as the handler, so the data fields within one object share it; a
             * nested object's handler has its own.
             */
            private AppendableInputStream mDataIn = new AppendableInputStream();
            private DumpPTOCAHandler mDumpPTOCAHandler;
            private PTOCAParser mPTOCAParser;
            private AbstractParsedStructuredField mParsedStructuredField;

            public PTOCADumper() {
                this.mDumpPTOCAHandler = new DumpPTOCAHandler(
                        mWriter, mIndent + INDENT_INNER);
                this.mPTOCAParser = new PTOCAParser(mDataIn, this.mDumpPTOCAHandler);
                this.mParsedStructuredField = null;
            }

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13870747 ||
                        typeID == 13873563 ||
                        typeID == 13889179) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor) throws IOException {

                // Dispatch by the current field's type ID; each parsed class reads the field
                // through the accessor.
                StructuredField structuredField = structuredFieldAccessor.current();
                if (structuredField.mTypeID == 13873563) {
                    this.mParsedStructuredField = new PresentationTextDataDescriptorFormat2(structuredFieldAccessor);
                } else if (structuredField.mTypeID == 13870747) {
                    this.mParsedStructuredField = new PresentationTextDataDescriptorFormat1(structuredFieldAccessor);
                } else if (structuredField.mTypeID == 13889179) {
                    this.mParsedStructuredField = new PresentationTextData(structuredFieldAccessor);
                } else {
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                if (this.mParsedStructuredField != null) {
                    DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
                    // Format 2 descriptor content is parsed in one go with parseAll; a format 1
                    // descriptor is only printed.
                    if (this.mParsedStructuredField instanceof PresentationTextDataDescriptorFormat2) {
                        ((PresentationTextDataDescriptorFormat2) this.mParsedStructuredField).parseAll(
                                this.mDumpPTOCAHandler);
                    } else if (this.mParsedStructuredField instanceof PresentationTextData) {
                        this.mDataIn.append(((PresentationTextData) this.mParsedStructuredField).mPTOCAData);
                        // Parsing runs right after each append, so the handler's lines for this
                        // field follow its header.
                        this.mPTOCAParser.parseAvailable();
                    }
                }
                AFPDumpWorker.this.mNeedsEmptyLine = true;
            }

            @Override
            public void close() throws IOException {
                // The end check belongs in close because data keeps being appended up to the last
                // data field.
                this.mPTOCAParser.checkEOF();
            }
        }

        /**
         * Same scheme as PTOCADumper for graphics: the descriptor is only printed, each
         * GraphicsData field's bytes go into one stream read by a GOCAParser, and close runs
         * checkFinished.
         */
        private class GOCADumper extends Dumper {
            private AbstractParsedStructuredField mParsedStructuredField = null;
            private AppendableInputStream mDataIn = new AppendableInputStream();
            private DumpGOCAHandler mDumpGOCAHandler;
            private GOCAParser mGOCAParser;

            public GOCADumper() {
                this.mDumpGOCAHandler = new DumpGOCAHandler(
                        mWriter, mIndent + INDENT_INNER);
                this.mGOCAParser = new GOCAParser(mDataIn, this.mDumpGOCAHandler);
            }

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13870779 ||
                        typeID == 13889211) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor) throws IOException {

                StructuredField structuredField = structuredFieldAccessor.current();
                if (structuredField.mTypeID == 13870779) {
                    this.mParsedStructuredField = new GraphicsDataDescriptor(structuredFieldAccessor);
                } else if (structuredField.mTypeID == 13889211) {
                    this.mParsedStructuredField = new GraphicsData(structuredFieldAccessor);
                } else {
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                if (this.mParsedStructuredField != null) {
                    DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
                    if (this.mParsedStructuredField instanceof GraphicsData) {
                        this.mDataIn.append(((GraphicsData) this.mParsedStructuredField)
                             .mGOCAData);
                        this.mGOCAParser.parseAvailable();
                    }
                }
                AFPDumpWorker.this.mNeedsEmptyLine = true;
            }

            @Override
            public void close() throws IOException {
                this.mGOCAParser.checkFinished();
            }
        }

        /**
         * Prints bar code descriptors and data through their toString only; no parser is fed and
         * close keeps the no-op default.
         */
        private class BCOCADumper extends Dumper {
            private AbstractParsedStructuredField mParsedStructuredField = null;

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13870827 ||
                        typeID == 13889259) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor)
                    throws IOException {

                StructuredField structuredField = structuredFieldAccessor.current();
                if (structuredField.mTypeID == 13870827) {
                    this.mParsedStructuredField = new BarCodeDataDescriptor(structuredFieldAccessor);
                } else if (structuredField.mTypeID == 13889259) {
                    this.mParsedStructuredField = new BarCodeData(structuredFieldAccessor);
                } else {
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                if (this.mParsedStructuredField != null) {
                    DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
                }
                AFPDumpWorker.this.mNeedsEmptyLine = true;
            }
        }

        /**
         * Image dumper. ImageDataDescriptor content is parsed in one go with parseAll, while the
         * bytes of each ImagePictureData field are appended to one stream read by an IOCAParser;
         * both report through DumpIOCAHandler.
         */
        private class IOCADumper extends Dumper {
            private AbstractParsedStructuredField mParsedStructuredField = null;
            private AppendableInputStream mDataIn = new AppendableInputStream();
            private DumpIOCAHandler mDumpIOCAHandler;
            private IOCAParser mIOCAParser;


            public IOCADumper() {
                this.mDumpIOCAHandler = new DumpIOCAHandler(
                        mWriter, mIndent + INDENT_INNER);
                this.mIOCAParser = new IOCAParser(mDataIn, this.mDumpIOCAHandler);
            }

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13870843 ||
                        typeID == 13889275) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor) throws IOException {

                StructuredField structuredField = structuredFieldAccessor.current();
                if (structuredField.mTypeID == 13870843) {
                    this.mParsedStructuredField = new ImageDataDescriptor(structuredFieldAccessor);
                } else if (structuredField.mTypeID == 13889275) {
                    this.mParsedStructuredField = new ImagePictureData(structuredFieldAccessor);
                } else {
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                if (this.mParsedStructuredField != null) {
                    DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
                }
                // instanceof is false for null, so these checks need no null guard of their own.
                if (this.mParsedStructuredField instanceof ImageDataDescriptor) {
                    ((ImageDataDescriptor) this.mParsedStructuredField).parseAll(this.mDumpIOCAHandler);
                } else if (this.mParsedStructuredField instanceof ImagePictureData) {
                    this.mDataIn.append(((ImagePictureData) this.mParsedStructuredField)
                             .mIOCAData);
                    // Parsing follows each append so image output stays under the field it came
                    // from.
                    this.mIOCAParser.parseAvailable();
                }
                AFPDumpWorker.this.mNeedsEmptyLine = true;
            }

            @Override
            public void close() throws IOException {
                this.mIOCAParser.checkEOF();
            }
        }

        /**
         * Prints the four IM image fields, one parsed class per accepted ID.
         */
        private class IMImageDumper extends Dumper {
            private AbstractParsedStructuredField mParsedStructuredField = null;

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13872251 ||
                        typeID == 13870715 ||
                        typeID == 13870971 ||
                        typeID == 13889147) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor)
                    throws IOException {

                this.mParsedStructuredField = null;
                StructuredField structuredField = structuredFieldAccessor.current();
                switch (structuredField.mTypeID) {
                case 13872251:
                    this.mParsedStructuredField = new IMImageCellPosition(structuredFieldAccessor);
                    break;
                case 13870715:
                    this.mParsedStructuredField = new IMImageInputDescriptor(structuredFieldAccessor);
                    break;
                case 13870971:
                    this.mParsedStructuredField = new IMImageOutputControl(structuredFieldAccessor);
                    break;
                case 13889147:
                    this.mParsedStructuredField = new IMImageRasterData(structuredFieldAccessor);
                    break;
                default:
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
            }
        }

        /**
         * Font dumper. Index, map, orientation and position fields are parsed with the control
         * field that came before them, so the latest FontControl, CodePageControl and
         * CodedFontControl are kept across fields. A dependent field seen before its control is
         * printed as a header only.
         */
        private class FOCADumper extends Dumper {
            /**
             * Kept from field to field until the next control field of the same kind replaces it.
             */
            private FontControl mFontControl = null;
            private CodePageControl mCodePageControl = null;
            private CodedFontControl mCodedFontControl = null;

            private AbstractParsedStructuredField mParsedStructuredField = null;

            public FOCADumper() {
            }

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13871241 ||
                        typeID == 13870986 ||
                        typeID == 13864074 ||
                        typeID == 13870983 ||
                        typeID == 13870727 ||
                        typeID == 13864071 ||
                        typeID == 13870985 ||
                        typeID == 13870729 ||
                        typeID == 13889161 ||
                        typeID == 13864073 ||
                        typeID == 13869705 ||
                        typeID == 13872009 ||
                        typeID == 13872777 ||
                        typeID == 13872265) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor) throws IOException {

                // Reset first because several cases below may leave it unset; the header is then
                // printed with nothing under it.
                this.mParsedStructuredField = null;
                StructuredField structuredField = structuredFieldAccessor.current();
                switch (structuredField.mTypeID) {
                case 13870986:
                    this.mCodedFontControl = new CodedFontControl(structuredFieldAccessor);
                    this.mParsedStructuredField = this.mCodedFontControl;
                    break;
                case 13864074:
                    // Without a preceding CodedFontControl nothing is parsed and only the header
                    // appears.
                    if (this.mCodedFontControl != null) {
                        this.mParsedStructuredField = new CodedFontIndex(structuredFieldAccessor,
                                this.mCodedFontControl);
                    }
                    break;
                case 13870983:
                    this.mCodePageControl = new CodePageControl(structuredFieldAccessor);
                    this.mParsedStructuredField = this.mCodePageControl;
                    break;
                case 13870727:
                    this.mParsedStructuredField = new CodePageDescriptor(structuredFieldAccessor);
                    break;
                case 13864071:
                    if (this.mCodePageControl != null) {
                        this.mParsedStructuredField = new CodePageIndex(structuredFieldAccessor,
                                this.mCodePageControl);
                    }
                    break;
                case 13870985:
                    this.mFontControl = new FontControl(structuredFieldAccessor);
                    this.mParsedStructuredField = this.mFontControl;
                    break;
                case 13870729:
                    this.mParsedStructuredField = new FontDescriptor(structuredFieldAccessor);
                    break;
                case 13871239:
                case 13871241:
                case 13871242:
                    // start collecting the (possibly segmented) font name map anew
                    DumpSFHandler.this.mFontNameMapStructuredFields = new ArrayList<>();
                    break;
                case 13872009:
                    if (this.mFontControl != null) {
                        // All segments of this field are added to the list, which may already hold
                        // segments of earlier fields.
                        DumpSFHandler.this.mFontNameMapStructuredFields.addAll(structuredFieldAccessor.
                                getSegmentedDataAsList());
                        // If parsing fails, the gathered segments are kept, so the next field of
                        // this type adds its own and parsing is tried again on the whole set.
                        // Meanwhile this field shows only its header.
                        try {
                            // Parsed from every segment gathered so far; on success the list is
                            // emptied for the next map.
                            this.mParsedStructuredField = new FontNameMap(
                                    DumpSFHandler.this.mFontNameMapStructuredFields, this.mFontControl);
                            DumpSFHandler.this.mFontNameMapStructuredFields = new ArrayList<>();
                        } catch (AFPDataException ex) {
                            // cannot parse
                        }
                    }
                    break;
                case 13864073:
                    if (this.mFontControl != null) {
                        this.mParsedStructuredField = new FontIndex(structuredFieldAccessor,
                                this.mFontControl);
                    }
                    break;
                case 13872777:
                    if (this.mFontControl != null) {
                        this.mParsedStructuredField = new FontOrientation(structuredFieldAccessor,
                                this.mFontControl);
                    }
                    break;
                case 13889161:
                    this.mParsedStructuredField = new FontPatterns(structuredFieldAccessor);
                    break;
                case 13869705:
                    if (this.mFontControl != null) {
                        this.mParsedStructuredField = new FontPatternsMap(structuredFieldAccessor,
                                this.mFontControl);
                    }
                    break;
                case 13872265:
                    if (this.mFontControl != null) {
                        this.mParsedStructuredField = new FontPosition(structuredFieldAccessor,
                                this.mFontControl);
                    }
                    break;
                default:
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                // Prints nothing under the header when mParsedStructuredField stayed null.
                DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
            }
        }

        /**
         * Prints medium and page level fields through their parsed classes, one class per accepted
         * ID.
         */
        private class MediumInfoDumper extends Dumper {
            private AbstractParsedStructuredField mParsedStructuredField = null;

            public MediumInfoDumper() {
            }

            @Override
            public boolean acceptsStructuredField(
                    final int typeID) {

                if (typeID == 13873631 ||
                        typeID == 13869704 ||
                        typeID == 13870728 ||
                        typeID == 13869192 ||
                        typeID == 13870984 ||
                        typeID == 13871023 ||
                        typeID == 13872303 ||
                        typeID == 13873583) {
                    return true;
                }
                return false;
            }

            @Override
            public void loadData(
                    final StructuredFieldAccessor structuredFieldAccessor)
                    throws IOException {

                this.mParsedStructuredField = null;
                StructuredField structuredField = structuredFieldAccessor.current();
                switch (structuredField.mTypeID) {
                case 13873631:
                    this.mParsedStructuredField = new MapMediumOverlay(structuredFieldAccessor);
                    break;
                case 13869704:
                    this.mParsedStructuredField = new MediumCopyCount(structuredFieldAccessor);
                    break;
                case 13870728:
                    this.mParsedStructuredField = new MediumDescriptor(structuredFieldAccessor);
                    break;
                case 13869192:
                    this.mParsedStructuredField = new MediumFinishingControl(
                            structuredFieldAccessor);
                    break;
                case 13870984:
                    this.mParsedStructuredField = new MediumModificationControl(
                            structuredFieldAccessor);
                    break;
                case 13871023:
                    this.mParsedStructuredField = new PageModificationControl(structuredFieldAccessor);
                    break;
                case 13872303:
                    this.mParsedStructuredField = new PagePositionFormat1(structuredFieldAccessor);
                    break;
                case 13873583:
                    this.mParsedStructuredField = new PagePositionFormat2(structuredFieldAccessor);
                    break;
                default:
                    throw new IllegalStateException();
                }
            }

            @Override
            public boolean isSpaceNeeded() {
                return true;
            }

            @Override
            public void dump() throws IOException {
                DumpSFHandler.this.dumpToString(this.mParsedStructuredField, INDENT_DEFINITION);
            }
        }
    }

    /**
     * Contract for one kind of field: handleStructuredField calls acceptsStructuredField, then
     * loadData with the current field, then isSpaceNeeded, writes the header and calls dump. close
     * is called from the handler's close and does nothing unless overridden.
     */
    private abstract static class Dumper implements Closeable {
        public Dumper() {
        }

        /**
         * Asked for each field in priority order until a dumper answers true.
         */
        public abstract boolean acceptsStructuredField(final int typeID);

        /**
         * Keeps the parsed result in the dumper for the isSpaceNeeded and dump calls that follow.
         */
        public abstract void loadData(final StructuredFieldAccessor structuredFieldAccessor)
                throws IOException;

        /**
         * Decides whether a blank line goes before the field's header.
         */
        public abstract boolean isSpaceNeeded() throws IOException;

        public abstract void dump() throws IOException;

        @Override
        public void close() throws IOException {
        }
    }
}
