package de.dorrevia.mtext.convert;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.HyphenationMarkType;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InsertCellProperties;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SectionLayoutOccurenceType;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A helper class to convert an incoming foreign document (RT? / Word) to the
 * file format of MTEXTMaster 6.x.
 */
public class MTextDOMBuilder {

  /**
   * Callback implementation class providing an image input stream.
   */
  public static interface ImageStreamCallback {
    /**
     * Called only when the image is not yet embedded in the current document.
     */
    InputStream getImageStream() throws ConversionException;
  }

  /**
   * Name of the style used for paragraphs without a style.
   */
  private static final String DEFAULT_STYLE = "none";

  /**
   * The document currently under construction.
   */
  private Document mDocument;

  /**
   * The main document on which to store embedded models.
   */
  private final Document mMainDocument;

  /**
   * Whether to support Undo for the import.
   */
  private final boolean mUndoable;

  /**
   * When set, path references get a "~" prefix and embedded model names keep no ".mtxm" suffix.
   */
  private final boolean mUseEmbeddedReferences;

  /**
   * The current position in <code>mDocument</code>.
   */
  private int mCurrentPosition;

  /**
   * Current font descriptions (for start and end tags).
   */
  private final Stack<FontData> mCurrentFont;

  /**
   * Current paragraph properties (for start and end tags).
   */
  private final Stack<ParagraphPropertiesMap> mParagraphProperties;

  /**
   * Current paragraph tab stops (for start and end tags).
   */
  private final Stack<List<TabStop>> mTabStops;

  /**
   * Properties of the most recently started paragraph. null before the first paragraph.
   */
  private HashMap<String, Object> mCurrentParagraphProps;

  /**
   * Whether the next paragraph is the first within the current document
   * section, document, header or footer.
   */
  private boolean mFirstParagraph;

  /**
   * Whether to skip the next paragraph insert. Used if an empty paragraph is
   * inserted implicitly.
   */
  private boolean mSkipParagraph;

  /**
   * Counter to track the current level of nested tables if such tables are
   * present inside the document.
   */
  private int mNestedTableCount;

  /**
   * A counter used to generate unique names for individual page layouts.
   */
  private int mLayoutCounter = 0;

  /**
   * Kept so that header and footer documents are created with the same settings as the main
   * document.
   */
  private final GlobalSettings mGlobalSettings;

  private final String mEncoding;

  /**
   * Maps MTEXT font name to foreign font name and is searched by value.
   */
  private final Map<String, String> mFontNameAliases;

  /**
   * Cache of configured mappings, including null for fonts without a mapping.
   */
  private final Map<String, String> mFontMapping = new HashMap<String, String>();

  private static final String[] FONT_MAPPING_INI_SECTION = { "MText", "CS", "ImportFontMapping" };

  /**
   * The most recently started text frame. null until startTextFrame is called.
   */
  private DocumentSection mTextFrame;

  /**
   * Constructs an instance which creates a new empty document and appends
   * all contents to it.
   */
  public MTextDOMBuilder(DocumentUserInformationProvider provider, DocumentName documentName, FolderName base,
      FontData defaultFont, GlobalSettings globalSettings, String localEncoding,
      Map<String, String> fontNameAliases, boolean useEmbeddedReferences) {
    super();
    this.mCurrentFont = new Stack<FontData>();
    this.mParagraphProperties = new Stack<ParagraphPropertiesMap>();
    this.mTabStops = new Stack<List<TabStop>>();
    this.mFirstParagraph = true;
    this.mDocument = new Document(provider, documentName, defaultFont, globalSettings, localEncoding);
    this.mDocument.setBase(base);
    this.mMainDocument = this.mDocument;
    this.mUndoable = false;

    // The default font is the initial entry. changeCurrentFont pops before it pushes, so the stack
    // must never be empty when it is called.
    this.mCurrentFont.push(defaultFont);
    this.mGlobalSettings = globalSettings;
    this.mEncoding = localEncoding;
    this.mFontNameAliases = fontNameAliases;
    this.mUseEmbeddedReferences = useEmbeddedReferences;
  }

  /**
   * @return current font
   */
  public FontData getCurrentFont() {
    return this.mCurrentFont.isEmpty() ? null : this.mCurrentFont.peek();
  }

  /**
   * Pushes the current font onto the stack of current fonts (such that it
   * can be restored later on).
   * @return the current font that was pushed onto the stack as well
   */
  public FontData pushCurrentFont() {
    // Pushes a duplicate of the top entry. With an empty stack, null is pushed.
    return this.mCurrentFont.push(getCurrentFont());
  }

