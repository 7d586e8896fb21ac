/*
 * Instantiates parts driven by for-each and visible-if markers, as a special case of the general
 * instantiate visitor. A caller starts a marker pass with visitForEachMarkerPart or
 * visitVisibleIfMarkerPart. Each brackets the visit with
 * instantiateMarkerStarted/instantiateMarkerEnded on the shared MarkerLogicManager, which supplies
 * the instantiated marker while part infos build or reuse instances. A MarkerPartInfoParent at the
 * root creates one cached MarkerPartInfo per child part. Each MarkerPartInfo stamps the marker
 * onto instances and adds the scripting variables "count" and "values" for visible-if scripts. Its
 * executor then ANDs the part's visible-if script with the marker script. Exceptions and pending
 * loads seen during a part's execution are attributed to the part being executed.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.Untyped;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInfo;
import de.dorrevia.mtext.tonic.dom.marker.MarkerLogicManager;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Visitor implementation to instantiate the marker logic partly
 *
 */
class InstantiateMarkerLogicVisitor extends InstantiateVisitor
{
    /**
     * Shared with the caller; it keeps track of the marker currently being instantiated between
     * the started and ended calls.
     */
    private MarkerLogicManager mMarkerLogicManager;
    /**
     * True only while a visible-if marker script is evaluated; MarkerPartInfo.isSkipFreezing reads
     * it.
     */
    private boolean mExecutingVisibleIfMarker;

    InstantiateMarkerLogicVisitor(AbstractPart parentPart, AbstractPartInstance parentInstance,
            MarkerLogicManager markerLogicManager, int childIndex, PartInstancePath partInstancePath,
            InstantiateVisitorExceptionHandler exceptionHandler, Set<AbstractPart> pendingLoads)
    {
        super(parentPart, parentInstance, childIndex);
        mMarkerLogicManager = markerLogicManager;
        setCurrentInstancePath(partInstancePath);
        mPendingLoads = pendingLoads;
        mExceptionHandler = exceptionHandler;
        // Records the part whose logic was executing when a pending load was reported; reports
        // outside any part execution are dropped.
        mExceptionHandler.setPendingLoadListener(e ->
            {
                if (mExecutingPart != null)
                    addPendingLoad(mExecutingPart);
            } );
        mExceptionHandler.setExceptionListener(new InstantiateVisitorExceptionHandler.ExceptionListener() {
            @Override
            public void removeNestedLevelExceptions(List<Exception> nestedLevelExceptions) {
                // Drops exceptions that belong to a nested level from the executing part's list,
                // so each exception stays recorded against one part.
                if (mExecutingPart != null && Utils.isNotEmpty(nestedLevelExceptions) && mHandledExceptions != null) {
                    List<Exception> handledExceptions = mHandledExceptions.get(mExecutingPart);
                    if (Utils.isNotEmpty(handledExceptions)) {
                        for (Exception nestedLevelException : nestedLevelExceptions) {
                            handledExceptions.remove(nestedLevelException);
                        }
                    }
                }
            }

            @Override
            public void exceptionOccured(Exception e) {
                // Collects handled exceptions per executing part, creating the map and the part's
                // list on first use. The put is needed when the list was just created and is
                // harmless otherwise.
                if (mExecutingPart != null) {
                    if (mHandledExceptions == null)
                        mHandledExceptions = new HashMap<>();
                    List<Exception> partExceptions = mHandledExceptions.get(mExecutingPart);
                    if (partExceptions == null)
                        partExceptions = new ArrayList<>();
                    partExceptions.add(e);
                    mHandledExceptions.put(mExecutingPart, partExceptions);
                }
            }
        });
    }

    public void visitForEachMarkerPart(AbstractPart abstractPart, MarkerInfo markerInfo) throws DOMVisitorException
    {
        mMarkerLogicManager.instantiateMarkerStarted(abstractPart, markerInfo);
        try
        {
            // Resets the part's position in the active parent index before the part is visited
            // again for this marker.
            resetPartInActiveParentIndex();

            abstractPart.accept(this, null);
        }
        finally
        {
            mMarkerLogicManager.instantiateMarkerEnded();
        }
    }

    public void visitVisibleIfMarkerPart(AbstractPart abstractPart) throws DOMVisitorException
    {

        // No marker info is passed for visible-if, unlike for-each.
        mMarkerLogicManager.instantiateMarkerStarted(abstractPart, null);
        // Makes the current instance path available to code that looks it up through the
        // ContextRegistry while the part is visited. It is popped in the finally block in reverse
        // order of the pushes, so the registry stays balanced even when the visit throws.
        ContextRegistry.getInstance().push(PartInstancePath.class, getCurrentInstancePath());
        try
        {
            abstractPart.accept(this, null);
        }
        finally
        {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
            mMarkerLogicManager.instantiateMarkerEnded();
        }
    }

