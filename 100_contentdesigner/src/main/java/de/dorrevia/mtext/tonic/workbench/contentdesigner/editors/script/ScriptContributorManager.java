/*
 * Collects the script contributions of a document by walking it from a root part with a DOM
 * visitor. At each content element and abstract part, every matching element factory creates
 * contributors. Each contribution is kept only if its id string has not been seen. Parts with a UI
 * contribution then have their guide and input-area trees walked recursively with separate
 * factories. Each sibling that produced contributions gets the next number, and nested paths are
 * built from the parent's path. While one element is handled, the manager's mCurrentVisitedElement
 * holds it so guide factories can receive it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ScriptContributorManager {

    /**
     * These four factories are kept in fields because the visitor hands each of them its context
     * before every element; they are also listed in ELEMENT_FACTORIES. Being static, they keep the
     * context of whichever visitor set it last.
     */
    private static final PartDataDefsScriptContributor.Factory DATA_DEF_SCRIPT_FACTORY = new PartDataDefsScriptContributor.Factory();
    private static final DataDefsValidationScriptContributor.Factory DATA_DEF_VAL_SCRIPT_FACTORY = new DataDefsValidationScriptContributor.Factory();
    private static final DataDefsInputFormatScriptContributor.Factory DATA_DEF_INPUT_FORMAT_SCRIPT_FACTORY = new DataDefsInputFormatScriptContributor.Factory();
    private static final DataDefsOutputFormatScriptContributor.Factory DATA_DEF_OUTPUT_FORMAT_SCRIPT_FACTORY = new DataDefsOutputFormatScriptContributor.Factory();

    /**
     * Contributions are added in this order, so when two factories yield the same id the earlier
     * one wins.
     */
    private static final CommonScriptContributor.Factory[] ELEMENT_FACTORIES = {new PartVisibleIfScriptContributor.Factory(), new PartForEachScriptContributor.Factory(),
            new PartVisibleIfMarkerScriptContributor.Factory(), new PartValidationScriptContributor.Factory(), new PartSwitchScriptContributor.Factory(),
            new PartCaseScriptContributor.Factory(), DATA_DEF_SCRIPT_FACTORY, DATA_DEF_VAL_SCRIPT_FACTORY, DATA_DEF_INPUT_FORMAT_SCRIPT_FACTORY, DATA_DEF_OUTPUT_FORMAT_SCRIPT_FACTORY,
            new PartRefParamScriptContributor.Factory(), new TargetScriptContributor.Factory(), new OutputSettingsRefScriptContributor.Factory(),
            new OutputSettingsParamContributor.Factory(), new OutputSettingsUserDataContributor.Factory(), new OutputSettingsRendererMetadataKeysContributor.Factory(),
            new DynamicStyleRefScriptContributor.Factory(), new ImageDataUriPropertyScriptContributor.Factory(), new ImageHyperlinkPropertyScriptContributor.Factory(),
            new ImageAltTextPropertyScriptContributor.Factory(), new AttachmentSectionDataUriPropertyScriptContributor.Factory(),
            new PartRefDataUriPropertyScriptContributor.Factory(), new LanguageScriptContributor.Factory(), new ModificationRightsScriptContributor.Factory(),
            new SpanScriptContributor.Factory(), new AttachmentSectionPdfFieldPropertyScriptContributor.Factory(), new CellScriptContributor.Factory(),
            new ColumnScriptContributor.Factory()};

    /**
     * Factories applied to guide-area items; they also receive the element being visited.
     */
    private static final CommonScriptContributor.Factory[] GUI_FACTORIES = {new ActionLinkVisibleIfContributor.Factory(), new ActionLinkScriptContributor.Factory(),
            new ContentLinkVisibleIfContributor.Factory(), new GuideFolderVisibleIfContributor.Factory()};

    /**
     * Factories applied to input-area items such as groups and fields.
     */
    private static final CommonScriptContributor.Factory[] IAC_FACTORIES = {new GroupVisibleIfContributor.Factory(), new FieldVisibleIfContributor.Factory()};

    private class Visitor extends DOMVisitorAdapter {

        /**
         * Keeps contributions in discovery order; this list is what getContributions returns.
         */
        private final List<ScriptContribution> mScriptContributions;

        /**
         * Keyed by contribution id and used only to skip ids already collected.
         */
        private final Map<String, ScriptContribution> mScriptContributionMap;

        /**
         * One context per walk, recording references that contributors report as processed for the
         * whole traversal.
         */
        private ElementScriptContributor.IContributorContext mContext;

        public Visitor() {
            super(false, new PartInstancePath());
            mScriptContributions = new ArrayList<ScriptContribution>();
            mScriptContributionMap = new HashMap<String, ScriptContribution>();
            mContext = createNewContext();
        }

        public List<ScriptContribution> getScriptContributions() {
            return mScriptContributions;
        }

        private void addContributions(Element element) {

            // Reset before each element so the shared static factories use this visitor's context
            // rather than one left by another visitor.
            DATA_DEF_SCRIPT_FACTORY.setContext(mContext);
            DATA_DEF_VAL_SCRIPT_FACTORY.setContext(mContext);
            DATA_DEF_INPUT_FORMAT_SCRIPT_FACTORY.setContext(mContext);
            DATA_DEF_OUTPUT_FORMAT_SCRIPT_FACTORY.setContext(mContext);

            // Set so processGuideContribution can pass the current element to the guide factories,
            // and cleared at the end of this method.
            mCurrentVisitedElement = element;
            for (CommonScriptContributor.Factory factory : ELEMENT_FACTORIES) {
                if (factory.matchesElement(element)) {
                    // Element factories always get index 0 and no element argument, unlike the UI
                    // factories.
                    List<? extends ScriptContributor> createdContributor = factory.createContributor(element, 0, null);
                    for (final ScriptContributor contributor : createdContributor) {
                        for (ScriptContribution contribution : contributor.getContributions()) {
                            String id = contribution.getID();
                            // With a repeated id only the first contribution is kept; e.g. if two
                            // contributors both yield id "x", the second is dropped.
                            if (!mScriptContributionMap.containsKey(id)) {
                                mScriptContributions.add(contribution);
                                mScriptContributionMap.put(id, contribution);
                            }
                        }
                    }
                }
            }
            // UI contributions go straight into the list and bypass the map, so they are neither
            // deduplicated nor blocking later ids.
            if (element instanceof Part && ((Part) element).getUIContribution() != null) {
                processUIContribution(((Part) element).getUIContribution(), (Part) element, mScriptContributions);
            }
            mCurrentVisitedElement = null;
        }

        private ElementScriptContributor.IContributorContext createNewContext() {
            return new ScriptContributorContext();
        }

        private static class ScriptContributorContext implements ElementScriptContributor.IContributorContext {
            /**
             * Null references are never stored and never reported as processed; lookup is a linear
             * search over the list.
             */
            private List<String> mProcessedReference = new ArrayList<String>();

            @Override
            public boolean processedReference(final String ref) {
                if (ref == null)
                    return false;
                return mProcessedReference.contains(ref);
            }

            @Override
            public void addProcessedReference(String ref) {
                if (ref != null)
                    mProcessedReference.add(ref);
            }
        }

        @Override
        protected DOMVisitorResult contentElementStart(final DOMVisitor visitor, final ContentElement element, @SuppressWarnings("rawtypes") final Map userData)
                throws DOMVisitorException {
            // Contributions are gathered when the element starts, before the adapter continues the
            // walk.
            addContributions((Element) element);
            return super.contentElementStart(visitor, element, userData);
        }

        @Override
        protected DOMVisitorResult abstractPartStart(final DOMVisitor visitor, final AbstractPart element, @SuppressWarnings("rawtypes") final Map userData)
                throws DOMVisitorException {
            addContributions((Element) element);
            return super.abstractPartStart(visitor, element, userData);
        }

        @Override
        public boolean visitAllTranslations() {
            return true;
        }

        @Override
        protected PartRef.VisitorSupport createPartRefVisitorSupport() {
            return new PartRef.VisitorSupport(true);
        }

        @Override
        public boolean visitTableColumns() {
            return true;
        }

    }

    /**
     * Holds the element whose contributions are being gathered, otherwise null; it is the only
     * state the manager keeps between calls.
     */
    private Element mCurrentVisitedElement;

    public Iterable<ScriptContribution> getContributions(RootPart rootPart) {
        Visitor visitor = new Visitor();
        try {
            // No user data is passed; a DOMVisitorException stops the walk early.
            rootPart.accept(visitor, null);
        }
        catch (DOMVisitorException e) {
            // ignored, the contributions collected so far are returned
        }
        // The visitor's own list is returned as is.
        List<ScriptContribution> result = visitor.getScriptContributions();
        return result;
    }

    private void processUIContribution(UIContribution uiContribution, Part part, List<ScriptContribution> result) {

        // Guide and input areas number their top-level items separately, each counter starting at
        // 0, with top-level paths built from an empty parent path.
        AtomicInteger index = new AtomicInteger(0);
        List<ScriptContribution> uiContributions = new ArrayList<>();
        for (GuideContribution gc : uiContribution.getGuideArea()) {
            String path = processGuideContribution(gc, uiContributions, index, "");
            // Children are always walked, using the returned path as parent, even if this item
            // produced nothing and the path is empty.
            processGuideContributionItems(gc.getItems(), uiContributions, path);
        }
        index = new AtomicInteger(0);
        for (InputAreaContribution iac : uiContribution.getInputArea()) {
            String path = processInputAreaContribution(iac, uiContributions, index, "");
            // Only groups have child items in the input area.
            if (iac instanceof Group) {
                processInputAreaContributionItems(((Group) iac).getItems(), uiContributions, path);
            }
        }

        // Runs after both areas are collected, so every UIContributionScriptContributor learns the
        // part that owns this UI contribution.
        for (ScriptContribution scriptContribution : uiContributions) {
            if (scriptContribution.getContributor() instanceof UIContributionScriptContributor) {
                ((UIContributionScriptContributor) scriptContribution.getContributor()).setPart(part);
            }
        }
        result.addAll(uiContributions);
    }

    private void processInputAreaContributionItems(ItemList<InputAreaContribution> items, List<ScriptContribution> result, String parentPath) {
        // Each nesting level has its own counter, so an index counts only siblings that produced
        // contributions.
        AtomicInteger index = new AtomicInteger(0);
        for (InputAreaContribution iac : items) {
            String path = processInputAreaContribution(iac, result, index, parentPath);
            if (iac instanceof Group) {
                processInputAreaContributionItems(((Group) iac).getItems(), result, path);
            }
        }
    }

    private void processGuideContributionItems(ItemList<GuideContribution> items, List<ScriptContribution> result, String parentPath) {
        AtomicInteger index = new AtomicInteger(0);
        for (GuideContribution guideContribution : items) {
            String path = processGuideContribution(guideContribution, result, index, parentPath);
            processGuideContributionItems(guideContribution.getItems(), result, path);
        }
    }

    /**
     * Each matching factory receives the current sibling index. The counter rises at most once per
     * item, however many contributions it yields. For three groups where the second yields none,
     * the indices used are 0, 1 and 1.
     */
    private String processInputAreaContribution(InputAreaContribution iac, List<ScriptContribution> result, AtomicInteger index, String parentPath) {
        boolean created = false;
        String name = "";
        for (CommonScriptContributor.Factory factory : IAC_FACTORIES) {
            if (factory.matchesElement(iac)) {
                List<? extends ScriptContributor> createContributor = factory.createContributor(iac, index.get(), null);
                for (ScriptContributor scriptContributor : createContributor) {
                    // The cast requires every input-area factory to create
                    // InputAreaScriptContributor instances; any other type throws
                    // ClassCastException.
                    InputAreaScriptContributor contributor = (InputAreaScriptContributor) scriptContributor;
                    // The path is taken from the last contributor created, even one without
                    // contributions, so children still get a nested path; "" if no factory
                    // matched.
                    name = contributor.buildContributiorPath(parentPath);
                    List<? extends ScriptContribution> contributions = contributor.getContributions();
                    if (contributions.size() > 0) {
                        result.addAll(contributions);
                        created = true;
                    }
                }
            }
        }
        if (created)
            index.incrementAndGet();
        return name;
    }

    private String processGuideContribution(GuideContribution gc, List<ScriptContribution> result, AtomicInteger index, String parentPath) {
        boolean created = false;
        String name = "";
        for (CommonScriptContributor.Factory factory : GUI_FACTORIES) {
            if (factory.matchesElement(gc)) {
                // Unlike element factories, guide factories receive the element currently being
                // visited as their third argument.
                List<? extends ScriptContributor> createContributor = factory.createContributor(gc, index.get(), mCurrentVisitedElement);
                for (ScriptContributor scriptContributor : createContributor) {
                    UIContributionScriptContributor contributor = (UIContributionScriptContributor) scriptContributor;
                    // As with input areas, the last contributor's path wins and becomes the parent
                    // path for this item's children.
                    name = contributor.buildContributiorPath(parentPath);
                    List<? extends ScriptContribution> contributions = contributor.getContributions();
                    if (contributions.size() > 0) {
                        result.addAll(contributions);
                        created = true;
                    }
                }
            }
        }
        // Only items that yielded at least one contribution advance the sibling index.
        if (created)
            index.incrementAndGet();
        return name;
    }

}
