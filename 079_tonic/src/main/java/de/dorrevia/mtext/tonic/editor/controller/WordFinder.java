/*
 * Finds the extent of the word around a caret in a view tree and returns it as a selection that
 * may span several content views and neighbouring paragraphs from the given list. getWordAt
 * resolves the position and derives a character matcher from the character at the caret.
 * findWordAt then scans left and then right through getWordPart and getWordPartIn, which cross
 * views via getNextContentView. During the scans, setDigitPosition records a digit run, and
 * checkNumberSelection finally narrows the word to that run or to the text beside it. The scan
 * state lives in fields that each getWordAt call resets or overwrites.
 */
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
 * Tool class for word selection tasks.
 */
public class WordFinder {

	/**
	 * When true, only SpanTextView instances may hold or extend the word: getWordAt rejects other
	 * start views and getNextContentView stops at them.
	 */
	private final boolean mTextOnly;

	/**
	 * Paragraphs the scan may enter, set on each getWordAt call; isInCurrentPar checks against
	 * them, so a word never extends past their first or last view.
	 */
	private List<ParView> mParViews;
	/**
	 * Decides which characters belong to the word; when it is null, findWordAt returns null.
	 */
	private CharacterMatcher mMatcher;

	/**
	 * First and last digit of the recorded digit run; after the first digit both refer to the same
	 * object, and both stay null when no digit is met.
	 */
	private DigitPosition mNumberStart;
	private DigitPosition mNumberEnd;
	/**
	 * Start of a second digit run met right of the caret after a non-digit; it ends the selection
	 * when the caret lies after the first run.
	 */
	private DigitPosition mNextNumberStart;
	/**
	 * Per-direction flags, reset in getWordPart: whether a digit was recorded, and whether a
	 * non-digit followed it.
	 */
	private boolean mDigitSeen;
	private boolean mNonDigitSeen;

	public WordFinder() {
		this(false);
	}

	public WordFinder(boolean textOnly) {
		mTextOnly = textOnly;
	}

	/**
	 * Only the number fields are cleared here; the seen flags are reset at the start of each
	 * directional scan instead.
	 */
	private void reset() {
		mNumberStart = null;
		mNumberEnd = null;
		mNextNumberStart = null;
	}

	public ViewTextSelection getWordAt(ViewTreePosition position, List<ParView> parViews) {
		return getWordAt(position, parViews, null);
	}

	/**
	 * @param test  a matcher which lets select pieces different from the one specified by the first
	 *                 character at position
	 */
	public ViewTextSelection getWordAt(ViewTreePosition position, List<ParView> parViews, CharacterMatcher test) {
		ContentView current = resolvePosition(position, parViews);
		if (current == null) {
			return null;
		}
		// A focus-keeping view cannot supply the word, so the search moves to the next view on the
		// same line; a caret at offset 0 of such a view yields null.
		if (current.maintainsFocus()) {
			current = skipInlineField(current, position.getOffset());
			if (current == null) {
				return null;
			}
			position = new ViewTreePosition(current);
		}

		if (mTextOnly && !(current instanceof SpanTextView)) {
			return null;
		}

		reset();
		int offset = position.getOffset();
		// These extremes mark the start and end of the view and are turned into real offsets
		// before any charAt or scan.
		if (offset == Integer.MIN_VALUE) {
			offset = 0;
		}
		if (offset == Integer.MAX_VALUE) {
			offset = current.length(true);
		}
		// Must be set before getCurrentCharacter, which checks paragraph membership once it steps
		// beyond the view.
		mParViews = parViews;
		mMatcher = test != null ? test : CharacterMatcher.getMatcher(getCurrentCharacter(current, offset));
		// findWordAt scans left before right, and setDigitPosition relies on that order to tell
		// the run at the caret from a later run.
		ViewTextSelection selection = findWordAt(current, offset);
		return checkNumberSelection(selection, new ViewTreePosition(current, offset));
	}

