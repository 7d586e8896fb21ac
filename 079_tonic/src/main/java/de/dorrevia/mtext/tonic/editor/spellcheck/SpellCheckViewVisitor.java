package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.editor.controller.PartInstanceProvider;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.command.line.NoteInlineCommand;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.SpanDataView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.FormatterSymbolView;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.Map;

/**
 * Base class for view visitors that should perform a spell check when visiting
 * a node.
 */
public abstract class SpellCheckViewVisitor extends ViewVisitorAdapter {
	private PartInstanceProvider mInstanceProvider;
	private String[] mUserRoles;
	private Language mLanguage;
	private ViewTreePosition mPosition;
	private SpellCheckRequestKey mPrevWord;
	private boolean mPrevWordCheckSentenceStart;
	private String mPageBrokenWord;
	private ViewTreePosition mPageBrokenWordPosition;
	private String mBrokenWord;
	private ViewTreePosition mBrokenWordPosition;
	private boolean mEditEnabled = true;
	private boolean mCheckPerformed;
	/** Flag to indicate whether we are inside pages content */
	private boolean mMainContent;
	private AbstractPart mCurrentPart;
	private boolean mAllowEditAll;

	public SpellCheckViewVisitor(PartInstanceProvider instanceProvider, String[] userRoles) {
		mInstanceProvider = instanceProvider;
		mUserRoles = userRoles;
		mAllowEditAll = ModificationRights.isAllowAll(userRoles);
	}

	public void reset() {
		// Carried broken-word state is not cleared here.
		resetPrevWord();
		mCheckPerformed = false;
	}

	public Language getLanguage() {
		// The held word's language wins, since it may differ from the current span's.
		if (mPrevWord != null && mPrevWord.getLanguage() != null) {
			return mPrevWord.getLanguage();
		} else {
			return mLanguage;
		}
	}

	public boolean getCheckPerformed() {
		return mCheckPerformed;
	}

	public ViewTreePosition getPosition() {
		return mPosition;
	}

	public String getPrevWord() {
		if (mPrevWord != null && mPrevWord.getWord() != null) {
			return mPrevWord.getWord();
		} else {
			// Empty rather than null so callers can concatenate it directly.
			return "";
		}
	}

	public void setMainContent(boolean value) {
		mMainContent = value;
	}

	public ViewVisitorResult visitDocumentEnd(DocumentView element, ViewVisitorResult currentResult) {
		if (!mCheckPerformed) {
			return ViewVisitorResult.ABORT;
		} else {
			//noinspection unchecked
			return super.visitDocumentEnd(element, currentResult);
		}
	}

	/**
	 * Overridden to reset pages flag {@link #mMainContent}.
	 */
	public ViewVisitorResult visitRegionStart(RegionView element, Map userData) {
		//noinspection unchecked
		mMainContent = element.getChildCount() > 0 && !ViewPropertiesHandler.isRepeatedContainer(
		 (ContainerView) element.getChild(0));
		// Regions whose first child is a repeated container drop any carried word so it is not
		// joined with their text.
		if (mMainContent) {
			mBrokenWord = mPageBrokenWord;
			mBrokenWordPosition = mPageBrokenWordPosition;
		} else {
			mBrokenWord = null;
			mBrokenWordPosition = null;
		}

		//noinspection unchecked
		return super.visitRegionStart(element, userData);
	}

	public ViewVisitorResult visitLineStart(LineView element, Map userData) {
		// A word hyphenated at the previous line end becomes the held word with its original
		// position; otherwise lines never share a held word.
		if (mBrokenWord != null) {
			mPrevWord = new SpellCheckRequestKey(mBrokenWord, mLanguage);
			mPosition = mBrokenWordPosition;
			mBrokenWord = null;
			mBrokenWordPosition = null;
		} else {
			resetPrevWord();
		}
		return ViewVisitorResult.CONTINUE;
	}

	protected void resolveEditEnabled(ParentedView view) {
		if (mAllowEditAll) {
			setEditEnabled(true);
			return;
		}
		AbstractPartInstance instance = mInstanceProvider.getPartInstance(view);
		if (instance != null && instance.getPart() != null) {
			// Rights are recomputed only when the part changes, so consecutive spans of one part
			// reuse the last result.
			if (mCurrentPart != instance.getPart()) {
				mCurrentPart = instance.getPart();
				setEditEnabled(resolveEditEnabled(instance));
			}
		} else {
			mCurrentPart = null;
			setEditEnabled(true);
		}
	}

	protected void setEditEnabled(boolean enabled) {
		mEditEnabled = enabled;
	}

