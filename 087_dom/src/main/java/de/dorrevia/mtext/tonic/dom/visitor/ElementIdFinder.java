/*
 * Walks an element tree for elements whose id equals a search id, either literally or after the
 * current part instance resolves data node expressions inside the stored id. Each find call goes
 * through doFind, which replaces the id, the first-only flag and both result lists, so only the
 * latest search is kept. Every hit records the element together with the part instance current at
 * that moment. In first-only mode the walk aborts at the first hit. The getPartInstance methods
 * read the recorded instances afterwards.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ElementIdFinder extends DOMVisitorAdapter {

    private String mId;

    /**
     * The two lists are kept parallel. Entry i of mPartInstances is the instance that was current
     * when entry i of mElements matched, and it may be null when the hit lay outside any part
     * instance.
     */
    private List<AbstractElement> mElements;
    private List<AbstractPartInstance> mPartInstances;

    private boolean mFirst;

    /**
     * Roots are tried in iteration order and the first root with a hit wins. Each attempt runs a
     * fresh doFind, so the recorded lists describe only the root searched last.
     */
    public AbstractElement findFirstElement(Collection<? extends Element> roots, String id) {
        AbstractElement ret;
        for (Element root : roots) {
            ret = findFirstElement(root, id);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    public AbstractElement findFirstElement(Element root, String id) {
        // A null id or root returns at once, without starting a walk or resetting the recorded
        // results.
        if (id == null || root == null) {
            return null;
        }
        doFind(root, id, true);
        return mElements.isEmpty() ? null : mElements.get(0);
    }

    public List<AbstractElement> findElements(Element root, String id) {
        if (id == null || root == null) {
            return Collections.emptyList();
        }
        doFind(root, id, false);
        // This returns the internal list itself, holding every match in visit order. A later find
        // call replaces it with a new list.
        return mElements;
    }

    protected void doFind(Element root, String id, boolean first) {
        mId = id;
        mFirst = first;
        mElements = new ArrayList<AbstractElement>();
        mPartInstances = new ArrayList<AbstractPartInstance>();
        try {
            root.accept(this, null);
        } catch (DOMVisitorException ex) {
            StaticLoggerFactory.getLogger(getClass()).warn("Error while finding an element with ID: " + id, ex);
        }
    }

    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException {
        return visitAbstractElement(element);
    }

    @Override
    protected DOMVisitorResult visitAbstractPartChildren(DOMVisitor visitor, AbstractPart element, Map userData) throws DOMVisitorException {
        // The part is tested before its children. Its children are only walked through the
        // superclass when that test did not abort.
        DOMVisitorResult result = visitAbstractElement(element);
        return result == DOMVisitorResult.ABORT ? result : super.visitAbstractPartChildren(visitor, element, userData);
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        DOMVisitorResult result = visitAbstractElement(element);
        if (result == DOMVisitorResult.ABORT) {
            return result;
        }
        // Span items are not visited as nodes of their own, so each item that is an
        // AbstractElement is tested here. For example, a search for "x" in first-only mode over a
        // span "s1" holding an item "x" misses the span, hits the item and aborts.
        for (SpanItem i : element.getItems()) {
            if (i instanceof AbstractElement) {
                result = visitAbstractElement((AbstractElement) i);
                if (result == DOMVisitorResult.ABORT) {
                    return result;
                }
            }
        }
        return DOMVisitorResult.CONTINUE;
    }

    protected DOMVisitorResult visitAbstractElement(AbstractElement element) {
        // The literal comparison runs first and needs no part instance. A null element id simply
        // fails it, because equals(null) is false.
        if (mId.equals(element.getId())) {
            return elementFound(element);
        }
        String resolvedId = element.getId();
        // Outside any part instance the resolved id stays the raw id, so the second comparison can
        // only repeat the first. Inside one, expressions are resolved with the current
        // LanguageContext and the instance's own part.
        if (getCurrentInstance() != null) {
            resolvedId = getCurrentInstance().resolveDataNodeExpressions(element.getId(), LanguageContext.get(), getCurrentInstance().getPart());
        }
        // Found an expression that references current id
        if (mId.equals(resolvedId)) {
            return elementFound(element);
        }
        return DOMVisitorResult.CONTINUE;
    }

    protected DOMVisitorResult elementFound(AbstractElement element) {
        mElements.add(element);
        mPartInstances.add(getCurrentInstance());
        // Both lists grow together here, which keeps their indexes aligned. ABORT ends the walk in
        // first-only mode, while CONTINUE collects further hits.
        return mFirst ? DOMVisitorResult.ABORT : DOMVisitorResult.CONTINUE;
    }

    public AbstractPartInstance<AbstractPartInstance> getPartInstance() {
        return Utils.isEmpty(mPartInstances) ? null : mPartInstances.get(0);
    }

    public AbstractPartInstance<AbstractPartInstance> getPartInstance(AbstractElement element) {
        if (element != null && !Utils.isEmpty(mElements)) {
            // indexOf uses equals and returns the earliest position. An element that was never
            // recorded yields -1, which the index overload maps to null.
            return getPartInstance(mElements.indexOf(element));
        }
        return null;
    }

    public AbstractPartInstance<AbstractPartInstance> getPartInstance(int index) {
        // Before any search the list is null, and a negative or too-large index also yields null
        // rather than an exception.
        if (mPartInstances == null) {
            return null;
        } else {
            return index >= 0 && index < mPartInstances.size() ? mPartInstances.get(index) : null;
        }
    }
}
