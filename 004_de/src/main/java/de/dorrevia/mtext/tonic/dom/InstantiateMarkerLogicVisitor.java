/*
 * Instantiates parts reached through for-each and visible-if markers and evaluates visible-if
 * marker scripts, stamping the marker that the MarkerLogicManager currently reports onto each new
 * or reused instance. Each marker visit is wrapped in
 * instantiateMarkerStarted/instantiateMarkerEnded on the manager, and part infos query that
 * manager for the active marker during the visit. The constructor hooks the shared exception
 * handler: a pending resource load registers the executing part as a pending load, and each
 * handled exception is recorded per executing part. Exceptions the handler discards when a nested
 * level is thrown away are removed from those records again. MarkerPartInfoParent is the root part
 * info; it creates a MarkerPartInfo for each child part and caches it.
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
 * PartVisitor that instantiates part instances and executes the marker logic defined in them
 */
class InstantiateMarkerLogicVisitor extends InstantiateVisitor {
    private MarkerLogicManager mMarkerLogicManager;
    private boolean mExecutingVisibleIfMarker;

    InstantiateMarkerLogicVisitor(AbstractPart parentPart, AbstractPartInstance parentInstance,
                                  MarkerLogicManager markerLogicManager, int childIndex,
                                  PartInstancePath partInstancePath,
                                  InstantiateVisitorExceptionHandler exceptionHandler,
                                  Set<AbstractPart> pendingLoads) {
        super(parentPart, parentInstance, childIndex);
        mMarkerLogicManager = markerLogicManager;
        setCurrentInstancePath(partInstancePath);
        mPendingLoads = pendingLoads;
        mExceptionHandler = exceptionHandler;
        // When the handler reports a pending resource load, the part being executed at that moment
        // is passed to addPendingLoad; pending loads that occur while no part is executing are not
        // attributed to any part.
        mExceptionHandler.setPendingLoadListener(e -> {
            if (mExecutingPart != null) {
                addPendingLoad(mExecutingPart);
            }
        });
        mExceptionHandler.setExceptionListener(new InstantiateVisitorExceptionHandler.ExceptionListener() {
            @Override
            public void removeNestedLevelExceptions(List<Exception> nestedLevelExceptions) {
                // Called when a nested level is ended with throwAway; List.remove drops the first
                // matching entry for each discarded exception from the executing part's recorded
                // list, so discarded exceptions are no longer attributed to that part.
                if (mExecutingPart != null && Utils.isNotEmpty(nestedLevelExceptions)) {
                    if (mHandledExceptions != null) {
                        List<Exception> handledExceptions = mHandledExceptions.get(mExecutingPart);
                        if (Utils.isNotEmpty(handledExceptions)) {
                            for (Exception nestedLevelException : nestedLevelExceptions) {
                                handledExceptions.remove(nestedLevelException);
                            }
                        }
                    }
                }
            }

            @Override
            public void exceptionOccured(Exception e) {
                // Exceptions that occur while no part is executing are not recorded; the list is
                // put back into the map on every call so a newly created list gets stored.
                if (mExecutingPart != null) {
                    if (mHandledExceptions == null) {
                        mHandledExceptions = new HashMap<>();
                    }
                    List<Exception> partExceptions = mHandledExceptions.get(mExecutingPart);
                    if (partExceptions == null) {
                        partExceptions = new ArrayList<>();
                    }
                    partExceptions.add(e);
                    mHandledExceptions.put(mExecutingPart, partExceptions);
                }

            }
        });
    }

    /**
     * The finally block keeps the manager's started/ended calls paired even when the visit throws;
     * the marker info passed in is what MarkerPartInfo later reads through getInstantiatedMarker.
     */
    public void visitForEachMarkerPart(AbstractPart abstractPart, MarkerInfo markerInfo) throws DOMVisitorException {
        mMarkerLogicManager.instantiateMarkerStarted(abstractPart, markerInfo);
        try {
            resetPartInActiveParentIndex();
            abstractPart.accept(this, null);
        } finally {
            mMarkerLogicManager.instantiateMarkerEnded();
        }
    }