	private boolean resolveEditEnabled(AbstractPartInstance instance) {
		if (instance.getPart() == null) {
			return false;
		}
		AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
		// isAllowed fills the holder with the part whose insertion point rules decide free-text
		// editing.
		if (!instance.getPart().isAllowed(mUserRoles, PartOperation.EDIT, partWithInsertionPointRules)) {
			return false;
		}

		// The collector is popped only if this call installed it; collected errors are logged, not
		// thrown.
		boolean handlerAdded = ContextExceptionCollector.ensureExceptionHandler();
		try {
			return partWithInsertionPointRules.isFreetextInsertionEnabled();
		} finally {
			if (handlerAdded) {
				ContextExceptionCollector collector = (ContextExceptionCollector)
				 ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
				if (collector.hasExceptions()) {
					StaticLoggerFactory.getLogger(getClass()).info(collector.constructErrorMessage(
					 "There were errors while loading insertion point rules.", "... and more."));
				}
			}
		}
	}

	private Language resolveLanguage(ParentedView view) {
		// must check editEnabled before retrieving language
		mLanguage = view.getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
		return mLanguage;
	}

	private boolean isSpellCheckEnabled(ContentView view) {
		if (mEditEnabled) {
			Boolean value = view.getProperty(HyphenationSpellcheckingProperties.SPELLCHECKING);
			return Boolean.TRUE.equals(value);
		}
		return false;
	}

	private boolean shouldCheck(ContentView view) {
		// The short-circuit leaves mLanguage unchanged when spell checking is disabled for the
		// span.
		return isSpellCheckEnabled(view) && resolveLanguage(view) != null;
	}

	@Override
	public ViewVisitorResult visitSymbolStart(SymbolView element, Map userData) {
		ViewVisitorResult result = ViewVisitorResult.CONTINUE;
		// if we hit hyphen which is not part of split word
		if (element.isHyphenView()) {
			return result;
		}
		if (mPrevWord != null) {
			result = resolvePrevWord(element);
		}
		return result;
	}

	@Override
	public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
		if (mPrevWord != null) {
			return checkPrevWord((SpanView) mPosition.resolve(element));
		}

		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Checks the previous word against the first span, starting at element and following it within the paragraph,
	 * that does not come from data.
	 *
	 * @param element the element.
	 * @return result returned from checking the word.
	 */
	private ViewVisitorResult resolvePrevWord(ContentView element) {
		ParView par = ViewFinder.getParentView(element, ParView.class);
		ContentView prev = element;
		// Skips data spans and non-span views within the paragraph; prev is null if none follows.
		while (prev != null && (!(prev instanceof SpanView) || ((SpanView) prev).isFromData())) {
			prev = ViewFinder.findNextView(par, prev, false);
		}

		return checkPrevWord((SpanView) prev);
	}

	protected void spanVisitedWithoutSpellChecking(SpanView element) {

	}

	@Override
	public ViewVisitorResult visitSpanStart(SpanView element, Map userData) {
		resolveEditEnabled(element);
		if (element.isFromData()) {
			ViewVisitorResult result = ViewVisitorResult.CONTINUE;
			// A held word is first checked against the next non-data span, since data spans never
			// continue it.
			if (mPrevWord != null) {
				result = resolvePrevWord(element);
			}
			if (result == ViewVisitorResult.ABORT) {
				return result;
			}
			Data data = ((SpanDataView) element).getData();
			if (data.isSpellchecking() && data.isEditable()) {
				// Data spans use the language from LanguageContext instead of the view property.
				mLanguage = LanguageContext.get();
				return checkView(element);
			} else {
				spanVisitedWithoutSpellChecking(element);
				return result;
			}
		}

		if (shouldCheck(element)) {
			return checkView(element);
		}

		spanVisitedWithoutSpellChecking(element);
		return ViewVisitorResult.CONTINUE;
	}

	/**
	 * Overridden to handle checking of un-finished words at end of line.
	 * <p>
	 * If last text item exists in current span, last word must be checked when leaving line because we do not want
	 * multiple checks caused by a potential following symbol (which returns {@link ViewVisitorResult#CONTINUE}). For
	 * the same reason, hyphen at end of line has to be handled here.
	 * </p>
	 *
	 * @see #checkWords(String[], SpanView)
	 */
	public ViewVisitorResult visitLineEnd(LineView element, ViewVisitorResult currentResult) {
		ViewVisitorResult result = ViewVisitorResult.CONTINUE;
		if (mPrevWord != null) {
			SpanView view = ViewFinder.findLastView(element, SpanView.class);
			// The hyphen is looked for among the last span's siblings; if it is last, the word is
			// carried to the next line instead of being checked.
			ParentedView last = ((BoxView) view.getParent()).getLastChild();
			if (last instanceof FormatterSymbolView && ((FormatterSymbolView) last).isHyphenView()) {
				mBrokenWord = mPrevWord.getWord();
				mBrokenWordPosition = mPosition;
			} else {
				result = checkPrevWord(view);
			}
		}

		// Only main content remembers the broken word across regions, so it can resume in the next
		// main region.
		if (mMainContent) {
			mPageBrokenWord = mBrokenWord;
			mPageBrokenWordPosition = mBrokenWordPosition;
		}

		return result;
	}