  /**
   * Removes the current font from the stack of current fonts.
   * @return the removed font information object
   */
  public FontData popCurrentFont() {
    // Throws EmptyStackException when the stack is empty.
    return this.mCurrentFont.pop();
  }

  /**
   * Starts a new paragraph.
   * @param aStyle the paragraph style (identifier) or <code>null</code> for
   *          the default style
   * @param anAlignment the paragraph alignment
   * @param aParagraphProperties a map of additional attribute values for the
   *          new paragraph
   * @param aTabStops the tab stops for the new paragraph
   */
  public void startParagraph(String aStyle, ParagraphAlign anAlignment,
      ParagraphPropertiesMap aParagraphProperties, List<TabStop> aTabStops) {

    // length stays 0 when skipping, because a section, table end or header/footer start already
    // provides the paragraph to use.
    int length = 0;
    if (mSkipParagraph) {
      mSkipParagraph = false;
    } else {
      // If the position lies directly in a Paragraph, the break is inserted without a font.
      boolean startOfCell = getDocument().getPartAtPosition(mCurrentPosition) instanceof Paragraph;
      length = getDocument().insertParagraphBreak(mCurrentPosition, false, startOfCell ? null : getCurrentFont(), this.mUndoable);
    }

    // Styles always come from the main document, including while a header or footer is being
    // built.
    ParagraphStyle newStyle = (aStyle == null) ? this.mMainDocument.getStyle(DEFAULT_STYLE) : this.mMainDocument.getStyle(aStyle);
    // The first paragraph reuses the existing one at the position and marks it explicit. Every
    // later paragraph moves the position forward by the break's length into the newly inserted
    // paragraph.
    if (this.mFirstParagraph) {
      this.mFirstParagraph = false;
      Paragraph first = (Paragraph) getDocument().getPartAtPosition(this.mCurrentPosition);
      first.setExplicit(true);
    } else {
      this.mCurrentPosition += length;
    }
    if (newStyle == null) {
      Debug.message("Word Import Problem: Style " + aStyle + " not found, using default instead.", 3);
      newStyle = this.mMainDocument.getStyle(DEFAULT_STYLE);
    }
    // The style's default font is applied first so that an explicit paragraph font below can
    // override it.
    FontData defaultFont = (FontData) newStyle.getPropertyValue("DEFAULT_FONT");
    if (defaultFont != null) {
      changeCurrentFont(defaultFont);
    }

    FontData props = aParagraphProperties.getDefaultFont();
    StyleDisplayInfo displayInfo = null;
    if (props != null) {
      changeCurrentFont(props);
      displayInfo = new StyleDisplayInfo("", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
    }
    this.getDocument().setStyleAt(this.mCurrentPosition, this.mCurrentPosition, newStyle,
        false, displayInfo, null, this.mUndoable);
    this.getDocument().setAlignment(this.mCurrentPosition, this.mCurrentPosition,
        anAlignment, this.mUndoable);
    this.getDocument().setTabs(this.mCurrentPosition, this.mCurrentPosition, aTabStops, this.mUndoable);

    HashMap setProps = aParagraphProperties.toHashMap();
    this.getDocument().setParagraphProperties(this.mCurrentPosition, this.mCurrentPosition,
        setProps, this.mUndoable);

    // Properties of the previous paragraph that are neither set now nor defined by the new style
    // are reset, so they do not carry over into this paragraph.
    if (mCurrentParagraphProps != null) {
      HashMap<String, Object> propsToReset = new HashMap<String, Object>();
      for (Map.Entry<String, Object> e : mCurrentParagraphProps.entrySet()) {
        String key = e.getKey();
        if (!setProps.containsKey(key) && newStyle.getPropertyValue(key, false) == null) {
          propsToReset.put(key, e.getValue());
        }
      }
      if (!propsToReset.isEmpty()) {
        this.getDocument().resetParagraphProperties(this.mCurrentPosition, this.mCurrentPosition,
            propsToReset, this.mUndoable);
      }
    }
    // Kept for the next startParagraph call, which resets what this paragraph set.
    mCurrentParagraphProps = aParagraphProperties.toHashMap();
  }

  /**
   * Terminates the current paragraph. Inserts a placeholder character if the
   * current empty paragraph does not contain any text yet.
   */
  public void endParagraph() {
    AbstractDocumentPart part = this.getDocument().getPartAtPosition(this.mCurrentPosition);
    if (part instanceof Paragraph && part.getChildCount() == 0) {
      this.mCurrentPosition += this.getDocument().insertChar(this.mCurrentPosition,
          '\uf020', getCurrentFont(), this.mUndoable);
    }
  }

  /**
   * Changes the current font in MTEXTMaster.
   * @param aFont the description of the new font
   * @return the formatting information of the new font in MTEXTMaster
   */
  public FontData changeCurrentFont(final FontData aFont) {
    // The clear mask holds every style bit of the low 12 bits that the new style does not set. For
    // example, style 5 gives 4090, so only bits 0 and 2 remain. mapFont is false because
    // getMTextName already yields an MTEXT name.
    return changeCurrentFont(aFont.getMTextName(), aFont.getPointSize(),
        aFont.getColor(), aFont.getBackgroundColor(), aFont.getStyle(),
        4095 - aFont.getStyle(), false);
  }

  /**
   * Changes the current font in MTEXTMaster.
   * @param aFont the font name of the new font
   * @param aPointSize the point size of the new font
   * @param aColor the font color of the new font
   * @param aBkColor the background color of the new font
   * @param aFontStyleSet the character formatting options that need to be
   *          set
   * @param aFontStyleClear the character formatting options that need to be
   *          reset
   * @return the formatting information of the new font in MTEXTMaster
   */
  public FontData changeCurrentFont(final String aFont, final double aPointSize,
      final Color aColor, final Color aBkColor, final int aFontStyleSet,
      final int aFontStyleClear) {
    return changeCurrentFont(aFont, aPointSize, aColor, aBkColor,
        aFontStyleSet, aFontStyleClear, true);
  }

  private FontData changeCurrentFont(final String aFont, final double aPointSize,
      final Color aColor, final Color aBkColor, final int aFontStyleSet,
      final int aFontStyleClear, boolean mapFont) {
    // Replaces the top entry instead of pushing, so a later popCurrentFont restores the font saved
    // by pushCurrentFont. The stack must not be empty here.
    FontData oldFont = popCurrentFont();

    String fontName = aFont;
    if (mapFont) {
      fontName = findMTextFontName(fontName);
    }
    FontData newFont = oldFont.getModified(
        fontName, fontName, fontName, aPointSize, -1, -1,
        aColor, aBkColor, aFontStyleSet, aFontStyleClear, null, null);
    mCurrentFont.push(newFont);
    return newFont;
  }

  /**
   * Changes the current line spacing in MTEXTMaster.
   * @param aLineSpacing the new line spacing value
   * @return the formatting information of the new font in MTEXTMaster
   */
  public FontData changeCurrentFontLinespacing(final int aLineSpacing) {
    FontData oldFont = popCurrentFont();
    FontData newFont = oldFont.getModifiedLineSpacing(aLineSpacing);
    mCurrentFont.push(newFont);
    return newFont;
  }

  /**
   * Lookup order: the cached or configured mapping first, then the alias key whose value equals
   * the name, and otherwise the name unchanged. A null name gives null.
   */
  private String findMTextFontName(String oclName) {
    if (oclName == null) {
      return null;
    }
    String mtextName;
    if (mFontMapping.containsKey(oclName)) {
      mtextName  = mFontMapping.get(oclName);
    } else {
      try {
        Context context = SerieMContext.getInstance();
        mtextName = context.getString(FONT_MAPPING_INI_SECTION, oclName, null);
        if (mtextName == null) {
          Debug.message(MessageFormat.format("External format import: No mapping configured for the font \"{0}\"", oclName), 4);
        }
      } catch (ContextException e) {
        // A configuration error counts as "no mapping" and falls through to the alias lookup.
        mtextName = null;
      }
      // A missing mapping is cached as null as well, so the configuration is read and the message
      // logged only once per font name.
      mFontMapping.put(oclName, mtextName);
    }
    if (mtextName != null) {
      return mtextName;
    } else if (mFontNameAliases != null) {
      // The aliases map MTEXT name to foreign name, so the key is returned. If several keys share
      // one value, the map's iteration order decides which key wins.
      for (Map.Entry<String, String> e : mFontNameAliases.entrySet()) {
        if (oclName.equals(e.getValue())) {
          return e.getKey();
        }
      }
      return oclName;
    } else {
      return oclName;
    }
  }

  /**
   * Appends a single character with the current font to the end of the
   * current document.
   * @param aChar the single new character
   * @see #appendChar(char, FontData)
   */
  public void appendChar(final char aChar) {
    appendChar(aChar, getCurrentFont());
  }

  /**
   * Appends a single character with the specified <code>aFont</code> to
   * the end of the current document.
   * @param aChar the single new character
   * @param aFont the font to use for the new character
   * @see #appendChar(char)
   */
  public void appendChar(final char aChar, final FontData aFont) {
    this.mCurrentPosition += getDocument().insertChar(this.mCurrentPosition, aChar, aFont,
        this.mUndoable);
  }

  /**
   * Appends a comment with the current font to the end of the current
   * document.
   * @param aComment the new comment
   * @see #appendCommand(String)
   */
  public void appendComment(final String aComment) {
    this.mCurrentPosition += getDocument().insertArithmeticCommand(this.mCurrentPosition,
        getCurrentFont(), MTextCommand.DSC, null, aComment, null, this.mUndoable);
  }

  /**
   * Appends a unknown command with the current font to the end of the current
   * document.
   * @param aCommand the contents of the command (without delimiters)
   * @see #appendComment(String)
   */
  public void appendCommand(final String aCommand) {
    this.mCurrentPosition += getDocument().insertArithmeticCommand(this.mCurrentPosition,
        getCurrentFont(), MTextCommand.UNKNOWN, null, aCommand, null, this.mUndoable);
  }

  /**
   * Appends non-formatting text with the current font to the end of the
   * current document. Note that line or paragraph breaks have to be inserted
   * with separate calls to {@link #endParagraph()} or
   * {@link #appendBreak(BreakType)}.
   * @param aText the text to write
   * @see #appendText(String, FontData)
   * @see #appendChar(char)
   */
  public void appendText(final String aText) {
    appendText(aText, getCurrentFont());
  }

  /**
   * Appends non-formatting text with the specified <code>aFont</code> to the
   * end of the current document. Note that line or paragraph breaks have to
   * be inserted with separate calls to {@link #endParagraph()} or
   * {@link #appendBreak(BreakType)}.
   * @param aText the text to write
   * @param aFont the (non-<code>null</code>) font information for the text
   * @see #appendText(String)
   * @see #appendChar(char)
   */
  public void appendText(final String aText, final FontData aFont) {
    int charsInserted = getDocument().insertString(this.mCurrentPosition, aText, aFont,
        this.mUndoable);
    this.mCurrentPosition += charsInserted;
  }

  /**
   * Appends a MTEXT variable with the current font to the end of the current
   * document.
   * @param aType the (non-<code>null</code>) variable name
   * @param aName the predefined value of the variable
   * @see #appendVariable(VariableName, FontData, String)
   */
  public void appendVariable(VariableName aType, String aName) {
    appendVariable(aType, getCurrentFont(), aName);
  }

  /**
   * Appends a MTEXT variable with the specified <code>aFont</code> to the
   * end of the current document.
   * @param aType the (non-<code>null</code>) variable name
   * @param aFont the (non-<code>null</code>) font information for the text
   * @param aName the predefined value of the variable
   * @see #appendVariable(VariableName, String)
   */
  public void appendVariable(VariableName aType, FontData aFont, String aName) {
    this.mCurrentPosition += getDocument().insertVariable(this.mCurrentPosition, aType, aFont,
        this.mUndoable, aName);
  }

  /**
   * Appends a line / word break hint(s) with the current font to the end of
   * the current document.
   * @param aType the type of hyphenation
   * @see #appendHyphenationHint(HyphenationMarkType, FontData)
   */
  public void appendHyphenationHint(HyphenationMarkType aType) {
    appendHyphenationHint(aType, getCurrentFont());
  }

  /**
   * Appends a line / word break hint(s) with the specified <code>aFont</code>
   * to the end of the current document.
   * @param aType the type of hyphenation
   * @param aFont the font information for the hyphenation marks
   * @see #appendHyphenationHint(HyphenationMarkType)
   */
  public void appendHyphenationHint(HyphenationMarkType aType, FontData aFont) {
    this.mCurrentPosition += getDocument().insertHyphenationMark(mCurrentPosition, aFont, aType,
        this.mUndoable);
  }

  /**
   * Appends a page, column, section or paragraph break at the current
   * position of the current document.
   * @param aBreakType the type of break to insert
   */
  public void appendBreak(BreakType aBreakType) {
    if (BreakType.COLUMN_BREAK.equals(aBreakType)) {
      int inserted = mDocument.insertColumnBreak(mCurrentPosition, mUndoable);
      // The position moves only if a break was actually inserted.
      if (inserted > 0) {
        AbstractDocumentPart currentPart = mDocument.getPartAtPosition(mCurrentPosition);
        if (currentPart instanceof Paragraph) {
          Paragraph p = (Paragraph) currentPart;
          // The reset targets the paragraph at the old position, so the position is advanced only
          // afterwards.
          if (!p.hasAnyText(p.getStartOffset(), p.getEndOffset(), 0)) {
            // paragraph has no (displayable text) - reset bullet properties
            HashMap m = new HashMap();
            m.put("BULLET_TYPE", "BULLET_TYPE");
            mDocument.resetParagraphProperties(mCurrentPosition, mCurrentPosition, m, mUndoable);
          }
        }
        mCurrentPosition += inserted;
      }
    } else if (BreakType.PARAGRAPH_BREAK.equals(aBreakType)) {
      this.mCurrentPosition += getDocument().insertParagraphBreak(mCurrentPosition, mUndoable);
      // The position is now in a later paragraph, so the next startParagraph breaks again.
      this.mFirstParagraph = false;
    } else {
      // Every other break type, such as page or section breaks, goes through insertPageBreak.
      this.mCurrentPosition += getDocument().insertPageBreak(mCurrentPosition, mUndoable, aBreakType);
    }
  }

  /**
   * @return document built by this instance
   */
  public Document getDocument() {
    // Between startHeaderFooter and endHeaderFooter this is the header or footer document, not the
    // main document.
    return this.mDocument;
  }

  /**
   * Pushes onto the stack a copy of the current paragraph properties map.
   * @return another handle to the new map (to set paragraph specific
   *         properties)
   */
  public ParagraphPropertiesMap pushParagraphProperties() {
    // A copy, so changes for the inner scope leave the outer entry intact. With an empty stack it
    // starts from an empty map.
    ParagraphPropertiesMap props = getParagraphProperties();
    ParagraphPropertiesMap result = (props == null) ? new ParagraphPropertiesMap()
        : new ParagraphPropertiesMap(props.toHashMap());
    mParagraphProperties.push(result);
    return result;
  }

  /**
   * @return the current paragraph properties map (stored in the top-level
   *         stack entry) or <code>null</code> if none is available.
   */
  public ParagraphPropertiesMap getParagraphProperties() {
    return this.mParagraphProperties.isEmpty() ? null : this.mParagraphProperties.peek();
  }

  /**
   * Removes the top-level stack entry of paragraph properties
   * @return the paragraph properties map that is just removed from the stack
   *         or <code>null</code> if the stack is already empty.
   */
  public ParagraphPropertiesMap popParagraphProperties() {
    return this.mParagraphProperties.isEmpty() ? null : this.mParagraphProperties.pop();
  }

  /**
   * Pushes a new empty tab stop list onto the stack.
   * @return another handle to the new list (to add actual tab stop
   *         information)
   */
  public List<TabStop> pushTabStops() {
    // Unlike the paragraph properties, the new tab stop list starts empty and does not copy the
    // outer entry.
    return this.mTabStops.push(new ArrayList<TabStop>());
  }

  /**
   * @return the current tab stop information (stored in the top-level stack
   *         entry) or <code>null</code> if none is available.
   * @see #pushTabStops()
   */
  public List<TabStop> getTabStops() {
    return this.mTabStops.isEmpty() ? null : this.mTabStops.peek();
  }

  /**
   * Removes the top-level stack entry of tab stop information.
   * @return the tab stop information that is just removed from the stack or
   *         <code>null</code> if the stack is already empty.
   */
  public List<TabStop> popTabStops() {
    return this.mTabStops.isEmpty() ? null : this.mTabStops.pop();
  }

  /**
   * Updates the attributes of the document section at the current position.
   * @param aSectionProperties the new attribute values of the current section
   */
  public void setSectionProperties(PropertyValues aSectionProperties) {
    this.getDocument().setSectionProperties(this.mCurrentPosition, this.mCurrentPosition,
        aSectionProperties, this.mUndoable);
  }
  
  /**
   * Properties that a first-page or even-page layout overrides are moved out of aSectionProperties
   * (props is the same object) into a shared DEFAULT layout. For example, if both the section and
   * the first page set a top margin, the section's value goes to DEFAULT and the layouts FIRST and
   * DEFAULT are defined. A FIRST or EVEN layout is needed as soon as its map holds any property.
   */
  public void setSectionProperties(PropertyValues aSectionProperties, PropertyValues firstPageProps, PropertyValues evenPageProps) {
    PropertyValues commonLayoutProps = new PropertyValues();
    final PropertyValues props = aSectionProperties;
    final HashSet<SectionLayoutOccurenceType> layoutsNeeded = new HashSet<SectionLayoutOccurenceType>();
    firstPageProps.each(new PropertyValues.PropertyValueAction() {
      public void run(PropertyValue value) {
        Property property = value.getProperty();
        PropertyValue commonValue = props.get(property);
        if (commonValue != null) {
          commonLayoutProps.set(property, commonValue);
          props.set(property, null);
          layoutsNeeded.add(SectionLayoutOccurenceType.DEFAULT);
        }
        layoutsNeeded.add(SectionLayoutOccurenceType.FIRST);
      }
    });
    evenPageProps.each(new PropertyValues.PropertyValueAction() {
      public void run(PropertyValue value) {
        Property property = value.getProperty();
        PropertyValue commonValue = props.get(property);
        if (commonValue != null) {
          commonLayoutProps.set(property, commonValue);
          props.set(property, null);
          layoutsNeeded.add(SectionLayoutOccurenceType.DEFAULT);
        }
        layoutsNeeded.add(SectionLayoutOccurenceType.EVEN);
      }
    });
    
    if (!layoutsNeeded.isEmpty()) {
      // One counter value is shared by all layouts of this section, so their names are unique per
      // section, for example "Layout" + occurrence + "_3".
      mLayoutCounter++;
      // create layout definitions for all layout settings
      SectionLayoutProperty layoutProperty = new SectionLayoutProperty();
      setLayoutProperty(SectionLayoutOccurenceType.FIRST, firstPageProps, layoutsNeeded, layoutProperty);
      setLayoutProperty(SectionLayoutOccurenceType.EVEN, evenPageProps, layoutsNeeded, layoutProperty);
      // DEFAULT is defined last because both loops above must have finished filling
      // commonLayoutProps before it is used.
      setLayoutProperty(SectionLayoutOccurenceType.DEFAULT, commonLayoutProps, layoutsNeeded, layoutProperty);
      aSectionProperties.setValue(DocumentSectionProperty.LAYOUT, layoutProperty);
    }
    
    getDocument().setSectionProperties(mCurrentPosition, mCurrentPosition, aSectionProperties, mUndoable);
  }

  private void setLayoutProperty(SectionLayoutOccurenceType occurence, PropertyValues props, HashSet<SectionLayoutOccurenceType> layoutsNeeded,
      SectionLayoutProperty layoutProperty) {
    if (layoutsNeeded.contains(occurence)) {
      String name = "Layout" + occurence.toMTextString() + "_" + mLayoutCounter;
      getDocument().defineSectionLayout(name, null, props, false);
      layoutProperty.putLayoutDefintion(occurence, name);
      
      // a footer is also shown on the last page
      if (props.isSet(DocumentSectionProperty.FOOTER)) {
        props.setValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE, Boolean.TRUE);
      }
    }
  }