    public void visitVisibleIfMarkerPart(AbstractPart abstractPart) throws DOMVisitorException {
        mMarkerLogicManager.instantiateMarkerStarted(abstractPart, null);
        // The current instance path is pushed so that code run during the visit can look it up in
        // ContextRegistry; it is popped before the manager is told the marker ended, reversing the
        // setup order.
        ContextRegistry.getInstance().push(PartInstancePath.class, getCurrentInstancePath());

        try {
            abstractPart.accept(this, null);
        } finally {
            ContextRegistry.getInstance().pop(PartInstancePath.class);
            mMarkerLogicManager.instantiateMarkerEnded();
        }
    }

    @Override
    protected DOMVisitorResult partStart(AbstractPart part) {
        DOMVisitorResult result = super.partStart(part);
        return result;
    }

    /**
     * Making the root info a MarkerPartInfoParent means every child info created during this visit
     * is a MarkerPartInfo.
     */
    @Override
    PartInfo createPartInfo(AbstractPart parentPart, AbstractPartInstance parentInstance, int childIndex) {
        return new MarkerPartInfoParent(parentPart, parentInstance, childIndex);
    }

    @Override
    protected boolean checkMarkerLogic(AbstractPart abstractPart) {
        // Only parts carrying a for-each or visible-if marker consult the manager, and true is
        // returned only when it says not to continue; all other parts return false.
        if ((abstractPart.getForEachMarker() != null || abstractPart.getVisibleIfMarker() != null) &&
                !mMarkerLogicManager.shouldContinue(abstractPart)) {
            return true;
        }
        return false;
    }

    public void hideUnusedInstances() {
        // Delegates to the current part info.
        mCurrentPart.hideUnreusedInstances();
    }


    /**
     * Per-part info that always asks for recomputation, copies the active marker onto instances
     * and evaluates visible-if marker scripts through its own executor.
     */
    private class MarkerPartInfo extends PartInfo {
        private MarkerPartInfo(PartInfo parent, AbstractPart part, PartInstanceIndex partInstanceIndex) {
            super(parent, part, partInstanceIndex, false);
        }

        @Override
        void inicializeInstanceBuilder(AbstractPartInstance.Builder instanceBuilder) {
            // With no marker being instantiated the builder is left without marker and marker
            // instance.
            MarkerInfo markerInfo = mMarkerLogicManager.getInstantiatedMarker();
            if (markerInfo != null) {
                instanceBuilder.setMarkerInstance(markerInfo.getInstance());
                instanceBuilder.setMarker(markerInfo.getMarker());
            }
        }

        @Override
        void initReusedInstance(AbstractPartInstance result) {
            // The marker fields are set before the superclass initialisation of the reused
            // instance runs.
            MarkerInfo instantiatedMarker = mMarkerLogicManager.getInstantiatedMarker();
            if (instantiatedMarker != null) {
                result.setMarker(instantiatedMarker.getMarker());
                result.setMarkerInstance(instantiatedMarker.getInstance());
            }
            super.initReusedInstance(result);
        }

        @Override
        protected boolean checkNeedRecompute() {
            return true;
        }

        @Override
        protected LogicDefinitionExecutor createLogicDefinitionExecutor(SystemScriptable.SystemPropertiesAccessListener destinationListener) {
            return new MarkerLogicDefinitionExecutor(this, destinationListener);
        }

        @Override
        public boolean isSkipFreezing() {
            // Freezing is skipped except while executeVisibleIfMarker is evaluating a marker
            // script, the only time the flag is true.
            return !mExecutingVisibleIfMarker;
        }

