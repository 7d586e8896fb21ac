package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Searches for the next element whose class is exactly the requested one (subclasses never match),
 * optionally filtered by a predicate and by visibility. The search starts either from a root or
 * from an original element. All search state lives in fields, so one instance must not run two
 * searches at the same time.
 */
public abstract class AbstractElementFindingVisitor extends DOMVisitorAdapter {
	private final Language mLanguage;

	/**
	 * Class of the element that should be found.
	 */
	private Class mClass; // requested class

	/**
	 * If the element has been found this is the new element. <code>null</code> if search has failed.
	 */
	private Element mResult; // selected element

	/**
	 * Path of the original element, moved one level up each time the search climbs to the next
	 * parent.
	 */
	private TreePosition mPosition;
	/**
	 * Index, within mParent, of the child the search came from. The resumed parent is scanned from
	 * the next index in the search direction. Tables and paragraphs with translations use extended
	 * indices here.
	 */
	private int mLastIndex;
	/**
	 * 1-based number of the match to accept; zero or less accepts the first match.
	 */
	private int mCount;
	private int mCounter;
	private boolean mVisibleOnly;

	/**
	 * last visited parent
	 */
	protected Element mParent;

	protected VisitorTarget mTarget;
	protected boolean mForward;
	protected Predicate mPredicate;
	protected boolean mIgnoreHeadersFooters = false;

	/**
	 * Without a language no LanguageContext is pushed during a search.
	 */
	public AbstractElementFindingVisitor() {
		this(null);
	}

	protected AbstractElementFindingVisitor(Language language) {
		super(false, null);
		mLanguage = language;
	}

	/**
	 * Search for the next matching element of a specific class.
	 * (Also consider visiblity and argument whether to include headers and footers of tables
	 * in the search.
	 *
	 * @param root             - top level node that is included in the search
	 * @param clazz            - exact class of the element
	 * @param forward          - direction of the search
	 * @param count            - number of the matching element that is accepted
	 * @param target           - visitor target
	 * @param visibleOnly      - include only elements that are visible?
	 * @param ignoreHeadersFooters - ignore headers and footers of tables?
	 * @return the next element of a specific class or <code>null</code>
	 */
	public Element findElement(Element root, Class clazz, boolean forward, int count, VisitorTarget target,
	                           boolean visibleOnly, boolean ignoreHeadersFooters) {
		return findElement(root, clazz, forward, count, target, visibleOnly, ignoreHeadersFooters, null);
	}

	/**
	 * Search for the next matching element of a specific class and/or predicate.
	 * (Also consider visiblity and argument whether to include headers and footers of tables
	 * in the search.
	 *
	 * @param root             - top level node that is included in the search
	 * @param clazz            - exact class of the element
	 * @param forward          - direction of the search
	 * @param count            - number of the matching element that is accepted
	 * @param target           - visitor target
	 * @param visibleOnly      - include only elements that are visible?
	 * @param ignoreHeadersFooters - ignore headers and footers of tables?
	 * @param predicate        - Predicate which must return true to accept the element
	 * @return the next element of a specific class or <code>null</code>
	 */
	public Element findElement(Element root, Class clazz, boolean forward, int count, VisitorTarget target, boolean visibleOnly, boolean ignoreHeadersFooters, Predicate<Element> predicate) {
		if (root == null) {
			return null;
		}

		if (root.getClass() == clazz && predicate == null && count <= 1 && !visibleOnly) {
			return root;
		}

		mClass = clazz;
		mIgnoreHeadersFooters = ignoreHeadersFooters;
		return findNextElement(root, null, forward, count, target, visibleOnly, predicate);
	}

	/**
	 * Search for the next matching element of a specific original element.
	 * (Also consider the matching of the same class to find an element within the group
	 * of same classes.)
	 * The search includes everything below the root element of the original element as root!
	 *
	 * @param original - original element for which to find the next matching element
	 * @param forward  - direction to search in
	 * @param target   - visitor target
	 * @return the next element of the class of original element.
	 */
	public Element findNextElement(Element original, boolean forward, VisitorTarget target) {
		// Count -1 accepts the first match. The class searched for is the original's own class,
		// set in findFromOriginalElement.
		return findNextElement(original.getRoot(), original, forward, -1, target, false, null);
	}

