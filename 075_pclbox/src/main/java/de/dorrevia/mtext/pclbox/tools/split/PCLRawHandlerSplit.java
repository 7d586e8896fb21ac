package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.io.out.OutputStreamFactory;
import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.layout.PCLRawHandlerPageLayout;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.printer.PCLPrinterFonts;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.HPGLPenManager;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.HPGLPlotManager;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.HPGLScaleManager;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.PCLRawHandlerPaintHPGL;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLPositionManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLRawHandlerPaintPCL;
import de.dorrevia.mtext.pclbox.paint.painters.DiscardPCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.raster.PCLRasterManager;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.raw.recorder.PCLRawItem;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Main class splitting output
 */
public final class PCLRawHandlerSplit implements PCLRawHandler, PCLStateful {

    /**
     * DPI default value (used for PCL rendering)
     */
    private static final int DEFAULT_DPI = 300;

    /**
     * Factory for output streams (each output will get its own stream)
     */
    private final OutputStreamFactory<String> mOutputStreamFactory;

    /**
     * Decision maker for which page should be output to which PCL file
     */
    private final PCLSplitDecisionMaker mSplitDecisionMaker;

    /**
     * Properties of current page
     */
    private static class CurrentPageProperties {
        /**
         * Whether current page is expected to depend on state of previous page.
         */
        boolean mStateDependsOnPreviousPage = false;

        /**
         * True if next (or current) HPGL command is first on page
         */
        boolean mNextHPGLIsFirstOnCurrentPage = true;

        /**
         * True if the outputs have already been notified about page start
         */
        boolean mPageStarted = false;

        /**
         * True if the endPage event has already been received
         */
        boolean mPageEnded = false;
    }

    // Configuration of page start and end comments
    private PCLSplitCommentConfig mCommentConfig = new PCLSplitCommentConfig(null, null);

    // Handlers doing all the work on input
    private final PCLRawHandlerPageLayout mRawHandlerPageLayout;
    private final PCLRawHandlerPaintPCL mRawHandlerPaintPCL;
    private final PCLRawHandlerPaintHPGL mRawHandlerPaintHPGL;

    // Current page number
    private int mPage = 1;

    // Properties of current page
    private CurrentPageProperties mPageProperties = new CurrentPageProperties();

    // Output for all pages
    private PCLSplitOutput mOutputAll = new PCLSplitOutput.OutputAll();

    // List of outputs to use. Map to ensure a reliable sequence: outputId -> output
    private Map<String, PCLSplitOutput> mOutputs = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param outputStreamFactory Factory to create output streams
     * @param splitDecisionMaker  Decision maker for which page goes to which file
     * @throws IOException Thrown if something could not be created
     */
    public PCLRawHandlerSplit(OutputStreamFactory<String> outputStreamFactory,
                              PCLSplitDecisionMaker splitDecisionMaker) throws IOException {
        mOutputStreamFactory = outputStreamFactory;
        mSplitDecisionMaker = splitDecisionMaker;

        // The listener receives start and end events for pages. All per-page output switching
        // happens from these events.
        mRawHandlerPageLayout = new PCLRawHandlerPageLayout(new PCLSplitPageLayoutListener());
        mRawHandlerPaintPCL = new PCLRawHandlerPaintPCL(mRawHandlerPageLayout);
        // The HPGL handler is built on the PCL handler's mHPGLLink, so both trackers work on
        // linked state. HPGL commands update the same page tracking that PCL commands do.
        mRawHandlerPaintHPGL = new PCLRawHandlerPaintHPGL(mRawHandlerPaintPCL.mHPGLLink);

        mRawHandlerPageLayout.addChildHandler(mRawHandlerPaintHPGL);
        mRawHandlerPageLayout.addChildHandler(mRawHandlerPaintPCL);

        // Configure all handlers; the painter discards everything, only the state tracking is needed
        PCLPaintContext context = new PCLPaintContext(DEFAULT_DPI, PCLPrinterFonts.DEFAULT);
        mRawHandlerPaintPCL.setContext(context);
        mRawHandlerPaintHPGL.setContext(context);
        mRawHandlerPaintPCL.setPainter(DiscardPCLBoxPainter.INSTANCE);
        mRawHandlerPaintHPGL.setPainter(DiscardPCLBoxPainter.INSTANCE);
    }