	private ContentView resolvePosition(ViewTreePosition position, List<ParView> pars) {
		if (position == null || pars == null || pars.isEmpty()) {
			return null;
		}
		// The position is resolved relative to the first paragraph; a result that is not a content
		// view yields null.
		ParentedView view = position.resolve(pars.get(0));
		return view instanceof ContentView ? (ContentView)view : null;
	}

	private ContentView skipInlineField(ContentView view, int offset) {
		if (offset == 0) {
			return null;
		}
		// The search is bounded by the line view that holds the field, and a next view that also
		// keeps focus is rejected.
		view = ViewFinder.findNextView(ViewFinder.getParentLineView(view), view, true, false, false);
		return view != null && !view.maintainsFocus() ? view : null;
	}

	private ViewTextSelection findWordAt(ContentView view, int offset) {
		if (mMatcher == null) {
			return null;
		}
		ViewTreePosition position1 = getWordPart(view, offset, false);
		if (position1 == null) {
			return null;
		}
		ContentView startView = position1.resolveContentView(view);
		// A left boundary past the caret in the same view means the caret's own character failed
		// the matcher. A boundary at offset 1 of the following view means the caret sat at its
		// view's end and the next view's first character did not match.
		if (startView == view && position1.getOffset() > offset ||
			position1.getOffset() == 1 && startView == getNextContentView(view, true))
		{
			return null;
		}
		ViewTreePosition position2 = getWordPart(view, offset, true);
		if (position2 != null) {
			// An empty start view at offset 0, alone in its paragraph, gives an empty selection at
			// offset 0 of both views.
			if (startView.length(true) == 0 && position1.getOffset() == 0) {
				// one empty contentView selected
				ContentView endView = position2.resolveContentView(view);
				ParView parView1 = ViewFinder.getParentView(startView, ParView.class);
				ParView parView2 = ViewFinder.getParentView(endView, ParView.class);
				if (parView1.equals(parView2) && parView1.getChildCount() == 1) {
					position1 = new ViewTreePosition(startView, 0);
					position2 = new ViewTreePosition(endView, 0);
				}
			} else {
				// A start at the very end of its view is moved to offset 0 of the next non-empty
				// view; running out of views yields null.
				if (startView.length(true) == position1.getOffset()) {
					do {
						startView = getNextContentView(startView, true);
						if (startView == null) {
							return null;
						}
						position1 = new ViewTreePosition(startView, 0);
					} while (startView.isEmpty());
				}
				// Likewise, an end at offset 0 is moved back to the end of the previous non-empty
				// view.
				if (position2.getOffset() == 0) {
					ContentView endView = position2.resolveContentView(view);
					do {
						endView = getNextContentView(endView, false);
						if (endView == null) {
							return null;
						}
					} while (endView.isEmpty());
					position2 = new ViewTreePosition(endView, endView.length(true));
				}
			}
			return new ViewTextSelection(position1, position2, true);
		}
		return null;
	}

	/**
	 * Reads forward into later views of the same paragraphs while offset is at or past the view's
	 * end. If that runs out, it takes the character before offset, walking back over empty views.
	 * Example: value "abc", offset 3 and no following view gives 'c' at index 2. It returns null
	 * when neither side has a character.
	 */
	private Character getCurrentCharacter(ContentView view, int offset) {
		String value;
		ContentView current = view;
		value = current.getValue(true);
		int currentOffset = offset;
		while (value.length() <= currentOffset) {
			currentOffset = 0;
			current = getNextContentView(current, true);
			if (isInCurrentPar(current)) {
				value = current.getValue(true);
			} else {
				value = null;
				break;
			}
		}
		if (value == null) {
			value = view.getValue(true);
			current = view;
			while (value.length() <= 0) {
				current = getNextContentView(current, false);
				if (isInCurrentPar(current)) {
					value = current.getValue(true);
					offset = value.length();
				} else {
					return null;
				}
			}
			currentOffset = offset - 1;
		}
		return value.charAt(currentOffset);
	}

	private boolean isInCurrentPar(ContentView view) {
		return mParViews.contains(ViewFinder.getParentView(view, ParView.class));
	}

