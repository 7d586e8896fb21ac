/*
 * Walks the part instances of a document and, for each part carrying a for-each or visible-if
 * marker, has an InstantiateMarkerLogicVisitor create, show or hide that part's instances under
 * the current instance. A for-each part gets one instantiation call per scope marker from the
 * MarkerLogicManager, and its instances are hidden when there are none. Three stacks of traversal
 * state are kept: the index of each part within its parent, the context classes pushed for
 * ContextSource elements (popped again at their end), and the most recent span. Loop-scoped marker
 * references inside that span get their markers pre-resolved. Visiting must begin at a root part,
 * because the exception handler is installed at root start and reported and uninstalled at root
 * end.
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

/**
 * This visitor collects information for marker logic elements so that their occurrence in internal model can be
 * efficiently resolved.
 */
public class MarkerLogicVisitor extends DOMVisitorAdapter
{
   // MarkerLogicManager passed to the constructor
   private MarkerLogicManager mMarkerLogicManager = null;

   // keeps track of pushed context ids to pop them in correct order
   private Stack<List<Class<? extends Context>>> mPushedContexts = new Stack<>();

   // keep track of position of the parts inside their parent
   private final Stack<Integer> mChildCounter = new Stack<>();
   /**
    * Installed in visitRootPartStart, so it is still null for any part visited before a root part
    * has started.
    */
   private InstantiateVisitorExceptionHandler mExceptionHandler;
   /**
    * Only forwarded to every InstantiateMarkerLogicVisitor created here; this class never reads or
    * changes it.
    */
   private Set<AbstractPart> mPendingLoads;
   // last visited span, used to pre-resolve loop markers of its items
   private Span mLastSpan;

   /**
    * NOTE: this visitor iterates only over instances, so be sure that instances are loaded before calling it.
    *
    * @param markerLogicManager Marker logic manager for which marker logic elements shall be processed.
    */
   public MarkerLogicVisitor(MarkerLogicManager markerLogicManager, Set<AbstractPart> pendingLoads)
   {
      super(true, new PartInstancePath());
      mPendingLoads = pendingLoads;
      this.mMarkerLogicManager = markerLogicManager;
   }

   @Override
   protected DOMVisitorResult abstractPartStart(DOMVisitor visitor, AbstractPart abstractPart, Map userData) throws DOMVisitorException
   {
      // The top of mChildCounter counts the parts and part refs already ended under the current
      // parent, so the third child part sees 2; with no parent frame the index is 0.
      int childIndex = mChildCounter.isEmpty() ? 0 : mChildCounter.peek();

      // Marker part elements are instantiated here so that their markers are known when retrieved.
      ForEachMarker forEachMarker = abstractPart.getForEachMarker();
      VisibleIfMarker visibleIfMarker = abstractPart.getVisibleIfMarker();
      // Parts without either marker need no instantiation and only push their contexts below.
      if (forEachMarker != null || visibleIfMarker != null)
      {
         AbstractPart parentPart = ElementFinder.getParentAbstractPart(abstractPart.getParent());
         //NOTE: we assume that all part instances are available by now.
         AbstractPartInstance currentInstance = getCurrentInstance();

         // One instantiation visitor per marked part, bound to the parent part, the current
         // instance, the child index and the current instance path.
         InstantiateMarkerLogicVisitor instantiateVisitor = new InstantiateMarkerLogicVisitor(parentPart,
               currentInstance, mMarkerLogicManager, childIndex, getCurrentInstancePath(), mExceptionHandler, mPendingLoads);
         if (forEachMarker != null)
         {
            MarkerLogicManager.ScopeResult markersScopeResult = mMarkerLogicManager.getMarkersForMarkerLogicElement(abstractPart,
                  getCurrentInstancePath(), forEachMarker);
            // A null result and an empty marker list are treated alike: there is nothing to
            // iterate over.
            if (markersScopeResult == null || !Utils.isNotEmpty(markersScopeResult.getScopeMarkers()))
            {
               // without markers, the instances of this part are hidden here
               Iterator childIterator = currentInstance.getChildren().iterator();
               while (childIterator.hasNext())
               {
                  AbstractPartInstance child = (AbstractPartInstance) childIterator.next();
                  // Identity comparison, so only instances of exactly this part are hidden and
                  // sibling instances of other parts stay visible.
                  if (child.getPart() == abstractPart)
                     child.setVisible(false);
               }
            }
            else
            {
               // Markers are handed over one at a time, in the order the scope result lists them.
               for (MarkerInfo markerInfo : markersScopeResult.getScopeMarkers())
                  instantiateVisitor.visitForEachMarkerPart(abstractPart, markerInfo);
            }
            // Runs on both branches, after all markers have been processed.
            instantiateVisitor.hideUnusedInstances();
         }
         else if (visibleIfMarker != null)
         {
            // Only reached without a for-each marker, so a part carrying both markers is handled
            // by the for-each branch alone.
            instantiateVisitor.visitVisibleIfMarkerPart(abstractPart);
         }
      }
      // Pushed after instantiation, so this part's own contexts are active for its children but
      // not while its marker instances are built.
      pushContexts(abstractPart);
      return super.abstractPartStart(visitor, abstractPart, userData);
   }

