/*
 * Builds and refreshes an editor's guide area (content links and action links, some bound to
 * toolbar actions) and its input area (groups, fields and part selectors) from the contributions
 * that a visitor collects while walking a document's root. A full load clears all registries,
 * visits the document, then creates guide entries and input widgets through abstract hooks that a
 * widget-specific subclass implements for its element type E. An update instead snapshots the old
 * contributions, revisits the document and lets updater objects compare old against new.
 * Registered field adapters share one value-change handler. Action links run their script either
 * directly or after a dialog over an input-area group, whose edits are collected and forwarded as
 * one batch when the dialog closes.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.WrappedDataException;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideContibutionState;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance;
import de.dorrevia.mtext.tonic.dom.ui.IgnoreDataExceptionHandler;
import de.dorrevia.mtext.tonic.dom.ui.InputAreaContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.ActionModificationBinding;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

/**
 * Subclasses supply the widget type E and the create, start, end and focus hooks. The defaults of
 * getInputAreaElement and the handler factories return null, so until a subclass overrides them
 * every call to updateUIContribution takes the full rebuild path.
 */
public abstract class AbstractUIContributionManager<E> {

    /**
     * Receives navigation requests from focusDataNode and selectContentId; both callers skip it
     * when the manager was built with a null handler.
     */
    public interface ContentLinkHandler {
        void selectTargetId(String targetId, boolean selectBlockInputField, boolean isTagChanged);

        void selectDataNode(DataNode dataNode);
        
        boolean isResponsiveModeActive();
    }

    public interface ActionLinkOperationCallback {
        void onFinish(boolean success, String message, boolean close);

        void onError(String message, Throwable cause, boolean close);
    }

    /**
     * Runs the scripts behind action links; this class only calls the overload that takes a
     * GuideContributionInstance, passing the stored force-close flag as the second argument.
     */
    public interface ActionScriptHandler {
        void executeActionScript(String scriptId, AbstractPartInstance partInstance, boolean ignoreGuardScripts);
        void executeActionScript(GuideContributionInstance actionLink, boolean ignoreGuardScripts);
    }

    /**
     * Registry of every live field adapter; getInputFieldAdapters scans it to map a data node to
     * its widgets, and clearInputArea empties it together with mGroups and mPartSelectors.
     */
    private final List<AbstractFieldAdapter> mInputFields = new ArrayList<>();
    protected final List<E> mGroups = new ArrayList<>();
    protected final List<IPartSelectorGroup<E, ?>> mPartSelectors = new ArrayList<>();
    protected final UIContributionVisitor mVisitor;
    /**
     * Shared by every registered adapter; registerFieldAdapter and setValueChangeHandler keep all
     * adapters pointing at the current value.
     */
    protected AbstractFieldAdapter.ValueChangeHandler mValueChangeHandler;
    protected final ContentLinkHandler mContentLinkHandler;
    /**
     * Language of the last full load; visitDocument hands it to the visitor, and
     * updateUIContribution compares against it to decide whether a full rebuild is needed.
     */
    private Language mUIContributionLanguage;
    /**
     * Roles read from the user-roles context on each full load only; isInputAllowed checks against
     * them, so a partial update keeps the roles of the last full load.
     */
    private String[] mUserRoles;
    protected RuntimeErrorHandler mErrorHandler;

    /**
     * Per action-link dialog: the latest value of each edited field, and that field's value before
     * its first edit; both are cleared when a new action link starts.
     */
    private Map<AbstractFieldAdapter<?>, Object> mChangedActionValues = new HashMap<>();
    private Map<AbstractFieldAdapter<?>, Object> mOriginActionValues = new HashMap<>();
    private GuideContributionInstance mCurrentActionLinkInstance;
    private ActionScriptHandler mActionScriptHandler;

    /**
     * Set for the action link in progress and also read by the toolbar action handlers when they
     * fire, so a toolbar click uses the flag of the last executed link.
     */
    private boolean mForceClose;
    private boolean mActionLinkCloseDialogCanceled = false;

    protected Controller mController;
    protected AbstractDocumentEditorUI mUi;