  /**
   * Inserts a document section at the current position and continues inside it.
   */
  public void startSection() {
    DocumentSection result = getDocument().insertDocumentSection(this.mCurrentPosition, this.mUndoable);
    // The new section brings its own paragraph, which the next startParagraph reuses.
    this.mCurrentPosition = result.getStartOffset();
    this.mSkipParagraph = true;
  }

  public void startTextFrame(PropertyValues frameProps) {
    // text frame has to be enclosed in a section
    if (getDocument().getSectionAtPosition(this.mCurrentPosition) == null) {
      startSection();
    }
    
    AbstractDocumentPart currentPart = getDocument().getPartAtPosition(this.mCurrentPosition);
    DocumentSection currentSection = getDocument().getSectionAtPosition(this.mCurrentPosition);
    if (currentPart instanceof Paragraph) {
      Paragraph p = (Paragraph) currentPart;
      // An empty paragraph that is not the first in its section is left behind the frame by moving
      // to the position just before it. Because its start is greater than the section start, the
      // new position stays inside the section.
      if (!p.hasAnyText(p.getStartOffset(), p.getEndOffset(), 0) && p.getStartOffset() > currentSection.getStartOffset()) {
        mCurrentPosition = p.getStartOffset() - 1;
      }
    }

    mTextFrame = getDocument().insertTextFrame(mCurrentPosition, getCurrentFont(), frameProps, mUndoable);
    mCurrentPosition = mTextFrame.getStartOffset();
    // The frame brings no implicit paragraph to reuse, so the next startParagraph inserts a break.
    mSkipParagraph = false;
  }

