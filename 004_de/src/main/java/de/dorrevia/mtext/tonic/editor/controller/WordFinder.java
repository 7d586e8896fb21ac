package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.utils.shared.CharacterMatcher;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanTextView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.List;

/**
 * Finds the word around a caret position. It continues across adjacent content views and line ends
 * as long as they stay inside the given paragraphs. Each call overwrites the matcher, the
 * paragraph list and the digit range held in fields, so one instance must not serve overlapping
 * calls.
 */
public class WordFinder {

  /**
   * When set, any view that is not a SpanTextView ends the search or makes it return null.
   */
  private final boolean mTextOnly;

  // bei mehrstufiger Selektion auf umschliessenden ContentView die Absätze mit berücksichtigen!
  private List<ParView> mParViews;

  private CharacterMatcher mMatcher;

  private DigitPosition mNumberStart;

  private DigitPosition mNumberEnd;

  private DigitPosition mNextNumberStart;

  private boolean mDigitSeen;

  private boolean mNonDigitSeen;

  public WordFinder() {
    this(false);
  }

  public WordFinder(boolean textOnly) {
    mTextOnly = textOnly;
  }

  private void reset() {
    mNumberStart = null;
    mNumberEnd = null;
    mNextNumberStart = null;
  }

  public ViewTextSelection getWordAt(ViewTreePosition position, List<ParView> parViews) {
    return getWordAt(position, parViews, null);
  }

  /**
   * Returns null when the position does not resolve to a content view, when a focus-keeping view
   * is hit at offset 0 or has no plain neighbour, or in text-only mode on a non-text view. Without
   * a matcher, one is derived from the character at the offset.
   */
  public ViewTextSelection getWordAt(ViewTreePosition position, List<ParView> parViews, CharacterMatcher matcher) {
    ContentView current = resolvePosition(position, parViews);
    if (current != null) {
      if (current.maintainsFocus()) {
        // inLinkContainer-Elemente auslassen: IDs und Link-Objekte
        current = skipInlineField(current, position.getOffset());
        if (current == null) {
          // kein weiterer ContentView in derselben Zeile gefunden
          return null;
        }

        position = new ViewTreePosition(current);
      }
      if (mTextOnly && !(current instanceof SpanTextView)) {
        return null;
      }
      // The digit range is built up over both scans and read by checkNumberSelection, so it must
      // be cleared before each search.
      reset();
      // MIN_VALUE and MAX_VALUE are taken as the start and the end of the view.
      int offset = position.getOffset();
      if (offset == Integer.MIN_VALUE)
        offset = 0;
      if (offset == Integer.MAX_VALUE)
        offset = current.length(true);
      mParViews = parViews;
      // The matcher is chosen from the character under the caret, so the selection covers the
      // characters this matcher accepts around it.
      mMatcher = matcher == null ? CharacterMatcher.getMatcher(getCurrentCharacter(current, offset)) : matcher;
      ViewTextSelection selection = findWordAt(current, offset);
      return checkNumberSelection(selection, new ViewTreePosition(current, offset));
    }
    return null;
  }

  private ContentView resolvePosition(ViewTreePosition position, List<ParView> pars) {
    if (position == null || pars == null || pars.isEmpty())
      return null;
    ParentedView view = position.resolve(pars.get(0));
    if (view instanceof ContentView) {
      return (ContentView) view;
    }
    return null;
  }

  /**
   * At offset 0 the inline field itself is meant, so null is returned and nothing is selected.
   * Otherwise the next view of the same line is used, but only if it does not keep focus itself.
   */
  private ContentView skipInlineField(ContentView view, int offset) {
    if (offset == 0) {
      // wenn man vor einem Link-Container steht, wird ID oder Link-Objekt ausgewählt.
      return null;
    } else {
      view = ViewFinder.findNextView(ViewFinder.getParentLineView(view), view, true, false, false);
      if (view != null && !view.maintainsFocus()) {
        return view;
      }
      return null;
    }
  }

