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
 * Handles state changes related with PCL page layouts.
 * 
 */
public final class PCLRawHandlerPageLayout implements PCLRawHandler, PCLPageLayout.PCLPageLayoutResolver, PCLStateful {
	public interface PCLPageLayoutListener {
		void startPage(PCLPageLayout layout) throws IOException;

		void endPage() throws IOException;
	}

	public static final String KEY_PAGE_LAYOUT = "pageLayout";

	public static final String KEY_DUPLEX_PAGE_SIDE_SELECTION = "duplexPageSideSelection";

	private enum DuplexPageSideSelection {
		SELECT_NEXT_SIDE, SELECT_FRONT_SIDE, SELECT_BACK_SIDE;
	}

	// For the handling of these commands by other command handlers a special
	// order is required.
	private static final Set<PCLCommandName> PCL_COMMANDS_CHILDREN_IN_REVERSE_ORDER = new LinkedHashSet<>(
			Arrays.asList(PCLCommandName.PRINTER_RESET, PCLCommandName.ENTER_PCL_MODE));

	/**
	 * Code for page feed (FF).
	 */
	private static final int FF = 0x0C;

	/**
	 * Only these HP-GL mnemonics start a page; all other commands are just forwarded.
	 */
	private static final Set<String> HPGL_MNEMONICS_DRAWING = new HashSet<>(
			Arrays.asList("AA", "AR", "AT", "BZ", "BR", "CI", "PA", "PD", "PE", "PR", "RT", "EA", "ER", "EW", "EP", "FP",
					"PM", "RA", "RR", "WG", "LB"));

	/**
	 * Listener of events related with page selection.
	 */
	private final PCLPageLayoutListener mPageLayoutListener;

	/**
	 * Other handler of commands that will be delegated by this instance.
	 */
	private final List<PCLRawHandler> mChildHandlers = new ArrayList<>();

	/**
	 * Currently active page layout.
	 */
	private PCLPageLayout mPageLayout;

	/**
	 * State concerning the duplex page side selection.
	 */
	private DuplexPageSideSelection mDuplexPageSideSelection;

	/**
	 * Indicates which page side was chosen latest.
	 */
	private PCLDuplexPageSide mLastDuplexPageSide;

	/**
	 * Signalizes whether current page has content.
	 */
	private boolean mHasPageContent;

	/**
	 * Constructor.
	 * 
	 * @param listener
	 *            The listener of events related with page selection.
	 * @throws IOException
	 *             If an error with accessing data happens.
	 */
	public PCLRawHandlerPageLayout(PCLPageLayoutListener listener) throws IOException {
		// Set / reset all fields.
		mPageLayout = new PCLPageLayout();
		// Same starting state that doHandleReset restores.
		mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
		mLastDuplexPageSide = null;
		mHasPageContent = false;
		mPageLayoutListener = listener;
		// Initialize page boundaries.
		updatePageBoundaries();
	}

	@Override
	public Map<String, Object> getState(PCLStateType stateType) {
		// Support only specific state types.
		if (stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateType.DEBUG_ENVIRONMENT) {
			throw new IllegalArgumentException("Not implemented yet.");
		}

		// Combined from all managed handlers.
		Map<String, Object> map = PCLStateUtil.getStateMapByClasses(mChildHandlers, stateType);

		// Own state.
		PCLPageLayout pageLayout = mPageLayout.clone();
		map.put(KEY_PAGE_LAYOUT, pageLayout);
		map.put(KEY_DUPLEX_PAGE_SIDE_SELECTION, mDuplexPageSideSelection);
		return map;
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException {
		// First set state for all other managed handlers.
		PCLStateUtil.setStateMapByClasses(mChildHandlers, state);

		// Own state.
		if (state.containsKey(KEY_PAGE_LAYOUT)) {
			PCLPageLayout pageLayout = (PCLPageLayout) state.get(KEY_PAGE_LAYOUT);
			mPageLayout = pageLayout.clone();
		}
		if (state.containsKey(KEY_DUPLEX_PAGE_SIDE_SELECTION)) {
			// The value must be the enum instance placed by getState, or the cast fails.
			mDuplexPageSideSelection = (DuplexPageSideSelection) state.get(KEY_DUPLEX_PAGE_SIDE_SELECTION);
		}
	}

	/**
	 * Adds another {@link PCLRawHandler} to which commands are delegated by this
	 * instance.
	 * 
	 * @param handler
	 *            The {@link PCLRawHandler} that will be added.
	 */
	public void addChildHandler(PCLRawHandler handler) {
		mChildHandlers.add(handler);
	}

	@Override
	public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
			Map<String, String> options) throws IOException {
		// Forward only.
		for (int i = 0; i < mChildHandlers.size(); i++) {
			mChildHandlers.get(i).pjlCommand(command, words, commandModifier, modifierValue, options);
		}
	}