  public void endTextFrame() {
    // Requires a preceding startTextFrame. Only the most recent frame is tracked, so frames cannot
    // be nested.
    mCurrentPosition = mTextFrame.getEndOffset();
  }
  
  /**
   * Defines a new style.
   * @param aName the name of the style
   * @param aParent the name of the parent style or <code>null</code> for
   *          the default style
   * @param aParagraphProperties the paragraph properties of the style
   */
  public void defineStyle(final String aName, String aParent,
      ParagraphPropertiesMap aParagraphProperties) {
    // A null parent means the default style. The style is always defined on the main document.
    aParent = (aParent == null) ? DEFAULT_STYLE : aParent;
    ParagraphStyle parentStyle = this.mMainDocument.getStyle(aParent);
    mMainDocument.defineStyle(parentStyle, aName, null, null, aParagraphProperties.toHashMap());
  }

  /**
   * Convert the subsequent import code to a table.
   * @param aColumnWidths the list of column widths
   * @param aLeftInset the left inset of the table
   */
  public void startTable(final int[] aColumnWidths, final int aLeftInset) {
    // Only the outermost table is created. Rows and cells of nested tables are ignored, and their
    // content goes into the enclosing cell.
    this.mNestedTableCount++;
    if (this.mNestedTableCount == 1) {
      int leftInset = aLeftInset;
      this.mSkipParagraph = false;
      DocumentSection section = this.getDocument().getSectionAtPosition(this.mCurrentPosition);
      if (section != null) {
        // offset by the left inset of the enclosing section
        leftInset += section.getLeftInset();
      }
      this.mCurrentPosition += this.getDocument().insertTable(this.mCurrentPosition,
          getCurrentFont(), leftInset, 0, aColumnWidths.length, aColumnWidths, this.mUndoable);
    }
  }

