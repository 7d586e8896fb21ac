package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.NonLeafContentElement;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleCollectionLoadHandlerContext;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.swt.controls.SWTFieldAdapter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDND;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.TonicPropertySheetPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DefaultStyleCollectionObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.InsertUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveDownAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveUIContributionAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.actions.MoveUpAction;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;

public class ContentDesignerController extends Controller implements OperationExecutor
{
    private ContentDesigner mContentDesigner;
    private Clipboard mStructureTreeClipboard;
    private SWTFieldAdapter.FieldSelectionHandler mInlineFieldSelectionHandler;
    private Map<StyleCollection, DefaultStyleCollectionObject> mDefaultStylesResourceObjectMap = new HashMap<StyleCollection, DefaultStyleCollectionObject>();
    /**
     * Holds the span item id only while activateSpanItem moves the caret; calculateTreePosition
     * stamps it onto the tree position it computes. It is null at all other times.
     */
    private Integer mActivatingSpanItemInProgress = null;

    public void insertTableRow(TableElement parent, int targetIndex) throws OperationFailedException
    {
        // The empty row is inserted into parent at targetIndex for the current instance, relative
        // to the caret position.
        Operation operation = getElementOperator().insertEmptyRow(getCaretPosition(), parent, targetIndex,
                getCurrentInstance());
        executeOperation(operation);
    }

    @Override
    protected void handleNewPar(BreakType breakType)
    {
        // A new paragraph is suppressed when the designer's root object is itself a paragraph
        // child.
        if (mContentDesigner.getDesignerPage().getRootObject().getElement() instanceof ParChild)
        {
            return;
        }
        super.handleNewPar(breakType);
    }

    /**
     * Walks up from the current view to the enclosing page. Without a current view or enclosing
     * page, it falls back to the document's first page. Returns null when the document view is
     * missing or has no pages.
     */
    public PageView getCurrentPageView()
    {
        ContentView currentView = getCurrentView();
        if (currentView != null)
        {
            ParentedView parent = currentView.getParent();
            while (parent != null)
            {
                if (parent instanceof PageView)
                {
                    return (PageView)parent;
                }
                parent = parent.getParent();
            }
        }
        DocumentView documentView = getDocumentView();
        if (documentView != null && documentView.getChildCount() > 0)
        {
            return (PageView)documentView.getChild(0);
        }
        return null;
    }

    public void insertUIContribution(Element element, UIContribution uiContribution) throws OperationFailedException
    {
        handleUIContributionInsertion(element, uiContribution);
    }

    public SWTFieldAdapter.FieldSelectionHandler getFieldSelectionHandler()
    {
        if (mInlineFieldSelectionHandler == null)
        {
            mInlineFieldSelectionHandler = new SWTFieldAdapter.FieldSelectionHandler()
            {

                public void onSelect(Object object)
                {
                    String inlineFieldId = (String)object;
                    // The id must have the form "elementId.suffix", and only the text before the
                    // first dot is used, e.g. "p12.name" gives "p12". An id without a dot makes
                    // indexOf return -1, and substring then throws.
                    String elementId = inlineFieldId.substring(0, inlineFieldId.indexOf("."));

                    Element elementToSelect = findElementByGeneratedId(elementId);
                    mContentDesigner.getDesignerPage().selectElement(elementToSelect);
                    mContentDesigner.getDesignerPage().changeDataViewCurrentInstance(false);
                }

                public void onFocus()
                {
                    mContentDesigner.getDesignerPage().inlineFieldFocused();
                }
            };
        }

        return mInlineFieldSelectionHandler;
    }

    /**
     * The new part is inserted directly after conditionElement among its siblings. In a switch it
     * becomes the "else" case; otherwise it is shown through the "else" visibility condition.
     */
    public void insertElseCondition(Element conditionElement, boolean switchElse) throws OperationFailedException
    {
        Element parent = conditionElement.getParent();
        Part part;
        Part.Builder builder = (Part.Builder)ContentDesignerDOMUtils
                .createElementBuilder(TonicDOMUtils.findPartElementClass((AbstractElement)parent));
        if (switchElse)
        {
            builder.setCase(Script.fromString("else"));
        }
        else
        {
            builder.setVisibleIf("else");
        }
        // Empty text is added before build() so the new part has content the caret can enter.
        ContentDesignerDOMUtils.insertEmptyText((Part)builder.getBuiltInstance());
        part = (Part)builder.build();

        Operation operation = getElementOperator().insertElement(new TreePosition(parent), (Element)part,
                parent.getChildren().indexOf(conditionElement) + 1);
        executeOperation(operation);
    }