    /**
     * Update the config for start and end page comment(s).
     *
     * @param commentConfig Configuration
     */
    public void setCommentConfig(PCLSplitCommentConfig commentConfig) {
        // Outputs keep the config they were created with, so a new config applies only to outputs
        // created after this call. It must not be null, because outputs read its fields at every
        // page start and end.
        mCommentConfig = commentConfig;
    }

    /**
     * Process raw text
     * @param data Raw text data
     * @throws IOException Thrown if writing fails
     */
    @Override
    public void pclRawText(byte[] data) throws IOException {
        // The layout handler runs first because its startPage event creates outputs and sets their
        // save flags. The forwarding below then uses the handlers chosen for the page this data
        // belongs to.
        mRawHandlerPageLayout.pclRawText(data);

        // Process all outputs
        for(PCLSplitOutput output : mOutputs.values()) {
            output.getActiveHandler().pclRawText(data);
        }
        mOutputAll.getActiveHandler().pclRawText(data);

        // Page end is handled only after the data has reached every output, so the last item of a
        // page is still written into that page.
        processPageEndIfNeeded();
    }

    /**
     * Process Normal PCL command
     * @param group          Group name (e.g. "*p", "&a" or "%")
     * @param value          Parameter value (e.g. "100" or "1.25") or null if no parameter is present
     * @param termination    Termination (e.g. 'X')
     * @throws IOException Thrown if writing fails
     */
    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        PCLCommandName command = PCLCommandName.fromRaw(group, termination);

        // Commands ignored in raster mode are not saved while raster mode is active
        boolean saveCommand = true;
        // Raster mode is queried before the layout handler sees the command. The decision
        // therefore uses the mode in effect when the command arrived, not the mode the command may
        // switch to.
        if (mRawHandlerPaintPCL.mRasterManager.isRasterMode()) {
            PCLRasterManager.PCLCommandRasterModeBehavior rasterModeBehavior =
                PCLRasterManager.getCommandRasterModeBehavior(command);
            if (rasterModeBehavior == PCLRasterManager.PCLCommandRasterModeBehavior.IGNORE_COMMAND_IN_RASTER_MODE) {
                saveCommand = false;
            }
        }

        // From here on, the position and raster managers reflect this command.
        mRawHandlerPageLayout.pclCommand(group, value, termination, data);

        // PUSH/POP cursor position is never copied; instead the resulting cursor position is written
        if (command == PCLCommandName.PUSH_POP_CURSOR_POSITION) {
            // Push and pop never reach an output or the state holder. A pop is replaced by an
            // explicit position, so output files that skip pages need no matching push.
            saveCommand = false;

            // Parameter value 1 restores a position, so write out the cursor position now in effect
            if (value != null && value.equals("1")) {
                // The layout handler has already applied the pop, so the position manager now
                // holds the restored position.
                for(PCLSplitOutput output : mOutputs.values()) {
                    storeCursorPosition(output.getActiveHandler());
                }
                storeCursorPosition(mOutputAll.getActiveHandler());
            }
        }

        if (saveCommand) {
            // Process all outputs
            for (PCLSplitOutput output : mOutputs.values()) {
                output.getActiveHandler().pclCommand(group, value, termination, data);
            }
            mOutputAll.getActiveHandler().pclCommand(group, value, termination, data);
        }

        // A page may continue an HPGL plotting section of the previous page. In this case the pen
        // position has to be restored when HPGL/2 mode is entered for the first time on the new page.
        if (command == PCLCommandName.ENTER_HPGL_MODE) {
            // Only the first entry into HPGL/2 mode on a page is of interest
            if (mPageProperties.mNextHPGLIsFirstOnCurrentPage) {
                // The flag is cleared even when nothing is restored, so later HPGL entries on the
                // same page never restore the position.
                mPageProperties.mNextHPGLIsFirstOnCurrentPage = false;

                if (mPageProperties.mStateDependsOnPreviousPage) {
                    // Only when the previous pen position is kept (no parameter or value 0)
                    if (value == null || value.equals("0")) {
                        // The plotter position is read after the layout handler processed the mode
                        // change, so it is the position carried over from the previous page.
                        for (PCLSplitOutput output : mOutputs.values()) {
                            storeHPGLPlotterPosition(output.getActiveHandler());
                        }
                        storeHPGLPlotterPosition(mOutputAll.getActiveHandler());
                    }
                }
            }
        }