  /**
   * Terminates processing of a table (see {@link #startTable(int[], int)}.
   */
  public void endTable() {
    this.mNestedTableCount--;
    if (this.mNestedTableCount == 0) {
      // continue in the paragraph after the table
      this.mCurrentPosition++;
      // The paragraph following the table is reused by the next startParagraph.
      this.mSkipParagraph = true;
    }
  }

  /**
   * Convert the subsequent import code to a table row.
   * @param aTableHeader whether the row is a table header
   */
  public void startTableRow(boolean aTableHeader) {
    if (this.mNestedTableCount == 1) {
      this.mSkipParagraph = false;
      this.getDocument().insertTableRow(this.mCurrentPosition,
          getCurrentFont(), false, null, this.mUndoable, false,
          null, aTableHeader, false, false, false, null);
    }
  }

  /**
   * Terminates processing of a table row (see {@link #startTableRow(boolean)}.
   */
  public void endTableRow() {
    if (this.mNestedTableCount == 1) {
      // Steps past the end of the finished row so the next row is inserted after it.
      this.mCurrentPosition++;
    }
  }

  /**
   * Convert the subsequent import code to a table cell.
   * @param aCellWidth the new cell width
   * @param aBorders the corresponding border properties or <code>null</code> if
   *          no cell borders are needed
   * @param backgroundColor the cell's background color
   */
  public void startTableCell(final int aCellWidth, TableCellBorders aBorders, Color backgroundColor) {
    if (this.mNestedTableCount == 1) {
      this.mSkipParagraph = false;
      InsertCellProperties cellProps = new InsertCellProperties(getCurrentFont(), aBorders);
      cellProps.setCellColor(backgroundColor);
      TableCell result = this.getDocument().insertTableCell(this.mCurrentPosition,
          false, aCellWidth, this.mUndoable, false, cellProps);
      if (result != null) {
        // If no cell was created, the position and paragraph state stay unchanged.
        this.mCurrentPosition = result.getStartOffset();
        // The first paragraph in the cell reuses the cell's existing paragraph instead of
        // inserting a break.
        this.mFirstParagraph = true;
      }
    }
  }