	/**
	 * Scans one direction, continuing into adjacent views while the scan reaches a view edge. It
	 * returns the first non-matching boundary, the edge of the last reachable view, or null once
	 * the view lies outside mParViews.
	 */
	private ViewTreePosition getWordPart(ContentView startView, int offset, boolean right) {
		ViewTreePosition result;
		ContentView view = startView;
		mDigitSeen = false;
		mNonDigitSeen = false;
		while (isInCurrentPar(view)) {
			result = getWordPartIn(view, offset, right);
			view = result.resolveContentView(view);
			// Stopping strictly inside the view means a non-matching character was found, so the
			// word ends here.
			if (right && result.getOffset() < view.length(true) || !right && result.getOffset() > 0) {
				return result;
			}
			view = getNextContentView(view, right);
			if (view == null) {
				return result;
			}
			// A right scan continues at the next view's first character; a left scan continues at
			// the previous view's last, length minus one.
			offset = right ? 0 : view.length(true) - 1;
		}
		return null;
	}

	/**
	 * Scans while characters match or are non-whitespace formatter symbols, which count as neither
	 * digit nor non-digit. Right scans return the exclusive end; left scans return the index after
	 * the failing character. Example: in "ab cd" from offset 3, with a matcher accepting only
	 * letters, left returns 3 and right returns 5.
	 */
	private ViewTreePosition getWordPartIn(ContentView view, int offset, boolean right) {
		String value = view.getValue(true);
		int limit = right ? value.length() : -1;
		// A caret at the view's end has no character under it, so the scan restarts at offset 0 of
		// the next non-empty view; if there is none, it steps back to the last character.
		if (offset == value.length()) {
			ContentView next = view;
			do {
				next = getNextContentView(next, true);
				if (next == null) {
					if (offset > 0) {
						offset--;
					}
					break;
				}
			} while (next.getValue(true).isEmpty());
			if (next != null) {
				return getWordPartIn(next, 0, right);
			}
		}
		// An empty view has nothing to scan and yields a position built from the view alone.
		if (value.isEmpty()) {
			return new ViewTreePosition(view);
		}
		while (offset != limit && offset >= 0) {
			char toCheck = value.charAt(offset);
			if (!mMatcher.matches(toCheck) && !Utils.isNonWhitespaceFormatterSymbol(toCheck)) {
				break;
			}
			if (Utils.isASCIIDigit(toCheck)) {
				setDigitPosition(view, offset, right);
			} else if (!Utils.isNonWhitespaceFormatterSymbol(toCheck)) {
				mNonDigitSeen = true;
			}
			offset = right ? offset + 1 : offset - 1;
		}
		return new ViewTreePosition(view, right ? offset : offset + 1);
	}

	/**
	 * Returns the adjacent content view, crossing into the first or last content view of the
	 * neighbouring paragraph in mParViews. It returns null where a word must stop: views that are
	 * not neighbours, inline objects, note references, a forced line break or the end of the list.
	 * Hyphen views and formatter-based content are stepped over by repeating the loop.
	 */
	private ContentView getNextContentView(ContentView view, boolean next) {
		if (next && !shouldVisitNext(view)) {
			return null;
		}
		ParView root = ViewFinder.getParentView(view, ParView.class);
		do {
			ContentView nextView = ViewFinder.findNextView(root, view, next);
			if (nextView == null) {
				// first or last view in par view have been reached
				// -> check next or previous par view for it's first or last view
				int index = mParViews.indexOf(root);
				index = next ? index + 1 : index - 1;
				if (index < 0 || index >= mParViews.size()) {
					return null;
				}
				root = mParViews.get(index);
				view = next ? ViewFinder.findFirstView(root, ContentView.class) :
						ViewFinder.findLastView(root, ContentView.class);
				// A neighbouring paragraph that starts or ends with an inline object or note
				// reference ends the word.
				if (view instanceof InlineObjectView || view instanceof NoteInlineCommand.NoteRefView) {
					return null;
				}
			} else {
				// test if the next view is a neighbour of the previous and on the same line
				if (view.getParent() == nextView.getParent()) {
					// both views are in same line view
					if (!ParentedView.neighbours(view, nextView) || nextView instanceof NoteInlineCommand.NoteRefView) {
						return null;
					}
				} else {
					if (nextView instanceof InlineObjectView || !ViewFinder.nextLineNeighbours(view, nextView, next)
							|| nextView instanceof NoteInlineCommand.NoteRefView)
					{
						return null;
					}
				}
				// test if the hyphen view will be accepted
				if (next) {
					if (nextView.length(true) == 0 && !shouldVisitNext(nextView)) {
						// line breaks are never empty - so the end must be reached
						return null;
					}
				} else if (!shouldVisitNext(nextView)) {
					return null;
				}
				view = nextView;
			}
		} while (view != null && (view.isHyphenView() || view.isFormatterBasedContent()));
		return mTextOnly && !(view instanceof SpanTextView) ? null : view;
	}