	@Override
	public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
		return (mCheckPerformed) ? currentResult : ViewVisitorResult.SKIP_CHILDREN;
	}

	/**
	 * Checks whether word from previous span can be continued with word from passed {@link SpanView}.
	 * <p>
	 * Returns false for note reference views, otherwise true.
	 * </p>
	 *
	 * @param view the span view of the current span.
	 * @return true if the previous word (which may be <code>null</code>) can be continued with current span.
	 */
	private boolean canWordContinueFromPrevSpanView(SpanView view) {
		if (view instanceof NoteInlineCommand.NoteRefView) {
			return false;
		}
		return true;
	}

	protected abstract ViewVisitorResult checkView(SpanView element);

	/**
	 * Checks each word in current span.
	 * <p>
	 * The last word is memorized and not checked yet, since it may be continued by the following span.
	 * </p>
	 *
	 * @param words Array with words from current span, separated by blanks.
	 * @param view  the span containing the words.
	 * @return {@link ViewVisitorResult#ABORT} if checking was aborted, otherwise {@link ViewVisitorResult#CONTINUE}.
	 */
	protected ViewVisitorResult checkWords(String[] words, SpanView view) {
		// Worked example: words "ab", "", "cd" give "ab" offset 0, the blank check at 3, and "cd"
		// held at offset 4; each entry adds one for the blank that followed it.
		int offset = 0;
		// A note reference never continues a word, so any held word is checked on its own before
		// this span's words.
		if (!canWordContinueFromPrevSpanView(view) && ViewVisitorResult.ABORT == checkPrevWord(view)) {
			return ViewVisitorResult.ABORT;
		}
		boolean checkSentenceStart = !view.isCaseCorrectionCandidate();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			// a blank ends the previous word
			if (word.isEmpty()) {
				// A lone empty entry does not end the held word, so it stays open for the next
				// span.
				if (words.length == 1) {
					continue;
				}
				if (ViewVisitorResult.ABORT == checkPrevWord(view)) {
					return ViewVisitorResult.ABORT;
				}
			} else {

				// hold the last word, it may be continued by the next span
				if (i == words.length - 1) {
					String prevWord = getPrevWord();
					// Appends to the held prefix so a word split across spans is checked once as a
					// whole, in the language of its first part.
					mPrevWord = new SpellCheckRequestKey(prevWord + word, getLanguage());
					// The sentence-start flag comes from the span where the word began, not from
					// later parts.
					if (prevWord.isEmpty()) {
						mPrevWordCheckSentenceStart = checkSentenceStart;
					}
					// Kept only if unset, so the position points to the word's start, even one
					// carried over from the previous line.
					if (mPosition == null) {
						mPosition = new ViewTreePosition(view, offset);
					}
					break;
				}

				if (ViewVisitorResult.ABORT == checkWord(word, view, offset, checkSentenceStart)) {
					return ViewVisitorResult.ABORT;
				}
				checkSentenceStart = true;
				offset += word.length();
			}
			// account for blank
			offset++;
		}
		return ViewVisitorResult.CONTINUE;
	}

	protected abstract ViewVisitorResult doCheckWord(String word, SpanView view, int offset, boolean checkSentenceStart);

	private ViewVisitorResult checkPrevWord(SpanView view) {
		// if we have a word to check, we need to check it with next span
		if (mPrevWord != null) {
			// A null word with offset -1 checks only the held word, at its stored position.
			if (ViewVisitorResult.ABORT == checkWord(null, view, -1, mPrevWordCheckSentenceStart)) {
				return ViewVisitorResult.ABORT;
			}
		}
		return ViewVisitorResult.CONTINUE;
	}

	private void resetPrevWord() {
		mPrevWord = null;
		mPrevWordCheckSentenceStart = true;
		mPosition = null;
	}

	private ViewVisitorResult checkWord(String word, SpanView view, int offset, boolean checkSentenceStart) {
		// Lets visitDocumentEnd and visitParEnd tell whether any word reached doCheckWord.
		if (!mCheckPerformed) {
			mCheckPerformed = true;
		}
		String prevWord = getPrevWord();
		// A held prefix overrides the caller's flag, since the word's first part decides
		// sentence-start handling.
		if (!prevWord.isEmpty()) {
			checkSentenceStart = mPrevWordCheckSentenceStart;
		}
		String toCheck = (word == null) ? prevWord : prevWord + word;
		ViewVisitorResult result = doCheckWord(toCheck, view, offset, checkSentenceStart);
		// The held word is always consumed, even when the check returns ABORT.
		resetPrevWord();
		return result;
	}
}
