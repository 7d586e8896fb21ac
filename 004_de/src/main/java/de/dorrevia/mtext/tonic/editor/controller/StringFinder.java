package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the expression by visiting content views in document order. A match may start in one view
 * and end in a later one; such partial matches are tracked as PossibleMatch entries.
 */
public class StringFinder extends ViewVisitorAdapter {

	private boolean mCaseSensitive = false;
	private boolean mWholeWord = false;
	private boolean mWrapSearch = true;
	private boolean mSearchDirection = true;
	private String mExpression;
	private ViewTextSelection mLastOccurrence;
	private final List<PossibleMatch> mPossibleMatches = new ArrayList<PossibleMatch>();
	/**
	 * Character offset in the current view where searching resumes. It holds the last occurrence's
	 * end offset until the first view after that occurrence has been searched.
	 */
	private int mOffset;
	
	public void setWholeWord(boolean newValue) {
		mWholeWord = newValue;
	}

	public void setCaseSensitive(boolean newValue) {
		mCaseSensitive = newValue;
	}

	public void setWrapSearch(boolean newValue) {
		mWrapSearch = newValue;
	}

	public boolean getWrapSearch() {
		return mWrapSearch;
	}

	public boolean getSearchDirection() {
		return mSearchDirection;
	}

	public boolean getWholeWord() {
		return mWholeWord;
	}

	public void setDirection(boolean newValue) {
		mSearchDirection = newValue;
	}

	public boolean isCaseSensitive() {
		return mCaseSensitive;
	}

	public void setLastOccurrence(ViewTextSelection selection) {
		mLastOccurrence = selection;
		
	}

	public ViewTextSelection getLastOccurrence() {
		return mLastOccurrence;
	}
	
	public ViewTextSelection find(DocumentView document, String expression) {
		if (document == null || expression == null || expression.isEmpty()) {
			return null;
		}

		// The expression is lowercased here unless case sensitive, so the case flag must be set
		// before calling find.
		initFinder(expression);
		return startFinding(document);
	}

	/**
	 * This function gets the next selection from the given document and returns
	 * it. If there is no next occurrence it returns null
	 * 
	 * @param document
	 * @return null if there is no next occurrence
	 */
	public ViewTextSelection findNext(DocumentView document) {

		if (document == null || mExpression == null || mExpression.isEmpty()) {
			return null;
		}
		ViewTextSelection old;
		ViewTextSelection found;
		do {
			initFinderNext();
			old = mLastOccurrence;
			found = startFinding(document);
			// With whole word on, each hit that is not a word becomes the new starting point, and
			// the search repeats until a whole word is found or nothing is.
			if (mWholeWord && isFoundWholeWord(found, document)) {
				return found;
			}
		} while (mWholeWord && found != null && found != old);
		// If the traversal never replaced the last occurrence, nothing new was found.
		return (old == found) ? null : found;
	}

