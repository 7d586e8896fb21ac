/*
 * Searches a document tree for an element whose class equals a given class exactly, optionally
 * filtered by a predicate, counted to the nth match, limited to visible parts and run under a
 * given language. It either walks down from a root (findElement), or starts at an original element
 * and climbs one ancestor at a time, visiting only the children after (or before, when walking
 * backward) the child it came from, until a match is found or the root has been searched. The
 * search state lives in fields that findNextElement resets and that all the callbacks share. The
 * child-index callbacks, together with hand-written loops for tables and translated paragraphs,
 * make the generic traversal resume just past the position it came from.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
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
 * Base class for element visitors that traverse part templates and template contexts / instance to find the next element
 * of a certain or any type.
 */
public abstract class AbstractElementFindingVisitor extends DOMVisitorAdapter {
   /**
    * Language pushed as a LanguageContext for the length of each search; null leaves the current
    * context as it is.
    */
   private final Language mLanguage;
   /**
    * Class an element must equal exactly, not a subclass, to match.
    */
   private Class mClass;
   private Element mResult;
   /**
    * Tree position of mParent, moved up one level by each getParent call.
    */
   private TreePosition mPosition;
   /**
    * Index, within mParent, of the child the walk came from; tables use negative indices for
    * headers and footers, and paragraphs use indices past their children for translations.
    */
   private int mLastIndex;
   /**
    * Which match to return: a value above zero picks the nth match counted in mCounter, any other
    * value picks the first.
    */
   private int mCount;
   private int mCounter;
   private boolean mVisibleOnly;
   /**
    * Ancestor whose children are being resumed; the callbacks compare against it to start past
    * mLastIndex instead of at either end.
    */
   protected Element mParent;
   protected VisitorTarget mTarget;
   protected boolean mForward;
   protected Predicate mPredicate;
   protected boolean mIgnoreHeadersFooters = false;

   /**
    * Builds a visitor that leaves the language context unchanged.
    */
   public AbstractElementFindingVisitor() {
      this(null);
   }

   protected AbstractElementFindingVisitor(Language language) {
      super(false, null);
      mLanguage = language;
   }

   public Element findElement(Element root, Class clazz, boolean forward, int count, VisitorTarget target,
                              boolean visibleOnly, boolean ignoreHeadersFooters) {
      return findElement(root, clazz, forward, count, target, visibleOnly, ignoreHeadersFooters, null);
   }

   /**
    * Searches below root only; root itself is returned as soon as its class equals clazz exactly,
    * before the predicate and count are checked.
    */
   public Element findElement(Element root, Class clazz, boolean forward, int count, VisitorTarget target,
                              boolean visibleOnly, boolean ignoreHeadersFooters, Predicate<Element> predicate) {
      if (root == null) {
         return null;
      }
      if (root.getClass() == clazz) {
         return root;
      }
      // mClass is set here because findNextElement does not set it when no original is given.
      mClass = clazz;
      mIgnoreHeadersFooters = ignoreHeadersFooters;
      return findNextElement(root, null, forward, count, target, visibleOnly, predicate);
   }

   /**
    * Find the next element but within the tree of the original's root
    *
    * @param original the element to start
    * @return the next element or <code>null</code>
    */
   public Element findNextElement(Element original, boolean forward, VisitorTarget target) {
      // Passes count -1 and no predicate, so the first following element of the original's exact
      // class is returned.
      return findNextElement(original.getRoot(), original, forward, -1, target, false, null);
   }

   public Element findNextElementByPredicate(Element original, boolean forward, VisitorTarget target,
                                             Predicate<Element> predicate) {
      return findNextElementByPredicate(original.getRoot(), original, forward, target, false, predicate);
   }

   /**
    * A match must also have the original's exact class, since findFromOriginalElement sets mClass
    * from the original.
    */
   public Element findNextElementByPredicate(Element root, Element original, boolean forward,
                                             VisitorTarget target, boolean visibleOnly, Predicate<Element> predicate) {
      return findNextElement(root, original, forward, -1, target, visibleOnly, predicate);
   }