    protected AbstractUIContributionManager(ContentLinkHandler contentLinkHandler,
                                         RuntimeErrorHandler errorHandler, ActionScriptHandler actionScriptHandler) {
        // The visitor is created in this constructor, so every constructor path leaves mVisitor
        // non-null.
        mVisitor = new UIContributionVisitor();
        mContentLinkHandler = contentLinkHandler;
        mActionScriptHandler = actionScriptHandler;
        mErrorHandler = errorHandler;
    }

    protected AbstractUIContributionManager(ContentLinkHandler contentLinkHandler,
                                            Controller controller,
                                            ActionScriptHandler actionScriptHandler,
                                            AbstractDocumentEditorUI ui){
        // The controller is passed on as the runtime error handler as well; mController and mUi
        // are set only here, and the toolbar code in updateToolbarActionLinks reads both of them.
        this(contentLinkHandler, controller, actionScriptHandler);
        mController = controller;
        mUi = ui;
        mVisitor.setUI(ui);
    }

    private void loadUIContribution(Document document) {
        // Clearing first prevents widgets, groups and visitor results from the previous document
        // from mixing with the new ones.
        clearUIContribution();
        visitDocument(document);
    }

    private void visitDocument(Document document){
        try {
            // The language must be set before the visit because the visitor resolves contributions
            // in it.
            mVisitor.setLanguage(mUIContributionLanguage);
            // Contexts derived from the root are active only for the duration of the visit; the
            // finally block pops them even when accept throws, so the registry is left as it was.
            List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(new ContextSource[]{document.getRoot()});
            try {
                document.getRoot().accept(mVisitor, null);
            } finally {
                ContextRegistry.getInstance().popContexts(contexts);
            }
        } catch (DOMVisitorException e) {
            // A failed visit is only logged; whatever the visitor collected before the failure is
            // still used by the caller.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
        }
    }

    public void clearUIContribution() {
        mVisitor.clear();
        // Guide widgets are removed by the subclass, then the base registries are emptied; the
        // visitor is cleared first so its lists no longer hold the old contributions.
        clearGuide();
        clearInputArea();
    }

    protected abstract void clearGuide();

    protected void clearInputArea() {
        mInputFields.clear();
        mGroups.clear();
        mPartSelectors.clear();
    }

    protected void registerFieldAdapter(AbstractFieldAdapter adapter) {
        mInputFields.add(adapter);
        // Adapters added after setValueChangeHandler still receive the current handler, which may
        // be null.
        adapter.setValueChangeHandler(mValueChangeHandler);
    }

    protected void unregisterFieldAdapter(AbstractFieldAdapter adapter) {
        mInputFields.remove(adapter);
        // Detaching the handler stops a removed widget from reporting changes.
        adapter.setValueChangeHandler(null);
    }

    protected void registerGroup(E group) {
        mGroups.add(group);
    }

    protected void unregisterGroup(E group) {
        mGroups.remove(group);
    }

    protected void registerPartSelectorGroup(IPartSelectorGroup group) {
        mPartSelectors.add(group);
    }

    protected void unregisterPartSelectorGroup(IPartSelectorGroup group) {
        if (mPartSelectors.contains(group)){
            mPartSelectors.remove(group);
        }
    }

    public HandlerRegistration setValueChangeHandler(AbstractFieldAdapter.ValueChangeHandler handler) {
        mValueChangeHandler = handler;
        // Applies the new handler to every adapter registered so far; later adapters get it
        // through registerFieldAdapter.
        for (AbstractFieldAdapter field : mInputFields) {
            field.setValueChangeHandler(mValueChangeHandler);
        }
        return new HandlerRegistration() {

            @Override
            public void removeHandler() {
                // Removing the registration nulls the handler on all currently registered
                // adapters, whichever handler is in place at that time.
                mValueChangeHandler = null;
                for (AbstractFieldAdapter field : mInputFields) {
                    field.setValueChangeHandler(null);
                }
            }
        };
    }

