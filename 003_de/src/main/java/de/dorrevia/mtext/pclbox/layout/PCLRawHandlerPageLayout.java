package de.dorrevia.mtext.pclbox.layout;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateUtil;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link PCLRawHandler PCL raw handler} that takes care of the logical
 * page division. In particular, the RESET command, page setup commands,
 * rendering commands, FF and EOF start and finish pages.
 */
public final class PCLRawHandlerPageLayout implements PCLRawHandler, PCLPageLayout.PCLPageLayoutResolver, PCLStateful {
    /** PCL commands whose handlers must be called in reverse order */
    private static final Set<PCLCommandName> PCL_COMMANDS_CHILDREN_IN_REVERSE_ORDER = new LinkedHashSet<>(
            Arrays.asList(PCLCommandName.PRINTER_RESET, PCLCommandName.ENTER_PCL_MODE));

    /** The control code for FF (Form Feed) */
    private static final int FF = 0x0c;

    /** The key for the page layout in a state map */
    public static final String KEY_PAGE_LAYOUT = "pageLayout";

    /** The key for the duplex page side selection in a state map */
    public static final String KEY_DUPLEX_PAGE_SIDE_SELECTION = "duplexPageSideSelection";

    /** Mnemonics for drawing commands in HPGL */
    private static final Set<String> HPGL_MNEMONICS_DRAWING = new HashSet<>(Arrays.asList(
            "AA", "AR", "AT", "BZ", "BR", "CI", "PA", "PD", "PE", "PR", "RT",
            "EA", "ER", "EW", "EP", "FP", "PM", "RA", "RR", "WG", "LB"));

    /** A description of the page layout */
    private PCLPageLayout mPageLayout;

    /** The page layout listener */
    private final PCLPageLayoutListener mPageLayoutListener;

    /**
     * The setting for selecting a duplex page side from the results of
     * performed duplex page side operations.
     */
    private DuplexPageSideSelection mDuplexPageSideSelection;

    /** The duplex side of the last finished page */
    private PCLDuplexPageSide mLastDuplexPageSide;

    /** Whether the current page has printable content */
    private boolean mHasPageContent;

    /** A list of child handlers */
    private final List<PCLRawHandler> mChildHandlers;

    public PCLRawHandlerPageLayout(PCLPageLayoutListener pageLayoutListener) throws IOException {
        mChildHandlers = new ArrayList<PCLRawHandler>();
        mPageLayout = new PCLPageLayout();
        mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
        mLastDuplexPageSide = null;
        mHasPageContent = false;
        mPageLayoutListener = pageLayoutListener;
        // Boundaries are computed now so getPageBoundaries is valid before any command arrives.
        updatePageBoundaries();
    }

    @Override
    public Map<String, Object> getState(PCLStateType stateType) {
        // For consistent behaviour return a copied page layout for modified print environment
        if (stateType == PCLStateType.MODIFIED_PRINT_ENVIRONMENT || stateType == PCLStateType.DEBUG_ENVIRONMENT) {
            // The state holds the children's states plus a copy of the layout, so later changes
            // here do not change a saved state.
            Map<String, Object> state = PCLStateUtil.getStateMapByClasses(mChildHandlers, stateType);
            state.put(KEY_PAGE_LAYOUT, mPageLayout.clone());
            state.put(KEY_DUPLEX_PAGE_SIDE_SELECTION, mDuplexPageSideSelection);
            return state;
        }
        else {
            // Any other state type is rejected.
            throw new IllegalArgumentException("Not implemented yet.");
        }
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        // The children are restored first; the layout is copied on the way in, so the caller's map
        // can be reused.
        PCLStateUtil.setStateMapByClasses(mChildHandlers, state);
        if (state.containsKey(KEY_PAGE_LAYOUT)) {
            // Keys that are missing leave the current values unchanged.
            mPageLayout = ((PCLPageLayout)state.get(KEY_PAGE_LAYOUT)).clone();
        }
        if (state.containsKey(KEY_DUPLEX_PAGE_SIDE_SELECTION)) {
            mDuplexPageSideSelection = (DuplexPageSideSelection)state.get(KEY_DUPLEX_PAGE_SIDE_SELECTION);
        }
    }