        processPageEndIfNeeded();
    }

    /**
     * Process HPGL2 command
     * @param mnemonic   2 letters, upper case required
     * @param parameters Parameters,
     * @throws IOException Thrown if writing fails
     */
    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        // The layout handler sees every HPGL command, including PA and PR, so the tracked plotter
        // position stays exact.
        mRawHandlerPageLayout.hpglCommand(mnemonic, parameters);

        boolean save = true;

        // PA and PR are only passed to outputs saving the current page; for all others the
        // plotter position is restored separately when needed.
        switch (mnemonic) {
            case "PA":
            case "PR":
                save = false;
                break;
            default:
                // Do nothing
                break;
        }

        for(PCLSplitOutput output : mOutputs.values()) {
            // Process all outputs currently saving their page out
            if (save || output.isSaveCurrentPageSet()) {
                output.getActiveHandler().hpglCommand(mnemonic, parameters);
            }
        }

        if (save) {
            // The global state holder never receives PA or PR. The position is rewritten from the
            // plotter manager when a page needs it.
            mOutputAll.getActiveHandler().hpglCommand(mnemonic, parameters);
        }

        processPageEndIfNeeded();
    }

    /**
     * Process PJL command
     * @param command           Keyword of the command (e.g. "@PJL")
     * @param words             Words (optional, might be null or empty)
     * @param commandModifier   Command modifier (optional, might be null)
     * @param modifierValue     Modifier value (optional, might be null)
     * @param options           Options
     * @throws IOException Thrown if writing fails
     */
    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
                           Map<String, String> options) throws IOException {
        // Process all outputs
        for(PCLSplitOutput output : mOutputs.values()) {
            // PJL commands bypass the layout handler, so they can never start or end a page.
            output.getActiveHandler().pjlCommand(command, words, commandModifier, modifierValue, options);
        }
        mOutputAll.getActiveHandler().pjlCommand(command, words, commandModifier, modifierValue, options);
    }

    /**
     * Raw bytes reach neither the layout handler nor any output.
     */
    @Override
    public void rawBytes(byte[] data) throws IOException {
        // Ignore
    }

    /**
     * Handler for Universal Exit Language (usually 1B 25 2D 31 32 33 34 35 58)
     *
     * @throws IOException Thrown if writing fails
     */
    @Override
    public void universalExitLanguage() throws IOException {
        // The layout handler runs first, as for every other command, so a page end it reports is
        // processed after forwarding.
        mRawHandlerPageLayout.universalExitLanguage();

        // Process all outputs
        mOutputAll.getActiveHandler().universalExitLanguage();
        for(PCLSplitOutput output : mOutputs.values()) {
            output.getActiveHandler().universalExitLanguage();
        }

        processPageEndIfNeeded();
    }

    /**
     * End of file
     *
     * @throws IOException Thrown if an error occurred
     */
    @Override
    public void eof() throws IOException {
        // No page end is processed here. Closing writes each started output's trailer, even if its
        // last page never ended.
        mRawHandlerPageLayout.eof();
        closeOutputs();
    }

    /**
     * Listener for page layout events.
     */
    private class PCLSplitPageLayoutListener implements PCLRawHandlerPageLayout.PCLPageLayoutListener {

        @Override
        public void startPage(PCLPageLayout pageLayout) throws IOException {
            // A page already started is not started again
            if (!mPageProperties.mPageStarted) {
                // Only the first startPage of a page counts. The flag resets when the page end
                // replaces the page properties.
                mPageProperties.mPageStarted = true;

                // Save flags must be set and new outputs created before pageStart. pageStart opens
                // the file or replays pending commands only for outputs that save this page.
                prepareOutputsForPage(mPage);
                for (PCLSplitOutput output : mOutputs.values()) {
                    output.pageStart(mPage);
                }
                mOutputAll.pageStart(mPage);
            }
        }

        @Override
        public void endPage() throws IOException {
            // Only recorded here. The output work waits until the current command has been
            // forwarded, see processPageEndIfNeeded.
            mPageProperties.mPageEnded = true;
        }
    }

    /**
     * In case current page was ended, complete the final processing for it and prepare the next page.
     * Call after the current command has been passed to all outputs.
     * @throws IOException Thrown if writing fails
     */
    private void processPageEndIfNeeded() throws IOException {
        if (mPageProperties.mPageEnded) {
            for(PCLSplitOutput output : mOutputs.values()) {
                output.pageEnd(mPage);
            }
            mOutputAll.pageEnd(mPage);

            // Closing follows pageEnd so that the end-of-page comment is written before the file
            // is finished.
            closeOutputsAfterPage(mPage);
            mPage += 1;
            mPageProperties = new CurrentPageProperties();
            // Checked after pageEnd, so the state holder has already processed the end of the
            // page. An empty holder means the next page starts from a clean state.
            mPageProperties.mStateDependsOnPreviousPage = !mOutputAll.getStateHolderHandler().isEmpty();

            if (mPageProperties.mStateDependsOnPreviousPage) {
                // The cursor position goes into the state holder and into the pending store of
                // every open output here. Outputs that first start later receive it with their
                // initial state.
                generatePendingCommands(mPage);
            }
        }
    }

    /**
     * Start pages for all outputs responsible for page given, or create a new output.
     * @param page Page number
     */
    private void prepareOutputsForPage(int page) {
        // Outputs responsible for the current page
        Set<String> thisPageOutputs = mSplitDecisionMaker.getOutputs(page);
        // Null counts as no outputs. The set is copied because the loop below removes ids from it,
        // and ControlFile returns its stored set.
        thisPageOutputs = thisPageOutputs != null ? new LinkedHashSet<>(thisPageOutputs) : new LinkedHashSet<>();

        // For all existing outputs, start page if it should be included
        for(PCLSplitOutput output : mOutputs.values()) {
            String outputId = output.getOutputId();
            // Removal tells whether this output is listed for the page. Ids still left after the
            // loop have no output yet.
            boolean saveThisPage = thisPageOutputs.remove(outputId);
            output.setSaveCurrentPage(saveThisPage);
        }

        // For all remaining (new) output ids, create new outputs and start new pages
        for(String outputId : thisPageOutputs) {
            // The initial state is the global state holder itself, so whatever it holds when this
            // output first starts a page is written at the head of the file.
            PCLSplitOutput output = new PCLSplitOutput.OutputImpl(
                outputId,
                mOutputStreamFactory,
                mOutputAll.getStateHolderHandler(),
                mCommentConfig
            );
            output.setSaveCurrentPage(true);
            // Insertion order fixes the order in which outputs receive each command.
            mOutputs.put(outputId, output);
        }
    }

    /**
     * Close all outputs which have just finished a page.
     * @param page  Page which was just finished
     * @throws IOException  Thrown if closing fails
     */
    private void closeOutputsAfterPage(int page) throws IOException {
        Iterator<PCLSplitOutput> iterator = mOutputs.values().iterator();
        while(iterator.hasNext()) {
            PCLSplitOutput output = iterator.next();
            // Every open output is asked, including those that did not save this page. An output
            // finished this way is closed and dropped.
            if (mSplitDecisionMaker.isOutputFinishedAfterPage(output.getOutputId(), page)) {
                output.close();
                iterator.remove();
            } else {
                // Until the next page start, commands go to this output's pending store.
                output.setSaveCurrentPage(false);
            }
        }
    }

    /**
     * Close all outputs.
     * @throws IOException  Thrown if closing or writing fails
     */
    private void closeOutputs() throws IOException {
        for(PCLSplitOutput output : mOutputs.values()) {
            output.close();
        }
        mOutputs.clear();
        mOutputAll.close();
    }

    /**
     * Generate all necessary commands to support state on current page.
     * @param page        Page which should have state properly filled
     * @throws IOException Thrown if writing fails
     */
    private void generatePendingCommands(int page) throws IOException {
        // Write the current PCL cursor position into the state holder and the pending store of every
        // open output, whose save flags closeOutputsAfterPage has just cleared
        storeCursorPosition(mOutputAll.getActiveHandler());
        for(PCLSplitOutput output : mOutputs.values()) {
            storeCursorPosition(output.getActiveHandler());
        }
    }

    /**
     * Store current PCL cursor position at current state into active handler.
     *
     * @param handler PCL handler to write the PCL commands
     * @throws IOException Thrown if writing fails
     */
    private void storeCursorPosition(PCLRawHandler handler)
            throws IOException {
        PCLPositionManager positionManager = mRawHandlerPaintPCL.mPositionManager;

        // Dividing by the PCL unit converts the tracked position into PCL units, e.g. 1500.0 with
        // unit 5.0 gives "300.0000". Locale.US keeps the decimal point under locales that use a
        // comma.
        String x = String.format(Locale.US, "%.4f", positionManager.getCursorX() / positionManager.getPCLUnit());
        String y = String.format(Locale.US, "%.4f", positionManager.getCursorY() / positionManager.getPCLUnit());

        handler.pclCommand("*p", x, 'X', null);
        handler.pclCommand("*p", y, 'Y', null);
    }

    /**
     * Store current HPGL2 cursor position at current state into active handler.
     *
     * @param handler PCL handler to write the PCL commands
     * @throws IOException Thrown if writing fails
     */
    private void storeHPGLPlotterPosition(PCLRawHandler handler)
            throws IOException {
        HPGLPlotManager plotManager = mRawHandlerPaintHPGL.mPlotManager;
        HPGLPenManager penManager = mRawHandlerPaintHPGL.mPenManager;
        HPGLScaleManager scaleManager = mRawHandlerPaintHPGL.mScaleManager;

        // Ensure pen is up, otherwise the PA command would draw a line
        if (plotManager.isPenDown()) {
            handler.hpglCommand("PU", Collections.emptyList());
        }

        // Determine current pen position
        Point2D penPosition = penManager.getPenPosition();

        // Transform to user coordinates (PA is given in user coordinates, not plot coordinates)
        scaleManager.getTransformPlotToUser().transform(penPosition, penPosition);

        // Now store current position with a PA command
        handler.hpglCommand("PA",
            formatHPGLParams(
                String.format(Locale.US, "%.4f", penPosition.getX()),
                String.format(Locale.US, "%.4f", penPosition.getY())
            )
        );

        // For relative mode switch back to relative plotting
        if (plotManager.getIsPlotAbsoluteOrRelative() == HPGLPlotManager.AbsoluteOrRelative.RELATIVE) {
            // The PA command above switched the plotter to absolute mode, so relative mode has to
            // be set again.
            handler.hpglCommand("PR", Collections.emptyList());
        }

        // Last thing to do is restore the pen state
        if (plotManager.isPenDown()) {
            // Pen down is restored only after PA has moved the pen, so no line is drawn to the
            // restored position.
            handler.hpglCommand("PD", Collections.emptyList());
        }
    }

    /**
     * Convert all strings into US Ascii bytes, one entry per parameter.
     * @param params     Parameter strings
     * @return List of US ASCII encoded strings (one byte per character)
     */
    private List<byte[]> formatHPGLParams(String ... params) {
        // Convert string into one byte per character US ASCII encoded byte[]
        List<byte[]> result = new ArrayList<>(params.length);
        for(String param : params) {
            // Characters outside US-ASCII become '?' bytes.
            result.add(param.getBytes(StandardCharsets.US_ASCII));
        }
        return result;
    }

    @Override
    public Map<String, Object> getState(PCLStateType stateType) {
        // Return the state from the page layout handler
        return mRawHandlerPageLayout.getState(stateType);
    }

    @Override
    public void setState(Map<String, Object> newState) throws IOException {
        // The current state is read before anything changes, so the generator sees the starting
        // point of the transition.
        Map<String, Object> currentState = mRawHandlerPageLayout.getState(PCLStateType.MODIFIED_PRINT_ENVIRONMENT);

        // Get commands which produce the transition from old state to new state
        // Take care to produce commands on all outputs.
        PCLStateGenerator generator = new PCLStateGenerator(
            currentState,
            newState,
            rawItem -> {
                // Produce raw items in the state holder
                PCLRawItem.PCLRawItemContext context = new PCLRawItem.PCLRawItemContext();
                // One context object is shared by every handler for the same raw item.
                rawItem.run(mOutputAll.getActiveHandler(), context);

                // For all outputs write out the state properly
                for(PCLSplitOutput output : mOutputs.values()) {
                    rawItem.run(output.getActiveHandler(), context);
                }
            });
        // Transition commands reach the state holder and all outputs before the layout handler
        // takes the new state.
        generator.generate();

        // Now actually set the state in the layout handler
        mRawHandlerPageLayout.setState(newState);
    }

}