    /**
     * Returns null for a null node, otherwise a new list, possibly empty, of all adapters bound to
     * that node; nullEqual is used for the comparison.
     */
    protected List<AbstractFieldAdapter> getInputFieldAdapters(DataNode dataNode) {
        if (dataNode != null) {
            List<AbstractFieldAdapter> result = new ArrayList<>();
            for (AbstractFieldAdapter adapter : mInputFields) {
                if (Utils.nullEqual(dataNode, adapter.getDataNode())) {
                    result.add(adapter);
                }
            }
            return result;
        }
        return null;
    }
    
    protected List<AbstractFieldAdapter> getInputFieldAdapters() {
        // Returns the internal list itself, so changes made by a caller affect the registry.
        return mInputFields;
    }

    void createGuideArea(Language language) {
        // Passing null means no old bindings exist, so no toolbar action is hidden on the first
        // build.
        updateToolbarActionLinks(null);

        // Roots are created with a null parent; createGuideEntry then descends into their
        // children.
        for (GuideAreaContributionItem guide : mVisitor.getGuideContribution()) {
            createGuideEntry(guide, null, language);
        }
    }
    
    private void updateToolbarActionLinks(List<ActionModificationBinding> oldActionBindings) {
        // Each action the visitor could not find is reported through the global handler with a
        // formatted message carrying its name and action code; building continues.
        for (ActionModification actionModification : mVisitor.getMissingActions()) {
            String message = mController.formatMessage("ALInToolbarActionNotDefined", actionModification.getName(), actionModification.getActionCode().toString());
            MissingActionException missingActionException = new MissingActionException(message);
            MissingActionException.globalHandler(missingActionException);
        }

        List<ActionModificationBinding> actionBindings = mVisitor.getActionBindings();
        List<ActionModification> mods = new ArrayList<>();
        for (final ActionModificationBinding actionModificationBinding : actionBindings) {
            actionModificationBinding.getModification();
            Action bindingAction = actionModificationBinding.getAction();
            mods.add(actionModificationBinding.getModification());
            // The modification parameter of a binding is expected to be the guide item it was made
            // for; its instance is what the toolbar action will run.
            final GuideAreaContributionItem guideItem = (GuideAreaContributionItem) actionModificationBinding.getModification().getParameter();
            GuideContributionInstance instance = guideItem.getGuideContributionInstance();
            if(oldActionBindings != null){
                // Any old binding for the same Action object, compared by identity, is taken out
                // of the old list so it is not hidden below; removing inside the for-each is only
                // possible because the loop breaks right after.
                for (ActionModificationBinding oldActionModificationBinding : oldActionBindings) {
                    Action actionOld = oldActionModificationBinding.getAction();
                    if(actionOld==bindingAction){
                        oldActionBindings.remove(oldActionModificationBinding);
                        break;
                    }
                }
            }
            
            // The handler captures the instance from this pass and reads mForceClose when the
            // action fires, not when it is bound.
            bindingAction.setActionHandler(new ActionHandler<Enum>() {

                @Override
                public void setActionShortcut(Enum actionCode, Object parameter, Shortcut shortcut) {
                }
                
                @Override
                public void performAction(Action<Enum> action) {
                    executeActionLink(instance, mForceClose);
                }
            });
            List<Exception> problems = new ArrayList<>();
            // Pushes the modification onto the bound action through the controller.
            actionModificationBinding.update(mController, problems);
        }

        if(oldActionBindings != null){
            // Old bindings left over have no current counterpart, so their actions are made
            // invisible rather than removed.
            for (ActionModificationBinding actionModificationB: oldActionBindings) {
                actionModificationB.getAction().setProperty(UIElement.VISIBLE, false);
            }
        }
        
        // One UI-modified event carries every current modification; none is fired when no bindings
        // exist.
        if (!mods.isEmpty()) {
            mUi.fireUIModified(new UIModification(mods, null, null, null, null, null, null));
        }
    }

    protected void createGuideEntry(GuideAreaContributionItem guide, E parent, Language language) {
        // Creates the parent widget before its children so each child can be attached to it,
        // giving a depth-first build of the guide tree.
        E entry = createGuideEntryUI(guide, parent, language);
        
        for (GuideAreaContributionItem child : guide.getChildren()) {
            createGuideEntry(child, entry, language);
        }
    }

