/*
 * Turns parsed PCL printer-language events into painting by spreading each event over a set of
 * managers for position, pattern, rectangle, color, palette, raster, merge control, soft fonts,
 * font selection and text. The managers are all created first and then wired to one another, so
 * they share one position, pattern and color state. Each PCL command is resolved once and handed
 * to every manager's partial handler in a fixed order, after which the cursor is kept inside the
 * logical page. Text, HP-GL commands, the universal exit and end of file all end raster mode
 * first, and printer reset or universal exit restores the manager defaults.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.pcl;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.paint.color.PCLPaletteManager;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLSoftFontManager;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontStyle;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSetID;
import de.dorrevia.mtext.pclbox.paint.handlers.AbstractPCLRawHandlerPaint;
import de.dorrevia.mtext.pclbox.paint.handlers.hpgl.HPGLParentLink;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLMergeControlManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.raster.PCLRasterManager;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateUtil;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PCLRawHandlerPaintPCL extends AbstractPCLRawHandlerPaint {
    /**
     * Default font selection table, given to the font selection manager when it is constructed.
     */
    private static final PCLFontSelectionManager.PCLFontSelectTable FONT_SELECT_DEFAULTS = new PCLFontSelectionManager.PCLFontSelectTable(
        PCLSymbolSetID.fromStringID("8U"),
        PCLFontSpacing.FIXED,
        10f,
        12f,
        new PCLFontStyle(PCLFontStyle.PCLFontPosture.UPRIGHT, PCLFontStyle.PCLFontAppearanceWidth.NORMAL, PCLFontStyle.PCLFontStructure.SOLID),
        0,
        3
    );

    /**
     * Kept only so the HP-GL link can hand the same resolver to the HP-GL side.
     */
    private final PCLPageLayout.PCLPageLayoutResolver mPageLayoutResolver;

    /**
     * Gives the HP-GL side the same manager instances this handler uses, so both languages share
     * one state.
     */
    public final HPGLParentLink mHPGLLink;
	public final PCLPaletteManager mPaletteManager;
	public final PCLPatternManager mPatternManager;
	public final PCLPositionManager mPositionManager;
	public final PCLRectangleManager mRectangleManager;
	public final PCLMergeControlManager mMergeControlManager;
	public final PCLRasterManager mRasterManager;
	public final PCLColorManager mColorManager;
    public final PCLSoftFontManager mSoftFontManager;
    public final PCLFontSelectionManager mFontSelectionManager;
    public final PCLTextManager mTextManager;

    /**
     * Every manager is constructed before any init call, because init passes other managers as
     * references and some are referenced before their own init runs. The constructor ends with
     * resetVariables, which can throw IOException.
     */
    public PCLRawHandlerPaintPCL(PCLPageLayout.PCLPageLayoutResolver pageLayoutResolver) throws IOException {
        mHPGLLink = new HPGLParentLinkImpl();
        mPaletteManager = new PCLPaletteManager();
        mPatternManager = new PCLPatternManager();
        mPositionManager = new PCLPositionManager();
        mRectangleManager = new PCLRectangleManager();
        mMergeControlManager = new PCLMergeControlManager();
        mRasterManager = new PCLRasterManager();
        mColorManager = new PCLColorManager();
        mSoftFontManager = new PCLSoftFontManager();
        mFontSelectionManager = new PCLFontSelectionManager(FONT_SELECT_DEFAULTS);
        mTextManager = new PCLTextManager();

        mPageLayoutResolver = pageLayoutResolver;
        // A method reference, so the logical page bounds are read from the position manager each
        // time they are needed rather than copied once here.
        mTransformManager.init(mPositionManager::getLogicalPageBounds);
        mPaletteManager.init();
        mPatternManager.init(mPositionManager, mColorManager);
        // Gives the position manager a callback that paints the pending transform and clipping.
        mPositionManager.init(pageLayoutResolver, mPatternManager, mTransformManager, mTransformManager::tryPaintCurrentTransformAndClipping);
        mRectangleManager.init(mPositionManager, mPatternManager);
        mMergeControlManager.init();
        mRasterManager.init(mPositionManager, mPaletteManager, mPatternManager);
        mColorManager.init(mPaletteManager, mRasterManager);
        mSoftFontManager.init();
        mFontSelectionManager.init(mPositionManager, mSoftFontManager);
        mTextManager.init(mPositionManager, mColorManager, mFontSelectionManager);

        // Same state as a printer reset, but nothing is painted yet.
        resetVariables();
    }

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        // Combines the superclass state with the state of the ten managers. The list order matches
        // setState.
        return PCLStateUtil.mergeStates(
            super.getState(stateType),
            PCLStateUtil.getStateMapByClasses(
                Arrays.asList(
                    mPaletteManager,
                    mPatternManager,
                    mPositionManager,
                    mRectangleManager,
                    mMergeControlManager,
                    mRasterManager,
                    mColorManager,
                    mSoftFontManager,
                    mFontSelectionManager,
                    mTextManager
                ),
                stateType
            )
        );
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        // The superclass state is restored before the managers' state.
        super.setState(state);
        PCLStateUtil.setStateMapByClasses(
            Arrays.asList(
                mPaletteManager,
                mPatternManager,
                mPositionManager,
                mRectangleManager,
                mMergeControlManager,
                mRasterManager,
                mColorManager,
                mSoftFontManager,
                mFontSelectionManager,
                mTextManager
            ),
            state
        );
    }

    @Override
    public void setPainter(PCLBoxPainter painter) throws IOException {
        super.setPainter(painter);
        // Only these three managers hold the painter; the text manager gets it on each pclRawText
        // call instead.
        mMergeControlManager.setPainter(painter);
        mRectangleManager.setPainter(painter);
        mRasterManager.setPainter(painter);
    }

    @Override
    public void setContext(PCLPaintContext context) throws IOException {
        super.setContext(context);
        // Passes mContext, which super.setContext has just set, so the super call must come first.
        mFontSelectionManager.setContext(mContext);
        mRasterManager.setContext(mContext);
    }

	@Override
	public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
			Map<String, String> options)
			throws IOException {
		// ok, we don't care
	}

	@Override
	public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        // The command is identified from group and termination alone; value and data travel on
        // unchanged to the partial handlers.
        PCLCommandName command = PCLCommandName.fromRaw(group, termination);

        // some commands have a specific behavior while in raster mode
        if (!mRasterManager.mPartialRawHandler.processCommandRasterModeBehavior(command)) {
            // When the raster manager rejects a command, no partial handler sees it and the cursor
            // is not clamped.
            return;
        }

        // these are PCL behaviors beyond the single partial handler implementations
        switch (command) {
            case PRINTER_RESET:
                // The reset runs before the partial handlers see the command, so they act on the
                // freshly reset state.
                handleReset();
                break;

            // we take this as a hint that the previous transform must be painted
            case ENTER_PCL_MODE:
                // Painted before any partial handler reacts to the mode switch.
                mTransformManager.tryPaintCurrentTransformAndClipping();
                break;

            default:
                break;
        }

        // partial handler acting
        mPositionManager.mPartialRawHandler.pclCommand(command, value, data);
        mPatternManager.mPartialRawHandler.pclCommand(command, value, data);
        mRectangleManager.mPartialRawHandler.pclCommand(command, value, data);
        mColorManager.mPartialRawHandler.pclCommand(command, value, data);
        mRasterManager.mPartialRawHandler.pclCommand(command, value, data);
        mMergeControlManager.mPartialRawHandlerPCL.pclCommand(command, value, data);
        mSoftFontManager.mPartialRawHandler.pclCommand(command, value, data);
        mFontSelectionManager.mPartialRawHandlerPCL.pclCommand(command, group, value, termination, data);

        // afterwards we should always ensure that the cursor does not leave the logical page size
        mPositionManager.moveCursorToLogicalPageIfNecessary();
	}

    private void handleReset() throws IOException {
        resetVariables();
        // Variables are reset before painting, so the paint sees the state after the reset.
        mTransformManager.tryPaintCurrentTransformAndClipping();
    }

    private void resetVariables() throws IOException {
        mPositionManager.reset();
        // Row height is read after the position manager reset, so it is the reset value. The
        // cursor starts at x 0 and y at three quarters of that height, so a row height of 40 gives
        // y 30.
        mPositionManager.setCursor(0, mPositionManager.getRowHeight() * 0.75);
        mRectangleManager.reset();
        mPaletteManager.reset();
        mPatternManager.reset();
        mMergeControlManager.reset();
        mRasterManager.reset();
        mColorManager.reset();
        mSoftFontManager.reset();
        mFontSelectionManager.reset();
        mTextManager.reset();
    }
	
	@Override
	public void pclRawText(byte[] data) throws IOException {
		// end raster mode with any text coming in
		mRasterManager.endRaster();
		
		// Text is painted with the superclass painter, and the cursor is clamped to the logical
		// page afterwards, as after commands.
		mTextManager.mPartialRawHandler.pclRawText(mPainter, data);
        mPositionManager.moveCursorToLogicalPageIfNecessary();
	}

	/**
	 * Only ends raster mode; the HP-GL mnemonic and parameters are not used in this handler.
	 */
	@Override
	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
		// also end raster mode with any HPGL commands coming in
		mRasterManager.endRaster();
	}

	@Override
	public void rawBytes(byte[] data) throws IOException {
		// we don't handle this
	}

    @Override
    public void universalExitLanguage() throws IOException {
        // end raster mode with any UEL coming in
        mRasterManager.endRaster();

        // Managers are reset only after raster mode has ended, and the soft font manager's own
        // exit handling runs after its reset.
        resetVariables();
        mSoftFontManager.mPartialRawHandler.universalExitLanguage();
        mTransformManager.tryPaintCurrentTransformAndClipping();
    }

	/**
	 * Only ends raster mode; nothing else is painted or reset here.
	 */
	@Override
	public void eof() throws IOException {
		// end raster mode at end of file
		mRasterManager.endRaster();
	}

    /* =================================================================================================================
       private classes
       ================================================================================================================= */

    private final class HPGLParentLinkImpl implements HPGLParentLink {
        /**
         * Each accessor returns the instance held by the enclosing handler, not a copy.
         */
        @Override public PCLPageLayout.PCLPageLayoutResolver getPageLayoutResolver() {return mPageLayoutResolver;}
        @Override public PCLPositionManager getPositionManager() {return mPositionManager;}
        @Override public PCLPatternManager getPatternManager() {return mPatternManager;}
        @Override public PCLPaletteManager getPaletteManager() {return mPaletteManager;}
        @Override public PCLSoftFontManager getSoftFontManager() {return mSoftFontManager;}
        @Override public PCLMergeControlManager getMergeControlManager() {return mMergeControlManager;}
    }
}
