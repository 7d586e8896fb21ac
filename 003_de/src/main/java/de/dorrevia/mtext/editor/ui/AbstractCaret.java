package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractSectionContent;
import de.dorrevia.mtext.editor.model.CaretPosition;
import de.dorrevia.mtext.editor.model.CaretPositionData;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.CommandWith;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementPosition;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.ModelMarkInfo;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.NoTableStoreMetadata;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphBox;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.TableSelectionMetadata;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.Word;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretExtension;
import de.dorrevia.mtext.editor.view.CaretListener;
import de.dorrevia.mtext.editor.view.ColorRectangle;
import de.dorrevia.mtext.editor.view.DocumentPosition;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.ParagraphView;
import de.dorrevia.mtext.editor.view.Scrollbar;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.editor.view.TableCellView;
import de.dorrevia.mtext.editor.view.TableRowView;
import de.dorrevia.mtext.editor.view.TableView;
import de.dorrevia.mtext.editor.view.View;
import de.dorrevia.mtext.editor.view.ViewPosition;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractCaret implements Caret, CaretPosition {

  private static final String EMPTY_STRING = ""; //$NON-NLS-1$
  private EditorView mView;
  private int mDocumentPosition = 0;
  private Drift mDrift = Drift.BOTTOM;
  private final MultiSelection mSelection = new MultipleSelection(this);
  private Selection mOldSelectionLimits;
  private TableCell mFixedCell;
  private int mSelectionFixed = FIXED_NONE;
  private int mHighlightStart = -1;
  private int mHighlightEnd = -1;
  private volatile ColorRectangle mPosition = null;
  boolean mVisible = false;
  boolean mShowing = false;
  Timer mTimer;
  private ArrayList mCaretListeners;
  private int mCaretX = 0;
  private CaretExtension mCaretExtension = null;

  private FontInformation mForcedInsertionFont;
  private FontInformation mCurrentFont;

  AbstractCaret(EditorView view) {
    mView = view;
    if (null == view) {
      // a caret without a view is never visible
      mVisible = false;
    }
  }

  private void moveToLine(FormattedView line, boolean forward, boolean select) {
    if (line != null) {
      int pos;
      int idx = line.getDocumentStartOffset();
      if (line.getAbsLeft() > mCaretX) {
        pos = idx;
      } else {
        if (line.getAbsRight() < mCaretX) {
          pos = line.getDocumentEndOffset();
        } else {
          int tbCenter = (line.getAbsTop() + line.getAbsBottom()) / 2;
          DocumentPosition docPos = mView.viewPositionToModel(mCaretX, tbCenter);
          pos = docPos.getPosition();
          if (pos < idx) {
            pos = idx;
          }
          if (pos > line.getDocumentEndOffset()) {
            pos = line.getDocumentEndOffset();
          }
        }
      }
      if (forward && pos <= mDocumentPosition) {
        pos = line.getDocumentEndOffset();
      } else if (!forward && pos >= mDocumentPosition) {
        pos = line.getDocumentStartOffset();
      }
      Drift drift = Drift.TOP;
      if (line.getDocumentStartOffset() == pos) {
        drift = Drift.BOTTOM;
      }
      int newPos = findVisiblePositionSafe(pos, forward, false);
      if (newPos < line.getDocumentStartOffset() || newPos > line.getDocumentEndOffset()) {
        int newPos2 = findVisiblePositionSafe(pos, !forward, false);
        if (newPos2 >= line.getDocumentStartOffset() && newPos2 <= line.getDocumentEndOffset()) {
          newPos = newPos2;
        }
      }
      setDocumentPositionInternal(newPos, drift, select, true, false, false);
    }
  }

  @Override
  public void moveUp(int count, boolean select) {
    ViewPosition position = mView.modelToView(mDocumentPosition, mDrift);
    FormattedView line = position.getItem();
    FormattedView parent = line.getParent();
    if (null == parent) {
      return;
    }
    FormattedView prev = (FormattedView) parent.getPrevSibling(line, true);
    FormattedView paragraphParent = parent.getParent();
    if (null == prev && paragraphParent != null) {
      // Avoid tables/boxes
      FormattedView prevPara = (FormattedView) paragraphParent.getPrevSibling(parent, true);
      while (prevPara instanceof ParagraphView) {
        if (prevPara.getElement().isVisible() || ((ParagraphView) prevPara).containsInsertionPointStart()) {
          prev = prevPara.getLastLeaf();
          break;
        }
        prevPara = (FormattedView) paragraphParent.getPrevSibling(prevPara, true);
      }
    }
    if (null == prev && isInTable(parent)) {
      prev = findNextTableRow(parent, false);
    }
    FormattedView para = line;
    while (null == prev) {
      para = para.getPreviousParagraph(true);
      if (para == null) {
        return;
      }
      if (para.getElement().isVisible()) {
        prev = para.getLastLeaf();
      }
    }
    moveToLine(prev, false, select);
  }

  boolean isInTable(FormattedView view) {
    while (view != null) {
      if (view instanceof TableCellView || view instanceof TableRowView || view instanceof TableView) {
        return true;
      }
      view = view.getParent();
    }
    return false;
  }

  private FormattedView findNextTableRow(FormattedView startFrom, boolean forward) {
    while (startFrom != null && !(startFrom instanceof TableCellView)) {
      startFrom = startFrom.getParent();
    }
    if (null == startFrom) {
      return null;
    }
    FormattedView row = startFrom.getParent();
    int column = row.getChildIndex(startFrom);
    FormattedView table = row.getParent();
    FormattedView nextRow = forward
        ? (FormattedView) table.getNextSameClassSibling(row, true)
        : (FormattedView) table.getPrevSameClassSibling(row, true);
    if (nextRow != null && nextRow.getChildCount() != 0) {
      // Keep the column position
      int cols = nextRow.getChildCount();
      if (column < cols) {
        startFrom = (FormattedView) nextRow.getChild(column);
      } else {
        startFrom = (FormattedView) nextRow.getChild(cols - 1);
      }
      if (startFrom.isPhantom()) {
        View sibling = nextRow.getNextSibling(startFrom, true);
        if (!(sibling instanceof FormattedView) || sibling.isPhantom()) {
          sibling = nextRow.getPrevSibling(startFrom, true);
        }
        if (sibling instanceof FormattedView && !sibling.isPhantom()) {
          startFrom = (FormattedView) sibling;
        } else {
          startFrom = nextRow;
        }
      }
      return forward ? startFrom.getFirstLeaf() : startFrom.getLastLeaf();
    }
    FormattedView par = forward ? row.getNextParagraph(true) : row.getPreviousParagraph(true);
    if (par != null) {
      return forward ? par.getFirstLeaf() : par.getLastLeaf();
    }
    return null;
  }

  @Override
  public void moveDown(int count, boolean select) {
    ViewPosition position = mView.modelToView(mDocumentPosition, mDrift);
    FormattedView item = position.getItem();
    FormattedView parent = item.getParent();
    if (null == parent) {
      return;
    }
    FormattedView next = (FormattedView) parent.getNextSibling(item, true);
    FormattedView paragraphParent = parent.getParent();
    if (null == next && paragraphParent != null) {
      // Avoid tables/boxes
      FormattedView nextPara = (FormattedView) paragraphParent.getNextSibling(parent, true);
      while (nextPara instanceof ParagraphView) {
        if (nextPara.getElement().isVisible() || ((ParagraphView) nextPara).containsInsertionPointStart()) {
          next = nextPara.getFirstLeaf();
          break;
        }
        nextPara = (FormattedView) paragraphParent.getNextSibling(nextPara, true);
      }
    }
    if (null == next && isInTable(parent)) {
      next = findNextTableRow(parent, true);
    }
    FormattedView para = item;
    while (null == next) {
      para = para.getNextParagraph(true);
      if (para == null) {
        return;
      }
      if (para.getElement().isVisible()) {
        next = para.getFirstLeaf();
      }
    }
    moveToLine(next, true, select);
  }

  @Override
  public void skipLeft(boolean select) {
    Drift drift = Drift.BOTTOM;
    int pos = getDocumentPosition();
    pos = findNextVisiblePosition(pos, false, false);
    if (pos > -1 && pos != mDocumentPosition) {
      setDocumentPosition(pos, drift, select);
    }
  }

  @Override
  public void moveLeft(int count, boolean select) {
    moveLeft(count, select, false);
  }

  public void moveLeft(int count, boolean select, boolean isUpdating) {
    Drift drift = Drift.BOTTOM;
    int pos = getDocumentPosition();
    pos = findNextVisiblePosition(pos, false, false);
    if (!isSomethingSelected() && pos != mDocumentPosition) {
      setDocumentPositionInternal(pos, drift, select, !isUpdating, !isUpdating, isUpdating);
    }
    for (int i = 0; i < count; i++) {
      pos = findVisiblePositionSafe(pos, false, true);
    }
    if (pos > -1 && (count > 0 || pos != mDocumentPosition)) {
      setDocumentPositionInternal(pos, drift, select, !isUpdating, !isUpdating, isUpdating);
    } else if (count == 0 && !isUpdating) {
      firePositionChanged(mDocumentPosition, mDocumentPosition);
    }
  }

  @Override
  public void moveRight(int count, boolean select) {
    moveRight(count, select, false);
  }

  public void moveRight(int count, boolean select, boolean isUpdating) {
    Drift drift = Drift.BOTTOM;
    int pos = getDocumentPosition();
    pos = findNextVisiblePosition(pos, true, false);
    if (!isSomethingSelected() && pos != mDocumentPosition) {
      setDocumentPositionInternal(pos, drift, select, !isUpdating, !isUpdating, isUpdating);
    }
    for (int i = 0; i < count; i++) {
      pos = findVisiblePositionSafe(pos, true, true);
    }
    if (pos > -1 && (count > 0 || pos != mDocumentPosition)) {
      setDocumentPositionInternal(pos, drift, select, !isUpdating, !isUpdating, isUpdating);
    } else if (count == 0 && !isUpdating) {
      firePositionChanged(mDocumentPosition, mDocumentPosition);
    }
  }

  int findVisiblePositionSafe(int startAt, boolean forward, boolean mustSkipVisible) {
    int pos = startAt;
    pos = findNextVisiblePosition(pos, forward, mustSkipVisible);
    if (!forward) {
      pos = findNextVisiblePosition(pos, true, false);
    }
    return pos;
  }

  int findNextVisiblePosition(int startAt, boolean forward, boolean mustSkipVisible) {
    return findNextVisiblePosition(startAt, forward, mustSkipVisible, false);
  }

  int findNextVisiblePosition(int startAt, boolean forward, boolean mustSkipVisible, boolean retrying) {
    int pos = startAt;
    ElementResult elementResult;
    if (pos == -1) {
      pos = 0;
    }
    Document document = getDocument();
    if (forward) {
      int len = getDocumentLength(document);
      if (pos > len) {
        pos = len;
      }
      ModelRange model = document.getModelAt(pos);
      if (model != null && ElementPosition.FIRST.equals(model.getRequiredPosition())) {
        pos = model.getY() + 1;
      }
      if (!mustSkipVisible) {
        elementResult = getElementAtPosition(document, pos);
        if (elementResult != null) {
          if (elementResult.isVisible()) {
            if (pos == 0) {
              return pos;
            }
            elementResult = getElementAtPosition(document, pos - 1);
            if (elementResult != null) {
              if (!elementResult.isProtectionStart() || elementResult.isVisible()) {
                return pos;
              }
              pos++;
            }
          } else if (elementResult.isProtectionStart() && !elementResult.isNeverStayBefore()) {
            return pos;
          }
        }
      }
      while (pos < len) {
        elementResult = getElementAtPosition(document, pos);
        if (elementResult != null) {
          boolean elementVisible = elementResult.isVisible();
          if (!elementResult.isNeverStayBefore() && (elementVisible || elementResult.isProtectionStart()
                  || elementResult.isAlwaysStayBefore())) {
            if (!mustSkipVisible) {
              return pos;
            }
            if (elementVisible) {
              mustSkipVisible = false;
            }
          }
        }
        pos++;
      }
    } else {
      if (pos == 0) {
        return pos;
      }
      pos = checkIsInsideSgnEnd(pos, document);
      if (!mustSkipVisible) {
        elementResult = getElementAtPosition(document, pos - 1);
        if (elementResult != null) {
          if (elementResult.isVisible() || elementResult.isSectionEnd()) {
            elementResult = getElementAtPosition(document, pos);
            if (elementResult != null && !elementResult.isNeverStayBefore()) {
              if (!elementResult.isProtectionEnd() || elementResult.isVisible()) {
                return pos;
              }
            }
          } else if (elementResult.isProtectionEnd()) {
            elementResult = getElementAtPosition(document, pos);
            if (elementResult != null && (!elementResult.isProtectionEnd() || elementResult.isVisible())) {
              return pos;
            }
          }
        }
        pos--;
        pos = checkIsInsideSgnEnd(pos, document);
      }
      while (pos > 0) {
        elementResult = getElementAtPosition(document, pos - 1);
        if (elementResult != null && (elementResult.isVisible() || elementResult.isProtectionEnd())) {
          if (!mustSkipVisible) {
            return pos;
          }
          if (elementResult.isVisible()) {
            mustSkipVisible = false;
            startAt = pos - 1;
          }
        }
        pos--;
      }
    }
    if (!retrying) {
      return findNextVisiblePosition(startAt, !forward, false, true);
    }
    // Go to start or end
    pos = forward ? getDocumentLength(document) - 1 : 0;
    if (pos < 0) {
      pos = 0;
    }
    return pos;
  }

  private int checkIsInsideSgnEnd(int pos, Document document) {
    ModelRange model = document.getModelAt(pos - 1);
    if (model != null && ElementPosition.LAST.equals(model.getRequiredPosition())) {
      pos = model.getX();
    }
    return pos;
  }

  private ElementResult getElementAtPosition(Document document, int position) {
    if (document != null) {
      AbstractDocumentPart part = document.getPartAtPosition(position);
      Element element = null;
      if (part != null) {
        element = part.getElementAt(position);
      }
      return new ElementResult(part, element);
    }
    return null;
  }

  class ElementResult {

    private AbstractDocumentPart mPart;
    private Element mElement;

    public ElementResult(AbstractDocumentPart part, Element element) {
      mPart = part;
      mElement = element;
    }

    public boolean isSectionEnd() {
      if (mElement instanceof Letter) {
        return Constants.isSectionEndChar(mElement.getCharacter());
      }
      return false;
    }

    public boolean isProtectionEnd() {
      if (mElement != null) {
        if (mElement instanceof Letter && mElement.isProtected() && ((Letter) mElement).getCharacter() == '\n') {
          Element e = AbstractCaret.this.getDocument().getElementAt(mPart.getEndOffset() - 2);
          if (e != null) {
            return e.isProtectionEnd();
          }
        }
        if (mElement instanceof InsertionPointStart) {
          return true;
        }
        return mElement.isProtectionEnd();
      }
      return false;
    }

    public boolean isProtectionStart() {
      if (mElement != null) {
        return mElement.isProtectionStart();
      }
      return false;
    }

    public AbstractDocumentPart getPart() {
      return mPart;
    }

    public Element getElement() {
      return mElement;
    }

    public boolean isVisible() {
      if (mPart != null && mPart.isVisible() && mElement != null && mElement.isVisible()) {
        return true;
      }
      return false;
    }

    public boolean isNeverStayBefore() {
      if (mElement instanceof ModelStartMark) {
        ModelStartMark model = (ModelStartMark) mElement;
        ElementPosition requiredPosition = model.requiredPosition();
        if (ElementPosition.FIRST.equals(requiredPosition)) {
          return true;
        }
        if (ElementPosition.LAST.equals(requiredPosition)) {
          return false;
        }
        if (mPart instanceof Paragraph) {
          return !mPart.isVisible();
        }
      }
      return false;
    }

    public boolean isAlwaysStayBefore() {
      if (mElement instanceof ModelStartMark) {
        ModelStartMark model = (ModelStartMark) mElement;
        ElementPosition requiredPosition = model.requiredPosition();
        if (ElementPosition.LAST.equals(requiredPosition)) {
          return true;
        }
      }
      return false;
    }

  }

  private int getDocumentLength(Document document) {
    int len = document.getLength();
    ModelMarkInfo lastModel = document.getLastModel();
    if (lastModel != null) {
      ModelStartMark modelStart = lastModel.getModelStart();
      ElementPosition kind = modelStart.requiredPosition();
      if (ElementPosition.LAST.equals(kind)) {
        len = modelStart.getDocumentOffset() + 1;
      }
    }
    return len;
  }

  @Override
  public void moveLineStart(boolean select) {
    int pos = mView.getLineStart(mDocumentPosition, mDrift, true);
    InsertionPointRange ip = getDocument().getInsertionPointAt(mDocumentPosition);
    if (ip != null && pos < ip.getX()) {
      pos = ip.getX();
    }
    pos = findVisiblePositionSafe(pos, true, false);
    if (pos > -1) {
      setDocumentPosition(pos, Drift.BOTTOM, select);
    }
  }

  @Override
  public void moveParagraphStart(boolean select) {
    Document document = getDocument();
    int pos;
    int currentPosition = mDocumentPosition;
    boolean first = true;
    while (currentPosition > 0) {
      pos = document.getParagraphAt(currentPosition).getX();
      if (pos > -1) {
        if (!first || document.containsNonBlankText(pos, mDocumentPosition, false)) {
          setDocumentPosition(pos, Drift.BOTTOM, select);
          moveRight(0, select);
          return;
        } else {
          currentPosition = pos;
          first = false;
        }
      }
      currentPosition--;
    }
  }

  @Override
  public void moveParagraphEnd(boolean select) {
    Document document = getDocument();
    int pos;
    int currentPosition = mDocumentPosition;
    int endOfCurrent = -1;
    pos = document.getParagraphAt(currentPosition).getY();
    if (pos > -1) {
      // Current paragraph ends at endOfCurrent
      currentPosition = pos;
      endOfCurrent = currentPosition;
    }
    int len = document.getLength();
    while (currentPosition < len) {
      Point p = document.getParagraphAt(currentPosition);
      pos = p.getX();
      if (pos > 0) {
        // Next paragraph start
        setDocumentPosition(pos, Drift.BOTTOM, select);
        moveRight(0, select);
        endOfCurrent = -1;
        break;
      }
      currentPosition++;
    }
    if (endOfCurrent > 0) {
      setDocumentPosition(endOfCurrent - 1, Drift.TOP, select);
      moveLeft(0, select);
    }
  }

  @Override
  public void moveLineEnd(boolean select) {
    int pos = mView.getLineEnd(mDocumentPosition, mDrift, true);
    InsertionPointRange ip = getDocument().getInsertionPointAt(mDocumentPosition);
    if (ip != null && pos > ip.getY()) {
      pos = ip.getY();
    }
    Drift drift = Drift.TOP;
    pos = findVisiblePositionSafe(pos, false, false);
    if (pos > -1) {
      setDocumentPosition(pos, drift, select);
    }
  }

  @Override
  public void moveDocumentStart(boolean select) {
    moveDocumentStart(select, false);
  }

  @Override
  public void moveDocumentEnd(boolean select) {
    moveDocumentEnd(select, false);
  }

  @Override
  public void moveDocumentStart(boolean select, boolean searchForMLE) {
    int pos = mView.getEditableBlockStart(mDocumentPosition, mDrift, searchForMLE, mCaretExtension);
    Drift drift = Drift.BOTTOM;
    pos = findVisiblePositionSafe(pos, true, false);
    if (pos > -1) {
      setDocumentPosition(pos, drift, select);
    }
  }

  @Override
  public void moveDocumentEnd(boolean select, boolean searchForMLE) {
    int pos = mView.getEditableBlockEnd(mDocumentPosition, mDrift, searchForMLE, mCaretExtension);
    Drift drift = Drift.BOTTOM;
    pos = findNextVisiblePosition(pos, false, false);
    if (pos >= (getDocument().getLength() - 1)) {
      pos--;
      pos = findVisiblePositionSafe(pos, false, false);
    }
    if (pos > -1) {
      setDocumentPosition(pos, drift, select);
    }
  }

  private boolean isWordDelimiter(char c) {
    if (c == '\u0000') {
      return true;
    }
    return Constants.isWordSeparator(c);
  }

  private char getCharAtPos(int pos) {
    Element element = getDocument().getElementAt(pos);
    char c;
    // type ident 3 denotes a letter
    if (element.getType().getIdent() == 3) {
      c = ((Letter) element).getCharacter();
    } else {
      c = '\u0000';
    }
    return c;
  }

  @Override
  public void wordLeft(int count, boolean select) {
    int pos = mDocumentPosition;
    while (count > 0) {
      count--;
      pos--;
      boolean parBreak = false;
      while (pos > 0) {
        char c = getCharAtPos(pos);
        if (c == '\n') {
          parBreak = true;
          break;
        }
        if (!isWordDelimiter(c)) {
          break;
        }
        pos--;
      }
      if (!parBreak) {
        while (pos > 0) {
          char c = getCharAtPos(pos);
          if (isWordDelimiter(c)) {
            pos++;
            break;
          }
          pos--;
        }
      }
    }
    if (pos > -1) {
      setDocumentPosition(pos, Drift.BOTTOM, select);
    }
    moveRight(0, select);
  }

  @Override
  public void wordRight(int count, boolean select) {
    int pos = mDocumentPosition;
    int len = getDocument().getLength() - 1;

    while (count > 0) {
      count--;
      boolean parBreak = false;
      char c = getCharAtPos(pos);
      if (c != '\n') {
        while (pos < len) {
          c = getCharAtPos(pos);
          if (c == '\n') {
            parBreak = true;
          }
          if (isWordDelimiter(c)) {
            break;
          }
          pos++;
        }
      } else {
        pos++;
      }
      if (!parBreak) {
        while (pos < len) {
          c = getCharAtPos(pos);
          if (c == '\n' || !isWordDelimiter(c)) {
            break;
          }
          pos++;
        }
      }
    }
    if (pos > -1) {
      setDocumentPosition(pos, Drift.BOTTOM, select);
    }
    moveRight(0, select);
  }

  @Override
  public void pageUp(int count, boolean select) {
    // find view position
    Rectangle r = mView.modelToViewPosition(mDocumentPosition, mDrift);
    if (r == null) {
      r = new Rectangle(0, 0, 0, 0);
    }
    int top = r.getTop();
    // find count pages up in model
    int page = mView.getPageSize(Scrollbar.Orientation.VERTICAL);

    DocumentPosition docPos = mView.viewPositionToModel(r.getLeft(), top - (count * page));
    int newPosition;
    if (docPos == null) {
      newPosition = 0;
    } else {
      newPosition = docPos.getPosition();
    }
    newPosition = findVisiblePositionSafe(newPosition, false, false);

    if (newPosition == mDocumentPosition) {
      moveUp(1, select);
    } else {
      // Use same X as current position
      ViewPosition p = mView.modelToView(newPosition, mDrift);
      if (p != null) {
        FormattedView item = p.getItem().getFirstLeaf();
        moveToLine(item, false, select);
      } else {
        setDocumentPositionInternal(newPosition, Drift.BOTTOM, select, true, false, false);
      }
    }
  }

  @Override
  public void pageDown(int count, boolean select) {
    // find view position
    Rectangle r = mView.modelToViewPosition(mDocumentPosition, mDrift);
    if (r == null) {
      r = new Rectangle(0, 0, 0, 0);
    }
    int top = r.getTop();
    // find count pages down in model
    int page = mView.getPageSize(Scrollbar.Orientation.VERTICAL);
    DocumentPosition docPos = mView.viewPositionToModel(r.getLeft(), top + (count * page));
    int newPosition;
    if (docPos == null) {
      newPosition = getDocument().getLength() - 1;
    } else {
      newPosition = docPos.getPosition();
    }
    newPosition = findVisiblePositionSafe(newPosition, true, false);

    if (newPosition == mDocumentPosition) {
      moveDown(1, select);
    } else {
      // Use same X as current position
      ViewPosition p = mView.modelToView(newPosition, mDrift);
      if (p != null) {
        FormattedView item = p.getItem().getLastLeaf();
        moveToLine(item, true, select);
      } else {
        setDocumentPositionInternal(newPosition, Drift.BOTTOM, select, true, false, false);
      }
    }
  }

  private void setupTimer() {
    if (mPosition != null && mTimer == null) {
      mTimer = new Timer(true);
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (isVisible()) {
            ColorRectangle position = mPosition;
            if (position != null && position.getHeight() != 0) {
              mShowing = !mShowing;
              if (!mShowing || !getDocument().isUpdating()) {
                mView.repaintCaret(position);
              }
            } else {
              internalShow();
            }
          }
          return;
        }
      }, 400, 400);
    }
  }

  @Override
  public void show() {
    if (mView != null) {
      mVisible = true;
      internalShow();
    }
  }

  private void internalShow() {
    Document document = getDocument();
    boolean show = document != null && isVisible();
    if (show) {
      if (!document.isUpdating() && !document.isLocked()) {
        if (mPosition == null || mPosition.getHeight() == 0) {
          mPosition = mView.modelToViewPosition(mDocumentPosition, mDrift);
          if (mPosition != null) {
            int min = mView.deviceToTwipsXDif(2);
            if (mPosition.getWidth() < min) {
              mPosition = new ColorRectangle(mPosition.getLeft(), mPosition.getTop(), min, mPosition.getHeight(),
                      mPosition.getColor());
            }
          }
        }
        mShowing = true;
        if (mPosition != null) {
          mView.repaintCaret(mPosition);
        }
      }
      setupTimer();
    }
  }

  @Override
  public void hide() {
    mVisible = false;
    internalHide();
  }

  private void internalHide() {
    if (mPosition != null) {
      mView.repaintCaret(mPosition);
    }
    mPosition = null;
  }

  @Override
  public void setPosition(int x, int y, boolean select) {
    DocumentPosition docPos = mView.viewPositionToModel(x, y);
    if (docPos != null) {
      int oldPosition = mDocumentPosition;
      int oldSelStart = getSelectionStart();
      int oldSelEnd = getSelectionEnd();
      int position = docPos.getPosition();
      if (select && !isSomethingSelected()) {
        if (mDocumentPosition < position) {
          moveRight(0, false, true);
        } else if (mDocumentPosition > position) {
          moveLeft(0, false, true);
        }
      }
      if (select) {
        if (isStartFixed()) {
          position = docPos.getNextPosition();
        } else if (isEndFixed()) {
          position = findNextVisiblePosition(position, true, false);
        } else {
          // Allow extend selection
          position = findNextVisiblePosition(position, true, false);
          if (position == oldPosition) {
            select = false; // Clear selection!
          }
        }
      }
      int newPosition = position;
      setDocumentPositionInternal(position, docPos.getDrift(), select, true, true, true);
      newPosition = findNextVisiblePosition(position, true, false);
      if (select && position == mSelection.getEnd()) {
        newPosition = findNextVisiblePosition(position, false, false);
      }

      if (newPosition != position) {
        moveCaret(newPosition, true, true, true);
      }
      if (oldPosition != mDocumentPosition || oldSelStart != getSelectionStart()
          || oldSelEnd != getSelectionEnd()) {
        firePositionChanged(oldPosition, mDocumentPosition);
      }
    }
  }

  @Override
  public void verifySelection() {
    // Multiple selections are left unchanged
    if (!mSelection.isMultiple()) {
      int selStart = getSelectionStart();
      int selEnd = getSelectionEnd();
      int newStart = findNextVisiblePosition(selStart, true, false);
      int newEnd = findNextVisiblePosition(selEnd, false, false);
      // adjust the end for unpaired command-with elements
      newEnd = checkCommandWithEnds(newStart, newEnd);
      if (selStart != newStart || selEnd != newEnd) {
        if (newStart == newEnd) {
          setSelection(-1, -1, true);
        } else {
          setSelection(newStart, newEnd, true);
        }
      }
    }
  }

  private int checkCommandWithEnds(int selStart, int selEnd) {
    int result = selEnd;
    Document document = getDocument();
    int commandWithsUnpaired = 0;
    ElementResult elementResult;
    for (int nextPos = selStart; nextPos < selEnd; nextPos++) {
      elementResult = getElementAtPosition(document, nextPos);
      if (elementResult.getElement() instanceof CommandWith) {
        if (((CommandWith) elementResult.getElement()).isEnd()) {
          commandWithsUnpaired--;
        } else {
          commandWithsUnpaired++;
        }
      }
    }
    if (commandWithsUnpaired > 0) {
      elementResult = getElementAtPosition(document, selEnd);
      if (elementResult.getElement() instanceof CommandWith
          && ((CommandWith) elementResult.getElement()).isEnd()) {
        result++;
      }
    }
    if (commandWithsUnpaired < 0) {
      elementResult = getElementAtPosition(document, selEnd - 1);
      if (elementResult.getElement() instanceof CommandWith
          && ((CommandWith) elementResult.getElement()).isEnd()) {
        result--;
      }
    }
    return result;
  }

  @Override
  public int getCaretPositionX() {
    return mPosition == null ? -1 : mPosition.getLeft();
  }

  @Override
  public int getCaretPositionY() {
    return mPosition == null ? -1 : mPosition.getTop();
  }

  @Override
  public int getDocumentPosition() {
    return mDocumentPosition;
  }

  @Override
  public void setCaretPosition(CaretPositionData value) {
    this.setDocumentPosition(value.getCaretPosition(), value.getDrift(), false);
    Selection[] selections = (Selection[]) value.getSelections();
    for (int i = 0; i < selections.length; i++) {
      mSelection.addSelection(selections[i]);
    }
    Object metadata = value.getSelectionMetadata();
    if (metadata instanceof TableSelectionMetadata) {
      TableSelectionMetadata tableSelection = (TableSelectionMetadata) metadata;
      Table table = getDocument().getTableAtPosition(tableSelection.getTablePosition());
      if (table != null) {
        int rowStart = tableSelection.getRowStart();
        int colStart = tableSelection.getColStart();
        selectTableArea(table, colStart, rowStart,
            colStart + tableSelection.getColCount() - 1,
            rowStart + tableSelection.getRowCount() - 1);
      }
    }
    updateSelectionFont();
  }

  private void updateSelectionFont() {
    FontInformation oldFont = mCurrentFont;
    mCurrentFont = intGetSelectionFont();
    if (!mCurrentFont.equals(oldFont)) {
      fireInsertionFontChanged(mCurrentFont);
    }
  }

  private static Selection[] EMPTY_SELECTION = new Selection[0];

  @Override
  public CaretPositionData getCaretPosition() {
    MultiSelection sel = getSelection();
    int count = sel.getSelectionCount();
    Selection[] selections;
    if (count != 0) {
      selections = new Selection[count];
      for (int i = 0; i < count; i++) {
        selections[i] = (Selection) sel.getSelection(i).clone();
      }
    } else {
      selections = EMPTY_SELECTION;
    }
    return new CaretPositionData(this.getDocumentPosition(), this.getDocumentPositionDrift(), selections,
        sel.getMetadata());
  }

  @Override
  public int getActivePosition() {
    return isSomethingSelected()
        ? mSelection.getStart()
        : mDocumentPosition;
  }

  @Override
  public int getActivePositionEnd() {
    return isSomethingSelected()
        ? mSelection.getEnd()
        : mDocumentPosition;
  }

  @Override
  public Iterator getActiveRangeIterator() {
    if (isSomethingSelected()) {
      int len = mSelection.getSelectionCount();
      ArrayList selections = new ArrayList(len);
      for (int i = 0; i < len; i++) {
        Selection sel = mSelection.getSelection(i);
        Point point = new Point(sel.getStart(), sel.getEnd());
        selections.add(point);
      }
      return selections.iterator();
    }
    Word wrd = getDocument().getWordAt(mDocumentPosition);
    if (wrd != null && wrd.getWordStart() != mDocumentPosition) {
      return Collections.singletonList(
          new Point(wrd.getWordStart(), wrd.getWordStart() + wrd.getText().length())).iterator();
    }
    return Collections.singletonList(
        new Point(mDocumentPosition, mDocumentPosition)).iterator();
  }

  public Drift getDocumentPositionDrift() {
    return mDrift;
  }

  @Override
  public int getSelectionStart() {
    return mSelection.getStart();
  }

  @Override
  public int getSelectionEnd() {
    return mSelection.getEnd();
  }

  @Override
  public boolean isSomethingSelected() {
    return !mSelection.isEmpty();
  }

  @Override
  public int getSelectionLength() {
    return mSelection.getEnd() - mSelection.getStart();
  }

  @Override
  public void setSelection(Selectable value, int start, int end, boolean discardPrevious) {
    mSelection.beginUpdate();
    try {
      storeSelectionLimits();
      if (discardPrevious) {
        clearSelectionInternal();
      }
      if (value != null) {
        mSelection.addSelection(value, start, end);
      }
    } finally {
      mSelection.endUpdate();
    }
    refreshSelection();
  }

  @Override
  public void setSelection(Selectable value, boolean discardPrevious) {
    selectSelectableInternal(value, discardPrevious);
  }

  void setSelectionInternal(Selectable value, boolean discardPrevious) {
    mSelection.beginUpdate();
    try {
      storeSelectionLimits();
      if (discardPrevious) {
        clearSelection();
      }
      if (value != null) {
        int oldPos = this.getDocumentPosition();
        int newPos = value.getDocumentStartOffset();
        this.setDocumentPosition(newPos, Drift.BOTTOM, !discardPrevious, false);
        mSelection.addSelection(value);
        this.firePositionChanged(oldPos, newPos);
      }
    } finally {
      mSelection.endUpdate();
    }
    refreshSelection();
  }

  @Override
  public void setSelection(int start, int end, boolean discardPrevious) {
    mSelection.beginUpdate();
    try {
      if (start == -1 && end == -1) {
        // Selection is cleared and fixed-state will be reset
        mSelectionFixed = FIXED_NONE;
      }
      storeSelectionLimits();
      int oldStart = getOldSelectionStart();
      int oldEnd = getOldSelectionEnd();
      int newStart = oldStart;
      int newEnd = oldEnd;
      if (start < end && start >= 0 && end <= this.getDocument().getLength()) {
        newStart = start;
        newEnd = end;
      } else {
        newStart = -1;
        newEnd = -1;
      }
      if (newStart != oldStart || newEnd != oldEnd) {
        // Only update if the selection has actually changed
        if (discardPrevious || newStart == -1) {
          clearSelectionInternal();
        }
        if (newStart != -1) {
          mSelection.addSelection(newStart, newEnd);
        }
        updateSelectionFont();
      }
    } finally {
      mSelection.endUpdate();
    }
    refreshSelection();
  }

  private Table findTableAt(int pos) {
    return getDocument().getTableAtPosition(pos);
  }

  private TableCell findCellAt(int pos) {
    return getDocument().getTableCellAtPosition(pos);
  }

  @Override
  public boolean isSelectionInsideTable() {
    for (int i = 0; i < mSelection.getSelectionCount(); i++) {
      Selection sel = mSelection.getSelection(i);
      Table t1;
      t1 = findTableAt(sel.getStart());
      Table t2 = findTableAt(sel.getEnd());
      if (t1 != null || t2 != null) {
        if (isAcrossTableBorder(sel.getStart(), sel.getEnd())) {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  boolean isAcrossTableBorder(int newStart, int newEnd) {
    Table startTable;
    startTable = findTableAt(newStart);
    Table endTable = findTableAt(newEnd);
    // True if start and end do not lie in the same table
    if (startTable == null && endTable != null || startTable != null && endTable == null
        || startTable != null && endTable != null && startTable != endTable) {
      return true;
    }
    return false;
  }

  private boolean isAcrossCellBorder(int newStart, int newEnd) {
    TableCell newStartCell = findCellAt(newStart);
    TableCell newEndCell = findCellAt(newEnd);
    if (newStartCell != newEndCell) {
      return true;
    }
    return false;
  }

  private boolean isWithinCell(int newStart, int newEnd) {
    if (getFixedCell() != null) {
      return false;
    }
    TableCell newStartCell = findCellAt(newStart);
    TableCell newEndCell = findCellAt(newEnd);
    if (newStartCell != null && newEndCell != null) {
      if (newStartCell == newEndCell) {
        return true;
      }
      return false;
    }
    return false;
  }

  private void expandSelectionToTable(int newStart, int newEnd) {
    Table startTable;
    startTable = findTableAt(newStart);
    Table endTable = findTableAt(newEnd);
    int start = newStart;
    int end = newEnd;
    // Do not allow partial table selections
    if (startTable != null) {
      start = startTable.getStartOffset();
    }
    if (endTable != null) {
      end = endTable.getEndOffset();
    }
    this.setSelection(start, end, true);
  }

  void expandSelectionToCells(int position, int newFixed) {
    mSelection.beginUpdate();
    try {
      TableCell posCell = findCellAt(position);
      TableCell fixedCell = getFixedCell();
      if (fixedCell == null) {
        fixedCell = findCellAt(newFixed);
      }
      // If the new position or the fixed position is not inside a cell,
      // leave the selection unchanged.
      if ((posCell == null) || (fixedCell == null)) {
        return;
      }
      int minX = Math.min(fixedCell.getColumn(), posCell.getColumn());
      int maxX = Math.max(fixedCell.getColumn(), posCell.getColumn());
      int minY = Math.min(fixedCell.getRow().getRowIndex(), posCell.getRow().getRowIndex());
      int maxY = Math.max(fixedCell.getRow().getRowIndex(), posCell.getRow().getRowIndex());

      clearSelectionKeepFixed();
      Table tab = fixedCell.getTable();
      selectTableArea(tab, minX, minY, maxX, maxY);
      setFixedCell(fixedCell);
    } finally {
      mSelection.endUpdate();
    }
    refreshSelection();
  }

  /**
   * Selects the given rectangle of cells in the table
   *
   * @param tab the table containing the cells to be selected
   * @param minX column of the upper-left cell
   * @param minY row of the upper-left cell
   * @param maxX column of the bottom-right cell
   * @param maxY row of the bottom-right cell
   */
  private void selectTableArea(Table tab, int minX, int minY, int maxX, int maxY) {
    for (int i = minY; i < maxY + 1; i++) {
      TableRow row;
      try {
        row = tab.getRow(i);
      } catch (IndexOutOfBoundsException e) {
        // Row is missing: reset the cached indexes and stop.
        tab.resetCachedIndexes();
        return;
      }
      int maxCell = Math.min(maxX + 1, row.getCellCount());
      for (int j = minX; j < maxCell; j++) {
        TableCell cell = row.getCell(j);
        selectSelectableInternal(getViewForCell(cell), false);
      }
    }
    TableSelectionMetadata metadata = new TableSelectionMetadata(tab, minX, minY,
        maxX - minX + 1, maxY - minY + 1);
    mSelection.setMetadata(metadata);
  }

  private void selectSelectableInternal(Selectable selectable, boolean discardPrevious) {
    if (selectable instanceof TableCellView) {
      TableCellView cellView = (TableCellView) selectable;
      Element cell = cellView.getElement();
      AbstractSectionContent content = cell.getChildCount() > 0 ? (AbstractSectionContent) cell.getChild(0) : null;
      if (content != null) {
        int minStart = content.getStartOffset();
        int maxEnd = content.getEndOffset();
        for (int i = 1; i < cell.getChildCount(); i++) {
          content = (AbstractSectionContent) cell.getChild(i);
          if (content != null) {
            int start = content.getStartOffset();
            int end = content.getEndOffset();
            if (start < minStart) {
              minStart = start;
            }
            if (end > maxEnd) {
              maxEnd = end;
            }
          }
        }
        this.setSelection(cellView, minStart, maxEnd, discardPrevious);
      } else {
        this.setSelection(cellView, cellView.getDocumentStartOffset(), cellView.getDocumentEndOffset(), discardPrevious);
      }
    } else {
      setSelectionInternal(selectable, discardPrevious);
    }
  }

  /**
   * Returns the view for a cell
   *
   * @param cell the cell whose view should be returned
   * @return the TableCellView for the cell provided
   */
  private TableCellView getViewForCell(TableCell cell) {
    // looks up the view one character before the cell end, with drift TOP
    View view = mView.modelToView(cell.getEndOffset() - 1, Drift.TOP).getItem();
    TableCellView cellView = null;
    if (view instanceof TableCellView) {
      cellView = (TableCellView) view;
    }
    return cellView;
  }

  void checkTableSelection(int pos, int newStart, int newEnd, int newFixed) {
    if (isAcrossTableBorder(newStart, newEnd)) {
      // Do not allow partial table selections
      expandSelectionToTable(newStart, newEnd);
    } else if (getFixedCell() == null && !isAcrossCellBorder(newStart, newEnd)) {
      // Allow selections within cells
      this.setSelection(newStart, newEnd, true);
    } else {
      // Select complete cells
      expandSelectionToCells(pos, newFixed);
    }
  }

  private void handleSelectionChangeRepaint(int oldStart, int oldEnd, int newStart, int newEnd) {
    // Handle repainting
    if (newEnd < oldStart || oldEnd < newStart) {
      if (oldEnd > -1) {
        mView.repaint(oldStart, oldEnd);
      }
      if (newEnd > -1) {
        mView.repaint(newStart, newEnd);
      }
    } else {
      mView.repaint(Math.min(oldStart, newStart), Math.max(oldEnd, newEnd));
    }
  }

  public void selectAll() {
    this.setSelection(0, getDocument().getLength(), true);
  }

  @Override
  public String getSelectionText() {
    if (this.isSomethingSelected()) {
      return getDocument().getAsText(mSelection.getStart(), mSelection.getEnd(),
              Constants.getSystemLineSeparator(), true);
    } else {
      return EMPTY_STRING;
    }
  }

  @Override
  public boolean getSelectionAsFormat(ClipboardFormat format, OutputStream result) throws IOException {
    Document document = getDocument();
    if (this.isSomethingSelected()) {
      MultiSelection multiSelect = getSelection();
      multiSelect = multiSelect.join();
      int count = multiSelect.getSelectionCount();
      int[] starts = new int[count];
      int[] ends = new int[count];
      for (int i = 0; i < count; i++) {
        Selection selection = multiSelect.getSelection(i);
        starts[i] = selection.getStart();
        ends[i] = selection.getEnd();
      }
      return document.getAsFormat(starts, ends, format, result, multiSelect.getMetadata());
    } else {
      int pos = this.getActivePosition();
      List<ModelRange> models = document.getModelPositions(pos, pos, true);
      if (!models.isEmpty()) {
        ModelRange p = models.get(0);
        return document.getAsFormat(new int[]{p.getX()}, new int[]{p.getX() + 1}, format, result, null);
      }
    }
    return false;
  }

  void selectionChanged(int oldStart, int oldEnd, int newStart, int newEnd) {
    if (oldStart != newStart || oldEnd != newEnd) {
      if (mCaretListeners != null && !mSelection.isUpdating()) {
        int cnt = mCaretListeners.size();
        Document document = getDocument();
        for (int i = 0; i < cnt; i++) {
          CaretListener l = (CaretListener) mCaretListeners.get(i);
          l.selectionChanged(this, document, oldStart, oldEnd, newStart, newEnd);
        }
      }
    }
  }

  private void fireInsertionFontChanged(FontInformation font) {
    if (mCaretListeners != null) {
      int cnt = mCaretListeners.size();
      Document document = getDocument();
      for (int i = 0; i < cnt; i++) {
        CaretListener l = (CaretListener) mCaretListeners.get(i);
        l.insertionFontChanged(this, document, font);
      }
    }
  }

  @Override
  public void setSelectionLength(int length) {
    if (length == 0) {
      this.setSelection(-1, -1, true);
    } else if (length > 0) {
      this.setSelection(mSelection.getStart(), mSelection.getStart() + length, true);
    } else {
      this.setSelection(mSelection.getEnd() + length, mSelection.getEnd(), true);
    }
  }

  @Override
  public boolean isPositionSelected(int position) {
    if (!(mSelection.getStart() < 0 || mSelection.getEnd() < 0)) {
      for (int i = 0; i < mSelection.getSelectionCount(); i++) {
        Selection selection = mSelection.getSelection(i);
        if (position == selection.getStart()) {
          return true;
        } else if (position > selection.getStart() && position < selection.getEnd()) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public RangeSelection getRangeSelection(int from, int to) {
    if (mSelection.getStart() < 0 || mSelection.getEnd() < 0) {
      return RangeSelection.NONE;
    }
    for (int i = 0; i < mSelection.getSelectionCount(); i++) {
      Selection sel = mSelection.getSelection(i);
      if (sel.getStart() <= from && sel.getEnd() > to) {
        return RangeSelection.FULL;
      }
      if (to >= sel.getStart() && from < sel.getEnd()) {
        return RangeSelection.PARTIAL;
      }
    }
    return RangeSelection.NONE;
  }

  @Override
  public boolean isTableCellSelected(int startOffset, int endOffset) {
    if (mSelection.isMultiple()) {
      for (int i = 0; i < mSelection.getSelectionCount(); i++) {
        Selection selection = mSelection.getSelection(i);
        if (isTableCellSelectedInternal(selection, startOffset, endOffset)) {
          return true;
        }
      }
      return false;
    } else {
      return isTableCellSelectedInternal(mSelection, startOffset, endOffset);
    }
  }

  private static boolean isTableCellSelectedInternal(Selection selection,
      int startOffset, int endOffset) {
    Selectable selObject = selection.getSelectedObject();
    int selStart;
    int selEnd;
    selStart = selection.getStart();
    selEnd = selection.getEnd();
    if (selObject != null) {
      selStart = selObject.getDocumentStartOffset();
      selEnd = selObject.getDocumentEndOffset();
    }
    if (startOffset >= selStart && endOffset <= selEnd) {
      return true;
    }
    if (endOffset > selStart && endOffset < selEnd) {
      return true;
    }
    if (startOffset > selStart && startOffset < selEnd) {
      return true;
    }
    return false;
  }

  @Override
  public void setDocumentPosition(int position, Drift drift) {
    setDocumentPosition(position, drift, false);
  }

  @Override
  public void setDocumentPosition(int position, Drift drift, boolean keepSelection) {
    setDocumentPositionInternal(position, drift, keepSelection, true, true, false);
  }

  @Override
  public void setDocumentPosition(int position, Drift drift, boolean keepSelection, boolean scrollToView) {
    setDocumentPositionInternal(position, drift, keepSelection, scrollToView, true, false);
  }

  private void setDocumentPositionInternal(int position, Drift drift, boolean keepSelection, boolean scrollToView,
      boolean resetCaret, boolean isUpdating) {
    this.internalHide();

    mDrift = drift;
    if (!mSelection.isUpdating()) {
      if (keepSelection) {
        // Calculate selection
        int mark1 = mDocumentPosition;
        int mark2 = position;
        int oldStart = mSelection.getStart();
        int oldEnd = mSelection.getEnd();
        boolean checkFixed = false;
        if (isStartFixed()) {
          if (oldStart > -1) {
            mark1 = oldStart;
          } else {
            checkFixed = true;
          }
        } else if (isEndFixed()) {
          if (oldEnd > -1) {
            mark1 = oldEnd;
          } else {
            checkFixed = true;
          }
        }
        if (isStartFixed()) {
          if (position < oldStart) {
            setEndFixed();
          }
        } else if (isEndFixed()) {
          if (position > oldEnd) {
            setStartFixed();
          }
        } else {
          checkFixed = true;
        }
        if (checkFixed) {
          if (position < mDocumentPosition) {
            setEndFixed();
          } else {
            setStartFixed();
          }
        }
        int selStart = Math.min(mark1, mark2);
        int selEnd = Math.max(mark1, mark2);
        int newFixed = selStart;
        if (isEndFixed()) {
          newFixed = selEnd;
        }
        checkTableSelection(position, selStart, selEnd, newFixed);
        selEnd = checkCommandWithEnds(selStart, selEnd);
      } else {
        this.setSelection(-1, -1, true);
      }
    }
    moveCaret(position, scrollToView, resetCaret, isUpdating);
  }

  private void moveCaret(int position, boolean scrollToView, boolean resetCaret, boolean isUpdating) {
    FontInformation oldFont = getInsertionFont();
    mForcedInsertionFont = null;
    int oldPosition = mDocumentPosition;
    mDocumentPosition = position;

    internalShow();
    if (scrollToView) {
      this.scrollToView(false);
    }
    if (!isUpdating && oldPosition != mDocumentPosition) {
      firePositionChanged(oldPosition, mDocumentPosition);
    }
    mCurrentFont = intGetSelectionFont();
    if (!mCurrentFont.equals(oldFont)) {
      fireInsertionFontChanged(mCurrentFont);
    }
    if (resetCaret) {
      resetCaret();
    }
  }

  private void resetCaret() {
    Rectangle coord = mView.modelToViewPosition(mDocumentPosition, mDrift);
    if (coord != null) {
      mCaretX = coord.getLeft();
    }
  }

  @Override
  public boolean scrollToView(boolean screenCenter) {
    boolean result = false;
    if (mPosition != null && mPosition.getHeight() > -1) {
      result = mView.scrollToView(mPosition, screenCenter);
    } else {
      Rectangle position = mView.modelToViewPosition(mDocumentPosition, mDrift);
      if (position != null && position.getHeight() > -1) {
        result = mView.scrollToView(position, screenCenter);
      }
    }
    return result;
  }

  void firePositionChanged(int oldPosition, int newPosition) {
    if (mCaretListeners != null) {
      int cnt = mCaretListeners.size();
      Document document = getDocument();
      for (int i = 0; i < cnt; i++) {
        CaretListener l = (CaretListener) mCaretListeners.get(i);
        l.positionChanged(this, document, oldPosition, newPosition);
      }
    }
  }

  @Override
  public void updatePosition(boolean firePositionChanged) {
    int cnt = mSelection.getSelectionCount();
    for (int i = cnt - 1; i >= 0; i--) {
      Selection selection = mSelection.getSelection(i);
      Selectable sel = selection.getSelectedObject();
      if (sel != null && sel.isDisposed()) {
        // Remove disposed selection from list
        mSelection.removeSelection(i);
      }
    }
    if (isVisible()) {
      this.hide();
      this.show();
      resetCaret();
    }
    if (firePositionChanged) {
      firePositionChanged(mDocumentPosition, mDocumentPosition);
    }
  }

  @Override
  public void render(Device device, int x, int y) {
    if (isVisible() && mShowing && mPosition != null) {
      device.drawCaret(x + mPosition.getLeft(), y + mPosition.getTop(), mPosition.getWidth(), mPosition.getHeight(),
          mPosition.getColor());
    }
  }

  private FontInformation intGetSelectionFont() {
    Document document = getDocument();
    if (this.isSomethingSelected()) {
      return document.getFontAt(mSelection.getStart(), mSelection.getEnd());
    }
    FontInformation result;
    Point par = document.getParagraphAt(mDocumentPosition);
    if (mDocumentPosition > 0 && mDocumentPosition != par.getX()) {
      result = document.getFontAt(mDocumentPosition - 1);
      if (result == null) {
        // Paragraph start
        result = document.getFontAt(mDocumentPosition);
      }
    } else {
      result = document.getFontAt(mDocumentPosition);
    }
    if (result == null) {
      result = new FontInformation(document.getDefaultFont());
    }
    return result;
  }

  @Override
  public ExtendedFontInformation getSelectionFont() {
    if (mCurrentFont == null) {
      mCurrentFont = intGetSelectionFont();
    }
    return new ExtendedFontInformation(mCurrentFont);
  }

  @Override
  public ExtendedFontInformation getInsertionFont() {
    if (mForcedInsertionFont != null) {
      return new ExtendedFontInformation(mForcedInsertionFont);
    }
    ExtendedFontInformation result = getSelectionFont();
    result.clearStyles(16);
    return result;
  }

  @Override
  public void setInsertionFont(FontInformation value) {
    if (value != null && !value.equals(mForcedInsertionFont)) {
      mForcedInsertionFont = new FontInformation(value);
      mForcedInsertionFont.clearStyles(16);
      fireInsertionFontChanged(mForcedInsertionFont);
    }
  }

  @Override
  public ExtendedFontInformation getBulletFont() {
    Document document = getDocument();
    ExtendedFontInformation result;
    if (this.isSomethingSelected()) {
      return document.getBulletFontAt(mSelection.getStart(), mSelection.getEnd());
    }
    Point par = document.getParagraphAt(mDocumentPosition);
    if (mDocumentPosition > 0 && mDocumentPosition != par.getX()) {
      result = document.getBulletFontAt(mDocumentPosition - 1);
      if (result == null) {
        result = document.getBulletFontAt(mDocumentPosition);
      }
    } else {
      result = document.getBulletFontAt(mDocumentPosition);
    }
    if (result == null) {
      result = new ExtendedFontInformation(document.getDefaultFont());
    }
    return result;
  }

  public ParagraphStyle getStyle() {
    Document document = getDocument();
    ParagraphStyle result = null;
    if (this.isSomethingSelected()) {
      return document.getStyleAt(mSelection.getStart(), mSelection.getEnd());
    } else {
      Point par = document.getParagraphAt(mDocumentPosition);
      if (mDocumentPosition > 0 && mDocumentPosition != par.getX()) {
        result = document.getStyleAt(mDocumentPosition - 1);
        if (result == null) {
          result = document.getStyleAt(mDocumentPosition);
        }
      } else {
        result = document.getStyleAt(mDocumentPosition);
      }
    }
    return result;
  }

  @Override
  public void addCaretListener(CaretListener listener) {
    if (mCaretListeners == null) {
      mCaretListeners = new ArrayList();
    }
    mCaretListeners.add(listener);
    if (getDocument() != null) {
      // Just in case a caret listener gets registered after a document has
      // already opened, they will still get note that the position has changed
      firePositionChanged(mDocumentPosition, mDocumentPosition);
      fireInsertionFontChanged(getInsertionFont());
    }
  }

  @Override
  public void removeCaretListener(CaretListener listener) {
    if (mCaretListeners != null) {
      mCaretListeners.remove(listener);
      if (mCaretListeners.size() == 0) {
        mCaretListeners = null;
      }
    }
  }

  @Override
  public ParagraphProperties getActiveProperties() {
    int activePosition = getActivePosition();
    Document document = getDocument();
    ParagraphProperties result = document.getParagraphProperties(activePosition);
    while (result == null && activePosition > 0) {
      activePosition--;
      result = document.getParagraphProperties(activePosition);
    }
    while (result == null && activePosition + 1 < document.getLength()) {
      activePosition++;
      result = document.getParagraphProperties(activePosition);
    }
    return result;
  }

  @Override
  public ParagraphProperties getSelectionProperties() {
    if (isSomethingSelected()) {
      return getDocument().getCommonParagraphProperties(mSelection.getStart(), mSelection.getEnd() - 1);
    }
    return getDocument().getParagraphProperties(mDocumentPosition, mDocumentPosition);
  }

  @Override
  public ParagraphAlign getAlignment() {
    ParagraphAlign result;
    if (isSomethingSelected()) {
      result = getDocument().getAlignmentAt(mSelection.getStart(), mSelection.getEnd(), true);
    } else {
      result = getDocument().getAlignmentAt(mDocumentPosition, mDocumentPosition);
    }
    return result;
  }

  @Override
  public void setSelectionAlignment(final ParagraphAlign align) {
    final Document document = getDocument();
    UndoManager um = document.getUndoManager();
    um.beginUpdate();
    try {
      new SelectionVisitor() {
        @Override
        void visit(int start, int end) {
          int ins = document.prepareParagraphPropertiesChange(start, end, true);
          document.setAlignment(start + ins, end + ins, align, true);
        }
      }.apply();
    } finally {
      um.endUpdate();
    }
  }

  @Override
  public void setSelectionStyle(final ParagraphStyle paragraphStyle) {
    final Document document = getDocument();
    final StyleDisplayInfo info = document.getStyleDisplayInfo(paragraphStyle.getName());
    boolean inline = info != null && info.isInline();
    boolean selection = this.isSomethingSelected();
    if (selection || !inline) {
      UndoManager um = document.getUndoManager();
      um.beginUpdate();
      try {
        new SelectionVisitor() {
          @Override
          void visit(int start, int end) {
            int ins = document.prepareParagraphPropertiesChange(start, end, true);
            document.setStyleAt(start + ins, end + ins, paragraphStyle, true, info, null, true);
          }
        }.apply();
      } finally {
        um.endUpdate();
      }
    }
    if (info != null) {
      if (!this.isSomethingSelected()) {
        ParagraphPropertiesMap properties = paragraphStyle.getProperties(true);
        ExtendedFontInformation font = null;
        if (info.isApplyFont() && properties.getDefaultFont() != null) {
          font = new ExtendedFontInformation(properties.getDefaultFont());
        }
        if (info.isApplyColor()) {
          Color color = properties.getDefaultColor();
          if (font == null) {
            font = getInsertionFont();
          }
          if (color != null) {
            font.setColor(color);
          }
          Color bgColor = properties.getBackgroundColor();
          if (bgColor != null) {
            font.setBackgroundColor(bgColor);
          }
        }
        if (font != null) {
          this.setInsertionFont(font);
        }
      } else if (info.isApplyFont() || info.isApplyColor()) {
        updateSelectionFont();
      }
    }
  }

  public abstract class SelectionVisitor {

    public void apply() {
      apply(mDocumentPosition, mDocumentPosition);
    }

    public void apply(int simpleSelectionStart, int simpleSelectionEnd) {
      if (AbstractCaret.this.isSomethingSelected()) {
        for (int i = 0; i < mSelection.getSelectionCount(); i++) {
          int start = mSelection.getSelection(i).getStart();
          int end = mSelection.getSelection(i).getEnd();
          visit(start, end);
        }
      } else {
        visit(simpleSelectionStart, simpleSelectionEnd);
      }
    }

    abstract void visit(int start, int end);
  }

  @Override
  public void getSelectionIndents(ParagraphIndents indents) {
    final int column = mView.getColumnAt(getActivePosition());
    if (this.isSomethingSelected()) {
      getDocument().getIndentsAt(mSelection.getStart(), mSelection.getEnd(), column, indents);
    } else {
      getDocument().getIndentsAt(mDocumentPosition, mDocumentPosition, column, indents);
    }
    indents.setPagePosLeft(mView.getPagePosLeft(mDocumentPosition));
  }

  @Override
  public ParagraphStyle getSelectionStyle() {
    ParagraphStyle first;
    if (this.isSomethingSelected()) {
      first = getDocument().getStyleAt(mSelection.getStart(), mSelection.getEnd());
    } else {
      first = getDocument().getStyleAt(mDocumentPosition);
    }

    return first;
  }

  @Override
  public void setSelectionIndents(final ParagraphIndents indents) {
    final Document document = getDocument();
    UndoManager um = document.getUndoManager();
    um.beginUpdate();
    try {
      new SelectionVisitor() {
        @Override
        void visit(int start, int end) {
          int ins = document.prepareParagraphPropertiesChange(start, end, true);
          document.setIndentAt(start + ins, end + ins, indents, true);
        }
      }.apply();
    } finally {
      um.endUpdate();
    }
  }

  @Override
  public void setSelectionBox(final ParagraphBox box) {
    new SelectionVisitor() {
      @Override
      void visit(int start, int end) {
        getDocument().setBox(start, end, box, true);
      }
    }.apply();
  }

  Document getDocument() {
    return mView == null ? null : mView.getDocument();
  }

  @Override
  public void setSelectionParagraphProperties(final ParagraphPropertiesMap setProperties) {
    final Document document = getDocument();
    UndoManager um = document.getUndoManager();
    um.beginUpdate();
    try {
      new SelectionVisitor() {
        @Override
        void visit(int start, int end) {
          int ins = document.prepareParagraphPropertiesChange(start, end, true);
          start += ins;
          end += ins;
          document.setParagraphProperties(start, end, setProperties.toHashMap(), true);
        }
      }.apply();
    } finally {
      um.endUpdate();
    }
  }

  @Override
  public boolean isPositionHighlighted(int position) {
    if (mHighlightStart < 0 || mHighlightEnd < 0) {
      return false;
    }
    if (position >= mHighlightStart && position < mHighlightEnd) {
      return true;
    }
    return false;
  }

  @Override
  public Caret.RangeSelection getRangeHighlighted(int from, int to) {
    if (mHighlightStart < 0 || mHighlightEnd < 0) {
      return Caret.RangeSelection.NONE;
    }
    if (mHighlightStart <= from && mHighlightEnd > to) {
      return Caret.RangeSelection.FULL;
    }
    if (to >= mHighlightStart && from < mHighlightEnd) {
      return Caret.RangeSelection.PARTIAL;
    }
    return Caret.RangeSelection.NONE;
  }

  @Override
  public void setHighlightRange(int from, int to) {
    if (mHighlightStart != from || mHighlightEnd != to) {
      int oldStart = mHighlightStart;
      int oldEnd = mHighlightEnd;
      mHighlightStart = from;
      mHighlightEnd = to;
      handleSelectionChangeRepaint(oldStart, oldEnd, from, to);
    }
  }

  @Override
  public Selection removeLastSelection() {
    if (isSomethingSelected()) {
      int oldStart = mSelection.getStart();
      int oldEnd = mSelection.getEnd();
      Selection sel = mSelection.removeSelection(mSelection.getSelectionCount() - 1);
      setFixedCell(null);
      int newStart = mSelection.getStart();
      int newEnd = mSelection.getEnd();
      selectionChanged(oldStart, oldEnd, newStart, newEnd);
      handleSelectionChangeRepaint(oldStart, oldEnd, newStart, newEnd);
      return sel;
    } else {
      return new SimpleSelection(getActivePosition(), getActivePositionEnd());
    }
  }

  @Override
  public MultiSelection getSelection() {
    return mSelection;
  }

  @Override
  public boolean isVisible() {
    if (mVisible && mSelection.getSelectedObject() == null) {
      return true;
    } else {
      return false;
    }
  }

  void dispose() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  public static final int FIXED_NONE = 0;
  public static final int FIXED_START = 1;
  public static final int FIXED_END = 2;

  private boolean isStartFixed() {
    if (this.mSelectionFixed == FIXED_START) {
      return true;
    }
    return false;
  }

  private boolean isEndFixed() {
    if (this.mSelectionFixed == FIXED_END) {
      return true;
    }
    return false;
  }

  private void setStartFixed() {
    mSelectionFixed = FIXED_START;
  }

  private void setEndFixed() {
    mSelectionFixed = FIXED_END;
  }

  public void storeSelectionLimits() {
    mOldSelectionLimits = new SimpleSelection(mSelection.getStart(), mSelection.getEnd());
  }

  void refreshSelection() {
    // Handle Repainting - notify the caret listeners, we might have selected a table
    int oldStart = mOldSelectionLimits.getStart();
    int oldEnd = mOldSelectionLimits.getEnd();
    int newStart = mSelection.getStart();
    int newEnd = mSelection.getEnd();

    selectionChanged(oldStart, oldEnd, newStart, newEnd);
    handleSelectionChangeRepaint(oldStart, oldEnd, newStart, newEnd);

    if (isWithinCell(newStart, newEnd)) {
      NoTableStoreMetadata meta = new NoTableStoreMetadata();
      mSelection.setMetadata(meta);
    }
  }

  public int getOldSelectionStart() {
    return mOldSelectionLimits.getStart();
  }

  public int getOldSelectionEnd() {
    return mOldSelectionLimits.getEnd();
  }

  @Override
  public void clearSelection() {
    storeSelectionLimits();
    clearSelectionInternal();
    refreshSelection();
  }

  private void clearSelectionInternal() {
    mSelection.clearSelection();
    setFixedCell(null);
  }

  void clearSelectionKeepFixed() {
    storeSelectionLimits();
    mSelection.clearSelection();
    refreshSelection();
  }

  public void setFixedCell(TableCell fixed) {
    mFixedCell = fixed;
  }

  public TableCell getFixedCell() {
    // If this cell has been removed from the Model, then its getParent() will return null , in this case, mFixedCell is no longer valid
    if ((mFixedCell != null) && (mFixedCell.getParent() == null)) {
      mFixedCell = null;
    }
    return (mFixedCell);
  }

  @Override
  public boolean isFixedCellSet() {
    if (mFixedCell != null) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isSelectionContainsModels() {
    if (mSelection.isEmpty()) {
      return false;
    }
    Document document = getDocument();
    for (int i = 0; i < mSelection.getSelectionCount(); i++) {
      Selection selection = mSelection.getSelection(i);
      if (document.containsModels(selection.getStart(), selection.getEnd())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isOperationAllowed(DocumentOperation operation, Object parameter) {
    if (mSelection.isEmpty()) {
      return getDocument().isOperationAllowed(this.getActivePosition(), operation, parameter);
    }
    int cnt = mSelection.getSelectionCount();
    for (int i = 0; i < cnt; i++) {
      Selection selection = mSelection.getSelection(i);
      if (!getDocument().isOperationAllowed(selection.getStart(), selection.getEnd(), operation, parameter)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void setCaretExtension(CaretExtension extension) {
    mCaretExtension = extension;
  }

  @Override
  public void fireDocumentOpened() {
    if (getDocument() != null) {
      // Just in case a caret listener gets registered after a document has
      // already opened, they will still get note that the position has changed
      firePositionChanged(mDocumentPosition, mDocumentPosition);
      fireInsertionFontChanged(getInsertionFont());
    }
  }

  EditorView getView() {
    return mView;
  }
}