   protected Element findNextElement(Element root, Element original, boolean forward, int count,
                                     VisitorTarget target, boolean visibleOnly, Predicate<Element> predicate) {
      // Every search field is reset so that a reused visitor carries no result or counter over
      // from the previous call.
      mPredicate = predicate;
      mResult = null;
      mParent = null;
      mForward = forward;
      mCount = count;
      mCounter = 0;
      mTarget = target;
      mVisibleOnly = visibleOnly;
      // Popped in the finally block so the context stack stays balanced even when the walk throws.
      pushLanguage();
      try {
         if (original == null) {
            // With no original there is no resume point, so mLastIndex lies just outside the
            // root's child range; mParent is null, so start indices come from the either-end
            // branch.
            mLastIndex = mForward ? -1 : root.getChildren().size();
            try {
               // A DOMVisitorException ends the walk early, and whatever mResult holds at that
               // moment is returned.
               root.accept(this, null);
            } catch (DOMVisitorException e) {
               // break the visiting...
            }
            return mResult;
         }
         return findFromOriginalElement(root, original);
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
    * Example: original at child 5 of P, and P at child 2 of R; going forward, P is visited from
    * child 6, then R from child 3, and so on upward.
    */
   protected Element findFromOriginalElement(Element root, Element original) {
      mClass = original.getClass();
      mPosition = new TreePosition(original);
      // getParent both records the original's index in its parent as mLastIndex and moves
      // mPosition up.
      mParent = getParent(original);
      while (true) {
         try {
            // Accepting the parent starts its child loop at mLastIndex plus or minus one through
            // getChildrenStartIndex.
            DOMVisitorResult result = mParent.accept(this, null);
            if (DOMVisitorResult.ABORT == result) {
               break;
            }
         } catch (DOMVisitorException e) {
            break;  // break the visiting...
         }

         if (mResult != null) {
            break;
         }

         if (mParent == root) { // reached the root without finding a next element
            return null;
         }

         mParent = getParent(mParent);
      }

      return mResult;
   }

   private Element getParent(Element current) {
      // Read before mPosition moves up, since it is the index of the child being left.
      mLastIndex = mPosition.getLastChildIndex();
      mPosition = mPosition.getParent();
      return current.getParent();
   }

   protected DOMVisitorResult checkElement(Element element) {
      // Exact class comparison, so subclasses never match; the predicate is only consulted for
      // elements whose class matches.
      if (mClass != element.getClass() || (mPredicate != null && !mPredicate.test(element))) {
         return DOMVisitorResult.CONTINUE;
      }

      if (mCount > 0) {
         return checkNthElement(element);
      }

      mResult = element;
      return DOMVisitorResult.ABORT;
   }

   private DOMVisitorResult checkNthElement(Element element) {
      // Example with mCount 3: the first two matches return CONTINUE, and the third is stored and
      // aborts the walk.
      ++mCounter;
      if (mCounter == mCount) {
         mResult = element;
         return DOMVisitorResult.ABORT;
      }

      // we force here that the visitor doesn't quit the visiting, so finally the searched element that is the _nth_
      // element to find is reached
      return DOMVisitorResult.CONTINUE;
   }

   @Override
   public int getChildrenStartIndex(Element current) {
      if (current == mParent) {
         // Resumes right after (or before) the child the walk came from, so that child and the
         // ones already passed are not revisited.
         return mForward ? mLastIndex + 1 : mLastIndex - 1;
      }

      return mForward ? 0 : current.getChildren().size() - 1;
   }

   @Override
   public int getChildrenEndIndex(Element current) {
      // The end index is exclusive: the size when going forward, -1 when going backward.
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
      // A part is entered only if at least one of its instances is visible; a part with no
      // instances is skipped.
      if (mVisibleOnly) {
         PartInstanceIndex index = element.getPartInstanceIndex();
         List<AbstractPartInstance> instances = index.getPartInstanceList(element);
         boolean visible = false;
         for (AbstractPartInstance instance : instances) {
            if (instance.isVisible()) {
               visible = true;
               break;
            }
         }
         if (visible) {
            return super.abstractPartStart(visitor, element, userData);
         }

         return DOMVisitorResult.SKIP_CHILDREN;
      }
      return super.abstractPartStart(visitor, element, userData);
   }

   @Override
   public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
      // The table being resumed is walked by hand because headers and footers lie outside the
      // plain child list; SKIP_CHILDREN stops the adapter from visiting its children again.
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

      // Any other table is itself a candidate.
      return checkElement(element);
   }

   /**
    * Forward order is headers, body children, then footers; the end-index arithmetic places
    * headers at -2, -3, ... and footers at -999, -1000, .... Example with two headers, three rows
    * and one footer, starting at header -2: header -3, rows 0 to 2, then footer -999.
    */
   private DOMVisitorResult visitTableForward(Table table, Map userData) throws DOMVisitorException {
      if (Table.isHeaderIndex(mLastIndex)) {
         // The next header in forward order lies one index lower.
         mLastIndex--;
         int endIndex = -2 - table.getHeaders().size() + 1;
         for (int i = mLastIndex; i >= endIndex; i--) {
            DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               // SKIP_SIBLINGS ends this table but returns CONTINUE, so the upward climb goes on.
               return DOMVisitorResult.CONTINUE;
            }
         }
         // With the headers done, -1 makes the body loop start at row 0.
         mLastIndex = -1;
      }

      // Reached only for a body index or the -1 set above; a start inside the footers skips the
      // body.
      if (mLastIndex >= -1) {
         mLastIndex++;
         for (int i = mLastIndex; i < table.getChildCount(); i++) {
            DOMVisitorResult accept = ((TableChild) table.getChildren().get(i)).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }
         mLastIndex = -998;  // so the first footer is visited
      }

      // Also true when starting inside the footers; the decrement then makes mLastIndex the next
      // footer to visit.
      if (Table.isFooterIndex(mLastIndex - 1)) {
         mLastIndex--;
         int endIndex = -999 - table.getFooters().size() + 1;
         for (int i = mLastIndex; i >= endIndex; i--) {
            DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }
      }

      return DOMVisitorResult.CONTINUE;
   }