   @Override
   protected DOMVisitorResult visitAbstractPartChildren(DOMVisitor visitor, AbstractPart element, Map userData)
         throws DOMVisitorException
   {
      // Opens a fresh counter frame for this part's children; the finally block pops it even on an
      // exception, leaving the parent's counter on top again.
      mChildCounter.push(0);
      try
      {
         return super.visitAbstractPartChildren(visitor, element, userData);
      }
      finally
      {
         mChildCounter.pop();
      }
   }

   @Override
   public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException
   {
      DOMVisitorResult result = super.visitSpanStart(element, userData);
      // Stored after the superclass call and never cleared, so span items visited next refer to
      // the most recently started span.
      mLastSpan = element;
      return result;
   }

   @Override
   public DOMVisitorResult visitSpanItemStart(SpanItem item, Map userData) throws DOMVisitorException
   {
      // Only references with LOOP scope are pre-resolved; every other span item passes through
      // unchanged.
      DOMVisitorResult result = super.visitSpanItemStart(item, userData);

      // pre-resolve markers of loop-scoped marker references
      if (item instanceof AbstractMarkerRef
            && MarkerScope.LOOP.equals(((AbstractMarkerRef) item).getScope()))
         preresolveMarkerFor((AbstractMarkerRef) item, mLastSpan);
      return result;
   }

   @Override
   public DOMVisitorResult visitRootPartStart(RootPart element, Map userData) throws DOMVisitorException
   {
      mExceptionHandler = InstantiateVisitorExceptionHandler.install();
      return super.visitRootPartStart(element, userData);
   }

   @Override
   public DOMVisitorResult visitRootPartEnd(RootPart element, DOMVisitorResult currentResult) throws DOMVisitorException
   {
      mExceptionHandler.reportCollectedExceptions();
      mExceptionHandler.uninstall();
      return super.visitRootPartEnd(element, currentResult);
   }

