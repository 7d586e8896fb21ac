package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.model.Barcode;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BarcodeLinesParserWriter;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.PreviewFrameChar;
import de.dorrevia.mtext.editor.model.PreviewFrameCharPC;
import de.dorrevia.mtext.editor.model.PreviewFrameCharUx;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.runtime.MTextOSClassType;
import de.dorrevia.mtext.runtime.SystemEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;

/**
 * Writes the visualization of a text element (document or chapter) to
 * a LST file.
 */
public class PrintLstWriter {
    /** The length of the horizontal page border lines */
    private static final int HORIZ_LINE_LENGTH = 77;
    
    /** The date format used in the arc header */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");
    
    /**
     * Text lines are numbered from 33 up to 255 and then wrap back to 33. The counter is written
     * as a single raw byte, so it must stay within 0..255.
     */
    private static final int MIN_PAGE_LINE_COUNTER = 33;
    private static final int MAX_PAGE_LINE_COUNTER = 255;
    
    /** The format used for a .FON command */
    private static final MessageFormat FONT_COMMAND_FORMAT = new MessageFormat(".FON {0} {1,number,000} {2}   {3,number,000} {4,number,000} {5}");

    /**
     * Three-digit zero-padded tab position, so 7 gives "<007>".
     */
    private static final MessageFormat INLINE_TAB_FORMAT = new MessageFormat("<{0,number,000}>");
    
    /** The output to write the LST to */
    private OutputStream mOutput;
    private final String mEncoding;
    
    /** The frame characters used for drawing the page border. */
    private PreviewFrameChar mFrameChars;
    
    /** A blank character used for positioning. */
    private int mBlank;
    
    /** The line end strings */
    private byte[] mEoln;

    /** The currently written page.
     * 1 for the first page
     */
    private int mPageNumber;
    
    /** The line on the current page to which the visitor has written text */
    private int mPageLineCounter;

    /** The column the visitor is currently in */
    private int mColumn = 0;
    
    /** The column count of the active document section */
    private int mColumnCount = 1;

    /** The format for the page number */
    private MessageFormat mPageNumberFormat = new MessageFormat("Page {0,number,0000}");

    /** The current paragraph the visitor has to process */
    private Paragraph mParagraph;
    
    /** The line in the current paragraph the visitor is */
    private int mParagraphLineNumber;
    
    /** The fonts active at the current position of the visitor */
    private FontData[] mDefinedFonts = new FontData[10];
    
    /** The current font of the visitor. Null if no font is defined */
    private FontData mCurrentFont = null;

    /** Map with fonts as key and font numbers (Integer instances) as values */
    private HashMap mFontNumbers = new HashMap();

    /**
     * Instantiate the writer
     * @param encoding encoding used for text. Required for data (text, digits, letters).
     */
    public PrintLstWriter(String encoding) {
        mEncoding = encoding;
    }
    
    /**
     * Write a view tree (visualization) of a document (or chapter) to a LST file.
     * @param document document (or chapter) view model to write
     * @param output output where to write the LST output
     * @throws ViewVisitorException if writing the LST files is not possible
     * @throws IOException if writing the LST files is not possible
     */
    public void write(DocumentView document, OutputStream output) throws ViewVisitorException, IOException {
        mOutput = output;
        try {
            // Replaces the default page number format with the resource string for the document.
            mPageNumberFormat = new MessageFormat(document.getViewFactory().getResourceString("ViewStringsPAGE_NUMBER_FORMAT"));
            // Holds the value 32. It is written as a raw byte, not encoded with mEncoding.
            mBlank = (new String(new char[] { ' '})).charAt(0);
            
            // The line separator is encoded once per write call and then written as bytes.
            mEoln = Constants.getSystemLineSeparator().getBytes(mEncoding);
            
            if (MTextOSClassType.OSType.WINDOWS.equals(SystemEnvironment.getOSType())) {
                mFrameChars = new PreviewFrameCharPC();
                
            } else {
                mFrameChars = new PreviewFrameCharUx();
            }
            
            mPageNumber = 0;        
            
            Visitor visitor = new Visitor();
            try {
                document.visit(visitor);
            } catch(ViewVisitorException e) {
                // writeString and the other writers wrap I/O failures in ViewVisitorException.
                // Here they are unwrapped so callers get the declared IOException.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                
                throw e;
            }
        } finally {
            // The stream is dropped even when writing fails. Font slots and font numbers are kept.
            mOutput = null;
        }
    }