  private ViewTextSelection findWordAt(ContentView view, int offset) {
    if (mMatcher == null)
      return null;
    ViewTreePosition start = getWordPart(view, offset, false);
    if (start == null)
      return null;
    ContentView startView = start.resolveContentView(view);
    // && binds tighter than ||. A start behind the offset in the same view means the character at
    // the offset did not match, so there is no word.
    if (startView == view && start.getOffset() > offset || start.getOffset() == 1 && startView == getNextContentView(view, true))
      return null;

    ViewTreePosition end = getWordPart(view, offset, true);
    if (end == null)
      return null;

    if (startView.length(true) == 0 && start.getOffset() == 0) {
      // bei leerem ContentView und Offset 0 am Anfang ist start-Offset immer 0, da Empty-View
      // ein Zeichen ist und nicht 0 bis 1
      ContentView endView = end.resolveContentView(view);
      ParView parentParViewStart = ViewFinder.getParentView(startView, ParView.class);
      ParView parentParViewEnd = ViewFinder.getParentView(endView, ParView.class);
      // Only when the empty view is the only child of its paragraph does the selection collapse to
      // offset 0 at both ends.
      if (parentParViewStart.equals(parentParViewEnd) && parentParViewStart.getChildCount() == 1) {
        start = new ViewTreePosition(startView, 0);
        end = new ViewTreePosition(endView, 0);
      }
      // sonst Selektion bis zum nächsten View, ansonsten würden Klick auf Buchstaben immer zu
      // leerem Content-View führen, weshalb Selektion nicht mehr funktionieren würde!
    } else {
      // wenn der durch start definierte Anfangs-ContentView (schon in getWordPart nach links)
      // wegen left first view gestoppt hat, muss er umgesprungen werden, da man nicht am Ende
      // eines ContentViews (nur am Anfang) stehen kann und der selektierte Teil sonst nachher
      // nicht mehr korrekt wäre bzw. die Selektion "defekt" wäre.
      if (startView.length(true) == start.getOffset()) {
        // wenn der aktuelle ContentView leer ist, geht man nach links/rechts weiter, ausser das
        // entsprechende Dokumentende wurde schon erreicht
        do {
          startView = getNextContentView(startView, true);
          if (startView == null)
            return null;
          // wenn man ganz links angekommen ist, geht man zum Anfang des Wortes - falls man immer
          // wieder nach links geht, würde man zum Offset 0 des einzigen Contentviews der Zeile
          // kommen und wäre schon ausserhalb des Wortes
          start = new ViewTreePosition(startView, 0);
        } while (startView.isEmpty());
      }
      // muss ebenfalls zum Anfang eines ContentViews springen, wenn Wortgrenze gefunden wurde, da
      // es kein Ende eines ContentViews, sondern nur Anfang geben kann.
      // getWordPart darf nicht erst einen Character nach links gehen und dann links zu left first
      // springen (wie bei start), da dies nicht korrekt wäre, wenn z.B. der Text in einem Node so
      // gerendert wird "left: bl" - "right: hah" da "bla" dann nicht zusammenhängend wäre
      if (end.getOffset() == 0) {
        ContentView endView = end.resolveContentView(view);
        // wenn end-Offset == 0 und der, durch end beschriebene, End-ContentView leer ist, geht man
        // zum nächsten ContentView
        do {
          endView = getNextContentView(endView, false);
          if (endView == null)
            return null;
        } while (endView.isEmpty());
        // The end then sits at the full length of the preceding non-empty view.
        end = new ViewTreePosition(endView, endView.length(true));
      }
    }

    return new ViewTextSelection(start, end, true);
  }

  /**
   * Returns the character at the offset. Past the end of the view's text it takes the first
   * character of the following views. If none is left in the paragraphs, it takes the character
   * before the offset. Example: text "ab" at offset 2 with no following view yields 'b'. Returns
   * null when the preceding views are empty as well.
   */
  private Character getCurrentCharacter(ContentView view, int offset) {
    String text = view.getValue(true);
    ContentView current = view;
    int currentOffset = offset;
    while (text.length() <= currentOffset) {
      currentOffset = 0;
      current = getNextContentView(current, true);
      if (!isInCurrentPar(current)) {
        text = null;
        break;
      }
      text = current.getValue(true);
    }
    if (text == null) {
      text = view.getValue(true);
      current = view;
      while (text.length() <= 0) {
        current = getNextContentView(current, false);
        if (!isInCurrentPar(current)) {
          return null;
        }
        text = current.getValue(true);
        offset = text.length();
      }
      currentOffset = offset - 1;
    }
    return text.charAt(currentOffset);
  }