   private void preresolveMarkerFor(AbstractMarkerRef markerRef, Span span)
   {
      // The loop markers come from the nearest enclosing part with a for-each marker, looked up
      // from the span rather than from the item.
      AbstractPart parentAbstractPart = ElementFinder.getParentAbstractPartWithForEachMarker(span);
      AbstractPartInstance parentAbstractPartInstance = mMarkerLogicManager.findInstanceFor(parentAbstractPart, getCurrentInstancePath());
      // Without an instance for that part in the current path nothing is recorded for this
      // reference.
      if (parentAbstractPartInstance != null)
      {
         MarkerLogicManager.ScopeResult forEachMarkersResult = mMarkerLogicManager.getMarkersFromMarkerLoop(parentAbstractPart, parentAbstractPartInstance, markerRef.getName(), getCurrentInstancePath());
         if (forEachMarkersResult != null)
         {
            List<MarkerInfo> markersFromMarkerLoop = forEachMarkersResult.getScopeMarkers();
            // A non-null but empty list still leads to an empty pre-resolved list being recorded
            // for the current instance.
            if (markersFromMarkerLoop != null)
            {
               MarkerOccurrence occurrence = markerRef.getOccurrence();
               List<MarkerInfo> preresolvedMarkers = new ArrayList<>();
               if (Utils.isNotEmpty(markersFromMarkerLoop))
               {
                  // A reference with no occurrence set behaves like FIRST.
                  if (occurrence == null)
                     occurrence = MarkerOccurrence.FIRST;// default one in case of no occurrence set
                  switch (occurrence)
                  {
                     // Handles FIRST and any value not listed below; with loop markers [a, b, c],
                     // FIRST gives [a], LAST gives [c] and ALL gives [a, b, c].
                     default:
                        preresolvedMarkers.add(markersFromMarkerLoop.get(0));
                        break;
                     case LAST:
                        preresolvedMarkers.add(markersFromMarkerLoop.get(markersFromMarkerLoop.size() - 1));
                        break;
                     case ALL:
                        preresolvedMarkers.addAll(markersFromMarkerLoop);
                        break;
                     // These add nothing, so an empty list is recorded and the reference is left
                     // to be resolved later.
                     case ALL_BEFORE:
                     case PREVIOUS:
                     case NEXT:
                        //these occurrences must be resolved every time
                        break;
                  }
               }
               // Keyed by the current instance, so the same reference can hold a different result
               // for each instance it appears in.
               markerRef.addPreresolvedMarkers(getCurrentInstance(), preresolvedMarkers);
            }
         }
      }
   }

   @Override
   protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) throws DOMVisitorException
   {
      // Paired with the pop in contentElementEnd for the same element.
      pushContexts(element);
      return super.contentElementStart(visitor, element, userData);
   }

   @Override
   protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element, DOMVisitorResult currentResult)
         throws DOMVisitorException
   {
      popContexts(element);
      return super.contentElementEnd(visitor, element, currentResult);
   }

   @Override
   protected DOMVisitorResult partRefEnd(DOMVisitor visitor, PartRef element, DOMVisitorResult currentResult) throws DOMVisitorException
   {
      // Pops the context frame pushed for this element when it is a ContextSource.
      popContexts(element);
      // Increase counter of parent part
      if (!mChildCounter.isEmpty())
         mChildCounter.push(mChildCounter.pop() + 1);
      return super.partRefEnd(visitor, element, currentResult);
   }

   @Override
   protected DOMVisitorResult partEnd(DOMVisitor visitor, Part element, DOMVisitorResult currentResult) throws DOMVisitorException
   {
      // Pops the context frame pushed for this element when it is a ContextSource.
      popContexts(element);
      // Increase counter of parent part
      if (!mChildCounter.isEmpty())
         mChildCounter.push(mChildCounter.pop() + 1);
      return super.partEnd(visitor, element, currentResult);
   }

   private void pushContexts(Element element)
   {
      // Only ContextSource elements push; the returned list of context classes is kept so that the
      // matching pop removes exactly those.
      if (element instanceof ContextSource)
         mPushedContexts.push(ContextRegistry.getInstance().pushContexts(new ContextSource[]{(ContextSource) element}));
   }

   private void popContexts(Element element)
   {
      // Relies on strict start/end nesting: the frame on top must belong to this element, so each
      // ContextSource must be pushed once and popped once, in reverse order.
      if (element instanceof ContextSource)
         ContextRegistry.getInstance().popContexts(this.mPushedContexts.pop());
   }
}
