/*
 * Builds and refreshes an editor's guide area (content links, action links, toolbar actions) and
 * input area (groups, fields, part selectors) from the UI contributions that a
 * UIContributionVisitor collects from a document. A full load clears all state, visits the
 * document root with its contexts pushed, then creates the guide area, the input area and the
 * final layout in that order. An update either rebuilds everything or compares snapshots of the
 * old contributions with a fresh visit through the area updaters. Subclasses create the widgets of
 * type E through the abstract hooks, while this class keeps the registries of fields, groups and
 * part selector groups. It also runs action links, either directly or after a dialog whose
 * recorded field changes are replayed when it closes.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

/**
 * E is the widget type of the concrete UI toolkit, used both for groups and for guide entries, so
 * one created object can be passed back as a parent.
 */
public abstract class AbstractUIContributionManager<E> {

	/**
	 * Holds the contributions of the last visit. It is cleared and refilled on every load or
	 * update, and all contribution getters read from it.
	 */
	protected final UIContributionVisitor mVisitor;

	/**
	 * Every adapter registered here gets the current value change handler, so handler changes
	 * reach all live fields.
	 */
	private final List<AbstractFieldAdapter> mInputFields = new ArrayList<AbstractFieldAdapter>();

	protected final List<E> mGroups = new ArrayList<E>();

	protected final List<IPartSelectorGroup<E, ?>> mPartSelectors = new ArrayList<IPartSelectorGroup<E, ?>>();

	/**
	 * Shared by all registered fields. The action link dialog forwards invalid-value and reset
	 * events to it, and actionLinkDialogClosed hands the collected changes to it.
	 */
	protected AbstractFieldAdapter.ValueChangeHandler mValueChangeHandler;

	protected final ContentLinkHandler mContentLinkHandler;

	/**
	 * Language of the last full load; updateUIContribution rebuilds from scratch when a different
	 * non-null language is requested.
	 */
	private Language mUIContributionLanguage;

	/**
	 * Read from UserRolesContext on each full load and checked by isInputAllowed, so roles stay as
	 * they were at the last full load until the next one.
	 */
	private String[] mUserRoles;

	protected RuntimeErrorHandler mErrorHandler;

	/**
	 * New values changed in the action link dialog, keyed by adapter; a later change to the same
	 * adapter overwrites the earlier one.
	 */
	private Map<AbstractFieldAdapter<?>, Object> mChangedActionValues = new HashMap<AbstractFieldAdapter<?>, Object>();
	
	/**
	 * First old value per adapter. For edits A to B then B to C on one field, this keeps A while
	 * mChangedActionValues holds C.
	 */
	private Map<AbstractFieldAdapter<?>, Object> mOriginActionValues = new HashMap<AbstractFieldAdapter<?>, Object>();

	/**
	 * Remembered by executeActionLink so that actionLinkDialogClosed can run the script of the
	 * same link later.
	 */
	private GuideContributionInstance mCurrentActionLinkInstance;
	
	private ActionScriptHandler mActionScriptHandler;
	
	private boolean mForceClose;
	
	/**
	 * Set only when a dialog of a force-close action link is canceled; reset to false when the
	 * dialog closes with changes.
	 */
	private boolean mActionLinkCloseDialogCanceled = false;
	
	/**
	 * Set only by the second constructor; updateToolbarActionLinks uses both mController and mUi,
	 * so it needs that constructor.
	 */
	protected Controller mController;
	
	protected AbstractDocumentEditorUI mUi; 

	protected AbstractUIContributionManager(ContentLinkHandler contentLinkHandler, RuntimeErrorHandler errorHandler,
			ActionScriptHandler actionScriptHandler){
		mVisitor = new UIContributionVisitor();
		mContentLinkHandler = contentLinkHandler;
		mActionScriptHandler = actionScriptHandler;
		mErrorHandler = errorHandler;
	}
	
	protected  AbstractUIContributionManager(ContentLinkHandler contentLinkHandler,Controller controller,
			ActionScriptHandler actionScriptHandler,AbstractDocumentEditorUI ui)
	{
		// The controller is passed where the runtime error handler is expected, so it also
		// receives the error dialogs.
		this(contentLinkHandler,controller,actionScriptHandler);
		mController = controller;
		mUi = ui;
		mVisitor.setUI(ui);
	}