    /**
     * The new case part gets empty text, then is inserted through InsertLogicOperation as a CASE
     * of switchPart.
     */
    public void insertCase(Part switchPart) throws OperationFailedException
    {
        Part part;
        Part.Builder builder = (Part.Builder)ContentDesignerDOMUtils
                .createElementBuilder(TonicDOMUtils.findPartElementClass((AbstractElement)switchPart));
        ContentDesignerDOMUtils.insertEmptyText((Part)builder.getBuiltInstance());
        part = (Part)builder.build();
        Operation operation = new InsertLogicOperation((AbstractElement)switchPart, part,
                AbstractPartObject.PartObjectType.CASE, getElementOperator());
        executeOperation(operation);
    }

    public void handleErrors(ContentDesignerExceptionHandler exceptionHandler)
    {
        mContentDesigner.handleErrors(exceptionHandler);
    }

    public IFile getCurrentFile()
    {
        return mContentDesigner.getCurrentFile();
    }

    public IFile getCurrentTemplateFile()
    {
        return mContentDesigner.getCurrentTemplateFile();
    }

    public ContentDesigner getContentDesigner()
    {
        return mContentDesigner;
    }

    @Override
    public DocumentView getDocumentView()
    {
        return super.getDocumentView();
    }

    /**
     * Only the first entry's type chooses the editor; the move action then works on that editor's
     * own selection. An empty list throws IndexOutOfBoundsException. A first entry of any other
     * model type does nothing.
     */
    public void moveUpDownUIContributions(List<BasicModel> uiContributions, boolean moveUp)
            throws OperationFailedException
    {
        BasicModel firstUIContribution = uiContributions.get(0);
        if (firstUIContribution instanceof InputAreaContributionModel)
        {
            UIContributionEditor uiContributionEditorInput = mContentDesigner.getDesignerPage()
                    .getUIContributionEditorInput();
            fireUIContributionEditorMoveUpDown(uiContributionEditorInput, moveUp);
        }
        else if (firstUIContribution instanceof GuideContributionModel)
        {
            UIContributionEditor uiContributionEditorGuide = mContentDesigner.getDesignerPage()
                    .getUIContributionEditorGuide();
            fireUIContributionEditorMoveUpDown(uiContributionEditorGuide, moveUp);
        }
    }

    private void fireUIContributionEditorMoveUpDown(UIContributionEditor uiContributionEditorInput, boolean moveUp)
    {
        // The editor must have registered the move-up or move-down action under these ids.
        String actionID = moveUp ? MoveUpAction.MOVE_UP_ACTION_ID : MoveDownAction.MOVE_DOWN_ACTION_ID;
        IAction moveAction = uiContributionEditorInput.getAction(actionID);
        moveAction.run();
    }

    public void moveUIContributions(List<AbstractUIContributionModel> uiContributions, BasicModel newParent,
            int inputAreaTargetIndex, int guideTargetIndex, boolean move)
    {
        List<AbstractUIContributionModel> inputAreaModels = new ArrayList<AbstractUIContributionModel>();
        List<AbstractUIContributionModel> guideModels = new ArrayList<AbstractUIContributionModel>();

        // divide into both models
        for (AbstractUIContributionModel model : uiContributions)
        {
            if (model instanceof InputAreaContributionModel)
            {
                inputAreaModels.add(model);
            }
            else
            {
                guideModels.add(model);
            }
        }
        MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler = getMultipleEditorUIContributionOperationHandler();
        // A combined operation is started only when both editors are involved, so moving
        // input-area and guide items together becomes a single operation. When only one kind is
        // present, each editor action runs on its own.
        if (Utils.isNotEmpty(inputAreaModels) && Utils.isNotEmpty(guideModels))
        {
            multipleEditorUIContributionOperationHandler.startMultipleEditorExecution();
        }
        try
        {
            if (Utils.isNotEmpty(inputAreaModels))
            {
                UIContributionEditor uiContributionEditorInput = mContentDesigner.getDesignerPage()
                        .getUIContributionEditorInput();
                fireUIContributionEditorMove(uiContributionEditorInput, inputAreaModels, newParent,
                        inputAreaTargetIndex, move);
            }
            if (Utils.isNotEmpty(guideModels))
            {
                UIContributionEditor uiContributionEditorGuide = mContentDesigner.getDesignerPage()
                        .getUIContributionEditorGuide();
                fireUIContributionEditorMove(uiContributionEditorGuide, guideModels, newParent, guideTargetIndex, move);
            }
        }
        finally
        {
            // Runs in finally, so the collected operation is executed and the multi-editor mode
            // ended even if one editor's move throws.
            if (multipleEditorUIContributionOperationHandler.isMultipleEditorExecutionActive())
            {
                executeOperation(multipleEditorUIContributionOperationHandler.getOperation());
                multipleEditorUIContributionOperationHandler.endMultipleEditorExecution();
            }
        }
    }

