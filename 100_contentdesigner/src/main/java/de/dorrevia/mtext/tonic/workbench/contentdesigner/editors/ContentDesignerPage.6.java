package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowEditorSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowTreeSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TranslationReviewAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInEditorAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeActivateInSourceCodeAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeChangeModelsLockStateAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCollapseAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCollapseSiblingNodesAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCopyAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeCutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeDeleteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExpandAllAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExpandSiblingNodesAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeExtractOutputSettingsAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeInsertMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeLogicMenuAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeMoveOutAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreePasteAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.TreeResolveModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditorContentRenderer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Page that lays out the structure tree, the UI contribution pane and the content editor in nested
 * sash forms, drives the enablement of the tree actions and serves as the data provider for the
 * tree search.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener, ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider
{

	private FormToolkit mFormToolkit;

	private Composite mMain;

	private SashFormKW mContentDesignerSashForm;

	private SashForm mUIContributionContentSashForm;

	private TreeViewer mStructureTree;

	// Tree pane

	// Actions
	private TreeDeleteAction mTreeDeleteAction;

	private TreeCollapseAllAction mTreeCollapseAllAction;

	private TreeExpandAllAction mTreeExpandAllAction;

	private TreeCollapseSiblingNodesAction mTreeCollapseSiblingNodesAction;

	private TreeExpandSiblingNodesAction mTreeExpandSiblingNodesAction;

	private TreeCopyAction mTreeCopyAction;

	private TreeCutAction mTreeCutAction;

	private TreePasteAction mTreePasteAction;

	private TreeExtractModelAction mTreeExtractModelAction;

	private ShowTreeSearchAction mTreeSearchAction;

	private TreeExtractOutputSettingsAction mTreeExtractOutputSettingsAction;

	private TreeMoveAction mTreeMoveUpAction;

	private TreeMoveAction mTreeMoveDownAction;

	private TreeMoveOutAction mTreeMoveOutAction;

	/**
	 * Collects the handler of every tree action created in createTreeActions, including the editor
	 * search action, which is not kept in a field.
	 */
	private List<ActionHandler> mTreeHandlers = new ArrayList<ActionHandler>();

	private SimpleActionToolItem mTreeDeleteButton;

	private SimpleActionToolItem mTreeMoveUpButton;

	private SimpleActionToolItem mTreeMoveDownButton;

	private SimpleActionToolItem mTreeExtractModelButton;

	private Composite mTreeParent;

	/**
	 * One weight per sash child: the tree pane first, then the UI contribution/content sash. SWT's
	 * SashForm.setWeights rejects an array whose length differs from the child count, so adding a
	 * pane means resizing this array.
	 */
	private int[] mContentDesignerSashFormWeights = new int[2];

	/**
	 * One weight per child of the inner sash: the UI contribution pane first, then the content
	 * editor pane.
	 */
	private int[] mUIContributionContentSashFormWeights = new int[2];

	/**
	 * Used to refuse moving an element out when its enclosing part sits directly under this
	 * object's element.
	 */
	private AbstractElementObject mRootObject;

	private ToolItem mTreeInsertButton;

	private Control mUIContributionControl;

	private IPreferenceStore mPreferenceStore;

	private TreeResolveModelAction mTreeResolveModelAction;

	private TreeChangeModelsLockStateAction mTreeChangeModelsLockStateAction;

	private TranslationReviewAction mTranslationReviewAction;

	private TreeActivateInEditorAction mTreeActivateInEditorAction;

	private TreeActivateInSourceCodeAction mTreeActivateInSourceCodeAction;

	private TreeLogicMenuAction mTreeLogicAction;

	/**
	 * An action for inserting various elements.
	 */
	private TreeInsertMenuAction mTreeInsertAction;

	private void createTreeActions()
	{
		mTreeDeleteAction = new TreeDeleteAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeDeleteAction.getActionHandler(), mTreeHandlers);
		mTreeDeleteAction.addActionListener(this);

		mTreeCollapseAllAction = new TreeCollapseAllAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCollapseAllAction.getActionHandler(), mTreeHandlers);
		mTreeCollapseAllAction.addActionListener(this);

		mTreeExpandAllAction = new TreeExpandAllAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeExpandAllAction.getActionHandler(), mTreeHandlers);
		mTreeExpandAllAction.addActionListener(this);

		mTreeCollapseSiblingNodesAction = new TreeCollapseSiblingNodesAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCollapseSiblingNodesAction.getActionHandler(), mTreeHandlers);
		mTreeCollapseSiblingNodesAction.addActionListener(this);

		mTreeExpandSiblingNodesAction = new TreeExpandSiblingNodesAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeExpandSiblingNodesAction.getActionHandler(), mTreeHandlers);
		mTreeExpandSiblingNodesAction.addActionListener(this);

		mTreeCopyAction = new TreeCopyAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCopyAction.getActionHandler(), mTreeHandlers);
		mTreeCopyAction.addActionListener(this);

		mTreeCutAction = new TreeCutAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeCutAction.getActionHandler(), mTreeHandlers);
		mTreeCutAction.addActionListener(this);

		mTreePasteAction = new TreePasteAction(mStructureTree, getContentDesigner());
		registerHandler(mTreePasteAction.getActionHandler(), mTreeHandlers);
		mTreePasteAction.addActionListener(this);

		// The boolean picks the direction: true for the up action, false for the down action.
		mTreeMoveUpAction = new TreeMoveAction(true, mStructureTree, getContentDesigner());
		registerHandler(mTreeMoveUpAction.getActionHandler(), mTreeHandlers);
		mTreeMoveUpAction.addActionListener(this);

		mTreeMoveDownAction = new TreeMoveAction(false, mStructureTree, getContentDesigner());
		registerHandler(mTreeMoveDownAction.getActionHandler(), mTreeHandlers);
		mTreeMoveDownAction.addActionListener(this);

		mTreeMoveOutAction = new TreeMoveOutAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeMoveOutAction.getActionHandler(), mTreeHandlers);
		mTreeMoveOutAction.addActionListener(this);

		mTreeExtractModelAction = new TreeExtractModelAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeExtractModelAction.getActionHandler(), mTreeHandlers);
		mTreeExtractModelAction.addActionListener(this);

		mTreeExtractOutputSettingsAction = new TreeExtractOutputSettingsAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeExtractOutputSettingsAction.getActionHandler(), mTreeHandlers);
		mTreeExtractOutputSettingsAction.addActionListener(this);

		// From here on only the translation review action registers this page as a listener, so
		// the page is not notified when the other actions below run.
		mTreeResolveModelAction = new TreeResolveModelAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeResolveModelAction.getActionHandler(), mTreeHandlers);

		mTreeActivateInEditorAction = new TreeActivateInEditorAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTreeActivateInEditorAction.getActionHandler(), mTreeHandlers);

		mTreeActivateInSourceCodeAction = new TreeActivateInSourceCodeAction(mStructureTree, getContentDesigner());
		registerHandler(mTreeActivateInSourceCodeAction.getActionHandler(), mTreeHandlers);

		// The initial lock state comes from the stored "LOCKING_STATE" preference, not from the
		// models themselves.
		mTreeChangeModelsLockStateAction = new TreeChangeModelsLockStateAction(mStructureTree, getContentDesigner(), getController(), mPreferenceStore.getBoolean("LOCKING_STATE"));
		registerHandler(mTreeChangeModelsLockStateAction.getActionHandler(), mTreeHandlers);

		mTreeSearchAction = new ShowTreeSearchAction(mStructureTree, getContentDesigner(), this, "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.search");
		registerHandler(mTreeSearchAction.getActionHandler(), mTreeHandlers);

		mTranslationReviewAction = new TranslationReviewAction(mStructureTree, getContentDesigner(), getController());
		registerHandler(mTranslationReviewAction.getActionHandler(), mTreeHandlers);
		mTranslationReviewAction.addActionListener(this);

		mTreeInsertAction = new TreeInsertMenuAction(getContentDesigner(), getShell());
		registerHandler(mTreeInsertAction.getActionHandler(), mTreeHandlers);

		mTreeLogicAction = new TreeLogicMenuAction(getContentDesigner(), getShell());
		registerHandler(mTreeLogicAction.getActionHandler(), mTreeHandlers);

		ShowEditorSearchAction showEditorSearchAction = new ShowEditorSearchAction(getShell(), getContentDesigner(), "de.dorrevia.mtext.tonic.workbench.contentdesigner.treeSearchInEditor");
		registerHandler(showEditorSearchAction.getActionHandler(), mTreeHandlers);

		// Built last, after every action field is set. updateTreeActions also dereferences the
		// tree buttons, so it must not run before they exist.
		createTreeSectionToolbar();
		createTreePopupMenu();
	}

	/**
	 * Runs on every selection change: each action is rebound to the current controller and
	 * selection, then enabled from that selection.
	 */
	private void updateTreeActions()
	{
		boolean enabled;

		ContentDesignerController controller = getController();

		List<AbstractObject> selectedObjects = StructureTreeUtils.getSelectedObjects(mStructureTree);
		enabled = StructureTreeUtils.canDelete(selectedObjects);
		mTreeDeleteAction.setController(controller);
		mTreeDeleteAction.setSelectedObjects(selectedObjects);
		mTreeDeleteAction.setEnabled(enabled);
		mTreeDeleteButton.setEnabled(enabled);

		// Expand / collapse actions are always enabled.
		mTreeCollapseAllAction.setEnabled(true);
		mTreeExpandAllAction.setEnabled(true);
		mTreeCollapseSiblingNodesAction.setEnabled(true);
		mTreeExpandSiblingNodesAction.setEnabled(true);

		mTreeCopyAction.setController(controller);
		mTreeCopyAction.setSelectedObjects(selectedObjects);
		mTreeCopyAction.setEnabled(mTreeCopyAction.isEnabled());

		mTreeCutAction.setController(controller);
		mTreeCutAction.setSelectedObjects(selectedObjects);
		mTreeCutAction.setEnabled(mTreeCutAction.isEnabled());

		mTreePasteAction.setController(controller);
		mTreePasteAction.setSelectedObjects(selectedObjects);
		mTreePasteAction.setEnabled(mTreePasteAction.isEnabled());

		// Without a common parent, parentEditable is false, which disables move up, move down and
		// move out together.
		AbstractElementObject parent = StructureTreeUtils.getCommonParent(selectedObjects, false);
		boolean parentEditable = (parent != null ? parent.canBeEdited() : false);
		boolean canMove = StructureTreeUtils.canMove(selectedObjects);

		mTreeMoveDownAction.setController(controller);
		mTreeMoveDownAction.setSelectedObjects(selectedObjects);
		// Moving down checks the last selected object and moving up checks the first. The && order
		// matters: get() is reached only when canMove is true, so on an empty selection this line
		// throws unless canMove is false.
		enabled = canMove && selectedObjects.get(selectedObjects.size() - 1).canMoveDown() && parentEditable;
		mTreeMoveDownAction.setEnabled(enabled);
		mTreeMoveDownButton.setEnabled(enabled);

		mTreeMoveUpAction.setController(controller);
		mTreeMoveUpAction.setSelectedObjects(selectedObjects);
		enabled = canMove && selectedObjects.get(0).canMoveUp() && parentEditable;
		mTreeMoveUpAction.setEnabled(enabled);
		mTreeMoveUpButton.setEnabled(enabled);

		mTreeMoveOutAction.setController(controller);
		mTreeMoveOutAction.setSelectedObjects(selectedObjects);
		// Both conditions must hold. A null parent yields true from the helper but false for
		// parentEditable, so the action still ends up disabled.
		mTreeMoveOutAction.setEnabled(isTreeMoveOutEnabled(parent, selectedObjects) && parentEditable);

		// Update the insert action.
		mTreeInsertButton.setEnabled(StructureTreeUtils.canInsert(selectedObjects));

		boolean canExtractModel = StructureTreeUtils.canExtractModel(selectedObjects);
		mTreeExtractModelAction.setEnabled(canExtractModel);
		mTreeExtractModelAction.setSelectedObjects(selectedObjects);
		// The toolbar button follows the same flag as the action, so both stay in step.
		mTreeExtractModelButton.setEnabled(canExtractModel);

		boolean canExtractOutputSettings = StructureTreeUtils.canExtractOutputSettings(selectedObjects);
		mTreeExtractOutputSettingsAction.setEnabled(canExtractOutputSettings);
		mTreeExtractOutputSettingsAction.setSelectedObjects(selectedObjects);

		mTreeResolveModelAction.setEnabled(StructureTreeUtils.canResolveModel(selectedObjects));
		mTreeResolveModelAction.setSelectedObjects(selectedObjects);

		// The size check must come first, because get(0) throws on an empty selection.
		mTreeActivateInEditorAction.setEnabled(selectedObjects.size() > 0 && StructureTreeUtils.canActivateInEditor(selectedObjects.get(0), getController()));
		mTreeActivateInEditorAction.setSelectedObjects(selectedObjects);

		mTreeActivateInSourceCodeAction.setEnabled(!selectedObjects.isEmpty() && StructureTreeUtils.canActivateInSourceCode(selectedObjects.get(0)));
		mTreeActivateInSourceCodeAction.setSelectedObjects(selectedObjects);

		mTranslationReviewAction.setEnabled(StructureTreeUtils.containsTranslations(selectedObjects));
		mTranslationReviewAction.setSelectedObjects(selectedObjects);
	}

	/**
	 * Returns true for an empty selection, a null parent or a root parent, and leaves the final
	 * decision to parentEditable at the caller. Otherwise every selected object must be an element
	 * object that can move out.
	 */
	private boolean isTreeMoveOutEnabled(AbstractElementObject parent, List<AbstractObject> selectedObjects)
	{
		boolean result;

		if(selectedObjects.isEmpty() || parent == null || parent instanceof RootObject)
			result = true;
		else
		{
			result = true;

			Iterator<AbstractObject> iterator = selectedObjects.iterator();
			// Stops at the first object that cannot move out. Any selected object that is not an
			// AbstractElementObject disables the action.
			while(result && iterator.hasNext())
			{
				AbstractObject selectedObject = iterator.next();
				if(selectedObject instanceof AbstractElementObject)
					result = result && isTreeMoveOutEnabled((AbstractElementObject) selectedObject);
				else
					result = false;
			}
		}

		return result;
	}

	/**
	 * An element may move out only if it allows it and its enclosing part is not a direct child of
	 * the root element.
	 */
	private boolean isTreeMoveOutEnabled(AbstractElementObject object)
	{
		boolean result;

		AbstractElement element = object.getElement();
		if(!element.canMoveOut())
			result = false;
		else
		{
			Part part = ElementFinder.getParentPart(element.getParent());
			if(part.getParent() == mRootObject.getElement())
				result = false;
			else
				result = true;
		}

		return result;
	}

	private void createForm(ContentDesignerFocusDispatcher focusDispatcher)
	{
		GridLayout gridLayout = createGridLayoutWithoutMargins();

		GridData gridData = new GridData(GridData.FILL_BOTH);

		mMain = mFormToolkit.createComposite(this);
		mMain.setLayoutData(gridData);
		mMain.setLayout(gridLayout);

		createMainSashForm(mMain, focusDispatcher);
	}

	private void createMainSashForm(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
	{
		GridData gridData = new GridData(GridData.FILL_BOTH);
		mContentDesignerSashForm = new SashFormKW(parent, SWT.SMOOTH | SWT.HORIZONTAL);
		mContentDesignerSashForm.setLayoutData(gridData);

		// adapt applies the toolkit colours, so the background set further down must come after
		// this call to stay in effect.
		mFormToolkit.adapt(mContentDesignerSashForm);

		createTreeComposite(mContentDesignerSashForm, focusDispatcher);

		mUIContributionContentSashForm = new SashForm(mContentDesignerSashForm, SWT.SMOOTH | SWT.HORIZONTAL);
		createUIContributionComposite(mUIContributionContentSashForm, focusDispatcher);
		createEditorComposite(mUIContributionContentSashForm, focusDispatcher);
		mContentDesignerSashForm.setBackground(SystemColor.WIDGET_BACKGROUND);

		// Weights are loaded and applied only after both sashes have their children. Visibilities
		// come last because they reach mTreeParent, mUIContributionControl and the editor, which
		// exist only after the panes are built.
		initWeights();
		mContentDesignerSashForm.setWeights(mContentDesignerSashFormWeights);
		mUIContributionContentSashForm.setWeights(mUIContributionContentSashFormWeights);
		initVisibilities();
	}

	private void initWeights()
	{
		// Load preferences for main sash form.
		mContentDesignerSashFormWeights[0] = mPreferenceStore.getInt("STRUCTURE_TREE_SECTION_WEIGHT");
		mContentDesignerSashFormWeights[1] = mPreferenceStore.getInt("UICONTRIBUTION_CONTENT_COMPOSITE_WEIGHT");

		// Load preferences for UI contribution / content editor sash form.
		mUIContributionContentSashFormWeights[0] = mPreferenceStore.getInt("UI_CONTRIBUTION_SECTION_WEIGHT");
		mUIContributionContentSashFormWeights[1] = mPreferenceStore.getInt("CONTENT_SECTION_WEIGHT");
	}

	private void initVisibilities()
	{
		// Each pane's visibility is restored from its own preference. An invisible pane gives up
		// its share of the sash.
		mTreeParent.setVisible(mPreferenceStore.getBoolean("STRUCTURE_TREE_SECTION_VISIBILITY"));
		mUIContributionControl.setVisible(mPreferenceStore.getBoolean("UI_CONTRIBUTION_SECTION_VISIBILITY"));
		setDesignModeEnabled(mPreferenceStore.getBoolean("DESIGN_MODE_SECTION_VISIBILITY"));

		// Requires the SWT editor to be a ContentDesignerEditor; otherwise this cast throws
		// ClassCastException.
		ContentDesignerEditorContentRenderer contentRenderer = ((ContentDesignerEditor) getSWTEditor()).getContentRenderer();

		contentRenderer.setRulersVisible(mPreferenceStore.getBoolean("RULERS_VISIBILITY"));
	}

	private void createUIContributionComposite(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
	{
		String sectionTitle;
		GridData gridData;
		Composite sectionComposite;
		Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = createGridLayoutWithoutMargins();
		composite.setLayout(layout);

		gridData = new GridData(GridData.FILL_BOTH);
		sectionTitle = Messages.getString("ContentDesignerPage.UIContributionTitle");
		sectionComposite = createSection(composite, sectionTitle, gridData, false);
		sectionComposite.setLayout(createGridLayoutWithoutMargins());

		SashForm verticalSash = new SashForm(sectionComposite, SWT.SMOOTH | SWT.VERTICAL);
		verticalSash.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Two UI contribution editors are stacked in the vertical sash, differing only in the
		// boolean argument.
		createUIContributionEditor(verticalSash, false, focusDispatcher);

		createUIContributionEditor(verticalSash, true, focusDispatcher);

		// Relies on createSection returning a composite whose parent is the Section. The toolbar
		// is installed as the section's text client.
		Section section = (Section) sectionComposite.getParent();
		ToolBar toolBar = new ToolBar(section, SWT.FLAT);
		section.setTextClient(toolBar);

		// Keeps the outer composite rather than the section, so hiding it removes the whole pane
		// including its title.
		mUIContributionControl = composite;
	}

	private void createEditorComposite(Composite parent, ContentDesignerFocusDispatcher focusDispatcher)
	{
		String sectionTitle;
		GridData gridData;
		Composite sectionComposite;
		Composite composite = mFormToolkit.createComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridLayout layout = createGridLayoutWithoutMargins();
		composite.setLayout(layout);

		gridData = new GridData(GridData.FILL_BOTH);
		sectionTitle = Messages.getString("ContentDesignerPage.ContentTitle");
		sectionComposite = createSection(composite, sectionTitle, gridData, false);
		sectionComposite.setLayout(createGridLayoutWithoutMargins());

		createEditor(sectionComposite, focusDispatcher);

		// Relies on the section composite's parent being an ExpandableComposite, which hosts the
		// editor toolbar.
		ExpandableComposite section = (ExpandableComposite) sectionComposite.getParent();
		createEditorSectionToolbar(section);

		// Lays out all descendants again after the editor and toolbar have been added, so their
		// initial sizes are computed.
		sectionComposite.layout(true, true);
	}

}