        /**
         * For a part with a visible-if marker, adds "count" and "values" to the expression
         * context. LOOP scope looks markers up by name in the parent for-each scope; any other
         * scope uses a path built from the current instance. The scope markers are then filtered
         * by the marker's occurrence. Example: three scope markers of which occurrence keeps two
         * give count 2 and two resolved texts in values; no scope result gives count 0 and an
         * empty array. Parts without a visible-if marker get neither variable.
         */
        @Override
        public void fillExpressionContext(ExpressionContext context) {
            super.fillExpressionContext(context);
            VisibleIfMarker visibleIfMarker = getPart().getVisibleIfMarker();
            MarkerLogicManager.ScopeResult markersFromScope = null;
            if (visibleIfMarker != null) {
                if (ForEachMarkerScope.LOOP.equals(visibleIfMarker.getScope())) {
                    markersFromScope = mMarkerLogicManager.getMarkersFromParentForEachMarkerScope(getPart(),
                            InstantiateMarkerLogicVisitor.this.getCurrentInstancePath(), visibleIfMarker.getNameRef());
                } else {
                    PartInstancePath partInstancePath = new PartInstancePath(InstantiateMarkerLogicVisitor.this.getCurrentInstance());
                    markersFromScope = mMarkerLogicManager.getMarkersFromElementScope(getPart(), partInstancePath,
                            visibleIfMarker);
                }
                List<MarkerInfo> resultMarkers = null;
                if (markersFromScope != null) {
                    List<MarkerInfo> scopeMarkers = markersFromScope.getScopeMarkers();
                    resultMarkers = mMarkerLogicManager
                            .resolveVisibleIfMarkerOccurence(scopeMarkers, getPart(), InstantiateMarkerLogicVisitor.this.getCurrentInstancePath(),
                                    visibleIfMarker.getOccurrence());
                }
                int count = resultMarkers == null ? 0 : resultMarkers.size();
                List<String> markerValues = new ArrayList<>();
                if (resultMarkers != null) {
                    for (MarkerInfo markerInfo : resultMarkers) {
                        Marker marker = markerInfo.getMarker();
                        // Each marker's text is resolved with that marker's own part instance path
                        // pushed, and the finally pop keeps the registry stack balanced if
                        // resolveText throws.
                        ContextRegistry.getInstance().push(PartInstancePath.class,
                                markerInfo.getMarkerPartInstancePath());
                        try {
                            markerValues.add(marker.resolveText(markerInfo.getInstance(),
                                    marker.getSpan().getStyle().getLanguage()));
                        } finally {
                            ContextRegistry.getInstance().pop(PartInstancePath.class);
                        }
                    }
                }
                context.addScriptable("count", new Untyped(count, true));
                context.addScriptable("values", new Untyped(markerValues.toArray(
                        new String[markerValues.size()]), true));
            }
        }

        private class MarkerLogicDefinitionExecutor extends LogicDefinitionExecutor {
            public MarkerLogicDefinitionExecutor(LogicDefinition logicDefinition, SystemScriptable.SystemPropertiesAccessListener destinationListener) {
                super(logicDefinition, destinationListener);
            }

            @Override
            public boolean executeVisibleIf() {
                // The && short-circuits, so the marker script runs only after the regular
                // visible-if condition has passed.
                if (super.executeVisibleIf() && executeVisibleIfMarker()) {
                    return true;
                }
                return false;
            }

            /**
             * Returns true when the part has no visible-if marker, the script is empty, or design
             * mode is on; otherwise the script result decides. The expression type and freezing
             * flag are set only for the duration and cleared in finally.
             */
            private boolean executeVisibleIfMarker() {
                VisibleIfMarker visibleIfMarker = MarkerPartInfo.this.getPart().getVisibleIfMarker();
                if (visibleIfMarker != null) {
                    mCurrentExpressionType = ExpressionType.VISIBLE_IF_MARKER;
                    mExecutingVisibleIfMarker = true;
                    try {
                        String expression = visibleIfMarker.getScript();
                        if (Utils.isEmpty(expression)) {
                            return true;
                        }
                        if (Root.getDesignMode()) {
                            return true;
                        }
                        return evalExpression(expression);
                    } finally {
                        mExecutingVisibleIfMarker = false;
                        mCurrentExpressionType = null;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Root part info that remembers the child index it was created with, so resetChildIndex
     * returns to that starting value rather than zero.
     */
    private class MarkerPartInfoParent extends PartInfo {
        private int mInitialChildIndex;

        public MarkerPartInfoParent(AbstractPart parentPart, AbstractPartInstance parentInstance,
                                    int childIndex) {
            super(parentPart, parentInstance);
            mChildIndex = childIndex;
            mInitialChildIndex = childIndex;
        }

        @Override
        public void resetChildIndex() {
            mChildIndex = mInitialChildIndex;
        }

        @Override
        protected PartInfo createPartInfo(AbstractPart part) {
            return new MarkerPartInfo(this, part, mPartInstanceIndex);
        }

        @Override
        PartInfo getChildPartInfo(AbstractPart part) {
            // Child infos are cached per part; a cached one has its child index reset and its loop
            // index cleared so a repeated visit starts from the same state as a new one.
            PartInfo result = mChildPartInfos.get(part);
            if (result == null) {
                result = createPartInfo(part);
                mChildPartInfos.put(part, result);
            } else {
                result.resetChildIndex();
                result.mLogicDefinitionExecutor.clearLoopIndex();
            }
            return result;

        }

    }
}