    private void fireUIContributionEditorMove(UIContributionEditor uiContributionEditor,
            List<AbstractUIContributionModel> movingModels, BasicModel newParent, int targetIndex, boolean move)
    {
        if (move)
        {
            MoveUIContributionAction moveAction = uiContributionEditor.createMoveAction(movingModels, newParent,
                    targetIndex);
            moveAction.run();
        }
        else
        {
            InsertUIContributionAction insertAction = uiContributionEditor.createInsertAction(movingModels, newParent,
                    targetIndex);
            insertAction.run();
        }
    }

    /**
     * Documents are not instantiated at load time in this controller.
     */
    protected boolean needInstantiateAtLoad(Document document)
    {
        return false;
    }

    /**
     * No reformatting takes place on reload.
     */
    protected boolean needReformatOnReload()
    {
        return false;
    }

    /**
     * Returns true only when the language actually changed. Only then are the designer's language
     * and the action manager's default styles updated.
     */
    public boolean resolveDocumentLanguage(Root root)
    {
        boolean languageChanged = loadDocumentLanguage(root);
        if (languageChanged)
        {
            Language language = getDocumentLanguage();
            mContentDesigner.setLanguage(language);
            updateActionManagerDefaultStyles(root.getRootPart().getDefaultStyles());
        }
        return languageChanged;
    }

    public List<Integer> getIUContributionSelectionIndexes(boolean input)
    {
        ContentDesignerPage contentDesignerPage = mContentDesigner.getDesignerPage();
        UIContributionEditor contributionEditor = input ? contentDesignerPage.getUIContributionEditorInput()
                : contentDesignerPage.getUIContributionEditorGuide();
        return contributionEditor.getSelectionManager().generateIndexes();
    }

    public void activateElement(Element element)
    {
        // An empty non-leaf element is first filled through its first container, or its parent
        // container if it has none. The structure tree is then reloaded because the DOM changed.
        if (element instanceof NonLeafContentElement && !ElementFinder.hasContent(element, true))
        {
            ContainerElement container = ElementFinder.findFirstContainerElement(element);
            if (container == null)
            {
                container = ElementFinder.getParentContainerElement(element);
            }
            fillEmptyContainer(container);
            getContentDesigner().getDesignerPage().reloadStructureTree(null);
        }

        ContentDesignerEditorContentRenderer contentRenderer = mContentDesigner.getDesignerPage()
                .getContentDesignerEditor().getContentRenderer();
        // Order matters: focus, activate and render come first so the views exist before the caret
        // is placed in them.
        contentRenderer.setFocus();
        contentRenderer.activate((AbstractElement)element);
        renderDocument(null, false);

        setCaretPosition(new TreePosition(element), false);
    }

    public void activateSpanItem(Span span, SpanItem spanItem)
    {
        ContentDesignerEditorContentRenderer contentRenderer = mContentDesigner.getDesignerPage()
                .getContentDesignerEditor().getContentRenderer();
        contentRenderer.setFocus();
        contentRenderer.activate((AbstractElement)span);
        renderDocument(null, false);

        List<ParentedView> spanViews = getSpanViews(span, 0);

        // Views are matched by span item id, so a parent item is swapped for its first leaf item.
        // If the parent has no leaf, the original item is kept and may match no view.
        if (spanItem instanceof SpanItemParent)
        {
            SpanItem firstLeafItem = ContentDesignerDOMUtils.getFirstLeafChildItem((SpanItemParent)spanItem);
            if (firstLeafItem != null)
            {
                spanItem = firstLeafItem;
            }
        }

        for (ParentedView parentedView : spanViews)
        {
            if (parentedView instanceof ContentView)
            {
                int viewSpanItemId = ((ContentView)parentedView).getSpanItemId();
                if (viewSpanItemId == spanItem.getSpanItemId())
                {
                    // Set just before the caret move so calculateTreePosition picks it up, and
                    // cleared in the finally block so later caret moves are never tagged with this
                    // id, even if setCaretPosition throws.
                    mActivatingSpanItemInProgress = viewSpanItemId;
                    try
                    {
                        setCaretPosition((ContentView)parentedView, 0);
                    }
                    finally
                    {
                        mActivatingSpanItemInProgress = null;
                    }
                    return;
                }
            }
        }

        // No view carries the requested span item id, so the caret falls back to the span element
        // itself.
        setCaretPosition(new TreePosition((Element)span), false);
    }

