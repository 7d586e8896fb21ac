/*
 * Parses a PCL stream with embedded HP-GL/2 once and records, for each font in effect when visible
 * text is drawn, the page numbers where it is used. A hub built from the raw state manager's
 * updater, the font-capturing handler and the paint-document handler serves as the parser's root
 * handler. The capture handler reads the current font state from the paint handler's PCL and HP-GL
 * sub-handlers and the transparent-data mode from the state manager. Pages are painted into a
 * discarding painter, and only the page counter advances. Fonts selected by ID are keyed by ID and
 * descriptor, others by their select table. Call run before getResult.
 */
package de.dorrevia.mtext.pclbox.tools.listfonts;

import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager.PCLFontSelectTable;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager.PCLFontSetKey;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLRawHandlerPaintDocument.PCLPaintDocumentHandler;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.PCLRawHandlerPaintHPGL;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLRawHandlerPaintPCL;
import de.dorrevia.mtext.pclbox.paint.painters.DiscardPCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser;
import de.dorrevia.mtext.pclbox.raw.PCLRawParser.PCLRawParserConfig;
import de.dorrevia.mtext.pclbox.raw.PCLRawStateManager;
import de.dorrevia.mtext.pclbox.raw.PCLRawStateManager.HPGLTransparentDataMode;
import de.dorrevia.mtext.pclbox.raw.handlers.PCLRawHandlerHub;
import de.dorrevia.mtext.pclbox.tools.listfonts.PCLListFontsResult.FontIDKey;
import de.dorrevia.mtext.pclbox.tools.listfonts.PCLListFontsResult.FontSelectTableKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PCLListFontsWorker
{
    /**
     * Page number given to every captured reference; starts at 1 and is only advanced by endPage,
     * so text after the last endPage is counted on the next number.
     */
    private       int                                                  mCurrentPage         = 1;
    private final InputStream                                          mIn;
    private final PCLPaintContext                                      mContext;
    /**
     * Font ID key to the pages that use it; the linked map and sets keep first-seen order, and
     * repeated uses on one page are stored once.
     */
    private       Map<PCLListFontsResult.FontIDKey,Set<Integer>>       mFontIDReferences    = new LinkedHashMap<>();
    /**
     * Same as mFontIDReferences, but for fonts chosen by their characteristics rather than by ID.
     */
    private       Map<PCLListFontsResult.FontSelectTableKey,Set<Integer>> mFontSelectTableReferences
                                                                                            = new LinkedHashMap<>();
    private final PCLRawStateManager                                   mRawStateManager;
    private final PCLRawHandlerCaptureFonts                            mHandlerCaptureFonts;
    private final PCLPaintDocumentHandler                              mPaintDocumentHandler;
    private final PCLRawHandlerPaintDocument                           mHandlerPaintDocument;
    private final PCLRawHandler                                        mRootHandler;

    /**
     * Only wires the handlers together; nothing is read from the stream until run.
     */
    public PCLListFontsWorker(InputStream in, PCLPaintContext context) throws IOException {
        mIn = in;
        mContext = context;

        mRawStateManager = new PCLRawStateManager();
        mHandlerCaptureFonts = new PCLRawHandlerCaptureFonts();
        mPaintDocumentHandler = new PaintDocumentHandlerImpl();
        mHandlerPaintDocument = new PCLRawHandlerPaintDocument(mPaintDocumentHandler);
        mHandlerPaintDocument.setContext(mContext);
        // The capture handler depends on the other two members for its state: the updater supplies
        // mTransparentDataMode and the paint handler supplies the text and font selection
        // managers.
        mRootHandler = new PCLRawHandlerHub(Arrays.asList(
            mRawStateManager.mUpdater,
            mHandlerCaptureFonts,
            mHandlerPaintDocument
        ));
    }

    /**
     * Uses the parser config that enables macro expansion; try-with-resources closes the parser
     * even if parsing throws.
     */
    public void run() throws IOException {
        PCLRawParserConfig parserConfig = PCLRawParserConfig.defaultWithMacroExpandingEnabled();
        try (PCLRawParser parser = new PCLRawParser(mIn, mRootHandler, parserConfig)) {
            parser.parseAll();
        }
    }

    /**
     * Builds the result from the maps collected so far; called before run it sees empty maps.
     */
    public PCLListFontsResult getResult() {
        return new PCLListFontsResult(mFontIDReferences, mFontSelectTableReferences);
    }

    /**
     * Draws nothing, because every page gets the discard painter; it exists so page ends can
     * advance mCurrentPage.
     */
    private final class PaintDocumentHandlerImpl implements PCLPaintDocumentHandler
    {
        @Override
        public PCLBoxPainter startPage(PCLPageLayout pageLayout) {
            return DiscardPCLBoxPainter.INSTANCE;
        }

        @Override
        public void endPage() throws IOException {
            PCLListFontsWorker.this.mCurrentPage++;
        }
    }

    /**
     * Turns text events into font references; PJL, PCL commands, raw bytes, UEL and eof are
     * ignored here.
     */
    private final class PCLRawHandlerCaptureFonts implements PCLRawHandler
    {
        /**
         * Shift Out and Shift In control codes, which switch a string to the secondary or back to
         * the primary font.
         */
        private static final int SO = 0x0E;
        private static final int SI = 0x0F;

        @Override
        public void pjlCommand(String command, String additional, String name, String value,
                Map<String,String> parameters) throws IOException
        {
        }

        @Override
        public void pclCommand(String paramPart, String priCommand, char category, byte[] secCommand)
                throws IOException
        {
        }

        @Override
        public void pclRawText(byte[] rawText) throws IOException {
            // if there are no visible characters in the text we can assume that
            // their font characteristics etc. are not "interesting", so we discard the text
            if (!containsVisibleCharacters(rawText))
                return;

            // The primary key is the font set in effect when the text arrives; SO/SI bytes inside
            // the text may add the other set.
            PCLRawHandlerPaintPCL   rawHandlerPCL = mHandlerPaintDocument.mRawHandlerPaintPCL;
            PCLFontSetKey           primaryKey = rawHandlerPCL.mTextManager.getFontSetKey();
            Set<PCLFontSetKey>      fontSetKeys = enumerateFontSetKeys(rawText, primaryKey);
            addFontReference(rawHandlerPCL.mFontSelectionManager, fontSetKeys);
        }

        /**
         * For example, text made only of spaces, CR and LF returns false, while a single 'A' (0x41
         * > 0x20) returns true.
         */
        private boolean containsVisibleCharacters(byte[] rawText) {
            // bytes up to and including the space character count as invisible
            for (int i = 0; i < rawText.length; i++) {
                if (ByteArrayUtil.getByte(rawText, i) > ' ')
                    return true;
            }
            return false;
        }

        @Override
        public void hpglCommand(String mnemonic, List<byte[]> params) throws IOException {
            // only text rendered by the LB command is inspected
            if (!Objects.equals(mnemonic, "LB"))
                return;

            PCLRawHandlerPaintHPGL  rawHandlerHPGL = mHandlerPaintDocument.mRawHandlerPaintHPGL;
            PCLFontSetKey           primaryKey = rawHandlerHPGL.mTextManager.getFontSetKey();
            Set<PCLFontSetKey>      fontSetKeys;

            // Only in NORMAL mode are the label bytes scanned for SO/SI; in any other mode just
            // the current font set is recorded.
            HPGLTransparentDataMode transDataMode = mRawStateManager.mTransparentDataMode;
            if (transDataMode == HPGLTransparentDataMode.NORMAL) {
                fontSetKeys = enumerateFontSetKeys(params.get(0), primaryKey);
            } else {
                fontSetKeys = Collections.singleton(primaryKey);
            }
            addFontReference(rawHandlerHPGL.mFontSelectionManager, fontSetKeys);
        }

        /**
         * The returned set always starts with primaryKey, then adds each shift target in order of
         * first appearance. For example, with primaryKey PRIMARY and bytes "A",SO,"B",SI,"C" the
         * result is {PRIMARY, SECONDARY}. A shift before the first visible character still leaves
         * primaryKey in the set.
         */
        private Set<PCLFontSetKey> enumerateFontSetKeys(byte[] stringData, PCLFontSetKey primaryKey) {
            Set<PCLFontSetKey>    ret = new LinkedHashSet<>();
            ret.add(primaryKey);

            for (int i = 0; i < stringData.length; i++) {
                int ccode = ByteArrayUtil.getByte(stringData, i);
                switch (ccode) {
                case SO:
                    ret.add(PCLFontSetKey.SECONDARY);
                    break;
                case SI:
                    ret.add(PCLFontSetKey.PRIMARY);
                    break;
                default:
                    break;
                }
            }
            return ret;
        }

        @Override
        public void rawBytes(byte[] rawText) throws IOException {
        }

        @Override
        public void universalExitLanguage() throws IOException {
        }

        @Override
        public void eof() throws IOException {
        }
    }

    /**
     * For each font set key, a selection with a non-negative mFontID is recorded by ID and the
     * current font's descriptor; otherwise it is recorded by its select table.
     */
    private void addFontReference(PCLFontSelectionManager fontSelectionManager, Set<PCLFontSetKey> fontSetKeys)
            throws IOException
    {
        for (PCLFontSetKey fontSetKey : fontSetKeys) {
            PCLFontSelectionManager.PCLFontSelection selection = fontSelectionManager.getSelection(fontSetKey);
            if (selection.mFontID >= 0) {
                PCLFontDescriptor   fontDescriptor = selection.getCurrentFont().getFontDescriptor();
                addFontIDReferences(selection.mFontID, fontDescriptor);
            } else {
                PCLFontSelectTable  fontSelectTable = selection.getFontSelectTable();
                // Zeroes the dimension that this spacing does not use before building the key:
                // height for fixed spacing, pitch otherwise. For example, a fixed table with pitch
                // 10 and height 12 is keyed with height 0 and pitch 10. The write goes to the
                // table returned by getSelection.
                if (fontSelectTable.mFontSpacing == PCLFontSpacing.FIXED) {
                    fontSelectTable.mHeight = 0.0f;
                } else {
                    fontSelectTable.mPitch = 0.0f;
                }
                addFontSelectTableReferences(fontSelectTable);
            }
        }
    }

    /**
     * The page is added to the key's set, so a font used many times on one page is listed once for
     * it.
     */
    private void addFontIDReferences(int fontID, PCLFontDescriptor fontDescriptor) {
        FontIDKey     fontIDKey = new FontIDKey(fontID, fontDescriptor);
        Set<Integer>  pages = mFontIDReferences.computeIfAbsent(fontIDKey, k -> new LinkedHashSet<>());
        pages.add(mCurrentPage);
    }

    private void addFontSelectTableReferences(PCLFontSelectTable fontSelectTable) {
        FontSelectTableKey  key = new FontSelectTableKey(fontSelectTable);
        Set<Integer>        pages = mFontSelectTableReferences.computeIfAbsent(key, k -> new LinkedHashSet<>());
        pages.add(mCurrentPage);
    }
}