  /**
   * Terminates processing of a table cell (see
   * {@link #startTableCell(int, TableCellBorders, Color)}.
   * @param forcedRowHeight row height derived from the enclosing row element
   */
  public void endTableCell(int forcedRowHeight) {
    if (this.mNestedTableCount == 1) {
      // walk up from the current part to the enclosing table cell
      AbstractDocumentPart part = this.getDocument().getPartAtPosition(this.mCurrentPosition);
      while (part != null) {
        if (part instanceof TableCell) {
          this.mCurrentPosition = part.getEndOffset();
          // -1 means no forced height. Any value from 0 upward is applied.
          if (forcedRowHeight > -1) {
            // empty cell with forced row height: transform into single text line cell with line spacing
            applyForcedRowHeight((TableCell) part, forcedRowHeight);
          }
          break;
        }
        part = part.getParent();
      }
    }
  }

  /**
   * Applies only when the cell has exactly one Paragraph child and it holds no text. Children of
   * other types are not counted.
   */
  private void applyForcedRowHeight(TableCell cell, int forcedRowHeight) {
    Paragraph firstPar = null;
    boolean singlePar = true;
    for (int i = 0, cnt = cell.getChildCount(); i < cnt; i++) {
      Element child = cell.getChild(i);
      if (child instanceof Paragraph) {
        if (firstPar != null) {
          singlePar = false;
          break;
        }
        firstPar = (Paragraph) child;
      }
    }
    if (singlePar && firstPar != null && !firstPar.hasAnyText(firstPar.getStartOffset(), firstPar.getEndOffset(), 0)) {
      FontInformation font = new FontInformation(firstPar.getFont());
      font.setLineSpacing(forcedRowHeight);
      firstPar.setFontAt(firstPar.getStartOffset(), firstPar.getEndOffset(),
          font, 0, null);
      // Updated after setFontAt so the paragraph's default font carries the new line spacing.
      firstPar.setPropertyValue("DEFAULT_FONT", firstPar.getFont());
    }
  }