    @Override
    protected TreePosition calculateTreePosition(CaretPosition caretPosition)
    {
        TreePosition calculatedTreePosition = super.calculateTreePosition(caretPosition);
        if (mActivatingSpanItemInProgress != null)
        {
            calculatedTreePosition.setSpanItemId(mActivatingSpanItemInProgress);
        }
        return calculatedTreePosition;
    }

    /**
     * Returns null when the formatter listener has no element info for the view.
     */
    public AbstractElement getElementFromView(ParentedView view)
    {
        AbstractElement result = null;
        Controller.ElementInfo elementInfo = mFormatterListener.getElementInfo(view);
        if (elementInfo != null)
        {
            result = (AbstractElement)elementInfo.getElement();
        }
        return result;
    }

    public StyleCollectionLoadHandlerContext getStyleCollectionResourceContext()
    {
        return new StyleCollectionLoadHandlerContext()
        {
            @Override
            public void styleCollectionLoaded(StyleCollection styleCollection, Resource styleCollectionResource,
                    DocumentName docName)
            {
                // Any failure while resolving the workspace file is swallowed; the map entry is
                // still added with a null file.
                IPath path = PathUtil.fromDocumentName(docName, ResourceType.STYLE_COLLECTION);
                IFile file = null;
                try
                {
                    IProject project = getContentDesigner().getCurrentFile().getProject();
                    file = WorkspaceResourceUtils.getResourceFile(project, path, ResourceType.MODEL);
                }
                catch (Exception e)
                {
                }
                getDefaultStyleCollectionObjectMap().put(styleCollection,
                        new DefaultStyleCollectionObject(docName, file, getContentDesigner()));
            }

            @Override
            public void loadStarted()
            {
                // Starting a new load clears the map first, so it only ever holds collections from
                // the latest load.
                disposeDefaultStyleCollectionInfoMap();

                // to force even already existing elements to reset their style
                // properties to the currently loaded ones
                if (mDocument != null)
                {
                    mDocument.resetChildElementStyleProperties();
                }
            }

            @Override
            public void loadFinished()
            {
                // Expects the document's parent to be a RootPart; the cast fails otherwise.
                updateActionManagerDefaultStyles(((RootPart)getDocument().getParent()).getDefaultStyles());

                ContentDesigner contentDesigner = getContentDesigner();
                if (contentDesigner != null)
                {
                    // The property sheet may not exist yet, so its refresh is skipped in that
                    // case.
                    TonicPropertySheetPage propertySheetPage = getContentDesigner().getDesigner().getPropertySheetPage();
                    if (propertySheetPage != null)
                    {
                        propertySheetPage.refreshPropertyAreaSize();
                    }
                }
            }
        };
    }

    public Map<StyleCollection, DefaultStyleCollectionObject> getDefaultStyleCollectionObjectMap()
    {
        return mDefaultStylesResourceObjectMap;
    }

    public void disposeDefaultStyleCollectionInfoMap()
    {
        getDefaultStyleCollectionObjectMap().clear();
    }

    public void setStructuredTreeClipboardContent(AbstractObject[] content)
    {
        // Stores clones, so later edits to the tree objects do not change what was copied. A null
        // array, or a null entry in it, throws.
        AbstractObject[] deepCopiedContent = deepCopyArray(content);
        mStructureTreeClipboard.setContents(new Object[] { deepCopiedContent },
                new Transfer[] { getStructureTreeElementTransfer() });
    }

    private AbstractObject[] deepCopyArray(AbstractObject[] content)
    {
        AbstractObject[] copy = new AbstractObject[content.length];
        for (int i = 0; i < content.length; i++)
        {
            copy[i] = content[i].clone();
        }
        return copy;
    }

    public Transfer getStructureTreeElementTransfer()
    {
        return ContentDesignerDND.StructureTreeElementTransfer.getInstance();
    }

    /**
     * Returns null when no structure tree clipboard exists.
     */
    public Object getStructureTreeClipboardContent()
    {
        if (mStructureTreeClipboard != null)
        {
            return mStructureTreeClipboard.getContents(getStructureTreeElementTransfer());
        }
        return null;
    }

    public ExtensionDef getCurrentExtensionDefinition()
    {
        TreePosition position = getCaretPosition();
        if (position != null)
        {
            try
            {
                // An IndexOutOfBoundsException while resolving the caret position is treated the
                // same as having no extension definition, and null is returned.
                Element element = position.resolve((Element)mDocument);
                if (element instanceof AbstractElement)
                {
                    return ((AbstractElement)element).getExtensionDefParent();
                }
            }
            catch (IndexOutOfBoundsException e)
            {
            }
        }
        return null;
    }
}