	/**
	 * Search for the next matching element of a specific original element and a Predicate.
	 * (Also consider the matching of the same class to find an element within the group
	 * of same classes.)
	 * The search includes everything below the root element of the original element as root!
	 *
	 * @param original  - original element for which to find the next matching element
	 * @param forward   - direction to search in
	 * @param target    - visitor target
	 * @param predicate - Predicate which must return true to accept the element
	 * @return the next element that fullfill the predicate.
	 */
	public Element findNextElementByPredicate(Element original, boolean forward, VisitorTarget target, Predicate<Element> predicate) {
		return findNextElementByPredicate(original.getRoot(), original, forward, target, false, predicate);
	}

	/**
	 * @param root        - element within which to includes in the search
	 * @param original    - original element for which to find the next matching element
	 * @param forward     - direction to search in
	 * @param target      - visitor target
	 * @param visibleOnly - include only elements that are visible?
	 * @param predicate   - Predicate which must return true to accept the element
	 * @return the next element that fullfill the predicate.
	 */
	public Element findNextElementByPredicate(Element root, Element original, boolean forward, VisitorTarget target, boolean visibleOnly, Predicate<Element> predicate) {
		return findNextElement(root, original, forward, -1, target, visibleOnly, predicate);
	}

	/**
	 * Sets some parameters and delegates to procedures or un-does them. Should be used in all public "findNextElement" Methods.
	 *
	 * @param root        - element within which to includes in the search
	 * @param original    - original element for which to find the next matching element
	 * @param forward     - direction to search in
	 * @param count       - number of the matching element that is accepted
	 * @param target      - visitor target
	 * @param visibleOnly - include only elements that are visible?
	 * @param predicate   - Predicate which must return true to accept the element
	 * @return the next element that fullfill the predicate.
	 */
	protected Element findNextElement(Element root, Element original, boolean forward, int count, VisitorTarget target, boolean visibleOnly, Predicate<Element> predicate) {
		// Every field is reset because the instance may be reused. A stale mParent or mCounter
		// from an earlier search would shift the start position or the count.
		mPredicate = predicate;
		mResult = null;
		mParent = null;
		mForward = forward;
		mCount = count;
		mCounter = 0;
		mTarget = target;
		mVisibleOnly = visibleOnly;
		// The context is pushed only when a language was given and popped in the finally block, so
		// the registry stack stays balanced on return and on exceptions thrown inside the search.
		pushLanguage();
		try {
			if (original == null) {
				// -1 and the child count lie just outside the child range, so one step in the
				// search direction reaches the first or the last child.
				mLastIndex = mForward ? -1 : root.getChildren().size();
				try {
					root.accept(this, null);
				} catch (DOMVisitorException e) {
					return mResult;
				}
				return mResult;
			} else {
				return findFromOriginalElement(root, original);
			}
		} finally {
			popLanguage();
		}
	}

	private void pushLanguage() {
		if (mLanguage != null) {
			ContextRegistry.getInstance().push(LanguageContext.class, new LanguageContext(mLanguage));
		}
	}

	private void popLanguage() {
		if (mLanguage != null) {
			ContextRegistry.getInstance().pop(LanguageContext.class);
		}
	}

	/**
	 * Perform the search starting from and originalElement to the next possible mathing element.
	 * Traverse ancestors to find the next matching element.
	 *
	 * @param root     - element within which to includes in the search
	 * @param original - original element for which to find the next matching element
	 * @return the next element that fullfill the predicate.
	 */
	protected Element findFromOriginalElement(Element root, Element original) {
		mClass = original.getClass();
		mPosition = new TreePosition(original);
		mParent = getParent(original);
		// Each round scans the remaining children of the current parent, then moves one level up.
		// The loop ends only on a match or when mParent is the same instance as root, so root must
		// lie on the original's parent chain.
		while (true) {
			try {
				DOMVisitorResult result = mParent.accept(this, null);
				if (DOMVisitorResult.ABORT.equals(result)) {
					return mResult;
				}
			} catch (DOMVisitorException e) {
				return mResult;
			}
			if (mResult != null) {
				return mResult;
			}
			if (mParent == root) {
				break;
			}
			mParent = getParent(mParent);
		}
		return null;
	}

	private Element getParent(Element current) {
		// Order matters: the index must be read before the position moves up, since it is the
		// child's index within the new parent.
		mLastIndex = mPosition.getLastChildIndex();
		mPosition = mPosition.getParent();
		return current.getParent();
	}

	/**
	 * Check, if an original element is of the class and passes the predicate.
	 * Sets the result if an element is of the requested class (and maybe count API).
	 *
	 * @param element - element to be checked for instance of a special original class
	 * @return if the check passed or not.
	 */
	protected DOMVisitorResult checkElement(Element element) {
		if (mClass == element.getClass() && (mPredicate == null || mPredicate.test(element))) {
			// With count 3 the third matching element is taken and the first two are passed over.
			if (mCount > 0) {
				return checkNthElement(element);
			} else {
				mResult = element;
				return DOMVisitorResult.ABORT;
			}
		} else {
			return DOMVisitorResult.CONTINUE;
		}
	}

