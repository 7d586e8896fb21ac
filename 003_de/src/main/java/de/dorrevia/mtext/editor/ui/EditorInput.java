package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractSectionContent;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletStyleUtil;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.CommandDsc;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.DocumentOperationException;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DocumentTreeWalker;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.GetParagraphPropertiesResult;
import de.dorrevia.mtext.editor.model.HyphenationMark;
import de.dorrevia.mtext.editor.model.HyphenationMarkType;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.InsertionPointEnd;
import de.dorrevia.mtext.editor.model.LeafElement;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.MleMarkStart;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.NoCaseCorrectionMarker;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStartMarker;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableHeader;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.TableSelectionMetadata;
import de.dorrevia.mtext.editor.model.UndoListener;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.UndoRedoOperation;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.Word;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.DocumentPosition;
import de.dorrevia.mtext.editor.view.Dragable;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GlyphView;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.LineView;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;
import de.dorrevia.mtext.editor.view.ParagraphView;
import de.dorrevia.mtext.editor.view.Scrollbar;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.editor.view.TableCellView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewPosition;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.NamedThread;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.function.Predicate;

/**
* Base class for the editor input handling (keyboard and mouse input).
*/
abstract public class EditorInput implements BulletIndentsUtils
{
  /**
   * Key characters recognised by input(char, int). Backspace and delete arrive as the control
   * characters 8 and 127. Enter arrives as '\n' and becomes a paragraph break.
   */
  static final char KEY_SPACE = ' ';
  static final char KEY_BACKSPACE = '\b';
  static final char KEY_DELETE = (char)127;
  static final char KEY_PARAGRAPH = (char)0x00B6;
  static final char KEY_ENTER = '\n';
  
  protected Document mDocument;
  protected Caret mCaret;
  
  protected Editor mEditor;
  /**
   * Bit flags for the modifiers argument of input(char, int), combined with OR, so Shift+Ctrl is
   * 3. Most keys test single bits, while Enter and space compare the whole value.
   */
  static final int KEY_MODIFIER_NONE = 0;
  static final int KEY_MODIFIER_SHIFT = 1;
  static final int KEY_MODIFIER_CTRL = 2;
  static final int KEY_MODIFIER_ALT =	4;
  
  
  
  /**
   * Nesting depth of entry points that have passed checkUpdating. Only at depth 0 is
   * document.isUpdating() really tested, so every setCheckedUpdating(false) must be matched by a
   * setCheckedUpdating(true) in a finally block.
   */
  private int mCheckedUpdating = 0;
  
  /**
   * Quote kinds passed to performQuoteCorrection to pick either the single or the typographic
   * quote pair from the autocorrection settings.
   */
  static final int SINGLE_QUOTE = 1;
  static final int TYPO_QUOTE = 2;
 
  /**
  * The object, on which the user is currently dragging, or null if no object is currently dragged
  */
  private Dragable mDraggedObject;
  /**
  * <code>true</code> if a mouseDown event was reported, but the mouseDown event was not handled,
  * because a selected editor object exists and was clicked on.
  * The editor is waiting for a mouseMove event (drag) or mouseUp event (click), where it continues
  * to handle the mouseDown event.
  */
  private boolean mDragAttempted;

  /**
   * Accessed under synchronized(this) in startDragScrolling and stopDragScrolling. A new thread
   * starts only after the previous one was terminated, so at most one scrolls at a time.
   */
  private ScrollingThread mScrollingThread = null;
  
  /**
   * Lazily read level maps, keyed by the Integer bullet level. The update...ForLevel methods write
   * into these cached maps, so their changes last as long as this input object.
   */
  private HashMap mAllDefaultBulletProperties = null;
  private HashMap mAllDefaultGrahicsBulletProperties = null;
  private static final int MIN_INDENT_STEP = Constants.MTEXT_INDENT_STEP;
  /**
   * Default indent change for one indent command: five minimum indent steps. Bullet level indents
   * in getParagraphIndentsForLevel are built from the same steps.
   */
  private static final int DEFAULT_INDENT_INCREMENT = 5 * MIN_INDENT_STEP; 

  /**
  * <code>true</code>, if the left mouse button is pressed.
  */
  private boolean mMouseSelectionStarted;
  
  /**
   * Stays null when the code page option is empty, is "auto", or names an unsupported charset.
   * Character checks then use the font or accept every character.
   */
  private final CharsetEncoder mTargetFormatCharsetEncoder;
  /**
   * True only for the code page value "auto". Characters are then checked against the insertion
   * font instead of a charset encoder.
   */
  private boolean mCheckFont;

  /**
  * Constructs the editor input.
  * @param editor the editor used
  * @param caret the caret
  */
  EditorInput(Editor editor, Caret caret)
  {
    super();
    mEditor = editor;
    mCaret = caret;
    
    // Collected in a local variable so the final field is assigned exactly once on every path.
    CharsetEncoder encoder = null;
    String targetFormatCodePage = editor.getOptions().getTargetFormatCodePage();
    // An empty code page disables all checks: mCheckFont stays false and the encoder stays null.
    if ((targetFormatCodePage).length() > 0)
    {
    	if("auto".equalsIgnoreCase(targetFormatCodePage))
    	{
    		mCheckFont = true;
    	}
    	else
    	{
        mCheckFont = false;
    		Charset charset = CharsetHelper.charsetForName(targetFormatCodePage);
    		if(charset == null)
    		{
    			// An unknown charset name is only logged. Input is then not restricted by any code
    			// page.
    			Debug.message("Configured target format encoding is not supported " + targetFormatCodePage, 2);
    		}
    		else
    		{
    			encoder = charset.newEncoder();
    		}
    	}
    }
    mTargetFormatCharsetEncoder = encoder;
  }
  
  /**
  * Moves the caret one line up
  * @param count number of rows to skip
  * @param select <code>true</code> if the selection should be changed
  */
  void moveUp(int count, boolean select)
  {
    mCaret.moveUp(count, select);
    // Each caret move starts a new undo level, so text typed before and after the move is undone
    // separately.
    newUndoLevel();
  }
  
  /**
  * Moves the caret one line down
  * @param count number of rows to skip
  * @param select <code>true</code> if the selection should be changed
  */
  void moveDown(int count, boolean select)
  {
    mCaret.moveDown(count, select);
    newUndoLevel();
  }
  
  void skipLeft(boolean select)
  {
    // Unlike the other moves, this one does not start a new undo level.
    mCaret.skipLeft(select);
  }
  
  void moveLeft(int count, boolean select)
  {
    mCaret.moveLeft(count, select);
    newUndoLevel();
  }
  
  void moveRight(int count, boolean select)
  {
    mCaret.moveRight(count, select);
    newUndoLevel();
  }
  
  /**
  * Moves the caret to the line start
  */
  public void moveLineStart(boolean select)
  {
    mCaret.moveLineStart(select);
    newUndoLevel();
  }
  
  /**
  * Moves the caret to the line end
  */
  public void moveLineEnd(boolean select)
  {
    mCaret.moveLineEnd(select);
    newUndoLevel();
  }
  
  /**
  * Moves the caret to the document start
  */
  public void moveDocumentStart(boolean select)
  {
    mCaret.moveDocumentStart(select, mEditor.isMleMode());
    newUndoLevel();
  }

  /**
  * Moves the caret to the document end
  */
  public void moveDocumentEnd(boolean select)
  {
    mCaret.moveDocumentEnd(select, mEditor.isMleMode());
    newUndoLevel();
  }

  /**
  * Moves the caret to the paragraph start
  */
  public void moveParagraphStart(boolean select)
  {
    mCaret.moveParagraphStart(select);
    newUndoLevel();
  }

  /**
  * Moves the caret to the paragraph end
  */
  public void moveParagraphEnd(boolean select)
  {
    mCaret.moveParagraphEnd(select);
    newUndoLevel();
  }
  
  void wordLeft(int count, boolean select)
  {
    mCaret.wordLeft(count, select);
    newUndoLevel();
  }
  
  void wordRight(int count, boolean select)
  {
    mCaret.wordRight(count, select);
    newUndoLevel();
  }
  
  void pageUp(int count, boolean select)
  {
    mCaret.pageUp(count, select);
    newUndoLevel();
  }
  
  void pageDown(int count, boolean select)
  {
    mCaret.pageDown(count, select);
    newUndoLevel();
  }

  /**
  * Jumps to the previous table cell. Does nothing if the caret is within the first cell of the first row.
  * Does nothing if the current caret position is not within a table cell.
  */
  public void jumpToPreviousTableCell()
  {
    int activePosition = mCaret.getActivePosition(); 
    List cells = mDocument.getTableCells(activePosition, activePosition);
		if (!cells.isEmpty())
    {
      TableCell cell = (TableCell) cells.get(0);
      int col = cell.getColumn();
      // In the first column, only the first row stops the jump. The first cell of a later row
      // falls through, and moving left from its start leaves the cell towards the previous row.
      if (col == 0)	
      {
        TableRow row = cell.getRow();
        Table table = (Table) row.getParent();
        if (table.getRow(0) == row)
        {
          return;
        }
      }
      // Setting the caret to the cell start and stepping one position left puts it into the cell
      // before.
      mCaret.setDocumentPosition(cell.getStartOffset(), Drift.BOTTOM);
      mCaret.moveLeft(1, false);
    }
    // Also reached when the caret is not in a table, so a new undo level starts either way.
    newUndoLevel();
  }
  
  /**
  * Jumps over the next table cell, inserting a new row if currently within the last cell of the last row.
  * Does nothing if the current caret position is not within a table cell
  */
  public void jumpToNextTableCell()
  {
    int activePosition = mCaret.getActivePosition();
    List cells = mDocument.getTableCells(activePosition, activePosition);
    if (!cells.isEmpty())
    {
      TableCell cell = (TableCell) cells.get(0);
      int col = cell.getColumn();
      TableRow row = cell.getRow();
      // This is the last cell of the row. In the last row, Tab appends a new row first; if
      // inserting elements is not allowed there, nothing moves.
      if (row.getCellCount() == col + 1)
      {
        Table table = (Table) row.getParent();
        if (table.getRow(table.getRowCount() - 1) == row)
        {
          if (!isOperationAllowed(DocumentOperation.INSERT_ELEMENT))
          {
            return;
          }
          insertTableRow(false);
        }
      }
      // From the cell end, a zero move to the right lets the caret settle on the next position it
      // accepts, inside the following cell or the newly inserted row.
      mCaret.setDocumentPosition(cell.getEndOffset(),Drift.BOTTOM);
      mCaret.moveRight(0,false);
    }
    newUndoLevel();
  }

  /**
  * Jumps one table cell left.
  * Does nothing if the current caret position is not within a table cell
  * @param select if <code>true</code> then new caret selection will be set
  */
  public void jumpToTableCellLeft(boolean select)
  {
    TableCell cell = mDocument.getTableCellAtPosition(mCaret.getDocumentPosition());
    if (cell != null)
    {
      int col = cell.getColumn();
      // The early return skips newUndoLevel, unlike the case without a table.
      if (col == 0)	
      {
        return;
      }
      mCaret.setDocumentPosition(cell.getStartOffset(), Drift.BOTTOM, select);
      mCaret.moveLeft(1, select);
    }
    newUndoLevel();
  }
  
  /**
  * Jumps one table cell right.
  * Does nothing if the current caret position is not within a table cell
  * @param select if <code>true</code> then a new multiselection will be set
  */
  public void jumpToTableCellRight(boolean select)
  {
    TableCell cell = mDocument.getTableCellAtPosition(mCaret.getDocumentPosition());
    if (cell != null)
    {
      int col = cell.getColumn();
      TableRow row = cell.getRow();
      if (row.getChildCount() == col + 1)	
      {
        return;
      }
      mCaret.setDocumentPosition(cell.getEndOffset(),Drift.BOTTOM, select);
      mCaret.moveRight(0, select);
    }
    newUndoLevel();
  }

  /**
  * Jumps one table cell up.
  * Does nothing if the current caret position is not within a table cell
  * @param select if <code>true</code> then a new multi selection will e set
  */
  public void jumpToTableCellUp(boolean select)
  {
    TableCell cell = mDocument.getTableCellAtPosition(mCaret.getDocumentPosition());
    if (cell != null)
    {
      mCaret.setDocumentPosition(cell.getStartOffset(), Drift.BOTTOM,select);
      mCaret.moveUp(1, select);
    }
    newUndoLevel();
  }
  
  /**
  * Jumps one table cell down.
  * Does nothing if the current caret position is not within a table cell
  * @param select if <code>true</code> then a new multi selection will e set
  */
  public void jumpToTableCellDown(boolean select)
  {
    TableCell cell = mDocument.getTableCellAtPosition(mCaret.getDocumentPosition());
    if (cell != null)
    {
      // This is the last content of the cell. Its end offset minus one is the last position inside
      // the cell, so moving one line down from there leaves the cell downwards.
      AbstractSectionContent par = (AbstractSectionContent) cell.getChild(cell.getChildCount()-1);
      mCaret.setDocumentPosition(par.getEndOffset() - 1, Drift.BOTTOM,select);
      mCaret.moveDown(1, select);
    }
    newUndoLevel();
  }
  
  /**
   * Creates the map on first use, so a map that is still null tells the caller that nothing needs
   * to be reset.
   */
  private HashMap addPropertyToMap(HashMap map, String name)
  {
    if (map==null)
    {
      map = new HashMap();
    }
    map.put(name, ParagraphPropertiesMap.getDefaultValue(name));
    return map;    
  }
  
  /**
   * Spacing properties that are not carried over to a new paragraph when the paragraph-no-space
   * option is set.
   */
  private static final String[] NO_COPY_PROPERTIES = { "SPACE_AFTER", "SPACE_BEFORE" };
  
  /**
   * Set while checkAutoParagraph runs from inputEnter. checkAutoParagraph calls inputEnter itself,
   * and this flag keeps that inner call from running the same loaded-paragraph check again.
   */
  private boolean mInSetLoadedCheck;
  
  /**
  * Process the input of the <code>c </code>character.
  * @param c the character
  * @param modifiers the modifiers, like shift or ctrl - constants in this class
  */
  void input(char c, int modifiers)
  {
    // checkUpdating beeps and refuses while the document is updating, but only in the outermost
    // call.
    if (!checkUpdating()) 
    {
      return;
    }
    // Raises the nesting depth so the helpers called below skip their own updating check.
    setCheckedUpdating(false);
    try	
    {
      switch (c)
      {
        case KEY_BACKSPACE :
          deleteLeft(1);
          break;
        case KEY_DELETE: 
          // Shift+Delete cuts the selection instead of deleting one character.
          if ((modifiers&KEY_MODIFIER_SHIFT)>0)
          {
            cutSelection();
          }
          else
          {
            deleteRight(1);
          }
          break;
        
        case KEY_ENTER	:
          // Only exact modifier values are handled. No modifier inserts a paragraph break and
          // Shift alone a line break; any other combination does nothing.
          switch (modifiers)
          {
            case KEY_MODIFIER_NONE :
              inputEnter(false,DocumentOperation.INSERT_ENTER, true);
              break;
            case KEY_MODIFIER_SHIFT :  
              insertLineBreak(1);
              break;
            default:
          }
          break;
        
        case '\t' :
          switch(modifiers)
          {
            // Ctrl+Tab always inserts a tab character.
            case KEY_MODIFIER_CTRL:
              inputCharacter(c);
              break;
              
            // try mText bullet level commands
            case KEY_MODIFIER_NONE:
              // With a selection, Tab replaces it by a tab. In a table it moves to the next cell.
              // Otherwise it raises the bullet level, which falls back to inserting a tab.
              if (mCaret.isSomethingSelected())
              {
                inputCharacter(c);
                break;
              }
              if (mDocument.isPositionInTable(mCaret.getActivePosition()))
              {
                jumpToNextTableCell();
                break;
              }
              increaseBulletLevel();
              break;
              
            // Shift+Tab with a selection does nothing. In a table it moves to the previous cell;
            // elsewhere it lowers the bullet level.
            case KEY_MODIFIER_SHIFT:
              if (mCaret.isSomethingSelected())
              {
                break;
              }
              if (mDocument.isPositionInTable(mCaret.getActivePosition()))
              {
                jumpToPreviousTableCell();
                break;
              }
              decreaseBulletLevel();
              break;
          }
          break;
            
          // The quote is inserted first; performQuoteCorrection may then replace it by the
          // configured opening or closing quote.
          case '"':
            inputCharacter(c);
            performQuoteCorrection(TYPO_QUOTE);
            break;
          case '\'':
            inputCharacter(c);
            performQuoteCorrection(SINGLE_QUOTE);
            break;
          case '#':
            // Ctrl or Alt with # always opens the model dialog. A plain # does so only when the
            // option is set.
            boolean mod = ((modifiers&KEY_MODIFIER_CTRL)>0 || (modifiers&KEY_MODIFIER_ALT)>0);
            if (mod || mEditor.internalGetOptions().isInsertModelOnHashKey())
            {
              insertModelDialog();
            }
            else
            {
              inputCharacter(c);
            }
            break;
          // The space is inserted before the autocorrection runs, because performAutoCorrection
          // looks at the text ending just before the caret. Space with Ctrl or Alt is ignored.
          case ' ' :
            if ((modifiers==KEY_MODIFIER_NONE) || (modifiers==KEY_MODIFIER_SHIFT))
            {
              inputCharacter(c);
              performAutoCorrection();
            }
            break;

          // Without Ctrl or Alt, $ becomes a special character in strict data node reference mode
          // and a plain character otherwise.
          case '$' :
            if (((modifiers & KEY_MODIFIER_CTRL) == 0) && ((modifiers & KEY_MODIFIER_ALT) == 0))
            {
              if (mEditor.getGlobalSettings().isDataNodeReferenceStrictMode())
              {
                inputSpecialCharacter(c);
              }
              else
              {
                inputCharacter(c);
              }
            }
            break;
          // A semicolon is always inserted as a special character unless Ctrl is held.
          case ';':
            if ((modifiers & KEY_MODIFIER_CTRL) == 0)
            {
              inputSpecialCharacter(c);
            }
            break;
          // Any other key with Ctrl or Alt is ignored here.
          default :
            if ((modifiers & KEY_MODIFIER_CTRL) == 0 && (modifiers & KEY_MODIFIER_ALT) == 0)
            {
              inputCharacter(c);
            }
            break;
      }
    }
    catch (DocumentOperationException e)
    {
      // The document refused the change; only a beep is given.
      beep();
    }
    catch (OperationAbortedException e) {}
    finally
    {
      // An OperationAbortedException is swallowed above. checkTargetFormatCodepage, one source of
      // it, shows its message before throwing. The nesting depth is restored on every exit.
      setCheckedUpdating(true);
    }
  }

  /**
   * Set when a Ctrl-click follows a bookmark link. The next left mouseUp clears it instead of
   * moving the caret, so the caret stays at the bookmark.
   */
  private boolean mMoveToHyperlink = false;
  
