package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageObjectImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageOverlayImageData;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageSegmentImageData;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the document structure from parsed MText tokens.
 */
public class DocumentContentBuilder{

 private MTextDocumentReaderConfiguration mConfiguration;
 private AbstractDocumentBuilderState mState;
 private String mCurrentLine;
 private boolean mEditorFormat = true;
 private boolean mProtectForeach;

 public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {

    private final FontWarningHandler mFontWarnings = new FontWarningHandler();
    
    // OCL Commands
    public void handleOclPageControlDuplexMode(DuplexMode pDuplexMode) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      DuplexMode theCurrentDuplexMode = theSection.getDuplexMode();
      // A new section is opened only when the mode changes and the current section already shows
      // content. Otherwise the mode is set on the current section. Of the page controls, only this
      // one resets page related settings.
      if(theCurrentDuplexMode == null || !theCurrentDuplexMode.equals(pDuplexMode)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
          // reset page related settings of the new section
          theSection.resetPageRelatedSettings();
        }
      }
      theSection.setDuplexMode(pDuplexMode);
    }
    
    public void handleOclPageControlOutputTray(String pOutputTray) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      String theCurrentOutputTray = theSection.getOutputTray();
      // This is the same rule as duplex mode, but page related settings are kept.
      if(theCurrentOutputTray == null || !theCurrentOutputTray.equals(pOutputTray)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
        }
      }
      theSection.setOutputTray(pOutputTray);
    }
    
    public void handleOclPageControlPageSide(PageSide pPageSide) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      // The page side is not compared with the current value, so any visible content forces a new
      // section.
      if(theSection.hasVisibleContent()) {
        // create the new section
        theSection = mState.insertSectionBreak();
      }
      theSection.setPageSide(pPageSide);
    }
    
    public void handleOclPageControlPaperSource(String pPaperSource) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      String theCurrentPaperSource = theSection.getPaperSource();
      // This is the same rule as duplex mode, but page related settings are kept.
      if(theCurrentPaperSource == null || !theCurrentPaperSource.equals(pPaperSource)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
        }
      }
      theSection.setPaperSource(pPaperSource);
    }

    public void handleOclPageControlTextOffsetX(int pTextOffsetX) throws MTextFormatException {
      // The X offset is applied as the left inset, the same as POS.
      handlePos(pTextOffsetX);
    }
    
    public void handleOclPageControlTextOffsetY(int pTextOffsetY) throws MTextFormatException {
      mState.setTopInset(pTextOffsetY);
    }
    
    public void handleOclPageControlPagePosX(int pPagePosLeft) {
      mState.setPagePosLeft(pPagePosLeft);
    }

    public void handleOclPageControlPagePosY(int pPagePosTop) {
      mState.setPagePosTop(pPagePosTop);
    }
    
    public void handleOclOvl(String pName, int pPosX, int pPosY) throws MTextFormatException {
      handleAfpPageObject(new AfpPageOverlayImageData(pName), pPosX, pPosY);
    }
    
    public void handleOclIps(String pName, int pPosX, int pPosY) throws MTextFormatException {
      handleAfpPageObject(new AfpPageSegmentImageData(pName), pPosX, pPosY);
    }
    
    public void handleOclImm(String pMediumMap) throws MTextFormatException {
      DocumentSection theSection = mState.getCurrentSection();
      String theCurrentMediumMap = theSection.getMediumMap();
      // This is the same rule as duplex mode, but page related settings are kept.
      if(theCurrentMediumMap == null || !theCurrentMediumMap.equals(pMediumMap)) {
        // start new section if necessary
        if(theSection.hasVisibleContent()) {
          // create the new section
          theSection = mState.insertSectionBreak();
        }
      }
      theSection.setMediumMap(pMediumMap);
    }

    private void handleAfpPageObject(AfpPageObjectImageData pImage, int pPosX, int pPosY) {
      ImagePropertyMap theImageProps = new ImagePropertyMap();
      // The size is fixed at 0 by 0. Only the position comes from the command.
      theImageProps.setSize(new Point(0, 0));
      theImageProps.setSizeFix(true);
      // A negative coordinate makes that axis relative and places it at 0. X is marked with the
      // relative flag, and Y with a relative vertical anchor.
      if (pPosX < 0) {
        theImageProps.setPositionRelativeX(Boolean.TRUE);
        pPosX = 0;
      }
      if (pPosY < 0) {
        theImageProps.setVerticalAnchor(Anchor.Vertical.RELATIVE);
        pPosY = 0;
      }
      theImageProps.setPosition(new Point(pPosX, pPosY));
      insertImage(pImage, theImageProps, false);
    }
    
    // NON OCL commands
    public void handlePag(int pNewPageHeight, BreakType pBreakType) {
      if(!mState.isInsideHeaderFooter()) {
        if(pBreakType == null) pBreakType = mState.getPageBreakType();
        // check for force page break after syn
        boolean theForcePageBreak = mState.isNextTextInNewSection() && !mState.isInsideTable();
        // A height of zero or less keeps the current height. Without a forced break, a page break
        // is then inserted only when something already stands on the page (position > 0).
        if(theForcePageBreak || pNewPageHeight > 0) {
          // Converted to twips here, before it is compared with the section height below.
          pNewPageHeight = Constants.mtextToTwipsY(pNewPageHeight);
          // check if we can make the current section a page
          DocumentSection theSection = mState.getCurrentSection();
          // take old page height if new page height is dynamic
          if(pNewPageHeight <= 0) pNewPageHeight = theSection.getPageHeight();
          // && binds tighter than ||, so this is a forced break, or else a changed height while
          // the section already shows content. Only then is a new section started; otherwise the
          // current section is reused.
          if(theForcePageBreak || theSection.getPageHeight() != pNewPageHeight && theSection.hasVisibleContent()) {
            // store new height
            mState.setPageHeight(pNewPageHeight);
            // create new section
            theSection = mState.insertSectionBreak();
            // inform layout about new current height
            mState.firePageHeightModified(theSection.getPageHeight());
            // apply break type
            theSection.setBreakBefore(pBreakType);
          }
          else {
            if(theSection.hasVisibleContent()) {
              // insert page break
              mState.insertPageBreak(pBreakType);
            }
            if(pNewPageHeight != theSection.getPageHeight()) {
              // configure section using variable page length (ignores current page position for pag with height)
              theSection.setLogicalPageHeightProperty(pNewPageHeight);
              // inform layout about new current height
              mState.firePageHeightModified(theSection.getPageHeight());
            }
          }
        }
        else if(mState.getCurrentPosition() > 0) {
          // insert page break
          mState.insertPageBreak(pBreakType);
        }
      }
    }

    public void handlePagForce() {
      mState.setPageBreakType(BreakType.PAGE_BREAK_FORCED);
    }
    
    public void handlePan(MTextCommand pCommand) {
      DocumentContentBuilder.this.checkInParagraph();
      // create field handler
      mState.insertArithmeticCommand(pCommand, CommandList.MULTILEVEL_NUMBERING_VARIABLE, "", null);
    }
    
    public void handlePnn(MTextCommand pCommand) {
      DocumentContentBuilder.this.checkInParagraph();
      // create field handler
      mState.insertArithmeticCommand(pCommand, CommandList.MULTILEVEL_NUMBERING_VARIABLE, "", null);
    }
    
    public void handlePos(int pLeft) {
      mState.setLeftInset(pLeft);
    }
    
    public void handlePro(boolean pProtected, AllowedOperation[] pAllowedOperations) {
      // While foreach protection is active, PRO on is ignored, and PRO off unprotects the current
      // foreach instead of inserting a marker.
      if(!mProtectForeach) mState.insertProOnOff(pProtected, pAllowedOperations);
      else if(!pProtected) unprotectCurrentForeach();
    }

    public void handlePsz(int pHeight) {
      handlePageSize(pHeight, false);
    }

    private void handlePageSize(int pHeight, boolean pIncludePrintableAreaInsets) {
      // Inside a header or footer, only an override of the current logical height is set. The page
      // height and the modified flag stay untouched.
      DocumentSection theSection = mState.getCurrentSection();
      // is this a PSZ within form?
      if(DocumentContentBuilder.this.isInsideHeaderFooter()) {
        // override current page height
        theSection.setCurrentLogicalPageHeightOverride(pHeight);
      }
      else {
        // force section break if section attribute was modified and current section has contents
        if(!mState.isInsideHeaderFooter() && mState.isSectionAttributeModified(1)) {
          mState.insertSectionBreak();
          // theSection still refers to the previous section, so it is fetched again.
          theSection = mState.getCurrentSection();
        }
        // set current page height
        mState.setPageHeight(pHeight);
        // configure section using variable page length (inform model & layout; ignores current page position)
        theSection.setLogicalPageHeightProperty(pHeight);
        theSection.setPageHeightPSZProperty(true);
        // set attribute modification flag
        mState.setSectionAttributeModified(1);
        // inform layout about new current height
        mState.firePageHeightModified(theSection.getPageHeight());
      }
    }

    public void handlePwd(String pPassword) {
      mState.setDocumentPassword(pPassword);
    }

    public void handleSiz(int pHeight) {
      handlePageSize(pHeight, true);
    }
    
    public void handleSpaceBefore() {
      // This flag is consumed by the next SPC, which then sets space before instead of applying
      // blank lines.
      mState.setSpaceBefore(true);
      mState.setNextTextInNewParagraph(null, KeepIndents.BASIC);
    }

    public void handleSpc(int pBlanklines) {
      // Negative counts are treated as zero. Zero does nothing unless word wrap is on.
      if(pBlanklines < 0) pBlanklines = 0;
      if(pBlanklines != 0 || mState.isWordWrap()) {
        checkInContentOrCell(MTextCommand.TEXTFRAME, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
        DocumentContentBuilder.this.checkNextSectionNeeded();
        // create new logical paragraph, if none exists (uses missing space_after after empty lines)
        if(mState.isNextTextInNewParagraph() && !mState.isNextTextInNewParagraphFromEmptyLine()) {
          // create new logical paragraph
          DocumentContentBuilder.this.autoStartParagraph(mState.getNextTextAlign(), false, mState.getNextTextKeepMargins());
        }
        // get current paragraph
        Paragraph theCurrentParagraph = mState.getCurrentParagraph();
        // handle space_before (only applies if we're on the first line of the paragraph)
        if(mState.isSpaceBefore()) {
          // clear flag
          mState.setSpaceBefore(false);
          // set space before
          if(pBlanklines > 0) {
            // The prepare step runs only outside model parsing.
            if(!mState.isInModel()) {
              theCurrentParagraph.prepareParagraphPropertiesChange(false);
            }
            // Blank lines are converted with the current line spacing, so the same count gives
            // different heights under different spacing.
            theCurrentParagraph.setSpaceBefore(Constants.mtextToTwipsY(pBlanklines, DocumentContentBuilder.this.getLineSpacing()), false);
            theCurrentParagraph.setPropertySetFromModel("SPACE_BEFORE", mState.isInModel());
          }
        }
        // apply spc
        else {
          boolean theParagraphContainsText = theCurrentParagraph.containsNonBlankText();
          // space_after from SPC is used only after the first model paragraph, only once until the
          // flag is cleared, and only when the model state matches the paragraph's model
          // alignment.
          boolean theSetSpaceAfterFromSPC = !mState.isFirstModelParagraph() && !mState.isSpaceAfterFromSpc() && mState.isInModel() == theCurrentParagraph.isModelAligned();
          // check if we use space_after from spc
          if((!theParagraphContainsText && !mState.isNextTextInNewParagraphFromEmptyLine()) || (!theSetSpaceAfterFromSPC && pBlanklines != 0)) {
            DocumentContentBuilder.this.applyBlankLineSpace(pBlanklines, theCurrentParagraph, theParagraphContainsText);
          }
          // use space_after from spc
          else if(pBlanklines > 0) {
            // we received a space_after command with blanklines > 0
            theCurrentParagraph.setSpaceAfter(Constants.mtextToTwipsY(pBlanklines, DocumentContentBuilder.this.getLineSpacing()), false);
            theCurrentParagraph.setPropertySetFromModel("SPACE_AFTER", mState.isInModel());
            if (mState.isInModel()) { // temporarily add marker property to handle spc when parsing model
              theCurrentParagraph.setPropertySetFromModel("SPACE_AFTER_FROM_BLANK_LINE", Boolean.TRUE);
            }
            // flag to avoid double space_after if multiple spc are specified
            mState.setSpaceAfterFromSpc(true);
            // flag to continue in new paragraph
            mState.setNextTextInNewParagraph(theCurrentParagraph.getAlign(), KeepIndents.BASIC);
          }
          else {
            if(mState.isInModel()) {
              // we need a trailing PAR (\U) to insert the missing space_after
              // we can't use plain newline since the paragraph model declaration might contain style / tab stop related info not compatible with later PAR
              mState.insertChar('\uf024'); 
            }
            mState.resetNextTextInNewParagraph();
            // simply continue in new line
            mState.setNextTextOnNewLine(true, null); 
          }
        }
      }
    }

    public void handleStf(int[] pIndents) {
      checkInContentOrCell(MTextCommand.STF, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
      setAlignment(ParagraphAlign.ALIGN_LEFT, pIndents);
    }

    private void setAlignment(ParagraphAlign pAlign, int[] pIndents) {
      // store if indents were changed
      if(pIndents[0] > 0) mState.setLastStrIndents(pIndents);
      mState.setWordWrapAlignment(pAlign, DocumentContentBuilder.this.checkNeedForceNewParagraph());
    }

    public void handlePar(String pStyleName, ParagraphAlign pAlign, List<TabStop> pInlineTabs, Map<String, Object> pAttributeText) throws MTextFormatException {
      // check for valid usage
      checkInContentOrCell(MTextCommand.PAR, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
      // check if font is available
      MTextFormatException e1 = checkDefaultFont(pAttributeText);
      MTextFormatException e2 = checkBulletFont(MTextCommand.PAR, pAttributeText);
      // Font problems are only collected here, so the alignment is still applied. A parameter
      // error from this call is thrown before either of them.
      try {
        mState.setWordWrapAlignment(pStyleName, pAlign, DocumentContentBuilder.this.checkNeedForceNewParagraph(), pInlineTabs, pAttributeText);
      }
      catch(InvalidParameterValueException ex) {
        // adjust exception (because a informal constructor was called, so the exception has no command information)
        if(pStyleName == null) pStyleName = ex.getParameter();
        // Rethrown with the command and the current line. When no style name was given, the
        // parameter named by the original exception is reported.
        throw new InvalidParameterValueException(MTextCommand.PAR, pStyleName, -1, mCurrentLine, ex.getExpectedToken());
        
      }
      
      // we throw only a single exception: first default font, then bullet font
      if(e1 != null) throw e1;
      else if(e2 != null) throw e2;
    }

    private MTextFormatException checkDefaultFont(Map<String, Object> pAttributeText) {
      if (pAttributeText != null) {
        FontInformation theDefaultFont = (FontInformation)pAttributeText.get("DEFAULT_FONT");
        if(theDefaultFont != null) {
          // resolve font
          FontData theFontData = mConfiguration.getFontManager().getFont(theDefaultFont);
          // replace font information
          pAttributeText.put("DEFAULT_FONT", theFontData);
          // check for font warning
          return mFontWarnings.getFontWarningException(theDefaultFont, theFontData, mCurrentLine);  
        }
      }
      return null;    
    }
    
    private MTextFormatException checkBulletFont(MTextCommand pCommand, Map<String, Object> pAttributeText) {
      if(pAttributeText != null) {
        Object theValue = pAttributeText.get("BULLET_FONT");
        if(theValue instanceof String) {
          String theFontPart = (String)theValue;
          // parse font information
          BulletFontParserState theState = new BulletFontParserState(mState.getCurrentFont(), mState);
          int thePos = 0, thePossibleParsePos = 0;
          boolean theError = false; 
          while(thePos < theFontPart.length()) {
            // Each call must move past thePos. A call that does not advance ends the loop, and any
            // text left unparsed marks an error. An empty string is never parsed and gives no
            // error.
            thePossibleParsePos = DocumentContentBuilder.parseFontAttribute(theState, theFontPart, thePos, new StringBuffer(), null, null, new int[1]);
            // check if parsing was correct
            if(thePossibleParsePos > thePos) {
              thePos = thePossibleParsePos;
            }
            else {
              // check if parsing was successful
              if(thePos < theFontPart.length()) theError = true;
              // stop parsing
              break;
            }
          }
          // replace font string with resolved font
          pAttributeText.put("BULLET_FONT", theState.getCurrentFont());
          // produce an exception if parsing did not succeed
          if(theError) return new InvalidParameterValueException(pCommand, theFontPart, -1, mCurrentLine, ParserToken.create(ParserTokenType.FONT_ATTRIBUTE));
        }
        else if(theValue instanceof FontInformation) {
          FontInformation theDefaultFont = (FontInformation)theValue;
          // resolve font
          FontData theFontData = mConfiguration.getFontManager().getFont(theDefaultFont);
          // replace font information
          pAttributeText.put("BULLET_FONT", theFontData);
          // check for font warning
          return mFontWarnings.getFontWarningException(theDefaultFont, theFontData, mCurrentLine);
        }
      }
      return null;    
    }
    
    public void handleStyle(String pName, String pParentName, ParagraphAlign pAlign, List<TabStop> pInlineTabs, HashMap<String, Object> pAttributeText) throws MTextFormatException {
      // check if font is available
      MTextFormatException e1 = checkDefaultFont(pAttributeText), e2 = null;
      e2 = checkBulletFont(MTextCommand.STYLE, pAttributeText);
      // execute style command
      ParagraphStyle theStyle = null;
      try {
        // Mandatory bullet properties are added to the map before the style is defined. The parent
        // style is looked up by name when one is given.
        BulletStyleUtil.addMandatoryBulletProperties(pName, pParentName == null ? null : mState.getStyle(pParentName), pAttributeText);
        theStyle = mState.defineStyle(pName, pParentName, pAlign, pInlineTabs, pAttributeText);
        // add style info needed for editor
        if(mEditorFormat) {
          StyleDisplayInfo theStyleDisplayInfo = BulletStyleUtil.getBulletStyleInfo(theStyle);
          if(theStyleDisplayInfo != null) {
            // add bullet style info
            mState.setStyleDisplayInfo(theStyle.getName(), theStyleDisplayInfo);
          }
          else {
            // remove bullet style info
            if(BulletStyleUtil.isBulletDialogStyleName(theStyle.getName()) != BulletType.NONE)
              mState.setStyleDisplayInfo(theStyle.getName(), null);
          }
        }
      }
      catch(InvalidParameterValueException ex) {
        // adjust exception (because a informal constructor was called, so the exception has no command information)
        throw new InvalidParameterValueException(MTextCommand.STYLE, pParentName, -1, mCurrentLine, ex.getExpectedToken());
      }
      // initialize current font if we have a new default font
      if("default".equalsIgnoreCase(pName)) {
        // The cast relies on checkDefaultFont having already replaced the FontInformation entry
        // with its resolved FontData.
        FontData theFont = (FontData)pAttributeText.get("DEFAULT_FONT");
        if(theFont != null) {
          // Fonts 10 and 0 take the default font only if they are still undefined, so explicit
          // definitions win.
          if(mState.getDefinedFont(10) == null) {
            mState.setDefinedFont(10, theFont);
          }
          if(mState.getDefinedFont(0) == null) {
            mState.setDefinedFont(0, theFont);
          }
          // update current font
          int theCurrentFont = mState.getCurrentFontNr();
          // The current font is refreshed only when it is one of these two numbers.
          if(theCurrentFont == 10 || theCurrentFont == 0) {
            mState.setCurrentFont(theCurrentFont, mState.getDefinedFont(theCurrentFont));
          }
        }
      }
      // check if we need to add the style name to the model
      if(!theStyle.isAutomatic() && mState.isInModel()) {
        int theModelOffset = mState.getCurrentModelOffset();
        Element theModelCommand = mState.getElementAt(theModelOffset);
        // The style name is attached only when the element at the model offset is a model start
        // mark.
        if(theModelCommand instanceof ModelStartMark) {
          ModelStartMark theModelStart = (ModelStartMark)theModelCommand;
          theModelStart.addStyleName(pName);  
        }
      }
      // continue in new paragraph 
      if(!theStyle.isAutomatic() && mState.getCurrentParagraph().containsAnyText(true)) {
        // Only a non-automatic style on a paragraph that already has text moves the next text into
        // a new paragraph.
        mState.setNextTextInNewParagraph(null, KeepIndents.ALL);
      }
      // rethrow exception
      if(e1 != null) throw e1;
      else if(e2 != null) throw e2;
    }
    
    public void handleStr(int[] pIndents) {
      checkInContentOrCell(MTextCommand.STR, "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
      setAlignment(ParagraphAlign.ALIGN_JUSTIFY, pIndents);
    }

    /**
     * These settings are pending until the next text. handlePag also reads the pending flag to
     * force a page break.
     */
    public void handleSyn() {
      // apply pending syn command
      mState.setNextTextInNewSection(1);
      mState.setCurrentColumn(-1);
      mState.setNextSectionOneColumn(true);
    }
  }
  
 /**
  * Parses a bullet font string against its own current font, so the builder's current font is left
  * unchanged. Defined fonts still come from the builder state.
  */
 private static class BulletFontParserState extends AbstractFontParserState {
    private FontData mCurrentFont;
    private final FontParserState mBuilderState;

    BulletFontParserState(FontData pCurrentFont, FontParserState pBuilderState) {
      mCurrentFont = pCurrentFont;
      mBuilderState = pBuilderState;
    }
    
    /**
     * Byte strings give no characters, so they add nothing to a bullet font.
     */
    public char[] bytesToChars(byte[] pBytes) throws UnsupportedEncodingException {
      // byte strings are not supported in bullet fonts
      return new char[0];
    }

    @Override
    public FontData getCurrentFont() {
      return mCurrentFont;
    }

    @Override
    public void setCurrentFont(int pFontNr, FontData pFont) {
      // The font number is ignored. Only the font itself is tracked.
      mCurrentFont = pFont;
    }

    @Override
    public FontData getDefinedFont(int pFontNr) {
      // delegate to builder state, e.g. to handle font reference
      return  mBuilderState.getDefinedFont(pFontNr);
    }

    @Override
    public void modifyCurrentFont(int pAttributesToSet, int pAttributesToClear) { 
      // A current font is required here, and it is replaced by its modified style.
      mCurrentFont = mCurrentFont.getModifiedStyle(pAttributesToSet, pAttributesToClear);
    }
  }

}