    public void addChildHandler(PCLRawHandler childHandler) {
        // The order of addition sets the call order for children: forward for most events,
        // reversed for reset, enter PCL mode, UEL and EOF.
        mChildHandlers.add(childHandler);
    }

    /** {@inheritDoc} */
    @Override
    public void pjlCommand(String command, String words, String commandModifier, String commandValue,
            Map<String, String> environmentVariables) throws IOException {
        for (int i = 0; i < mChildHandlers.size(); ++i) {
            mChildHandlers.get(i).pjlCommand(command, words, commandModifier, commandValue, environmentVariables);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void pclCommand(String paramChar, String value, char termChar, byte[] data) throws IOException {
        // Intercept page related commands to update the page object correctly,
        // and rendering commands to start a page.
        PCLCommandName pclCommandName = PCLCommandName.fromRaw(paramChar, termChar);
        // Setup commands end the current page before the layout changes, so the finished page
        // keeps the layout it was started with.
        switch (pclCommandName) {
        case SIMPLEX_DUPLEX_PRINT:
            handleSimplexDuplexPrint(value);
            break;
        case PAGE_SIZE:
            handlePageSize(value);
            break;
        case PAGE_ORIENTATION:
            handlePageOrientation(value);
            break;
        case DUPLEX_PAGE_SIDE_SELECTION:
            handleDuplexPageSideSelection(value);
            break;
        // Rendering commands start the page before any child receives them, so children always see
        // startPage first.
        case TRANSPARENT_PRINT_DATA:
        case FILL_RECTANGULAR_AREA:
        case START_RASTER_GRAPHICS:
            doHandleRenderingCommand();
            break;
        case END_RASTER_GRAPHICS:
        case RASTER_Y_OFFSET:
        case TRANSFER_RASTER_DATA_BY_PLANE:
        case TRANSFER_RASTER_DATA_BY_ROW_BLOCK:
            doHandleRenderingCommand();
            break;
        }

        // PRINTER_RESET and ENTER_PCL_MODE go to the children last-added first, so a handler added
        // later undoes its state before the handlers it was added after.
        boolean inReverseOrder = PCL_COMMANDS_CHILDREN_IN_REVERSE_ORDER.contains(pclCommandName);
        if (inReverseOrder) {
            // Call children in reverse order
            for (int i = mChildHandlers.size() - 1; i >= 0; --i) {
                mChildHandlers.get(i).pclCommand(paramChar, value, termChar, data);
            }
        }
        else {
            // Call children in order
            for (int i = 0; i < mChildHandlers.size(); ++i) {
                mChildHandlers.get(i).pclCommand(paramChar, value, termChar, data);
            }
        }

        // Reset and flush run only after all children have seen the command, so the page is ended
        // after the children have handled it.
        switch (pclCommandName) {
        case PRINTER_RESET:
            doHandleReset("Printer reset");
            break;
        case FLUSH_ALL_PAGES:
            handleFlushAllPages(value);
            break;
        }
    }

    /**
     * @param value the value part of the command
     */
    private void handleSimplexDuplexPrint(String value) throws IOException, PCLException {
        doFinishPageIfRequired("Simplex/Duplex print");

        // Codes without a known mode are ignored, but the open page has already been ended.
        PCLSimplexDuplexMode simplexDuplexMode = PCLSimplexDuplexMode.fromCode(PCLValues.parseInt(value));
        if (simplexDuplexMode != null) {
            mPageLayout.mSimplexDuplexMode = simplexDuplexMode;
            updateDuplexPageSide();
        }
    }

    /**
     * @param value the value part of the command
     */
    private void handlePageSize(String value) throws IOException, PCLException {
        doFinishPageIfRequired("Page size");

        // Unknown size codes leave the size unchanged; the open page has still been ended.
        PCLPageSize pageSize = PCLPageSize.fromCode(PCLValues.parseInt(value));
        if (pageSize != null) {
            mPageLayout.mSizeSelector = pageSize;
            updatePageBoundaries();
        }
    }

    /**
     * @param value the value part of the command
     */
    private void handlePageOrientation(String value) throws IOException, PCLException {
        doFinishPageIfRequired("Page orientation");

        // Unknown orientation codes leave the orientation unchanged; the open page has still been
        // ended.
        PCLPageOrientation orientation = PCLPageOrientation.fromCode(PCLValues.parseInt(value));
        if (orientation != null) {
            mPageLayout.mOrientation = orientation;
            updatePageBoundaries();
        }
    }

    /**
     * @param value the value part of the command
     */
    private void handleDuplexPageSideSelection(String value) throws IOException, PCLException {
        doFinishPageIfRequired("Duplex Page Side Selection");

        int v = PCLValues.parseInt(value);
        switch (v) {
        // Values other than 0, 1 and 2 keep the current selection, but the page is still ended and
        // the side recomputed.
        case 0:
            // Select the next side
            mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
            break;
        case 1:
            // Front
            mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_FRONT_SIDE;
            break;
        // Back side
        case 2:
            mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_BACK_SIDE;
            break;
        }

        // Update the duplex page side
        updateDuplexPageSide();
    }

    /**
     * @param value the value part of the command
     */
    private void handleFlushAllPages(String value) throws IOException {
        int pageCopies = PCLValues.parseInt(value);
        // Only the value 1 ends the page; any other value leaves it open.
        if (pageCopies == 1) {
            // Eject the current page as-is
            doFinishPageIfRequired("Flush all pages");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void pclRawText(byte[] textData) throws IOException {
        for (int i = 0; i < textData.length; ++i) {
            // Masking with 0xff makes bytes 0x80 to 0xff count as printable; for example the byte
            // -12 becomes 244, which is >= 32.
            int code = textData[i] & 0xff;
            // FF also counts as content, so a lone FF on an empty page starts a page and the
            // second pass ends it right away, giving an empty page.
            if (code == FF || code >= 32) {
                // Consider FF and everything printable as a rendering command.
                doHandleRenderingCommand();
            }
        }

        // Pass the data to the children
        for (int i = 0; i < mChildHandlers.size(); ++i) {
            mChildHandlers.get(i).pclRawText(textData);
        }

        // This second pass runs after the children, so the text before the FF belongs to the page
        // being ended.
        for (int i = 0; i < textData.length; ++i) {
            int code = textData[i] & 0xff;
            // Each FF ends at most one page; a second FF with no content in between ends nothing.
            if (code == FF) {
                // A form feed finishes the page
                doFinishPageIfRequired("FF");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void rawBytes(byte[] rawData) throws IOException {
        // Raw bytes are not passed to the children
    }

    /** {@inheritDoc} */
    @Override
    public void hpglCommand(String command, List<byte[]> commandData) throws IOException {
        // Only the listed drawing mnemonics start a page; other HPGL commands pass to the children
        // without one.
        if (HPGL_MNEMONICS_DRAWING.contains(command)) {
            // We assume the HPGL command to create rendering data
            // (or at least to modify the current position) and consider
            // the page to contain content
            doHandleRenderingCommand();
        }

        // Call children
        for (int i = 0; i < mChildHandlers.size(); ++i) {
            mChildHandlers.get(i).hpglCommand(command, commandData);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void universalExitLanguage() throws IOException {
        // Children are closed in reverse order before this handler ends its page and resets the
        // layout.
        for (int i = mChildHandlers.size() - 1; i >= 0; --i) {
            mChildHandlers.get(i).universalExitLanguage();
        }
        doHandleReset("Universal exit language");
    }

    /** {@inheritDoc} */
    @Override
    public void eof() throws IOException {
        // The last page is ended only after every child has seen EOF.
        for (int i = mChildHandlers.size() - 1; i >= 0; --i) {
            mChildHandlers.get(i).eof();
        }
        doFinishPageIfRequired("EOF");
    }

    /**
     * Perform a rendering.
     */
    private void doHandleRenderingCommand() throws IOException {
        if (!mHasPageContent) {
            // The listener gets a copy, so later setup commands do not change the layout of a page
            // already started.
            mPageLayoutListener.startPage(mPageLayout.clone());
            mHasPageContent = true;
        }
    }

    private void doHandleReset(String debugCommand) throws IOException {
        // The open page is ended with the old layout before the layout is reset; this also moves
        // the page number up.
        doFinishPageIfRequired(debugCommand);
        mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
        // Forgetting the last side makes the next duplex page a front side again.
        mLastDuplexPageSide = null;
        mHasPageContent = false;
        mPageLayout.reset();
        // The boundaries are recomputed from the reset size and orientation so they never lag
        // behind them.
        updatePageBoundaries();
    }

    /**
     * If required, finish the current page.
     * This should be called before certain commands.
     *
     * @param debugCommand the PCL command causing the page to finish; currently unused.
     */
    private void doFinishPageIfRequired(String debugCommand) throws IOException {
        // Without content nothing happens: the page number and side selection stay unchanged.
        if (mHasPageContent) {
            mPageLayoutListener.endPage();

            mHasPageContent = false;

            // Increment the logical page number
            mPageLayout.mPageNumber++;

            // Consume the duplex page side selection
            mLastDuplexPageSide = mPageLayout.mDuplexPageSide;
            // An explicit front or back selection applies to one page only; after that, sides
            // alternate again.
            mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
            updateDuplexPageSide();
        }
    }

    /**
     * Update the duplex page side according to the last logical page and the duplex page side selection.
     */
    private void updateDuplexPageSide() {
        // In simplex mode the side is null, whatever selection is set.
        if (mPageLayout.mSimplexDuplexMode == PCLSimplexDuplexMode.SIMPLEX) {
            // A clear choice
            mPageLayout.mDuplexPageSide = null;
        }
        else {
            // Duplex printing, select the next page side unless overridden
            switch (mDuplexPageSideSelection) {
            case SELECT_NEXT_SIDE:
                // The first duplex page, or the first after a reset, is the front.
                if (mLastDuplexPageSide == null) {
                    // No last page side, select front
                    mPageLayout.mDuplexPageSide = PCLDuplexPageSide.FRONT;
                }
                else {
                    // There is a last page side
                    switch (mLastDuplexPageSide) {
                    case FRONT:
                        mPageLayout.mDuplexPageSide = PCLDuplexPageSide.BACK;
                        break;
                    case BACK:
                        mPageLayout.mDuplexPageSide = PCLDuplexPageSide.FRONT;
                        break;
                    default:
                        throw new IllegalStateException("Corrupted code.");
                    }
                }
                break;
            case SELECT_FRONT_SIDE:
                mPageLayout.mDuplexPageSide = PCLDuplexPageSide.FRONT;
                break;
            case SELECT_BACK_SIDE:
                mPageLayout.mDuplexPageSide = PCLDuplexPageSide.BACK;
                break;
            default:
                throw new IllegalStateException("Corrupted code.");
            }
        }
    }

    private void updatePageBoundaries() {
        mPageLayout.mPageBoundaries = mPageLayout.mSizeSelector.getBoundaries(mPageLayout.mOrientation);
    }

    /** {@inheritDoc} */
    @Override
    public PCLPageLayout getPageLayout() {
        // Return a defensive copy
        return mPageLayout.clone();
    }

    /** {@inheritDoc} */
    @Override
    public PCLPageSize.PCLPageBoundaries getPageBoundaries() {
        // This returns the field itself, not a copy of the layout.
        return mPageLayout.mPageBoundaries;
    }

    /**
     * The interface for receiving page layout notifications.
     */
    public static interface PCLPageLayoutListener {
        /**
         * Start a page.
         */
        void startPage(PCLPageLayout pageLayout) throws IOException;

        /**
         * End a page.
         */
        void endPage() throws IOException;
    }

    /**
     * An enumeration of possible settings for duplex page side selection.
     */
    private static enum DuplexPageSideSelection {
        /** Select next side */
        SELECT_NEXT_SIDE,
        /** Select the front side */
        SELECT_FRONT_SIDE,
        /** Select the back side */
        SELECT_BACK_SIDE,
    }
}
