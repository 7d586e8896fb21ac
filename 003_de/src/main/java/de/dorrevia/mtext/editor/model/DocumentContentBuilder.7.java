package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.localization.UserLanguage;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

public class DocumentContentBuilder
{
   private MTextDocumentReaderConfiguration mConfiguration;
   private AbstractDocumentBuilderState mState;

   /** Whether editor specific formatted files are in input stream. */
   private boolean mEditorFormat = true;
   /** The current line (for error messages). */
   private String mCurrentLine;
   /** Whether an OCL command outside header/footer has been handled. */
   private boolean mHadOCL;

   /**
    * The MTextDocumentSyntaxHandler implementation building the document content.
    */
   public class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler
   {
      /**
       * One handler per CommandHandler, so checks accumulate over all FON commands it handles.
       */
      private final FontWarningHandler mFontWarnings = new FontWarningHandler();

      @Override
      public void handleImgCheckbox(VariableName targetVariable, DialogUnitValue lin,
         DialogUnitValue col, DialogUnitValue len, String caption, String trueText,
         String falseText, int fontIndex, String fieldType, String bookmark)
         throws MTextFormatException
      {
         // Dialog fields only mark the model as having a dialog; their parameters are not used
         // here.
         hasModelDialog();
      }

      @Override
      public void handleImgBevel(DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, boolean lowered, String fieldType)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleImgPushbutton(int key, DialogUnitValue lin, DialogUnitValue col,
         DialogUnitValue width, DialogUnitValue height, String text, String fieldType)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleImgMle(VariableName var, DialogUnitValue lin, DialogUnitValue col,
         ImgEditFieldAttributes attr, DialogUnitValue width, DialogUnitValue height,
         int rows, String fieldType, Boolean variablePerLine, String bookmark)
         throws MTextFormatException
      {
         hasModelDialog();
      }

