package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dnd.DataModelNodeTransfer;
import de.dorrevia.mtext.workbench.common.dnd.DataModelTransferDropTargetListener;
import de.dorrevia.mtext.workbench.common.dnd.ResourceTransferDropTargetListener;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.property.TranslationDirtyStateListener;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.actions.ConvertSelectionAction;
import de.dorrevia.mtext.workbench.modeldesigner.actions.CopyAction;
import de.dorrevia.mtext.workbench.modeldesigner.actions.CutAction;
import de.dorrevia.mtext.workbench.modeldesigner.actions.DuplicateAction;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.PasteCommand;
import de.dorrevia.mtext.workbench.modeldesigner.palette.ModelDesignerPaletteFactory;
import de.dorrevia.mtext.workbench.modeldesigner.parts.AbstractModelObjectEditPart;
import de.dorrevia.mtext.workbench.modeldesigner.parts.ModelDesignerEditPartFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gef.ui.actions.MatchHeightAction;
import org.eclipse.gef.ui.actions.MatchWidthAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.ToggleGridAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * The graphical page of the model designer: a GEF editor showing the model dialog of the edited
 * model ({@link ModelDialogContainerObject}) with its dialog items, palette, grid, clipboard,
 * alignment and convert actions. It is nested in the {@link ModelDesignerEditor}, which hands in
 * the dialog factory provider and the model data and is told about locate requests. The page can
 * show the texts of the model in one of its translations.
 */
public class ModelDesignerGraphicalEditor extends GraphicalEditorBase
{
    /** The dialog item types the selection can be converted to, in the order of the menu. */
    private static final DialogFieldType[] CONVERT_TYPES = { DialogFieldType.EDITFIELD, DialogFieldType.COMBOBOX,
        DialogFieldType.LISTBOX, DialogFieldType.CHECKBOX, DialogFieldType.DATEFIELD, DialogFieldType.MEMOFIELD,
        DialogFieldType.RADIOGROUP };

    private final ModelDialogFactoryProvider mFactoryProvider;

    private final FormsDesignerGraphicalEditor.IModelRequestListener mModelRequestListener;

    /** The model shown, null until the host has read the source. */
    private ModelDialogContainerObject mRootData;

    private ModelDesignerRootEditorPart mRootEditPart;

    private ModelDesignerEditPartFactory mEditPartFactory;

    private PaletteRoot mPaletteRoot;

    /** The translation whose texts are shown, null for the default language. */
    private Locale mShownTranslation;

    /** One action per language (null for the default language), so menus get the same instance. */
    private final Map<Locale, IAction> mTranslateActions = new HashMap<Locale, IAction>();

    private IAction mAddTranslationAction;

    private IAction mAddProjectLanguagesAction;

    private TranslationDirtyStateListener mTranslationDirtyStateListener;

    /**
     * @param factoryProvider creates and renders the dialog items of the edited model
     * @param modelRequestListener the host, told when an item is to be located in the source
     */
    public ModelDesignerGraphicalEditor(ModelDialogFactoryProvider factoryProvider,
        FormsDesignerGraphicalEditor.IModelRequestListener modelRequestListener)
    {
        mFactoryProvider = factoryProvider;
        mModelRequestListener = modelRequestListener;
        setEditDomain(new DefaultEditDomain(this));
    }

    // ---- model ---------------------------------------------------------------------------

    public ModelDialogContainerObject getRootData()
    {
        return mRootData;
    }

