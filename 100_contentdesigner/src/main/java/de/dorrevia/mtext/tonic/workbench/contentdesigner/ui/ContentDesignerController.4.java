package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.INoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementParentFinder;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.CommentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ExtensionDefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableRowObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationItemsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TranslationObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.AbstractUIContributionModel;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.eclipse.jface.action.IAction;

public class ContentDesignerController extends Controller implements OperationExecutor {
	private ContentDesigner mContentDesigner;

	/**
	 * Depth-first search that returns the direct parent of item, matched with equals. Returns null
	 * when item is not under currentParent.
	 */
	private SpanItemParent getSpanItemParent(SpanItemParent currentParent, SpanItem item)
	{
		for(SpanItem child : currentParent.getItems())
		{
			if(item.equals(child))
				return currentParent;
			if(child instanceof SpanItemParent)
			{
				SpanItemParent result = getSpanItemParent((SpanItemParent) child, item);
				if(result != null)
					return result;
			}
		}

		return null;
	}
	
	/**
	 * Depth-first search by id. Returns the first match in document order, or null if the id does
	 * not occur.
	 */
	private SpanItem findSpanItem(SpanItemParent parent, int spanItemId)
	{
		for(SpanItem item : parent.getItems())
		{
			if(item.getSpanItemId() == spanItemId)
				return item;
			if(item instanceof SpanItemParent)
			{
				SpanItem result = findSpanItem((SpanItemParent) item, spanItemId);
				if(result != null)
					return result;
			}
		}
		
		return null;
	}
		
	/**
	 * Wraps the single insert in a ComplexOperation and unwinds it, so the operation handed to
	 * executeOperation is the one unwind() returns.
	 */
	public void insertSpanItem(SpanItem spanItem, SpanItemParent spanItemParent, int index) throws OperationFailedException 
	{
		ComplexOperation insertOperation = new ComplexOperation(false);
		insertOperation.addOperation(getElementOperator().insertSpanItem(spanItem, spanItemParent, index, getCurrentInstance()));
		executeOperation(insertOperation.unwind());
	}
	
	/**
	 * Expects a non-empty list: get(0) throws IndexOutOfBoundsException on an empty selection. The
	 * first object alone decides whether the UI contribution path is taken.
	 */
	public void deleteObjects(List<AbstractObject> modelObjects) throws OperationFailedException
	{
		List<AbstractObject> objectsToDelete = new ArrayList<AbstractObject>();
		AbstractObject firstObject = modelObjects.get(0);
		if (firstObject instanceof AbstractInputAreaContributionObject || firstObject instanceof UIContributionObject)
		{
			// For UI contributions, the editor's own "delete" action runs and the method returns.
			// The rest of modelObjects is not looked at, even if it holds other kinds of object.
			UIContributionEditor uiContributionEditorInput = mContentDesigner.getDesignerPage().getUIContributionEditorInput();
			fireUIContributionEditorDelete(uiContributionEditorInput);
			return;
		}
		if(firstObject instanceof AbstractGuideAreaContributionObject)
		{
			UIContributionEditor uiContributionEditorGuide = mContentDesigner.getDesignerPage().getUIContributionEditorGuide();
			fireUIContributionEditorDelete(uiContributionEditorGuide);
			return;
		}
		boolean executeSeparately = true;

		for (AbstractObject modelObject : modelObjects)
		{
			AbstractObject parent = modelObject.getParent();

			// skip objects whose ancestor is deleted as well
			boolean add = true;
			while (parent != null)
			{
				if (modelObjects.contains(parent))
				{
					add = false;
					break;
				}
				parent = parent.getParent();
			}
			if(add)
			{
				// Inserting at index 0 reverses the selection order, so later objects are deleted
				// before earlier ones.
				objectsToDelete.add(0, modelObject);
				// Stays true only if every kept object is a TableRowObject. It also stays true
				// when nothing is kept.
				executeSeparately = executeSeparately && modelObject instanceof TableRowObject;
			}
		}
		deleteObjects(objectsToDelete, executeSeparately);
	}