	/**
	 * A last child may be passed only if it is not a forced line break; any other view may be
	 * passed only if it is not a note reference.
	 */
	private boolean shouldVisitNext(ContentView view) {
		if (view.isLastChild()) {
			// the view is the last line view in the current par view
			return !view.isForcedLineBreak();
		}
		return !(view instanceof NoteInlineCommand.NoteRefView);
	}

	/**
	 * The first digit sets both start and end; later digits extend end on right scans and start on
	 * left scans. Example: a left scan over digits at 5 and then 4 sets start and end to 5, then
	 * start to 4.
	 */
	private void setDigitPosition(ContentView view, int offset, boolean right) {
		// Digits after a non-digit that follows the run in the same scan belong to another run.
		if (mDigitSeen && mNonDigitSeen) {
			return;
		}
		if (!mDigitSeen && mNonDigitSeen && right && mNumberStart != null) {
			// run right of the caret while another run lies left of it
			mNextNumberStart = new DigitPosition(view, offset);
			mDigitSeen = true;
			return;
		}
		// Clearing the non-digit flag lets the run continue through the digits that follow.
		mDigitSeen = true;
		mNonDigitSeen = false;
		if (mNumberStart == null) {
			mNumberStart = new DigitPosition(view, offset);
			mNumberEnd = mNumberStart;
		} else if (right) {
			mNumberEnd = new DigitPosition(view, offset);
		} else {
			mNumberStart = new DigitPosition(view, offset);
		}
	}

	/**
	 * Cuts the word down to its digit run unless the run already covers it. A caret inside the run
	 * selects the run; a caret after it selects from the run's end up to the next run, if any; a
	 * caret before it selects up to the run's start.
	 */
	private ViewTextSelection checkNumberSelection(ViewTextSelection selection, ViewTreePosition position) {
		if (mNumberStart == null || selection == null) {
			return selection;
		}
		ViewTreePosition start = mNumberStart.getTreePosition(true);
		ViewTreePosition end = mNumberEnd.getTreePosition(false);
		if (start.equals(selection.getStartPosition()) && end.equals(selection.getEndPosition())) {
			return selection;
		}
		// Example: word "ab12cd" at offsets 0 to 5 in one view, with run start 2 and end 4. Caret
		// 3 selects 2 to 4, caret 5 selects 4 to 6, and caret 1 selects 0 to 2.
		if (position.compareTo(start) >= 0) {
			if (end.compareTo(position) > 0) {
				return new ViewTextSelection(start, end, true);
			}
			return new ViewTextSelection(new ViewTreePosition(end.getPositions(), end.getOffset()),
					mNextNumberStart == null ? selection.getEndPosition() : mNextNumberStart.getTreePosition(true), true);
		}
		return new ViewTextSelection(selection.getStartPosition(), start, true);
	}

	/**
	 * One digit's view and offset; a true argument gives the position before the digit and false
	 * the one after it, so a start and end pair form a half-open range.
	 */
	private static class DigitPosition {

		private final ContentView mView;
		private final int mOffset;

		DigitPosition(ContentView view, int offset) {
			mView = view;
			mOffset = offset;
		}

		ViewTreePosition getTreePosition(boolean start) {
			return new ViewTreePosition(mView, start ? mOffset : mOffset + 1);
		}
	}
}
