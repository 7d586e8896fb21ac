/*
 * Walks the document tree and applies marker logic to the part instances along the current
 * instance path. Parts with a for-each marker are instantiated once per marker through an
 * InstantiateMarkerLogicVisitor, and instances left unused are hidden. Parts with a visible-if
 * marker get their visibility evaluated. Loop-scoped marker refs inside spans are preresolved
 * against the markers of their enclosing loop. Two stacks follow the tree nesting: a per-level
 * child counter that gives each part its sibling index, and the context lists pushed to the
 * ContextRegistry. A root start and root end bracket the visit with an exception handler that
 * collects errors and reports them at the end.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInfo;
import de.dorrevia.mtext.tonic.dom.marker.MarkerLogicManager;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MarkerLogicVisitor extends DOMVisitorAdapter
{
    private MarkerLogicManager mMarkerLogicManager = null;

    /**
     * Each entry is the list the registry returned when one ContextSource element was entered.
     * Entries are popped in reverse order, so the registry gets back exactly the list it pushed
     * for that element.
     */
    private Stack<List<Class<? extends Context>>> mPushedContexts = new Stack<>();

    /**
     * Holds one counter per nested level of part children. The top counter is the number of Part
     * and PartRef siblings that have already ended at the current level, and it is read as the
     * child index when a part with marker logic starts.
     */
    private final Stack<Integer> mChildCounter = new Stack<>();

    private InstantiateVisitorExceptionHandler mExceptionHandler;

    /**
     * Passed on unchanged to every InstantiateMarkerLogicVisitor this visitor creates.
     */
    private Set<AbstractPart> mPendingLoads;

    /**
     * The most recently started Span. Span items are resolved against it, which relies on a span's
     * items being visited after the span itself has started.
     */
    private Span mLastSpan;

    public MarkerLogicVisitor(MarkerLogicManager pMarkerLogicManager, Set<AbstractPart> pPendingLoads)
    {
        super(true, new PartInstancePath());
        mPendingLoads = pPendingLoads;
        mMarkerLogicManager = pMarkerLogicManager;
    }

    protected DOMVisitorResult abstractPartStart(DOMVisitor pVisitor, AbstractPart pElement, Map pUserData) throws DOMVisitorException
    {
        // The stack is empty outside any children visit, and index 0 is used there. For example,
        // after two earlier sibling parts have ended at this level, the counter reads 2.
        int childIndex = mChildCounter.isEmpty() ? 0 : mChildCounter.peek().intValue();

        ForEachMarker forEachMarker = pElement.getForEachMarker();
        VisibleIfMarker visibleIfMarker = pElement.getVisibleIfMarker();
        if(forEachMarker != null || visibleIfMarker != null)
        {
            AbstractPart parentPart = ElementFinder.getParentAbstractPart(pElement.getParent());
            AbstractPartInstance currentInstance = getCurrentInstance();
            // A single instantiate visitor handles every marker of this part, so
            // hideUnusedInstances can later tell which instances the loop did not reuse.
            InstantiateMarkerLogicVisitor instantiateVisitor = new InstantiateMarkerLogicVisitor(parentPart, currentInstance, mMarkerLogicManager, childIndex, getCurrentInstancePath(), mExceptionHandler, mPendingLoads);

            if (forEachMarker != null)
            {
                // Markers are looked up for this element on the current instance path. A null
                // result and an empty marker list both lead to hiding.
                MarkerLogicManager.ScopeResult markersScopeResult = mMarkerLogicManager.getMarkersForMarkerLogicElement(pElement, getCurrentInstancePath(), forEachMarker);
                if (markersScopeResult != null && Utils.isNotEmpty(markersScopeResult.getScopeMarkers()))
                {
                    for (MarkerInfo markerInfo : markersScopeResult.getScopeMarkers())
                    {
                        instantiateVisitor.visitForEachMarkerPart(pElement, markerInfo);
                    }
                }
                else
                {
                    // If we have no markers hide all instances of this part
                    for(Iterator i = currentInstance.getChildren().iterator(); i.hasNext(); )
                    {
                        AbstractPartInstance childInstance = (AbstractPartInstance)i.next();
                        // Only child instances created from this very part are hidden. Instances
                        // of other parts under the same parent instance keep their visibility.
                        if(childInstance.getPart() == pElement)
                            childInstance.setVisible(false);
                    }
                }

                // Runs after every marker has been processed, in both the markers and the
                // no-markers branch.
                instantiateVisitor.hideUnusedInstances();
            }
            else
            {
                if(visibleIfMarker != null)
                    instantiateVisitor.visitVisibleIfMarkerPart(pElement);
            }

        }

        // Contexts pushed here are popped in partEnd or partRefEnd. This keeps mPushedContexts in
        // step with the tree.
        pushContexts(pElement);

        return super.abstractPartStart(pVisitor, pElement, pUserData);
    }

    protected DOMVisitorResult visitAbstractPartChildren(DOMVisitor pVisitor, AbstractPart pElement, Map pUserData) throws DOMVisitorException
    {
        // Opens a fresh counter for this children level. The finally block pops it even on an
        // exception, so the enclosing level's counter is back on top.
        mChildCounter.push(0);
        try
        {
            return super.visitAbstractPartChildren(pVisitor, pElement, pUserData);
        }
        finally
        {
            mChildCounter.pop();
        }
    }

    public DOMVisitorResult visitSpanStart(Span pElement, Map pUserData) throws DOMVisitorException
    {
        DOMVisitorResult rc = super.visitSpanStart(pElement, pUserData);
        // Recorded after the superclass call, so that marker refs among this span's items can be
        // preresolved against the span.
        mLastSpan = pElement;
        return rc;
    }

    public DOMVisitorResult visitSpanItemStart(SpanItem pElement, Map pUserData) throws DOMVisitorException
    {
        DOMVisitorResult rc = super.visitSpanItemStart(pElement, pUserData);

        if(pElement instanceof AbstractMarkerRef)
        {
            AbstractMarkerRef markerRef = (AbstractMarkerRef)pElement;
            // Only loop-scoped marker refs are preresolved. Refs with any other scope are left
            // untouched here.
            if(MarkerScope.LOOP.equals(markerRef.getScope()))
                preresolveMarkerFor(markerRef, mLastSpan);
        }

        return rc;
    }

    public DOMVisitorResult visitRootPartStart(RootPart pElement, Map pUserData) throws DOMVisitorException
    {
        // The handler is kept in a field so that every instantiate visitor created during this
        // visit shares it.
        mExceptionHandler = InstantiateVisitorExceptionHandler.install();
        return super.visitRootPartStart(pElement, pUserData);
    }

    public DOMVisitorResult visitRootPartEnd(RootPart pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        // Collected exceptions are reported before the handler is uninstalled.
        mExceptionHandler.reportCollectedExceptions();
        mExceptionHandler.uninstall();
        return super.visitRootPartEnd(pElement, pCurrentResult);
    }

    private void preresolveMarkerFor(AbstractMarkerRef pMarkerRef, Span pSpan)
    {
        // Walks up from the span to the nearest part that has a for-each marker, then finds that
        // part's instance on the current path. When no instance is found, nothing is attached to
        // the ref.
        AbstractPart parentAbstractPart = ElementFinder.getParentAbstractPartWithForEachMarker(pSpan);
        AbstractPartInstance parentAbstractPartInstance =
            mMarkerLogicManager.findInstanceFor(parentAbstractPart, getCurrentInstancePath());
        if(parentAbstractPartInstance != null)
        {
            MarkerLogicManager.ScopeResult forEachMarkersResult =
                mMarkerLogicManager.getMarkersFromMarkerLoop(parentAbstractPart, parentAbstractPartInstance, pMarkerRef.getName(), getCurrentInstancePath());
            if(forEachMarkersResult != null)
            {
                List<MarkerInfo> markersFromMarkerLoop = forEachMarkersResult.getScopeMarkers();
                // If the loop list is non-null but empty, an empty list is still attached for the
                // current instance.
                if (markersFromMarkerLoop != null)
                {
                    MarkerOccurrence occurrence = pMarkerRef.getOccurrence();

                    List<MarkerInfo> preresolvedMarkers = new ArrayList<>();
                    if (Utils.isNotEmpty(markersFromMarkerLoop))
                    {
                        // An occurrence that is not set is treated as FIRST.
                        if (occurrence == null)
                            occurrence = MarkerOccurrence.FIRST;
                        // Example with loop markers [a, b, c]: FIRST and any value not listed give
                        // [a], LAST gives [c], ALL gives [a, b, c], and ALL_BEFORE, PREVIOUS and
                        // NEXT give an empty list.
                        switch (occurrence)
                        {
                            case FIRST:
                            default:
                                preresolvedMarkers.add(markersFromMarkerLoop.get(0));
                                break;
                            case LAST:
                                preresolvedMarkers.add(markersFromMarkerLoop.get(markersFromMarkerLoop.size() - 1));
                                break;
                            case ALL_BEFORE:
                            case PREVIOUS:
                            case NEXT:
                                break;
                            case ALL:
                                preresolvedMarkers.addAll(markersFromMarkerLoop);
                                break;
                        }
                    }
                    pMarkerRef.addPreresolvedMarkers(getCurrentInstance(), preresolvedMarkers);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected DOMVisitorResult contentElementStart(DOMVisitor pVisitor, ContentElement pElement, Map pUserData) throws DOMVisitorException
    {
        pushContexts(pElement);
        return super.contentElementStart(pVisitor, pElement, pUserData);
    }

    protected DOMVisitorResult contentElementEnd(DOMVisitor pVisitor, ContentElement pElement, DOMVisitorResult pCurrentResult) throws DOMVisitorException
    {
        popContexts(pElement);
        return super.contentElementEnd(pVisitor, pElement, pCurrentResult);
    }

    protected DOMVisitorResult partRefEnd(DOMVisitor pVisitor, PartRef pElement, DOMVisitorResult pCurrentResult)
            throws DOMVisitorException {
        popContexts(pElement);
        // Increments the top counter so the next sibling part gets the next child index. The
        // increment is skipped when no children level is active.
        if(!mChildCounter.isEmpty())
            mChildCounter.push(Integer.valueOf(mChildCounter.pop().intValue() + 1));
        return super.partRefEnd(pVisitor, pElement, pCurrentResult);
    }

    protected DOMVisitorResult partEnd(DOMVisitor pVisitor, Part pElement, DOMVisitorResult pCurrentResult)
            throws DOMVisitorException
    {
        popContexts(pElement);
        if(!mChildCounter.isEmpty())
            mChildCounter.push(Integer.valueOf(mChildCounter.pop().intValue() + 1));
        return super.partEnd(pVisitor, pElement, pCurrentResult);
    }

    private void pushContexts(Element pElement)
    {
        if (pElement instanceof ContextSource)
        {
            // The list returned by the registry is stored so that popContexts can hand the same
            // list back.
            mPushedContexts.push(ContextRegistry.getInstance().pushContexts((ContextSource) pElement));
        }
    }

    private void popContexts(Element pElement)
    {
        if (pElement instanceof ContextSource)
        {
            // Pops the top entry. This relies on start and end calls nesting in the same way as
            // the element tree.
            ContextRegistry.getInstance().popContexts(mPushedContexts.pop());
        }
    }
}