   /**
    * Backward is the mirror: footers back toward -999, body rows from the end down to 0, then
    * headers from the last one up to -2.
    */
   private DOMVisitorResult visitTableBackward(Table table, Map userData) throws DOMVisitorException {
      if (Table.isFooterIndex(mLastIndex)) {
         mLastIndex++;
         for (int i = mLastIndex; i <= -999; i++) {
            DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }
         // childCount makes the decrement below start at the last body row.
         mLastIndex = table.getChildCount();
      }

      if (mLastIndex >= -1) {
         mLastIndex--;
         for (int i = mLastIndex; i >= 0; i--) {
            DOMVisitorResult accept = ((TableChild) table.getChildren().get(i)).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }
         // Example with two headers: -2 - 2 is -4, and the increment below starts the header loop
         // at -3.
         mLastIndex = -2 - table.getHeaders().size();  // so the last header is visited first
      }

      if (Table.isHeaderIndex(mLastIndex)) {
         mLastIndex++;
         for (int i = mLastIndex; i <= -2; i++) {
            DOMVisitorResult accept = table.resolveChildElement(i).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }
      }

      return DOMVisitorResult.CONTINUE;
   }

   @Override
   public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
      if (mParent == element) {
         // When only some languages are selected, the resumed paragraph is not descended into at
         // all.
         if (element.hasTranslations() && !visitTranslationsDisabled()) {
            if (visitAllTranslations()) {
               return visitParWithTranslations(element, mLastIndex, userData);
            } else { // we have only selected languages
               return DOMVisitorResult.SKIP_CHILDREN;
            }
         }
         return super.visitParStart(element, userData); // let the children be visited
      }
      DOMVisitorResult result = checkElement(element);
      // the paragraph itself doesn't match, so continue with its children and translations
      if (DOMVisitorResult.CONTINUE == result && element.hasTranslations() && !visitTranslationsDisabled() && visitAllTranslations()) {
         // -1 makes the helper walk all translations and children; it returns SKIP_CHILDREN, so
         // the adapter does not visit them a second time.
         return visitParWithTranslations(element, -1, userData);
      }
      return result;
   }

   protected DOMVisitorResult visitParWithTranslations(Par element, int currentChild, Map userData) throws DOMVisitorException {
      if (mForward) {
         return visitParWithTranslationsForward(element, currentChild, userData);
      }

      return visitParWithTranslationsBackward(element, currentChild, userData);
   }

   /**
    * Indices from childCount upward address translations, so lastChild childCount + k means
    * translation k, and forward order is translations before children. Example with 3 children and
    * 2 translations: lastChild 3 is translation 0, so translation 1 is visited, then children 0 to
    * 2.
    */
   protected DOMVisitorResult visitParWithTranslationsForward(Par element, int lastChild, Map userData) throws DOMVisitorException {
      int childCount = element.getChildCount();
      List<Translation> translations = element.getTranslations().asList();
      int translationCount = translations.size();
      if (lastChild == -1 || lastChild >= childCount) { // not visited children anymore, go to the translations
         for (int i = lastChild == -1 ? 0 : lastChild + 1 - childCount; i < translationCount; i++) {
            DOMVisitorResult accept = translations.get(i).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }

         lastChild = -1; // here we set -1 because the next check will start with lastChild + 1
      }

      // When starting inside the children, only the later children are visited, since the
      // translations come earlier in forward order.
      for (int i = lastChild + 1; i < childCount; i++) {
         DOMVisitorResult accept = ((ParChild) element.getChildren().get(i)).accept(this, userData);
         if (DOMVisitorResult.ABORT.equals(accept)) {
            return DOMVisitorResult.ABORT;
         } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
            return DOMVisitorResult.CONTINUE;
         }
      }

      // SKIP_CHILDREN because the children have already been visited here.
      return DOMVisitorResult.SKIP_CHILDREN;
   }

   /**
    * Backward order is children, then translations, the reverse of the forward walk; when starting
    * in a translation, only the earlier translations are visited.
    */
   protected DOMVisitorResult visitParWithTranslationsBackward(Par element, int lastChild, Map userData) throws DOMVisitorException {
      int childCount = element.getChildCount();
      List<Translation> translations = element.getTranslations().asList();
      int translationCount = translations.size();
      if (lastChild == -1 || lastChild < childCount) { // visit the remaining children first, then the translations
         // lastChild -1 means a fresh paragraph, so the walk starts at its last child.
         for (int i = lastChild == -1 ? element.getChildCount() - 1 : lastChild - 1; i >= 0; i--) {
            DOMVisitorResult accept = ((ParChild) element.getChildren().get(i)).accept(this, userData);
            if (DOMVisitorResult.ABORT.equals(accept)) {
               return DOMVisitorResult.ABORT;
            } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
               return DOMVisitorResult.CONTINUE;
            }
         }

         lastChild = childCount + translationCount; // here we set this large number because the next check will start with lastChild - 1 - childCount
      }

      for (int i = lastChild - childCount - 1; i >= 0; i--) {
         DOMVisitorResult accept = translations.get(i).accept(this, userData);
         if (DOMVisitorResult.ABORT.equals(accept)) {
            return DOMVisitorResult.ABORT;
         } else if (DOMVisitorResult.SKIP_SIBLINGS.equals(accept)) {
            return DOMVisitorResult.CONTINUE;
         }
      }

      return DOMVisitorResult.SKIP_CHILDREN;
   }
}