    protected void loadAndCreateUIContributions(Document document, Language language, boolean updating) {
        // Language and roles are stored before the visit because visitDocument and isInputAllowed
        // read them.
        mUIContributionLanguage = language;

        mUserRoles = UserRolesContext.getUserRolesFromContext();

        loadUIContribution(document);
        // Guide area is built before the input area, and finishLayout runs only after both exist.
        createGuideArea(language);
        createInputArea(language);
        
        finishLayout();
    }
    
    protected void loadAndCreateUIContributions(Document document, Language language) {
        loadAndCreateUIContributions(document, language, false);
    }

    protected void updateUIContribution(Document document, Language language) {
        E inputAreaElement = getInputAreaElement();
        // Rebuilds from scratch when there is no input-area widget yet or when a non-null language
        // differs from the last one; a null language keeps the current language and allows a
        // partial update.
        if (inputAreaElement == null || (language != null && !language.equals(mUIContributionLanguage))) {
            loadAndCreateUIContributions(document, language, true);
            return;
        } 
        
        // The old contributions and bindings are snapshotted before mVisitor.clear, which would
        // otherwise drop them, so the updaters can compare old and new.
        List<AbstractInputAreaContributionInstance> inputs = UIElementUpdater.copy(mVisitor.getInputAreaContributions());
        List<GuideAreaContributionItem> guide = UIElementUpdater.copy(mVisitor.getGuideContribution());
        List<ActionModificationBinding> oldActionBindings = UIElementUpdater.copy(mVisitor.getActionBindings());
        mVisitor.clear();
        visitDocument(document);
        
        // Updates run after the new visit, so getInputAreaContributions and getGuideContribution
        // already return the new results.
        updateInputArea(document, inputAreaElement, inputs);
        updateGuideArea(document, getGuideAreaElement(), guide, oldActionBindings);
    }
    
    protected <T extends AbstractInputAreaContributionInstance>void updateInputArea(Document document, E inputAreaElement, List<T> oldContributions) {
        // Uses the element handler from createInputAreaElementHandler, which the base class
        // returns as null, so a subclass that reaches this path has to override it.
        InputAreaUpdater updater = new InputAreaUpdater<>(createInputAreaElementHandler());
        updater.update(inputAreaElement, (List) oldContributions, mVisitor.getInputAreaContributions());
    }

    protected void updateGuideArea(Document document, E guideAreaElement, List<GuideAreaContributionItem> oldContributions, List<ActionModificationBinding> oldActionBindings) {
        // Toolbar actions are rebound first; old bindings without a current counterpart are hidden
        // inside that call.
        updateToolbarActionLinks(oldActionBindings);

        GuideAreaUpdater updater = new GuideAreaUpdater<>(createGuideAreaElementHandler());
        updater.update(guideAreaElement, oldContributions, mVisitor.getGuideContribution());
    }
    
    protected E getInputAreaElement() {
        return null;
    }
    
    protected E getGuideAreaElement() {
        return null;
    }

    protected InputAreaUpdater.InputAreaElementHandler<InputAreaUpdater.Item, E> createInputAreaElementHandler() {
        return null;
    }
    
    protected UIElementUpdater.ElementHandler<GuideAreaUpdater.Item, E> createGuideAreaElementHandler() {
        return null;
    }

    protected void finishLayout() {
    }

    protected abstract E createGuideEntryUI(GuideAreaContributionItem guide, E parent,
            Language language);

