/*
 * Paints HPGL commands by handing each one to a set of managers, each owning one slice of HPGL
 * state: pens, scaling, line style, fill, picture frame, font selection, text and plotting. The
 * constructor wires these managers to each other and to the shared managers from the parent link,
 * then resets them all. PCL escape commands handle reset and mode switches before being forwarded
 * to the picture frame manager. HPGL mnemonics first flush the pending path if required, then go
 * to every manager in a fixed order. State snapshots merge the base handler's state with each
 * manager's partial state.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.paint.color.HPGLPalettes;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontStyle;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSetID;
import de.dorrevia.mtext.pclbox.paint.handlers.AbstractPCLRawHandlerPaint;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateUtil;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Raw handler that paints HPGL commands.
 * Delegates the work to managers.
 */
public final class PCLRawHandlerPaintHPGL extends AbstractPCLRawHandlerPaint {

    /**
     * Default font selection values for HPGL text.
     */
    private static final PCLFontSelectionManager.PCLFontSelectTable FONT_SELECTION_DEFAULTS = new PCLFontSelectionManager.PCLFontSelectTable(
            PCLSymbolSetID.fromStringID("8U"),
            PCLFontSpacing.FIXED,
            9f,
            11.5f,
            new PCLFontStyle(PCLFontStyle.PCLFontPosture.UPRIGHT,
                    PCLFontStyle.PCLFontAppearanceWidth.NORMAL,
                    PCLFontStyle.PCLFontStructure.SOLID),
            0,
            48
    );

    /**
     * Supplies the managers shared with the rest of the painter: palette, cursor position, soft
     * fonts and merge control.
     */
    private final HPGLParentLink mParentLink;
    public final HPGLPenManager mPenManager = new HPGLPenManager();
    public final HPGLScaleManager mScaleManager = new HPGLScaleManager();
    public final HPGLLineStyleManager mLineStyleManager = new HPGLLineStyleManager();
    public final HPGLFillTypeManager mFillTypeManager = new HPGLFillTypeManager();
    public final HPGLPictureFrameManager mPictureFrameManager = new HPGLPictureFrameManager();
    public final PCLFontSelectionManager mFontSelectionManager = new PCLFontSelectionManager(FONT_SELECTION_DEFAULTS);
    public final HPGLTextManager mTextManager = new HPGLTextManager();
    public final HPGLPlotManager mPlotManager = new HPGLPlotManager();

    /**
     * The init calls are ordered so that each manager receives collaborators that have already
     * been initialised, for example line style after pen and scale, and picture frame after fill
     * type.
     */
    public PCLRawHandlerPaintHPGL(final HPGLParentLink parentLink) throws IOException {
        mParentLink = parentLink;

        mPenManager.init(mParentLink.getPaletteManager(), mTransformManager);
        mScaleManager.init();
        mLineStyleManager.init(mPenManager, mScaleManager);
        mFillTypeManager.init(mParentLink, mPenManager, mScaleManager, mLineStyleManager);
        mPictureFrameManager.init(mParentLink, mTransformManager, mPenManager, mScaleManager, mFillTypeManager);
        // The supplier reads mPictureFrameManager and the inverse transform when it is called, not
        // at construction, so it always reflects the current plot rectangle mapped back through
        // the current transform.
        mTransformManager.init(() -> {
            final AffineTransform transform = mTransformManager.getCurrentTransformInverse();
            return transform.createTransformedShape(mPictureFrameManager.getHPGLPlotRect()).getBounds2D();
        });
        mFontSelectionManager.init(mParentLink.getPositionManager(), mParentLink.getSoftFontManager());
        mTextManager.init(mParentLink, mFontSelectionManager, mPenManager, mScaleManager, mFillTypeManager);
        mPlotManager.init(mPenManager, mScaleManager, mLineStyleManager, mFillTypeManager);

        // Runs the same reset as a printer reset, placed after the init calls so the managers it
        // resets are already wired.
        handlePrinterReset();
    }