  /**
   * For example, "/images/a.png" becomes "~/images/a.png" with embedded references and
   * "images/a.png" without them. Without embedded references the path must be non-empty, because
   * its first character is dropped.
   */
  public String makePathReference(String path) {
    if (path.endsWith(".mtxm")) {
      path = path.substring(0, path.length() - ".mtxm".length());
    }
    if (this.mUseEmbeddedReferences) {
      path = "~" + path;
    } else {
      path = path.substring(1);
    }
    // convert the path into a document reference
    DocumentName name = DocumentName.fromPath(path);
    path = name.toReference();
    return path;
  }

  public void appendEmbeddedImage(String href, ImagePropertyMap imageProperties, ImageStreamCallback streamCallback, int verticalSpace) throws ConversionException {
    // check whether the image is already imported
    String path = "/images/" + href;
    // Each href is stored once. Later images with the same href reuse the stored data, and the
    // callback is not called for them.
    if (!getDocument().isImageEmbedded(path)) {
      try {
        getDocument().setEmbeddedImage(path, streamCallback.getImageStream());
      } catch (IOException e) {
        throw new ConversionException(e.getMessage(), e);
      }
    }
    path = makePathReference(path);
    mCurrentPosition += getDocument().insertImage(mCurrentPosition, new BitmapImageData(path), imageProperties, mUndoable);

    if (verticalSpace > 0) {
      // apply the vertical space as space before the paragraph
      ParagraphPropertiesMap pp = new ParagraphPropertiesMap();
      // Applied to the paragraph at the position after the image.
      pp.setSpaceBefore(verticalSpace);
      getDocument().setParagraphProperties(mCurrentPosition, mCurrentPosition, pp.toHashMap(), mUndoable);
    }
  }