    /**
     * Returns the data node a content link refers to, or null when the contribution is an action
     * link, has no data-node reference, or has no part instance.
     */
    protected DataNode guideEntrySelected(GuideContributionInstance actionLink) {
        GuideContribution contribution = actionLink.getContribution();
        DataNode dataNode = null;
        if (contribution  instanceof ContentLink) {
            actionLink.setProcessedState(GuideContibutionState.IN_WORK);
            ContentLink contentLink = (ContentLink) contribution ;
            String dataNodeRef = contentLink.getDataNode();
            // The reference is resolved in the part instance's data container, with a script ID
            // generated from the part.
            if (dataNodeRef != null && actionLink.getPartInstance() != null) {
                AbstractPart part = actionLink.getPartInstance().getPart();
                String scriptID = AbstractElement.generateScriptID(part);
                dataNode = actionLink.getPartInstance().getDataContainer().resolveDataNodeReference(dataNodeRef, part, scriptID);
            }
        }
        // Checked separately from the content-link case; an action link selected in the guide
        // always runs without force-close.
        if (contribution  instanceof ActionLink) {
            executeActionLink(actionLink, false);
        }
        return dataNode;
    }
    
    protected void contentLinkProcessed(boolean dataFieldFocused) {
    }
    
    /**
     * The contribution must be an ActionLink, since it is cast unconditionally; it is marked as in
     * work before anything runs.
     */
    public void executeActionLink(GuideContributionInstance actionLink, boolean forceClose) {
        actionLink.setProcessedState(GuideContibutionState.IN_WORK);
        ActionLink actionLinkItem = (ActionLink) actionLink.getContribution();
        // A non-empty group ID means the link first opens a dialog over that input-area group; an
        // unknown ID only shows an error and nothing is executed.
        if (!Utils.isEmpty(actionLinkItem.getInputAreaGroupID())) {
            InputAreaContributionInstance inputAreaContribution = mVisitor.getActionLinkInputAreaContribution(actionLinkItem.getInputAreaGroupID());
            if (inputAreaContribution != null) {
                executeActionLink(actionLinkItem, mUIContributionLanguage, actionLink, inputAreaContribution, forceClose);
            } else {
                mErrorHandler.showErrorDialog("ActionLink execution failed - group with id: " + actionLinkItem.getInputAreaGroupID() + " not found");
            }
        } else {
            executeActionLink(actionLinkItem, mUIContributionLanguage, actionLink, null, forceClose);
        }
    }
    