    /**
     * Shows the given model; before the viewer exists it is shown once the viewer is created.
     */
    public void setRootData(ModelDialogContainerObject rootData)
    {
        mRootData = rootData;
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer != null)
        {
            viewer.setContents(rootData);
        }
    }

    /**
     * Null until the page control has been created.
     */
    public ModelDesignerEditPartFactory getEditPartFactory()
    {
        return mEditPartFactory;
    }

    /**
     * Widened to public: the host and the paste command work on the viewer.
     */
    @Override
    public GraphicalViewer getGraphicalViewer()
    {
        return super.getGraphicalViewer();
    }

    @Override
    public CommandStack getCommandStack()
    {
        return super.getCommandStack();
    }

    /**
     * Refreshes the figures of all items, e.g. after the shown language or the dialog's colours and
     * fonts changed.
     */
    public void refreshVisuals()
    {
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed())
        {
            return;
        }
        EditPart contents = viewer.getContents();
        if (contents != null)
        {
            contents.refresh();
            if (contents instanceof AbstractModelObjectEditPart)
            {
                ((AbstractModelObjectEditPart) contents).refreshVisualProperties(true);
            }
        }
    }

    // ---- selection -----------------------------------------------------------------------

    private EditPart findEditPart(AbstractModelObject model)
    {
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer == null || model == null)
        {
            return null;
        }
        return (EditPart) viewer.getEditPartRegistry().get(model);
    }

    /**
     * The edit part of the item showing the element (or its nearest ancestor), or null.
     */
    public IAdaptable find(ISyntaxElement node)
    {
        if (mRootData == null || node == null)
        {
            return null;
        }
        EditPart part = findEditPart(mRootData.find(node));
        return part instanceof IAdaptable ? (IAdaptable) part : null;
    }

    /**
     * Selects the items of the elements; the dialog itself is not selected.
     */
    public boolean selectSyntaxElements(ISyntaxElement[] nodes)
    {
        List<EditPart> parts = new ArrayList<EditPart>();
        if (mRootData != null && nodes != null)
        {
            for (ISyntaxElement node : nodes)
            {
                AbstractModelObject model = node == null ? null : mRootData.find(node);
                if (model != mRootData)
                {
                    addPart(parts, findEditPart(model));
                }
            }
        }
        return select(parts);
    }

    /**
     * Selects the items whose source contains one of the lines.
     */
    public boolean selectSyntaxElements(ISourceCodeLine[] lines)
    {
        List<EditPart> parts = new ArrayList<EditPart>();
        if (mRootData != null && lines != null)
        {
            for (AbstractModelObject child : mRootData.getChildren())
            {
                ISyntaxElement element = child.getElement();
                if (element != null && containsAnyLine(element, lines))
                {
                    addPart(parts, findEditPart(child));
                }
            }
        }
        return select(parts);
    }

    private static void addPart(List<EditPart> parts, EditPart part)
    {
        if (part != null && part.isSelectable() && !parts.contains(part))
        {
            parts.add(part);
        }
    }

    private static boolean containsAnyLine(ISyntaxElement element, ISourceCodeLine[] lines)
    {
        for (ISourceCodeLine line : lines)
        {
            if (line != null && element.findLine(line) != null)
            {
                return true;
            }
        }
        return false;
    }

    private boolean select(List<EditPart> parts)
    {
        GraphicalViewer viewer = getGraphicalViewer();
        if (viewer == null || parts.isEmpty())
        {
            return false;
        }
        viewer.setSelection(new StructuredSelection(parts));
        viewer.reveal(parts.get(parts.size() - 1));
        return true;
    }

    // ---- viewer --------------------------------------------------------------------------

    @Override
    protected PaletteRoot getPaletteRoot()
    {
        if (mPaletteRoot == null)
        {
            mPaletteRoot = ModelDesignerPaletteFactory.createPalette(mFactoryProvider);
        }
        return mPaletteRoot;
    }

    @Override
    protected void configureGraphicalViewer()
    {
        super.configureGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();

        mRootEditPart = new ModelDesignerRootEditorPart(getEditorInput(), mFactoryProvider);
        viewer.setRootEditPart(mRootEditPart);
        mEditPartFactory = new ModelDesignerEditPartFactory(mFactoryProvider, mRootEditPart, mModelRequestListener);
        mEditPartFactory.setEditorInput(getEditorInput());
        viewer.setEditPartFactory(mEditPartFactory);

        // The grid is one dialog column wide and one dialog row high; it starts hidden.
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_SPACING, new Dimension(
            DialogUnitValue.ONE_COL_WIDTH.getScreenPixels(), DialogUnitValue.ONE_ROW_WIDTH.getScreenPixels()));
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, Boolean.FALSE);
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, Boolean.FALSE);
        viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, Boolean.TRUE);

        ActionRegistry registry = getActionRegistry();
        registry.registerAction(new ToggleGridAction(viewer));
        registry.registerAction(new ToggleSnapToGeometryAction(viewer));

        viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer));
        viewer.setContextMenu(new ModelDesignerContextMenuProvider(this, viewer, registry));
        HelpIds.setHelpContextId(viewer.getControl(), HelpIds.MODEL_DIALOG_EDITOR);
    }

    @Override
    protected void initializeGraphicalViewer()
    {
        super.initializeGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();
        // resources and data model nodes are dropped onto the dialog (see RootModelContainerEditPart)
        viewer.addDropTargetListener(new ResourceTransferDropTargetListener(viewer, ResourceTransfer.getInstance()));
        viewer.addDropTargetListener(new DataModelTransferDropTargetListener(viewer, DataModelNodeTransfer.getInstance()));
        if (mRootData != null)
        {
            viewer.setContents(mRootData);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void createActions()
    {
        super.createActions();

        registerSelectionAction(new CopyAction(this));
        registerSelectionAction(new CutAction(this));
        registerSelectionAction(new PasteAction(this));
        registerSelectionAction(new DuplicateAction(this));
        for (DialogFieldType type : CONVERT_TYPES)
        {
            registerSelectionAction(new ConvertSelectionAction(this, type));
        }
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.LEFT));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.CENTER));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.RIGHT));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.TOP));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.MIDDLE));
        registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, PositionConstants.BOTTOM));
        registerSelectionAction(new MatchWidthAction(this));
        registerSelectionAction(new MatchHeightAction(this));
    }

    @SuppressWarnings("unchecked")
    private void registerSelectionAction(IAction action)
    {
        getActionRegistry().registerAction(action);
        getSelectionActions().add(action.getId());
    }

    /**
     * The editor is a page of a multi-page editor, so it also counts as active when it is the
     * selected page of the active editor.
     */
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        IEditorPart activeEditor = getSite().getPage().getActiveEditor();
        if (this.equals(activeEditor) || (activeEditor instanceof MultiPageEditorPart
            && this.equals(((MultiPageEditorPart) activeEditor).getSelectedPage())))
        {
            updateActions(getSelectionActions());
        }
    }

    /**
     * Changes go into the syntax tree of the host, whose source editor saves them.
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        getCommandStack().markSaveLocation();
    }

    /**
     * Called by the host after it saved the model; a shown translation is read again, as its file
     * may have been saved too.
     */
    public void notifySaved(IProgressMonitor monitor)
    {
        getCommandStack().markSaveLocation();
        if (mShownTranslation != null)
        {
            showTranslation(mShownTranslation);
        }
    }

    /**
     * Called by the host after it saved the model under a new name and carried the translations
     * (previousTranslations of oldModelName) over to it. The shown translation is kept if the
     * renamed model has it, otherwise the default language is shown.
     */
    public void notifySavedAs(List<Locale> previousTranslations, DocumentName oldModelName, IProgressMonitor monitor)
    {
        if (mShownTranslation != null && !getAvailableTranslations().contains(mShownTranslation))
        {
            showTranslation(null);
        }
        notifySaved(monitor);
    }

    @Override
    public void dispose()
    {
        if (mTranslationDirtyStateListener != null)
        {
            mTranslationDirtyStateListener.disconnect(false);
        }
        super.dispose();
    }

    // ---- translations --------------------------------------------------------------------

    /**
     * The name of the edited model, or null while no model has been read.
     */
    public DocumentName getModelName()
    {
        MTextDocumentSyntax rootSyntax = mFactoryProvider.getRootSyntax();
        return rootSyntax == null ? null : rootSyntax.getDocumentName();
    }

    /**
     * The languages the model has translation files for; empty if none or they cannot be read.
     */
    public List<Locale> getAvailableTranslations()
    {
        DocumentName modelName = getModelName();
        if (modelName == null)
        {
            return Collections.emptyList();
        }
        try
        {
            return CommonPlugin.getInstance().getAvailableTranslations(modelName);
        }
        catch (CoreException e)
        {
            return Collections.emptyList();
        }
    }

    /**
     * Tracks the dirty state of the model's translation files; the entries are the translated
     * texts of the model.
     */
    public TranslationDirtyStateListener getTranslationDirtyStateListener()
    {
        if (mTranslationDirtyStateListener == null)
        {
            mTranslationDirtyStateListener = new TranslationDirtyStateListener()
            {
                protected void dirtyStateChanged(IFile element, boolean isDirty)
                {
                    firePropertyChange(PROP_DIRTY);
                }

                protected Map<String, InternationalLabel> getTranslatedEntries()
                {
                    HashSet<InternationalLabel> translatedEntries = new HashSet<InternationalLabel>();
                    CommonPlugin.getInstance().gatherTranslatedEntries(mFactoryProvider.getRootSyntax(), translatedEntries);
                    HashMap<String, InternationalLabel> translated = new HashMap<String, InternationalLabel>();
                    for (InternationalLabel entry : translatedEntries)
                    {
                        translated.put(entry.getResourceKey(), entry);
                    }
                    return translated;
                }
            };
        }
        return mTranslationDirtyStateListener;
    }

    /**
     * The action showing the texts of the model in the language (null for the default language);
     * it is checked while its language is shown.
     */
    public IAction getTranslateAction(final Locale locale)
    {
        IAction result = mTranslateActions.get(locale);
        if (result == null)
        {
            String text = locale == null ? Messages.getString("ModelDesignerGraphicalEditor.DEFAULT_LANGUAGE") //$NON-NLS-1$
                : locale.getDisplayName();
            result = new Action(text, IAction.AS_CHECK_BOX)
            {
                public void run()
                {
                    showTranslation(locale);
                }
            };
            result.setChecked(locale == null ? mShownTranslation == null : locale.equals(mShownTranslation));
            mTranslateActions.put(locale, result);
        }
        return result;
    }

    /**
     * Adds a translation for a language chosen by the user, through the host editor.
     */
    public IAction getAddTranslationAction()
    {
        if (mAddTranslationAction == null)
        {
            mAddTranslationAction = new Action(
                de.dorrevia.mtext.workbench.common.Messages.getString("MTextDesignerEditor.ADD_TRANSLATION_TITLE")) //$NON-NLS-1$
            {
                public void run()
                {
                    if (mModelRequestListener instanceof MTextDesignerEditor)
                    {
                        ((MTextDesignerEditor) mModelRequestListener).performAddTranslation();
                    }
                }
            };
            mAddTranslationAction.setEnabled(mModelRequestListener instanceof MTextDesignerEditor);
        }
        return mAddTranslationAction;
    }

    /**
     * Adds translations for all languages of the model's project, through the host editor.
     */
    public IAction getAddProjectLanguagesAction()
    {
        if (mAddProjectLanguagesAction == null)
        {
            mAddProjectLanguagesAction = new Action(
                de.dorrevia.mtext.workbench.common.Messages.getString("MTextDesignerEditor.ADD_PROJECT_LANGUAGES_TITLE")) //$NON-NLS-1$
            {
                public void run()
                {
                    if (mModelRequestListener instanceof MTextDesignerEditor)
                    {
                        ((MTextDesignerEditor) mModelRequestListener).performAddProjectLanguages();
                    }
                }
            };
            mAddProjectLanguagesAction.setEnabled(mModelRequestListener instanceof MTextDesignerEditor);
        }
        return mAddProjectLanguagesAction;
    }

    /**
     * Shows the texts of the model in the language (null for the default language): the dialog
     * items are rendered with the model's translation bundle for it.
     */
    private void showTranslation(Locale locale)
    {
        ResourceBundle bundle = null;
        DocumentName modelName = getModelName();
        if (locale != null && modelName != null)
        {
            try
            {
                bundle = CommonPlugin.getInstance().getTranslationResourceBundle(modelName, locale, false);
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                CommonPlugin.errorMessage(getClass(), Messages.getString("ModelDesignerGraphicalEditor.ERROR_MESSAGE_TITLE"), //$NON-NLS-1$
                    e.getLocalizedMessage());
                return;
            }
        }
        mShownTranslation = locale;
        mFactoryProvider.setResourceBundle(bundle);
        for (Map.Entry<Locale, IAction> entry : mTranslateActions.entrySet())
        {
            Locale key = entry.getKey();
            entry.getValue().setChecked(key == null ? locale == null : key.equals(locale));
        }
        refreshVisuals();
    }

    // ---- actions -------------------------------------------------------------------------

    /**
     * Pastes the dialog items on the clipboard into the dialog.
     */
    private static class PasteAction extends SelectionAction
    {
        PasteAction(ModelDesignerGraphicalEditor editor)
        {
            super(editor);
            setLazyEnablementCalculation(true);
        }

        protected void init()
        {
            super.init();
            ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
            setText(Messages.getString("PasteCommand.CAPTION")); //$NON-NLS-1$
            setId(ActionFactory.PASTE.getId());
            setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
            setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
            setEnabled(false);
        }

        /**
         * Enabled while the clipboard holds copied dialog items and the dialog is shown.
         */
        protected boolean calculateEnabled()
        {
            ModelDesignerGraphicalEditor editor = (ModelDesignerGraphicalEditor) getWorkbenchPart();
            Object contents = Clipboard.getDefault().getContents();
            return editor.getRootData() != null && contents instanceof List && !((List<?>) contents).isEmpty()
                && ((List<?>) contents).get(0) instanceof ModelDesignerCopyPasteEntry;
        }

        public void run()
        {
            execute(new PasteCommand((ModelDesignerGraphicalEditor) getWorkbenchPart()));
        }
    }
}