	private DOMVisitorResult checkNthElement(Element element) {
		mCounter++;
		if (mCounter == mCount) {
			mResult = element;
			return DOMVisitorResult.ABORT;
		} else {
			return DOMVisitorResult.CONTINUE;
		}
	}

	@Override
	public int getChildrenStartIndex(Element current) {
		if (current == mParent) {
			// When resuming a parent, start one past the child the search came from, so that child
			// and its subtree are not searched again.
			return mForward ? mLastIndex + 1 : mLastIndex - 1;
		}
		return mForward ? 0 : current.getChildren().size() - 1;
	}

	@Override
	public int getChildrenEndIndex(Element current) {
		// End indices are exclusive: the child count going forward, -1 going backward.
		return mForward ? current.getChildren().size() : -1;
	}

	@Override
	public int getChildrenVisitingIncrement(Element current) {
		return mForward ? 1 : -1;
	}

	@Override
	public boolean isVisitingForward() {
		return mForward;
	}

	@Override
	protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
		// A part is visible if at least one of its instances is visible. A part with no instances
		// is treated as hidden and its subtree is skipped.
		if (mVisibleOnly) {
			boolean visible = false;
			PartInstanceIndex index = element.getPartInstanceIndex();
			List<AbstractPartInstance> instances = index.getPartInstanceList(element);
			for (AbstractPartInstance instance : instances) {
				if (instance.isVisible()) {
					visible = true;
					break;
				}
			}
			if (visible) {
				return super.abstractPartStart(visitor, element, userData);
			} else {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
		}
		return super.abstractPartStart(visitor, element, userData);
	}