    private void executeActionLink(ActionLink actionLink, Language language, GuideContributionInstance instance, InputAreaContributionInstance dialogInstance, boolean forceClose) {
        // Clears the edits of any earlier dialog and stores the instance and flag that
        // actionLinkDialogClosed and actionLinkDialogCanceled read later.
        mChangedActionValues.clear();
        mOriginActionValues.clear();
        mCurrentActionLinkInstance = instance;
        mForceClose = forceClose;
        if (dialogInstance != null) {
            // The dialog gets its own handler, so edits are collected here instead of reaching
            // mValueChangeHandler one at a time.
            displayActionGroupDialog(language, dialogInstance, new AbstractFieldAdapter.ValueChangeHandler() {

                public void onValueChanged(AbstractFieldAdapter<?> source, Object newValue,
                        Object oldValue) {
                    // Only the first change of a field records its old value, so oldValues later
                    // holds the value from before the dialog opened, even when that value was null.
                    if (!mOriginActionValues.containsKey(source)) {
                        mOriginActionValues.put(source, oldValue);
                    }
                    // Later edits of the same field overwrite the new value; for example 1 to 2
                    // then 2 to 3 leaves new 3 and old 1.
                    mChangedActionValues.put(source, newValue);
                    
                }

                // Batched changes from the dialog fields are ignored by this handler.
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources,
                        Object[] newValues, Object[] oldValues) {
                }

                @Override
                public void onMultipleValueChanged(AbstractFieldAdapter<?>[] sources,
                        Object[] newValues, Object[] oldValues, Stack<Runnable> callbacks) {
                }

                public void onInvalidValueAdjusted(String message) {
                    // Messages and resets are passed straight to the shared handler, which must be
                    // set while the dialog is open.
                    mValueChangeHandler.onInvalidValueAdjusted(message);
                }

                public void onResetValue(AbstractFieldAdapter<?> source, Object oldValue) {
                    mValueChangeHandler.onResetValue(source, oldValue);
                }
            });
        } else {
            mActionScriptHandler.executeActionScript(instance, forceClose);
        }
    }

    protected abstract void displayActionGroupDialog(Language language, InputAreaContributionInstance instance, AbstractFieldAdapter.ValueChangeHandler handler);
    
    /**
     * Must follow a dialog opened by executeActionLink, since it relies on the maps, instance and
     * flag stored there.
     */
    protected void actionLinkDialogClosed() {
        if (mChangedActionValues.size() > 0) {
            AbstractFieldAdapter[] sources = new AbstractFieldAdapter[mChangedActionValues.size()];
            Object[] newValues = new Object[mChangedActionValues.size()];
            Object[] oldValues = new Object[mChangedActionValues.size()];
            // Builds three parallel arrays from the maps, so index i of each describes one field;
            // the order follows HashMap iteration.
            int i = 0;
            for (Map.Entry<AbstractFieldAdapter<?>, Object> val : mChangedActionValues.entrySet()) {
                AbstractFieldAdapter adapter = val.getKey();
                sources[i] = val.getKey();
                newValues[i] = val.getValue();
                oldValues[i++] = mOriginActionValues.get(adapter);
            }
            // The canceled flag is reset before the batch is forwarded, so a handler can set it
            // again through setActionLinkCloseDialogCanceled.
            mActionLinkCloseDialogCanceled = false;
            Stack<Runnable> callbacks = new Stack<Runnable>();
            // The script is handed to the handler as a callback on the stack instead of being run
            // here, so the handler decides when it runs relative to applying the changes.
            callbacks.push(() -> mActionScriptHandler.executeActionScript(mCurrentActionLinkInstance, mForceClose));
            mValueChangeHandler.onMultipleValueChanged(sources, newValues, oldValues, callbacks);
        } else {
            // With no edits there is nothing to apply, so the script runs at once.
            mActionScriptHandler.executeActionScript(mCurrentActionLinkInstance, mForceClose);
        }
    }
    
    public boolean isActionLinkCloseDialogCanceled() {
        return mActionLinkCloseDialogCanceled;
    }

    public void setActionLinkCloseDialogCanceled(boolean actionLinkCloseDialogCanceled) {
        mActionLinkCloseDialogCanceled = actionLinkCloseDialogCanceled;
    }

    protected void actionLinkDialogCanceled() {
        // Cancelling only records a flag when force-close was requested; the action script is not
        // run in either case.
        if (mForceClose) {
            mActionLinkCloseDialogCanceled = true;
        }
    }

    public boolean focusDataNode(DataNode dataNode) {
        boolean dataFieldFocused = false;
        if (dataNode != null) {
            if (mContentLinkHandler != null) {
                // Selection errors wrapped as data exceptions are swallowed, so focusing the input
                // field still happens.
                try {
                    mContentLinkHandler.selectDataNode(dataNode);
                } catch (WrappedDataException e) {
                }
            }
            // Returns true only when an input field bound to the node got focus; with several
            // bound fields the first registered one is chosen.
            List<AbstractFieldAdapter> fields = getInputFieldAdapters(dataNode);
            if (!Utils.isEmpty(fields)) {
                focusField(fields.get(0));
                dataFieldFocused = true;
            }
        }

        return dataFieldFocused;
    }

    protected void focusField(AbstractFieldAdapter field) {
        field.focus();
    }

    public void selectContentId(String targetId, boolean hasDatanodeRef, boolean canShowModelInsert) {
        // Empty IDs and a missing handler are ignored; the two flags are forwarded in the same
        // order to the handler.
        if (!Utils.isEmpty(targetId) && mContentLinkHandler != null) {
            mContentLinkHandler.selectTargetId(targetId, hasDatanodeRef, canShowModelInsert);
        }
    }

    private void createInputArea(Language language) {
        List<AbstractInputAreaContributionInstance> contributions = mVisitor.getInputAreaContributions();
        // Top-level contributions get a null parent; other subclasses of the contribution type
        // produce nothing.
        for (AbstractInputAreaContributionInstance c : contributions) {
            if (c instanceof InputAreaContributionInstance) {
                createInputArea(null, language, (InputAreaContributionInstance) c, null);
            } else if(c instanceof PartSelectorInputAreaContributionInstance) {
                createPartSelectorArea(null, language, (PartSelectorInputAreaContributionInstance)c);
            }
        }
    }

    protected void createPartSelectorArea(E parentGroup, Language language, PartSelectorInputAreaContributionInstance input) {
        PartSelector partSelector = input.getElement();
        String title = input.getTitle();
        AbstractPartInstance partSelectorInstance = input.getInstance();

        // The selector group is registered right away so focusPartSelectorInstance and
        // getPartSelectorGroupByInstance can find it.
        IPartSelectorGroup<E, ?> currentGroup = startInputAreaPartSelectorGroup(parentGroup, title, input.getElement().getId(), partSelectorInstance);
        registerPartSelectorGroup(currentGroup);

        // Input permission is computed once for the selector and applies to all of its children.
        boolean enabled = isInputAllowed((AbstractInputAreaContributionInstance) input) && !isReadOnly();
        Iterable<PartSelectorChildInputAreaContributionInstance> items = input.getChildren();
        for (PartSelectorChildInputAreaContributionInstance item : items) {
            createSelectorChildArea(currentGroup, partSelector, item, language, enabled);
        }

        // The group is passed on as E through an unchecked cast, so a subclass's selector group is
        // expected to also be an E.
        endInputAreaGroup(parentGroup, (E) currentGroup, title);
    }

    protected abstract void createSelectorChildArea(IPartSelectorGroup<E, ?> partSelectorGroup,
                                                    PartSelector partSelector,
                                                    PartSelectorChildInputAreaContributionInstance item,
                                                    Language language,
                                                    boolean enabled);

    protected void createInputArea(E parentGroup, Language language, InputAreaContributionInstance input,
            AbstractFieldAdapter.ValueChangeHandler customHandler) {
            
        InputAreaContribution contribution = input.getInputAreaContribution();
        
        E currentGroup = parentGroup;

        String title = contribution.getTitle(language);
        // A missing title becomes an empty string before data-node expressions are resolved in it.
        if (title == null) {
            title = "";
        }
        AbstractPartInstance partInstance = input.getPartInstance();
        title = resolveDataExpressionsSilently(language, title, partInstance, partInstance.getPart());

        // A group opens a new parent for its children; a plain entry becomes a field only when it
        // has a data node with a definition.
        if (contribution instanceof Group) {
            currentGroup = startInputAreaGroup(parentGroup, title, language, ((Group) contribution).getId(), input);
            registerGroup(currentGroup);
        } else if (input.getDataNode() != null && input.getDataNode().getDefinition() != null) {
            boolean enabled = isInputAllowed(input) && !isReadOnly();
            createInputAreaField(currentGroup, title, language, input, enabled, customHandler);
        }
        // Children are built even when this entry produced neither a group nor a field, and then
        // attach to the enclosing group.
        Iterable<InputAreaContributionInstance> items = input.getChildren();
        for (InputAreaContributionInstance item : items) {
            createInputArea(currentGroup, language, item, customHandler);
        }
        // The group is closed only after all its children exist, with its own parent passed back.
        if (contribution instanceof Group) {
            endInputAreaGroup(parentGroup, currentGroup, title);
        }
    }

    static String resolveDataExpressionsSilently(Language language, String title,
            AbstractPartInstance partInstance, Element part) {
        // Data errors during resolution are ignored while this handler is pushed; the pop in
        // finally keeps the handler stack balanced even if resolution throws.
        IgnoreDataExceptionHandler.push();
        try {
            return partInstance.resolveDataNodeExpressions(title, language, part);
        } finally {
            IgnoreDataExceptionHandler.pop();
        }
    }

    protected boolean isReadOnly() {
        return false;
    }

    protected boolean isInputAllowed(AbstractInputAreaContributionInstance<InputAreaContributionInstance> input) {
        AbstractPartInstance instance = input.getPartInstance();
        // Checked against the roles captured on the last full load.
        return instance.isAllowed(mUserRoles, PartOperation.INPUT);
    }

    protected abstract void createInputAreaField(E parentGroup, String title, Language language,
            InputAreaContributionInstance input, boolean enabled, AbstractFieldAdapter.ValueChangeHandler customHandler);

    protected abstract E startInputAreaGroup(E parentGroup, String title, Language language,
            String id, InputAreaContributionInstance input);

    protected abstract IPartSelectorGroup<E, ?> startInputAreaPartSelectorGroup(E parentGroup, String title, String id, AbstractPartInstance input);

    protected void endInputAreaGroup(E parentGroup, E currentGroup, String title) {
    }

    /**
     * False for a null node or when no registered adapter is bound to it.
     */
    public boolean isDataNodeInInput(DataNode dataNode) {
        if (dataNode == null) {
            return false;
        }
        return !Utils.isEmpty(getInputFieldAdapters(dataNode));
    }

    protected Language getLanguage() {
        return mUIContributionLanguage;
    }

    protected abstract void resetLastChangedField();

    public Queue<GuideContributionInstance> getRunOnCloseActionLinkQueue() {
        return mVisitor.getRunOnCloseActionLinkQueue();
    }

    public Queue<GuideContributionInstance> getRunOnOpenActionLinkQueue() {
        return mVisitor.getRunOnOpenActionLinkQueue();
    }

    protected GuideContributionInstance getRunOnOpenContentLink() {
        return mVisitor.getRunOnOpenContentLink();
    }
    
    public void focusPartSelectorInstance(AbstractPartInstance partSelectorInstance){
        // Only the first group whose instance equals the given one is focused; with no match
        // nothing happens.
        for(IPartSelectorGroup<E, ?> partSelectorGroup : mPartSelectors){
            AbstractPartInstance partSelectorGroupInstance = partSelectorGroup.getPartSelectorInstance();
            if(partSelectorGroupInstance.equals(partSelectorInstance)){
                focusPartSelectorGroup(partSelectorGroup);
                break;
            }
        }
    }

    public IPartSelectorGroup<E, ?> getPartSelectorGroupByInstance(AbstractPartInstance partSelectorInstance){
        for(IPartSelectorGroup<E, ?> partSelectorGroup : mPartSelectors){
            AbstractPartInstance partSelectorGroupInstance = partSelectorGroup.getPartSelectorInstance();
            if(partSelectorGroupInstance.equals(partSelectorInstance)){
                return partSelectorGroup;
            }
        }

        return null;
    }
    
    protected abstract void focusPartSelectorGroup(IPartSelectorGroup<E, ?> partSelectorGroup);

    /**
     * True when the instance is a child of a ONE_OF selector, or when its nearest selector-child
     * ancestor is; further ancestors are not checked.
     */
    public static boolean needNavigationHandler(AbstractInputAreaContributionInstance instance) {
        if(isOneOfSelectorInstance(instance)) {
            return true;
        }

        // For example, a field inside a group inside a ONE_OF selector child climbs past the group
        // to that child and returns true.
        AbstractInputAreaContributionInstance inputAreaContributionInstance = instance.getParent();
        //need to check up parents to search selector child -> if not found do nothing
        while (inputAreaContributionInstance != null && !(inputAreaContributionInstance instanceof PartSelectorChildInputAreaContributionInstance)) {
            inputAreaContributionInstance = inputAreaContributionInstance.getParent();
        }
        if (inputAreaContributionInstance instanceof PartSelectorChildInputAreaContributionInstance) {
            return isOneOfSelectorInstance(inputAreaContributionInstance);
        }
        return false;
    }

    protected static boolean isOneOfSelectorInstance(AbstractInputAreaContributionInstance instance) {
        if(instance instanceof PartSelectorChildInputAreaContributionInstance){
            PartSelectorChild partSelectorChild = ((PartSelectorChildInputAreaContributionInstance)instance).getElement();
            // Calling equals on the constant is false for a selector without a constraint instead
            // of failing.
            if(partSelectorChild.getParent() instanceof PartSelector
                    && PartSelectorConstraint.ONE_OF.equals(((PartSelector)partSelectorChild.getParent()).getConstraint())){
                return true;
            }
        }

        return false;
    }
}