	/**
	 * function to look if the found text is also a word. The text is a word if
	 * it has a blank, an !, a dot, a comma, a question mark or a quotation mark
	 * in front of and behind the text.
	 * 
	 * @param found
	 *            selected text
	 * @param document
	 * @return boolean if the text is a word
	 */
	public boolean isFoundWholeWord(ViewTextSelection found, DocumentView document) {
		boolean isWordBefore = false;
		boolean isWordBehind = false;
		if (found == null) {
			return isWordBefore || isWordBehind;
		}
		ContentView lastChild;
		char behind = ' ';
		String foundText;
		int lastNotFirstPosition = 0;
		// Walk the start position's path down to its span. lastNotFirstPosition keeps the deepest
		// level whose index is above zero.
		Object child = document.getChild(found.getStartPosition().getPosition(0));
		for (int i = 1; i < found.getStartPosition().length(); i++) {
			child = ((BoxView) child).getChild(found.getStartPosition().getPosition(i));
			if (found.getStartPosition().getPosition(i) > 0) {
				lastNotFirstPosition = i;
			}
		}
		// The start and end positions must lie in content views, or these casts fail.
		lastChild = (ContentView) child;
		foundText = lastChild.getValue(false);
		if(found.getStartPosition().getOffset() > 0) {
			behind = foundText.charAt(found.getStartPosition().getOffset() - 1);
			if(behind == ' ' || behind == '!' || behind == '.' || behind == ','
					|| behind == '?' || behind == '\"' || behind == '\'') {
				isWordBefore = true;
			}
		}
		else if(found.getStartPosition().getOffset() == 0) {
			// At offset 0 the preceding content is reached by stepping back one sibling at
			// lastNotFirstPosition and taking last children below it. A hyphen view there means
			// the word goes on. If every index is zero, the match opens its top-level child, which
			// counts as a boundary.
			child = document.getChild(found.getStartPosition().getPosition(0));
			if(lastNotFirstPosition > 0) {
				for (int i = 1; i < found.getStartPosition().length(); i++) {
					if(i == lastNotFirstPosition) {
						child = ((BoxView) child).getChild(found.getStartPosition().getPosition(i) - 1);
					}
					else if (i > lastNotFirstPosition) {
						child = ((BoxView) child).getLastChild();
					}
					else {
						child = ((BoxView) child).getChild(found.getStartPosition().getPosition(i));
					}
				}
				if (! ((ContentView) child).isHyphenView()) {
					isWordBefore = true;
				}
			}
			else {
				isWordBefore = true;
			}
		}
		// Same walk for the end. lastNotLastPosition keeps the deepest level not at a last child,
		// from which the following content is reached.
		int lastNotLastPosition = 0;
		child = document.getChild(found.getEndPosition().getPosition(0));
		for (int i = 1; i < found.getEndPosition().length(); i++) {
			if(found.getEndPosition().getPosition(i) < ((BoxView) child).getChildCount() - 1) {
				lastNotLastPosition = i;
			}
			child = ((BoxView) child).getChild(found.getEndPosition().getPosition(i));
		}
		lastChild = (ContentView) child;
		foundText = lastChild.getValue(false);
		if(found.getEndPosition().getOffset() < foundText.length()) {
			behind = foundText.charAt(found.getEndPosition().getOffset());
			if(behind == ' ' || behind == '!' || behind == '.' || behind == ','
					|| behind == '?' || behind == '\"' || behind == '\'') {
				isWordBehind = true;
			}
		}
		else if(found.getEndPosition().getOffset() == foundText.length()) {
			child = document.getChild(found.getEndPosition().getPosition(0));
			for (int i = 1; i < found.getEndPosition().length(); i++) {
				if(i == lastNotLastPosition) {
					if(((BoxView)child).getChildCount() <= (found.getEndPosition().getPosition(i) + 1)) {
						child = ((BoxView) child).getChild(found.getEndPosition().getPosition(i));
					}
					else {
						child = ((BoxView) child).getChild(found.getEndPosition().getPosition(i) + 1);
					}
				}
				else if (i > lastNotLastPosition) {
					child = ((BoxView) child).getFirstChild();
				}
				else {
					child = ((BoxView) child).getChild(found.getEndPosition().getPosition(i));
				}
			}
			if (! ((ContentView) child).isHyphenView()) {
				isWordBehind = true;
			}
		}
		if (isWordBefore && isWordBehind) {
			return true;
		}
		return false;
	}

	private ViewTextSelection startFinding(DocumentView document) {
		document.accept(this, null);

		return mLastOccurrence;
	}
	