    @Override
    protected DOMVisitorResult partStart(AbstractPart part)
    {
        return super.partStart(part);
    }

    @Override
    PartInfo createPartInfo(AbstractPart parentPart, AbstractPartInstance parentInstance, int childIndex)
    {
        return new MarkerPartInfoParent(parentPart, parentInstance, childIndex);
    }

    @Override
    protected boolean checkMarkerLogic(AbstractPart abstractPart)
    {
        // Only parts carrying a for-each or visible-if marker consult the manager. The result is
        // true exactly when the manager says not to continue with the part, and false for parts
        // without markers.
        if (abstractPart.getForEachMarker() != null || abstractPart.getVisibleIfMarker() != null)
        {
            return !mMarkerLogicManager.shouldContinue(abstractPart);
        }

        return false;
    }

    public void hideUnusedInstances()
    {
        // Delegates to the current part, hiding instances that were not reused in this pass.
        mCurrentPart.hideUnreusedInstances();
    }

    // Part info used while instantiating parts driven by marker logic.
    private class MarkerPartInfo extends PartInfo
    {
        private MarkerPartInfo(PartInfo parent, AbstractPart part, PartInstanceIndex partInstanceIndex)
        {
            // Marker part infos share the parent's instance index.
            super(parent, part, partInstanceIndex, false);
        }

        @Override
        void inicializeInstanceBuilder(AbstractPartInstance.Builder instanceBuilder)
        {
            // Sets only the marker fields on the builder. If no marker is being instantiated, the
            // builder is left untouched.
            MarkerInfo markerInfo = mMarkerLogicManager.getInstantiatedMarker();
            if (markerInfo != null)
            {
                instanceBuilder.setMarkerInstance(markerInfo.getInstance());

                instanceBuilder.setMarker(markerInfo.getMarker());
            }
        }

        @Override
        void initReusedInstance(AbstractPartInstance result)
        {
            MarkerInfo instantiatedMarker = mMarkerLogicManager.getInstantiatedMarker();
            if (instantiatedMarker != null)
            {
                result.setMarker(instantiatedMarker.getMarker());
                result.setMarkerInstance(instantiatedMarker.getInstance());
            }

            // The marker is set before the inherited reuse handling runs, so that handling already
            // sees the new marker and instance.
            super.initReusedInstance(result);
        }

        @Override
        protected boolean checkNeedRecompute()
        {
            // Always recomputes, because the same part can be instantiated under different
            // markers.
            return true;
        }

        @Override
        protected LogicDefinitionExecutor createLogicDefinitionExecutor(SystemScriptable.SystemPropertiesAccessListener destinationListener)
        {
            return new MarkerLogicDefinitionExecutor(this, destinationListener);
        }

        @Override
        public boolean isSkipFreezing()
        {
            // Freezing is skipped except while a visible-if marker script is running.
            return !mExecutingVisibleIfMarker;
        }