  /**
   * Switches all following inserts into a new document until endHeaderFooter. The font, paragraph
   * and tab stop stacks are kept. Calls are not nested, because endHeaderFooter always returns to
   * the main document.
   */
  public void startHeaderFooter(String modelName) {
    Document doc = new Document(mMainDocument.getUserProvider(), new DocumentName(modelName), mMainDocument.getDefaultFont(), mGlobalSettings, mEncoding);
    mDocument = doc;
  
    mCurrentPosition = 0;
    mFirstParagraph = true;
  }

  public void endHeaderFooter() throws IOException {
    ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
    try {
      MTextDocumentWriter6Configuration writerConfiguration = new MTextDocumentWriter6Configuration("UTF-8", mGlobalSettings, Constants.getSystemLineSeparator());
      String entryName = this.mDocument.getName().getFullName();
      // The suffix is set from the name before ".mtxm" may be appended below.
      writerConfiguration.setAutomaticStyleSuffix(entryName);
      MTextRawDocumentWriter writer = new MTextDocumentWriter6(writerConfiguration);
      writer.saveDocument(this.mDocument, CharsetHelper.newOutputStreamWriter(out, "UTF-8"));
  
      // Matches makePathReference, which also strips ".mtxm" only when references are not
      // embedded.
      if (!this.mUseEmbeddedReferences) {
        entryName += ".mtxm";
      }
  
      this.mMainDocument.insertEmbeddedModel(entryName, out.toByteArray());
      // Images embedded in the header or footer are copied so that the main document holds them.
      for (Iterator<String> imageNames = this.mDocument.getEmbeddedImageNames(); imageNames.hasNext();) {
        String imageName = imageNames.next();
        this.mMainDocument.setEmbeddedImage(imageName, this.mDocument.getEmbeddedImage(imageName));
      }
      // The main document becomes current again only after the model and images were stored
      // successfully.
      mDocument = this.mMainDocument;
    } finally {
      out.close();
    }
  }
}