	private void deleteObjects(List<AbstractObject> objectsToDelete, boolean executeSeparately) throws OperationFailedException
	{
		ComplexOperation deleteComplexOperation = new ComplexOperation(false);
		Root root = mContentDesigner.getDesignerPage().getRoot();

		// In separate mode the still-empty composite is executed against root first. Each child is
		// then executed on its own as it is added in addDeleteOperation.
		if (executeSeparately)
			deleteComplexOperation.execute(root);
		String[] userRoles = UserRolesContext.getUserRolesFromContext();
		Operation delete;
		for(AbstractObject objectToDelete : objectsToDelete)
		{
			if(objectToDelete instanceof AbstractElementObject)
			{
				AbstractElement element = (AbstractElement) objectToDelete.getElement();
				// In separate mode earlier deletions are already applied. An element they removed
				// is no longer attached and is skipped, so it is not deleted twice.
				if(executeSeparately && !element.isAttached())
					continue;

				if (element instanceof INoteContainer)
				{
					// Assumes the note container's parent is a Section. Any other parent throws
					// ClassCastException.
					addDeleteOperation(deleteComplexOperation, getElementOperator().removeNoteContainer((Section) element.getParent(), (INoteContainer) element), executeSeparately);
				}
				else
				{
					if (element instanceof InlineImage)
					{
						addDeleteOperation(deleteComplexOperation, getElementOperator().deleteImage(new TreePosition(element), (InlineImage) element, getCurrentInstance()), executeSeparately);
					}
					else if (element instanceof Translation && element.getParent() instanceof Par)
					{
						Element parent = element.getParent();
						Operation deleteTranslationOp = ((Par) parent).removeTranslation(((Translation)element).getLanguage());
						addDeleteOperation(deleteComplexOperation, deleteTranslationOp, executeSeparately);
					}
					else if (element instanceof Note)
					{
						delete = element.delete();
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
					else
					{
						if (objectToDelete instanceof ExtensionDefObject)
						{
							// The extension is deleted before the element itself, and both go into
							// the same composite.
							Extension extension = ((ExtensionDefObject) objectToDelete).getElement().getExtension();
							if (extension != null)
								addDeleteOperation(deleteComplexOperation, extension.delete(), executeSeparately);
						}
						TreePosition pos = new TreePosition(element);
						delete = getElementOperator().delete(pos, element, true);
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
				}
			}
			else if(objectToDelete instanceof AbstractSpanItemObject)
			{
				SpanItem spanItem = (SpanItem) objectToDelete.getElement();
				Object e = objectToDelete.getParent().getElement();
				SpanItemParent parent = (SpanItemParent) e;
				if (parent instanceof Span)
				{
					Span span = (Span) parent;

					if (spanItem instanceof Marker)
					{
						// Marker children of a Span go through unwrapMarkerItems instead of
						// deleteSpanItem.
						delete = span.unwrapMarkerItems((Marker) spanItem, getCurrentInstance(), userRoles);
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
					else
					{
						// The index comes from indexOf, so an item not found in the parent's items
						// gives -1.
						delete = span.deleteSpanItem(parent.getItems().indexOf(spanItem), getCurrentInstance(), userRoles);
						addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
					}
				}
				else if (parent instanceof Marker)
				{
					Marker marker = (Marker) parent;
					addDeleteOperation(deleteComplexOperation, marker.deleteSpanItem(marker.getItems().indexOf(spanItem), getCurrentInstance()), executeSeparately);
				}
			}
			else if(objectToDelete instanceof TargetObject)
			{
				Target target = (Target) objectToDelete.getElement();
				// The holder is the target's grandparent, since the target's parent is an
				// OutputSettings.
				OutputSettingsHolder parentElement = (OutputSettingsHolder) target.getParent().getParent();
				delete = parentElement.getOutputSettings().deleteTarget(target);
				addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
			}
			else if(objectToDelete instanceof OutputSettingsObject)
			{
				OutputSettings outputSettings = (OutputSettings) objectToDelete.getElement();
				OutputSettingsHolder parentElement = (OutputSettingsHolder) outputSettings.getParent();
				delete = parentElement.deleteOutputSettingsInline(outputSettings);
				addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
			}
			else if (objectToDelete instanceof OutputSettingsRefObject)
			{
				OutputSettingsRef outputSettingsRef = (OutputSettingsRef) objectToDelete.getElement();
				OutputSettingsHolder parentElement = (OutputSettingsHolder) outputSettingsRef.getParent();
				delete = parentElement.deleteOutputSettingsRef(outputSettingsRef);
				addDeleteOperation(deleteComplexOperation, delete, executeSeparately);
			}
			else if(objectToDelete instanceof TranslationItemsObject)
			{
				List<AbstractObject> children = objectToDelete.getChildren();
				// Walks the children from last to first. Each child's grandparent element must be
				// a Par, otherwise that child is skipped.
				for(int i=children.size()-1; i>=0; i--)
				{
					Object parent = children.get(i).getParent().getParent().getElement();
					if (parent instanceof Par)
					{
						Operation deleteTranslationOp = ((Par) parent).removeTranslation(((TranslationObject)children.get(i)).getLanguage());
						addDeleteOperation(deleteComplexOperation, deleteTranslationOp, executeSeparately);
					}
				}
			}
			else if(objectToDelete instanceof CommentObject)
			{
				AbstractElement e = (AbstractElement) objectToDelete.getParent().getElement();
				Comment comment = (Comment)objectToDelete.getElement();
				addDeleteOperation(deleteComplexOperation, e.removeComment(comment), executeSeparately);
			}
		}
		Operation deleteOperation = deleteComplexOperation.unwind();
		// When the document has for-each markers and markers are among the deleted objects, the
		// combined operation is flagged to instantiate.
		if (getDocument().containsForEachMarker() && StructureTreeUtils.containsMarker(objectsToDelete))
		{
			((AbstractOperation) deleteOperation).setInstantiate(true);
		}
		if(executeSeparately)
		{
			// The child operations have already run, so the first one's position is reduced to its
			// parent, which still exists. The position is null when nothing was added.
			TreePosition position = deleteComplexOperation.isEmpty() ? null : ((Operation) deleteComplexOperation.getOperationList().get(0)).getPosition();
			if(position != null)
			{
				position = new TreePosition(position.resolveParent(root));
			}
			// Only records the already executed operation. Calling executeOperation here would
			// apply the deletions a second time.
			addExecutedOperation(deleteOperation, position);
		}
		else
			executeOperation(deleteOperation);
	}

	private void addDeleteOperation(ComplexOperation complex, Operation operation, boolean execute) throws OperationFailedException
	{
		// When execute is true the operation is applied immediately. If it throws, it is never
		// added to the composite, but the after-event still fires because of the finally block.
		if(execute)
		{
			fireBeforeOperationExecute();
			try
			{
				operation.execute(mContentDesigner.getDesignerPage().getRoot());
			}
			finally
			{
				fireAfterOperationExecute();
			}
		}
		complex.addOperation(operation);
	}
		
	/**
	 * The editor's "delete" action acts on that editor's own state. No model objects are passed to
	 * it.
	 */
	private void fireUIContributionEditorDelete(
			UIContributionEditor uiContributionEditorInput) {
		IAction deleteAction = uiContributionEditorInput.getAction("delete");
		deleteAction.run();
	}
	
	@Override
	public void paste()
	{
		// The contexts come from the document's parent and are registered only while super.paste()
		// runs. The finally block pops them even when pasting fails.
		List<Class<? extends Context>> contexts = ContextRegistry.getInstance().pushContexts((ContextSource) mDocument.getParent());
		try
		{
			super.paste();
		}
		finally
		{
			ContextRegistry.getInstance().popContexts(contexts);
		}
	}
	
	/**
	 * Inserts an section, table, marker or image. The image will replace the current paragraph.
	 * @param toInsert Might be a {@link Section}, {@link Marker}, {@link Table} or {@link Image}.
	 * @throws OperationFailedException
	 */
	public void insert(Object toInsert) throws OperationFailedException
	{
		insert(toInsert, false);
	}
	
	/**
	 * Inserts an section, table, marker or image. The image will replace the current paragraph.
	 * @param toInsert Might be a {@link Section}, {@link Marker}, {@link Table} or {@link Image}.
	 * @throws OperationFailedException
	 */
	public void insert(Object toInsert, boolean instantiate) throws OperationFailedException
	{
		TreePosition start = getCaretPosition();
		if (toInsert instanceof Section)
		{
			Element parent = new ElementParentFinder().findParent(start.resolve(mDocument), (Element) toInsert);
			insertElement((Element)(Section) toInsert, parent, true);
		}
		else if(toInsert instanceof Table)
		{
			// A table is always inserted with 1 row, 3 columns, 1 header and 1 footer. The
			// contents of toInsert are not used.
			int rows = 1;
			int cols = 3;
			int headers = 1;
			int footers = 1;
			insertTable(rows, cols, headers, footers, deleteTemporaryParagraph());
		}
		else if(toInsert instanceof Marker)
		{
			handleMarkerInsertion((Marker)toInsert);
		}
		else
		{
			ComplexOperation del = null;
			// Only images remove the temporary paragraph, which is how an image replaces the
			// current paragraph.
			if (toInsert instanceof Image)
				del = deleteTemporaryParagraph();
			// A PartRef insertion is followed by the model insertion dialog, which receives the
			// operation's result.
			boolean insertingModel = toInsert instanceof PartRef;
			Operation result = handleInsertion(toInsert, del, instantiate, insertingModel);
			if (insertingModel)
			{
				handleModelInsertionDialog((PartRef)toInsert, result, null);
			}
		}

	}
	
	protected Operation setupDeleteOperation(Element toInsert)
	{
		return createInsertElementDeletionOperation(toInsert);
	}
	
	protected void setupInsertOperation(AbstractOperation insertOperation)
	{
		// Inserting a section container turns off handling of temporary elements for that
		// operation.
		if(ContentDesignerPage.isInsertSectionContainer(insertOperation))
			insertOperation.setHandleTemporaryElements(false);
	}
	
	public void insertElement(Element element, Element parent) throws OperationFailedException	{
		insertElement(element, parent, false);
	}
	
	public void insertElement(Element element, Element parent, boolean initialPosition) throws OperationFailedException
	{
		// Every insert builds its own deletion operation from the element being inserted and
		// passes it along with the insert.
		Operation deletion = createInsertElementDeletionOperation(element);
		
		insertElement(element, parent, deletion, initialPosition);
	}

	public void insertElement(Element element, Element parent, int indexPosition) throws OperationFailedException
	{
		Operation deletion = createInsertElementDeletionOperation(element);
		
		insertElement(element, parent, deletion, indexPosition);
	}

	public void pasteOperation(AbstractObject[] objects, Object parent, int position, boolean move) throws OperationFailedException
	{
		// The branch order matters. A SpanItemParent or BasicModel parent wins before the objects
		// are checked for comments. Anything left over must have an Element parent.
		if(parent instanceof SpanItemParent)
			pasteSpanItems(objects, (SpanItemParent)parent, position, move);
		else if (parent instanceof BasicModel)
		{
			pasteContributionModels(objects, (BasicModel)parent, position, move);
		}
		else if (Utils.isNotEmpty(objects) && objects[0] instanceof CommentObject)
		{
			pasteComments(objects, (AbstractElement)parent, position, move);
		}
		else
		{
			pasteElements(objects, (Element) parent, position, move);
		}
	}

	public void pasteUIContributionOperation(AbstractObject[] objects, BasicModel parent, int inputAreaTargetIndex, int guideTargetIndex) throws OperationFailedException
	{
		// Contributions pasted here are never moved (move is false).
		pasteContributionModels(objects, parent, inputAreaTargetIndex, guideTargetIndex, false);
	}
	
	private void pasteSpanItems(AbstractObject[] objects, SpanItemParent parent, int position, boolean move) throws OperationFailedException
	{
		List<SpanItem> items = new ArrayList<SpanItem>();
		List<SpanItemParent> parents = new ArrayList<SpanItemParent>();
		// items and parents are filled in parallel, so index i of parents is the source parent of
		// index i of items. Objects that are not span items are dropped.
		for(AbstractObject ao : objects)
		{
			Object aoe = ao.getElement();
			if(aoe instanceof SpanItem)
			{
				items.add((SpanItem)aoe);
				AbstractObject parentObj = ao.getParent();
				parents.add((SpanItemParent)parentObj.getElement());
			}
		}
		if(!items.isEmpty())
			pasteSpanItems(items, parents, parent, position, move);
	}
	
	private void pasteComments(AbstractObject[] objects, AbstractElement parent, int position, boolean move) throws OperationFailedException
	{
		List<Comment> comments = new ArrayList<Comment>();
		List<AbstractElement> parents = new ArrayList<AbstractElement>();
		// comments and parents are filled in parallel, one source element per comment.
		for(AbstractObject ao : objects)
		{
			Object aoe = ao.getElement();
			if(aoe instanceof Comment)
			{
				comments.add((Comment) aoe);
				AbstractObject parentObj = ao.getParent();
				parents.add((AbstractElement) parentObj.getElement());
			}
		}
		if(!comments.isEmpty())
			pasteComments(comments, parents, parent, position, move);
	}
	
	private void pasteContributionModels(AbstractObject[] objects, BasicModel parent, int position, boolean move)
	{
		if(Utils.isEmpty(objects))
			return;
		
		int inputAreaTargetIndex = -1;
		int guideTargetIndex = -1;
		
		// The position applies only to the area matching the first object's type. The other index
		// stays -1.
		if(objects[0] instanceof AbstractInputAreaContributionObject)
			inputAreaTargetIndex = position;
		else if(objects[0] instanceof AbstractGuideAreaContributionObject)
			guideTargetIndex = position;
		
		ArrayList<AbstractUIContributionModel> selectedModels = new ArrayList<>();
		prepareModelsToPaste(objects, selectedModels);
		
		if(!Utils.isEmpty(selectedModels))
		{
			moveUIContributions(selectedModels, parent, inputAreaTargetIndex, guideTargetIndex, move);
		}
	}
	
	private void pasteContributionModels(AbstractObject[] objects, BasicModel parent, int inputAreaTargetIndex, int guideTargetIndex, boolean move)
	{
		ArrayList<AbstractUIContributionModel> selectedModels = new ArrayList<>();
		prepareModelsToPaste(objects, selectedModels);
		
		if(!Utils.isEmpty(selectedModels))
		{
			moveUIContributions(selectedModels, parent, inputAreaTargetIndex, guideTargetIndex, move);
		}
	}
	

	private void prepareModelsToPaste(AbstractObject[] objects, ArrayList<AbstractUIContributionModel> modelsToPaste)
	{
		// Objects whose element is not an AbstractUIContributionModel are silently ignored.
		for(AbstractObject childObject: objects)
		{
			Object element = childObject.getElement();
			if(element instanceof AbstractUIContributionModel)
			{
				modelsToPaste.add((AbstractUIContributionModel) element);
			}
		}
	}
	
	private void pasteElements(AbstractObject[] objects, Element parent, int position, boolean move) throws OperationFailedException
	{
		// Objects that are not AbstractElementObject are dropped before pasting.
		List<AbstractElement> elements = Stream.of(objects)
				.filter(AbstractElementObject.class::isInstance)
				.map(object -> (AbstractElement) ((AbstractElementObject)object).getElement())
				.collect(Collectors.toList());
		if(!elements.isEmpty())
		{
			pasteElements(elements, parent, position, move);
		}
	}

	public void insertTableHeaderFooter(Table parent, boolean header, int newElementIndex) throws OperationFailedException
	{
		addTableHeaderFooter(header, parent, newElementIndex);
	
	}
	
	public void insertTableRow(TableElement parent) throws OperationFailedException
	{
		// The new empty row is appended relative to the current caret position.
		Operation operation = getElementOperator().appendEmptyRow(getCaretPosition(), parent, getCurrentInstance());
		executeOperation(operation);
		
	}
}
