/*
 * Fills an mtext Document at a moving insertion index as a caller reports text runs, paragraphs,
 * line breaks, fields, rules, tables, tab stops and page breaks. Each call turns AWT fonts and
 * colors into FontData through the configuration's font mapping, inserts at mDocumentIndex, and
 * advances the index by the length the document reports. The text, rule, paragraph, line break and
 * tab stop calls do nothing unless setInBody(true) was called. Table calls must come in nested
 * start and end pairs for table, row and cell, because each moves the index into or past the
 * structure it just created. mSwallowParagraphBreak lets the next appendParagraph reuse an
 * existing paragraph instead of inserting a break.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.editor.model.graf.PolyLine;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class EditorKitDocumentBuilder
{

  /**
   * The default font is the document default, modified by the font found at the start index. The
   * swallow flag starts from isIgnoreFirstParagraph, so the first appendParagraph can reuse the
   * paragraph already at the index.
   */
  EditorKitDocumentBuilder(Document pTextDocument, int pIndex,
                           ConverterReaderConfiguration pConfiguration)
  {
    mDocument = pTextDocument;
    mDocumentIndex = pIndex;
    mConfiguration = pConfiguration;
    mVariablesInitialized = false;
    mDefaultFont = pTextDocument.getDefaultFont().getModified(pTextDocument.getFontAt(pIndex), 0);
    mSwallowParagraphBreak = pConfiguration.isIgnoreFirstParagraph();
  }

  /**
   * Builds a style bit mask: 1 for bold, 2 for italic, 4 for underline. Underline is set whenever
   * the extended map holds an UNDERLINE key, whatever its value. Bold, italic and underlined
   * together give 7.
   */
  private FontData getFont(Font pFont, Map pExtendedAttributes, Color pForeground, Color pBackground)
  {
    int lStyle = 0;
    if (pFont.isBold()) {
      lStyle |= 1; // bold
    }
    if (pFont.isItalic()) {
      lStyle |= 2; // italic
    }
    if (pExtendedAttributes != null &&
        pExtendedAttributes.containsKey(TextAttribute.UNDERLINE)) {
      lStyle |= 4; // underlined
    }
    String lFont = pFont.getFamily();
    return getFont(lFont, pFont.getSize(), lStyle, pForeground, pBackground);
  }
  
  /**
   * When the configuration maps the family to null, the family arguments given to getModified
   * become null as well. The colors are converted from AWT to the device color type.
   */
  private FontData getFont(String pFamily, int pSize, int pStyle, Color pForeground, Color pBackground)
  {
    String lMTextFont = mConfiguration.mapFontName(pFamily);
    if (lMTextFont == null) {
      pFamily = null;
    }
    return getDefaultFont().getModified(pFamily, pFamily, lMTextFont, pSize, 0, 0, 
                                        SwingDeviceUtil.awtColorToColor(pForeground), 
                                        SwingDeviceUtil.awtColorToColor(pBackground),
                                        pStyle, 0, null, null);
  }
  
  /**
   * The order matters. The callback may rewrite the text first, and pending preset fields are
   * inserted before the text so they precede it. Only then does the index advance by the inserted
   * length.
   */
  public void appendText(String pText, Font pFont, Map pExtendedAttributes, Color pForeground, Color pBackground,  boolean pModel)
  {
    if (!isInBody()) {
      return;
    }
    
    pText = insertStringCallback(pText);
    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    insertFields(lFont, pModel);
    mDocumentIndex += mDocument.insertString(mDocumentIndex, pText, lFont, pModel);
  }
  
  /**
   * Same as the AWT variant, but the family, size and style bits are given directly.
   */
  public void appendText(String pText, String pFontFamily, int pFontSize, int pFontStyle, Color pForeGround, Color pBackground,  boolean pModel)
  {
    if (!isInBody()) {
      return;
    }
    
    pText = insertStringCallback(pText);
    FontData lFont = getFont(pFontFamily, pFontSize, pFontStyle, pForeGround, pBackground);
    insertFields(lFont, pModel);
    mDocumentIndex += mDocument.insertString(mDocumentIndex, pText, lFont, pModel);
  }
  
  /**
   * Walks upward from the part at the index through its parents to the nearest DocumentSection.
   * Returns null if there is none.
   */
  private DocumentSection getCurrentSection(int pIndex)
  {
    AbstractDocumentPart lPart = mDocument.getPartAtPosition(pIndex);
    while (lPart != null) 
    {
      if (lPart instanceof DocumentSection) 
      {
        return (DocumentSection)lPart;
      }
      lPart = lPart.getParent();
    }
    return null;
  }
 
  /**
   * Inset in twips trimmed from each end of a horizontal rule, since these values are passed to
   * twipsToMGraf.
   */
  private static final int HR_INSET = 280;  
  public void appendHorizontalRule(Font pFont, Map pExtendedAttributes, Color pForeground, boolean pModel)
  {
    if (!isInBody()) {
      return;
    }

    // The rule is stored twice: as a PolyLine in twips, and as .GRF start and end lines in MGraf
    // units.
    VectorImageData lImage = new VectorImageData();
    DocumentSection lSection = getCurrentSection(mDocumentIndex);
    int lY = 0;
    int lX = HR_INSET;
    int lY2 = 0;
    // The rule ends at page width minus both insets minus HR_INSET. For a page 11906 wide with
    // insets of 1134 each, that is 11906-1134-1134-280 = 9358. A section must be found at the
    // index.
    int lX2 = lSection.getPhysicalPageWidth() - lSection.getRightInset() - 
              lSection.getLeftInset() - HR_INSET;
    
    final int lMGrfY = Constants.twipsToMGraf(lY);
    final int lMGrfX = Constants.twipsToMGraf(lX);
    final int lMGrfY2 = Constants.twipsToMGraf(lY2);
    final int lMGrfX2 = Constants.twipsToMGraf(lX2);
    
    PaintAttributes lAttributes = new PaintAttributes();
    PolyLine lLine = new PolyLine(lX, lY, lAttributes);
    lLine.addPoint(lX2, lY2);
    lImage.addComponent(lLine);
    
    ArrayList lGrfLines = new ArrayList();
    lGrfLines.add(".GRF .SLN " + lMGrfY + "/" + lMGrfX);
    lGrfLines.add(".GRF .DTV " + lMGrfY2 + "/" + lMGrfX2);
    String[] lLines = (String[])lGrfLines.toArray(new String[lGrfLines.size()]);
    
    lImage.setGrfLines(lLines);
    
    ImagePropertyMap lProps = new ImagePropertyMap();
    // Zero size and position, fixed size and a relative vertical anchor. The rule is followed by a
    // paragraph break, and both insertions advance the index.
    lProps.setSizeCL(new Point(0,0));
    lProps.setPosition(new Point(0,0));
    lProps.setPositionRelativeX(Boolean.TRUE);
    lProps.setVerticalAnchor(Anchor.Vertical.RELATIVE);
    lProps.setSizeFix(Boolean.TRUE);
    
    mDocumentIndex += mDocument.insertImage(mDocumentIndex, lImage, lProps, pModel);
    mDocumentIndex += mDocument.insertParagraphBreak(mDocumentIndex, pModel);
  }

  public void appendParagraph(HashMap pBulletProps, ParagraphAlign pAlignment,  
                              int pLeftIndent, int pRightIndent, int pIndentFirst,                  
                              int pSpaceBefore, int pSpaceAfter, 
                              List<ParagraphIndents.TabValue> pTabStops, boolean pModel)
  {
    if (!isInBody()) {
      return;
    }
    
    // The break is skipped only when swallowing is pending and the index is already inside a
    // Paragraph. The flag is cleared either way, so at most one break is swallowed per setting.
    if (!mSwallowParagraphBreak || !(mDocument.getPartAtPosition(mDocumentIndex) 
                                     instanceof Paragraph)) 
    {
      int lLength = mDocument.getLength();
      // With a document length of 1 or less, the break is inserted but the index stays put.
      // Following content therefore lands ahead of that new break.
      if (lLength > 1) {
        mDocumentIndex += mDocument.insertParagraphBreak(mDocumentIndex, pModel);
      } else {
        mDocument.insertParagraphBreak(mDocumentIndex, pModel);
      }
    }
    mSwallowParagraphBreak = false;
    
    ParagraphProperties lProps = mDocument.getParagraphProperties(mDocumentIndex);
    // Paragraphs marked as model-aligned keep their existing properties. No alignment, indents,
    // spacing or tabs are applied to them.
    if (lProps != null && Boolean.TRUE.equals(lProps.getModelAligned())) {
      return;
    }
 
    // Properties are reset first, then rebuilt from the indent and spacing values. The hyphenation
    // locale and bullet properties are added when present.
    mDocument.resetAllParagraphProperties(mDocumentIndex, mDocumentIndex, pModel);
    HashMap lMap = new HashMap();
    lMap.put("INDENT_LEFT", Integer.valueOf(pLeftIndent));
    lMap.put("INDENT_RIGHT", Integer.valueOf(pRightIndent));
    lMap.put("INDENT_FIRST", Integer.valueOf(pIndentFirst));
    lMap.put("SPACE_BEFORE", Integer.valueOf(pSpaceBefore));
    lMap.put("SPACE_AFTER", Integer.valueOf(pSpaceAfter));
    if (null != mConfiguration.getHyphenationLocale())
    {
      lMap.put("LOCALE", mConfiguration.getHyphenationLocale());
    }
    if (pBulletProps != null)
    {
      // The callback may replace the bullet character or veto it by returning null, which removes
      // BULLET_CHAR. The caller's pBulletProps map is changed in place.
      ConverterReaderCallback lCallback = mConfiguration.getCallback();
      if (lCallback != null) {
        Character lBulletCharacter = (Character)pBulletProps.get("BULLET_CHAR");
        Character lValidate = lCallback.validateBulletChar(lBulletCharacter);
        if (lValidate != lBulletCharacter) 
        {
          if (lValidate == null) 
          {
            // do not allow setting a bullet character. We want to remove this from
            // the property map!
            pBulletProps.remove("BULLET_CHAR");
          }
          else 
          {
            // only replace the character with the validated one
            pBulletProps.put("BULLET_CHAR", lValidate);
          }
        }
      }
      lMap.putAll(pBulletProps);
    }
    mDocument.setAlignment(mDocumentIndex, mDocumentIndex, pAlignment, pModel);
    mDocument.setParagraphProperties(mDocumentIndex, mDocumentIndex, lMap, null, pModel);
    // Tab stops go into a fresh ParagraphIndents that is applied only to the paragraph at the
    // index.
    if (pTabStops != null)
    {
      ParagraphIndents lIndents = new ParagraphIndents();
      for (int i = 0; i < pTabStops.size(); i++)
      {
        lIndents.addTabulator(pTabStops.get(i));
      }
      mDocument.setIndentAt(mDocumentIndex, mDocumentIndex, lIndents, pModel);
    }
  }
  
  /**
   * Unlike appendText, this does not trigger the preset field insertion.
   */
  public void appendLineBreak(Font pFont, Map pExtendedAttributes, Color pForeground, Color pBackground, boolean pModel)
  {
    if (!isInBody()) {
      return;
    }

    mDocumentIndex += mDocument.insertLineBreak(mDocumentIndex, getFont(pFont, pExtendedAttributes, pForeground, pBackground), pModel);
  }

  public void appendLineBreak(String pFontFamily, int pFontSize, int pFontStyle, Color pForeground, Color pBackground, boolean pModel)
  {
    if (!isInBody()) {
      return;
    }

    mDocumentIndex += mDocument.insertLineBreak(mDocumentIndex, getFont(pFontFamily, pFontSize, pFontStyle, pForeground, pBackground), pModel);
  }
  
  private FontData getDefaultFont()
  {
    return mDefaultFont;
  }

  public Document getMTextDocument()
  {
    return mDocument;
  }

  public boolean isInBody() {
    return mInBody;
  }

  public void setInBody(boolean pInBody) {
    this.mInBody = pInBody;
  }

  public boolean isInPreformatted() {
    return mInPreformatted;
  }

  public void setInPreformatted(boolean pInPreformatted) {
    this.mInPreformatted = pInPreformatted;
  }

  public CurrentListItem getInListItem() {
    return mInListItem;
  }
  
  /**
   * True for both first and next.
   */
  public boolean isInListItem()
  {
    return !CurrentListItem.none.equals(mInListItem);
  }

  public void setInListItem(CurrentListItem pInListItem) {
    this.mInListItem = pInListItem;
  }
  
  public boolean isInTable() {
    return mInTable;
  }

  public void setInTable(boolean pInTable) {
    this.mInTable = pInTable;
  }

  private final ConverterReaderConfiguration mConfiguration;
  private final Document mDocument;
  private FontData mDefaultFont;
  /**
   * The insertion point. Every insert adds the length the document returns for it.
   */
  private int mDocumentIndex;
  private boolean mInBody;
  private boolean mInPreformatted;
  public enum CurrentListItem
  {
    none, first, next
  }
  private CurrentListItem mInListItem = CurrentListItem.none;
  /**
   * Set once by insertFields and never reset, so preset fields are inserted at most once per
   * builder.
   */
  private boolean mVariablesInitialized = false;
  private boolean mSwallowParagraphBreak;
  private boolean mInTable;

  int getDocumentIndex() {
    return mDocumentIndex;
  }
  
  public void appendField(String pFieldName, String pFontFamily, int pFontSize, 
                          int pFontStyle, Color pForeground, Color pBackground,  
                          boolean pModel)
  {
    FontData lFont = getFont(pFontFamily, pFontSize, pFontStyle, pForeground, pBackground);
    appendField(pFieldName, pModel, lFont);
  }

  public void appendField(String pFieldName, Font pFont, Map pExtendedAttributes,
                          Color pForeground, Color pBackground,  boolean pModel)
  {
    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    appendField(pFieldName, pModel, lFont);
  }
  
  /**
   * Maps the external field name to a VariableName and ensures the presets come first. This path
   * has no isInBody check.
   */
  private void appendField(String pFieldName, boolean pModel, FontData pFont)
  {
    VariableName lVar = mConfiguration.mapFieldName(pFieldName);
    insertFields(pFont, pModel);
    mDocumentIndex += mDocument.insertVariable(mDocumentIndex, lVar, pFont, pModel, null);
  }
  
  /**
   * The first call sets the flag and inserts one SET arithmetic command per preset field, using
   * its mapped variable and configured value, and advances the index each time. Every later call
   * returns at once. The flag is set even when there are no presets.
   */
  private void insertFields(FontData pFont, boolean pModel)
  {
    if (!mVariablesInitialized) {
      mVariablesInitialized = true;
    } else {
      return;
    }
    Iterator lFields = mConfiguration.getPresetFields();
    while (lFields.hasNext()) 
    {
      String lFieldName = (String)lFields.next();
      VariableName lVar = mConfiguration.mapFieldName(lFieldName);
      mDocumentIndex += mDocument.insertArithmeticCommand(mDocumentIndex, pFont, 
                          MTextCommand.SET, lVar, 
                          mConfiguration.getFieldValue(lFieldName), null, pModel);
    }
  }

  /**
   * Inserts an empty table with 0 rows, 0 columns and no column widths. The width argument comes
   * from the left inset of the current indents. Rows and cells are added by later calls.
   */
  public void appendTableStart(Font pFont, Map pExtendedAttributes,
                               Color pForeground, Color pBackground,  boolean pModel)
  {
    int lRows = 0;
    int lCols = 0;
    int lWidth = 0;
    int[] lColWidths = null;


    ParagraphIndents lIndents = new ParagraphIndents();
    mDocument.getIndentsAt(mDocumentIndex, mDocumentIndex, 0, lIndents);
    lWidth = lIndents.getLeftInset();

    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    mDocumentIndex += mDocument.insertTable(mDocumentIndex, lFont, lWidth, 
        lRows, lCols, lColWidths, pModel);
  }


  /**
   * Steps one position past the table and marks the next paragraph break to be swallowed.
   */
  public void appendTableEnd()
  {
    mDocumentIndex += 1;
    mSwallowParagraphBreak = true;
  }

  public void appendTableRowStart(Font pFont, Map pExtendedAttributes,
                                  Color pForeground, Color pBackground,  boolean pModel)
  {
    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    mDocumentIndex += mDocument.insertTableRow(mDocumentIndex, lFont, false, 
                                               null, pModel, false, null, false, 
                                               false, false, false, null);
    // Steps back one so the index sits inside the new row, where cells are inserted.
    mDocumentIndex -= 1;
  }

  /**
   * Precondition: the index is inside a row whose table's parent is a DocumentSection, since that
   * parent is cast.
   */
  public void appendTableRowEnd()
  {
    Table lTable = mDocument.getTableAtPosition(mDocumentIndex);
    TableRow lRow = mDocument.getTableRowAtPosition(mDocumentIndex);
    DocumentSection lSection = (DocumentSection)lTable.getParent();
    int lSectionWidth = lSection.getInnerWidth();
    ArrayList lNoneSet = new ArrayList();
    for (int i = 0; i < lRow.getCellCount(); i++)
    {
      TableCell lCell = lRow.getCell(i);
      if (!lCell.isOuterWidthSet()) {
        lNoneSet.add(lCell);
      } 
      else {
        lSectionWidth -= lCell.getOuterWidth();
      }
    }

    // The width left over after the fixed cells is split evenly by integer division. For an inner
    // width of 9000 and one cell fixed at 3000, two unset cells get 3000 each. The loop does
    // nothing when every cell has a width.
    for (int i = 0; i < lNoneSet.size(); i++)
    {
      TableCell lCell = (TableCell)lNoneSet.get(i);
      lCell.setOuterWidth(lSectionWidth / lNoneSet.size());
    }
    
    // Steps past the end of the row.
    mDocumentIndex += 1;
  }

  public void appendTableCellStart(Font pFont, Map pExtendedAttributes,
                                   Color pForeground, Color pBackground, 
                                   int pWidth, TableCellBorders pBorders,
                                   boolean pModel)
  {
    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    TableRow lRow = mDocument.getTableRowAtPosition(mDocumentIndex);
    boolean lFirstCellInRow = false;
    // A row with no children means this is its first cell.
    if (lRow != null && lRow.getChildCount() == 0) {
      lFirstCellInRow = true;
    }
    Table lTable = mDocument.getTableAtPosition(mDocumentIndex);
    // While the table has a single child, each cell also adds a header column, so the columns are
    // counted from that row's cells.
    if (lTable != null && lTable.getChildCount() == 1) {
      lTable.getHeader().addColumn();
    }
    InsertCellProperties lProps = new InsertCellProperties(lFont, pBorders);
    TableCell lCell = 
      mDocument.insertTableCell(mDocumentIndex, lFirstCellInRow, pWidth, 
                                pModel, true, lProps);
    if ( lCell != null)
    {
      // Moves to the end of the new cell minus 2, which places the index before the cell's break
      // and leaf node. Swallowing lets the cell's first paragraph reuse its existing paragraph.
      mDocumentIndex += lCell.getLength();
      mDocumentIndex -= 2;
    }
    mSwallowParagraphBreak = true;
  }

  public void appendTableCellEnd()
  {
    // Undoes the -2 from appendTableCellStart.
    mDocumentIndex += 2; // The break and leaf node
    mSwallowParagraphBreak = false;
  }

  /**
   * Ensures the preset fields are inserted even when no content call triggered them.
   */
  public void finish(Font pFont, Map pExtendedAttributes, Color pForeground,
                     Color pBackground, boolean pModel)
  {
    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    insertFields(lFont, pModel);
  }

  public void setSectionMargins(int pLeft, int pRight, boolean pModel)
  {
    // Integer.MIN_VALUE means a margin was not given, and nothing happens when both are missing.
    if (pLeft == Integer.MIN_VALUE && pRight == Integer.MIN_VALUE) {
      return;
    }
    if (!mConfiguration.isApplySectionProperties()) {
      return;
    }
    // Only section 0 is read. The result is applied across the whole document, with column -1.
    AbstractDocumentSection lSection = mDocument.getSection(0);
    ParagraphIndents lIndents = new ParagraphIndents();
    lIndents.setColumn(-1);
    if (pLeft > Integer.MIN_VALUE)
    {
      // The left margin is converted to be relative to the section's outer left edge.
      lIndents.setSectionLeft(pLeft - lSection.getOuterLeft());
    }
    // The right margin applies only when positive. For an inner width of 9000 and a right margin
    // of 500, the section width becomes 8500.
    if (pRight > 0)
    {
      int lSectionWidth = lSection.getInnerWidth() - pRight; 
      lIndents.setSectionWidth(lSectionWidth);
    }
    mDocument.setIndentAt(0, mDocument.getLength(), lIndents, pModel);
  }

  public void appendTabStop(int pLeft, Font pFont, Map pExtendedAttributes,
                            Color pForeground,  Color pBackground, boolean pModel)
  {
    if (!isInBody()) {
      return;
    }
    
    FontData lFont = getFont(pFont, pExtendedAttributes, pForeground, pBackground);
    insertFields(lFont, pModel);
    // The tab character is inserted first. A left tab stop at pLeft is then added to the existing
    // indents of the paragraph at the new index.
    mDocumentIndex += mDocument.insertChar(mDocumentIndex, '\t', lFont, pModel);

    ParagraphIndents lIndents = new ParagraphIndents();
    mDocument.getIndentsAt(mDocumentIndex, mDocumentIndex, 0, lIndents);
    lIndents.addTabulator(new ParagraphIndents.TabValue(pLeft, TabStop.LEFT));
    mDocument.setIndentAt(mDocumentIndex, mDocumentIndex, lIndents, pModel);
  }

  /**
   * There is no isInBody check. Setting the swallow flag stops the next appendParagraph from
   * adding a second break.
   */
  public void appendPageBreak(BreakType pBreakType, boolean pModel)
  {
    mDocumentIndex += mDocument.insertPageBreak(mDocumentIndex, pModel, pBreakType);
    mSwallowParagraphBreak = true;
  }
  
  /**
   * Without a callback the text passes through unchanged.
   */
  private String insertStringCallback(String pString)
  {
    ConverterReaderCallback lCallback = mConfiguration.getCallback();
    return (lCallback == null) ? pString : lCallback.insertString(pString);
  }
}