	@Override
	public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
		// When the search resumes inside this table, its children are walked by hand and
		// SKIP_CHILDREN keeps the adapter from visiting them again. Any other table is only
		// checked as a candidate.
		if (mParent == element) {
			if (mForward) {
				if (visitTableForward(element, userData).equals(DOMVisitorResult.ABORT)) {
					return DOMVisitorResult.ABORT;
				}
			} else {
				if (visitTableBackward(element, userData).equals(DOMVisitorResult.ABORT)) {
					return DOMVisitorResult.ABORT;
				}
			}
			return DOMVisitorResult.SKIP_CHILDREN;
		}
		return checkElement(element);
	}

	/**
	 * Indices used here: rows 0 to childCount-1, headers from -2 downward (three headers: -2, -3,
	 * -4), footers from -999 downward. Forward order is headers, rows, footers. A SKIP_SIBLINGS
	 * from a child ends the walk of the table.
	 */
	private DOMVisitorResult visitTableForward(Table table, Map userData) throws DOMVisitorException {
		// headers
		if (Table.isHeaderIndex(mLastIndex)) {
			// The next header lies one step more negative. With three headers endIndex is -2 - 3 +
			// 1 = -4.
			mLastIndex--;
			int endIndex = -2 - table.getHeaders().size() + 1;
			for (int i = mLastIndex; i >= endIndex; i--) {
				DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
			// After the headers, rows start at index 0.
			mLastIndex = -1;
		}
		// rows
		if (mLastIndex >= -1) {
			mLastIndex++;
			for (int i = mLastIndex; i < table.getChildCount(); i++) {
				DOMVisitorResult accept = table.getChildren().get(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
			// -998 makes the footer test below see -999, and the decrement then starts at the
			// first footer.
			mLastIndex = -998;
		}
		// footers
		if (Table.isFooterIndex(mLastIndex - 1)) {
			mLastIndex--;
			// With two footers endIndex is -999 - 2 + 1 = -1000.
			int endIndex = -999 - table.getFooters().size() + 1;
			for (int i = mLastIndex; i >= endIndex; i--) {
				DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
		}
		return DOMVisitorResult.CONTINUE;
	}

	/**
	 * Backward order is footers (moving toward -999), rows from last to first, then headers moving
	 * toward -2.
	 */
	private DOMVisitorResult visitTableBackward(Table table, Map userData) throws DOMVisitorException {
		// footers
		if (Table.isFooterIndex(mLastIndex)) {
			mLastIndex++;
			for (int i = mLastIndex; i <= -999; i++) {
				DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
			// The decrement below then starts at the last row.
			mLastIndex = table.getChildCount();
		}
		// rows
		if (mLastIndex >= -1) {
			mLastIndex--;
			for (int i = mLastIndex; i >= 0; i--) {
				DOMVisitorResult accept = table.getChildren().get(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
			// The increment below starts at the last header: with three headers, -2 - 3 = -5
			// becomes -4.
			mLastIndex = -2 - table.getHeaders().size();
		}
		// headers
		if (Table.isHeaderIndex(mLastIndex)) {
			mLastIndex++;
			for (int i = mLastIndex; i <= -2; i++) {
				DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
		}
		return DOMVisitorResult.CONTINUE;
	}

	@Override
	public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
		if (mParent == element) {
			// The resumed paragraph is walked by hand. Without visitAllTranslations its remaining
			// content is skipped altogether.
			if (element.hasTranslations() && !visitTranslationsDisabled()) {
				if (visitAllTranslations()) {
					return visitParWithTranslations(element, mLastIndex, userData);
				}
				else {
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			} else {
				return super.visitParStart(element, userData);
			}
		}
		DOMVisitorResult result = checkElement(element);
		// A paragraph that did not match is walked from its start when translations are to be
		// visited; otherwise the adapter visits its children.
		if (DOMVisitorResult.CONTINUE == result) {
			if (element.hasTranslations() && !visitTranslationsDisabled()) {
				if (visitAllTranslations()) {
					return visitParWithTranslations(element, -1, userData);
				}
			}
		}

		return result;
	}

	protected DOMVisitorResult visitParWithTranslations(Par element, int currentChild, Map userData) throws DOMVisitorException {
		if (mForward) {
			return visitParWithTranslationsForward(element, currentChild, userData);
		}
		else {
			return visitParWithTranslationsBackward(element, currentChild, userData);
		}
	}

	/**
	 * Positions: children 0 to childCount-1, translations from childCount onward. Forward order is
	 * all translations, then all children. SKIP_CHILDREN stops the adapter from visiting the
	 * children again.
	 */
	protected DOMVisitorResult visitParWithTranslationsForward(Par element, int lastChild, Map userData) throws DOMVisitorException {
		int childCount = element.getChildCount();
		List<Translation> translations = element.getTranslations().asList();
		// Resuming after the translation at position p continues with translation p + 1 -
		// childCount. For example, 4 children and p 5 give translation 2. Resuming after a child
		// skips all translations.
		int translationCount = translations.size();

		// translations
		if (lastChild == -1 || lastChild >= childCount) {
			// translations are visited before childs -> skip them
			for (int i = lastChild == -1 ? 0 : lastChild + 1 - childCount; i < translationCount; i++) {
				DOMVisitorResult accept = translations.get(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
			// After the translations every child is visited from index 0.
			lastChild = -1;
		}
		// childs
		for (int i = lastChild + 1; i < childCount; i++) {
			DOMVisitorResult accept = element.getChildren().get(i).accept(this, userData);
			if (DOMVisitorResult.ABORT.equals(accept)) {
				return DOMVisitorResult.ABORT;
			}
			if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
				return DOMVisitorResult.CONTINUE;
			}
		}
		return DOMVisitorResult.SKIP_CHILDREN;
	}

	/**
	 * Backward order is the reverse: children from last to first, then translations from last to
	 * first.
	 */
	protected DOMVisitorResult visitParWithTranslationsBackward(Par element, int lastChild, Map userData) throws DOMVisitorException {
		int childCount = element.getChildCount();
		List<Translation> translations = element.getTranslations().asList();
		int translationCount = translations.size();

		// childs
		if (lastChild == -1 || lastChild < childCount) {
			// Starting from -1 begins at the last child; resuming after child p begins at p - 1.
			for (int i = lastChild == -1 ? element.getChildCount() - 1 : lastChild - 1; i >= 0; i--) {
				DOMVisitorResult accept = element.getChildren().get(i).accept(this, userData);
				if (DOMVisitorResult.ABORT.equals(accept)) {
					return DOMVisitorResult.ABORT;
				}
				if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
					return DOMVisitorResult.CONTINUE;
				}
			}
			// Makes the loop below start at translation translationCount - 1. Resuming after
			// translation position p starts it at p - childCount - 1; for example, 4 children and
			// p 6 give translation 1.
			lastChild = childCount + translationCount;
		}
		// translations
		for (int i = lastChild - childCount - 1; i >= 0; i--) {
			DOMVisitorResult accept = translations.get(i).accept(this, userData);
			if (DOMVisitorResult.ABORT.equals(accept)) {
				return DOMVisitorResult.ABORT;
			}
			if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
				return DOMVisitorResult.CONTINUE;
			}
		}
		return DOMVisitorResult.SKIP_CHILDREN;
	}
}