	/**
	 * Clearing first keeps contributions and registered widgets of a previous document from mixing
	 * with the new ones.
	 */
	private void loadUIContribution(de.dorrevia.mtext.tonic.dom.Document element) {
		clearUIContribution();
		visitDocument(element);
	}

	private void visitDocument(de.dorrevia.mtext.tonic.dom.Document element) {
		try {
			// The language must be set before the visit because the visitor reads it while
			// collecting contributions.
			mVisitor.setLanguage(mUIContributionLanguage);
			List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts(element.getRoot());
			try {
				element.getRoot().accept(mVisitor, null);
			} finally {
				// Popping in finally keeps the context registry balanced even when the visit
				// throws.
				ContextRegistry.getInstance().popContexts(contexts);
			}
		} catch (DOMVisitorException e) {
			// A failing visit is only logged, so loading continues with whatever the visitor
			// collected up to that point.
			StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
		}
	}

	/**
	 * Clears the collected contributions first, then the subclass guide widgets, then the input
	 * field, group and part selector registries.
	 */
	public void clearUIContribution() {
		mVisitor.clear();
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
		// A field registered before any handler is set receives null here and gets the handler
		// later through setValueChangeHandler.
		adapter.setValueChangeHandler(mValueChangeHandler);
	}

	protected void unregisterFieldAdapter(AbstractFieldAdapter adapter) {
		mInputFields.remove(adapter);
		adapter.setValueChangeHandler(null);
	}

	protected void registerGroup( E group){
		mGroups.add(group);
	}
	
	protected void unregisterGroup( E group){
		mGroups.remove(group);
	}
	
	protected void registerPartSelectorGroup(IPartSelectorGroup group) {
		mPartSelectors.add(group);
	}

	protected void unregisterPartSelectorGroup(IPartSelectorGroup group) {
		if (mPartSelectors.contains(group)) {
			mPartSelectors.remove(group);
		}

	}
	
	/**
	 * Applies the handler to all fields already registered; fields registered later get it in
	 * registerFieldAdapter. The returned registration clears the handler from whatever fields are
	 * registered when removeHandler runs.
	 */
	public HandlerRegistration setValueChangeHandler(AbstractFieldAdapter.ValueChangeHandler handler) {
		mValueChangeHandler = handler;
		for (AbstractFieldAdapter field : mInputFields) {
			field.setValueChangeHandler(mValueChangeHandler);
		}
		return new HandlerRegistration() {
			
			@Override
			public void removeHandler() {
				mValueChangeHandler = null;
				for (AbstractFieldAdapter field : mInputFields) {
					field.setValueChangeHandler(null);
				}
			}
		};
	}