    /**
     * Increment the line counter.
     */
    private void incTextLine() {
        mPageLineCounter++;
        if (mPageLineCounter > MAX_PAGE_LINE_COUNTER) {
            resetTextLine();
        }
    }
    
    /**
     * Reset the line counter.
     */
    private void resetTextLine() {
        mPageLineCounter = MIN_PAGE_LINE_COUNTER;
    }
    
    /**
     * Start a new page.
     */
    private void startPage() {
        // A new page starts in column 0, with the line counter back at 33.
        mPageNumber++;
        mColumn = 0;
        resetTextLine();
    }
    
    /**
     * Write a integer to the LST file.
     * @param value the value to write
     * @throws ViewVisitorException if the integer cannot be written
     */
    private void writeInt(int value) throws ViewVisitorException {
        writeString(Integer.toString(value));
    }

    /**
     * Write a string to the LST file.
     * @param value the value to write
     * @throws ViewVisitorException if the string cannot be written
     */
    private void writeString(String value) throws ViewVisitorException {
        try {
            mOutput.write(value.getBytes(mEncoding));
        } catch(UnsupportedEncodingException e) {
            throw new ViewVisitorException(e.getMessage(), e);
            
        } catch(IOException e) {
            throw new ViewVisitorException(e.getMessage(), e);
        }
    }

