/*
 * Splits a PCL stream by page into several outputs chosen per page by a PCLSplitDecisionMaker.
 * Each event first goes to a page-layout handler, with PCL and HPGL paint handlers attached and
 * painting discarded, which tracks cursor, raster and plotter state and reports page start and end
 * through the listener; then it goes to the active handler of each open output and of the
 * all-pages output. At page start the decision maker selects the outputs for that page and new
 * ones are created sharing the state holder of the all-pages output. After each event a pending
 * page end is finished: outputs are told, finished ones are closed, and if carried state exists
 * the cursor position is written so the next page starts from it.
 */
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

public final class PCLRawHandlerSplit implements PCLRawHandler, PCLStateful {
    /**
     * Resolution of the shared paint context used for cursor and plotter tracking.
     */
    private static final int DEFAULT_DPI = 300;

    private final OutputStreamFactory<String> mOutputStreamFactory;
    private final PCLSplitDecisionMaker mSplitDecisionMaker;

    /**
     * Per-page flags; a fresh instance replaces it each time a page end is processed.
     */
    private static class CurrentPageProperties {

        /**
         * True when the state holder of the all-pages output was non-empty at the end of the
         * previous page.
         */
        boolean mStateDependsOnPreviousPage = false;

        /**
         * Only the first ENTER_HPGL_MODE on a page writes the plotter position.
         */
        boolean mNextHPGLIsFirstOnCurrentPage = true;

        /**
         * Guards startPage so outputs are prepared and notified once per page.
         */
        boolean mPageStarted = false;
        boolean mPageEnded = false;
    }

    private PCLSplitCommentConfig mCommentConfig = new PCLSplitCommentConfig(null, null);

    private final PCLRawHandlerPageLayout mRawHandlerPageLayout;
    private final PCLRawHandlerPaintPCL mRawHandlerPaintPCL;
    private final PCLRawHandlerPaintHPGL mRawHandlerPaintHPGL;

    private int mPage = 1;
    private CurrentPageProperties mPageProperties = new CurrentPageProperties();
    /**
     * Receives every event; its state holder handler is handed to each output created later.
     */
    private PCLSplitOutput mOutputAll = new PCLSplitOutput.OutputAll();
    /**
     * Keyed by output id; insertion order sets the order in which outputs get events.
     */
    private Map<String, PCLSplitOutput> mOutputs = new LinkedHashMap<>();

    public PCLRawHandlerSplit(OutputStreamFactory<String> outputStreamFactory,
                              PCLSplitDecisionMaker splitDecisionMaker) throws IOException {
        mOutputStreamFactory = outputStreamFactory;
        mSplitDecisionMaker = splitDecisionMaker;

        // The PCL paint handler wraps the layout handler and the HPGL paint handler uses its HPGL
        // link; both are added as children and share one context, so positions read later in
        // storeCursorPosition and storeHPGLPlotterPosition reflect the parsed stream.
        mRawHandlerPageLayout = new PCLRawHandlerPageLayout(new PCLSplitPageLayoutListener());
        mRawHandlerPaintPCL = new PCLRawHandlerPaintPCL(mRawHandlerPageLayout);
        mRawHandlerPaintHPGL = new PCLRawHandlerPaintHPGL(mRawHandlerPaintPCL.mHPGLLink);
        mRawHandlerPageLayout.addChildHandler(mRawHandlerPaintHPGL);
        mRawHandlerPageLayout.addChildHandler(mRawHandlerPaintPCL);

        PCLPaintContext context = new PCLPaintContext(DEFAULT_DPI, PCLPrinterFonts.DEFAULT);
        mRawHandlerPaintPCL.setContext(context);
        mRawHandlerPaintHPGL.setContext(context);

        mRawHandlerPaintPCL.setPainter(DiscardPCLBoxPainter.INSTANCE);
        mRawHandlerPaintHPGL.setPainter(DiscardPCLBoxPainter.INSTANCE);
    }