      @Override
      public void handleDscDpy(String description)
      {
         // Only set if not already set (except initial default).
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ModelStartMark model = (ModelStartMark) e;
               // Only the first description is kept: once the source is no longer NONE, later DSC
               // DPY commands are ignored.
               if (ModelStartMark.ModelDescriptionSource.NONE.equals(model
                  .getDescriptionSet()))
               {
                  // Resource bundle keys are resolved only in editor format; other input keeps the
                  // text as given.
                  if (mEditorFormat)
                  {
                     description = resolveResourceBundleString(description);
                  }
                  model.setDescription(description,
                     ModelStartMark.ModelDescriptionSource.DSC_DPY);
               }
            }
         }
      }

      @Override
      public void handleDscExplainMode(boolean showDialogs)
         throws MTextFormatException
      {
         // The flag is written inverted: showing dialogs stores "0" and hiding them stores "1".
         mState.insertArithmeticCommand(MTextCommand.EXPLAINMODE, null,
            showDialogs ? "0" : "1", null);
      }

      @Override
      public void handleDscGuiHide()
      {
         // Set hidden model flag.
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setHiddenModel(true);
            }
         }
      }

      @Override
      public void handleDscGuiModelInfoColor(Color color)
      {
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setColor(color);
            }
         }
      }

      @Override
      public void handleDscGuiModelInfoIcon(String iconName)
      {
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setIconName(iconName);
            }
         }
      }

      @Override
      public void handleDscGuiWrap(int value)
      {
         // Set the centered width.
         mState.setCenteredWidth(value);
      }

      @Override
      public void handleDscGuiStyleInfo(String name, StyleDisplayInfo displayInfo,
         boolean visible) throws MTextFormatException
      {
         try
         {
            // The display name is resolved in place on the passed object before it is stored.
            if (displayInfo.getDisplayName() != null)
            {
               displayInfo.setDisplayName(
                  resolveResourceBundleString(displayInfo.getDisplayName()));
            }

            // A hidden style stores null, which removes earlier display info for that name.
            if (visible)
            {
               mState.setStyleDisplayInfo(name, displayInfo);
            }
            else
            {
               mState.setStyleDisplayInfo(name, null);
            }
         }
         catch (InvalidParameterValueException e)
         {
            Debug.message(MessageFormat.format(
               "Style \"{0}\" referenced in \"{1}\" does not exist.", name, mCurrentLine),
               3);
         }
      }

      @Override
      public void handleDscGuiVariable(VariableName variableName,
         String variableDescription) throws MTextFormatException
      {
         mState.insertArithmeticCommand(MTextCommand.GUI, variableName,
            variableDescription, null);
      }

      @Override
      public void handleDscLib(String description)
      {
         if (mState.isInTopLevelModel())
         {
            // Only set description if not ignored.
            if (mState.getDocumentPropertyValue(DocumentProperty.IGNORE_GENERATED_DESCRIPTION,
               null) == null)
            {
               mState.setDocumentProperty(DocumentProperty.DESCRIPTION, description, true);
               mState.setFirstDsc(false);
            }
         }
      }

      @Override
      public void handleDup(String value)
      {
         // Each call appends one label, keeping command order; with two stored labels a new array
         // of three is built and the label goes to index 2.
         DuplicateLabel label = new DuplicateLabel(value, mState.isInModel());

         DuplicateLabel[] prev = (DuplicateLabel[]) mState
            .getDocumentPropertyValue(DocumentProperty.DUPLICATES, null);
         DuplicateLabel[] current;
         if (prev == null)
         {
            current = new DuplicateLabel[1];
         }
         else
         {
            current = new DuplicateLabel[prev.length + 1];
            System.arraycopy(prev, 0, current, 0, prev.length);
         }
         current[current.length - 1] = label;
         mState.setDocumentProperty(DocumentProperty.DUPLICATES, current, mState
            .isInModel());
      }

      /**
       * Simple tables are degraded to just paragraphs with left indent (without table
       * borders etc.).
       */
      @Override
      public void handleEst(int leftIndent)
      {
         checkInContentOrCell(MTextCommand.EST,
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");

         mState.setSpaceBefore(false);

         // No start indent if tab stops are set.
         if (leftIndent <= 0 || mState.getTabStopCount() > 0)
         {
            leftIndent = 0;
         }
         autoStartParagraph(ParagraphAlign.ALIGN_NONE, checkNeedForceNewParagraph(),
            KeepIndents.NONE, leftIndent, Integer.MIN_VALUE);
         mState.setWordWrap(false);
      }

      @Override
      public void handleFon(String mtextName, double pointSize,
         FontCommandOption fontOption, int fill, int dbl, int fontNr)
      {
         boolean fixedFont;
         String fontName;

         Map<String, String> fontNameAliases = mConfiguration
            .getDestinationFontNameAliases();
         fontName = fontNameAliases != null ? fontNameAliases.get(mtextName)
            : null;
         // Lookup order: the alias of the given name, then for COURIER the alias of the fixed
         // pitch name, then the fixed pitch name itself. Any other name without an alias is used
         // unchanged, and a missing alias map skips all lookups.
         if (fontName == null)
         {
            if ("COURIER".equals(mtextName))
            {
               if (fontNameAliases != null)
               {
                  fontName = fontNameAliases
                     .get(Constants.FIXED_PITCH_FONT_NAME);
               }
               if (fontName == null)
               {
                  fontName = Constants.FIXED_PITCH_FONT_NAME;
               }
            }
            else
            {
               fontName = mtextName;
            }
         }

         // The fixed-font flag is set only by the OFF option.
         fixedFont = FontCommandOption.OFF.equals(fontOption);

         // A non-positive value keeps the current line spacing; a positive one also becomes the
         // spacing used by later FON commands that give none.
         if (dbl <= 0)
         {
            dbl = mState.getCurrentLineSpacing();
         }
         else
         {
            mState.setCurrentLineSpacing(dbl);
         }
         // Negative font numbers are treated as font 0.
         if (fontNr < 0)
         {
            fontNr = 0;
         }
         if (fill <= 0)
         {
            fill = 110; // default fill 110%
         }
         FontInformation font = new FontInformation(fontName, fontName, mtextName,
            pointSize, Color.BLACK, null, fixedFont ? 512 : 0, dbl,
            fill, null, null, true);
         FontData fontData = mConfiguration.getFontManager().getFont(font);
         mState.setDefinedFont(fontNr, fontData);
         // The font is recorded as a command only in models or protected sections; elsewhere only
         // the state changes.
         if (mState.isInModel() || mState.isInProtectedSection())
         {
            mState.insertFontCommand(fontNr, FontCommandOption.INLINE
               .equals(fontOption));
         }
         // Redefining the font that is already active must refresh the current font too, or
         // following text keeps the old definition.
         if (fontNr == mState.getCurrentFontNr())
         {
            mState.setCurrentFont(mState.getCurrentFontNr(), mState
               .getDefinedFont(fontNr));
         }

         // A non-inline font change after text in the paragraph forces the next text into a new
         // paragraph.
         if (!FontCommandOption.INLINE.equals(fontOption)
            && mState.getCurrentParagraph().containsAnyText(true))
         {
            mState.setNextTextInNewParagraph(null, KeepIndents.BASIC);
         }

         mFontWarnings.checkFont(font, fontData, mCurrentLine);
      }

      @Override
      public void handleGrf(MGrafCommand command, String remainingParams,
         String originalLine, CommandParameterParser parameterParser)
      {
         mState.getMGrafReader().parse(command, remainingParams, originalLine, parameterParser);
      }

      private void insertImage(ImageData data, ImagePropertyMap bitmapProps, boolean isMGraf)
      {
         MGrafDocumentReader mgrafReader = mState.getMGrafReader();
         // Framed MGRAF pictures get a border.
         if (isMGraf && mgrafReader.getPictureFrame())
         {
            bitmapProps.setBordered(Boolean.TRUE);
         }

         checkNextSectionNeeded();
         mState.insertImage(data, bitmapProps, false);

         if (isMGraf)
         {
            mgrafReader.resetPictureFrame();
         }

         // Check that the file exists when not reading editor format.
         if (!mEditorFormat && data instanceof BitmapImageData)
         {
            ((BitmapImageData) data).checkExists();
         }
      }

      @Override
      public void handleGrfFile(String fileName, ImagePropertyMap bitmapProps,
         String id)
      {
         BitmapImageData bitmap = new BitmapImageData(fileName);
         insertImage(bitmap, bitmapProps, true);
      }

      @Override
      public void handleImage(String uri, ImagePropertyMap bitmapProps,
         String id) throws MTextFormatException
      {
         ImageData bitmap = BitmapImageData.createFromURIString(uri, mState.getDocument());
         insertImage(bitmap, bitmapProps, false);
      }

      @Override
      public void handleGrfMgraf(ImagePropertyMap props)
      {
         MGrafDocumentReader mgraf = mState.getMGrafReader();
         mgraf.storeGrfLines();
         VectorImageData imageData = mgraf.popVectorImageData();
         // Don't create an empty image in non-editor mode.
         if (mEditorFormat || !imageData.isEmpty())
         {
            insertImage(imageData, props, true);
         }
         mgraf.init();
      }

      @Override
      public void handleHyp(String value)
      {
         // Only the exact values "ON" and "OFF" switch hyphenation; every other value is taken as
         // a language code.
         if ("ON".equals(value))
         {
            mState.setCurrentLocale(Constants.DEFAULT_HYPHENATION_LOCALE);
         }
         else if ("OFF".equals(value))
         {
            mState.setCurrentLocale(Constants.NO_HYPHENATION_LOCALE);
         }
         else
         {
            mState.setCurrentLocale(UserLanguage.getLanguageLocale(value));
         }

         // The command is recorded only in models or protected sections; elsewhere only the locale
         // changes.
         if (mState.isInModel() || mState.isInProtectedSection())
         {
            mState.insertArithmeticCommand(MTextCommand.HYP, null, value, null);
         }
      }

      @Override
      public void handleLin(int numberOfLines)
      {
         // LIN 1 adds no extra distance; LIN 3 converts two lines (3 - 1) into twips.
         int twips = Constants.mtextToTwipsY(numberOfLines - 1);
         // Store spacing as marker in a model if a new paragraph will be started.
         if (mState.isInModel() && mState.willAutoStartParagraph(false))
         {
            mState.insertTopLineDistanceMarker(twips);
         }

         Paragraph paragraph = autoStartParagraph(mState.getNextTextAlign(), false,
            KeepIndents.NONE);
         paragraph.setModelAligned(mState.isInModel());

         paragraph.setTopLineDistance(twips, false);
         paragraph.setPropertySetFromModel("TOP_LINE_DISTANCE", mState
            .isInModel());
      }

      @Override
      public void handleMov(boolean absX, int x, boolean absY, int y,
         String id) throws MTextFormatException
      {
         checkInContentOrCell(MTextCommand.MOV, 
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
         // Inside a table the command is accepted but has no effect.
         if (mState.isInsideTable())
         {
            return;
         }

         // Frames do not nest: an open frame is closed before the new one starts.
         if (mState.isInsideTextFrame())
         {
            closeMov(MTextCommand.MOV);
         }

         DocumentSection section = startTextFrame();
         section.setTextFramePosition(new Point(x, y));
         section.setTextFrameAnchor(new Anchor(absX, absY));
         // MOV frames start with width 0.
         section.setTextFrameWidth(0);
      }

      /**
       * Starts a text frame in a new section and returns that section.
       */
      private DocumentSection startTextFrame()
      {
         // Frame state is set before the section break so the inserted section becomes the frame's
         // section; the inside flag follows once the section exists.
         mState.setTextFrameInner(true);
         mState.startTextFrame();

         DocumentSection section = mState.insertSectionBreak(true, false);
         mState.setInsideTextFrame(true);
         return section;
      }

      @Override
      public void handleTextFrame(PropertyValues properties,
         String id) throws MTextFormatException
      {
         checkInContentOrCell(MTextCommand.TEXTFRAME,
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
         if (mState.isInsideTable())
         {
            return;
         }

         // Close active frame.
         if (mState.isInsideTextFrame())
         {
            closeMov(MTextCommand.TEXTFRAME);
         }

         DocumentSection section = startTextFrame();

         // Clear paragraph properties that might be set between start of textframe and
         // next paragraph start.
         section.setPropertyValues(properties, null);
         mState.clearParProperties();
      }

      @Override
      public void handleMovEnd() throws MTextFormatException
      {
         handleTextFrameEnd();
      }

      @Override
      public void handleTextFrameEnd()
      {
         checkInContentOrCell(MTextCommand.TEXTFRAME,
            "Content in tables is only allowed in the scope of a cell.", "TABLE_CONTENT_OUTSIDE_CELL");
         if (mState.isInsideTable())
         {
            return;
         }
         // Unlike MOV and TEXTFRAME, the end command does not first check whether a frame is open.
         closeMov(MTextCommand.TEXTFRAME);
      }

      @Override
      public void handleNgt() throws MTextFormatException
      {
         // Disable resolving in the model start mark.
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setResolveDisabled(true);
            }
         }
      }

      @Override
      public void handleNdl() throws MTextFormatException
      {
         // Disable deleting in the model start mark.
         if (mState.isInTopLevelModel())
         {
            int ofs = mState.getCurrentModelOffset();
            Element e = mState.getElementAt(ofs);
            if (e instanceof ModelStartMark)
            {
               ((ModelStartMark) e).setDeleteDisabled(true);
            }
         }
      }

      @Override
      public void handleOcl(String params)
      {
         // Outside models insert as arithmetic command with the remaining params.
         if (!mState.isInModel())
         {
            mState.insertArithmeticCommand(MTextCommand.OCL, null, params, null);
         }
         // Remember OCL outside header/footer.
         if (!isInsideHeaderFooter())
         {
            mHadOCL = true;
         }
      }

      @Override
      public void handleOclBar(String barcode) throws MTextFormatException
      {
         // The barcode factory parses the command; nothing is inserted if parsing fails.
         ByteBuffer barcodeCommand = new ByteBuffer(barcode
            .getBytes(StandardCharsets.UTF_8));

         final AbstractBarcodeFactory factory;
         try
         {
            factory = mState.getBarcodeFactory();
         }
         catch (RuntimeException e)
         {
            // Report failures of the configured barcode engine.
            throw new BarcodeEngineInitializationException(
               "Barcode engine initialization failed. Configured engine: "
                  + mConfiguration.getBarcodeEngine(), 
               MessageFormat.format("Barcode engine initialization failed. Configured engine: {0}",
                  mConfiguration.getBarcodeEngine()), 
               e);
         }

         // If the factory cannot parse the line, nothing is inserted.
         if (factory.parseLine(barcodeCommand))
         {
            // Register the barcode definition in the document.
            BarcodeImageData data = factory.getImageData();
            // The definition is registered for every parsed barcode, inline or not.
            mState.insertBarcodeDefinition(data);
            // Non-inline barcodes are inserted as image.
            if (!data.getOriginal().isInline())
            {
               ImagePropertyMap props = factory.getImageProperties();
               mState.insertImage(data, props, true);
            }
         }
      }

      // OCL commands
      @Override
      public void handleOclDbl(int dbl)
      {
         // Always modify default document font 0.
         FontData currentFont = mState.getCurrentFont();

         // Font 0 may not be defined yet; the default document font then serves as the base for
         // the new line spacing.
         if (mState.getDefinedFont(0) == null)
         {
            mState.setDefinedFont(0, mState.getDefaultDocumentFont());
         }
         mState.setDefinedFont(0, mState.getDefinedFont(0)
            .getModifiedLineSpacing(dbl));
         // The current font is refreshed only while font 0 is active; other fonts keep their
         // spacing.
         if (mState.getCurrentFontNr() == 0)
         {
            mState.setCurrentFont(0, mState.getDefinedFont(0));
         }
         // Only inside models is the changed font recorded as a command.
         if (mState.isInModel())
         {
            mState.insertFontCommand(0, false);
         }

         mState.setNextTextOnNewLine(true, currentFont);
      }

      <T> void checkNeedSectionBreak(DocumentSection currentSection,
         DocumentSectionProperty<T> propToSet, T newValue)
      {
      }

      @Override
      public void handleOclPageControlPageSize(String pageSizeDefName) throws MTextFormatException
      {
         PageSize pageSize = PageSize.getByName(pageSizeDefName);
         if (pageSize != null)
         {
            DocumentSection section = mState.getCurrentSection();

            // An unknown size name is ignored. A new section is started only if the size changes
            // and the current section already shows content; otherwise the current section is
            // changed in place.
            if (!pageSize.equals(section.getPageSize()) && section.hasVisibleContent())
            {
               section = mState.insertSectionBreak();
            }
            section.setPageSize(pageSize);
            // Listeners are informed after the size is applied to the section that receives it.
            mState.firePageHeightModified(section.getPageHeight());
         }
      }

      @Override
      public void handleOclLandscape(boolean landscape)
      {
         mState.setLandscape(landscape);
      }

      @Override
      public void handleOclPageControlCollate(boolean collate)
         throws MTextFormatException
      {
         DocumentSection section = mState.getCurrentSection();
         Boolean sectionCollate = section.getCollate();
         // An unset collate value counts as a change.
         if ((sectionCollate == null || sectionCollate.booleanValue() != collate)
            && section.hasVisibleContent())
         {
            section = mState.insertSectionBreak();
         }
         section.setCollate(collate);
      }

      @Override
      public void handleOclPageControlPageCopy(int numCopies) throws MTextFormatException
      {
         DocumentSection section = mState.getCurrentSection();
         // Unlike collate and page size, a section with visible content is always split, even when
         // the copy count does not change.
         if (section.hasVisibleContent())
         {
            section = mState.insertSectionBreak();
         }
         section.setCopies(numCopies);
      }

   }

}