  /**
  * Inserts an enter character (which might be a paragraph break) at
  * the current caret position, replacing the currently selected text, if any.
  * @param forceMoveBack if set to true, then insert ENTER <b>before</b> the current 
  * position instead right after the current position.
  * This is necessary to split text inside a doubleline last table 
  * cell correctly
  * @param operation the document operation to check
  * @param checkAutoParagraph if set to true, an automatic paragraph at the end of
  * a cell is handled
  *          
  * @return the current caret position after inserting the ENTER, which
  * might differ from the position before the operation, due to the behaviour described
  * in <code>forceMoveBack</code> and due to automatic paragraph creation within complex structures
  * like tables etc. 
  * @throws OperationAbortedException if a <i>ProtectedSectionCallback</i> has forbidden
  * the operation explicitly per <code>operation</code>
  */
  private int inputEnter(boolean forceMoveBack, DocumentOperation operation, boolean checkAutoParagraph) throws OperationAbortedException
  {
    // Paragraph bounds kept for auto formatting. They are not collected when text is selected, and
    // they are dropped for model-aligned paragraphs, which are never auto formatted.
    Point autoFormatPos = null;
    if (!mCaret.isSomethingSelected())
    {
      autoFormatPos = mDocument.getParagraphAt(mCaret.getDocumentPosition());
      if (autoFormatPos!=null && autoFormatPos.getX()!=-1 && autoFormatPos.getY()!=-1)
      {
        ParagraphProperties props =	mDocument.getParagraphProperties(autoFormatPos.getX());
        if (Boolean.TRUE.equals(props.getModelAligned()) )
        {
          autoFormatPos = null;
        }
      }
    }
    
    // The selection is deleted first, so all positions below refer to the collapsed caret.
    checkDeleteSelection(false,false,false); // facilitate code in input call chain
    
    int prevPos = mCaret.getActivePosition();
    
    // Position and properties are taken before checkFindModelMargin may move the caret out of a
    // model. They are later copied to the new paragraph.
    int beforeLeaveModelPosition = mCaret.getActivePosition();
    ParagraphProperties beforeLeaveModelProperties = mDocument.getParagraphProperties(beforeLeaveModelPosition);
    
    // True when the caret was moved to the start of the enclosing model, so the break goes before
    // that model.
    boolean insertBeforeModel = checkFindModelMargin(false);
    int position = mCaret.getActivePosition();
    int newPosition = position;
    
    // Model properties are carried over only when the caret moved forward out of a model and both
    // positions share the same parent, for example the same table cell.
    if (beforeLeaveModelPosition >= position)
    {
      beforeLeaveModelProperties = null;
    }
    else
    {
      // check whether position and model start are in one cell
      AbstractDocumentPart startPar = mDocument.getPartAtPosition(position);
      AbstractDocumentPart endPar = mDocument.getPartAtPosition(beforeLeaveModelPosition);
      if (startPar.getParent() != endPar.getParent())
      {
        beforeLeaveModelProperties = null;
      }
    }

    if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
      position,operation))
    {
      UndoManager um = mDocument.getUndoManager();
      // All changes up to the finally block form one undo group.
      um.beginUpdate();	
      try	
      {
        boolean bulletRemoved = false;
        FontInformation insertionFont = mCaret.getInsertionFont();
        if (autoFormatPos!=null)
        {
          // Before the break, autoFormat returns 0 only for an empty bullet paragraph whose bullet
          // it removed. Enter then ends the list, and no break is inserted.
          int autoFormat = autoFormat(autoFormatPos,true); 
          bulletRemoved = (autoFormat==0);
          // Any result other than -1 means the paragraph was handled, so the formatting after the
          // break is skipped.
          if (autoFormat>-1)
          {
            autoFormatPos = null;	
          }
        }
        if (!bulletRemoved)
        {
          // A forced move back always means the break is inserted at the paragraph start.
          boolean needMoveBack = forceMoveBack;
          boolean insertAtParagraphStart = forceMoveBack;
          if (!forceMoveBack)
          {
            // try to find out, whether we are at the very end of the line
            // if the caret starts directly on the line we do NOT need to move back, because
            // we will have an empty paragraph (but the wrong one!)
            // otherwise it will be sufficient to adjust the caret position
            Point par = mDocument.getParagraphAt(position);
            // When text follows the caret in the paragraph, the break counts as inserted at the
            // paragraph start only if that text is not blank.
            if (par.getY() > position)
            {
              insertAtParagraphStart = mDocument.containsNonBlankText(position, par.getY(), true);
            }
          }
          if (insertAtParagraphStart)
          {
            Point par = mDocument.getParagraphAt(position);
            // The break takes the font of the first visible element of the paragraph rather than
            // the caret font.
            for (int i = par.getX(); i < par.getY(); i ++)
            {
              Element e = mDocument.getElementAt(i);
              if (e.isVisible())
              {
                insertionFont = e.getFont().getFontInformation();
                break;
              }
            }
          }
          
          // After the caret was moved to a model start, it moves back only when the break is
          // inserted at a paragraph start.
          if (!forceMoveBack && insertBeforeModel)
          {
            needMoveBack = insertAtParagraphStart;
          }
          AbstractDocumentPart part = mDocument.getPartAtPosition(position);
          // check for autoparagraph at the end of cells
          if (checkAutoParagraph && part instanceof Paragraph)
          {
            Paragraph paragraph = (Paragraph) part;
        		// A loaded paragraph without text is first checked for an automatic paragraph. The
        		// flag keeps the nested inputEnter from repeating this check.
        		if (!mInSetLoadedCheck && (paragraph.isLoaded()) && (!mDocument.containsText(paragraph.getStartOffset(), paragraph.getEndOffset()-1, 2)))
            {
              mInSetLoadedCheck = true;
              try
              {
                CheckAutoParagraphResult checkAutoResult = checkAutoParagraph(position);
                if (checkAutoResult.isParagraphInserted())
                {
                  // checkAutoParagraph already inserted the break through a nested inputEnter, and
                  // its caret position is returned.
                  return checkAutoResult.getPosition();
                }
              }
              finally
              {
                mInSetLoadedCheck = false;
              }
              // Otherwise the empty loaded paragraph is turned into an ordinary one instead of
              // being split. The offset shift from the property change is added to the returned
              // position, and the finally block still closes the undo group.
              paragraph.setLoaded(false, true);
              position += paragraph.prepareParagraphPropertiesChange(paragraph.getStartOffset(), paragraph.getEndOffset(), true); 
              return position;
            }
          }


          // directly inserting at the end of a view line will result in a new empty view line
          // to avoid this, set the end-of-line flag at the last virtual layout snap
          // but only, if we will really move to the paragraph start
          // to do so, we have to find out, whether the caret is at the end of the view line
          // before inserting
          if (position > prevPos)
          {
            // Only reached when checkFindModelMargin moved the caret forward past a model end. If
            // no visible glyph with width precedes the caret on its view line, the caret is moved
            // back after the break.
            ViewPosition vp = mEditor.getEditorView().modelToView(position, Drift.BOTTOM);
            if (vp != null)
            {
              FormattedView v = vp.getItem();
              if (v instanceof LineView)
              {
                needMoveBack = true;
                for (int i = 0; i < vp.getIndex(); i++)
                {
                  View lineChild = v.getChild(i);
                  if ((lineChild instanceof GlyphView) && !lineChild.isBlank() && lineChild.getWidth() > 0)
                  {
                    needMoveBack = false;
                    break;
                  }
                }
              }
            }
          }
          ParagraphProperties originalProperties = mDocument.getParagraphProperties(position);
        	// At document position 0 the break is inserted before the content.
        	boolean insertBefore = position==0;
          // see if the paragraph inside the first cell is split.  then we need to add the content before the table.
          if (part instanceof Paragraph && part.getParent() instanceof TableCell && !mDocument.containsText(part.getStartOffset(), position, 2))
          {
            TableCell cell = (TableCell)part.getParent();
            TableRow row = cell.getRow();
            if (row.getCellIndex(cell) == 0)
            {
              Table table = row.getTable();
              if (table.getRowIndex(row) == 0)
              {
                // The caret is in the first cell of the first row with no text before it, so the
                // break goes before the table.
                insertBefore = true;
              }
            }
          }
          
          // Returns the number of inserted elements. With 0, nothing below changes and the caret
          // stays.
          int inserted = mDocument.insertParagraphBreak(position, insertBefore, mEditor.getFontManager().getFont(insertionFont), true);
          if (inserted > 0)
          {
            newPosition += inserted;
            HashMap propsToRemoveOriginal = null;
            HashMap propsToRemoveNew = null;
            // The isParNoSpace option decides whether spacing properties are reset on the two
            // halves.
            boolean noCopyProps = mEditor.internalGetOptions().isParNoSpace();
    			  int positionOriginal;
            int positionNew;
            ParagraphProperties newProperties;
            
           	// At the paragraph start, the new empty paragraph is at position and the original text
           	// moves to position+1. The roles of the two property sets are therefore swapped.
           	if (insertAtParagraphStart)
            {
              positionOriginal = position+1;
              positionNew = position;
              newProperties = originalProperties;
              originalProperties = mDocument.getParagraphProperties(position+1);
            }
            else
            {
              positionOriginal = position;
              positionNew = position+1;
              newProperties = mDocument.getParagraphProperties(position+1);
            }


            // check space-after settings
            // if a space-after will be inherited, which equals the default space-after settings
            // and was set by normal mechanism (non-direct), then reset the space after to default
            if (originalProperties != null && noCopyProps)
            {
              // The new paragraph loses each spacing property unless it comes from a model. The
              // original paragraph loses it only when the new one has it from a model and the
              // original does not.
              for (int i = 0; i < NO_COPY_PROPERTIES.length; i++)
              {
                boolean fromModelOriginal = originalProperties.isPropertySetFromModel(NO_COPY_PROPERTIES[i]);
                boolean fromModelNew = newProperties.isPropertySetFromModel(NO_COPY_PROPERTIES[i]);
                if (!fromModelNew)
                {
                  propsToRemoveNew = addPropertyToMap(propsToRemoveNew, NO_COPY_PROPERTIES[i]);
                }
                if (!fromModelOriginal && fromModelNew)
                {
                  propsToRemoveOriginal = addPropertyToMap(propsToRemoveOriginal, NO_COPY_PROPERTIES[i]);
                }
          }
			  }
            if (propsToRemoveOriginal!=null)
            {
              mDocument.resetParagraphProperties(positionOriginal, positionOriginal, 
      			    propsToRemoveOriginal, true);
            }
            if (propsToRemoveNew!=null)
            {
              mDocument.resetParagraphProperties(positionNew, positionNew, 
          	    propsToRemoveNew, true);	
            }
			            
            // paragraphProperties for the new paragraph are set in the Document class, we have to 
            // do the same change now
            boolean paragraphChange = mDocument.prepareParagraphPropertiesChange(positionNew, true);

            // A new paragraph without an alignment gets an explicit left alignment.
            if (ParagraphAlign.ALIGN_NONE.equals(mDocument.getAlignmentAt(positionNew, positionNew)))
            {
              mDocument.setAlignment(positionNew, positionNew, ParagraphAlign.ALIGN_LEFT, true);
            }                    


            // Properties of the paragraph the caret left are applied to the new paragraph. Spacing
            // is left out when configured, along with the properties Paragraph excludes from
            // copying, and indents are left out when prepareParagraphPropertiesChange returned
            // true.
            if (beforeLeaveModelProperties != null)
            {
              HashMap modelProps = beforeLeaveModelProperties.toHashMap();
              if (noCopyProps)
              {
                for (int i = 0; i < NO_COPY_PROPERTIES.length; i++)
                {
                  modelProps.remove(NO_COPY_PROPERTIES[i]);
              }
              }
              
              Paragraph.removeNotCopyProperties(modelProps);
              
              if (paragraphChange)
              {
                modelProps.remove("INDENT_FIRST");
                modelProps.remove("INDENT_RIGHT");
                modelProps.remove("INDENT_LEFT");
              }
              mDocument.setParagraphProperties(positionNew,positionNew,modelProps,true);
            }
            
            // The caret ends one position back, before the inserted break, instead of in the new
            // paragraph.
            if (needMoveBack)
            {
              newPosition--;
              mDocument.prepareParagraphPropertiesChange(newPosition, true);
              mCaret.setDocumentPosition(newPosition, Drift.BOTTOM,false);
            }
          }
        }
      }
      finally
      {
        um.endUpdate();
      }
      // the ENTER in the undo manager is responsible for line and paragraph breaks
      um.newUndoLevel();
      // After the break, the first paragraph is checked for typed list markers such as "1. ", "a)
      // " or "- ". Its end is now newPosition+1.
      if (autoFormatPos!=null)
      {
        autoFormatPos = new Point	(autoFormatPos.getX(),newPosition+1);
        // autoFormat returns the number of characters it deleted. For "1. " that is 3, so the
        // caret moves 3 positions left.
        int moved = autoFormat(autoFormatPos, false); 
        if (moved>0)
        {
          newPosition-=moved;
          getCaret().setDocumentPosition(newPosition, Drift.BOTTOM);
        }
      }
    }
    else	
    {
      // Refused by filter; the unchanged position is returned.
      beep();
    } 
    return newPosition;
  }
  
  /**
   * If the caret is inside a model, this moves it to the model start and returns true, or moves it
   * past the model end and returns false. Without a model the caret stays and false is returned.
   * insertAtStart forces the model start.
   */
  private boolean checkFindModelMargin(boolean insertAtStart)
  {
    int pos = mCaret.getActivePosition();
    List models = mDocument.getModelPositions(pos, pos, true);
    if (!models.isEmpty())
    {
      ModelRange model = (ModelRange) models.get(0);
      if (!insertAtStart)
      {
        ViewPosition cp = mEditor.getEditorView().modelToView(pos, Drift.BOTTOM);
        FormattedView cpLine = null;
        FormattedView mpLine = null;
        int cpIndex = 0;
        if (cp!=null)
        {
          cpLine = cp.getItem();
          // A view index can point past the last child at the line end, so it is clamped.
          cpIndex = Math.min(cp.getIndex(), cpLine.getChildCount());
        }
        if (cpLine!=null)
        {
          ViewPosition mp = mEditor.getEditorView().modelToView(model.getX(), Drift.BOTTOM);
          if (mp!=null)
          {
            mpLine = mp.getItem();
            int idx = mp.getIndex();

            while (true)
            {
              boolean hasText = false;
              if (mpLine==null) break;
              // On the caret's own line, the content goes before the model when there is no
              // printable text between the model start and the caret, or when printable text
              // follows the caret.
              if (mpLine.equals(cpLine))
              {
                boolean textBeforeCaret = false;
                for (int i = mp.getIndex(); i < cpIndex; i++)
                {
                  View v = mpLine.getChild(i);
                  if (!v.isPhantom())
                  {
                    if (v instanceof GlyphView)
                    {
                      Letter l = (Letter)v.getElement();
                      if (Constants.isPrintableCharacter(l.getCharacter()))
                      {
                        textBeforeCaret = true;
                        break;
                      }
                    } 	
                  }	
                }  	
                if (!textBeforeCaret)
                {
                  insertAtStart = true;
                  break;
                }
                for (int i = cpLine.getChildCount()-1; i > cpIndex; i--)
                {
                  View v = mpLine.getChild(i);
                  if (!v.isPhantom())
                  {
                    if (v instanceof GlyphView)
                    {
                      Letter l = (Letter)v.getElement();
                      if (Constants.isPrintableCharacter(l.getCharacter()))
                      {
                        insertAtStart = true;
                        break;
                      }	
                    }
                  }  	
                }  	
                break;
              }
              // On a line before the caret's line, any non-blank glyph other than a paragraph
              // start marker means the model shows text before the caret, so the content goes
              // after the model.
              for (int i = idx; i < mpLine.getChildCount(); i++)
              {
                View v = mpLine.getChild(i);
                if (v instanceof GlyphView)
                {
                  Letter l = (Letter)v.getElement();
                  if (!(l instanceof ParagraphStartMarker) && l.getCharacter()!=' ')
                  {
                    hasText = true;
                    break;
                  }	
                }	
              }  
              // Only the model's first line is scanned from the model index; later lines are
              // scanned from their first child.
              idx = 0;
              if (hasText) break;
              mpLine = mpLine.getNextLeaf(true);
            }
          }	
        }  		
      }
			if (insertAtStart)
			{
				mCaret.setDocumentPosition(model.getX(), Drift.BOTTOM);
				return true;
			}
      else
      {
        // This is the position directly after the model end mark. When a newline follows and
        // another model starts right after it, the caret goes to that model's start and true is
        // returned.
        int res = model.getY()+1;
        Element e = mDocument.getElementAt(res);
        if (e.getCharacter()=='\n')
        {
          Element e2 = mDocument.getElementAt(res+1);
          if (e2 instanceof ModelStartMark)
          {
            mCaret.setDocumentPosition(res+1, Drift.BOTTOM);
            return true;
          }
        }
        mCaret.setDocumentPosition(model.getY()+1, Drift.BOTTOM);
      }	
			return false;
    }
    return false;
  }
    /**
    * Copies the bullet properties from one <code>HashMap</code>
    * into another one.<p>
    * Note that the properties are *not* cloned by this method,
    * only the references are copied, so do not change the
    * contents of one of the maps after using this method!
    * @param source the source map, not changed
    * @param target the target map, changed
    * @param copyIndents if set to true, the indent properties
    * are copied from the <code>source</code> map into the
    * <code>target</code> map
    */
    private void copyBulletProperties(ParagraphProperties source, HashMap target, boolean copyIndents)
    {
      target.put("BULLET_TYPE", source.getBulletType());
      target.put("BULLET_POSTFIX", source.getBulletPostfix());
      target.put("BULLET_PREFIX", source.getBulletPrefix());
      target.put("BULLET_CHAR", source.getBulletChar());
      target.put("BULLET_FONT", source.getBulletFont());
      target.put("BULLET_GRAPHICS_DATA", source.getBulletGraphicsData());
      target.put("BULLET_COLOR", source.getBulletColor());
      target.put("BULLET_BG_COLOR", source.getBulletBgColor());
      if (copyIndents)
      {
        target.put("INDENT_FIRST", source.getFirstIndent());
        target.put("INDENT_LEFT", source.getLeftIndent());
        target.put("INDENT_RIGHT", source.getRightIndent());
      }
    }
    
    /**
     * Applies newLevel to the paragraphs from..to. The level must be 1 to 6; other values are
     * ignored.
     */
    private void setBulletLevel(boolean overrideDefaults, ParagraphProperties props, int from, int to, int newLevel)
    {
      if (newLevel <1 || newLevel > 6)
      {
        return;
      }
      boolean multilevel = BulletType.MULTILEVEL.equals(props.getBulletType());  
      HashMap newProps = new HashMap();
      newProps.put("BULLET_LEVEL", newLevel);      
      copyBulletProperties(props, newProps, false);
      boolean autoIndents = true;
      // Bullet properties of the nearest earlier paragraph at the new level, searched from just
      // before from.
      ParagraphProperties prevBullet = mDocument.getBulletParagraphProperties(from-1, newLevel);
      if (prevBullet != null)
      {       
        // For non-multilevel bullets whose defaults are overridden, the paragraph's own bullet
        // properties are cleared and replaced by those of the earlier bullet, so the level looks
        // the same throughout.
        if (!multilevel && overrideDefaults)
        {
          boolean removeFontProperties = true;
          // A paragraph without its own bullet font keeps that state, so its bullet still uses the
          // paragraph font.
          if (props.getBulletFont()==null)
          {
            removeFontProperties = false;
          }
          removeBulletProperties(from, to, removeFontProperties);
          // adopt previous bullet properties for the new level
          if (!BulletType.GRAPHICS.equals(prevBullet.getBulletType()))
          {
            copyBulletProperties(prevBullet, newProps, false);
          }
          // adopt fonts also for graphics bullets from previous paragraphs
          // so the bullet can can be drawn using the fonts used when creating the bullet list
          else
          {
            copyBulletProperties(prevBullet, newProps, false);
              
          }
        }
        // Indents come from the earlier bullet at this level, except when a multilevel paragraph
        // follows a non-multilevel bullet.
        if (!multilevel || BulletType.MULTILEVEL.equals(prevBullet.getBulletType()) )
        {  
          newProps.put("INDENT_FIRST", prevBullet.getFirstIndent());
          newProps.put("INDENT_LEFT", prevBullet.getLeftIndent());
          // don't change the (multi) indents if moving from one level to another 
          autoIndents = false;
        }
      }
      // Without an earlier bullet to copy from, the default indents for the level are set.
      if (autoIndents)
      {
        setDefaultBulletIndents(from, to, newLevel, 
          BulletType.MULTILEVEL.equals(props.getBulletType()));	
      }  
      mDocument.setParagraphProperties(from, to, newProps, true);
      // Fires a caret position change so caret dependent information is read again for the changed
      // paragraph.
      updateCaretInfo(from);
    }

  /**
   * Raises the bullet level when the caret is at the start of a bullet paragraph's text.
   * Everywhere else it inserts a tab.
   */
  void increaseBulletLevel()
	  throws OperationAbortedException
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      int position = mCaret.getActivePosition();
      Point para = mDocument.getTextStartEndAt(position);
      boolean paragraphStart = para.getX()==position;
      // -1 means the paragraph has no text. The paragraph bounds are used instead, and the caret
      // counts as being at its start.
      if (para.getX()==-1)
      {
        para = mDocument.getParagraphAt(position);
        if (para.getX()!=-1)
        {
          paragraphStart = true;
        }
      }         
      boolean isBullet = false;          
      if (paragraphStart)
      {
        GetParagraphPropertiesResult res = mDocument.getBulletParagraphProperties(position, null, true);
        ParagraphProperties props = (res==null? null : res.getParagraphProperties());
        if (props!=null && !BulletType.NONE.equals(props.getBulletType()))
        {
          changeBulletLevel(position, mCaret.getActivePositionEnd(), props, 1);
          isBullet = true;
        }
      }
      if (!isBullet)
      {
        inputCharacter('\t');
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
  * Decreases the bullet level.
  * If the paragraph has previous bullet properties or
  * the current bullet level corresponding to the <code>props.getBulletLevel()</code>
  * is larger than 1, then a change is made, otherwise nothing is done.
  */
  void decreaseBulletLevel()
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      int position = mCaret.getActivePosition();
      Point para = mDocument.getTextStartEndAt(position);
      // Acts only at the start of the text. In a paragraph without text nothing happens, and no
      // tab is inserted.
      if (para.getX()==position)
      {
        GetParagraphPropertiesResult res =  mDocument.getBulletParagraphProperties(position, null, true);
        ParagraphProperties props = (res==null ? null : res.getParagraphProperties());
        if (props!=null && !BulletType.NONE.equals(props.getBulletType()))
        {
          changeBulletLevel(position, mCaret.getActivePositionEnd(), props, -1);
        }
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
   * Raises the level of bullet paragraphs; other paragraphs are indented by
   * DEFAULT_INDENT_INCREMENT.
   */
  void increaseIndents()
  {
    updateIndents(1, DEFAULT_INDENT_INCREMENT);
  }
  
  void decreaseIndents()
  {
    updateIndents(-1, -DEFAULT_INDENT_INCREMENT);
  }
	  
  /**
	* Updates the indents and the bullet level. 
	* If the first paragraph has a bullet property, the bullet level will be 
	* updated ,using the <code>levelStep</code> value and the <code>indentStep</code>
	* will be <b>ignored</b>!
	* If there is no bullet paragraph at the beginning, the indents will be updated,
	* using the <code>indentStep</code> value.
	*
	* @param levelStep the level step
	* @param indentStep the general indent step
	*/
	void updateIndents(int levelStep, int indentStep)
	{
	  if (!checkUpdating()) return;
	  setCheckedUpdating(false);
	  try
	  {	
	    // With an AbstractCaret every selected range is visited, and each range decides on its own
	    // between a bullet level change and an indent change.
	    if (mCaret instanceof AbstractCaret)
	    {
	      AbstractCaret mCaret = (AbstractCaret)this.mCaret;
	      mCaret.new SelectionVisitor()
	      {
	        void visit(int start, int end)
	        {
	          GetParagraphPropertiesResult res = EditorInput.this.mDocument.getBulletParagraphProperties(start, null, true);
	          ParagraphProperties props = (res==null? null : res.getParagraphProperties());
	          if (props != null && !BulletType.NONE.equals(props.getBulletType()))
	          {
	            changeBulletLevel(start,end,props,levelStep);	
	          }
	          else
	          {
	            changeIndents(start, end, indentStep);
	          }
	        }
	      }.apply(mCaret.getActivePosition(),mCaret.getActivePositionEnd());
	    }
	    else
	    {
	      // Other caret types handle only the active range.
	      int position = mCaret.getActivePosition();
	      int end = mCaret.getActivePositionEnd();
	      GetParagraphPropertiesResult res = mDocument.getBulletParagraphProperties(position, null,true);
	      ParagraphProperties props = (res==null? null: res.getParagraphProperties());
	      if (props != null && !BulletType.NONE.equals(props.getBulletType()))
	      {
	        changeBulletLevel(position, end, props, levelStep);	
	      }
	      else
	      {
	        changeIndents(position, end, indentStep);
	      }
	    }
	  }	
	  finally
	  {
	    setCheckedUpdating(true);
	  }
	}
  
  
  /**
   * Moves the bullet level by changeBy. The result must be 1 to 6, otherwise nothing changes. All
   * changes form one undo group.
   */
  private void changeBulletLevel(int position, int end, ParagraphProperties props, int changeBy)
  {
    UndoManager um = mDocument.getUndoManager();
    um.beginUpdate();
    try
    {
      // try to find the BulletStyle first and use the
      // style name to find the previous or corresponding
      // next level
      // if the style cannot be found, fall back to previous
      // level algorithm
      ParagraphStyle style = BulletStyleUtil.findBulletStyle(props, mDocument);
      // With a bullet style the level is read from the style name, otherwise from the BULLET_LEVEL
      // property.
      int oldLevel = style == null ?
      		    props.getBulletLevel().intValue() : 
      		    BulletStyleUtil.findBulletStyleLevelNumber(style.getName());
      int newLevel = oldLevel + changeBy;
      if (newLevel < 1 || newLevel > 6)
      {
        return;
      }
      // Style based bullets switch to the style for the new level. If no such style exists,
      // nothing changes.
      if (style != null)
      {
        String bulletStyleName = BulletStyleUtil.changeBulletStyleLevelNumber(style.getName(), newLevel);
        ParagraphStyle bulletStyle = mDocument.getStyle(bulletStyleName);
        if (bulletStyle != null)
        {
          setBulletStyle(position, end, (BulletType)bulletStyle.getPropertyValue("BULLET_TYPE"), bulletStyle, true);
        }
        return;
      }
      HashMap newBulletProps = null;
      boolean multilevel = BulletType.MULTILEVEL.equals(props.getBulletType());
      // Non-multilevel paragraphs may carry their own per-level defaults, keyed by level, and
      // these win over the editor defaults.
      if (!multilevel)
      {
        HashMap storedDefaults = props.getBulletDefaults();
        if (storedDefaults!=null)
        {
          newBulletProps = (HashMap)storedDefaults.get(newLevel);
        }
      }
      boolean overrideDefaults = false;
      // Before the defaults for the new level are read, the current non-multilevel look is stored
      // as the default of the old level. Returning to that level then restores the same bullet.
      if (newBulletProps==null)
      {
        overrideDefaults = true;
        if (BulletType.GRAPHICS.equals(props.getBulletType()))
        {
          updateDefaultGraphicsBulletPropsForLevel(props,oldLevel);
          newBulletProps = getDefaultGraphicsBulletPropsForLevel(newLevel);
        }
        else
        {
          if (!multilevel)
          {
            updateDefaultBulletPropsForLevel(props,oldLevel);
          }	
          newBulletProps = getDefaultBulletPropsForLevel(newLevel, multilevel);
        }
      }
      if (newBulletProps != null)
      {  
        // The level defaults replace the original properties passed on to setBulletLevel.
        props = new ParagraphPropertiesMap(newBulletProps);
      }
      mDocument.prepareParagraphPropertiesChange(position,end,true);
      setBulletLevel(overrideDefaults, props,position,end,newLevel);
    }
    finally
    {
      um.endUpdate();
    }
  }
  
  /**
   * Missing indents count as 0, and results below 0 become 0. For example, a left indent of 200
   * with an increment of -500 gives 0.
   */
  private void changeIndents(int from, int end, int increment)
  {
    ParagraphProperties props = mDocument.getParagraphProperties(from, end);

    Integer leftIndent = props.getLeftIndent();
    int left = (leftIndent != null)? leftIndent.intValue() + increment : increment; 
    Integer firstIndent = props.getFirstIndent();
    int first = (firstIndent != null)? firstIndent.intValue() + increment : increment;

    if (left < 0)
    {
      left = 0;
    }
    if (first < 0)
    {
      first = 0;
    }

    HashMap newProps = new HashMap();
    newProps.put("INDENT_FIRST", first);
    newProps.put("INDENT_LEFT", left);
    // First and left indents are always set together, so the first-line offset is kept unless one
    // of them was clamped.
    mDocument.setParagraphProperties(from, end, newProps, true);
    updateCaretInfo(from);
  }
  
  /**
   * Replaces the image element at documentOffset by a new one. Delete and insert share one undo
   * group and one document update, which are ended in reverse order.
   */
  void modifyImage(int documentOffset, String filename, ImagePropertyMap props)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      if (mDocument.isOperationAllowed(documentOffset,DocumentOperation.MODIFY,null))
      {
        UndoManager um = mDocument.getUndoManager(); 
        um.beginUpdate();
        mDocument.beginUpdate();
        try
        {
          mDocument.delete(true, documentOffset, 1, true);
          mDocument.insertImage(documentOffset,new BitmapImageData(filename),props,true);
        }
        finally
        {
          mDocument.endUpdate();
          um.endUpdate();
        }
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
  
  /**
   * The same replacement as modifyImage, using barcode data instead of a file name.
   */
  void modifyBarcode(int documentOffset, BarcodeImageData barcode, ImagePropertyMap props)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      if (mDocument.isOperationAllowed(documentOffset,DocumentOperation.MODIFY,null))
      {
        UndoManager um = mDocument.getUndoManager(); 
        um.beginUpdate();
        mDocument.beginUpdate();
        try
        {
          mDocument.delete(true, documentOffset, 1, true);
          mDocument.insertImage(documentOffset,barcode,props,true);
        }
        finally
        {
          mDocument.endUpdate();
          um.endUpdate();
        }
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }	
  
  /**
  * Attempts to insert the character <code>c</code> at the caret position.
  * This method deletes a selection, inserting the character after the selection
  * @param c a character different from "standard" control characters
  * like "\n" or "\r" (like "ENTER", for example)
  */
  private void inputCharacter(char c)
	  throws OperationAbortedException
  {
		// Characters that are not insertable are dropped without a beep.
		if (Document.isInsertableCharacter(c))
    {
      // A selection is deleted first, so the character replaces it.
      checkDeleteSelection(false,false,false);
			int position = mCaret.getDocumentPosition();
			if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
				position,DocumentOperation.INSERT_ELEMENT))
			{
				try	
				{
          // Throws, after showing a message, when the character is outside the target code page or
          // font.
          checkTargetFormatCodepage(c, null);
          if (c == '\t')
          {
            // Before a tab, pending paragraph property changes are applied, and the returned shift
            // is added to the position.
            position += mDocument.prepareParagraphPropertiesChange(position, position, true);
          }
          // May insert a paragraph break next to a model mark and return the moved position.
          position = checkAutoParagraph(position).getPosition();
          // Applied last, at the final position.
          c = applyCaseCorrection(c, position);

          mDocument.insertChar(position,c,mEditor.getFontManager().getFont(mCaret.getInsertionFont()),true);
				} 
				catch (DocumentOperationException e)
				{
					beep();
				} 
			}
			else	
			{
				beep();
			}
		}
  }
  
  /**
   * Checks the given single character for corresponding codepage.
   * Employs either a set codepage or the font (if "auto" is set as target format codepage)
   * to verify the given character.
   * 
   * @param c - the to be checked character
   * @param font - the font to be employed; in case of null it's set to the current caret's font family
   * @throws OperationAbortedException - if the character could not be identified as part of the corresponding charset
   */
  private void checkTargetFormatCodepage(char c, FontData font) throws OperationAbortedException
  {
  	// The font check and the encoder check exclude each other. With neither configured, every
  	// character passes.
  	if(mCheckFont)
  	{
  		if(font == null)
  		{
  			font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
  		}
  		if(!font.canDisplay(c))
  		{
  	    mEditor.errorMessage(mEditor.formatMessage("MESSAGE_INVALID_CHARACTER", Character.valueOf(c)), null);
    	  throw new OperationAbortedException();
  		}
  	}
  	else if(mTargetFormatCharsetEncoder != null)
  	{
  		if(!mTargetFormatCharsetEncoder.canEncode(c))
  		{
  	    mEditor.errorMessage(mEditor.formatMessage("MESSAGE_INVALID_CHARACTER", Character.valueOf(c)), null);
    	  throw new OperationAbortedException();
  		}
  	}
  }
  
  /**
   * Normalizes the given String fragment, replaces line and paragraph separators
   * and removes the characters not supported by the target format codepage or font.
   *  
   * @param chars - the String to verify
   * @param font - the font to use for verification; in case of null it is set to current caret font family
   * @param invalidChars - an Appendable where to add encountered invalid characters with quotation marks around, empty if 
   * none were encountered
   * @return the String without the unsupported characters
   */
  protected String checkTargetFormatCodepage(String chars, FontData font, StringBuilder invalidChars)
  {
    // NFC composes sequences first. For example, "e" followed by a combining acute accent becomes
    // one "é" that can be checked as a single char.
    chars = Normalizer.normalize(chars, Normalizer.Form.NFC);
    StringBuilder replace = null;
    char c;
    for(int i = 0; i < chars.length(); i++)
    {
      c = chars.charAt(i);
      // Unicode line separators become '\r' and paragraph separators become '\n', the characters
      // this class uses for line and paragraph breaks.
      if((c == '\u2028') || (c == '\u2029'))
      {
        // The copy is made only when a separator is found.
        if(replace == null)
        {
          replace = new StringBuilder(chars);
        }
        if(c == '\u2028')
        {
          replace.setCharAt(i, '\r');
        }
        else if(c == '\u2029')
        {
          replace.setCharAt(i, '\n');
        }
      }
    }
    
    if(replace != null)
    {
      chars = replace.toString();
    }
    
    // Distinct invalid characters; each one is later removed everywhere in the text.
    HashSet<Character> invalid = null;
    if(mCheckFont)
    {
      if(font == null)
      {
        font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
      }
      for(int i = 0; i < chars.length(); i++)
      {
        if(!font.canDisplay(chars.charAt(i)))
        {
          if(invalid == null)
          {
            invalid = new HashSet<Character>();
          }
          invalid.add(Character.valueOf( chars.charAt(i)));
        }
      }    
    }
    else if(mTargetFormatCharsetEncoder != null)
    {
      for(int i = 0; i < chars.length(); i++)
      {
        if(!mTargetFormatCharsetEncoder.canEncode(chars.charAt(i)))
        {
          if(invalid == null)
          {
		        invalid = new HashSet<Character>();
          }
          invalid.add(Character.valueOf( chars.charAt(i)));
        }
      }
    }
    
    if(invalid != null)
    {
      for(Character character : invalid)
      {
        // The report stops growing once it exceeds 10 characters. Starting empty, the entries "a",
        // "b" and "c" bring it to 3, 8 and 13 characters, so a fourth entry is replaced by "...".
        // Set order decides which characters are listed.
        if(invalidChars.length() > 10)
        {
          invalidChars.append("...");
          break;
        }
        if(invalidChars.length() > 0)
        {
          invalidChars.append(", ");
        }
        invalidChars.append('\"');
        invalidChars.append(character);
        invalidChars.append('\"');
      }
      
      // Removes every occurrence of each invalid character.
      StringBuilder result = new StringBuilder();
      for(int i = 0; i < chars.length(); i++)
      {
        char c1 = chars.charAt(i);
        if(!invalid.contains(Character.valueOf(c1)))
        {
	        result.append(c1);
        }
      }
      return result.toString();
    }
    
    return chars;
  }

  /**
   * Checks the given single character for corresponding codepage.
   * Employs either a set codepage or the current font family to verify the
   * given character. 
   * @param c - the to be checked character
   * @return - true or false according to result
   */
  protected boolean checkTargetFormatCodepage(char c)
  {
  	if(mCheckFont)
  	{
  		FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
  		return font.canDisplay(c);
  	}
  	if(mTargetFormatCharsetEncoder != null)
  	{
  		return mTargetFormatCharsetEncoder.canEncode(c);
  	}
  	// No code page configured: every character is accepted.
  	return true;
  }
  
  /**
   * Adjusts the case of a character typed at the first letter position of a paragraph, using the
   * case correction the previous paragraph sets for the next one. Only active with plain markers.
   */
  private char applyCaseCorrection(char c, int position)
  {
  	if (!mEditor.isHandlePlainMarkers())
    {
      return c;
    }
    ViewPosition vp = mEditor.getEditorView().modelToView(position, Drift.BOTTOM);
    if (vp != null)
    {
      FormattedView fv = vp.getItem();
      if (fv instanceof LineView)
      {
				LineView lineView = (LineView) fv;
				FormattedView par = lineView.getParent();
        FormattedView sectionView = par.getParent();
        // Nearest earlier paragraph view within the same section view.
        ParagraphView prevParagraphView = (ParagraphView) sectionView.getPrevSameClassSibling(lineView.getParagraph());
        if (prevParagraphView != null)
        {
          CaseCorrectionType prevParCaseCorrection = prevParagraphView.getParagraph().getNextCaseCorrection();
          if (prevParCaseCorrection != null) 
          {
            AbstractDocumentPart part = mDocument.getPartAtPosition(position);
            if (part instanceof Paragraph && ((Paragraph)part).isFirstLetterPosition(position))
            {
              return prevParCaseCorrection.switchInvertCase(c);
            }  
          }    
        }
      }    
    }
    return c;
  }
	

  /**
   * Result of checkAutoParagraph: the caret position to use, and whether a paragraph break was
   * inserted.
   */
  static class CheckAutoParagraphResult
  {
    private final int mPosition;
    private final boolean mParagraphInserted;

    CheckAutoParagraphResult(int position, boolean paragraphInserted)
    {
      mPosition = position;
      mParagraphInserted = paragraphInserted;
    }

    int getPosition()
    {
      return mPosition;
    }

    boolean isParagraphInserted()
    {
      return mParagraphInserted;
    }
  }

  /**
  * Checks whether an automatic paragraph insert is necessary
  * @return the updated document position and whether a paragraph was inserted
  */
  CheckAutoParagraphResult checkAutoParagraph(int position)
    throws OperationAbortedException
  {
    Point par = mDocument.getParagraphAt(position);
    // Case one: the caret is at the last position before the paragraph end, directly after a
    // paragraph start marker followed by a shifted model end mark. The break is inserted after the
    // caret.
    if (position == par.getY() - 1 && par.getX() <= position - 2)
    {
      Element e = mDocument.getElementAt(position-1);
      if (e instanceof ModelEndMark && ((ModelEndMark)e).isShifted())
      {
        e = mDocument.getElementAt(position-2);
        if (e instanceof ParagraphStartMarker)
        {
          // Passing false for checkAutoParagraph keeps the nested inputEnter from running this
          // check again.
          return new CheckAutoParagraphResult(inputEnter(false, DocumentOperation.INSERT_ENTER, false), true);
        }
      }
    }
    // Case two: a model start mark is at the caret, and a paragraph start marker follows before
    // any visible element. The break is inserted before the caret.
    if (par.getY() >= position + 2)
    {
      Element e = mDocument.getElementAt(position);
      if (e instanceof ModelStartMark)
      {
        for (int i = position + 1; i < par.getY(); i++)
        {
          e = mDocument.getElementAt(i);
          if (e.isVisible())
          {
            break;
          }
          if (e instanceof ParagraphStartMarker)
          {
            return new CheckAutoParagraphResult(inputEnter(true, DocumentOperation.INSERT_ENTER, false), true);
          }
        }
      }
    }
    // No automatic paragraph is needed; the position is unchanged.
    return new CheckAutoParagraphResult(position, false);
  }

  abstract void beep();
  
  /**
  * Inserts a special character at the caret position.
  * This method deletes a selection, inserting the special character
  * into the location of the selection.
  * @param c the character to insert
  * @param font the font to system font table to use
  */
  void inputSpecialCharacter(char c, FontData font)
    throws OperationAbortedException
  {
    if (!checkUpdating()) 
    {
      return;
    }
    setCheckedUpdating(false);
    try 
    {
      // Checked against the given font before anything is deleted. Unlike the one-argument
      // variant, no automatic paragraph is inserted.
      checkTargetFormatCodepage(c, font);

      if (Document.isInsertableCharacter(c)) 
      {
        checkDeleteSelection(false,false,false);
        int position = mCaret.getDocumentPosition();
        if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
          position,DocumentOperation.INSERT_ELEMENT))
        {
          try 
          {
            mDocument.insertSpecialChar(position,c,font,true);
          } 
          catch (DocumentOperationException e) 
          {
            beep();
          }
        } else 
        {
          beep();
        }	
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
  * Inserts a special character at the caret position.
  * This method deletes a selection, inserting the special character
  * into the location of the selection.
  * @param c the character to insert
  */
  void inputSpecialCharacter(char c)
	  throws OperationAbortedException
  {
    if (!checkUpdating()) 
    {
      return;
    }
    setCheckedUpdating(false);
    try 
    {
      if (Document.isInsertableCharacter(c)) 
      {
        checkDeleteSelection(false,false,false);
        int position = mCaret.getDocumentPosition();
        if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),position,DocumentOperation.INSERT_ELEMENT)) 
        {
          try 
          {
            // May move the position when a break is inserted next to a model mark.
            position = checkAutoParagraph(position).getPosition();
            mDocument.insertSpecialChar(position,c,mEditor.getFontManager().getFont(mCaret.getInsertionFont()),true);
          } 
          catch (DocumentOperationException e) 
          {
            beep();
          }
        } 
        else 
        {
          beep();
        }	
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
  
  /**
   * Sets bulletProps on start..end and deletes the given number of characters of the typed marker,
   * returning the number deleted. Everything forms one undo group.
   */
  private int autoFormatBullet(int start, int end, int delete, HashMap bulletProps)
  {
    UndoManager um = mDocument.getUndoManager();
    um.beginUpdate();
    try	
    {
      Element e = mDocument.getElementAt(start);
      // Protected and invisible elements at the paragraph start are skipped, so the marker is
      // deleted from the first visible, editable element.
      while ((e.isProtected() || !e.isVisible()))
      {
        start++;
        e = mDocument.getElementAt(start);
      }
      mDocument.prepareParagraphPropertiesChange(start, end, true);
      mDocument.setParagraphProperties(start, end, bulletProps, true);
      if (!bulletProps.containsKey("INDENT_LEFT"))
      {
        // Without an explicit left indent, a hanging indent is made: the first-line indent is the
        // old left and the left is the old left plus 432. An old left of 0 gives first 0 and left
        // 432.
        ParagraphIndents oldIndents = new ParagraphIndents();
        ParagraphIndents newIndents = new ParagraphIndents();
        mDocument.getIndentsAt(start,start,0,oldIndents);
        int left = oldIndents.getLeft();
        newIndents.setFirst(left);
        newIndents.setLeft(left + 432);
        mDocument.setIndentAt(start,end,newIndents,true);
      }
      return mDocument.delete(false,start,delete,true);
    }
    finally
    {
      um.endUpdate();
    }
  }
    
  private int autoFormatSimpleBullet(int start, int end, char bulletChar)
  {
    HashMap bulletProps = new HashMap();
    bulletProps.put("BULLET_TYPE", BulletType.BULLET);
    bulletProps.put("BULLET_CHAR", bulletChar);
    bulletProps.put("BULLET_LEVEL", 1);
    bulletProps.put("BULLET_PREFIX", "");
    bulletProps.put("BULLET_POSTFIX", "");
    // Two characters: the marker and the following blank, as in "- ".
    return autoFormatBullet(start, end, 2, bulletProps);
  }
  
  private int autoFormatNumbering(int start, int end, BulletType type, String postfix)
  {
    return autoFormatNumbering(start, end, type, postfix, 1);
  }
  
  private int autoFormatNumbering(int start, int end, BulletType type, String postfix, int initial)
  {
    HashMap bulletProps = new HashMap();
    bulletProps.put("BULLET_TYPE", type);
    bulletProps.put("BULLET_POSTFIX", postfix);
    bulletProps.put("BULLET_LEVEL", 1);
    bulletProps.put("BULLET_NUMBER_VALUE", initial);
    bulletProps.put("BULLET_PREFIX", "");
    // Three characters: the number or letter, the bracket or period, and the blank, as in "1. " or
    // "a) ".
    return autoFormatBullet(start, end, 3, bulletProps);
  }
  
  /**
   * The level is the number of dots, plus one when a number follows the last dot.
   * BULLET_NUMBER_VALUE is that number, or 1 when the text ends with a dot. "1.2.3" gives level 3
   * and value 3; "1.2." gives level 2 and value 1.
   */
  private int autoFormatMultiLevel(int start, int end, String text)
  {
    int level = 0;
    int last = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c=='.')
      {
        level++;
        last = 0;
      }
      else
      {  
        last = 10*last + (c-'0');
      }  
    }
    if (last==0)
    {
      last = 1;
    }
    else
    {
      level++;
    }
    HashMap bulletProps = new HashMap();
    bulletProps.put("BULLET_TYPE", BulletType.MULTILEVEL);
    bulletProps.put("BULLET_LEVEL", level);
    bulletProps.put("BULLET_NUMBER_VALUE", last);
    bulletProps.put("BULLET_PREFIX", "");
    bulletProps.put("BULLET_POSTFIX", "");
    ParagraphIndents indents = getParagraphIndentsForLevel(level, true);
    bulletProps.put("INDENT_FIRST", indents.getFirst());
    bulletProps.put("INDENT_LEFT", indents.getLeft());
    // The text and the following blank are deleted, 6 characters for "1.2.3".
    return autoFormatBullet(start, end, text.length()+1, bulletProps);
  }
    
  /**
   * Accepts a nonzero number followed by dot separated parts, where every value before a dot is
   * nonzero and a nonzero value ends the text. "1.2" and "1.2.3" pass; "0.1", "1.2." and "1.x" do
   * not.
   */
  private boolean isMultiLevel(String text)
  {
    if (text.length()<2)
    {
      return false;
    }
    int state = 0;
    int value = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (state)
      {
        case 0:
          // first state requires a nonzero number followed by a period
          if (!Character.isDigit(c))
          {
            return false;
          }
          value = (c-'0');
          if (value==0)
          {
            return false;
          }  
          state++;
          break;
        case 1:
          if (c=='.')
          {
            state++;
            value = 0;
          }
          else if (Character.isDigit(c))
          {
            value = 10*value+(c-'0');
            // A value above 99 ends the check.
            if (value > 99)
            {
              return false;
            }
          }
          else
          {
            return false;
          }
          break;	
        case 2:
          if (Character.isDigit(c))
          {
            value = 10*value+(c-'0');
            if (value > 99)
            {
              return false;
            }
          }
          else if (c=='.')
          {
            if (value==0)
            {
              return false;
            }  
            value = 0;
          }  
          else
          {
            return false;
          }
      }  
    }
    return state==2 && value > 0;
  }  
  
  
  /** 
  * Tries to auto format the text between the start and end position
  * @param position the start end end position as a <code>Point</code>
  * @param beforeInsert <code>true</code> to auto format before the
  * paragraph is inserted in the document, <code>false</code>
  * to auto format after the paragraph has been inserted
  * @return the number of characters removed, 0 if a bullet paragraph was
  * removed, -1 if nothing was removed
  */
  private int autoFormat(Point position, boolean beforeInsert)
  {
    int result = -1;
    int start = position.getX();
    int end = position.getY();
    // A start of -1 means there is no paragraph, so nothing is done.
    if (start>-1)
    {
      String text = mDocument.getAsText(start,end);
      if (beforeInsert)
      {
        // The paragraph text is only a line separator, so the paragraph is empty. Enter in an
        // empty bullet paragraph resets its bullet and sets both indents to 0.
        if (Constants.getSystemLineSeparator().equals(text))
        {
          ParagraphProperties props = mDocument.getParagraphProperties(start);
          if (!BulletType.NONE.equals(props.getBulletType()))
          {
            result = 0;
            HashMap bulletProps = new HashMap();
            bulletProps.put("BULLET_TYPE",ParagraphPropertiesMap.getDefaultValue("BULLET_TYPE"));
            bulletProps.put("BULLET_CHAR",ParagraphPropertiesMap.getDefaultValue("BULLET_CHAR"));
            UndoManager um = mDocument.getUndoManager();
            um.beginUpdate();
            try
            {
              // end-1 keeps the range inside this paragraph.
              mDocument.resetParagraphProperties(start,end-1,bulletProps,true);
              ParagraphIndents indents = new ParagraphIndents();
              indents.setLeft(0);
              indents.setFirst(0);
              mDocument.setIndentAt(start,end-1,indents,true);
            }
            finally
            {
              um.endUpdate();
            }
          }
        }
      }	
      else if (text.length()>0)
      {
        // Only the first word is examined, and only when a blank follows it. A leading blank
        // (index 0) or no blank at all means there is no list marker.
        int blank = text.indexOf(' ');
        if (blank>0)
        {
          text = text.substring(0,blank);
          switch (text.charAt(0))
          {
            // "1." or "1)" starts a numbered list, while longer numbers such as "10." are ignored.
            // Otherwise dotted numbers such as "1.2" start a multilevel list.
            case '1':
              boolean bracket = false;
              String suffix = "";
              int initial = 0;
              int i = 0;
              while (i < text.length())
              {
                char c = text.charAt(i);
                if (Character.isDigit(c))
                {
                  initial = 10*initial+(c-'0');
                  i++;
                }
                else
                {
                  // The bracket or period must be the last character of the word.
                  bracket = ").".indexOf(c) > -1 && i == text.length()-1;
                  if (bracket)
                  {
                    suffix = new String(new char[]{c});
                  }	
                  break;
                } 
              }
              if (bracket)
              {
                if (initial==1)
                {
                  result = autoFormatNumbering(start,end,BulletType.NUMBER, suffix, initial);
                }	
              }
              else if (isMultiLevel(text))
              {
                result = autoFormatMultiLevel(start,end,text);	
              }
              break;
            case 'a':
              if (text.length()==2 && ").".indexOf(text.charAt(1))>-1)
              {	
                // Only "a." or "a)" reaches this point, so the start value is always 1.
                result = autoFormatNumbering(start,end,BulletType.LETTER,text.substring(1,2),text.charAt(0)-'a'+1);
              }  
              break;
            case 'I':
              // Only "I." or "I)" starts a Roman numbering.
              if (text.length()==2 && ").".indexOf(text.charAt(1))>-1)
              {
                result = autoFormatNumbering(start,end,BulletType.ROMAN,text.substring(1,2));
              }
              break;
            case '*':
            case '-':
              // A lone "*" or "-" starts a bullet list that uses that character.
              if (text.length()==1)
              {
                result = autoFormatSimpleBullet(start,end,text.charAt(0));
              }
              break;	
          }
        }
      }
    }
    return result;
  }
  
  
  /**
   * Opens the Insert Model Dialog..
   */
  void insertModelDialog()
  {
     mEditor.safePerformAction(EditorAction.INSERT_MODEL_DIALOG, null);
  }
  
  /**
  * Attempts to insert the string s at the caret position.
  * This method deletes a selection, inserting the string to the location of the selection.
  * 
  * @param s the text to insert
  * @return the number of characters inserted into the document
  */
  int input(String s)    
    throws OperationAbortedException
  {
    // Returns 0 without inserting while the document is updating.
    if (!checkUpdating()) 
    {
      return 0;
    }
    StringBuilder invalidChars = new StringBuilder();
    // Characters outside the code page or font are removed before anything changes. They are
    // reported after the insert, even when the insert itself was refused.
    s = checkTargetFormatCodepage(s, null, invalidChars);
    setCheckedUpdating(false);

    int added = 0;
    try 
    {
      checkDeleteSelection(false,false,false);
      int position = mCaret.getDocumentPosition();
      if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),position,DocumentOperation.INSERT_ELEMENT)) 
      {
        try 
        {
          int newPosition = checkAutoParagraph(position).getPosition();
          // Elements inserted by an automatic paragraph count towards the returned total.
          added = newPosition - position;
          added += mDocument.insertString(position,s,mEditor.getFontManager().getFont(mCaret.getInsertionFont()),true);
        } 
        catch (DocumentOperationException e) 
        {
          beep();
        }
      } 
      else 
      {
        beep();
      }	
    }
    finally
    {
      setCheckedUpdating(true);
    }
    
    if(invalidChars.length() > 0)
    {
      mEditor.errorMessage(mEditor.formatMessage("MESSAGE_INVALID_CHARACTERS", invalidChars.toString()), null);
    }
    return added;
  }
  	
  /**  
  * Checks, whether modifying the document is allowed at the specified
  * position.
  * Selected models can exist until the <code>delete</code> is called (which will
  * have the <code>forceModelDelete</code> flag set to <code>true</code>.
  * While the models still reside in the document the corresponding
  * <code>filter</code> method will be invoked with the selection range start and end set
  * to values greater than -1.
  */
  boolean filter(int selectionStart, int selectionEnd, int position, DocumentOperation operation)
  {
    // With a selection, any non-delete operation needs permission to delete the models in it,
    // because the selection is deleted first. An insert is then checked at the selection start,
    // where the text will land. A value of -1 means no selection.
    if (selectionStart > -1 && selectionEnd > -1)
    {
      if (!DocumentOperation.DELETE.equals(operation))
      {
        boolean res = mDocument.isOperationAllowed(
  	   selectionStart,selectionEnd,DocumentOperation.DELETE_MODEL,null); 
        if (!res)
        {
    	  return res;
        }
        if (DocumentOperation.INSERT_ELEMENT.equals(operation))
        {
          position = selectionStart;
        }  
      }
    }  
    return mDocument.isOperationAllowed(position,operation,null);
  }
  
  /**
  * Checks, whether the specified operation is currently allowed at the current
  * caret position.
  * @param operation the requested operation
  * @return <code>true</code>, if the operation is allowed, false otherwise
  */
  public boolean isOperationAllowed(DocumentOperation operation)
  {
    // Nothing is allowed while the document is updating.
    if (mDocument.isUpdating()) return false;
    if (mCaret.isSomethingSelected())
    {
      int documentPosition = mCaret.getDocumentPosition();
      MultiSelection multiSel = mCaret.getSelection();
      for (int i = 0; i < multiSel.getSelectionCount(); i++)
      {
        Selection sel = multiSel.getSelection(i);
        // Each selection is first widened to whole model pairs, so a partly selected model is
        // checked as a whole. Every selection must pass.
        if (DocumentOperation.DELETE.equals(operation) || DocumentOperation.INSERT_ELEMENT.equals(operation))
        {
          sel = expandSelectionToModels(sel, false).getSelection();
        }
        else if (DocumentOperation.DELETE_BACKWARDS.equals(operation))
        {
          sel = expandSelectionToModels(sel, true).getSelection();
        }
        if (!filter(sel.getStart(),sel.getEnd(),documentPosition,operation))
          return false;
      }
    }  
    else
    {
      return filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),mCaret.getDocumentPosition(),operation);
    }    
    return true;
  }

  /**
  * Attempts to insert the characters into the document at caret position.
  * Does nothing if the current position is not editable or the current 
  * document is not editable.
  * @param c the characters at inset
  */
  void input(char[] c)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {	
      int len = c.length;
      for (int i = 0; i < len; i++)
      {
        // Each character is handled as a key press without modifiers, so '\n' becomes a paragraph
        // break and '\t' may change the bullet level.
        input(c[i],0);
      }  
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }

  /**
  * Attempts to insert a mText paragraph break at the caret position.
  * Does nothing if the current position is not editable or the current 
  * document is not editable.
  * @param count the number of paragraph breaks inserted
  */
  void insertParagraphBreak(int count)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    { 
      for (int i = 0; i < count; i++)
      {
        // Goes through the full Enter handling, including auto formatting and model handling.
        input(KEY_ENTER,KEY_MODIFIER_NONE);
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }

  /**
  * Attempts to insert a page break at the caret position.
  * Does nothing if the current position is not editable or the current 
  * document is not editable.
  * @param count the number of page breaks inserted
  */
  void insertPageBreak(int count)
	  throws OperationAbortedException
  { 
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {	
      // The selection is deleted once, before the first break.
      checkDeleteSelection(false,false,false);

		  for (int i = 0; i < count; i++)
		  {
        int position = mCaret.getDocumentPosition();
        if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
				  position,DocumentOperation.INSERT_ELEMENT))
			  {
          // Inside a table the break is set on a row instead of being inserted as an element.
          if (mDocument.isPositionInTable(position))
          {
            TableRow row = mDocument.getTableRowAtPosition(position); 
            // Past the row start, the break goes before the next row. Without a next row the
            // method beeps and stops.
            if (position > row.getStartOffset())
            {
              row = mDocument.getTableRowAtPosition(row.getEndOffset()+1);
            }
            if (row==null)
            {
              beep();
              return;
            }
            mDocument.setTableRowBreakBefore(row,BreakType.PAGE_BREAK,true);
          }
          else
          {
            // Outside a table, a forced page break element is inserted.
            mDocument.insertPageBreak(position,true,BreakType.PAGE_BREAK_FORCED);
          }  
				  // Every break is its own undo level.
				  mDocument.getUndoManager().newUndoLevel();
			  }
			  else	
			  {
				  beep();
			  }
		  }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
  
  /**
   * Inserts a forbid mark at the start of a word and a hint mark inside it. With insertAtWordStart
   * the mark goes to the word start. Refused when a hyphenation mark directly precedes the
   * position.
   */
  void insertHyphenationMark(boolean insertAtWordStart)
   	throws OperationAbortedException
  { 
    if (!checkUpdating()) return;
    checkDeleteSelection(false,false,false);
    int position = mCaret.getDocumentPosition();
    int wordStart = mDocument.getWordAt(position).getWordStart();
    if (insertAtWordStart) 
    {
      position = wordStart;
    }
    Element previous = mDocument.getElementAt(position-1);
    if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
      position,DocumentOperation.INSERT_ELEMENT) && !(previous instanceof HyphenationMark))
    {
      FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
      if (wordStart == position)
      {
        mDocument.insertHyphenationMark(position, font,
          HyphenationMarkType.HYPHENATION_FORBID,true);
      }
      else
      {
        mDocument.insertHyphenationMark(position, font,
          HyphenationMarkType.HYPHENATION_HINT,true);
    	}
      mDocument.getUndoManager().newUndoLevel();
    }
    else	
    {
  	  beep();
    }
  }

  void insertColumnBreak(int count)
    throws OperationAbortedException
  { 
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {	
      checkDeleteSelection(false,false,false);

      for (int i = 0; i < count; i++)
      {
        int position = mCaret.getDocumentPosition();
        if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
          position,DocumentOperation.INSERT_ELEMENT))
        {
          mDocument.insertColumnBreak(position,true);
          mDocument.getUndoManager().newUndoLevel();
        }
        else	
        {
          beep();
        }
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
  
  /**
  * Attempts to insert a protected blank character at the current position.
  * Protected blank characters are (for now) used to display
  * "blank before/after a numbered section"
  */
  void insertProtectedBlankChar()
    throws OperationAbortedException
  {
    if (!checkUpdating()) 
    {
      return;
    }
    setCheckedUpdating(false);
    try 
    {
      // Goes through inputCharacter, so the code page check, the automatic paragraph and the case
      // correction all apply.
      inputCharacter('\uf020');
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
	
  /**
  * Attempts to insert a linebreak at the caret position.
  * Does nothing if the current position is not editable or the current 
  * document is not editable.
  * @param count the number of linebreaks inserted
  */
  void insertLineBreak(int count)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      for (int i = 0; i < count; i++)
      {
        // '\r' is not KEY_ENTER, so input() passes it to inputCharacter like any other character.
        input('\r',KEY_MODIFIER_NONE);
      }  
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
  

  
  /**
  * Attempts to insert the variable at the caret position. A 
  * possibly current selected text is deleted first.<p>
  * The method does nothing if <code>isOperationAllowed(DocumentOperation.INSERT_ELEMENT)</code>
  * returns <code>false</code>.
  * @param name the variable name
  * @return zero, if an error occured, the document offset of the variable, if the
  * variable name is valid and could be inserted (if insertion was allowed)
  */
  int insertVariable(VariableName name)
	  throws OperationAbortedException
  {
    if (!checkUpdating()) return 0;
    setCheckedUpdating(false);
    try
    {
      checkDeleteSelection(false,false,false);
      int position = mCaret.getDocumentPosition();
      if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),position,DocumentOperation.INSERT_ELEMENT))
      {
        FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
        // Returns the offset reported by the document.
        return mDocument.insertVariable(position, name, font, true,
          CommandList.getSystemDelayedVariableDefault(name));
      } 
      else	
      {
        beep();
      }
    }  
    finally
    {
      setCheckedUpdating(true);
    }
    // Also reached when the insert was refused.
    return 0;
  }
  
  /**
  * Replaces the variable at the current position by the variable specified by <code>name</code>
  * @param position the variable offset (not selection offset!)
  */
  void replaceVariable(int position, VariableName name)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {		
      // The selection is cleared first, so filter checks only the variable position.
      mCaret.setSelectionLength(0);
      // filter may fail when using multi level undo of delete and insert
      // does only make sense when using partial views
      if (filter(-1,-1,position,DocumentOperation.DELETE) &&
        filter(-1,-1,position,DocumentOperation.INSERT_ELEMENT))
      {
        FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
        UndoManager um = mDocument.getUndoManager();
        // Delete and insert form one undo step. Unlike insertVariable, the new variable gets no
        // delayed default.
        um.beginUpdate();
        try
        {
          mDocument.delete(false,position,1,true);
          mDocument.insertVariable(position,name,font,true,null);
        }
        finally
        {	
          um.endUpdate();
        }
      } 
      else	
      {
        beep();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
  }
  
  /**
  * Skips a particular number of model pairs, starting
  * at the model pair that is closest to the current caret position
  * to the document end.
  * If less than <code>count</code> model pairs exist, then the
  * caret is not changed.
  * 
  * A model pair consists of <b>one</b> <code>ModelStartMark</code>
  * and <b>one</b> <code>ModelEndMark</code>.
  * @param position the start to start searching for a model pair,
  * must not be a negative number
  * @param count the number of model pairs to skip
  */
  void skipModels(int position, int count)
  {
    // count must be at least 1; with 0 the counter never reaches zero and the caret stays.
    int pos = position;
    int counter = count;
    while (pos < mDocument.getLength())
    {
      Element el = mDocument.getElementAt(pos);
      if (el instanceof ModelEndMark)
      {
        // Each model end mark closes one pair; start marks are not counted.
        if (--counter==0) break;
      }  
      pos++;
    } 
    // Places the caret just after the count-th end mark. With fewer pairs, the caret is unchanged.
    if (counter==0)
    {
      mCaret.setDocumentPosition(pos+1,Drift.BOTTOM);
      mCaret.moveRight(0,false);
    }
  }
  
  /**
   * Places the caret one position before the first table cell element at or after position.
   * Nothing happens when none follows.
   */
  void skipToNextCell(int position)
  {
    int pos = position;
    while (pos < mDocument.getLength())
    {
      Element el = mDocument.getElementAt(pos);
      if (el instanceof TableCell)
      {
        mCaret.setDocumentPosition(pos-1,Drift.BOTTOM);
        break;
      }  
      pos++;
    } 
  }
  
  /**
   * Moves the caret left over invisible elements within the paragraph, so new content goes before
   * them. Stops at visible, protected and protection end elements.
   */
  void insertBeforeInvisible()
  {
    int activePos = mCaret.getActivePosition();
    Point par = mDocument.getParagraphAt(activePos);
    int min = par.getX();
    while (activePos>min)
    {
      Element e = mDocument.getElementAt(activePos-1);
      if (e.isVisible() || e.isProtected() || e.isProtectionEnd())
      {
        break;
      }  
      activePos--;
    }	
    mCaret.setDocumentPosition(activePos,Drift.BOTTOM);	
  }
  
  /**
   * Result of insertModels: the start positions of the inserted models, and whether a paragraph
   * break was inserted before them.
   */
  static class InsertModelsResult
  {
    private final int[] mPositions;
    private final boolean mEnterInserted;

    public InsertModelsResult(int[] positions, boolean enterInserted)
    {
      mPositions = positions;
      mEnterInserted = enterInserted;
    }

    public int[] getPositions()
    {
      return mPositions;
    }

    public boolean isEnterInserted()
    {
      return mEnterInserted;
    }
  }
  
  /**
   * Shared result for all refusals; its array is empty.
   */
  private static final InsertModelsResult EMPTY_INSERT_MODELS_RESULT = new InsertModelsResult(new int[0], false);

  /**
  * Inserts the model code for all models specified by
  * the list at the current caret position.
  * If the current position is currently inside a text,
  * then a paragraph break is automatically inserted before the new
  * model.
  * 
  * @param modelNames a list of model names
  * @return the document positions of the inserted model marks (model start marks)
  * @throws OperationAbortedException
  */
  InsertModelsResult insertModels(List modelNames)
    throws OperationAbortedException
  {
    if (!checkUpdating())
    {
      return EMPTY_INSERT_MODELS_RESULT;
    }
    setCheckedUpdating(false);
    try
    {
      // Order matters: the selection is deleted, the caret is moved out of any model and then
      // before trailing invisible marks, and only then is the position read.
      checkDeleteSelection(false,false,false);
      checkFindModelMargin(false);
      insertBeforeInvisible();		
      int position = mCaret.getDocumentPosition();
      if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
        position,DocumentOperation.INSERT_MODEL))
      {
        boolean enterInserted = false;
        // Inside text a paragraph break is inserted first, so the models start a paragraph of
        // their own.
        if (mDocument.isInsideText(position))	
        {
          position = inputEnter(false, DocumentOperation.INSERT_MODEL_ENTER, true);
          enterInserted = true;
        }	
        else
        {
          // The caret is at the last position of a paragraph with text. If the next paragraph has
          // the same parent and holds no model at its start, the models go to the start of that
          // next paragraph.
          Point p = mDocument.getParagraphAt(position);
          if (p.getY()==position+1 && mDocument.containsNonBlankText(p.getX(), p.getY(), false))
          {
            AbstractDocumentPart currentPart = mDocument.getPartAtPosition(position);
            AbstractDocumentPart nextPart = mDocument.getPartAtPosition(p.getY());
            if (nextPart instanceof Paragraph)
            {
              if (currentPart.getParent()==nextPart.getParent())
              {
                if (mDocument.getModelPositions(position+1, position+1, true).isEmpty())
                {
                  moveRight(1, false);
                  int newPosition = mCaret.getActivePosition();
                  if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
                    newPosition,DocumentOperation.INSERT_MODEL_ENTER))
                  {
                    checkFindModelMargin(true);
                    insertBeforeInvisible();		
                    position = mCaret.getDocumentPosition();
                  }	
                  else
                  {  
                    // Not allowed there, so the caret returns to the original position.
                    mCaret.setDocumentPosition(position, Drift.BOTTOM);
                  }  
                }	
              }	
            }	
          }
        }
        
        FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
        int count = mDocument.insertModels(position, font.getModifiedDefault(), modelNames, true);
        // The document counts start and end marks, two per model.
        count /= 2;
        int result[] = new int[count];
        for (int i = 0; i < count; i++)
        {
          // Each model is counted as a start mark and an end mark next to each other, so three
          // models inserted at 100 start at 100, 102 and 104.
          result[i] = position+i*2;
        }
        return new InsertModelsResult(result, enterInserted);
      }
      else	
      {
        beep();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }	
    return EMPTY_INSERT_MODELS_RESULT;
  }
  
  private boolean isBulletParagraph(int position)
  {
    ParagraphProperties parProps = mDocument.getParagraphProperties(position);
    if (parProps==null)
    {
      return false;
    }  
    BulletType bullet = parProps.getBulletType();
    return !BulletType.NONE.equals(bullet);
  }
  
  /**
  * Removes bullet properties from the paragraph containing the start
  * and end position in the document.<p> 
  * Does <b>not</b> change the alignment, fonts or other properties from the
  * paragraph bullet properties.
  * @param from the start document position
  * @param to the end document position
  * @param removeFontProperties if set to <code>true</code> then the BULLET_FONT
  * property is reset to default, otherwise it is removed which means
  * the same font as the first character in the paragraph is used for
  * the bullet
  */
  void removeBulletProperties(int from, int to, boolean removeFontProperties)
  {
    if (!checkUpdating()) return;
	  setCheckedUpdating(false);
	  try
	  {
      HashMap bulletProps = new HashMap();
      for (int i = 0; i < ParagraphProperties.BULLET_PROPERTY_NAMES.length; i++)
      {
        // Every bullet property is reset to its default. BULLET_FONT is included only when
        // removeFontProperties is set; otherwise it is left as it is.
        if (!"BULLET_FONT".equals(ParagraphProperties.BULLET_PROPERTY_NAMES[i]) ||
          removeFontProperties)
        {  
          bulletProps.put(
            ParagraphProperties.BULLET_PROPERTY_NAMES[i], ParagraphPropertiesMap.getDefaultValue(ParagraphProperties.BULLET_PROPERTY_NAMES[i]));
        }
      }
      mDocument.setParagraphProperties(from,to,bulletProps,true);
	  }
	  finally
	  {
	    setCheckedUpdating(true);
	  }
  }
    

  /**
  * Removes the bullet properties from the paragraph 
  * at their current position.<p> 
  * Does <b>not</b> change the alignment, fonts or other properties from the
  * paragraph bullet properties.
  * @param from the document position within the paragraph to remove
  * the bullet from
  * @see #removeBulletProperties(int, int, boolean)
  **/
  void removeBullet(int from, int to)
  {
    removeBulletInternal(from, to);
  }

  /**
  * Removes the bullet properties from one or more paragraphs 
  * starting at the current caret position.<p>
  * @see #removeBullet(int, int)
  */
  void removeBulletInternal(int from, int to)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate();
      try
      {
        int i = from;
        // Walks the paragraphs from..to, continuing after each paragraph at the position following
        // its end.
        while (i <= to)
        {
          Point parPos = mDocument.getParagraphAt(i);
          if (parPos.getX()>-1)
          {
            ParagraphStyle bulletStyle = BulletStyleUtil.findBulletStyle(mDocument.getParagraphProperties(i), mDocument);
            // Without a bullet style, the properties are reset and the left indent is set to the
            // first-line indent. First 360 and left 720 become 360 and 360.
            if (bulletStyle == null)
            {
              removeBulletProperties(parPos.getX(), parPos.getY(), true);
              ParagraphIndents oldIndents = new ParagraphIndents();
              ParagraphIndents newIndents = new ParagraphIndents();
              // this is needed for mixed text (bullet text bullet text)
              // if the bullet text was very long, then the second bullet level would be placed
              // directly below the first array, which looked like a continuing paragraph
              // of the first array, which does not always match 
              mDocument.getIndentsAt(parPos.getX(),parPos.getY(),0,oldIndents);
              int left = oldIndents.getFirst();
              newIndents.setFirst(left);
              newIndents.setLeft(left);
              mDocument.setIndentAt(parPos.getX(), parPos.getY(), newIndents, true);
            }
            else
            {
              ParagraphStyle parentStyle = bulletStyle.getParent();
              // With a bullet style, the paragraph gets the style's parent, or "default" when the
              // style has none.
              if (parentStyle == null)
              {
                parentStyle = mDocument.getStyle("default");
              }
              mDocument.setStyleAt(parPos.getX(), parPos.getY(), parentStyle, true, null, null, true);
            }
            i = parPos.getY() + 1;             
          }
          else
          {
            // A position outside any paragraph is skipped one at a time.
            i++;
          }  	 
        } 
      }
      finally
      {
        um.endUpdate();
      }
      // Caret information is refreshed once, after the whole range.
      updateCaretInfo(from);
    }	 
    finally
    {
      setCheckedUpdating(true);
    } 
  }
  
  /** 
  * Updates the caret position and activates all caret listeners 
  */
  private void updateCaretInfo(int position)
  {
		// sets the font of the character right after a removed bullet next time
    // this is not done elsewhere, since we have a different character now at that position,
    // which means that the character has new styles/fonts
		((AbstractCaret)mCaret).firePositionChanged(position, position);
  }
  
  /**
	* Returns all instance current levels or the global 
	* default, if it is not customized for this instance.    
	*/
  public ParagraphIndents getParagraphIndentsForLevel(int level, boolean multilevel)
  {
    // level must be a key of the default map. Without configured values, the first indent is
    // (level-1) increments, and the left indent adds two steps per level plus one more for level
    // 1. Level 1 gives first 0 and left 3 steps; level 2 gives first 5 steps and left 9 steps.
    HashMap all = getAllDefaultBulletProps();
    HashMap bulletDefaults = (HashMap)all.get(level);
    ParagraphIndents newIndents = new ParagraphIndents();
    Integer firstDef = (Integer)bulletDefaults.get("INDENT_FIRST");
    int first = firstDef==null ? (level - 1)*DEFAULT_INDENT_INCREMENT : firstDef.intValue();
    Integer leftDef = (Integer)bulletDefaults.get("INDENT_LEFT");
    int left;
    // Multilevel lists always compute the left indent and ignore a configured one.
    if (multilevel || leftDef==null)
    {
      left = first;
      if (level==1)
      {
        left += MIN_INDENT_STEP;
      }  
      left += 2*level*MIN_INDENT_STEP;
    }
    else
    {
      left = leftDef.intValue();
    } 
    newIndents.setLeft(left);
    newIndents.setFirst(first);
    return newIndents;
  }
  
  /**
	* Returns all instance default properties or the global 
	* default, if it is not customized for this instance.
	*/
  private HashMap getAllDefaultBulletProps()
  {
    // Read once per input object; later changes go into this cached map.
    if (mAllDefaultBulletProperties==null)
    {
      mAllDefaultBulletProperties = mEditor.readDefaultBulletProperties();
    }  
    return mAllDefaultBulletProperties;
  }
  
  /**
	* Returns all instance default properties for graphics bullets or the global 
	* default, if it is not customized for this instance.
	*/
	private HashMap getAllDefaultGraphicsBulletProps()
	{
    if (mAllDefaultGrahicsBulletProperties==null)
    {
      mAllDefaultGrahicsBulletProperties = mEditor.readDefaultGraphicsBulletProperties();
    }  
    return mAllDefaultGrahicsBulletProperties;
	}
    
  /**
	* Returns an eventually customized default bullet property HashMap 
	* for the specified level.
	* Returns a copy of the customized properties HashMap for
	* for one level of bullets.
	*
	* @param level the level
  * @param multilevel <code>true</code> for (fixed format) multilevel
  * numberings
  *
	* @return a default property map clone for the specified <code>level</code>
	*/
  public HashMap getDefaultBulletPropsForLevel(int level, boolean multilevel)
  {
    if (multilevel)
    {
      HashMap result = new HashMap();
      result.put("BULLET_TYPE", BulletType.MULTILEVEL);
      result.put("BULLET_LEVEL", level);
      ParagraphIndents indents = getParagraphIndentsForLevel(level, true);
      result.put("INDENT_FIRST", indents.getFirst());
      result.put("INDENT_LEFT", indents.getLeft());
      return result;
    }
    else
    {
      HashMap all = getAllDefaultBulletProps();
      HashMap result = (HashMap)all.get(level);
      // The clone is shallow. Its top level can be changed freely, but values inside it are the
      // cached ones.
      return (HashMap)result.clone();
    }
  }
  
  /**
	* Returns an eventually customized default graphics bullet property HashMap 
	* for the specified level.
	* Returns a copy of the customized properties HashMap for
	* for one level of bullets.
	*
	* @param level the level
	* @return a default property map clone for the specified <code>level</code>
	*/
  public HashMap getDefaultGraphicsBulletPropsForLevel(int level)
  {
    HashMap all = getAllDefaultGraphicsBulletProps();
    HashMap result = (HashMap)all.get(level);
    return (HashMap)result.clone();
  }
	  
  /**
	* Replaces all customized default properties of the specified
	* bullet level with the values from the given <code>Paragraph</code> object. 
	*/
  private void updateDefaultBulletPropsForLevel(ParagraphProperties props, Integer level)
  {
    // Changes the cached map itself, so later getDefaultBulletPropsForLevel calls for this level
    // return these values. Only type, char, postfix and prefix are stored.
    HashMap all = getAllDefaultBulletProps();
    HashMap result = (HashMap)all.get(level);
    result.put("BULLET_TYPE", props.getBulletType());
    result.put("BULLET_CHAR", props.getBulletChar());
    result.put("BULLET_POSTFIX", props.getBulletPostfix());
    result.put("BULLET_PREFIX", props.getBulletPrefix());
  }
  
  /**
	* Replaces all customized default properties of the specified
	* bullet level with the values from the given <code>Paragraph</code> object. 
	*/
	private void updateDefaultGraphicsBulletPropsForLevel(ParagraphProperties props, Integer level)
	{
	  // For graphics bullets only the type and the graphics data are stored.
	  HashMap all = getAllDefaultGraphicsBulletProps();
	  HashMap result = (HashMap)all.get(level);
	  result.put("BULLET_TYPE", props.getBulletType());
	  result.put("BULLET_GRAPHICS_DATA", props.getBulletGraphicsData());
	}
  
	/**
	* Stores all currently specified bullet properties of the paragraph
	* as default bullet properties.<p>
	* The previous defaults will be replaced for the current level of the paragraph
	* only.<p>
	* This method does nothing, if the paragraph has no level property
	* greater than zero or the BULLET_TYPE property is missing.
	*/
	void updateBulletDefaults(ParagraphProperties props) 
	{
	  Integer level = props.getBulletLevel();
	  // No level above 0, or no bullet type: nothing is stored.
	  if (level==null || level.intValue()<=0)
	    return;
	  BulletType type = props.getBulletType();
	  if (type==null)
	    return;
	  if (BulletType.GRAPHICS.equals(type))
	  {
	    updateDefaultGraphicsBulletPropsForLevel(props, level);
	  }
	  else	
	  {
		updateDefaultBulletPropsForLevel(props, level);
	  }
	}
    
	/**
	 * Level dependent properties that are kept when the defaults of another level are used.
	 */
	private static final String[] COPY_LEVEL_PROPS = { "INDENT_FIRST", "INDENT_LEFT", "INDENT_RIGHT" };

	/**
	 * Copies the level dependent properties from the source to the target map. 
	 * @param source
	 * @param target
	 */
	private void copyLevelProperties(HashMap source, HashMap target)
	{
	  for (int i = 0; i < COPY_LEVEL_PROPS.length; i++)
	  {
	    Object value = source.get(COPY_LEVEL_PROPS[i]);
	    // Only values present in source are copied; missing ones keep the target's value.
	    if (value != null)
	    {
	      target.put(COPY_LEVEL_PROPS[i], source.get(COPY_LEVEL_PROPS[i]));
	  }
	}
	}
	
	/**
	* Returns an eventually customized default bullet property HashMap 
	* for the specified type.
	* Find one of the available level maps that corresponds to the given bullet type 
	* and level.<p>
	* Returns a copy of the customized properties HashMap for the given type 
	* and level. If the HashMap for the type is not defined, the default is
	* returned as specified by <code>getDefaultBulletPropsForLevel</code>  
	* and the bullet type is explicitly set in the map.<p>
	*
	* @param level the level
	* @param type the type
	* @return a default property map clone for the <code>type</code> 
	* and <code>level</code>
	*/
	private HashMap getDefaultBulletProps(int level, BulletType type)
	{
	  // Indents come from the defaults of the requested level.
	  HashMap levelProps = getDefaultBulletPropsForLevel(level, BulletType.MULTILEVEL.equals(type));
	  HashMap allProps = getAllDefaultBulletProps();
	  // Levels 1 to 5 are searched, but not level 6, and the first level configured with this
	  // bullet type supplies the look. If LETTER is configured at level 3, a request for level 1
	  // gets level 3's properties with level 1's indents.
	  for (int i = 1; i < 6; i++)
	  {
	    HashMap next = (HashMap)allProps.get(i);
      BulletType levelType = (BulletType)next.get("BULLET_TYPE");
      if (type.equals(levelType))
      {
      	HashMap result = (HashMap)next.clone();	
      	copyLevelProperties(levelProps, result);
      	return result;	
      }	
	  }
	  
	  // No level uses this type, so the requested level's defaults are used with the type set.
	  HashMap result = (HashMap)levelProps.clone();
	  result.put("BULLET_TYPE", type);
	  return result;
	}
	
	private void setDefaultBulletIndents(int start, int end, int level, boolean multilevel)
	{
		ParagraphIndents newIndents = getParagraphIndentsForLevel(level, multilevel);
    mDocument.setIndentAt(start, end, newIndents, true);
	}
	
	/**
	 * Clears the bullet properties first, then sets the level 1 defaults for type.
	 * restartNumbering sets BULLET_NUMBER_VALUE to 1. Non-multilevel results are stored back as
	 * defaults.
	 */
	private void setDefaultBulletProps(BulletType type, int start, int end, boolean restartNumbering)
	{
		removeBulletProperties(start, end, true);
	  HashMap bulletProps = getDefaultBulletProps(1, type);
	    
	  if (restartNumbering)
	  {
      bulletProps.put("BULLET_NUMBER_VALUE", 1);  
	}  
	  mDocument.setParagraphProperties(start, end, bulletProps, true);  
	  if (!BulletType.MULTILEVEL.equals(type))
	  {
		  updateBulletDefaults(new ParagraphPropertiesMap(bulletProps));
	}
  }
  
	
  /** 
  * <dl>
  *	  <dt><b>toggleBullet</b></dt>
  *   <dd>
  *     Toggles a currently active bullet, while disregarding its
  *     active level
  *   </dd>
  * </dl>
  * Toggles bullet or bullet level
  *  
  */
  void toggleBullet(BulletType type)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      boolean sameType = false;
  		int position = mCaret.getActivePosition();
    	GetParagraphPropertiesResult activeParRes = mDocument.getBulletParagraphProperties(position, null, true);
    	if (activeParRes != null)
    	{
    		ParagraphProperties activeParProps = activeParRes.getParagraphProperties();
        // The button type may be mapped by configuration, and the comparison uses the mapped type.
        // The same type removes the bullet; anything else sets type.
        BulletType buttonType = BulletStyleUtil.getConfiguredButtonType(type, mDocument);
    		sameType = activeParProps.getBulletType().equals(buttonType);
    	}
    	if (sameType)
    	{
        setBullet(null);
    	}
    	else
    	{
    		setBullet(type);
    	}
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /** 
  * <dl>
  *	  <dt><b>toggleNoCaseCorrectionMark</b></dt>
  *   <dd>
  *     Toggles a currently active nocasecorrectionmark marker found at or before the word
  *     closest to the current caret position.
  *   </dd>
  * </dl>
  */
  void toggleNoCaseCorrectionMark()
    throws OperationAbortedException
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      int position = mCaret.getActivePosition();
      Word currentWord = mDocument.getNextWord(position);
      int wordStart = currentWord.getWordStart();
      // The marker sits directly before the start of the word at or after the caret. It is
      // inserted when absent and deleted when present, and each change is its own undo level.
      Element previous = mDocument.getElementAt(wordStart-1);
      if (!(previous instanceof NoCaseCorrectionMarker))
      {
        FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
        mDocument.insertNoCaseCorrection(wordStart, font, true);    
        mDocument.getUndoManager().newUndoLevel();
      }
      else
      {
        mDocument.delete(true, wordStart-1, 1, true);
        mDocument.getUndoManager().newUndoLevel();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }

  /** 
  * <dl>
  *	  <dt><b>toggleRestartNumbering</b></dt>
  *   <dd>
  *     Toggles restarting the numbering of the active numbered
  *     paragraph
  *   </dd>
  * </dl>
  */
  void toggleRestartNumbering()
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate();
      try 
      {  
        int position = mCaret.getActivePosition();
        GetParagraphPropertiesResult activeParRes = mDocument.getBulletParagraphProperties(position, null,true);
        if (activeParRes!=null)
        {
          ParagraphProperties activeParProps = activeParRes.getParagraphProperties();
          // Only counted bullet types can restart their numbering.
          if (BulletType.NUMBER.equals(activeParProps.getBulletType()) ||
            BulletType.LETTER.equals(activeParProps.getBulletType()) ||
            BulletType.ROMAN.equals(activeParProps.getBulletType()) ||
            BulletType.ROMAN_LOWCASE.equals(activeParProps.getBulletType()))
          {
            HashMap bulletProps = activeParProps.toHashMap();
            Integer numValue = activeParProps.getBulletNumberValue();
            bulletProps.remove("BULLET_NUMBER_VALUE");
            // Without an explicit start value, 1 is set to restart. With a value, null is set so
            // the numbering continues.
            if (numValue==null)
            {
              bulletProps.put("BULLET_NUMBER_VALUE", 1);
            }  
            else
            {
              bulletProps.put("BULLET_NUMBER_VALUE", null);	
            }  
            // Applied to the whole active range, with all properties of the active paragraph.
            int start = mCaret.getActivePosition();
            int end = mCaret.getActivePositionEnd();
            mDocument.setParagraphProperties(start, end, bulletProps, true);  
          }
        }
      }
      finally
      {
        um.endUpdate();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }

  
  /** 
  * <dl>
  *	  <dt><b>Set Bullet</b></dt>
  *   <dd>
  *     Turns a bullet on or off, according to a specified type.
  *     If the current paragraph does not have the same bullet type
  * 	  as specified, the type of the bullet is updated accordingly.<p>
  *     <i>Continue Previous Numbering</i><p>
  *     If a previous numbering exists, which ends directly above the active
  *     paragraph, then the active paragraph is bound to follow the same numbering scheme, 
  *     otherwise a new empty numbering is created, when the bullet types 
  *     do not match.<p>
  *     If a previous numbering with the same bullet type as the current 
  *     active paragraph exists, then the counting numbers are adopted, too.
  *   </dd>
  * </dl>
  * Toggles the bullet on the current paragraph to
  * the passed type, if a bullet exists and is of the same bullet type.
  * If the bullet does not exist, one is created.                                                                     
  * 
  */
  void setBullet(BulletType type)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate();
      try 
      {
        // With an AbstractCaret every selected range is visited, and all ranges share the undo
        // group opened above.
        if (mCaret instanceof AbstractCaret)
        {
          AbstractCaret mCaret = (AbstractCaret)this.mCaret;
          mCaret.new SelectionVisitor()
          {
            void visit(int start, int end)
            {
              if (type!=null)
              {
                setBulletInternal(start,end,type);
              }
              else
              {	
                removeBulletInternal(start,end);
              }  
            }
          }.apply();
        }
        else
        {
          int start = mCaret.getActivePosition();
          int end = mCaret.getActivePositionEnd();
          if (type!=null)
          {
            setBulletInternal(start,end,type);
          }
          else
          {	
            removeBulletInternal(start,end);
          }  
        }
      }
      finally
      {
        um.endUpdate();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
   * Accepts a paragraph whose style chain holds only bullet styles up to "default" (compared
   * ignoring case) or up to the root. The first other style rejects it.
   */
  Predicate<Paragraph> getSetBulletStyleChecker()
  {
    return p -> {
      ParagraphStyle style = p.getStyle(true); 
      while (style != null)
      {
        if ("default".equalsIgnoreCase(style.getName()))
        {
          // this is actually the standard case, next level is used here!
          return true;
        }
        if (!BulletStyleUtil.isBulletStyleName(style.getName()))
        {
          return false;
        }
        style = style.getParent();
      }
      return true;
    };
  }
  
  /**
   * Applies bulletStyle to start..end and sets its properties directly. Unless levelChange is set,
   * a directly preceding numbering of the same type is continued.
   */
  private void setBulletStyle(int start, int end, BulletType type, ParagraphStyle bulletStyle, boolean levelChange)
  {
    Point parMargin = mDocument.getParagraphAt(start);
    // A level change skips the numbering check below.
    GetParagraphPropertiesResult activeParRes = levelChange ? null :
      mDocument.getBulletParagraphProperties(parMargin.getX(), null, true);
    ParagraphPropertiesMap bulletProperties = bulletStyle.getProperties(true);
    mDocument.setStyleAt(start, end, bulletStyle, true, null, getSetBulletStyleChecker(), true);
    // handle special bullet style properties
    HashMap props = bulletProperties.toHashMap();
    HashMap bulletDefaults = (HashMap)props.get("BULLET_DEFAULTS");
	   if (bulletDefaults == null)
	   {
      bulletDefaults = new HashMap();
		  props.put("BULLET_DEFAULTS", bulletDefaults);
	   }
    // Records the style name in BULLET_DEFAULTS under key -1. changeBulletLevel reads level
    // entries of this map with keys 1 to 6.
    bulletDefaults.put(-1, bulletStyle.getName());
    mDocument.setParagraphProperties(start, end, props, true);
    // handle restart numbering
    if (activeParRes == null)
    {
      // The nearest earlier bullet of this type, searched from just before the paragraph.
      GetParagraphPropertiesResult prevParRes = mDocument.getBulletParagraphProperties(parMargin.getX() - 1, type, false);
      if (prevParRes != null)
      {    	     
        ParagraphProperties prevParProps = prevParRes.getParagraphProperties();
        // Continue only when that bullet ends exactly where this paragraph starts.
        boolean sameType = type.equals(prevParProps.getBulletType()) && 
          prevParRes.getEndOffset() == parMargin.getX();
        if (sameType)
        {
          HashMap firstParProps = new HashMap();
          firstParProps.put("BULLET_NUMBER_VALUE", 1);
          // BULLET_NUMBER_VALUE is reset, as in the continue branch of setBulletInternal.
          mDocument.resetParagraphProperties(start, end, firstParProps, true);
        }
      }
    }
  }
  
  private void setBulletInternal(int start, int end, BulletType type)
  {
    mDocument.prepareParagraphPropertiesChange(start, end, true);
    // A configured bullet style for the type takes precedence over plain properties.
    ParagraphStyle bulletStyle = BulletStyleUtil.getBulletStyle(type, mDocument);
    if (bulletStyle != null)
    {
      setBulletStyle(start, end, type, bulletStyle, false);
      return;
    }
    Point parMargin = mDocument.getParagraphAt(start);
    GetParagraphPropertiesResult activeParRes = mDocument.getBulletParagraphProperties(parMargin.getX(), null, true);
	  // The paragraph already has a bullet, and only a different type changes anything.
	  if (activeParRes != null)
    {
	    ParagraphProperties activeParProps = activeParRes.getParagraphProperties();
	    HashMap typeProps = getDefaultBulletProps(1, type);
      if (!type.equals(activeParProps.getBulletType()))
      {
    	    boolean multilevel = BulletType.MULTILEVEL.equals(type)
    			      || BulletType.MULTILEVEL.equals(activeParProps.getBulletType());
    	    // Switching to or from multilevel clears the bullet properties except the font.
    	    // Otherwise the current indents are kept, and the result becomes the default for its
    	    // level.
    	    if (multilevel)
    	    {
          removeBulletProperties(start, end, false);
    	    }
        else
        {
          HashMap currentProps = activeParProps.toHashMap();
    	        copyLevelProperties(currentProps, typeProps);
    	        updateBulletDefaults(new ParagraphPropertiesMap(typeProps));
    	    }  
    	    mDocument.setParagraphProperties(start, end, typeProps, true);  
      }
    } 
	  else
	  {
      // make numbering from previous continue (start to end)
      GetParagraphPropertiesResult prevParRes = mDocument.getBulletParagraphProperties(parMargin.getX()-1, type, false);
  	    // No earlier bullet of this type: a new numbering starts at 1.
  	    if (prevParRes==null)
      {
        // restart numbering
        setDefaultBulletProps(type, start, end, true);
      }
      else
      {
        ParagraphProperties prevParProps = prevParRes.getParagraphProperties();
        boolean sameType = type.equals(prevParProps.getBulletType()) && 
          prevParRes.getEndOffset() == parMargin.getX();
        if (sameType)
        {  
          // continue
          HashMap bulletProps = new HashMap();
          // Copies type, characters, font, colors and indents of the adjacent earlier bullet, so
          // the list continues with the same look.
          copyBulletProperties(prevParProps,bulletProps,true);
          // The number value is not copied; it is reset below instead.
          bulletProps.remove("BULLET_NUMBER_VALUE");
          mDocument.setParagraphProperties(start, end, bulletProps, true);
          
          HashMap firstParProps = new HashMap();
          firstParProps.put("BULLET_NUMBER_VALUE", 1);
          mDocument.resetParagraphProperties(start, end, firstParProps, true);
        }
        else
        {
          // The earlier bullet is not adjacent. Defaults are used and numbering restarts unless
          // the document allows continuing; level 1 indents are set.
          setDefaultBulletProps(type, start, end, !canContinueNumbering());
          setDefaultBulletIndents(start, end, 1, BulletType.MULTILEVEL.equals(type));
      	}  
      }	
	  }
  }
  
	/**
	* Checks whether a previous numbering section can be continued
	* with the current active paragraph.
	*/
  boolean canContinueNumbering()
  {
    int start = mCaret.getActivePosition();
    Point parMargin = mDocument.getParagraphAt(start);
    // Asks about the position just before the active paragraph.
    return mDocument.canContinueNumbering(parMargin.getX()-1);
  }
  
	/**
	* Returns the paragraph properties of a previous numbering to
	* be continued if available, otherwise <code>null</code>.
	*/
  ParagraphProperties getPreviousNumbering()
  {
    int start = mCaret.getActivePosition();
    Point parMargin = mDocument.getParagraphAt(start);
    // Searched from just before the active paragraph for any type; only numbered types (not NONE
    // or BULLET) are returned.
    GetParagraphPropertiesResult prevParRes = mDocument.getBulletParagraphProperties(parMargin.getX()-1, null,  false);
	  if (prevParRes!=null)
	  {
		  ParagraphProperties prevParProps = prevParRes.getParagraphProperties();
      // only numbered bullets can have a counter, so
      // checking for this should suffice
			if (!BulletType.NONE.equals(prevParProps.getBulletType()) && 
				!BulletType.BULLET.equals(prevParProps.getBulletType()))
      {  
        return prevParProps;
      }  
    } 
		return null;
	}  
  
	/**
	* Returns whether a previous numbering to
	* be continued is available.
	*/
	boolean isPreviousNumbering()
	{
		ParagraphProperties parProps = getPreviousNumbering();
		if (parProps!=null)
		{
			return true;
		}
		return false;
	}
	
	/**
	* Continues a previous numbering into the active paragraph.
	*/
  void continuePreviousNumbering()
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
    
			UndoManager um = mDocument.getUndoManager();
			um.beginUpdate();
			try 
      {
        // Requires a previous numbering, which isPreviousNumbering reports. All of its properties
        // are copied, including any start value.
        ParagraphProperties parProps = getPreviousNumbering();
	    		HashMap bulletProps = parProps.toHashMap();
				int start = mCaret.getActivePosition();
				int end = mCaret.getActivePositionEnd();
				mDocument.setParagraphProperties(start, end, bulletProps, true);
			}
			finally
			{
				um.endUpdate();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
   * Deletes one or several characters to the left, moving the caret left, if necessary
   * @param count number of characters to delete to the left
   */
  void deleteLeft(int count)
   	throws OperationAbortedException
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try 
    {
      if (!mCaret.isSomethingSelected())
      {
        mCaret.skipLeft(false);
      }
      int position = mCaret.getDocumentPosition();
      if (!mCaret.isSomethingSelected())
      {
        if (mDocument.isPositionInTable(position))
        {
          // Backspace at the start of a row that has a page break removes only that break.
          if (checkDeletePageBreakInTable(position))
          {
            return;
          }
          List cells = mDocument.getTableCells(position, position);
          if (!cells.isEmpty())
          {
            TableCell cell = (TableCell) cells.get(0);
            // Backspace at the start of a first-column cell only moves the caret left; nothing is
            // deleted.
            if (position == cell.getStartOffset() && cell.getColumn() == 0)
            {
              moveLeft(1, false);
              return;
            }
          }
        } 
        // Backspace at the start of a bullet paragraph's text removes the bullet instead of a
        // character.
        if (isBulletParagraph(position))
        {
          // removes the current bullet paragraph properties
          // if the caret is at the very beginning of the
          // (bullet) paragraph
          Point parPosition = mDocument.getTextStartEndAt(position);
          if (parPosition.getX()==position)
          {
            removeBulletInternal(position, position);
            return;
          }
        } 
      }
      
      // checkDeleteSelection returns true when it handled a selection; only otherwise are count
      // characters deleted.
      if (!checkDeleteSelection(true, true, false))
      {
        if (filter(mCaret.getSelectionStart(),mCaret.getSelectionEnd(),
        position, DocumentOperation.DELETE_BACKWARDS))
        {
          EditorView editorView = mEditor.getEditorView();
          // Scrolling is suppressed during the delete and always turned back on.
          editorView.setIgnoreScrollToView(true);
          int del;
          try 
          {
            del = mDocument.delete(true, position - count, count, true);
          }
          finally
          {
            editorView.setIgnoreScrollToView(false);
          }
          // The document may report more than count removed elements, but the caret moves back by
          // at most count.
          if (del > count)
          {
            del = count;
          }  
          // move left using Drift.TOP to 
          // prevent the caret from finding the word before the cursor
          // which leads to the bad behaviour, that typing
          // a word follows the style of the word *before* the caret
          mCaret.setDocumentPosition(position - del, Drift.TOP);
          // When fewer than count were deleted, the caret moves left over the rest.
          moveLeft(count - del, false);
        } 
        else	
        {
          beep();
        }
      }
    } 
    finally
    {
      setCheckedUpdating(true);
    }
  }

  private boolean checkDeletePageBreakInTable(int position)
  {
    TableRow row = mDocument.getTableRowAtPosition(position);
    if (row != null && row.getStartOffset() == position && BreakType.isPageBreak(row.getBreakBefore()))
    {
      mDocument.setTableRowBreakBefore(row, BreakType.NONE, true);
      return true;
    }
    return false;
  }

  /**
   * Deletes one or several characters to the right without
   * affecting the caret position
   * @param count number of characters to delete to the right
   */
  void deleteRight(int count)
 	  throws OperationAbortedException
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try 
    {
      // Lets the caret settle on an accepted position before deleting.
      if (!mCaret.isSomethingSelected())
      {
        mCaret.moveRight(0, false);
      }
      int position = mCaret.getDocumentPosition();
      int start = mCaret.getSelectionStart();
      int end = mCaret.getSelectionEnd();
      
      if (!checkDeleteSelection(false, true, false))
      {
        if (filter(start,end,position,DocumentOperation.DELETE))
        {
          int del = mDocument.delete(true, position, count, true);
          // Fewer deleted than requested: at a table row end, the page break of the next row
          // counts as one deleted element. The caret moves right over the rest.
          if (del < count)
          {
            if (mDocument.isPositionInTable(position))
            {
              TableRow row = mDocument.getTableRowAtPosition(position);
              if (checkDeletePageBreakInTable(row.getEndOffset()))
              {
                del++;
              }
            }
            moveRight(count - del, false);
          }
          else
          {
            moveRight(0, false);
          }
        } 
        else	
        {
          beep();
        }
      }
    } 
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
   * Checks whether start..end may be deleted: the text between models with DELETE, and each model
   * with DELETE_MODEL. A selection 10-30 with a model at 15-20 checks 10-15, the model at 15, and
   * 21-30.
   */
  boolean mayDeleteSelection(Selection sel)
  {
  	if (!checkUpdating()) return false;
  	setCheckedUpdating(false);
  	try
    {
  		int start, end;
  		// An empty selection checks the caret position.
  		if (sel.isEmpty())
  		{
    		start = mCaret.getActivePosition();
    		end = start;
  		}
  		else
  		{
    		start = sel.getStart();
    		end = sel.getEnd();
  		}
      // end is exclusive, so models are searched only up to end-1.
      List models = mDocument.getModelPositions(start, end-1, true);
      if (models.size() > 0)
      {
        Iterator it = models.iterator();
        int prev = start;
        while (it.hasNext())
        {
          Point p = (Point) it.next();
          if (prev < p.getX())
          {
            if (!filter(prev, p.getX(), prev, DocumentOperation.DELETE))
            {
              return false;
          }
          }
          prev = p.getY() + 1;
          if (!filter(-1, -1, p.getX(), DocumentOperation.DELETE_MODEL))
          {
            return false;
          }
        }
        if (prev < end)
        {
          if (!filter(prev, end, prev, DocumentOperation.DELETE))
          {
            return false;
          }
        }
      }
      else
      {
        return filter(start, end, start, DocumentOperation.DELETE);
      }
  	}
    finally
    {
      setCheckedUpdating(true);
    }
  	return true;
  }
  
  boolean mayDeleteSelection()
  {
    Selection sel = mCaret.getSelection();
    return mayDeleteSelection(sel);
  }

  static class ExpandSelectionResult
  {
    private final Selection mSelection;
    private final boolean mNeedModelDeleteConfirmation;

    ExpandSelectionResult(Selection selection, boolean needModelDeleteConfirmation)
    {
      mSelection = selection;
      mNeedModelDeleteConfirmation = needModelDeleteConfirmation;
    }

    Selection getSelection()
    {
      return mSelection;
    }

    boolean isNeedModelDeleteConfirmation()
    {
      return mNeedModelDeleteConfirmation;
    }
  }

  /**
   * Widens sel to whole models. Leading models whose required position is FIRST and trailing ones
   * whose required position is LAST stay outside the range. Reports whether a model needing
   * confirmation is touched.
   */
  ExpandSelectionResult expandSelectionToModels(Selection sel, boolean backwards)
  {
    int start = sel.getStart();
    int endResult = sel.getEnd();
    int endSearch = sel.getEnd();
    // Backspace without a selection looks at the position before the caret.
    if (backwards && start == endSearch)
    {
      start--;
      endSearch--;
      endResult--;
    }
    else if (start < endSearch)
    {
      // The end is exclusive, so models are searched only up to end-1.
      endSearch--;
    }
  	List<ModelRange> models = mDocument.getModelPositions(start, endSearch, true);
  	if (models.size() > 0)
  	{
      int i = 0;
      ModelRange p1 = models.get(0);
      boolean needModelDeleteConfirmation = false;
  		// Leading FIRST models are excluded by moving the start past each of them.
  		while (i < models.size())
  		{
  			p1 = models.get(i);
        if(p1.getRequiredPosition() != ElementPosition.FIRST)
        {
          break;
        }
        start = p1.getY() + 1;
        i++;
      }
      // The first other model pulls the start back to its start mark. It needs confirmation when
      // its required position is ANY and it is not inside a protected section.
      if (i < models.size())
      {
        if (p1.getX() < start)
        {
          start = p1.getX();
        }
        if (!mDocument.isInsideProtectedSection(p1.getX(), Document.ProtectionCheckType.editModel))
        {
          needModelDeleteConfirmation = models.get(i).getRequiredPosition() == ElementPosition.ANY;
        }
      }
      i = models.size()-1;
      ModelRange p2 = models.get(models.size()-1);
  		// Trailing LAST models are excluded by moving the end to their start.
  		while (i >= 0)
  		{
  			p2 = models.get(i);
        if (p2.getRequiredPosition() != ElementPosition.LAST)
        {
          break;
        }
        endResult = p2.getX();
        i--;
      }
      // The last other model pushes the end past its end mark.
      if (i >= 0)
      {
        if (p2.getY() >= endResult)
        {
          endResult = p2.getY()+1;
        }
        if (!mDocument.isInsideProtectedSection(p2.getX(), Document.ProtectionCheckType.editModel))
        {
          needModelDeleteConfirmation |= models.get(i).getRequiredPosition() == ElementPosition.ANY;
        }
      }
       
      // When only the paragraph end follows, it is included in the range.
      if  (mDocument.getParagraphAt(endResult).getY()==endResult+1)
      {
        endResult++;
      }
      return new ExpandSelectionResult(new SimpleSelection(start, endResult), needModelDeleteConfirmation);
  	}
    // No models: the selection is returned unchanged, without confirmation.
    return new ExpandSelectionResult(sel, false);
  }
  
  /**
  * Deletes the currently selected text up to, but not including the next
  * word relative to the caret position or until the caret position, if
  * the activePosition of the caret equals to the next word start.
  * Does nothing if a selection does not exist.<p>
  * A model pair is deleted completely even if its enclosing range is not
  * inclusive.<p>
  * Removes text/elements, starting at the caret position by a 
  * specific number of currently visible elements to the left or right.
  * Invisible elements will not be removed, but are included in the
  * delete operation, only if they are <b>inside</b> a selection range.<p>
  * Does <b>not</b> affect the caret position, if elements are 
  * deleted after the caret position.
  * @param backwards delete text before the caret position
  * @param deleteEmpty delete an empty selection, which further means, that 
  * a text before or after the caret position is deleted
  * @return <code>true</code>, if any text was deleted by this operation, 
  * <code>false</code> otherwise
  * @throws OperationAbortedException only, if all of the following conditions
  * are true: a confimable model deletion is about to happen, the 
  * <code>ProtectedSectionCallback</code> wants to confirm it and the
  * <code>ProtectedSectionCallback</code> denies the operation in the result.
  */
  boolean checkDeleteSelection(boolean backwards, boolean deleteEmpty, boolean cut)
    throws OperationAbortedException
  {
    // Asks for confirmation before deleting models.
    return checkDeleteSelection(backwards, deleteEmpty, cut, true);
  }

  /**
   * Thrown when the user declines deleting models, so callers can tell this refusal from other
   * aborts.
   */
  @SuppressWarnings("serial")
  static class ModelDeletionDeniedException extends OperationAbortedException
  {
  }
  
  /**
   * Drops attachment page images that are protected and not deletable, and cuts protected regions
   * out of the remaining selections. Returns the list sorted by descending start.
   */
  private ArrayList removeProtectedSelections(ArrayList selections)
  {
    // remove any (image) selection objects that represent
    // attachment page images
    // this must be done here or when creating the selection
    for (int i = selections.size()-1; i >= 0; i--)
    {
      Selection sel = (Selection) selections.get(i);
      if (sel.getSelectedObject() instanceof ImageView)
      {
        ImageView iv = (ImageView) sel.getSelectedObject();
        if (iv.isAttachmentPageImage())
        {
          de.dorrevia.mtext.editor.model.Image image = (de.dorrevia.mtext.editor.model.Image)iv.getElement();
          if (image.isProtected() && 
            !image.isOperationAllowed(image.getDocumentOffset(),DocumentOperation.DELETE,null))
          {
            selections.remove(i);
            iv.setSelected(false);
          }
        }  
      }  
    }
    if (selections.size()==0) return selections;
    Point[] protectedRegions = mDocument.getProtectedRegions();
    if (protectedRegions.length==0) return selections;
    for (int i = 0; i < protectedRegions.length; i++)
    {
      Point region = protectedRegions[i];
      for (int j = 0; j < selections.size(); j++)
      {
        Selection sel = (Selection) selections.get(j);
        if (sel.getSelectedObject() instanceof ImageView)
        {
          ImageView iv = (ImageView) sel.getSelectedObject();
          if (iv.isAttachmentPageImage())
          {
            continue;
          }
        }
        int from = sel.getStart();
        int to = sel.getEnd();
        // A region X..Y (inclusive) overlapping from..to is cut out; 10-30 with region 15-20
        // leaves 10-15 and 21-30.
        if (region.getX() < to && region.getY() >= from)
        {
          selections.remove(j);
          j--;
          if (region.getX() > from)
          {
            selections.add(new SimpleSelection(from, region.getX()));
            j++;
          }
          if (region.getY() < to)
          {
            selections.add(new SimpleSelection(region.getY()+1,to));
            j++;
          }
        }
      }
    }
    // With descending start order, deleting a later range first keeps the offsets of earlier
    // ranges valid.
    Collections.sort(selections, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Selection s1 = (Selection)o1;
        Selection s2 = (Selection)o2;
        if (s1.getStart() < s2.getStart())
        {
          return 1;
        }
        if (s1.getStart() > s2.getStart())
        {
          return -1;
        }
        return 0;
      }
    });
    return selections;
  }
  
  /**
   * With confirmModelDeletion false, models are deleted without asking. Returns true when a
   * non-empty range was found, even if the delete was refused. Returns false when nothing was
   * selected and deleteEmpty is false.
   */
  boolean checkDeleteSelection(boolean backwards, boolean deleteEmpty, boolean cut, boolean confirmModelDeletion)
    throws OperationAbortedException
  {
    if (!checkUpdating()) return false;

    boolean containsModels = false;
    setCheckedUpdating(false);
    try 
    {
      if ((deleteEmpty || mCaret.isSomethingSelected()))
      {
        boolean result = false;
        boolean toConfirm = false;
        // The insertion font is taken before deleting and set on the caret again afterwards.
        FontInformation font = mCaret.getInsertionFont();
        font.clearStyles(128);
        int newPos = mCaret.getDocumentPosition();
        UndoManager undoManager = mDocument.getUndoManager();
        boolean updateStarted = false;
        
        // the selections are collected and sorted by descending start position,
        // so deleting a selection does not shift the positions of the
        // selections still to be deleted
        try
        {
          ArrayList selections = new ArrayList();
          if (mCaret.isSomethingSelected()) 
          {
            // All selections are taken off the caret, and each is widened to whole models.
            while(mCaret.isSomethingSelected())
            {
              ExpandSelectionResult res = expandSelectionToModels(mCaret.removeLastSelection(), backwards);
              selections.add(res.getSelection());
              containsModels |= res.isNeedModelDeleteConfirmation();
              toConfirm |= (confirmModelDeletion && res.isNeedModelDeleteConfirmation());
            }  
          } 
          else 
          {
            // add an empty selection as part of the action 
            // before actually deleting, so some caret
            // constraints can be verified beforehand
            ExpandSelectionResult res = expandSelectionToModels(mCaret.removeLastSelection(), backwards);
            // An empty selection is handled too, so model constraints at the caret are checked
            // just like those of a real selection.
            selections.add(res.getSelection());
            containsModels = res.isNeedModelDeleteConfirmation();
            toConfirm |= (confirmModelDeletion && res.isNeedModelDeleteConfirmation());
          }
          selections = removeProtectedSelections(selections);
          // Puts the final ranges back on the caret; the first one replaces the selection and the
          // rest are added.
          for (int i = 0; i < selections.size(); i++)
          {
            Selection sel = (Selection)selections.get(i);
            mCaret.setSelection(sel.getStart(), sel.getEnd(), i==0);
          }
          // All permissions are checked before anything is deleted, so a refusal deletes nothing.
          for (int i = 0; i < selections.size(); i++) 
          {
            Selection sel = (Selection)selections.get(i);
            int start = sel.getStart();
            int len = sel.getEnd() - start;
            if (len > 0) 
            {
              result = true;
              // A refused range beeps and returns true, so callers such as deleteLeft do not
              // delete a character instead.
              if (!mayDeleteSelection(sel))
              {
                beep();
                return true;
              }
              // Asked at most once for all ranges.
              if (toConfirm) 
              {
                if (mEditor.confirmModelDeletion(cut))
                {
                  toConfirm = false;
                } 
                else
                {
                  throw new ModelDeletionDeniedException();  
                }  
              }	
            }
          }
          
          boolean attachmentPageDeleted = false;
          for(int i = 0; i < selections.size(); i++)
          {
            Selection sel = (Selection)selections.get(i);
            int start = sel.getStart();
            // Once deleting has started, ranges at or after the new caret position are skipped and
            // ends beyond it are cut to it.
            if (updateStarted && newPos <= start)
            {
              continue;
            }	
            int end = sel.getEnd();
            if (updateStarted && newPos < end)
            {
              end = newPos;
            }
            int len = end - start;
            if (len > 0) 
            {
              if (sel.getSelectedObject() instanceof ImageView 
                  && ((ImageView)sel.getSelectedObject()).isAttachmentPageImage())
              {
                attachmentPageDeleted = true;
              }
              // Undo and document updates start only when something is really deleted.
              if (!updateStarted) 
              {
                updateStarted = true;
                undoManager.beginUpdate();
                mDocument.beginUpdate();
              }
              mDocument.delete(true, start, len, true);
              result = true;
              // Ranges come in descending order, so the last deleted start is the lowest one.
              newPos = start;
            }
          }
          
          if (updateStarted) 
          {
            if (attachmentPageDeleted)
            {
              // workaround for behaviour that caret is set to the next insertable position
              // after an attachment-page image i.e. going to the next page or topic
              // now it stays at the current position
              Element e = mDocument.getElementAt(newPos);
              if (e == null)
              {
                // if the following image is at the end at document, then correct position
                // to move one position to the left again
                while (newPos > 0)
                {
                  newPos--;
                  e = mDocument.getElementAt(newPos);
                  if (e != null && e.isLeaf() && !Constants.isSectionEndChar(e.getCharacter()))
                  {
                    break;
                  }
                }
              }
              else if (!isAttachmentImage(e))
              {
                Element e1 = mDocument.getElementAt(newPos - 1);
                if (isAttachmentImage(e1))
                {
                  // if directly before the caret is an attachment page image,
                  // move the caret one position to the left
                  newPos--;
                }
              }
            }  
            mDocument.insertInitialContent(true);
            // The caret is set with Drift.TOP to the lowest deleted start.
            mCaret.setDocumentPosition(newPos, Drift.TOP, false);
            mCaret.moveRight(0,false);
            mCaret.setInsertionFont(font);
          }
        }
        finally 
        {
          // After models were deleted with no confirmation left pending, the editor is refreshed.
          // A failed refresh is only logged.
          if (containsModels && result && !toConfirm) 
          {
            try 
            {
              mEditor.performAction(EditorAction.REFRESH,null,false);
            } 
            catch (OperationFailedException e)  
            {
              Debug.reportException(e.getMessage(), e);
            }	
          }
          // Ends the updates in reverse order of starting.
          if (updateStarted) 
          {
            mDocument.endUpdate();
            undoManager.endUpdate();
          }
        }
        return result;
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }  
    return false;
  }
  
  /**
   * Checks if Element is an attachment image.
   * @param e Element to check.
   * @return true if element is an image and marked as attachment image
   */
  private boolean isAttachmentImage(Element e)
  {
    if (e instanceof de.dorrevia.mtext.editor.model.Image && ((de.dorrevia.mtext.editor.model.Image)e).isAttachmentPageImage())
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /** 
  * Inserts a table row before or after the cell at the current cursor
  * position.
  */
  boolean insertTableRow(boolean insertBefore)
  {
    if (!checkUpdating()) return false;
    setCheckedUpdating(false);
    try
    {
      int position = mCaret.getActivePosition();
      TableCell cell = mDocument.getTableCellAtPosition(position);
      // The caret's offset inside the cell is restored relative to the cell start after the
      // insert, because inserting before shifts the cell.
      int offset = position - cell.getStartOffset();
      FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
      // pass the widths of the row to insert the new row
      TableRow row = cell.getRow();
      // The new row gets the outer widths of the current row's cells; zero widths are passed as
      // Integer.MIN_VALUE.
      int[] widths = new int[row.getCellCount()];
      for (int i = 0; i < widths.length; i++)
      {
        widths[i] = row.getCell(i).getOuterWidth();
        if (widths[i] == 0)
        {
          widths[i] = Integer.MIN_VALUE;
        }
      }
      if (mDocument.insertTableRow(position, font, insertBefore, widths, true) > 0)
      {
        mCaret.setDocumentPosition(cell.getStartOffset()+offset, Drift.BOTTOM);
        mCaret.moveRight(0,false);
        return true;
      }
      return false;
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }
  
  /** 
  * Inserts a table column before or after the cell at the current cursor position, if 
  * possible, otherwise does nothing.
  * @return <code>true</code>, if a table column was inserted
  */
  boolean insertTableColumn(boolean insertBefore)
  {
    if (!checkUpdating()) return false;
    setCheckedUpdating(false);
    try
    {
      int position = mCaret.getActivePosition();
      TableCell cell = mDocument.getTableCellAtPosition(position);
      int offset = position - cell.getStartOffset();
      FontData font =mEditor.getFontManager().getFont(mCaret.getInsertionFont());
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate(true);
      try	
      {
        Table table = cell.getTable();
        // Table width before the insert; any growth beyond it is taken back from the columns.
        int maxWidth = table.getOuterWidth();  
        if (mDocument.insertTableColumn(position, font, insertBefore, cell.getOuterWidth(), true) <= 0)
        {
          return false;
        }
        // check whether auto adjusting table size is necessary
        int overflow =  table.getOuterWidth() - maxWidth;
        if (overflow > 0)
        {
          TableHeader header = table.getHeader();
          int columnCount = header.getColumnCount();
          //reduce width by given value in order to get inside limits
          int dist = (int) Math.ceil((double)overflow / columnCount);
          
          // we always shrink columns based on the table!
          for (int i = 0; i < columnCount; i++)
          {
            // Each header column is narrowed by dist = ceil(overflow / columns). An overflow of
            // 1000 with 3 columns gives 334 each, 1002 in total.
            mDocument.setTableHeaderColumnWidth(i, table, header.getColumnWidth(i) - dist, true);
          }
          
          int rowCount = table.getRowCount();
          if (rowCount > 0)
          {
            // got add and subtract enough width to get inside limits for all cells
            // 1. step: add necessary width to existing cells that have insets set
            // 2. step: adjust widths for cells that do not have insets (just for formal correctness)
            for (int j = 0; j < rowCount; j++)
            {
              TableRow rowObj = table.getRow(j);
              // A row whose cell count differs from the header starts with a carry of (cells -
              // columns) * dist.
              int addWidth = (rowObj.getCellCount() - columnCount) * dist;
              for (int i = 0; i < rowObj.getCellCount(); i++)
              {
                TableCell cellObj = rowObj.getCell(i);
                int colWidth = cellObj.getOuterWidth() - dist;
                // A cell with zero width is not given a width. Its reduced width is carried to the
                // next cell with an explicitly set width.
                if (cellObj.getOuterWidth()==0)
                {
                  addWidth += colWidth;
                }
                else if (cellObj.isOuterWidthSet())
                {
                  colWidth += addWidth;
                  addWidth = 0;
                  mDocument.setCellWidth(i, cellObj, colWidth, true);
                }
              }
            }
          }
        }
        // The caret returns to the same offset inside the original cell.
        mCaret.setDocumentPosition(cell.getStartOffset()+offset, Drift.BOTTOM);
        mCaret.moveRight(0,false);
      }
      finally
      {
        um.endUpdate();
      }
      return true;
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }
  
  /**
   * Insert a new table at the current position.
   * @param size determines the size of the new table as a
   * <code>Point</code>
   */
  public boolean insertTable(Point size)
   	throws OperationAbortedException
  {
    if (!checkUpdating()) return false;
  		setCheckedUpdating(false);
		  try
		  {
      checkDeleteSelection(false, false, false);
		  	int pos = mCaret.getDocumentPosition();
      FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());

			ParagraphIndents indents = new ParagraphIndents();
			mCaret.getSelectionIndents(indents);
			// Available width is the section width minus the left and right indents, shared
			// equally among the columns. The remainder is dropped, so 9001 over 4 columns gives
			// 2250 each.
			int width = indents.getSectionWidth() - indents.getLeft() - indents.getRight();
			// size.getX() is the row count and size.getY() the column count.
			int cols = size.getY();
			width /= cols;
			int[] colWidths = new int[cols];
			for (int i = 0; i < cols; i++)
			{
				colWidths[i] = width;
			}	
			// The table starts at the left indent plus the left inset.
			int left = indents.getLeft()+indents.getLeftInset();
      int result;
      try 
      {
        result = mDocument.insertTable(pos, font, left, size.getX(), cols, colWidths, true);
      }
      catch (DocumentOperationException e) 
      {
        return false;
      }	
			if (result > 0)
			{
        skipToNextCell(pos);
				// fire the position change directly, bypassing any caret checks
				((AbstractCaret)mCaret).firePositionChanged(pos, pos);
			}
			return true;
    }
    finally
    {
      setCheckedUpdating(true);
    }  
	}   

  void deleteWordLeft()    
    throws OperationAbortedException
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      if (!checkDeleteSelection(true,true,false))
      {
        int position = mCaret.getActivePosition();
        Word w = mDocument.getPreviousWord(position);
        if (w != null && w.length() > 0)
        {
          int start = w.getWordStart();
          int wEndPos = w.getNextWordStart();
          // When the caret is at or before the next word start, the range ends there, which
          // includes what lies between the word and the next one.
          if (position <= wEndPos)
          {
            position = wEndPos;
          }
          else
          {
            start = w.getNextWordStart() - w.length();
          }
          if (start < 0)
          {
            start = 0;
          }
          int newPos = start;
          // Both the filter and a range check must allow deleting backwards.
          if (filter(start, position-1, position, DocumentOperation.DELETE_BACKWARDS) &&
          mDocument.isOperationAllowed(start+1, position, DocumentOperation.DELETE_BACKWARDS,null,false))
          {
            int count = position - start;						
            mDocument.beginUpdate();
            mDocument.delete(true, position - count, count,true);
            mDocument.endUpdate();
            // The caret goes with Drift.TOP to the start of the deleted range.
            mCaret.setDocumentPosition(newPos, Drift.TOP,false);
          }
          else
          {
            beep();
          }
        }
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }

  void deleteWordRight()
    throws OperationAbortedException
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      if (!checkDeleteSelection(false,true,false))
      {
        int position = mCaret.getActivePosition();
        Word w = mDocument.getNextWord(position);
        if (w!=null && w.length()>0)
        {
          int end;
          // With the caret inside the word, the range runs from its start to the next word start.
          // Before the word, it runs from the caret to the word's end.
          if (position >= w.getWordStart())
          {
            position = w.getWordStart();
            end = w.getNextWordStart();
          }
          else
          {
            end = w.getWordStart()+w.length();
          }
          // Both the filter and a range check must allow deleting.
          if (filter(position,end-1,position,DocumentOperation.DELETE) &&
            mDocument.isOperationAllowed(position,end-1,DocumentOperation.DELETE,null,false))
          {	
            int count = end - position;
            mDocument.beginUpdate();
            mDocument.delete(true,position,count,true);
            mDocument.endUpdate();
            mCaret.setDocumentPosition(position,Drift.TOP,false);
          }
          else	
          {
            beep();
          }
        }	
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }
  
  /** 
  * Delete the table row(s) containing the cell at current cursor position or all table rows of the current selection, 
  * if selection contains table cell positions.
  */
  boolean deleteTableRow()
  {
    if (!checkUpdating()) return false;
    setCheckedUpdating(false);
    try
    {
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate(true);
      int deleted = 0;
      try	
      {
        int colCount = 1;
        int rowCount = 1;
        int positions[] = new int[rowCount];
        positions[0] = mCaret.getDocumentPosition();
        if (mCaret.isSomethingSelected ())
        {
          MultiSelection selection = mCaret.getSelection();
          MultiSelectionMetadata metadata = selection.getMetadata();
          if (metadata instanceof TableSelectionMetadata)
          {
            TableSelectionMetadata tableMetadata = (TableSelectionMetadata)metadata;
            rowCount = tableMetadata.getRowCount();
            colCount = tableMetadata.getColCount();
            positions = new int[rowCount];
            int index = 0;
            // Table selections come in row order with colCount cells per row, so every colCount-th
            // selection starts a new row. 2 rows of 3 columns use selections 0 and 3.
            for (int i = 0; i < rowCount; i++)
            {
              TableRow row = mDocument.getTableRowAtPosition(selection.getSelection(index).getStart());
              positions[i] = row.getStartOffset();
              index = index + colCount;
            }
            // Set cursor to the last selected row
            mCaret.setDocumentPosition(selection.getSelection(index - colCount).getStart(), Drift.BOTTOM);
          }
        } 	
        else 
        {
          positions[0] = mCaret.getDocumentPosition();
        }
        mCaret.clearSelection();

        TableCell cell = mDocument.getTableCellAtPosition(mCaret.getDocumentPosition());
        if (cell != null)
        {
          // The caret moves down until it leaves the cell; the deleted count is then subtracted
          // from that position.
          while (cell.equals(mDocument.getTableCellAtPosition(mCaret.getDocumentPosition())))
          {
            moveDown(1, false);
          }
        }    
        int position = mCaret.getDocumentPosition();
        // delete from the last row, so the positions of the other rows stay valid
        for (int i = rowCount-1; i >=0; i--)
        {
          deleted += mDocument.deleteTableRow(positions[i], true);
        }
        mCaret.setDocumentPosition(position - deleted, Drift.BOTTOM);
      } 
      finally
      {
        um.endUpdate();
      }
      return deleted > 0;
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }


  /** 
  * Delete the table column(s) containing the cell at current cursor position or all table column of 
  * current selection, if selection contains table cell positions.
  */
  boolean deleteTableColumn() 
  {
    if (!checkUpdating()) return false;
    setCheckedUpdating(false);
    try
    {
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate(true);
      mDocument.beginUpdate();
      int deleted = 0;
      try	
      {
        int colCount = 1;
        int positions[] = new int[colCount];
        positions[0] = mCaret.getDocumentPosition();

        Table table = null;
        if (mCaret.isSomethingSelected ())
        {
          MultiSelection selection = mCaret.getSelection();
          MultiSelectionMetadata metadata = selection.getMetadata();
          if (metadata instanceof TableSelectionMetadata)
          {
            TableSelectionMetadata tableMetadata = (TableSelectionMetadata)metadata;
            colCount = tableMetadata.getColCount();
            int colStart = tableMetadata.getColStart();
            table = mDocument.getTableAtPosition(selection.getSelection(0).getStart());
            TableRow row = table.getRow(0);
            positions = new int[colCount];
            // Column start positions are taken from the cells of the first row.
            for (int i = 0; i < colCount; i++)
            {
              positions[i] = row.getCell(colStart + i).getStartOffset();
            }
            // Set cursor to the last selected column
            mCaret.setDocumentPosition(selection.getSelection(colCount - 1).getStart(), Drift.BOTTOM);
          }
          else
          {
            // Without table metadata only the column at the selection start is deleted, and widths
            // are not rebalanced.
            positions[0] = selection.getStart();
          }
        }
        else
        {
          TableCell cell = mDocument.getTableCellAtPosition(mCaret.getDocumentPosition());
          if (cell != null)
          {
            table = cell.getTable();
          }
        }
        mCaret.clearSelection();
        // Deleting from the last column keeps the earlier positions valid.
        for (int i = colCount-1; i >=0; i--)
        {
          deleted += mDocument.deleteTableColumn(positions[i], true);
        }
        // Each row whose cell widths no longer add up to the table width is evened out, and the
        // last cell takes the rounding rest.
        if (table != null)
        {
          int tableWidth = table.getOuterWidth();
          int rowCount = table.getRowCount();
          if (rowCount > 0)
          {
            for (int j = 0; j < rowCount; j++)
            {
              TableRow row = table.getRow(j);
              int rowWidth = 0;
              for (int i = 0; i < row.getCellCount(); i++)
              {
                rowWidth += row.getCell(i).getOuterWidth();
              }
              if (rowWidth != tableWidth)
              {
                // A row of 10000 in a table of 9000 with cells 4000, 3000 and 3000 gives dist 333
                // and widths 3667, 2667 and 2666, totalling 9000.
                int dist = (rowWidth - tableWidth)/row.getCellCount();
                int addWidth = 0;
                int total = 0;
                for (int i = 0; i < row.getCellCount(); i++)
                {
                  TableCell cell = row.getCell(i);
                  int colWidth = cell.getOuterWidth() - dist;
                  // Zero-width cells keep no width, and their share is carried to the next cell.
                  if (cell.getOuterWidth() == 0)
                  {
                    addWidth += colWidth;
                  }
                  else
                  {
                    colWidth += addWidth;
                    total += colWidth;
                    addWidth = 0;
                    if (i==row.getCellCount()-1)
                    {
                      colWidth += tableWidth-total;
                    }
                    mDocument.setCellWidth(i, cell, colWidth, true);
                  }
                }
              }
            }
          }
        }
        moveRight(0,false);
      } 
      finally
      {
        mDocument.endUpdate();		
        um.endUpdate();
      }
      return deleted > 0;
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }
  
  /** 
  * Delete the table containing the cell at current cursor position.
  */
  boolean deleteTable()
  {
    if (!checkUpdating()) return false;
    setCheckedUpdating(false);
    try
    {
      int deleted = 0;
      UndoManager um = mDocument.getUndoManager();
      um.beginUpdate(true);
      try	
      {
        int position = mCaret.getDocumentPosition();
        // The table start is read before deleting and becomes the caret target afterwards.
        int newposition = mDocument.getTableAtPosition(position).getStartOffset();
        deleted = mDocument.deleteTable(position, true);
        mCaret.setDocumentPosition(newposition, Drift.BOTTOM);
      }
      finally
      {
        um.endUpdate();
      }
      return deleted > 0;
    }
    finally
    {
      setCheckedUpdating(true);
    }  
  }
  
  /**
  * Attempts to cut the current selection at the caret position, if possible
  * in the current system view.
  * The selection might be expanded, if a complex selection is about to be moved
  * (like a partial table row, for example)
  * @return <code>false</code>, if the selection was not cut, 
  * otherwise <code>true</code>
  */
  abstract boolean cutSelection();	
  
  /**
  * Attempts to copy the current selection at the caret position, if possible.
  * The selection might be expanded, if a complex selection is about to be moved
  * (like a partial table row, for example)
  * @return <code>false</code>, if the selection was not copied, 
  * otherwise <code>true</code>
  */
  abstract boolean copySelection();
  
  /**
  * Attempts to paste a selection from the clipboard, if possible, 
  * optionally restoring styles for rich text from the clipboard.
  * @param option -  options for paste: should styles be merged to item, should documents be pasted as images,
  * should embedded graphics be preserved or left as placeholder in pasted content
  * @param pasteBelow - paste content below the caret position
  * @return <code>true</code> if something was pasted, <code>false</code>
  * if nothing was pasted (empty clipboard, editor read only etc.)
  */
  abstract boolean paste(PasteOption option, boolean pasteBelow) throws OperationFailedException;
  
  /**
   * Attempts to paste a selection from the given input stream, 
   * if possible.
   * @param in the input stream
   * @param format the clipboard format
   * @return <code>true</code> if something was pasted, <code>false</code>
   * if nothing was pasted (format/version is not supported, empty data source...)
   */
  abstract boolean paste(InputStream in, ClipboardFormat format, boolean isPaintableFormat);
  
  /**
  * Handles mouse button press events. 
  * Pass all four mouse modifiers bitwise inclusive OR to <code>modifiers</code> 
  * to check for control, shift, alt, and the button in one pass.
  * @param x the x position, in {@link de.dorrevia.mtext.editor.view.EditorView EditorView} device coordinates
  * @param y the y position, in {@link de.dorrevia.mtext.editor.view.EditorView EditorView} device coordinates
  * @param modifiers
  */
  void mouseDown(int x, int y,int modifiers)
  {
    // While explaining, mouse input is ignored unless the editor is in MLE mode.
    if (mEditor.isExplaining() && !mEditor.isMleMode()) return;
    if (MouseEventModifiers.isPopupTrigger(modifiers))
    {
      mEditor.showPopupMenu(x,y);
    }  
    else
    {
      EditorView v = mEditor.getEditorView();
      if (v==null) return;
      boolean setPosition = MouseEventModifiers.isLeftButton(modifiers);
      boolean selectObjects = setPosition;
      // A Ctrl-click never selects or drags objects; it is used for links and word selection.
      if (MouseEventModifiers.isCtrl(modifiers))
      {	
        selectObjects = false;	
      }	
      
      Selectable selectedObject = null;
      x = v.deviceToTwipsX(x);
      y = v.deviceToTwipsY(y);

      // Negative y after the conversion is clamped to 0.
      if(y < 0)
      {
        y = 0;
      }        
      
      // A selected object under the mouse has its drag handle repainted.
      if (!mCaret.getSelection().isEmpty())
      {
        Selection selection = mCaret.getSelection().getSelection(0);
        selectedObject = selection.getSelectedObject();
        if (selectedObject != null && !mEditor.isAnnotationEditorActive() && selectObjects)
        {
          Dragable draggedObject = selectedObject.getDragable(x, y);
          if (draggedObject != null)
          {
            draggedObject.repaint(draggedObject.getAbsLeft(), draggedObject.getAbsTop(), v.deviceToTwipsX(0), v.deviceToTwipsY(0), v.getDevice());
          }
          if (handleOpenLink(x, y, modifiers, v))
          {
            return;
          }
        }
      } 	
      // A click on the object being annotated keeps the annotation editor open; any other click
      // closes it.
      if (mEditor.isAnnotationEditorActive())
      {
        ViewPosition pos = v.viewPositionToView(x,y);
        if (pos!=null && pos.getItem()==selectedObject)
        {
          return;
        }
        mEditor.performCloseAnnotationEditor();
      }
      if (selectObjects)
      {
        ViewPosition pos = v.viewPositionToView(x,y);
        View view = getView(pos);
        if (pos!=null && view instanceof Selectable)
        {
          selectedObject = (Selectable)view;
          Dragable draggedObject = selectedObject.getDragable(x, y);	

          if (draggedObject!=null && setPosition)
          {  
            // A handle that cannot drag just selects the object. mDragAttempted then makes
            // mouseMove ignore the drag and mouseUp end it.
            if (!draggedObject.canDrag())
            {
              mCaret.setSelection(selectedObject, true);
              mDragAttempted = true;
              return;
            }
            Document document = mEditor.getDocument();
            int ofs = selectedObject.getDocumentStartOffset();
            // Dragging needs permission to modify the object; without it the click places the
            // caret instead.
            if (document.isOperationAllowed(ofs,DocumentOperation.MODIFY,null))
            {
              // Some objects are selected first, so the drag acts on the selection.
              if (selectedObject.isSelectBeforeDrag())
              {
                mCaret.setSelection(selectedObject, true);
              } 
              mDraggedObject = draggedObject;
              mDraggedObject.startDrag(x, y, v.deviceToTwipsX(0), v.deviceToTwipsY(0), v.getDevice());
              return;
            }
          }
        }
      }
      // A right click outside the current selection moves the caret; inside it, the selection
      // stays.
      if (MouseEventModifiers.isRightButton(modifiers))
      {
        DocumentPosition docPos = v.viewPositionToModel(x,y);
        ViewPosition viewPos = v.viewPositionToView(x,y);
        if (docPos!=null && (viewPos==null || viewPos.getItem()==null || viewPos.getItem()!=selectedObject))
        {
          int pos = docPos.getPosition();
          if (!mCaret.isPositionSelected(pos))
          {
            setPosition = true;
          }
        }		
      }
      // A Ctrl-click on a hyperlink follows the link instead of moving the caret.
      if (setPosition && !handleOpenLink(x,y,modifiers,v))
      {
        boolean shift = MouseEventModifiers.isShift(modifiers);
        boolean ctrl = MouseEventModifiers.isCtrl(modifiers);
        mCaret.setPosition(x,y,shift);
        // Ctrl without Shift selects the word at the click.
        if (!shift && ctrl)
        {
          selectWord();
        }	
        // Remembered so that mouseUp extends the selection to the release point.
        if (MouseEventModifiers.isLeftButton(modifiers))
        {	
          mMouseSelectionStarted = true;
        }
        newUndoLevel();
      }
    }
  }
  
  private View getView(ViewPosition pos)
  {
    if (pos == null)
    {
      return null;
    }  
    int index = pos.getIndex();
    FormattedView fv = pos.getItem();
    // An inline image at the index is returned instead of its line, with its document offset set
    // to the line start plus the index.
    if (fv.getChildCount() > index &&
      fv.getChild(index) instanceof InlineImageView)
    {
      InlineImageView iiv = (InlineImageView)fv.getChild(index);
      iiv.setDocumentOffset(fv.getDocumentStartOffset() + index);	
      return iiv;
    }  
    return fv;
  }

  private boolean handleOpenLink(int x, int y, int modifiers, EditorView v)
  {
    boolean ctrl = MouseEventModifiers.isCtrl(modifiers);
    String hyperlink = null;
    // Links are followed only with Ctrl held.
    if (ctrl)
    {
      ViewPosition viewPosition = v.viewPositionToView(x, y);
      if (viewPosition != null && viewPosition.getItem() != null)
      {
        FormattedView view = viewPosition.getItem();
        hyperlink = view.getHyperlinkAt(viewPosition.getIndex());
      } 
    }
    if (hyperlink != null)
    {
      // "#name" jumps to the bookmark name. mMoveToHyperlink keeps mouseUp from moving the caret
      // away again.
      if (hyperlink.startsWith("#"))
      {
        // go to bookmark command 
        mMoveToHyperlink = true;
        goToBookmark(hyperlink.substring(1));
      }	
      else
      {
        openWebpage(hyperlink);
      }
      // Counts as handled even when opening the link failed.
      return true;
    }
    return false; 
  }

  /** 
   * Opens an URL in the system browser, if supported.
   * @param url the url to open
   */
  private static void openWebpage(String url)
  {
    // Does nothing where the desktop or browsing is not supported.
    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    if (desktop != null)
    {
      if (desktop.isSupported(Desktop.Action.BROWSE))
      {
        try
        {
          // Double and single quotes are stripped before parsing. An invalid URI or a failed
          // launch is only printed.
          desktop.browse(new URI(url.replaceAll("\"", "").replaceAll("'","")));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }  
    }
  }
  
  private void goToBookmark(String bookmarkName)
  {
    // Scrolls only when a bookmark was found.
    if (mEditor.performSearchBookmark(bookmarkName,true)>0)
    {
      getCaret().scrollToView(true);
    }	
  }
  
  /**
  * Handles mouse button release events. 
  * @param x the x position, in {@link de.dorrevia.mtext.editor.view.EditorView EditorView} device coordinates
  * @param y the y position, in {@link de.dorrevia.mtext.editor.view.EditorView EditorView} device coordinates
  * @param modifiers
  */
  void mouseUp(int x, int y, int modifiers)
  {
    if (mEditor.isExplaining() && !mEditor.isMleMode()) return;
    // Ends the click on an object that could not be dragged, as started in mouseDown; nothing else
    // happens.
    if (mDragAttempted)
    {
      mDragAttempted = false;
      return;
    }  
    if (mDraggedObject != null)
    {
      stopDragScrolling();
      EditorView v = mEditor.getEditorView();
      x = v.deviceToTwipsX(x);
      y = v.deviceToTwipsY(y);
      // Drag scrolling stops before the final drop.
      mDraggedObject.finishDrag(x, y, v.deviceToTwipsX(0), v.deviceToTwipsY(0), v.getDevice());
      mDraggedObject = null;
    } 
    else
    {
      if (MouseEventModifiers.isPopupTrigger(modifiers))
      {
        mEditor.showPopupMenu(x,y);
      } 	
      else if (MouseEventModifiers.isLeftButton(modifiers))
      {
        // After following a bookmark link the caret stays at the bookmark.
        if (mMoveToHyperlink)
        {
          mMoveToHyperlink = false;
        } 
        else
        {	
          EditorView v = mEditor.getEditorView();
          x = v.deviceToTwipsX(x);
          y = v.deviceToTwipsY(y);
          // Extends the selection when mouseDown started one, then clears the flag.
          mCaret.setPosition(x, y, mMouseSelectionStarted);
          mCaret.verifySelection();
          mMouseSelectionStarted = false;
        }
      }
    }
  }

  /**
   * Repeats the last drag position every 125 ms, so dragging at the view edge keeps scrolling
   * while the mouse rests. It is stopped through terminate().
   */
  private static class ScrollingThread extends NamedThread
  {
    
    private final int mX;
    private final int mY;
    private EditorView mEditorView;
    private boolean mTerminated;
    private final Dragable mDraggedObject;

    ScrollingThread(int x, int y, EditorView editorView, Dragable draggedObject)
    {
      mX = x;
      mY = y;
      mEditorView = editorView;
      mDraggedObject = draggedObject;
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
      try
      {
        while (!isTerminated())
        {
          
          synchronized (this)
          {
            // terminate() interrupts this wait, and the InterruptedException then ends the loop.
            wait(125);
          }
          int x = mX;
          int y = mY;
          int xt = mEditorView.deviceToTwipsX(x);
          int yt = mEditorView.deviceToTwipsY(y);  
          // The stored device coordinates are converted again on every pass, after any scrolling
          // done by the previous pass.
          mDraggedObject.drag(xt, yt, mEditorView.deviceToTwipsX(0), mEditorView.deviceToTwipsY(0), mEditorView.getDevice()); 
          mEditorView.scrollToView(new Rectangle(Math.max(0, xt), Math.max(0, yt),
            Constants.DEFAULT_CHAR_WIDTH_TWIPS, Constants.DEFAULT_LINE_SPACING_TWIPS), false);
          }
      }
      catch (InterruptedException e)
      {
      }  	  
      // Drops the view reference when the thread ends.
      mEditorView = null;
    }	
    
    /**
     * mTerminated is read and written only under this object's lock.
     */
    boolean isTerminated()
    {
      synchronized (this)
      {
        return mTerminated;
      }
    }
    
    void terminate()
    {
      synchronized (this)
      {
        mTerminated = true;
        this.interrupt();
      }
    } 
    
  };
  
	/**
	 *	Automatic scrolling during drag of objects that support this.
	 *
	 * @param x
	 * @param y
	 * @param editorView
	 * @param draggedObject
	 */
	private void startDragScrolling(int x, int y, EditorView editorView, Dragable draggedObject)
	{
		synchronized (this)
		{
			// Any previous thread is terminated first, under the same lock.
			stopDragScrolling();
			mScrollingThread = new ScrollingThread(x, y, editorView, draggedObject);
			mScrollingThread.start();
		}	
	}
	
	/**
	 *	Stops the automatic scrolling during drag.
	 */
	private void stopDragScrolling()
	{
		synchronized (this)
		{
			if (mScrollingThread != null)
			{
				mScrollingThread.terminate();
				mScrollingThread = null;
			}
		}	
	}

	  
  /**
  * Handles mouse move events. 
  * @param x the x position, in <code>EditorView</code> device coordinates
  * @param y the y position, in <code>EditorView</code> device coordinates
  * @param modifiers
  */
  void mouseMove(int x, int y,  int modifiers)
  {
    if (mEditor.isExplaining() && !mEditor.isMleMode()) return;
    // The click on an object that could not be dragged is not turned into a drag or a selection.
    if (mDragAttempted)
    {
      return;
    }  
    EditorView v = mEditor.getEditorView();

    int xt = v.deviceToTwipsX(x);
    int yt = v.deviceToTwipsY(y);  
    
    // Scrolling stops on every move and restarts only while scrollToView still had to scroll.
    stopDragScrolling();
    if ((modifiers & MouseEventModifiers.RIGHT_BUTTON) != 0 ||
      (modifiers & MouseEventModifiers.MIDDLE_BUTTON) != 0)
    {
    }
    else if ((modifiers & MouseEventModifiers.LEFT_BUTTON) == 0)
    {
    }
    else
    {
      if (mDraggedObject != null)
      { 
        mDraggedObject.drag(xt, yt, v.deviceToTwipsX(0), v.deviceToTwipsY(0), v.getDevice()); 
       	// Restarts auto scrolling only when keeping a 144 by 144 area at the mouse visible
       	// required scrolling.
       	if (v.scrollToView(new Rectangle(Math.max(0, xt), Math.max(0, yt), 144, 144), false))
       	{	
       	  startDragScrolling(x, y, v, mDraggedObject);
       	}
      } 
      else
      {
        // Without a dragged object, moving with the button held extends the selection.
        mCaret.setPosition(xt, yt, true);
      }	
    }
  }
  
  /**
  * Handles mouse over events. 
  * @param x the x position, in {@link de.dorrevia.mtext.editor.view.EditorView EditorView} device coordinates
  * @param y the y position, in {@link de.dorrevia.mtext.editor.view.EditorView EditorView} device coordinates
  * @param modifiers
  */
  void mouseOver(int x, int y, int modifiers)
  {
    if (mDocument == null)
    {
      return;
    }  
    CursorShape newShape = mEditor.getDefaultCursorShape();
    // While the document updates or mouse input is disabled, a wait cursor is shown.
    if (!mDocument.isUpdating() && mEditor.isMouseInputEnabled())
    {
      EditorView v = mEditor.getEditorView();
      if (v==null)
      {
        return;
      }  
      x = v.deviceToTwipsX(x);
      y = v.deviceToTwipsY(y);
      ViewPosition view = v.viewPositionToView(x,y);
      if (view!=null)
      {
        FormattedView fv = view.getItem();
        // Over images, the hand cursor needs both Ctrl and a hyperlink.
        if (fv instanceof ImageView)
        {
          if (MouseEventModifiers.isCtrl(modifiers) && fv.isHyperlink())
          {
            newShape = CursorShape.HAND_CURSOR;
          }
          else
          {  
            newShape = CursorShape.DEFAULT_CURSOR;
          }  
        }
        else if (fv instanceof TableCellView)
        {
          // A table cell view may supply its own cursor; otherwise the default stays.
          CursorShape shape = ((TableCellView)fv).getCursorAt(x,y);
          if (shape!=null)
          {
            newShape = shape;
          }  
        }
        else if (MouseEventModifiers.isCtrl(modifiers) && fv instanceof LineView)
        {	
      		LineView lineView = (LineView) fv;
      		View localView = lineView.getChild(view.getIndex());
      		if (localView.isHyperlink())
      		{	
      		  newShape = CursorShape.HAND_CURSOR;
      		}  
          else
          {  
            newShape = CursorShape.DEFAULT_CURSOR;
          }  
        }
      }
    }
    else
    {
      newShape = CursorShape.WAIT_CURSOR;
    }
    mEditor.changeCursor(newShape);
  }
  
  void mouseEnter(int x, int y, int modifiers)
  {
  }
  
  void mouseLeave(int x, int y, int modifiers)
  {
  }
  
  void setDocument(Document document)
  {
    // The autocorrection listener is detached from the previous document and forgotten, so
    // getAutoCorrections registers a fresh one when needed.
    if (mDocument != null)
    {
      mDocument.getUndoManager().removeUndoListener(mAutoCorrectionsUndoListener);
    }
    mDocument = document;
    if (mDocument != null)
    {
      // The caret moves to the document start.
      mCaret.moveDocumentStart(false);
    }
    mAutoCorrectionsUndoListener = null;
  }
  
 /**
 * Performs an undo operation.
 */
   void undo()
   {
     EditorView editorView = mEditor.getEditorView();
     // Scrolling is suppressed during the undo. Afterwards the caret is scrolled into view unless
     // an interactive field has focus.
     editorView.setIgnoreScrollToView(true);
     try 
     {
       UndoManager undoManager = mDocument.getUndoManager();
       IProgress progress = null;
       // A progress wait cursor is shown only for huge undos.
       if (undoManager.isHugeUndo())
       {
         progress = new EditorProgress(mEditor, ProgressOptions.OPTIONS_WAIT_CURSOR);
         progress.start();
       }
       try 
       {
         undoManager.undo();
       } 
       finally
       {
         if (progress != null)
         {
           progress.stop();
         }
       }
     } 
     finally
     {
       editorView.setIgnoreScrollToView(false);
       String focusedInteractiveField = editorView.getFocusedInteractiveField();
       if (focusedInteractiveField == null)
       {
         mCaret.scrollToView(false);
       }
     }
   }

  void redo()
  {	
    EditorView editorView = mEditor.getEditorView();
    editorView.setIgnoreScrollToView(true);
    try 
    {
      UndoManager undoManager = mDocument.getUndoManager();
      IProgress progress = null;
      if (undoManager.isHugeRedo()) 
      {
        progress = new EditorProgress(mEditor, ProgressOptions.OPTIONS_WAIT_CURSOR);
        progress.start();
      }
      try 
      {
        undoManager.redo();
      } 
      finally
      {
        if (progress!=null)
        {
          progress.stop();
        }	
      }
    } 
    finally
    {
      editorView.setIgnoreScrollToView(false);
      String focusedInteractiveField = editorView.getFocusedInteractiveField();
      if (focusedInteractiveField == null)
      {
        mCaret.scrollToView(false);
      }
    }
  }
  
  Caret getCaret()
  {
    return mCaret;
  }
  
  /**
  * Indicates to the document to start new undo levels.
  * This group can be separated, according to implementation,
  * into smaller groups, if the undo reaches a complex 
  * modification operation (like pasting a large amount of text).
  */
  void newUndoLevel()
  {
    mDocument.getUndoManager().newUndoLevel();
  }	
  
  /**
  * Scrolls the view <code>count</code> rows.
  * If <code>count</code> is below zero, then the 
  * view is scrolled up, if >0 then the view is scrolled down.
  */
  void scroll(int count)
  {
    mEditor.getEditorView().scroll(Scrollbar.Orientation.VERTICAL,count);
  }

  /**
  * Scrolls the view <code>count</code> pages.
  */
  void scrollPage(int count)
  {
    mEditor.getEditorView().scrollPage(Scrollbar.Orientation.VERTICAL,count);
  }
	
  /**
  * Selects the word at the caret position, or the paragraph
  * if something is already selected.
  */  
  void selectWord()
  {
    if (mCaret.isSomethingSelected())
    {
      selectParagraph();
    }  
    else
    {  
      int position = mCaret.getActivePosition();
      Word w = mDocument.getNextWord(position);
      // Acts only when the caret is at or inside a word. The caret ends at the word end, with the
      // selection anchored at the word start.
      if (w!=null && w.length()>0 && w.getWordStart()<=position)
      {
        int start = w.getWordStart();
        int end = start+w.length();
        mCaret.setDocumentPosition(end,Drift.BOTTOM);
        mCaret.setSelection(start,end,true);

        updateCaretInfo(end);
      }
    }  
  }
	
  /**
  * Selects the current paragraph.
  * Selection: The end is the end paragraph mark, the start the start of the paragraph. 
  */
  void selectParagraph()
  {
    int position = mCaret.getActivePosition();
    Point para = mDocument.getParagraphAt(position);
    int end = para.getY(); 
    int start = para.getX();
    if (start>=0 && end >=0)
    {
      // A protected paragraph end is left out of the selection, and a protected start element is
      // skipped below.
      boolean endProtected = mDocument.getElementAt(end).isProtected();
      if (endProtected)
      {
        end--;
      }
      mCaret.setDocumentPosition(end,Drift.BOTTOM);
      if (endProtected)
      {
        mCaret.moveLeft(0,false);
      }  
      mCaret.setDocumentPosition(start,Drift.BOTTOM,true);
      boolean startProtected = mDocument.getElementAt(start).isProtected();
      if (startProtected)
      {
        mCaret.moveRight(0,true);
      }  		
      
      updateCaretInfo(end);			
    }	
  }
  
  /**
  * Moves the caret to the next editable position.
  * This method checks, if an editable position can be found in the
  * document, starting with the normal text of the document, followed by the area
  * within variables and hyperlinks. For model pairs, the method
  * checks, whether the model is protected and whether the model marks
  * are editable in the hierarchy 
  * @param select if <code>true</code>, the caret selection will be changed
  */
  public void moveToEditablePosition(boolean select)
  {
    // A protected document keeps the caret where it is.
    if (mDocument.isProtected())
    {
      return;
    }  
    DocumentTreeWalker walker = new DocumentTreeWalker(mDocument);
    int position = -1;		// here we are looking for the new position
    int foundPlainModelMarker = -1;
    while (walker.next()) 
    {
      Element currentChild = walker.getCurrentChild();
      // Elements are visited in document order, and the first editable one wins.
      boolean editable = currentChild.isLeaf() && !currentChild.isProtected();
      if (currentChild instanceof Paragraph)
      {
        // A paragraph is editable when its element font is not protected.
        editable = !((Paragraph)currentChild).getElementFont().isProtected() ;  	
      }
      else if (currentChild instanceof InsertionPointEnd)
      {
        editable = true;
      }  
      else if (currentChild instanceof ModelStartMark)
      {
        ModelStartMark ms = (ModelStartMark) currentChild;
        // An implicitly inserted model whose required position is LAST ends the search, unless the
        // option allows jumping to the end of a non-editable document; the caret then goes there.
        if (ms.isImplicitlyInserted() && ElementPosition.LAST.equals(ms.requiredPosition()))
        {
          if (!mEditor.internalGetOptions().isJumpToEndOfNonEditableDocument())
          {
            break;
          }  
          editable = true;
        }
        else
        {  
          // An editable model gets the caret inside only if it holds a visible leaf before its end
          // mark. Otherwise the search continues after the end mark, with the model start kept as
          // a fallback.
          editable = mDocument.isOperationAllowed(walker.getDocumentPosition(), DocumentOperation.INSERT_ELEMENT, null);
          if (editable)
          {
            // if a model is opened, search for the first element and position
            // the caret inside the model code
            position = walker.getDocumentPosition();
            editable = false;
            while (walker.next())
            {
              Element next = walker.getCurrentChild();
              if (next instanceof ModelEndMark)
              {
                break;
              }
              else if (next instanceof LeafElement)
              {
                if (next.isVisible())
                {	
                  editable = true;
                  break;
                }  
              }
            }
            if (editable)
            {
              break;
            }  
          }
        }  
      }
      else if (currentChild instanceof CommandDsc)
      {
        // For plain model content markers, the second one sends the caret just after the first. An
        // inplace marker sends it just after itself.
        String commandLine = ((CommandDsc)currentChild).toMTextString("");
        if (".DSC ===== Plain Model Content ===".equals(commandLine))
        {
          // a second plain model content marker uses the position after the first one
          if (foundPlainModelMarker >= 0)
          {
            position = foundPlainModelMarker;
            break;
          }
          foundPlainModelMarker = walker.getDocumentPosition() + 1;
        }
        else if (".DSC ===== Inplace Plain Model Content ===".equals(commandLine))
        {
          position = walker.getDocumentPosition() + 1;
          break;
        }
      }
      if (editable)
      {
        position = walker.getDocumentPosition();
        break;
      }  
    }
    // With no position found, the caret stays.
    if (position > -1)
    {
      mCaret.setDocumentPosition(position,Drift.BOTTOM,select);
      mCaret.moveRight(0,select);
    }
  }
  
  public void moveToBlankLinePosition(boolean select)
  {
    // The stored blank line position wins; without it, the first editable position is used.
    Integer position = (Integer)mDocument.getPropertyValue(DocumentProperty.BLANK_LINE_POSITION, null);
    if (position != null)
    {
      mCaret.setDocumentPosition(position.intValue(), Drift.BOTTOM, select);
      mCaret.moveRight(0,select);
    }
    else
    {
      moveToEditablePosition(select);
    }
  }
  
  /**
   * Moves the caret to the first available region for inplace MLE text input. 
   * @param select if <code>true</code>, the caret selection will be changed
   */
  void moveToMleStartPosition(boolean select)
  {
    DocumentTreeWalker walker = new DocumentTreeWalker(mDocument);
    while (walker.next()) 
    {
      Element currentChild = walker.getCurrentChild();
      if (currentChild instanceof MleMarkStart)
      {
        // Just after the first MLE start mark; the caret stays when there is none.
        int position = walker.getDocumentPosition() + 1;
        mCaret.setDocumentPosition(position, Drift.BOTTOM, select);
        mCaret.moveRight(0,select);    
        break;
      }
    }
  }

  /**	 
  * Disposes this object and sets all references its objects to null.
  */
  void dispose()
  {
    mCaret = null;
    mEditor = null;
    mDocument = null;
  }

 /**
  * Copies the passed documentelements and models to clipboard.
  * @param resources List of IResourceInfo
  * @return <code>true</code> if the copy process was successful, otherwise
  * <code>false</code>
  */
	public abstract boolean copyModelsToClipboard(IResourceInfoList resources);
	
	/**
	 * Assures that the document is not modified by the current thread
	 * 
	 * @return <code>true</code>, if the user is allowed to perform the following
	 * operation, otherwise <code>false</code>
	 */
	boolean checkUpdating()
	{
		// Nested calls pass without checking; only the outermost call refuses while the document
		// updates.
		if (!isCheckedUpdating()) return true;
		if (mDocument.isUpdating())
		{
			beep();
			return false;
		}	
		return true; 
	}
	
	boolean isCheckedUpdating()
	{
		if (mCheckedUpdating==0)
			return true;
		return false; 
	}
	
	void setCheckedUpdating(boolean checkedUpdating)
	{
		// Each end of a nested section restores the permanent status message.
		if (checkedUpdating)
    {
			mCheckedUpdating--;
      mEditor.setStatusMessage(mEditor.getPermanentStatusMessage());
    }  
		else
			mCheckedUpdating++; 
	}
  

  /**
  * @return the default properties for inserted images
  */
  protected ImagePropertyMap getDefaultImageProperties()
  {
    // A new map is built on each call, so callers may change it.
    ImagePropertyMap props = new ImagePropertyMap();
    props.setPosition(new Point(0,0));
    props.setBordered(Boolean.FALSE);
    props.setPositionRelativeX(true);
    props.setVerticalAnchor(Anchor.Vertical.RELATIVE_TOP);
    props.setWrap(ImageProperty.Wrap.BETWEEN);
    return props;
  }

  /**
   * Inserts an image from the given source URI at the cursor position.
   * The default image properties are used.
   *
   * @param imageUri - A String describing the image uri
   * @param inline - true if the image should be inserted inline, false otherwise
   */
  public void insertImage(String imageUri, boolean inline)
  {
    if (!checkUpdating())
    {
      return;
    }
    setCheckedUpdating(false);
    try
    {
      // Inline images use the caret font and carry only the URL.
      if (inline)
      {
        InlineImageProperties imageProperties = new InlineImageProperties();
        imageProperties.set(InlineImageProperties.URL, InlineImageProperties.URL.createValue(imageUri));
        FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
        mDocument.insertInlineImage(mCaret.getActivePosition(), font, imageProperties, true);
      }
      else
      {
        mDocument.insertImage(mCaret.getActivePosition(), new BitmapImageData(imageUri), getDefaultImageProperties(), true);
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
  
  /**
   * Inserts an image from the given file at the cursor position.
   * The default image properties are used.
   *
   * @param file - the file denoting the image
   * @param inline
   * @throws IOException
   * @see #modifyImage(int, String, ImagePropertyMap)
   */
  public void insertImageFile(File file, boolean inline) throws IOException
  {
    if (!checkUpdating())
    {
      return;
    }
    setCheckedUpdating(false);
    try
    {
      InputStream imageData = new FileInputStream(file);
      String imageName = file.getName();
      if(imageName.contains("\""))
      {
        imageName = imageName.replace("\"", "");
      }
      try
      {
        // The embedded image cache of the bitmap resolver is cleared before the insert.
        UI.getInstance().getBitmapResolver(mEditor == null ? null : mEditor.getMTextClient()).clearEmbededImages();
        if (inline)
        {
          FontData font = mEditor.getFontManager().getFont(mCaret.getInsertionFont());
          InlineImageProperties props = new InlineImageProperties();
          mDocument.insertEmbeddedInlineImage(mCaret.getActivePosition(), font, imageName, imageData, props, true);
        }
        else
        {
          mDocument.insertEmbeddedImage(mCaret.getActivePosition(), imageName, imageData, getDefaultImageProperties(), true);
        }
      }
      finally
      {
        // The stream is closed once the insert returns, also when it failed.
        imageData.close();
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }
  }
	  
  private boolean performAutoCorrection()
  {
  	// The space just typed is at caret - 1, and the text before it is looked up.
  	int position = mCaret.getDocumentPosition() - 1;
  	AutoCorrectionRecord.AutoCorrectionsRoot corrections = getAutoCorrections(position);
    if (corrections != null)
    {
      AutoCorrectionRecord.AutoCorrectionsNode node = mDocument.getCorrection(position, corrections);
      if (node != null && node.getReplacement() != null)
      {
        try
  			{
    			UndoManager um = mDocument.getUndoManager();
  				um.beginUpdate();
  				try
  				{
    			// Steps back over the space, deletes the replaced text, inserts the replacement
    			// and steps over the space again, all within one undo group.
    			mCaret.moveLeft(1,false);
    			deleteLeft(node.getReplaceLength());
    		  input(node.getReplacement());
    		  mCaret.moveRight(1, false);
  				}
  				finally
  				{
    		  um.endUpdate();
  				}

          // The group is recorded so the undo listener can recognise when it is undone.
          UndoRedoOperation operation = um.getLastUndoOperation();
          mCorrectionOperations.add(operation);
    		  return true;
        }
  			catch (OperationAbortedException e)
  			{
  				Debug.reportException(e.getLocalizedMessage(),e);
  				return false;
  			}
      }
    }  			
  	return false;
  }

  /**
   * Autocorrection groups that may still be undone. The stack is recreated each time corrections
   * are looked up, so only groups since the last lookup are tracked.
   */
  private Stack<UndoRedoOperation> mCorrectionOperations;
  private UndoListener mAutoCorrectionsUndoListener;
  
  private AutoCorrectionRecord.AutoCorrectionsRoot getAutoCorrections(int documentPosition)
  {
    ParagraphProperties par = mDocument.getParagraphProperties(documentPosition);
    // The paragraph locale is preferred; without paragraph properties the document locale is used.
    Locale locale = (par == null) ? mDocument.getLocale() : par.getLocale();
    
    AutoCorrectionRecord.AutoCorrectionsRoot corrections = UI.getInstance().getAutoCorrections(null, locale);
    
    if (corrections != null)
    {
      mCorrectionOperations = new Stack<UndoRedoOperation>();
      // Registered once per document; setDocument clears it.
      if (mAutoCorrectionsUndoListener == null)
      {
        mAutoCorrectionsUndoListener = new UndoListener() {
          private Stack<UndoRedoOperation> redoStack = new Stack<UndoRedoOperation>();
          public void undoneOperation(UndoRedoOperation operation)
          {
            // Undoing the latest correction moves the caret one position right, past the space,
            // and keeps the group for redo.
            if (!mCorrectionOperations.empty() && operation.equals(mCorrectionOperations.peek()))
            {
              mCorrectionOperations.pop();
              mCaret.moveRight(1, false);
              redoStack.push(operation);
            }
          }

          // Redoing that group tracks it again as undoable.
          public void redoneOperation(UndoRedoOperation operation)
          {
            if (!redoStack.empty() && operation.equals(redoStack.peek()))
            {
              mCorrectionOperations.push(redoStack.pop());
            }
          }
        };
        mDocument.getUndoManager().addUndoListener(mAutoCorrectionsUndoListener);
      }
    }
    return corrections;
  }
  
  private void performQuoteCorrection(int quoteType)
  {
    int position = mCaret.getDocumentPosition();
    AutoCorrectionRecord.AutoCorrectionsRoot corrections = getAutoCorrections(position);
    if (corrections != null)
    {
      String quote = null;
      Point par = mDocument.getParagraphAt(position);
      boolean wordStart = true;
      // Looks back from the character before the quote, skipping non-letter elements. A printable
      // character selects a closing quote; anything else, or reaching the paragraph start, selects
      // an opening one.
      for (int i = position - 2; i >= par.getX(); i--)
      {
        Element letter = mDocument.getElementAt(i);
        if (!(letter instanceof Letter))
        {
          continue;
        }
        char character = letter.getCharacter();
        if (Constants.isPrintableCharacter(character))
        {
          wordStart = false;
        }
        break;
      }
      if (wordStart)
      {
        switch (quoteType)
        {
        case SINGLE_QUOTE:
          quote = corrections.getSingleQuoteStart();
          break;
        case TYPO_QUOTE:
          quote = corrections.getTypoQuoteStart();
          break;
        default:
        }
      }
      else
      {
        switch (quoteType)
        {
        case SINGLE_QUOTE:
          quote = corrections.getSingleQuoteEnd();
          break;
        case TYPO_QUOTE:
          quote = corrections.getTypoQuoteEnd();
        break;
        default:
        }
      }
      // Without a configured quote, the typed character stays.
      if (quote != null)
      {
        try
        {
          UndoManager um = mDocument.getUndoManager();
          um.beginUpdate();
          try
          {
            // The typed quote is replaced within one undo group.
            deleteLeft(1);
            input(quote);
          }
          finally
          {
            um.endUpdate();
          }
        }
        catch (OperationAbortedException e)
        {
          Debug.reportException(e.getLocalizedMessage(),e);
        }
      }
    }  			
  }
  
  /**
   * Modifies an inline image defined by startOffset with the given InlineImageProperties.
   * 
   * @param startOffset
   * @param name
   * @param inlineImageValues - A Map of changed InlineImageProperties
   */
  public void modifyInlineImage(int startOffset, String name, InlineImageProperties inlineImageValues)
  {
    if (!checkUpdating()) return;
    setCheckedUpdating(false);
    try
    {
      if (mDocument.isOperationAllowed(startOffset, DocumentOperation.MODIFY, null))
      {
        UndoManager um = mDocument.getUndoManager(); 
        um.beginUpdate();
        mDocument.beginUpdate();
        try
        {
          // Replaced by a delete and an insert at the same offset, in one undo group and one
          // document update. The new image uses the document default font.
          mDocument.delete(true, startOffset, 1, true);
          FontData font = mDocument.getDefaultFont();
          mDocument.insertInlineImage(startOffset, font, inlineImageValues, true);          
        }
        finally
        {
          mDocument.endUpdate();
          um.endUpdate();
        }
      }
    }
    finally
    {
      setCheckedUpdating(true);
    }   
  }  
  
}