    @Override
    public Map<String, Object> getState(final PCLStateful.PCLStateType stateType) {
        // The base handler's state is merged with the maps of all eight managers, so a snapshot
        // covers every piece of HPGL state this handler owns.
        return PCLStateUtil.mergeStates(
                super.getState(stateType),
                PCLStateUtil.getStateMapByClasses(Arrays.asList(new PCLPartialStateManager[] {
                        mPenManager,
                        mScaleManager,
                        mLineStyleManager,
                        mFillTypeManager,
                        mPictureFrameManager,
                        mFontSelectionManager,
                        mTextManager,
                        mPlotManager
                }), stateType)
        );
    }

    @Override
    public void setState(final Map<String, Object> state) throws IOException {
        // The superclass state is restored before the managers' own state.
        super.setState(state);

        PCLStateUtil.setStateMapByClasses(Arrays.asList(new PCLPartialStateManager[] {
                mPenManager,
                mScaleManager,
                mLineStyleManager,
                mFillTypeManager,
                mPictureFrameManager,
                mFontSelectionManager,
                mTextManager,
                mPlotManager
        }), state);
    }

    @Override
    public void setContext(final PCLPaintContext context) throws IOException {
        super.setContext(context);

        // Uses mContext, the field that super.setContext has just set, so the super call must come
        // first.
        mFontSelectionManager.setContext(mContext);
    }

    @Override
    public void setPainter(final PCLBoxPainter painter) throws IOException {
        super.setPainter(painter);

        // Only the plot and text managers draw, so they are the only managers that receive the
        // painter.
        mPlotManager.setPainter(painter);
        mTextManager.setPainter(painter);
    }

    /**
     * PJL commands have no effect on HPGL painting and are ignored.
     */
    @Override
    public void pjlCommand(final String command,
                           final String words,
                           final String commandModifier,
                           final String modifierValue,
                           final Map<String, String> options) throws IOException {

    }

    @Override
    public void pclCommand(final String group,
                           final String value,
                           final char termination,
                           final byte[] data) throws IOException {
        // Only reset and the two mode switches are handled here; every command, handled or not, is
        // still forwarded to the picture frame manager below.
        final PCLCommandName command = PCLCommandName.fromRaw(group, termination);
        switch (command) {
            case PRINTER_RESET:
                handlePrinterReset();
                break;

            case ENTER_HPGL_MODE:
                handleEnterHPGLMode(value);
                break;

            case ENTER_PCL_MODE:
                handleEnterPCLMode(value);
                break;
        }

        mPictureFrameManager.mPartialRawHandler.pclCommand(
                command,
                value,
                data
        );
    }

    private void handlePrinterReset() throws IOException {
        resetVariables();
    }

    private void handleEnterHPGLMode(final String value) throws IOException {
        mPictureFrameManager.updateCurrentTransform();

        // The value is the cursor-position selector; any value other than 1 leaves the pen
        // position unchanged.
        final int cursorPositionSelector = PCLValues.parseInt(value);
        if (cursorPositionSelector == 1) {
            /*
             * Selector 1: the current PCL cursor position becomes the pen position.
             */
            final Point2D cursorPosition = mParentLink.getPositionManager().getCursorAbsolute();
            mPenManager.setPenPositionAbsolute(cursorPosition.getX(), cursorPosition.getY());
        }

        // Pens are re-synchronised with the active palette each time HPGL mode is entered, then
        // transform and clipping are painted when the transform manager allows it.
        mPenManager.synchronizePensWithPalette();
        mTransformManager.tryPaintCurrentTransformAndClipping();
    }