  /**
   * The search never leaves the paragraphs passed to getWordAt.
   */
  private boolean isInCurrentPar(ContentView view) {
    return mParViews.contains(ViewFinder.getParentView(view, ParView.class));
  }

  /**
   * Returns the word boundary in one direction. When the scan reaches the edge of a view it goes
   * on in the next view, or in the previous view at its last character. Returns null when the view
   * to scan lies outside the paragraphs.
   */
  private ViewTreePosition getWordPart(ContentView startView, int offset, boolean right) {
    ContentView view = startView;
    mDigitSeen = false;
    mNonDigitSeen = false;
    while (isInCurrentPar(view)) {
      ViewTreePosition position = getWordPartIn(view, offset, right);
      view = position.resolveContentView(view);
      boolean notFullyVisited = right && position.getOffset() < view.length(true) || !right
          && position.getOffset() > 0;
      if (notFullyVisited)
        return position;
      // wenn Wort bis zum Ende/Anfang nicht beendet wurde, geht man zur nächsten Zeile
      view = getNextContentView(view, right);
      if (view == null)
        return position;
      offset = right ? 0 : view.length(true) - 1;
    }
    return null;
  }

  /**
   * Scans from the offset while characters match or are formatter symbols. Rightwards it returns
   * the first non-matching index, leftwards the index after it. Example: in "foo bar" from offset
   * 5, left gives 4 and right gives 7, covering "bar".
   */
  private ViewTreePosition getWordPartIn(ContentView view, int offset, boolean right) {
    String text = view.getValue(true);
    // Leftwards the limit is -1 so that index 0 is still checked.
    int limit = right ? text.length() : -1;
    if (offset == text.length()) {
      // sobald man am Ende ist, geht man zum nächsten View und beginnt dort, ansonsten ist man
      // sonst in einer Leerzeile gefangen - problematisch, wenn zwei Buchstaben einen leeren View
      // umschliessen, zB "a*b" oder wenn Leerzeilen dazwischen sind, zB "a*b" + Leerzeile(n) +
      // "d*a" (* ist Offset)
      // Führt mehrstufig bis in die nächste Zeile
      ContentView next = view;
      do {
        next = getNextContentView(next, true);
        if (next == null) {
          // offset ist schon am Ende, also wieder einen Schritt zurück
          if (offset > 0)
            offset--;
        } else if (next.getValue(true).isEmpty()) {
          continue;
        }
        break;
      } while (true);
      if (next != null) {
        // wurde neuer View gefunden, dort ganz links (rechts) beginnen, ansonsten bleibt man
        // wieder in der Leerzeile gefangen.
        return getWordPartIn(next, 0, right);
      }
    }
    if (text.isEmpty()) {
      return new ViewTreePosition(view);
    }
    for (; offset != limit && offset >= 0; offset = (right ? offset + 1 : offset - 1)) {
      char toCheck = text.charAt(offset);
      if (mMatcher.matches(toCheck) || Utils.isNonWhitespaceFormatterSymbol(toCheck)) {
        if (Utils.isASCIIDigit(toCheck)) {
          // Digits are recorded while passing them, so checkNumberSelection can narrow the
          // selection to the number.
          setDigitPosition(view, offset, right);
        } else if (!Utils.isNonWhitespaceFormatterSymbol(toCheck)) {
          mNonDigitSeen = true;
        }
        continue;
      }
      break;
    }
    return new ViewTreePosition(view, (right ? offset : offset + 1));
  }