	@Override
	public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
		return visitContentView(element);
	}
	
	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
		return visitContentView(element);
	}
	
	private ViewVisitorResult visitContentView(ContentView view) {
		if (view.isFormatterBasedContent()) {
			// Formatter based content is ignored.
			return ViewVisitorResult.CONTINUE;
		}
		
		if (mLastOccurrence != null) {
			// Views ending at or before the last occurrence's end are skipped. An exact tie means
			// the next view is searched from offset 0.
			ViewTreePosition position = new ViewTreePosition(view, view.length(true));
			int comparision = mLastOccurrence.getEndPosition().compareTo(position);
			if (comparision >= 0) {
				mOffset = (comparision == 0 ? 0 : mOffset);
				return ViewVisitorResult.CONTINUE;
			}
		}

		mLastOccurrence = findString(view);
		mOffset = 0;

		// ABORT stops the traversal at the first hit, which is left in mLastOccurrence.
		return mLastOccurrence == null ? ViewVisitorResult.CONTINUE : ViewVisitorResult.ABORT;
	}
	
	private ViewTextSelection findString(ContentView view) {
		// Skipping empty views also keeps getPossibleMatches from reading a last character that is
		// not there.
		if (view.getValue(false).isEmpty()) {
			return null;
		}
		
		//If the last PossibleMatches are to check at the start of the element,
		//then everything added after this index doesn't have to be checked this time
		int matchesToCheck = mPossibleMatches.size();
		
		String content = getTextContent(view);
		// The index is relative to the substring, so the match starts at mOffset + index. A full
		// match is stored with indexFound at the last expression index and is reported by
		// checkPossibleMatches.
		int index = content.substring(mOffset).indexOf(mExpression);
		if (index == -1) {
			getPossibleMatches(mExpression, view, content);
		} else {
			//If a match is found, add the match to the PossibleMatches
			mPossibleMatches.add(new PossibleMatch(new ViewTreePosition(view, mOffset + index),
					mExpression.length() - 1));
		}

		return checkPossibleMatches(view, content, matchesToCheck);
	}

	private ViewTextSelection checkPossibleMatches(ContentView view, String content, int matchesToCheck) {
		//In the for-loop, live changes to the PossibleMatches could happen and
		//so a live change to the collection could occur.
		//Because of that all PossibleMatches, that don't have to be found anymore
		//are stored in this set, which will be removed at the end of the for-loop.
		Set<PossibleMatch> toRemove = new HashSet<PossibleMatch>();
		
		// Entries below matchesToCheck came from earlier views and must continue at this view's
		// start. For "hello" with "he" ending the previous span, indexFound is 1 and toCheck is
		// "llo". Content "llo world" completes the match at offset 3, while content "l" moves
		// indexFound to 2.
		for (int i = 0; i < mPossibleMatches.size(); i++) {
			PossibleMatch possibleMatch = mPossibleMatches.get(i);
			if (i < matchesToCheck) {
				//These need to be checked at the start of the element
				int matchEnd = possibleMatch.getIndexFound();
				String toCheck = mExpression.substring(matchEnd + 1);
				if (content.startsWith(toCheck)) {
					//match found
					return new ViewTextSelection(possibleMatch.getStart(),
							new ViewTreePosition(view, toCheck.length()), true);
				} else if (toCheck.length() > content.length()
						&& toCheck.substring(0, content.length()).equals(content)) {
					//update matchEnd
					possibleMatch.setIndexFound(possibleMatch.getIndexFound() + content.length());
				} else if (! view.isHyphenView()) {
					//no match possible
					toRemove.add(possibleMatch);
				}
			} else if (possibleMatch.getIndexFound() == mExpression.length() - 1) {
				//match found
				return new ViewTextSelection(possibleMatch.getStart(), new ViewTreePosition(view, 
						possibleMatch.getStart().getOffset() + mExpression.length()), true);
			}
		}

		//Remove all the PossibleMatches, that have been marked before
		clearRemovedMatches(toRemove);

		return null;
	}

	private void clearRemovedMatches(Set<PossibleMatch> toRemove) {
		try {
			mPossibleMatches.removeAll(toRemove);
		} catch (UnsupportedOperationException e) {
			//Fall back to removing the matches one by one.
			for (PossibleMatch match: toRemove) {
				mPossibleMatches.remove(match);
			}
		}
	}

	private void getPossibleMatches(String expression, ContentView view, String content) {
		// Each occurrence of the content's last character in the expression is tried, from the
		// right, as the end of an expression prefix that closes the content. For "abcab" and
		// content "xxab", index 4 gives the prefix "abca", which is too long. The recursion on
		// "abca" finds index 1, the prefix "a" matches, and an entry starting at offset 2 with
		// indexFound 1 is recorded.
		int index = expression.lastIndexOf(content.charAt(content.length() - 1));

		// Hyphen views never start partial matches, and checkPossibleMatches does not discard
		// partial matches on them.
		if (view.isHyphenView()) {
			return;
		}

		//The searched String must contain a character of the content to further continue
		if (index != -1) {
			String toCheck = expression.substring(0, index);
			if (toCheck.length() < content.length()) {
				//If the searched String is longer, 
				//then there is no chance of a match.
				
				//Check if the remaining part of the searched String is at the end of the content String
				//by comparing the remaining chars, starting at the last one
				boolean matches = true;
				for (int i = 1; i <= toCheck.length(); i++) {
					if (toCheck.charAt(toCheck.length() - i) 
							!= content.charAt(content.length() - i - 1)) {
						matches = false;
						break;
					}
				}
				
				if (matches) {
					ViewTreePosition start = new ViewTreePosition(view, content.length() - index - 1);
					// After an earlier hit in this view, partial matches starting before its end
					// are not recorded again.
					if (mOffset == 0 || start.getOffset() >= mLastOccurrence.getEndPosition().getOffset()) {
						mPossibleMatches.add(new PossibleMatch(start, index));
					}
				}
			}
			getPossibleMatches(expression.substring(0, index), view, content);
		}
		//Else there is no matching char left in expression
	}

	private String getTextContent(ContentView view) {
		// Content is lowercased under the same rule as the expression, so the comparisons agree.
		return mCaseSensitive ? view.getValue(false) : view.getValue(false).toLowerCase();
	}
	
	public void initFinder(String expression) {
		mExpression = mCaseSensitive ? expression : expression.toLowerCase();
		initFinderNext();
	}

	private void initFinderNext() {
		mPossibleMatches.clear();
		mOffset = mLastOccurrence == null ? 0 : mLastOccurrence.getEndPosition().getOffset();
	}

	/**
	 * Start is the position of the first matched character. indexFound is the expression index of
	 * the last character matched so far.
	 */
	private static class PossibleMatch {
		
		private final ViewTreePosition mStart;
		private int mIndexFound;

		public PossibleMatch(ViewTreePosition start, int indexFound) {
			mStart = start;
			mIndexFound = indexFound;
		}

		public ViewTreePosition getStart() {
			return mStart;
		}
		
		public int getIndexFound() {
			return mIndexFound;
		}
		
		public void setIndexFound(int indexFound) {
			mIndexFound = indexFound;
		}
		
		@Override
		public String toString() {
			return mStart + ": " + mIndexFound;
		}
		
	}
}