    /**
     * Write a byte to the LST file.
     * @param value the value to write
     * @param repCount how often to write the value
     * @throws ViewVisitorException if the byte cannot be written
     */
    private void writeByte(int value, int repCount) throws ViewVisitorException {
        for (int i = 0; i < repCount; i++) {
            try {
                // OutputStream.write(int) writes only the low 8 bits of value.
                mOutput.write(value);
            } catch(IOException e) {
                throw new ViewVisitorException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Write end-of-line strings to the LST file.
     * @throws ViewVisitorException if the end-of-line string cannot be written
     */
    private void writeEoln() throws ViewVisitorException {
        try {
            mOutput.write(mEoln);
        } catch(IOException e) {
            throw new ViewVisitorException(e.getMessage(), e);
        }
    }
    
    private void writeBlank(int repCount) throws ViewVisitorException {
        writeByte(mBlank, repCount);
    }
    
    /**
     * Write the page start (upper border) to the LST file.
     * @param pageNumber current page number
     * @throws ViewVisitorException if the page start cannot be written.
     */
    private void writePageStart(int pageNumber) throws ViewVisitorException {
        // The upper border is 79 characters wide: two corners and 77 horizontal characters.
        writeByte(mFrameChars.BOXLO, 1);
        writeByte(mFrameChars.BOXWA, HORIZ_LINE_LENGTH);
        writeByte(mFrameChars.BOXRO, 1);
        writeEoln();
        
        writeByte(mFrameChars.BOXSE, 1);
        // The page number is right-aligned in the 77 columns: "Page 0003" has 9 characters, so 68
        // blanks come first. A longer text writes no blanks.
        String pageNumberFmt = mPageNumberFormat.format(new Object[] {new Integer(mPageNumber)});
        writeBlank(HORIZ_LINE_LENGTH - pageNumberFmt.length());
        writeString(pageNumberFmt);
        writeEoln();
    }
    
    /**
     * Write the page end (lower border) to the LST file.
     * @throws ViewVisitorException if the page end cannot be written.
     */
    private void writePageEnd() throws ViewVisitorException {
        writeByte(mFrameChars.BOXLU, 1);
        writeByte(mFrameChars.BOXWA, HORIZ_LINE_LENGTH);
        writeByte(mFrameChars.BOXRU, 1);
        writeEoln();
    }

    /**
     * Write the start a command to the LST file.
     * No end-of-line character is written.
     * @param command the command to write, can also be empty.
     * @throws ViewVisitorException if the command cannot be written.
     */
    private void writeCommandStart(String command) throws ViewVisitorException {
        // Command lines carry a 0 byte where text lines carry their line counter, which is always
        // 33 or more.
        writeByte(mFrameChars.BOXSE, 1);
        writeByte(0, 1);
        
        writeString(command);
    }
    
    /**
     * Write the a command to the LST file.
     * @param command the command to write, cannot be empty.
     * @throws ViewVisitorException if the command cannot be written.
     */
    private void writeCommand(String command) throws ViewVisitorException {
        writeCommandStart(command);
        writeEoln();
    }

    /**
     * Write an .OCL-WPS command with specified parameters.
     * @param param the parameters of the command
     * @throws ViewVisitorException if the command cannot be written.
     */
    private void writeOclWps(String param) throws ViewVisitorException {
        writeCommand(".OCL -WPS- " + param);
    }

    /**
     * Define a font using a .FON command.
     * @param fnt the font to define.
     * @param lineUsedFonts a BitField that contains the fonts already defined for the line (as set bits)
     * @throws ViewVisitorException if the font command cannot be written.
     */
    private void defineFont(FontData fnt, BitSet lineUsedFonts) throws ViewVisitorException {
        // Takes the first empty slot. If all 10 slots are filled, it reuses the lowest slot not
        // yet used by this line, which overwrites the font that slot held.
        int fontIdx = -1;
        for (int i = 0; i < mDefinedFonts.length; i++) {
            if (mDefinedFonts[i] == null) {
                fontIdx = i;
                break;
            }
        }

        if (fontIdx == -1) {
            // no clear font index, try reuse
            fontIdx = lineUsedFonts.nextClearBit(0);
        }
        
        // nextClearBit returns 10 when bits 0..9 are all set. The font then stays without a
        // number.
        if (fontIdx > 9) {
            // all 10 font slots are in use by this line
            return;
        }
        
        lineUsedFonts.set(fontIdx);

        if (mDefinedFonts[fontIdx] != null) {
            mFontNumbers.remove(mDefinedFonts[fontIdx]);
        }
        mDefinedFonts[fontIdx] = fnt;
        mFontNumbers.put(fnt, fontIdx);
        
        // The name is padded to 16 characters. Longer names are not cut.
        StringBuffer fntName = new StringBuffer(fnt.getMTextName());
        for (int i = fntName.length(); i < 16; i++) {
            fntName.append(' ');
        }
        
        // Point size is cut to an int and zero-padded, so 12.5 gives "012". Pitch is "0" for fixed
        // and "1" otherwise, and the last field is the slot index 0..9.
        writeOclWps(FONT_COMMAND_FORMAT.format(new Object[]
                {fntName.toString(), 
                 new Integer((int) fnt.getPointSize()), 
                 fnt.isFixedPitch() ? "0" : "1", 
                 new Integer(fnt.getFillDensity()),
                 new Integer(Constants.twipsToMTextLineSpacing(fnt.getLineSpacing())),
                 new Integer(fontIdx),
                 }));
    }
    
    /**
     * Write a switch to font.
     * @param value font number to switch to
     * @throws ViewVisitorException if the font command cannot be written.
     */
    private void switchFont(int value) throws ViewVisitorException {        
        writeString("<F");
        writeInt(value);
        writeString(">");
    }
    
    /**
     * Write a switch from one attribute state to another.
     * Does not write a state if both states are the same.
     * @param currentValue current value of the attribute
     * @param newValue new value of the attribute
     * @param set string used to switch the attribute to set state 
     * @param clear string used to switch the attribute to unset state
     * @throws ViewVisitorException if the string cannot be written.
     */
    private void appendChangedAttribute(boolean currentValue, boolean newValue, 
                                        String set, String clear) throws ViewVisitorException {
        if (!(currentValue == newValue)) {
            if (newValue) {
                writeString(set);
                
            } else {
                writeString(clear);
            }
        }
    }
    
    /**
     * Switches to the specified font and writes font attributes that are different from
     * the current set state. Uses the until now current font and the new font as arguments.
     * @param fnt font to switch to
     * @throws ViewVisitorException if the text cannot be written.
     */
    private void setCurrentFont(FontData fnt) throws ViewVisitorException {
        if (mCurrentFont == null || !fnt.equals(mCurrentFont, false)) {
            // no current font or font changed: switch font
            Integer fontNr = (Integer) mFontNumbers.get(fnt.getModifiedDefault());
            if (fontNr != null) {
                switchFont(fontNr.intValue());
            }
        }
        
        // With no current font, every attribute is compared against "off". Only attributes that
        // are set write their set string.
        if (mCurrentFont == null) {
            appendChangedAttribute(false, fnt.isBold(), "<F>", "<N>");
            appendChangedAttribute(false, fnt.isItalic(), "<K>", "<J>");
            appendChangedAttribute(false, fnt.isUnderlined(), "<U>", "<G>");
            appendChangedAttribute(false, fnt.isReversed(), "<R>", "<S>");
            appendChangedAttribute(false, fnt.isSubscript(), "<T>", "<H>");
            // Superscript uses the subscript strings the other way round.
            appendChangedAttribute(false, fnt.isSuperscript(), "<H>", "<T>");
            appendChangedAttribute(false, fnt.isStrikeout(), "<C>", "<D>");
            appendChangedAttribute(false, fnt.isBookmark(), "<I>", "<L>");
            appendChangedAttribute(false, fnt.isHidden(), "<X>", "<Y>");
            appendChangedAttribute(false, fnt.isDisableLinebreaks(), "<P>", "<Q>");

        } else if (mCurrentFont.getStyle() != fnt.getStyle()) {
            // switch strings for style only if style changes
            appendChangedAttribute(mCurrentFont.isBold(), fnt.isBold(), "<F>", "<N>");
            appendChangedAttribute(mCurrentFont.isItalic(), fnt.isItalic(), "<K>", "<J>");
            appendChangedAttribute(mCurrentFont.isUnderlined(), fnt.isUnderlined(), "<U>", "<G>");
            appendChangedAttribute(mCurrentFont.isReversed(), fnt.isReversed(), "<R>", "<S>");
            appendChangedAttribute(mCurrentFont.isSubscript(), fnt.isSubscript(), "<T>", "<H>");
            appendChangedAttribute(mCurrentFont.isSuperscript(), fnt.isSuperscript(), "<H>", "<T>");
            appendChangedAttribute(mCurrentFont.isStrikeout(), fnt.isStrikeout(), "<C>", "<D>");
            appendChangedAttribute(mCurrentFont.isBookmark(), fnt.isBookmark(), "<I>", "<L>");
            appendChangedAttribute(mCurrentFont.isHidden(), fnt.isHidden(), "<X>", "<Y>");
            appendChangedAttribute(mCurrentFont.isDisableLinebreaks(), fnt.isDisableLinebreaks(), "<P>", "<Q>");
        }
        mCurrentFont = fnt;
    }
    
    /**
     * Defines all fonts used by the glyphes of a line view element.
     * @param line the line to write fonts for.
     * @throws ViewVisitorException font definition cannot be written.
     */
    private void defineFonts(LineView line) throws ViewVisitorException {
        FontData fnt;
        Letter l;
        
        // Each line starts with the font in slot 0 as the current font, so a first glyph in that
        // font writes no switch.
        if (mDefinedFonts[0] != null) {
            mCurrentFont = mDefinedFonts[0].getModifiedDefault();
            
        } else {
            mCurrentFont = null;
        }
        
        // fonts used in line so far
        BitSet lineUsedFonts = new BitSet(10);
        
        View v;
        int cnt = line.getChildCount();
        for (int i = 0; i < cnt; i++) {
            v = line.getChild(i);
            if (v instanceof GlyphView) {
                l = (Letter) v.getElement();
             
                fnt = l.getFont().getModifiedDefault();
                Integer fontNr = (Integer) mFontNumbers.get(fnt);
                if (fontNr == null) {
                    defineFont(fnt, lineUsedFonts);
                    
                } else {
                    lineUsedFonts.set(fontNr.intValue());
                }
            }
        }
    }
    
    /**
     * Writes an image to the LST file.
     * @param image image to write.
     * @throws ViewVisitorException if the text cannot be written.
     */
    private void writeImage(Image image) throws ViewVisitorException {
        ImageData imageData = image.getImageData();
        
        Barcode barcode;
        
        // Type 1 covers both bitmap and barcode data. Type 2 must be VectorImageData, and any
        // other type stops the write.
        int imDataType = imageData.getImageDataType();
        switch(imDataType) {
        case 1:
            if (imageData instanceof BitmapImageData) {
                if (image.isBordered()) {
                    writeCommand(".GRF .PFR");
                }
                
                writeCommand(image.getMTextOutputString());
            }
        
            if (imageData instanceof BarcodeImageData) {
                BarcodeImageData data = (BarcodeImageData) imageData;
                
                barcode = data.getSource();
                // This sets the image position on the barcode source object itself before its
                // lines are produced.
                barcode.setPositionTwips(image.getPosition());
                
                ArrayList savedLines = BarcodeLinesParserWriter.writeBarcode(barcode);
                for (int i = 0; i < savedLines.size(); i++) {
                    writeCommand((String) savedLines.get(i));
                }
            }
            
            break;

        case 2:
            VectorImageData vector = (VectorImageData) imageData;
            String[] lines = vector.getGrfLines();
            for (int i = 0; i < lines.length; i++) {
                writeCommand(lines[i]);
            }
            
            writeCommand(image.getMTextOutputString());
            break;
            
        default:
            throw new ViewVisitorException("Unexpected ImageData type. Type=" + imDataType);
        }
    }
    
    /**
     * Returns the current page width in twips.
     * @return the current page width in twips.
     */
    private int getPageWidth() {
        // A single-column section uses its full inner width; otherwise the width of the current
        // column is used.
        if (mColumnCount == 1) {
            return mParagraph.getDocumentSection().getInnerWidth();
            
        } else {
            return mParagraph.getDocumentSection().getInnerColumnWidth(mColumn);
        }
    }
    
    /**
     * Returns leftmost column for the current positions.
     * The method considers whether the current line view is the first in the paragraph and
     * returns the left column of that line.
     * @return the left column.
     */
    private int getLineLeftCol() {
        // The first line takes the paragraph's left indent, and later lines take the indent for
        // their line number.
        int left = 
            mParagraphLineNumber == 0
            ? mParagraph.getLeftIndent().intValue()
            : mParagraph.getLeftIndent(mParagraphLineNumber);
        left = Constants.twipsToMTextX(left, true);
        return left;
    }

    /**
     * Write an align MTEXT/WPS command (.STF or .STR) with the left and right
     * column of the current line.
     * @param alignCmd the align command to write.
     * @return the value of the line start (left)
     * @throws ViewVisitorException if the align cannot be written.
     */
    private int writeAlign(String alignCmd) throws ViewVisitorException {
        StringBuffer align = new StringBuffer(alignCmd);
        align.append(' ');
        
        int left = 
            mParagraphLineNumber == 0 
            ? mParagraph.getLeftIndent().intValue()
            : mParagraph.getLeftIndent(mParagraphLineNumber);
        left = Constants.twipsToMTextX(left, true);
       
        int pageWidth = getPageWidth();
        // The right edge is computed in twips and only converted afterwards. Left edges are
        // converted with true and right edges with false.
        int right = pageWidth - mParagraph.getRightIndent(mParagraphLineNumber);
        right = Constants.twipsToMTextX(right, false);
        
        align.append(left);
        align.append(' ');
        align.append(right);
        
        if (mParagraphLineNumber == 0) {
            // hanging indentation only for first line
            Integer first = mParagraph.getFirstIndent();
            
            // If a first-line indent is given and differs, it is appended as a third number and
            // returned instead of the left column.
            if (first != null && first.intValue() != left) {
                align.append(' ');
                
                left = Constants.twipsToMTextX(first.intValue(), true);
                align.append(left);
            }
        }
        
        writeOclWps(align.toString());
        // The caller uses the returned value as the start column (skip) of the line text.
        return left;
    }

    /**
     * Write a .CEN (centered) command for the specified paragraph.
     * @throws ViewVisitorException if the align cannot be written.
     */
    private void writeCenteredAlign() throws ViewVisitorException {
        StringBuffer align = new StringBuffer(".CEN");
        align.append(' ');
        
        int left = Constants.twipsToMTextX(mParagraph.getLeftIndent().intValue(), true);
        int pageWidth = getPageWidth();
        int right = pageWidth - mParagraph.getRightIndent().intValue();
        right = Constants.twipsToMTextX(right, false);
        
        // The center is the integer mean: left 10 and right 71 give 40.
        align.append((left + right) / 2);
        
        writeOclWps(align.toString());
    }
    
    /**
     * Maps the byte values 10, 13, 26 and 32 to their replacement values;
     * all other values are returned unchanged.
     * @param value the value to translate.
     * @return the translated value.
     */
    private int translateTabValue(int value) {
        // Positions and lengths are written as raw bytes. The values 32, 0x1A, CR and LF are
        // replaced so they cannot be read as a blank, as the 0x1A end byte written at document
        // end, or as a line end. Other values pass unchanged, and OutputStream.write(int) keeps
        // only the low 8 bits of values above 255.
        switch (value) {
        case 32:
            return 251;
            
        case 0x1a:
            return 253;
            
        case 0x0d:
            return 252;

        case 0x0a:
            return 254;
            
        default:
            return value;
        }
    }
    
    /**
     * Returns the MText tab position equivalent to the real tab.
     * @param tab real tab position
     * @return the MText tab position equivalent to the real tab.
     */
    private int getMTextTabPos(TabStop tab) {
        // Left tabs are converted like left edges; all other tab types are converted like right
        // edges.
        if (TabStop.LEFT.equals(tab.getType())) {
            // left aligned tab
            return Constants.twipsToMTextX(tab.getPosition(), true);

        } else {
            return Constants.twipsToMTextX(tab.getPosition(), false);
        }
    }
    
    /**
     * Writes the number of glyphs up to the next tab.
     * @param line the current line view to get characters of.
     * @param currentPos the current position of line view
     * @param cnt number of characters in line view
     * @throws ViewVisitorException if text cannot be written
     */
    private void writeLengthToNextTab(LineView line, int currentPos, int cnt) throws ViewVisitorException {
        int len = 0;
        View v2;
        
        // Counts only glyphs, and stops at the next tab or at the end of the line.
        for (int j = currentPos + 1; j < cnt; j++) {
            v2 = line.getChild(j);
            if (v2 instanceof TabView) {
                // end of loop
                break;
            
            } if (v2 instanceof GlyphView) {
                len++;
            }
        }
        
        writeByte(translateTabValue(len), 1);
    }
    
    /**
     * Writes a OCL-WPS TAB-align command with the tab stops of the specified line view.
     * @param line the line view to create the tab alignment for.
     * @throws ViewVisitorException if the command cannot be written.
     */
    private void writeTabAlign(LineView line) throws ViewVisitorException {
        int cnt = line.getChildCount();
        TabView t;
        TabStop tab;
        View v;
        int pos;
        
        writeCommandStart(".OCL -WPS- .TAN ");
        
        for (int i = 0; i < cnt; i++) {
            v = line.getChild(i);
           
            // Each tab entry is a type character, the position byte twice, then the number of
            // glyphs up to the next tab. A line without a leading tab first gets a left tab at the
            // left indent; currentPos -1 makes the count start at child 0.
            if (i == 0 && !(v instanceof TabView)) {
                // no leading tab -> write a left tab at the left indent
                writeString("<");
                pos = Constants.twipsToMTextX(mParagraph.getLeftIndent(mParagraphLineNumber), true);
                writeByte(translateTabValue(pos), 1);
                writeByte(translateTabValue(pos), 1);
                writeLengthToNextTab(line, -1, cnt);
            }
            
            if (v instanceof TabView) {
                t = (TabView) v;
                tab = t.getTabStop();

                switch(tab.getType().getId()) {
                case 1:
                    writeString("<");
                    break;

                case 2:
                    writeString(">");
                    break;
                    
                case 3:
                    writeString("C");
                    break;
                    
                case 4:
                    writeString("D");
                    break;

                default:
                    throw new ViewVisitorException("Unexpected tab type: " + tab);
                }

                pos = getMTextTabPos(tab);
                writeByte(translateTabValue(pos), 1);
                writeByte(translateTabValue(pos), 1);

                writeLengthToNextTab(line, i, cnt);
            }
        }

        writeEoln();
    }

    /**
     * Write the content for a line view.
     * @param element the line view to write.
     * @param skip the start column of the line text; skip - 1 blanks are written before the text
     * @param tabbedLine true if the line was aligned with a tab align command.
     * @throws ViewVisitorException if the line cannot be written.
     */
    private void writeLineContent(LineView element, int skip, boolean tabbedLine) throws ViewVisitorException {
        writeByte(mFrameChars.BOXSE, 1);
        // The line counter goes out as a raw byte right after the frame character. Command lines
        // put a 0 byte in this place, so text lines are told apart by a counter of at least 33.
        writeByte(mPageLineCounter, 1);
        
        // skip is a 1-based column, so skip 10 writes 9 blanks. A skip of 0 or 1 writes none.
        if (skip > 1) {
            writeBlank(skip - 1);
        }

        // skip trailing blanks
        int cnt = element.getChildCount();
        // Trailing blank children are dropped. A line holding only blanks writes just the frame
        // character and the counter.
        for ( ; cnt > 0; cnt--) {
            View v = element.getChild(cnt - 1);
            if (!v.isBlank()) {
                break;
            }
        }

        int charCnt = 0;
        
        for (int i = 0; i < cnt; i++) {
            View v = element.getChild(i);

            if (tabbedLine && i == 0 && !(v instanceof TabView)) {
                // for tabbed lines use blanks to move to the left indent of the first column
            
                int pos = Constants.twipsToMTextX(mParagraph.getLeftIndent(mParagraphLineNumber), true);
                // Columns are 1-based. With a position of 10 and nothing written yet, 9 blanks are
                // written.
                int blanks = pos - charCnt - 1;
                
                if (blanks > 0) {
                    writeBlank(blanks);
                    charCnt += blanks;
                }
            }

            if (v instanceof TabView) {
                TabView t = (TabView) v;
                TabStop tab = t.getTabStop();
                int pos = getMTextTabPos(tab);

                if (tabbedLine) {
                    // If the text already reaches past the tab position, no blanks are written and
                    // the text simply continues.
                    int blanks = pos - charCnt - 1;
                    if (blanks > 0) {
                        writeBlank(blanks);
                        charCnt += blanks;
                    }
                    
                } else {
                    // no tabbed line -> create in-text tab
                    writeString(INLINE_TAB_FORMAT.format(new Object[] {new Integer(pos)}));
                }
                
            } else if (!v.isPhantom() && v instanceof GlyphView) {
                Letter l = (Letter) v.getElement();

                setCurrentFont(l.getFont());
                
                charCnt++;
                
                char c = l.getCharacter();
                switch(c) {
                case '\u00AD':
                    // soft hyphen
                    writeString("-");
                    break;

                case '\u00b0':
                    writeString(" ");
                    break;
                    
                default:
                    // getChars() is written rather than c, so a letter may give more than one
                    // character.
                    writeString(l.getChars());
                    break;
                }
            }
        }
        
        // Only the last line view of the parent ends with the paragraph end mark.
        if (mParagraphLineNumber == element.getParent().getChildCount() - 1) {
            // last line of the paragraph: write paragraph end
            writeString("<000>");
        }
        
        writeEoln();
    }
    
    private class Visitor implements ViewVisitor {
        
        public ViewVisitorResult handleDocumentEnd(DocumentView element,
                ViewVisitorResult currentResult) throws ViewVisitorException {
            writePageEnd();
            
            // The 0x1A byte is written once, after the last lower border.
            writeByte(0x1a, 1);
            return currentResult;
        }

        public ViewVisitorResult handleDocumentSectionEnd(DocumentSectionView element,
                ViewVisitorResult currentResult) throws ViewVisitorException {
            // A multi-column section is closed by moving down by its height in MGraf units and
            // then ending the column block.
            if (mColumnCount > 1) {
                int height = Constants.twipsToMGraf(element.getHeight());

                writeCommand(".OCL .MOV MOV 0/" + height);
                writeCommand(".OCL .MOV COLEND");
            }
            
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleDocumentSectionStart(DocumentSectionView element) throws ViewVisitorException {
            DocumentSection section = (DocumentSection) element.getElement();
            mColumnCount = section.getColumnCount();
            
            mColumn = 0;
            // Column commands are only written for sections with more than one column.
            if (mColumnCount > 1) {
                writeCommand(".OCL .MOV COLBEGIN");
                writeCommand(".OCL .MOV MOV 0/0");
            }
            
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleDocumentStart(DocumentView element) throws ViewVisitorException {
            // The header holds the name padded to 16 characters and the current date. A name
            // longer than 16 writes no blanks.
            mPageNumber = 1;

            writeString(".ARC ");
            Document document = (Document) element.getElement();
            String libName = document.getName().getName();

            writeString(libName);
            writeBlank(16 - libName.length());
            String date = DATE_FORMAT.format(new Date());
            writeString(date);
            writeEoln();
            
            writeString(".SEP ");
            writeString(libName);
            writeEoln();
            
            writePageStart(mPageNumber);
            // Text numbering on the first page starts at 33, after the header lines.
            resetTextLine();
            
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleImageEnd(ImageView element,
                ViewVisitorResult currentResult) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleImageStart(ImageView element) throws ViewVisitorException {
            Image image = (Image) element.getElement();
            writeImage(image);
            
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleLineEnd(LineView element, ViewVisitorResult currentResult) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException {
            // The font is cleared first. defineFonts may then set it to the font in slot 0.
            mCurrentFont = null;
            defineFonts(element);
            int skip = 0;
            boolean tabbedLine = false;
            
            // Alignment 1 with tabs writes a .TAN line and skip stays 0. Only alignment 2 writes
            // .STR, and only on the first line; later lines still need the left column for blanks.
            // Other values write no align command and use skip 0.
            switch (mParagraph.getAlign().value()) {
            case 1:
                if (element.isHasTabs()) {
                    // handle as tabbed line
                    tabbedLine = true;
                    writeTabAlign(element);

                } else {
                    skip = writeAlign(".STF");
                }
                
                break;

            case 2:
                if (mParagraphLineNumber == 0) {
                    skip = writeAlign(".STR");
                    
                } else {
                    skip = getLineLeftCol();
                }
                break;
                
            case 4:
                writeCenteredAlign();
                break;
                
            default: // nothing to do
            }
            
            writeLineContent(element, skip, tabbedLine);
            // Advanced only after writing, so the align and content writers see 0 on the first
            // line.
            mParagraphLineNumber++;

            // Only text lines advance the counter; command lines leave it unchanged.
            incTextLine();
            
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handlePageBreakEnd(PageBreakView element, ViewVisitorResult currentResult) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handlePageBreakStart(PageBreakView element) throws ViewVisitorException {
            // The order is SAVE, lower border, new page number and upper border, then REST.
            writeOclWps("SAVE");
            writePageEnd();
            startPage();
            writePageStart(mPageNumber);
            writeOclWps("REST");

            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleParagraphEnd(ParagraphView element, ViewVisitorResult currentResult) {
            // Lines are only handled inside a paragraph, because the align and width helpers read
            // mParagraph.
            mParagraph = null;
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleParagraphStart(ParagraphView element) throws ViewVisitorException {
            mParagraph = element.mParagraph;
            mParagraphLineNumber = 0;
            
            // The column only grows within a section. A move to the paragraph's relative left is
            // written once per column change.
            int col = element.getColumn();
            if (col > mColumn) {
                mColumn = col;
                int left = Constants.twipsToMGraf(element.getRelLeft());
                writeCommand(".OCL .MOV MOV " + left + "/0");
            }

            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleTableCellEnd(TableCellView element, ViewVisitorResult currentResult) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleTableCellStart(TableCellView element) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleTableEnd(TableView element, ViewVisitorResult currentResult) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleTableRowEnd(TableRowView element, ViewVisitorResult currentResult) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleTableRowStart(TableRowView element) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleTableStart(TableView element) {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleHeaderInstanceViewStart(HeaderInstanceView element) throws ViewVisitorException {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleHeaderInstanceViewEnd(HeaderInstanceView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleWatermarkViewStart(WatermarkInstanceView element) throws ViewVisitorException {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleWatermarkViewEnd(WatermarkInstanceView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleNoteInstanceViewStart(NoteInstanceView element) throws ViewVisitorException {
            return ViewVisitorResult.CONTINUE;
        }

        public ViewVisitorResult handleNoteInstanceViewEnd(NoteInstanceView element, ViewVisitorResult currentResult) throws ViewVisitorException {
            return ViewVisitorResult.CONTINUE;
        }
    }
}