  /**
   * Returns the adjacent content view in the given direction. It returns null at a forced line
   * break, a note reference, an inline object, a non-neighbouring view or the end of the paragraph
   * list. It also returns null in text-only mode on a non-text view. Hyphen and formatter-based
   * views are skipped over.
   */
  private ContentView getNextContentView(ContentView view, boolean next) {
    if (next && !shouldVisitNext(view))
      return null;
    ParView root = ViewFinder.getParentView(view, ParView.class);
    do {
      ContentView nextView = ViewFinder.findNextView(root, view, next);
      if (nextView == null) {
        // With no further view in this paragraph, the search moves to the neighbouring paragraph
        // in list order.
        int index = mParViews.indexOf(root);
        index = next ? index + 1 : index - 1;
        if (index < 0 || index >= mParViews.size()) {
          return null;
        }
        root = mParViews.get(index);
        view = next ? ViewFinder.findFirstView(root, ContentView.class) : ViewFinder.findLastView(
            root, ContentView.class);
        if (view instanceof InlineObjectView || view instanceof NoteInlineCommand.NoteRefView) {
          return null;
        }
      } else {
        if (view.getParent() == nextView.getParent()) {
          if (!ParentedView.neighbours(view, nextView) || nextView instanceof NoteInlineCommand.NoteRefView) {
            return null;
          }
        } else if (nextView instanceof InlineObjectView
            || !ViewFinder.nextLineNeighbours(view, nextView, next)
            || nextView instanceof NoteInlineCommand.NoteRefView) {
          return null;
        }
        if (next) {
          if (nextView.length(true) == 0) {
            if (!shouldVisitNext(nextView))
              return null;
          }
        } else if (!shouldVisitNext(nextView)) {
          return null;
        }
        view = nextView;
      }
    } while (view != null && (view.isHyphenView() || view.isFormatterBasedContent()));
    if (mTextOnly && !(view instanceof SpanTextView))
      return null;
    return view;
  }

  /**
   * A view that is not the last child may be followed unless it is a note reference. A last child
   * may be followed only when it does not end in a forced line break.
   */
  private boolean shouldVisitNext(ContentView view) {
    if (view.isLastChild()) {
      return !view.isForcedLineBreak();
    } else {
      if (view instanceof NoteInlineCommand.NoteRefView)
        return false;
      return true;
    }
  }

  /**
   * The first digit sets both ends. After that, leftward scans move the start and rightward scans
   * move the end. Digits after a non-digit that follows the group in the same scan are ignored.
   */
  private void setDigitPosition(ContentView view, int offset, boolean right) {
    if (mDigitSeen && mNonDigitSeen) {
      return;
    }
    if (!mDigitSeen && mNonDigitSeen && right && mNumberStart != null) {
      // group right of the caret while another group lies left of it
      mNextNumberStart = new DigitPosition(view, offset);
      mDigitSeen = true;
      return;
    }
    mDigitSeen = true;
    mNonDigitSeen = false;
    if (mNumberStart == null) {
      mNumberStart = new DigitPosition(view, offset);
      mNumberEnd = mNumberStart;
    } else {
      if (right) {
        mNumberEnd = new DigitPosition(view, offset);
      } else {
        mNumberStart = new DigitPosition(view, offset);
      }
    }
  }

  /**
   * Narrows a word containing digits to the part under the caret. For "ab12cd", a caret at 0 gives
   * "ab", at 3 gives "12" and at 5 gives "cd". The selection is unchanged when no digit was passed
   * or the word is the number itself.
   */
  private ViewTextSelection checkNumberSelection(ViewTextSelection selection,
      ViewTreePosition position) {
    if (mNumberStart == null || selection == null)
      return selection;
    // correct position if current selection is no number, but there is one
    ViewTreePosition start = mNumberStart.getTreePosition(true);
    // end offset: after the digit
    ViewTreePosition end = mNumberEnd.getTreePosition(false);
    if (start.equals(selection.getStartPosition()) && end.equals(selection.getEndPosition())) {
      return selection;
    }
    if (position.compareTo(start) >= 0) {
      if (end.compareTo(position) > 0) {
        return new ViewTextSelection(start, end, true);
      } else {
        return new ViewTextSelection(new ViewTreePosition(end.getPositions(), end.getOffset()),
            mNextNumberStart == null ? selection.getEndPosition() : mNextNumberStart.getTreePosition(true), true);
      }
    } else {
      return new ViewTextSelection(selection.getStartPosition(), start, true);
    }
  }

  /**
   * Position of one digit. As an end it points just after the digit.
   */
  private static class DigitPosition {
    private final ContentView mView;

    private final int mOffset;

    DigitPosition(ContentView view, int offset) {
      mView = view;
      mOffset = offset;
    }

    ViewTreePosition getTreePosition(boolean start) {
      return new ViewTreePosition(mView, (start ? mOffset : mOffset + 1));
    }
  }
}
