/*
 * Paints a PCL command stream by wiring one manager per concern (position, pattern, palette,
 * color, raster, rectangle, merge control, soft fonts, font selection, text) and passing each
 * parsed command and text run on to them. The constructor gives each manager the other managers it
 * needs, then resets them all. A PCL command first goes through the raster manager's raster-mode
 * check. It may then trigger a reset or a transform repaint, and is then passed to the managers'
 * partial handlers in a fixed order. Afterwards the cursor is pulled back onto the logical page if
 * needed. State snapshots merge the base class state with each manager's partial state, and HPGL
 * code reaches the shared managers through an inner link object.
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
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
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

public final class PCLRawHandlerPaintPCL extends AbstractPCLRawHandlerPaint
{
	/**
	 * Static default table for the font selection manager, so every handler instance starts from
	 * the same fixed-spacing, upright, solid selection on symbol set 8U.
	 */
	private static final PCLFontSelectionManager.PCLFontSelectTable FONT_SELECT_DEFAULTS = new PCLFontSelectionManager.PCLFontSelectTable(PCLSymbolSetID.fromStringID("8U"),
			PCLFontSpacing.FIXED, 10, 12, new PCLFontStyle(PCLFontStyle.PCLFontPosture.UPRIGHT, PCLFontStyle.PCLFontAppearanceWidth.NORMAL,
			PCLFontStyle.PCLFontStructure.SOLID), 0, 3); 
	
	/**
	 * Kept for the position manager's init and handed to HPGL code through the link object.
	 */
	private final PCLPageLayout.PCLPageLayoutResolver mPageLayoutResolver;
	
	
	/**
	 * Gives HPGL-side code the live managers of this handler instead of separate copies.
	 */
	public final HPGLParentLink mHPGLLink = new HPGLParentLinkImpl();
	public final PCLPaletteManager mPaletteManager = new PCLPaletteManager(); 
	public final PCLPatternManager mPatternManager = new PCLPatternManager();
	public final PCLPositionManager mPositionManager = new PCLPositionManager();
	public final PCLRectangleManager mRectangleManager = new PCLRectangleManager();
	public final PCLMergeControlManager mMergeControlManager = new PCLMergeControlManager();
	public final PCLRasterManager mRasterManager = new PCLRasterManager();
	public final PCLColorManager mColorManager = new PCLColorManager();
	public final PCLSoftFontManager mSoftFontManager = new PCLSoftFontManager();
	public final PCLFontSelectionManager mFontSelectionManager = new PCLFontSelectionManager(FONT_SELECT_DEFAULTS);
	public final PCLTextManager mTextManager = new PCLTextManager();
	
	
	public PCLRawHandlerPaintPCL(PCLPageLayout.PCLPageLayoutResolver pageLayoutResolver) throws IOException
	{
		mPageLayoutResolver = pageLayoutResolver;
		
		// A method reference is passed, so the transform manager asks the position manager for the
		// logical page bounds each time it needs them; the bounds are not taken once here.
		mTransformManager.init(mPositionManager::getLogicalPageBounds);
		mPaletteManager.init();
		mPatternManager.init(mPositionManager, mColorManager);
		mPositionManager.init(mPageLayoutResolver, mPatternManager, mTransformManager, mTransformManager::tryPaintCurrentTransformAndClipping);
		mRectangleManager.init(mPositionManager, mPatternManager);
		mMergeControlManager.init();
		mRasterManager.init(mPositionManager, mPaletteManager, mPatternManager);
		mColorManager.init(mPaletteManager, mRasterManager);
		mSoftFontManager.init();
		mFontSelectionManager.init(mPositionManager, mSoftFontManager);
		mTextManager.init(mPositionManager, mColorManager, mFontSelectionManager);
		
		// Runs last, after every manager is wired, because the reset places the cursor using the
		// position manager's row height.
		resetVariables();
	}
	
	@Override
	public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
	{
		// Lists the same ten managers as setState, so a snapshot taken here can be restored there;
		// a new manager must be added to both lists.
		return PCLStateUtil.mergeStates(super.getState(stateType), PCLStateUtil.getStateMapByClasses(Arrays.asList(new PCLPartialStateManager[]{
				mPaletteManager,mPatternManager,mPositionManager,mRectangleManager,mMergeControlManager,mRasterManager,mColorManager,
				mSoftFontManager,mFontSelectionManager,mTextManager
			}), stateType));
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException
	{
		// The base state is applied first, then each manager reads only the keys it knows from the
		// same map.
		super.setState(state);
		
		PCLStateUtil.setStateMapByClasses(Arrays.asList(new PCLPartialStateManager[]{
				mPaletteManager,mPatternManager,mPositionManager,mRectangleManager,mMergeControlManager,mRasterManager,mColorManager,
				mSoftFontManager,mFontSelectionManager,mTextManager
			}), state);
	}
	
	@Override
	public void setPainter(PCLBoxPainter painter) throws IOException
	{
		// Only the merge control, rectangle and raster managers keep the painter; the text manager
		// gets it with each text run instead.
		super.setPainter(painter);
		mMergeControlManager.setPainter(painter);
		mRectangleManager.setPainter(painter);
		mRasterManager.setPainter(painter);
	}	
	
	@Override
	public void setContext(PCLPaintContext context) throws IOException
	{
		super.setContext(context);
		// Passes the base class field mContext, which super.setContext has just set, so the super
		// call must come first.
		mFontSelectionManager.setContext(mContext);
		mRasterManager.setContext(mContext);
	}
	
	@Override
	public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String,String> commandModifierValuePairs)
			throws IOException
	{
		// PJL commands are ignored while painting.
	}
	
	@Override
	public void pclCommand(String group, String value, char termination, byte[] data) throws IOException
	{
		PCLCommandName command = PCLCommandName.fromRaw(group, termination);
		
		// The raster manager can swallow a command; it then reaches no other manager, and the
		// cursor is not pulled back onto the page.
		if (!mRasterManager.mPartialRawHandler.processCommandRasterModeBehavior(command))
		{	
			return;
		}
		
		switch (command)
		{
		// The reset runs before the managers see the command, so they handle PRINTER_RESET on
		// already reset state.
		case PRINTER_RESET: handleReset(); break;
		case ENTER_PCL_MODE: mTransformManager.tryPaintCurrentTransformAndClipping(); break;
		default: break;
		}
		
		// Every manager gets every command and ignores the ones that are not its own; font
		// selection also needs the raw group and termination character.
		mPositionManager.mPartialRawHandler.pclCommand(command, value, data);
		mPatternManager.mPartialRawHandler.pclCommand(command, value, data);
		mRectangleManager.mPartialRawHandler.pclCommand(command, value, data);
		mColorManager.mPartialRawHandler.pclCommand(command, value, data);
		mRasterManager.mPartialRawHandler.pclCommand(command, value, data);
		mMergeControlManager.mPartialRawHandlerPCL.pclCommand(command, value, data);
		mSoftFontManager.mPartialRawHandler.pclCommand(command, value, data);
		mFontSelectionManager.mPartialRawHandlerPCL.pclCommand(command, group, value, termination, data);

		// Runs after all managers, since any of them may have moved the cursor off the logical
		// page.
		mPositionManager.moveCursorToLogicalPageIfNecessary();
	}

	private void handleReset() throws IOException
	{
		resetVariables();
		
		mTransformManager.tryPaintCurrentTransformAndClipping();
		
	}

	private void resetVariables() throws IOException
	{
		mPositionManager.reset();
		// The cursor starts three quarters of a row below the top: with a row height of 12, y is
		// 9.
		mPositionManager.setCursor(0, 0.75*mPositionManager.getRowHeight());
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
	public void pclRawText(byte[] data) throws IOException
	{
		// Any raster graphic in progress is ended before text is placed.
		mRasterManager.endRaster();
		
		mTextManager.mPartialRawHandler.pclRawText(mPainter, data);
		
		mPositionManager.moveCursorToLogicalPageIfNecessary();	
	}

	@Override
	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException
	{
		// Only ends an open raster graphic; the HPGL command itself is not painted here.
		mRasterManager.endRaster();
	}

	@Override
	public void rawBytes(byte[] data) throws IOException
	{
	}

	@Override
	public void universalExitLanguage() throws IOException
	{
		// Ends raster, resets all managers, then lets the soft font manager handle the exit on its
		// reset state, and finally repaints transform and clipping.
		mRasterManager.endRaster();
		
		resetVariables();
		mSoftFontManager.mPartialRawHandler.universalExitLanguage();
		mTransformManager.tryPaintCurrentTransformAndClipping();
	}

	@Override
	public void eof() throws IOException
	{
		// Ends raster so a graphic still open at the end of the stream is finished.
		mRasterManager.endRaster();
	}
	
	
	
	
	/**
	 * An inner class, so each getter returns this handler's live field.
	 */
	private final class HPGLParentLinkImpl implements HPGLParentLink
	{
		@Override
		public PCLPageLayout.PCLPageLayoutResolver getPageLayoutResolver()
		{
			return mPageLayoutResolver;
		}

		@Override
		public PCLPositionManager getPositionManager()
		{
			return mPositionManager;
		}

		@Override
		public PCLPatternManager getPatternManager()
		{
			return mPatternManager;
		}

		@Override
		public PCLPaletteManager getPaletteManager()
		{
			return mPaletteManager;
		}

		@Override
		public PCLSoftFontManager getSoftFontManager()
		{
			return mSoftFontManager;
		}

		@Override
		public PCLMergeControlManager getMergeControlManager()
		{
			return mMergeControlManager;
		}
	}
}