	@Override
	public void pclCommand(String group, String value, char termination, byte[] terminationBytes) throws IOException {
		// Commands are handled in three steps. A page is finished or started before the children
		// see the command, so they render into the right page. Reset and flush act only after the
		// children have processed the command.
		PCLCommandName cmdName = PCLCommandName.fromRaw(group, termination);
		switch (cmdName) {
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
			case TRANSPARENT_PRINT_DATA:
			case FILL_RECTANGULAR_AREA:
			case START_RASTER_GRAPHICS:
			case TRANSFER_RASTER_DATA_BY_PLANE:
			case TRANSFER_RASTER_DATA_BY_ROW_BLOCK:
			case RASTER_Y_OFFSET:
			case END_RASTER_GRAPHICS:
				doHandleRenderingCommand();
				break;
			default:
			break;
		}
		// Reset-like commands are forwarded to the children in reverse order, all
		// others in normal order.
		if (PCL_COMMANDS_CHILDREN_IN_REVERSE_ORDER.contains(cmdName)) {
			// PRINTER_RESET and ENTER_PCL_MODE reach the children last-added first. Their handling
			// by the other handlers needs this order.
			for (int i = mChildHandlers.size() - 1; i >= 0; i--) {
				mChildHandlers.get(i).pclCommand(group, value, termination, terminationBytes);
			}
		} else {
			for (int i = 0; i < mChildHandlers.size(); i++) {
				mChildHandlers.get(i).pclCommand(group, value, termination, terminationBytes);
			}
		}

		switch (cmdName) {
			// The reset runs after the children have processed it. Any open page is ended before
			// the layout returns to defaults.
			case PRINTER_RESET:
				doHandleReset("Printer reset");
				break;
			case FLUSH_ALL_PAGES:
				handleFlushAllPages(value);
				break;
			default:
			break;
		}
	}

	private void handleSimplexDuplexPrint(String value) throws IOException, PCLException {
		// Finish current page according to old settings.
		doFinishPageIfRequired("Simplex/Duplex print");

		PCLSimplexDuplexMode mode = PCLSimplexDuplexMode.fromCode(PCLValues.parseInt(value));
		// An unknown code leaves the mode unchanged, but the open page has still been finished.
		if (mode != null) {
			// Change current state accordingly.
			mPageLayout.mSimplexDuplexMode = mode;
			updateDuplexPageSide();
		}
	}

	private void handlePageSize(String value) throws IOException, PCLException {
		// Finish current page according to old settings.
		doFinishPageIfRequired("Page size");

		PCLPageSize mSizeSelector = PCLPageSize.fromCode(PCLValues.parseInt(value));
		if (mSizeSelector != null) {
			// Change immediately.
			mPageLayout.mSizeSelector = mSizeSelector;
			updatePageBoundaries();
		}
	}

	private void handlePageOrientation(String value) throws IOException, PCLException {
		// Finish current page according to old settings.
		doFinishPageIfRequired("Page orientation");

		PCLPageOrientation orientation = PCLPageOrientation.fromCode(PCLValues.parseInt(value));
		if (orientation != null) {
			// Change immediately.
			mPageLayout.mOrientation = orientation;
			updatePageBoundaries();
		}
	}

	private void handleDuplexPageSideSelection(String value) throws IOException, PCLException {
		// Finish current page according to old settings.
		doFinishPageIfRequired("Duplex Page Side Selection");

		int val = PCLValues.parseInt(value);
		switch (val) {
			case 0:
				mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
				break;
			case 1:
				mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_FRONT_SIDE;
				break;
			case 2:
				mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_BACK_SIDE;
				break;
			// Values other than 0 to 2 keep the previous selection. The page side is still
			// recomputed.
			default:
			break;
		}
		updateDuplexPageSide();
	}

	private void handleFlushAllPages(String value) throws IOException {
		int val = PCLValues.parseInt(value);
		// Only value 1 ends the current page. Other values are just forwarded.
		if (val == 1) {
			doFinishPageIfRequired("Flush all pages");
		}
	}

	@Override
	public void pclRawText(byte[] bytes) throws IOException {
		// Start the page before forwarding if a page feed (FF) or a printing
		// character is found.
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// Only FF or bytes 0x20 and above start a page. For example, a buffer of CR LF alone
			// starts none, but "A" does. An FF on an empty page starts one, so it still yields a
			// blank page.
			if (b == FF || b >= 0x20) {
				doHandleRenderingCommand();
			}
		}

		// Forward the PCL raw text data.
		for (int i = 0; i < mChildHandlers.size(); i++) {
			mChildHandlers.get(i).pclRawText(bytes);
		}