        @Override
        public void fillExpressionContext(ExpressionContext context)
        {
            super.fillExpressionContext(context);

            VisibleIfMarker visibleIfMarker = getPart().getVisibleIfMarker();
            MarkerLogicManager.ScopeResult markersFromScope = null;

            if (visibleIfMarker != null)
            {
                // LOOP scope searches the enclosing for-each marker scope by name reference. Any
                // other scope searches the element scope, starting from a path built at the
                // visitor's current instance.
                if (ForEachMarkerScope.LOOP.equals(visibleIfMarker.getScope()))
                {
                    markersFromScope = mMarkerLogicManager.getMarkersFromParentForEachMarkerScope(getPart(),
                            InstantiateMarkerLogicVisitor.this.getCurrentInstancePath(), visibleIfMarker.getNameRef());
                }
                else
                {
                    PartInstancePath partInstancePath = new PartInstancePath(InstantiateMarkerLogicVisitor.this.getCurrentInstance());
                    markersFromScope = mMarkerLogicManager.getMarkersFromElementScope(getPart(), partInstancePath, visibleIfMarker);
                }

                List<MarkerInfo> resultMarkers = null;
                if (markersFromScope != null)
                {
                    List<MarkerInfo> scopeMarkers = markersFromScope.getScopeMarkers();
                    // The occurrence setting narrows the scope markers to the ones the script
                    // should see.
                    resultMarkers = mMarkerLogicManager.resolveVisibleIfMarkerOccurence(scopeMarkers, getPart(),
                            InstantiateMarkerLogicVisitor.this.getCurrentInstancePath(), visibleIfMarker.getOccurrence());
                }

                // Missing scope or resolved markers give count 0 and an empty values array. Two
                // resolved markers whose texts are "A" and "B" give count 2 and values ["A", "B"].
                int count = resultMarkers == null ? 0 : resultMarkers.size();
                List<String> markerValues = new ArrayList<>();

                if (resultMarkers != null)
                {
                    for (MarkerInfo markerInfo : resultMarkers)
                    {
                        Marker marker = markerInfo.getMarker();
                        // Each marker text is resolved with that marker's own instance path in the
                        // registry and in the language of the marker's span style. The path is
                        // popped again even if resolving fails.
                        ContextRegistry.getInstance().push(PartInstancePath.class, markerInfo.getMarkerPartInstancePath());
                        try
                        {
                            markerValues.add(marker.resolveText(markerInfo.getInstance(), marker.getSpan().getStyle().getLanguage()));
                        }
                        finally
                        {
                            ContextRegistry.getInstance().pop(PartInstancePath.class);
                        }
                    }
                }

                // Both variables are added only for parts with a visible-if marker; other parts do
                // not get them.
                context.addScriptable("count", new Untyped(count, true));
                context.addScriptable("values", new Untyped(markerValues.toArray(new String[markerValues.size()]), true));
            }
        }

        private class MarkerLogicDefinitionExecutor extends LogicDefinitionExecutor
        {
            public MarkerLogicDefinitionExecutor(LogicDefinition logicDefinition, SystemScriptable.SystemPropertiesAccessListener destinationListener)
            {
                super(logicDefinition, destinationListener);
            }

            @Override
            public boolean executeVisibleIf()
            {
                boolean topScriptResult = super.executeVisibleIf();
                // Short-circuit AND: when the part's own visible-if script is false, the marker
                // script is not evaluated at all.
                return topScriptResult && executeVisibleIfMarker();
            }

            private boolean executeVisibleIfMarker()
            {
                VisibleIfMarker visibleIfMarker = MarkerPartInfo.this.getPart().getVisibleIfMarker();

                if (visibleIfMarker != null)
                {
                    mCurrentExpressionType = ExpressionType.VISIBLE_IF_MARKER;
                    // The flag and expression type are set for the duration of the evaluation and
                    // cleared in finally, including on the early return.
                    mExecutingVisibleIfMarker = true;
                    try
                    {
                        String expression = visibleIfMarker.getScript();
                        // An empty script, or design mode, counts as visible without evaluation.
                        if (Utils.isEmpty(expression) || Root.getDesignMode())
                            return true;
                        return evalExpression(expression);
                    }
                    finally
                    {
                        mExecutingVisibleIfMarker = false;
                        mCurrentExpressionType = null;
                    }
                }

                // Parts without a visible-if marker are never hidden by this check.
                return true;
            }
        }
    }

    private class MarkerPartInfoParent extends PartInfo
    {
        /**
         * Kept so that resetChildIndex can restore the index passed at construction.
         */
        private int mInitialChildIndex;

        public MarkerPartInfoParent(AbstractPart parentPart, AbstractPartInstance parentInstance, int childIndex)
        {
            super(parentPart, parentInstance);
            mChildIndex = childIndex;
            mInitialChildIndex = childIndex;
        }

        @Override
        public void resetChildIndex()
        {
            mChildIndex = mInitialChildIndex;
        }

        @Override
        protected PartInfo createPartInfo(AbstractPart part)
        {
            // Children get marker-aware part infos that share this parent's instance index.
            return new MarkerPartInfo(this, part, mPartInstanceIndex);
        }

        @Override
        PartInfo getChildPartInfo(AbstractPart part)
        {
            // Part infos are cached per part, so later passes over the same part reuse them. On
            // reuse the child index and loop index are reset, so each pass starts from the initial
            // position instead of continuing where the previous one stopped.
            PartInfo result = mChildPartInfos.get(part);
            if (result == null)
            {
                result = createPartInfo(part);
                mChildPartInfos.put(part, result);
            }
            else
            {
                result.resetChildIndex();
                result.mLogicDefinitionExecutor.clearLoopIndex();
            }
            return result;
        }
    }
}