    public void setCommentConfig(PCLSplitCommentConfig commentConfig) {
        mCommentConfig = commentConfig;
    }

    @Override
    public void pclRawText(byte[] data) throws IOException {
        // Going to the layout handler first means that if it starts a page during this call,
        // outputs created then are already in mOutputs when the text is forwarded.
        mRawHandlerPageLayout.pclRawText(data);
        for (PCLSplitOutput output : mOutputs.values()) {
            output.getActiveHandler().pclRawText(data);
        }
        mOutputAll.getActiveHandler().pclRawText(data);
        processPageEndIfNeeded();
    }

    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        PCLCommandName command = PCLCommandName.fromRaw(group, termination);

        boolean saveCommand = true;
        // In raster mode, commands the raster manager marks as ignored are still tracked by the
        // layout handler but not copied to any output.
        if (mRawHandlerPaintPCL.mRasterManager.isRasterMode()) {
            PCLRasterManager.PCLCommandRasterModeBehavior behavior = PCLRasterManager.getCommandRasterModeBehavior(command);
            if (behavior == PCLRasterManager.PCLCommandRasterModeBehavior.IGNORE_COMMAND_IN_RASTER_MODE) {
                saveCommand = false;
            }
        }

        mRawHandlerPageLayout.pclCommand(group, value, termination, data);

        // A push is replaced in every output by explicit *p X and *p Y commands for the current
        // cursor, so each output holds the position without depending on a stack from earlier
        // pages.
        if (command == PCLCommandName.PUSH_POP_CURSOR_POSITION) {
            // Saving the state is something different from storing the state of a certain page.
            // Ignore pop operations because they are handled by setState().
            saveCommand = false;
            if (value != null && value.equals("1")) {
                for (PCLSplitOutput output : mOutputs.values()) {
                    storeCursorPosition(output.getActiveHandler());
                }
                storeCursorPosition(mOutputAll.getActiveHandler());
            }
        }
        if (saveCommand) {
            for (PCLSplitOutput output : mOutputs.values()) {
                output.getActiveHandler().pclCommand(group, value, termination, data);
            }
            mOutputAll.getActiveHandler().pclCommand(group, value, termination, data);
        }