	/**
	 * Returns null for a null node, otherwise a new list, possibly empty, of every adapter bound
	 * to that node.
	 */
	protected List<AbstractFieldAdapter> getInputFieldAdapters(DataNode dataNode) {
		if (dataNode != null) {
			List<AbstractFieldAdapter> result = new ArrayList<AbstractFieldAdapter>();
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
		// Returns the live registry list, so changes to it change the registry.
		return mInputFields;
	}

	void createGuideArea(Language language) {
		// Passing null means there are no previous bindings to compare against, so nothing gets
		// hidden.
		updateToolbarActionLinks(null);
		for (GuideAreaContributionItem guide : mVisitor.getGuideContribution()) {
			// Only the top-level guide items are passed here; createGuideEntry walks their
			// children.
			createGuideEntry(guide, null, language);
		}
	}

	/**
	 * Reports each missing toolbar action through the global MissingActionException handler, then
	 * binds every action to run its guide item's link. Old bindings whose action object reappears
	 * are dropped from the old list, and the rest are hidden. Example: old actions A and B, new
	 * actions B and C leave only A to be hidden.
	 */
	private void updateToolbarActionLinks(List<ActionModificationBinding> oldActionBindings)
	{
		for(ActionModification actionModification : mVisitor.getMissingActions())
		{
			String message = mController.formatMessage("ALInToolbarActionNotDefined",actionModification.getName(),
					actionModification.getActionCode().toString());
			MissingActionException missingActionException = new MissingActionException(message);
			MissingActionException.globalHandler(missingActionException);
		}
		List<ActionModificationBinding> actionBindings =  mVisitor.getActionBindings();
		List<ActionModification> mods = new ArrayList<ActionModification>();
		for(ActionModificationBinding actionModificationBinding : actionBindings)
		{
			actionModificationBinding.getModification();
			Action bindingAction = actionModificationBinding.getAction();
			
			mods.add(actionModificationBinding.getModification());
			// The modification parameter is expected to be the guide item that owns the action
			// link.
			GuideAreaContributionItem guideItem = (GuideAreaContributionItem)actionModificationBinding.getModification().getParameter();
			final GuideContributionInstance instance = guideItem.getGuideContributionInstance();
			if(oldActionBindings!=null){
				for(ActionModificationBinding oldActionModificationBinding : oldActionBindings)
				{
					Action actionOld = oldActionModificationBinding.getAction();
					if(actionOld==bindingAction)
					{
						// The loop breaks right after removing, so the for-each does not continue
						// over the changed list.
						oldActionBindings.remove(oldActionModificationBinding);
						break;
					}
				}
			}
			bindingAction.setActionHandler(new ActionHandler<Enum>() {
				
				@Override
				public void performAction(Action<Enum> action) {
					// mForceClose is read when the action fires, so it holds the value of the most
					// recent action link run, not the value at binding time.
					executeActionLink(instance, mForceClose);
				}

				@Override
				public void setActionShortcut(Enum actionCode, Object parameter, Shortcut shortcut) {
					
				}
			});
			List<Exception> problems = new ArrayList<Exception>();
			actionModificationBinding.update(mController,problems);		
		}
		if(oldActionBindings!=null)
		{
			for(ActionModificationBinding actionModificationB :oldActionBindings)
			{
				actionModificationB.getAction().setProperty(UIElement.VISIBLE, false);
			}
		}
		// A UI modification is fired only when at least one binding exists.
		if(!mods.isEmpty())
		{
			mUi.fireUIModified(new UIModification(mods,null,null,null,null,null,null));
		}
	}
	/**
	 * Depth-first: a parent entry is created before its children, which receive it as their
	 * parent.
	 */
	protected void createGuideEntry(GuideAreaContributionItem guide, E parent, Language language) {

		E entry = createGuideEntryUI(guide, parent, language);
		for (GuideAreaContributionItem child : guide.getChildren()) {
			createGuideEntry(child, entry, language);
		}
	}

	protected void loadAndCreateUIContributions(de.dorrevia.mtext.tonic.dom.Document element, Language language, boolean updating) {
		// Language and user roles are stored before the visit because the visitor and
		// isInputAllowed read them.
		mUIContributionLanguage = language;
		mUserRoles = UserRolesContext.getUserRolesFromContext();
		loadUIContribution(element);
		createGuideArea(language);
		createInputArea(language);
		finishLayout();
	}

	protected void loadAndCreateUIContributions(de.dorrevia.mtext.tonic.dom.Document element, Language language) {
		loadAndCreateUIContributions(element, language, false);
	}

	protected void updateUIContribution(de.dorrevia.mtext.tonic.dom.Document document, Language language) {
		E inputAreaElement = getInputAreaElement();
		// With the default getInputAreaElement returning null this always takes the full rebuild
		// path. A null language keeps the current language and updates in place.
		if (inputAreaElement == null || (language != null && !language.equals(mUIContributionLanguage))) {
			loadAndCreateUIContributions(document, language, true);
		}
		else {
			// Snapshots are taken before mVisitor.clear() so the old contributions remain
			// available for comparison after the new visit.
			List<AbstractInputAreaContributionInstance> inputs = UIElementUpdater.copy(mVisitor.getInputAreaContributions());
			List<GuideAreaContributionItem> guide = UIElementUpdater.copy(mVisitor.getGuideContribution());
			List<ActionModificationBinding> oldActionBindings = UIElementUpdater.copy(mVisitor.getActionBindings());
			mVisitor.clear();
			visitDocument(document);
			updateInputArea(document, inputAreaElement, inputs);
			updateGuideArea(document, getGuideAreaElement(), guide,oldActionBindings);
		}
	}

	protected <T extends AbstractInputAreaContributionInstance> void updateInputArea(Document document, E inputAreaElement, List<T> oldContributions) {
		InputAreaUpdater updater = new InputAreaUpdater(createInputAreaElementHandler());
		// Compares old and new input contributions and applies the differences through the
		// subclass's element handler.
		updater.update(inputAreaElement, oldContributions, mVisitor.getInputAreaContributions());
	}

	protected void updateGuideArea(Document document, E guideAreaElement, List<GuideAreaContributionItem> oldContributions,
			List<ActionModificationBinding> oldActionBindings) {
		// Toolbar actions are rebound first; oldActionBindings loses the entries whose actions are
		// still present.
		updateToolbarActionLinks(oldActionBindings);
		GuideAreaUpdater updater = new GuideAreaUpdater(createGuideAreaElementHandler());
		updater.update(guideAreaElement, oldContributions, mVisitor.getGuideContribution());
	}

	/**
	 * Subclasses that support in-place updates override these four hooks; the defaults return
	 * null.
	 */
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

	protected abstract E createGuideEntryUI(GuideAreaContributionItem guide, E parent, Language language);

	/**
	 * A content link is marked in work and its data node reference is resolved against the part
	 * instance's data container, using a script ID derived from the part. Returns null when there
	 * is no reference, no part instance, or the contribution is not a content link. An action link
	 * is run with forceClose false.
	 */
	protected DataNode guideEntrySelected(GuideContributionInstance instance) {
		DataNode dataNode = null;
		GuideContribution contribution = instance.getContribution();
		if (contribution instanceof ContentLink) {
			instance.setProcessedState(GuideContibutionState.IN_WORK);
			ContentLink contentLink = (ContentLink) contribution;
			String dataNodeRef = contentLink.getDataNode();
			if (dataNodeRef != null && instance.getPartInstance() != null) {

				AbstractPart part = instance.getPartInstance().getPart();
				String scriptID = AbstractElement.generateScriptID(part);
				dataNode = instance.getPartInstance().getDataContainer().resolveDataNodeReference(dataNodeRef, part, scriptID);
			}
		}
		if(contribution instanceof ActionLink)
			executeActionLink(instance, false);
		return dataNode;
	}

	protected void contentLinkProcessed(boolean dataFieldFocused) {

	}
	/**
	 * Operation on an ActionLink that executes a predefined action
	 * @param instance {@link GuideContributionInstance} contains the stored action
	 * @param forceClose passed on to the action script execution; if set, canceling the
	 * action dialog is recorded as a canceled close
	 */
	public void executeActionLink(GuideContributionInstance instance, boolean forceClose){
		instance.setProcessedState(GuideContibutionState.IN_WORK);
		ActionLink actionLink = (ActionLink)instance.getContribution();
		if(!Utils.isEmpty(actionLink.getInputAreaGroupID())){
			InputAreaContributionInstance actionLinkInputAreaContribution = (InputAreaContributionInstance)
					mVisitor.getActionLinkInputAreaContribution(actionLink.getInputAreaGroupID());
			if(actionLinkInputAreaContribution!=null)
				executeActionLink(actionLink, mUIContributionLanguage, instance,
						actionLinkInputAreaContribution, forceClose);
			else
				mErrorHandler.showErrorDialog("ActionLink execution failed - group with id: " + 
			actionLink.getInputAreaGroupID()+" not found");
		}
		else
			executeActionLink(actionLink, mUIContributionLanguage, instance, null, forceClose);
	}
	
	private void executeActionLink(ActionLink actionLink, Language language, GuideContributionInstance instance,
			final InputAreaContributionInstance dialogInstance, final  boolean forceClose)
	{
		// Resetting the maps and storing the instance and flag prepare the state that
		// actionLinkDialogClosed reads when the dialog ends.
		mChangedActionValues.clear();
		mOriginActionValues.clear();		
		mCurrentActionLinkInstance = instance;
		mForceClose = forceClose;
		if(dialogInstance != null)
		{
			// The custom handler records dialog edits instead of passing them to the main handler,
			// so they are applied only when the dialog closes.
			displayActionGroupDialog(language, dialogInstance, new AbstractFieldAdapter.ValueChangeHandler(){
				
				@Override
				public void onValueChanged(AbstractFieldAdapter<?> source,Object newValue, Object oldValue) {
					// Only the first old value is kept, so the value from before the dialog
					// survives several edits.
					if(!mOriginActionValues.containsKey(source))
						mOriginActionValues.put(source,oldValue);
					mChangedActionValues.put(source, newValue);
				}
				
				// Multi-field changes are not recorded, so only single-field edits are replayed on
				// close.
				@Override
				public void onMultipleValueChanged(AbstractFieldAdapter<?>[] source,
						Object[] newValue, Object[] oldValue) {
				}
				
				@Override
				public void onMultipleValueChanged(AbstractFieldAdapter<?>[] source,
						Object[] newValue, Object[] oldValue,
						Stack<Runnable> callbacks) {
				}
				
				// Invalid-value and reset notices go straight to the main handler.
				@Override
				public void onInvalidValueAdjusted(String message) {
					mValueChangeHandler.onInvalidValueAdjusted(message);
				}
				
				@Override
				public void onResetValue(AbstractFieldAdapter<?> source, Object newValue) {
					mValueChangeHandler.onResetValue(source, newValue);
				}
			});
		}
		else
			mActionScriptHandler.executeActionScript(instance,forceClose);

	}
		
	protected abstract void displayActionGroupDialog(Language language, InputAreaContributionInstance dialogInstance, 
			AbstractFieldAdapter.ValueChangeHandler customHandler);
	
	protected void actionLinkDialogClosed()
	{
		// Builds three parallel arrays from the maps; index i refers to the same adapter in all of
		// them, in HashMap iteration order.
		if(mChangedActionValues.size()>0){
			final AbstractFieldAdapter[] sources = new AbstractFieldAdapter[mChangedActionValues.size()];
			Object newValues[] = new Object[mChangedActionValues.size()];
			Object oldValues[] = new Object[mChangedActionValues.size()];
			int i = 0;
			for(Map.Entry<AbstractFieldAdapter<?>, Object> val : mChangedActionValues.entrySet())
			{
				AbstractFieldAdapter adapter = val.getKey();
				sources[i] = val.getKey();
				newValues[i] = val.getValue();
				oldValues[i] = mOriginActionValues.get(adapter);
				i++;
			}
			mActionLinkCloseDialogCanceled = false;
			Stack<Runnable> callbacks = new Stack<Runnable>();
			// The script run is put on the callback stack rather than run here, so the value
			// change handler decides when it runs after receiving the changes.
			callbacks.push(() ->{
					mActionScriptHandler.executeActionScript(mCurrentActionLinkInstance, mForceClose);
					});
			mValueChangeHandler.onMultipleValueChanged(sources, newValues, oldValues,callbacks);
		}
		else
			mActionScriptHandler.executeActionScript(mCurrentActionLinkInstance,mForceClose);
	}
	
	public boolean isActionLinkCloseDialogCanceled() {
		return mActionLinkCloseDialogCanceled;
	}
	
	public void setActionLinkCloseDialogCanceled(boolean actionLinkCloseDialogCanceled)
	{
		mActionLinkCloseDialogCanceled = actionLinkCloseDialogCanceled;
	}

	protected void actionLinkDialogCanceled() {
		// A cancel counts as a canceled close only for links run with forceClose.
		if(mForceClose)
			mActionLinkCloseDialogCanceled = true;
	}
	
	/**
	 * Asks the content link handler to select the node, then focuses the first bound field.
	 * Returns true only when a field got focus.
	 */
	public boolean focusDataNode(DataNode dataNode) {
		boolean dataFieldFocused = false;
		if (dataNode != null) {
			if (mContentLinkHandler != null) {
				try {
					mContentLinkHandler.selectDataNode(dataNode);
				}
				catch (WrappedDataException e) {
				}
			}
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
		// Nothing happens for a null or empty ID or when no content link handler is set.
		if (!Utils.isEmpty(targetId) && mContentLinkHandler != null) {
			mContentLinkHandler.selectTargetId(targetId, hasDatanodeRef, canShowModelInsert);
		}
	}

	/**
	 * Builds each top-level contribution with no parent group; contributions of any other subtype
	 * are skipped.
	 */
	private void createInputArea(Language language) {
		List<AbstractInputAreaContributionInstance> contributions = mVisitor.getInputAreaContributions();
		for (AbstractInputAreaContributionInstance c : contributions) {
			if (c instanceof InputAreaContributionInstance) {
				createInputArea(null, language, (InputAreaContributionInstance) c,null);
			} else if (c instanceof PartSelectorInputAreaContributionInstance) {
				createPartSelectorArea(null, language, (PartSelectorInputAreaContributionInstance) c);
			}
		}
	}

	/**
	 * Registers the selector group before building its children. The enabled state is computed
	 * once for all children, and the group is passed to endInputAreaGroup as an E, so it must also
	 * be of the widget type.
	 */
	protected void createPartSelectorArea(E parentGroup, Language language, PartSelectorInputAreaContributionInstance input) {
		PartSelector partSelector = (PartSelector) input.getElement();
		String title = input.getTitle();
		AbstractPartInstance partSelectorInstance = input.getInstance();
		IPartSelectorGroup<E, ?> currentGroup = startInputAreaPartSelectorGroup(parentGroup, title, input.getElement().getId(),
			partSelectorInstance);
		registerPartSelectorGroup(currentGroup);
		boolean enabled = isInputAllowed((AbstractInputAreaContributionInstance) input) && !isReadOnly();
		for (PartSelectorChildInputAreaContributionInstance child : input.getChildren()) {
			createSelectorChildArea(currentGroup, partSelector, child, language, enabled);
		}
		endInputAreaGroup(parentGroup, (E) currentGroup, title);
	}

	protected abstract void createSelectorChildArea(IPartSelectorGroup<E, ?> group, PartSelector partSelector,
			PartSelectorChildInputAreaContributionInstance child, Language language, boolean enabled);

	/**
	 * A Group opens a new group that becomes the parent of its children and is closed after them.
	 * A field is created only when the data node and its definition exist. Any other contribution
	 * adds no widget, and its children attach to the current parent group.
	 */
	protected void createInputArea(E parentGroup, Language language, InputAreaContributionInstance input,  AbstractFieldAdapter.ValueChangeHandler customHandler) {
		InputAreaContribution contribution = input.getInputAreaContribution();
		E currentGroup = parentGroup;
		String title = contribution.getTitle(language);
		if(title == null)
			title = "";
		AbstractPartInstance partInstance = input.getPartInstance();
		title = resolveDataExpressionsSilently(language, title, partInstance, partInstance.getPart());
		if (contribution instanceof Group) {
			currentGroup = startInputAreaGroup(parentGroup, title, language, ((Group) contribution).getId(), input);
			registerGroup(currentGroup);
		} else if (input.getDataNode() != null && input.getDataNode().getDefinition() != null) {
			boolean enabled = isInputAllowed(input) && !isReadOnly();
			createInputAreaField(currentGroup,title, language, input, enabled,customHandler);
		}

		Iterable<InputAreaContributionInstance> items = input.getChildren();
		for (InputAreaContributionInstance item : items) {
			createInputArea(currentGroup, language, item,customHandler);
		}
		if (contribution instanceof Group) {
			endInputAreaGroup(parentGroup, currentGroup, title);
		}
	}

	/**
	 * Data errors during expression resolution are suppressed while the handler is pushed; pop
	 * runs in finally so the handler stack stays balanced if resolution throws.
	 */
	static String resolveDataExpressionsSilently(Language language, String title, AbstractPartInstance partInstance,
			Element part) {
		IgnoreDataExceptionHandler.push();
		try {
			title = partInstance.resolveDataNodeExpressions(title, language, part);
		} finally {
			IgnoreDataExceptionHandler.pop();
		}
		return title;
	}

	/**
	 * Subclasses return true to disable all fields and selectors regardless of roles.
	 */
	protected boolean isReadOnly() {
		return false;
	}

	/**
	 * Checks the INPUT operation against the roles read at the last full load.
	 */
	protected boolean isInputAllowed(AbstractInputAreaContributionInstance<InputAreaContributionInstance> input) {
		AbstractPartInstance instance = input.getPartInstance();
		return instance.isAllowed(mUserRoles, PartOperation.INPUT);
	}

	protected abstract void createInputAreaField(E parentGroup,String title, Language language, InputAreaContributionInstance input,
			boolean enabled, AbstractFieldAdapter.ValueChangeHandler customHandler);

	protected abstract E startInputAreaGroup(E parentGroup, String title, Language language, String id,
			InputAreaContributionInstance input);

	protected abstract IPartSelectorGroup<E, ?> startInputAreaPartSelectorGroup(E parentGroup, String title, String id,
			AbstractPartInstance partSelectorInstance);

	protected void endInputAreaGroup(E parentGroup, E currentGroup, String title) {
	}

	/**
	 * True only when at least one registered adapter is bound to the node.
	 */
	public boolean isDataNodeInInput(DataNode dataNode) {
		if (dataNode != null) {
			List<AbstractFieldAdapter> fields = getInputFieldAdapters(dataNode);
			return !Utils.isEmpty(fields);
		}
		return false;
	}

	protected Language getLanguage() {
		return mUIContributionLanguage;
	}

	protected abstract void resetLastChangedField();

	/**
	 * The run-on-close and run-on-open values come from the last visit and change after each load
	 * or update.
	 */
	public Queue<GuideContributionInstance> getRunOnCloseActionLinkQueue() {
		return mVisitor.getRunOnCloseActionLinkQueue();
	}

	public Queue<GuideContributionInstance> getRunOnOpenActionLinkQueue() {
		return mVisitor.getRunOnOpenActionLinkQueue();
	}

	protected GuideContributionInstance getRunOnOpenContentLink() {
		return mVisitor.getRunOnOpenContentLink();
	}

	/**
	 * Focuses the first registered selector group whose instance equals the given one; equals is
	 * called on the group's instance, which must be non-null.
	 */
	public void focusPartSelectorInstance(AbstractPartInstance partSelectorInstance) {
		for (IPartSelectorGroup<E, ?> partSelectorGroup : mPartSelectors) {
			AbstractPartInstance partSelectorGroupInstance = partSelectorGroup.getPartSelectorInstance();
			if (partSelectorGroupInstance.equals(partSelectorInstance)) {
				focusPartSelectorGroup(partSelectorGroup);
				break;
			}
		}

	}

	/**
	 * Same matching as focusPartSelectorInstance; returns null when no group matches.
	 */
	public IPartSelectorGroup<E, ?> getPartSelectorGroupByInstance(AbstractPartInstance partSelectorInstance) {
		for (IPartSelectorGroup<E, ?> partSelectorGroup : mPartSelectors) {
			AbstractPartInstance partSelectorGroupInstance = partSelectorGroup.getPartSelectorInstance();
			if (partSelectorGroupInstance.equals(partSelectorInstance))
				return partSelectorGroup;
		}
		return null;
	}

	protected abstract void focusPartSelectorGroup(IPartSelectorGroup<E, ?> partSelectorGroup);

	/**
	 * True when the instance itself is a child of a ONE_OF selector, or when its nearest
	 * PartSelectorChild ancestor is. Only that nearest ancestor is checked: a field inside an ANY
	 * child nested within a ONE_OF child returns false.
	 */
	public static boolean needNavigationHandler(AbstractInputAreaContributionInstance instance) {
		if (isOneOfSelectorInstance(instance)) {
			return true;
		}
		// get PartSelectorChildInstance as parent
		AbstractInputAreaContributionInstance partSelectorChildInstance = instance.getParent();
		while ((partSelectorChildInstance != null)
				&& !(partSelectorChildInstance instanceof PartSelectorChildInputAreaContributionInstance)) {
			partSelectorChildInstance = partSelectorChildInstance.getParent();
		}
		if (partSelectorChildInstance instanceof PartSelectorChildInputAreaContributionInstance) {
			return isOneOfSelectorInstance(partSelectorChildInstance);
		}
		return false;
	}

	/**
	 * True only for a PartSelectorChild instance whose element's parent is a PartSelector with the
	 * ONE_OF constraint.
	 */
	protected static boolean isOneOfSelectorInstance(AbstractInputAreaContributionInstance instance) {
		if (instance instanceof PartSelectorChildInputAreaContributionInstance) {
			PartSelectorChild partSelectorChild = ((PartSelectorChildInputAreaContributionInstance) instance).getElement();
			if (partSelectorChild.getParent() instanceof PartSelector) {
				if (PartSelectorConstraint.ONE_OF.equals(((PartSelector) partSelectorChild.getParent()).getConstraint()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Implemented by the editor to select content targets and data nodes in the document view.
	 */
	public interface ContentLinkHandler {
		void selectTargetId(String targetId, boolean hasDatanodeRef, boolean canShowModelInsert);

		void selectDataNode(DataNode dataNode);

		boolean isResponsiveModeActive();
	}

	/**
	 * Runs the script of an action link, either by script ID and part instance or through the
	 * guide contribution instance.
	 */
	public interface ActionScriptHandler {

		void executeActionScript(String scriptId, AbstractPartInstance partInstance, boolean forceClose);

		void executeActionScript(GuideContributionInstance instance, boolean forceClose);

	}

	/**
	 * Reports the end of an action link operation, passing on the forceClose flag it was started
	 * with.
	 */
	public interface ActionLinkOperationCallback {
		void onFinish(boolean canceled, String successMessage, boolean forceClose);

		void onError(String failureMessage, Throwable t, boolean forceClose);
	}
}