		// After the children processed the data, finish the page for each FF.
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if (b == FF) {
				// Finish current page.
				doFinishPageIfRequired("FF");
			}
		}
	}

	@Override
	public void hpglCommand(String command, List<byte[]> arguments) throws IOException {
		// If a drawing command is found, handle it as rendering command first.
		if (HPGL_MNEMONICS_DRAWING.contains(command)) {
			doHandleRenderingCommand();
		}

		// Forward to other command handlers.
		for (int i = 0; i < mChildHandlers.size(); i++) {
			mChildHandlers.get(i).hpglCommand(command, arguments);
		}
	}

	/**
	 * Raw bytes are neither rendered nor forwarded to the children.
	 */
	@Override
	public void rawBytes(byte[] bytes) throws IOException {
		// Do nothing.
	}

	@Override
	public void eof() throws IOException {
		// Children get EOF last-added first, then the open page is finished.
		for (int i = mChildHandlers.size() - 1; i >= 0; i--) {
			mChildHandlers.get(i).eof();
		}

		doFinishPageIfRequired("EOF");
	}
	
	@Override
	public void universalExitLanguage() throws IOException {
		// Children see the exit last-added first, then this handler resets.
		for (int i = mChildHandlers.size() - 1; i >= 0; i--) {
			mChildHandlers.get(i).universalExitLanguage();
		}
		
		doHandleReset("Universal exit language");
	}

	/**
	 * This method handles rendering commands.<br/>
	 * <br/>
	 * This is called by HPGL, PCL raw text and other commands that draw something
	 * to the currently selected page. If the current page has no content yet, the
	 * page is started at the listener.
	 * 
	 * @throws IOException
	 *             If an error with accessing data happens.
	 */
	private void doHandleRenderingCommand() throws IOException {
		// The page is started lazily on the first rendering command. The listener gets a clone, so
		// later layout changes don't reach the page it was given.
		if (!mHasPageContent) {
			// Before drawing something start the page.
			PCLPageLayout layout = mPageLayout.clone();
			// Then forward it to the listener for handling.
			mPageLayoutListener.startPage(layout);
			mHasPageContent = true;
		}
	}

	/**
	 * This method handles the reset of this instance.<br/>
	 * <br/>
	 * Firstly the current page is finished if required, and secondly the page
	 * related state of this instance is reset.
	 * 
	 * @param debugCommand
	 *            The command that will be treated as causing the page to finish for
	 *            debug purposes.
	 * @throws IOException
	 *             If an error with accessing data happens.
	 */
	private void doHandleReset(String debugCommand) throws IOException {
		// Finish current page in old state.
		doFinishPageIfRequired(debugCommand);
		// Set / reset all fields.
		mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
		mLastDuplexPageSide = null;
		mHasPageContent = false;
		// Reset the page layout.
		mPageLayout.reset();
		// Update.
		updatePageBoundaries();
	}

	private void doFinishPageIfRequired(String debugCommand) throws IOException {
		// Finish page only when it has content.
		if (mHasPageContent) {
			// After each page the selection falls back to SELECT_NEXT_SIDE, so an explicit front
			// or back choice covers only one page. In duplex, a FRONT page makes the next page
			// BACK.
			mPageLayoutListener.endPage();
			mHasPageContent = false;
			// Advance the page number, remember the last page side, reset the page side
			// selection mode and update the duplex page side.
			mPageLayout.mPageNumber++;
			mLastDuplexPageSide = mPageLayout.mDuplexPageSide;
			mDuplexPageSideSelection = DuplexPageSideSelection.SELECT_NEXT_SIDE;
			updateDuplexPageSide();
		}
	}

	/**
	 * This method updates the current state of the handler by recalculating duplex
	 * page side stuff. This should be invoked if simplex/duplex mode or the page
	 * side selection mode are changed.
	 */
	private void updateDuplexPageSide() {
		// In simplex mode the page side is always null, whatever the selection state.
		if (mPageLayout.mSimplexDuplexMode == PCLSimplexDuplexMode.SIMPLEX) {
			// No page side in simplex mode.
			mPageLayout.mDuplexPageSide = null;
		} else {
			// Calculate what's the next page side.
			switch (mDuplexPageSideSelection) {
				case SELECT_FRONT_SIDE:
					mPageLayout.mDuplexPageSide = PCLDuplexPageSide.FRONT;
					break;
				case SELECT_BACK_SIDE:
					mPageLayout.mDuplexPageSide = PCLDuplexPageSide.BACK;
					break;
				case SELECT_NEXT_SIDE:
					// With no earlier page side, at start or after a reset, the first duplex page
					// is FRONT.
					if (mLastDuplexPageSide == null) {
						mPageLayout.mDuplexPageSide = PCLDuplexPageSide.FRONT;
					} else {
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
				default:
					throw new IllegalStateException("Corrupted code.");
			}
		}
	}

	/**
	 * This method updates the current page boundaries based on the current page
	 * layout.
	 */
	private void updatePageBoundaries() {
		// Boundaries follow size and orientation. They are recomputed whenever either changes and
		// on reset.
		mPageLayout.mPageBoundaries = mPageLayout.mSizeSelector.getBoundaries(mPageLayout.mOrientation);
	}

	@Override
	public PCLPageLayout getPageLayout() {
		return mPageLayout.clone();
	}

	@Override
	public PCLPageSize.PCLPageBoundaries getPageBoundaries() {
		return mPageLayout.mPageBoundaries;
	}
}
