/*
 * Walks a DOM tree as a visitor and compares the id of each content element, part, span and
 * element-typed span item with the searched id, both as stored and with data-node expressions
 * resolved against the current part instance. doFind resets the search state and then accepts the
 * visitor on the root. findFirstElement aborts at the first match, while findElements collects
 * every match. Matched elements and the part instances they were found in are kept in two
 * index-aligned lists, so the getPartInstance methods only reflect the most recent search on this
 * finder.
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

/**
 * Finds the first occurance of the element or all elements for the given id.
 */
public class ElementIdFinder
        extends DOMVisitorAdapter
{
    private String mId;

    private List<AbstractElement> mElements;

    private List<AbstractPartInstance> mPartInstances;

    private boolean mFirst;

    /**
     * Roots are tried in iteration order. Each single-root call resets the lists, so afterwards
     * the part instances describe only the root searched last.
     */
    public AbstractElement findFirstElement(Collection<? extends Element> pRoots, String pId) {
        for (Element root : pRoots) {
            AbstractElement abstractElement = findFirstElement(root, pId);
            if (abstractElement != null) {
                return abstractElement;
            }
        }
        return null;
    }

    /**
     * Finds the first element with the specified id from the specified root on.
     * @param pRoot The element to find the element in.
     * @param pId The elements id.
     * @return The element or null.
     */
    public AbstractElement findFirstElement(Element pRoot, String pId)
    {
        // Returning here skips doFind, so mElements and mPartInstances keep the results of any
        // earlier search.
        if (pId == null || pRoot == null) {
            return null;
        }
        doFind(pRoot, pId, true);
        return mElements.isEmpty() ? null : mElements.get(0);
    }


    /**
     * Returns all elements in the specified root element that have the specified id.
     * @param pRoot The element to find the element in.
     * @param pId The elements id.
     * @return The list of elements.
     */
    public List<AbstractElement> findElements(Element pRoot, String pId)
    {
        if (pId == null || pRoot == null) {
            return Collections.emptyList();
        }
        doFind(pRoot, pId, false);
        // The finder's own list is returned; a later search assigns new lists rather than clearing
        // this one.
        return mElements;
    }


    protected void doFind(Element pRoot, String pId, boolean first)
    {
        mId = pId;
        mFirst = first;
        // elementFound appends to both lists together, which keeps index i of each list describing
        // the same match.
        mElements = new ArrayList<>();
        mPartInstances = new ArrayList<>();
        try {
            pRoot.accept(this, null);
        } catch (DOMVisitorException e) {
            // Visitor errors are only logged; matches collected before the error stay available to
            // the callers.
            StaticLoggerFactory.getLogger(getClass()).warn("Error while finding an element with ID: " + pId, e);
        }
    }

    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor pVisitor, ContentElement pElement, Map pData)
            throws DOMVisitorException
    {
        return visitAbstractElement(pElement);
    }

    @Override
    protected DOMVisitorResult visitAbstractPartChildren(DOMVisitor pVisitor, AbstractPart pElement, Map pData) throws DOMVisitorException
    {
        DOMVisitorResult result = visitAbstractElement(pElement);
        // The part's children are visited only when the part itself did not end the search with a
        // first-match abort.
        return result == DOMVisitorResult.ABORT ? result : super.visitAbstractPartChildren(pVisitor, pElement, pData);
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span pSpan, Map pData)
            throws DOMVisitorException
    {
        DOMVisitorResult result = visitAbstractElement(pSpan);
        if (result == DOMVisitorResult.ABORT)
        {
            return result;
        }
        // Element-typed span items are checked directly here instead of being visited through the
        // tree, and the span still returns CONTINUE afterwards.
        for (SpanItem spanItem : pSpan.getItems())
        {
            if (spanItem instanceof AbstractElement)
            {
                AbstractElement e = (AbstractElement) spanItem;
                result = visitAbstractElement(e);
                if (result == DOMVisitorResult.ABORT)
                {
                    return result;
                }
            }
        }
        return DOMVisitorResult.CONTINUE;
    }



    protected DOMVisitorResult visitAbstractElement(AbstractElement pElement)
    {
        // Comparing the raw id first means an exact match needs no expression resolution; mId is
        // non-null here, so a null element id simply fails.
        if (mId.equals(pElement.getId())) {
            return elementFound(pElement);
        }
        String resolvedId = pElement.getId();
        // Outside any part instance resolvedId stays the raw id, so the second comparison just
        // repeats the first.
        if (getCurrentInstance() != null) {
            resolvedId = getCurrentInstance().resolveDataNodeExpressions(pElement.getId(), LanguageContext.get(), getCurrentInstance().getPart());
        }
        if (mId.equals(resolvedId)) {
            return elementFound(pElement);
        }
        return DOMVisitorResult.CONTINUE;
    }


    protected DOMVisitorResult elementFound(AbstractElement element)
    {
        mElements.add(element);
        mPartInstances.add(getCurrentInstance());
        return mFirst ? DOMVisitorResult.ABORT : DOMVisitorResult.CONTINUE;
    }

    public AbstractPartInstance<AbstractPartInstance> getPartInstance() {
        // This is the instance of the first match, which is itself null when that element lay
        // outside any part instance.
        return Utils.isEmpty(mPartInstances) ? null : mPartInstances.get(0);
    }


    public AbstractPartInstance<AbstractPartInstance> getPartInstance(AbstractElement abstractElement) {
        if (abstractElement == null || Utils.isEmpty(mElements)) {
            return null;
        }
        else {
            // indexOf takes the first equal element; -1 for an unknown element falls through to
            // null via the range check.
            int i = mElements.indexOf(abstractElement);
            return getPartInstance(i);
        }
    }

    public AbstractPartInstance<AbstractPartInstance> getPartInstance(int i) {
        // Null until a search has run on this finder.
        if (mPartInstances == null) {
            return null;
        }
        if (i < 0 || i >= mPartInstances.size()) {
            return null;
        }
        return mPartInstances.get(i);
    }
}