        if (command == PCLCommandName.ENTER_HPGL_MODE) {
            if (mPageProperties.mNextHPGLIsFirstOnCurrentPage) {
                mPageProperties.mNextHPGLIsFirstOnCurrentPage = false;

                if (mPageProperties.mStateDependsOnPreviousPage) {
                    // If the current state depends on previous pages and this
                    // page starts with HPGL, then we must ensure that the state is
                    // identical at the beginning of each page.
                    // If the current state does not depend on previous pages,
                    // the PCL drawing which is always executed at the beginning
                    // of each generated file automatically sets the correct state.
                    if (value == null || value.equals("0")) {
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

    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        mRawHandlerPageLayout.hpglCommand(mnemonic, parameters);

        // Plotter positioning only goes to outputs that save the current page.
        boolean save = true;
        // PA and PR reach only outputs saving the current page and never the all-pages output;
        // every other mnemonic reaches all outputs.
        switch (mnemonic) {
            case "PA":
                save = false;
                break;
            case "PR":
                save = false;
                break;
        }

        for (var output : mOutputs.values()) {
            if (save || output.isSaveCurrentPageSet()) {
                output.getActiveHandler().hpglCommand(mnemonic, parameters);
            }
        }
        if (save) {
            mOutputAll.getActiveHandler().hpglCommand(mnemonic, parameters);
        }

        processPageEndIfNeeded();
    }

    @Override
    public void pjlCommand(String command, String words, String commandModifier,
                           String modifierValue, Map<String, String> options) throws IOException {
        // PJL is not given to the layout handler and does not trigger page-end processing.
        for (PCLSplitOutput output : mOutputs.values()) {
            output.getActiveHandler().pjlCommand(command, words, commandModifier, modifierValue, options);
        }
        mOutputAll.getActiveHandler().pjlCommand(command, words, commandModifier, modifierValue, options);
    }

    @Override
    public void rawBytes(byte[] data) throws IOException {
    }

    @Override
    public void universalExitLanguage() throws IOException {
        mRawHandlerPageLayout.universalExitLanguage();

        // Here the all-pages output gets the UEL before the other outputs.
        mOutputAll.getActiveHandler().universalExitLanguage();
        for (PCLSplitOutput output : mOutputs.values()) {
            output.getActiveHandler().universalExitLanguage();
        }
        processPageEndIfNeeded();
    }

    @Override
    public void eof() throws IOException {
        // Closes every output, clears the map and closes the all-pages output last.
        mRawHandlerPageLayout.eof();
        closeOutputs();
    }

    private class PCLSplitPageLayoutListener implements PCLRawHandlerPageLayout.PCLPageLayoutListener {

        @Override
        public void startPage(PCLPageLayout pageLayout) throws IOException {
            // Repeated start notifications for the same page are ignored.
            if (mPageProperties.mPageStarted) {
                return;
            }
            mPageProperties.mPageStarted = true;
            prepareOutputsForPage(mPage);

            for (PCLSplitOutput output : mOutputs.values()) {
                output.pageStart(mPage);
            }
            mOutputAll.pageStart(mPage);
        }

        @Override
        public void endPage() throws IOException {
            // Only sets a flag; the work happens in processPageEndIfNeeded after the current event
            // has been forwarded, so the event ending the page still reaches that page's outputs.
            mPageProperties.mPageEnded = true;
        }

    }

    /**
     * Order matters: outputs get pageEnd, finished ones close, the page number advances and the
     * flags reset before the cursor position for the next page is written.
     */
    private void processPageEndIfNeeded() throws IOException {
        if (!mPageProperties.mPageEnded) {
            return;
        }
        for (PCLSplitOutput output : mOutputs.values()) {
            output.pageEnd(mPage);
        }
        mOutputAll.pageEnd(mPage);
        closeOutputsAfterPage(mPage);

        mPage++;
        mPageProperties = new CurrentPageProperties();

        mPageProperties.mStateDependsOnPreviousPage =
                ! mOutputAll.getStateHolderHandler().isEmpty();

        if (mPageProperties.mStateDependsOnPreviousPage) {
            // Ensure that all pages start with the current cursor position.
            generatePendingCommands(mPage);
        }
    }

    /**
     * Example: with outputs a and b open and the decision maker returning {b, c}, a is set not to
     * save, b saves, and c is created saving. A null set counts as empty, and the copy keeps
     * removals off the decision maker's set.
     */
    private void prepareOutputsForPage(int page) {
        Set<String> thisPageOutputs = mSplitDecisionMaker.getOutputs(page);
        thisPageOutputs = (thisPageOutputs != null ?
                new LinkedHashSet<>(thisPageOutputs) : new LinkedHashSet<>());
        for (PCLSplitOutput output : mOutputs.values()) {
            String outputId = output.getOutputId();
            boolean saveThisPage = thisPageOutputs.remove(outputId);
            output.setSaveCurrentPage(saveThisPage);
        }
        for (String outputId : thisPageOutputs) {
            PCLSplitOutput output = new PCLSplitOutput.OutputImpl(outputId,
                    mOutputStreamFactory,
                    mOutputAll.getStateHolderHandler(),
                    mCommentConfig);
            output.setSaveCurrentPage(true);
            mOutputs.put(outputId, output);
        }
    }

    /**
     * Outputs not finished stay open with their save flag cleared until the next page's
     * prepareOutputsForPage sets it.
     */
    private void closeOutputsAfterPage(int page) throws IOException {
        for (Iterator<PCLSplitOutput> it = mOutputs.values().iterator(); it.hasNext();) {
            PCLSplitOutput output = it.next();
            if (mSplitDecisionMaker.isOutputFinishedAfterPage(output.getOutputId(), page)) {
                output.close();
                it.remove();
            } else {
                output.setSaveCurrentPage(false);
            }
        }
    }

    private void closeOutputs() throws IOException {
        for (PCLSplitOutput output : mOutputs.values()) {
            output.close();
        }
        mOutputs.clear();
        mOutputAll.close();
    }

    private void generatePendingCommands(int page) throws IOException {
        storeCursorPosition(mOutputAll.getActiveHandler());
        // closeOutputsAfterPage has just cleared the save flags, so this reaches the pending store
        // of every open output.
        for (PCLSplitOutput output : mOutputs.values()) {
            storeCursorPosition(output.getActiveHandler());
        }
    }

    /**
     * Divides the tracked cursor by the PCL unit and formats with four decimals in the US locale,
     * so the decimal separator is always a point; for example cursor X 600 with unit 2 gives
     * "300.0000" for *p X.
     */
    private void storeCursorPosition(PCLRawHandler handler) throws IOException {
        PCLPositionManager positionManager = mRawHandlerPaintPCL.mPositionManager;

        String x = String.format(Locale.US, "%.4f",
                positionManager.getCursorX() / positionManager.getPCLUnit());
        String y = String.format(Locale.US, "%.4f",
                positionManager.getCursorY() / positionManager.getPCLUnit());

        handler.pclCommand("*p", x, 'X', null);
        handler.pclCommand("*p", y, 'Y', null);
    }

    /**
     * Lifts a lowered pen, moves absolutely to the pen position converted to user units, then
     * restores relative plotting and pen down, so the output matches the tracked plotter state.
     */
    private void storeHPGLPlotterPosition(PCLRawHandler handler) throws IOException {
        HPGLPlotManager plotManager = mRawHandlerPaintHPGL.mPlotManager;
        HPGLPenManager penManager = mRawHandlerPaintHPGL.mPenManager;
        HPGLScaleManager scaleManager = mRawHandlerPaintHPGL.mScaleManager;

        if (plotManager.isPenDown()) {
            handler.hpglCommand("PU", Collections.emptyList());
        }

        Point2D penPosition = penManager.getPenPosition();
        scaleManager.getTransformPlotToUser().transform(penPosition, penPosition);

        handler.hpglCommand("PA", formatHPGLParams(
                    String.format(Locale.US, "%.4f", penPosition.getX()),
                    String.format(Locale.US, "%.4f", penPosition.getY()))
        );
        if (plotManager.getIsPlotAbsoluteOrRelative() == HPGLPlotManager.AbsoluteOrRelative.RELATIVE) {
            handler.hpglCommand("PR", Collections.emptyList());
        }
        if (plotManager.isPenDown()) {
            handler.hpglCommand("PD", Collections.emptyList());
        }
    }

    /**
     * Encodes each parameter as US-ASCII bytes, the form hpglCommand expects.
     */
    private List<byte[]> formatHPGLParams(String... params) {
        List<byte[]> result = new ArrayList<>(params.length);
        for (String param : params) {
            result.add(param.getBytes(StandardCharsets.US_ASCII));
        }
        return result;
    }

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        return mRawHandlerPageLayout.getState(stateType);
    }

    @Override
    public void setState(Map<String, Object> newState) throws IOException {
        // Builds the commands that turn the current modified print environment into newState, runs
        // each against the all-pages output and every open output with one shared context, then
        // updates the layout handler's state.
        Map<String, Object> currentState = mRawHandlerPageLayout.getState(PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT);
        PCLStateGenerator generator = new PCLStateGenerator(currentState, newState, (rawItem) -> {
            PCLRawItem.PCLRawItemContext context = new PCLRawItem.PCLRawItemContext();
            rawItem.run(mOutputAll.getActiveHandler(), context);
            for (PCLSplitOutput output : mOutputs.values()) {
                rawItem.run(output.getActiveHandler(), context);
            }
        });
        generator.generate();

        mRawHandlerPageLayout.setState(newState);
    }

}