    private void handleEnterPCLMode(final String value) throws IOException {
        // The open path is painted before leaving HPGL mode, so it is not mixed with the PCL
        // output that follows.
        mPlotManager.flushCurrentPath();

        // With any selector other than 1, the PCL cursor keeps its own position.
        final int cursorPositionSelector = PCLValues.parseInt(value);
        if (cursorPositionSelector == 1) {
            /*
             * Selector 1: the pen position is transferred to the PCL cursor.
             */
            final Point2D cursorPosition = mPenManager.getPenPositionAbsolute();
            mParentLink.getPositionManager().setCursorAbsolute(cursorPosition.getX(), cursorPosition.getY());
        }
    }

    /**
     * Raw PCL text is not painted by the HPGL handler.
     */
    @Override
    public void pclRawText(final byte[] data) throws IOException {

    }

    @Override
    public void hpglCommand(final String mnemonic, final List<byte[]> parameters) throws IOException {
        // The flush runs before any manager sees the mnemonic, so a pending path is painted with
        // the state that was in effect while it was built.
        mPlotManager.mPartialRawHandler.flushPathIfRequiredForCommand(mPainter, mnemonic);

        switch (mnemonic) {
            // IN is applied before dispatch, so the managers below see the IN mnemonic with their
            // defaults already restored.
            case "IN":
                handleInitialize();
                break;
        }

        // Each mnemonic is offered to all eight partial handlers in this order, so a later handler
        // can rely on state that an earlier one has just changed for the same command.
        mPictureFrameManager.mPartialRawHandler.hpglCommand(
                mnemonic,
                parameters
        );

        mPenManager.mPartialRawHandler.hpglCommand(
                mnemonic,
                parameters
        );

        mPlotManager.mPartialRawHandler.hpglCommand(
                mnemonic,
                parameters
        );

        mFillTypeManager.mPartialRawHandler.hpglCommand(
                mnemonic,
                parameters
        );

        mLineStyleManager.mPartialRawHandler.hpglCommand(
                mnemonic,
                parameters
        );

        mFontSelectionManager.mPartialRawHandlerHPGL.hpglCommand(
                mnemonic,
                parameters
        );

        mTextManager.mPartialRawHandler.hpglCommand(
                mnemonic,
                parameters
        );

        mParentLink.getMergeControlManager().mPartialRawHandlerHPGL.hpglCommand(
                mnemonic,
                parameters
        );
    }

    /**
     * Unlike resetVariables, IN leaves the picture frame, font selection, text manager and scaling
     * untouched, and it also resets merge control.
     */
    private void handleInitialize() throws IOException {
        /*
         * "IN" command -- resets palette, plot, line style, fill type, pens, P1 and P2 and merge control.
         */
        mParentLink.getPaletteManager().setActivePalette(HPGLPalettes.makeHPGLPalette(8));

        mPlotManager.reset();
        mParentLink.getPaletteManager().setActivePalette(HPGLPalettes.makeHPGLPalette(8));

        mLineStyleManager.reset();
        mFillTypeManager.reset();
        mPenManager.reset();
        mPictureFrameManager.resetP1AndP2();

        mParentLink.getMergeControlManager().reset();
    }

    /**
     * Raw bytes carry nothing for HPGL painting and are ignored.
     */
    @Override
    public void rawBytes(final byte[] data) throws IOException {

    }

    @Override
    public void universalExitLanguage() throws IOException {
        // Leaving the language via UEL restores the same defaults as a printer reset.
        resetVariables();
    }

    @Override
    public void eof() throws IOException {
        // At end of input the pending path is painted, since no later command will trigger the
        // flush.
        mPlotManager.flushCurrentPath();
    }

    /**
     * Returns every manager to its default; scaling is switched off rather than reset, and the
     * picture frame is rebuilt before P1 and P2 are reset.
     */
    private void resetVariables() throws IOException {
        mPlotManager.reset();
        mPictureFrameManager.resetHPGLPictureFrame();
        mPictureFrameManager.resetP1AndP2();
        mLineStyleManager.reset();
        mFillTypeManager.reset();
        mPenManager.reset();
        mFontSelectionManager.reset();
        mTextManager.reset();
        mScaleManager.setNoScaling();
    }
}
