package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.TemporaryRegionContainers;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionHandler;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.format.partial.UnsupportedPartialFormattingException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSourceEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.ui.views.properties.PropertySheet;

/**
 * Controller of the content designer: builds parts and part selectors, wraps selections,
 * fills empty regions, handles formatting and undo/redo, and inserts data objects as dynamic tables.
 */
public class ContentDesignerController extends Controller implements OperationExecutor {
	ContentDesignerExceptionHandler mFormatExceptionHandler;
	private ContentDesigner mContentDesigner;

	// region temporary regions
	private TemporaryRegionContainers mTemporaryRegionContainers = new TemporaryRegionContainers(this::getElementInfo);

	// formatting
	private boolean mFormattingInProgress = false;

	private static volatile int[] $SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode;

	/**
	 * ELSE parts get the visibility script "else" and SWITCH_ELSE parts get the case "else". Other
	 * types use the builder defaults. Returns null when the built instance is not a Part, so
	 * callers must check.
	 */
	protected Part buildPart(Element parentElement, AbstractPartObject.PartObjectType type) {
		AbstractElement.Builder<?>  builder = ContentDesignerDOMUtils.createElementBuilder(TonicDOMUtils.findPartElementClass((AbstractElement) parentElement));
		if (AbstractPartObject.PartObjectType.ELSE.equals(type)) {
			((Part.Builder)builder).setVisibleIf("else");
		}
		if (AbstractPartObject.PartObjectType.SWITCH_ELSE.equals(type)) {
			((Part.Builder)builder).setCase(Script.fromString("else"));
		}
		builder.build();
		Object part = builder.getBuiltInstance();
		return part instanceof Part ? (Part) part : null;
	}
	
	/**
	 * Returns null when the built instance is not a PartSelector.
	 */
	protected PartSelector buildPartSelector(Element parentElement) {
		AbstractElement.Builder<?>  builder = ContentDesignerDOMUtils.createElementBuilder(TonicDOMUtils.findPartSelectorClass((AbstractElement) parentElement));
		builder.build();
		Object part = builder.getBuiltInstance();
		return part instanceof PartSelector ? (PartSelector) part : null;
	}
	/**
	 * Table selections are checked by their cells and all other selections by their spans.
	 * Wrapping is possible only when they share a common parent.
	 */
	public boolean canWrapTextSelection() {
		TextSelectionHandler textSelectionHandler = getTextSelectionHandler();
		TextSelection textSelection = textSelectionHandler.getTextSelection();
		Document document = getDocument();
		if (textSelection.isTableSelection(document)) {
			List<Cell> selectedCells = textSelection.getSelectedCells(document);
			Element parentElement = StructureTreeUtils.getCommonParentElement(selectedCells, true);
			return parentElement != null;
		}
		List<Span> spansInSelection = textSelectionHandler.getSelectedSpans(textSelection);
		Element parentElement = StructureTreeUtils.getCommonParentElement(spansInSelection, true);
		return parentElement != null;
	}

	/**
	 * Wraps the spans in the current text selection into a part.
	 * @param type the type of part to add
	 * @throws OperationFailedException if the operation fails
	 */
	public void wrapTextSelection(AbstractPartObject.PartObjectType type) throws OperationFailedException {
		wrapTextSelection(getTextSelectionHandler().getTextSelection(), type, true);
	}
	
	public void wrapTextSelection(TextSelection textSelection, AbstractPartObject.PartObjectType type, boolean setNewTextSelection) throws OperationFailedException {
		Document document = getDocument();
		// Every before-event is matched by an after-event in the finally block, even when nothing
		// is wrapped or an exception is thrown.
		fireBeforeOperationExecute();
		try {
			TextSelection textSel = textSelection;
			ComplexOperation complexOperation;
			List<? extends Element> spansInSelection = null;
			if (textSel.isTableSelection(document)) {
				complexOperation = new ComplexOperation(false, textSel, textSel);
				// Executing the empty complex operation first creates the structure that
				// getSelectedCells needs. Later operations are added to it.
				complexOperation.execute(document); // create structure for finding spans to add
				spansInSelection = textSel.getSelectedCells(document);
			}
			else {
				Operation operation = getElementOperator().splitText(textSel);
				complexOperation = (ComplexOperation) operation;
				// splitText changes the spans, so the selection is taken from the split operation
				// rather than the one passed in.
				textSel = complexOperation.getTextSelection();
				spansInSelection = getTextSelectionHandler().getSelectedSpans(textSel);
			}
			Element parentElement = StructureTreeUtils.getCommonParentElement(spansInSelection, true);
			// With no common parent, or no part for the parent's element class, nothing is wrapped
			// or recorded.
			if (parentElement != null) {
				Part part = buildPart(parentElement, type);
				if (part != null) {
					Operation operation = new WrapElementsWPartOperation(spansInSelection, (AbstractElement)parentElement, part, type, getElementOperator());
					operation.execute(document); // create the structure
					complexOperation.addOperation(operation);
					TreePosition treePosition = new TreePosition(part);
					// The operation is recorded before the selection-after is set, and
					// finishOperation runs last with the same tree position.
					addExecutedOperation(complexOperation, treePosition, false, true);
					if (setNewTextSelection) {
						TextSelection newTextSelection = getTextSelection(spansInSelection);
						complexOperation.setTextSelectionAfter(newTextSelection);
					}
					finishOperation(complexOperation, treePosition);
				}
			}
		}
		finally {
			fireAfterOperationExecute();
		}
	}
	
	@Override
	public boolean handleInsertion(Object insertionObject, ComplexOperation parentOperation, boolean setSelection,
			TreePosition inheritStylePosition) throws OperationFailedException {
		return super.handleInsertion(insertionObject, parentOperation, setSelection, inheritStylePosition);
	}
	
	/**
	 * Try to fill all empty regions that are in the given root element or one of its children and if necessary redraw the document.
	 * @param root the root
	 */
	public boolean fillEmptyRegions(Element root, boolean resetMapAdapterInstances) {
		// References to parts other than document part references are not searched for empty
		// regions. Without a document, nothing can be filled.
		if (root instanceof PartRef && !(root instanceof DocumentPartRef)) {
			return false;
		}
		if (getDocument() == null) {
			return false;
		}
		// The caret is restored only if it was stored, and always in the finally block, because
		// reformatting rebuilds the views.
		boolean storedCaretPosition = storeCaretPositionInfo();
		try {
			boolean removedTemporaryRegions = removeTemporaryRegions();
		    boolean regionsCreated = mTemporaryRegionContainers.fillEmptyRegions(root, getDocumentView(), mContentDesigner.getDesignerPage().isDesignModeEnabled());
		    if (regionsCreated) {
		    	// Expression caches are cleared before reformatting so the new regions are
		    	// evaluated afresh.
		    	root.getRoot().getRootPartInstance().clearExpressionValuesCaches(true);
		        reformatDocument(resetMapAdapterInstances);
				getContentDesigner().getDesignerPage().reloadStructureTree(null);
		    }
		    // True if temporary regions were removed or new ones were created, since either
		    // changes the layout.
		    return removedTemporaryRegions || regionsCreated;
		}
		finally {
			if (storedCaretPosition) {
				applyCaretPositionInfo();
			}
		}
	}
	
	/**
	 * Remove all regions that were created to display missing region containers.
	 */
	private boolean removeTemporaryRegions() {
		// Reformatting and reloading happen only when something was removed.
		if (!mTemporaryRegionContainers.isEmpty()) {
			mTemporaryRegionContainers.removeTemporaryRegionContainers();
			reformatDocument();
			getContentDesigner().getDesignerPage().reloadStructureTree(null);
			return true;
		}
		return false;
	}
	
	protected void handleUneditableRegion(RegionView regionView, ParentedView clickedObject) {
		// Without a region view, the whole document is searched. Otherwise only the container
		// around the clicked object is filled.
		if (regionView == null) {
			fillEmptyRegions((Element) mDocument, false);
		}
		else {
			ContainerView containerView = (ContainerView) ViewFinder.getParentView(clickedObject, ContainerView.class);
			AbstractContainer container = (AbstractContainer) getElementFromView(containerView);
			fillEmptyContainer(container);
		}
		getContentDesigner().getDesignerPage().reloadStructureTree(null);
	}

	@Override
	public void performAction(ActionCode action, Object value) throws OperationFailedException {
		super.performAction(action, value);
	}

	@Override
	public void performAction(ActionCode action, Object value, boolean checkEnabled) throws OperationFailedException {
		// A disabled action is silently ignored when checkEnabled is set.
		if (checkEnabled) {
			if (!isActionEnabled(action, value)) {
				return;
			}
		}
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, mFormatExceptionHandler);
		try {
			switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$module$ActionCode()[action.ordinal()]) {
				// The handler is pushed for the whole dispatch and popped in the finally block, so
				// an exception from any branch never leaves it on the registry stack.
				case 281:
					super.performAction(action, value, checkEnabled);
					// In responsive page mode, empty regions are filled again and map adapter
					// instances are reset. Otherwise the temporary region containers are dropped
					// and the structure tree is reloaded from the root.
					if (mFormatterConfiguration.isResponsivePageMode()) {
						fillEmptyRegions((Element) getDocument(), true);
					}
					else {
						mTemporaryRegionContainers.removeTemporaryRegionContainers();
						getContentDesigner().getDesignerPage().reloadStructureTree(getRoot());
					}
					break;
				// These branches and the one below do not call super, so the base class never
				// handles these actions.
				case 287:
				case 294:
					activatePropertyView();
					fireEditorAction(action, value);
					break;

				case 180:
					super.performAction(action, value, checkEnabled);
					// handle whitespace characters
					ContentDesignerSourceEditor sourceEditor = mContentDesigner.getSourceEditor();
					// The value must be a Boolean here, or the cast throws ClassCastException.
					sourceEditor.showWhitespaceCharacters((Boolean) value);
					break;
				case 56:
					fireEditorAction(action, value);
					break;
				default:
					super.performAction(action, value, checkEnabled);
					break;
			}
		}
		finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
	}

	public PropertySheet activatePropertyView() {
		return (PropertySheet) EclipseUtils.activateView("org.eclipse.ui.views.PropertySheet", true);
	}

	@Override
	public void reformatDocument(boolean resetMapAdapters) {
		setupFormatting(false);
		boolean caretSet = false;
		try {
			// The caret is not stored while a designer operation is in progress, which leaves
			// caret handling to that operation.
			if (!getContentDesigner().getDesignerPage().isOperationInProgress()) {
				caretSet = storeCaretPositionInfo();
			}
			super.reformatDocument(resetMapAdapters);
		} finally {
			if (caretSet) {
				applyCaretPositionInfo();
			}
			// A full reformat always runs error handling.
			finishFormatting(true);
		}
	}

	@Override
	protected void reformatDocumentPartially(TreePosition position, boolean resetMapAdapters)
			throws UnsupportedPartialFormattingException {
		// hasFatalErrors stays true for every outcome except unsupported partial formatting. That
		// case is rethrown without error handling, so the caller can fall back to a full reformat.
		setupFormatting(true);
		boolean hasFatalErrors = true;
		try {
			super.reformatDocumentPartially(position, resetMapAdapters);
		} catch (UnsupportedPartialFormattingException e) {
			hasFatalErrors = false; // partial formatting not supported not a fatal error
			throw e;
		} finally {
			finishFormatting(hasFatalErrors);
		}
	}

	public void reformatDocument() {
		reformatDocument(false);
	}

	/**
	 * Must be paired with finishFormatting: the exception handler pushed here and the context
	 * pushed by pushMomsContext are popped there. A full format initialises the handler with true,
	 * a partial one with false.
	 */
	private void setupFormatting(boolean isPartial) {
		mFormattingInProgress = true;
		if (mViewRecycling) {
			mFormatterListener.setFormattingErrorsToReuse((List) mFormatExceptionHandler.getAllExceptions());
		}
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, mFormatExceptionHandler);
		mFormatExceptionHandler.init(getCurrentTemplateFile(), !isPartial);
		FontMetricsManager fontManager = (FontMetricsManager) getFormatterFactory().getFontMetricsManager();
		fontManager.resetMissingFonts();

		mContentDesigner.pushMomsContext();
	}

	protected void checkFormattingSuccessful(ContextExceptionCollector formatExceptionHandler) {
	}

	protected void checkPartialFormattingSuccessful(DocumentView originalFormattedDoc, ContextExceptionCollector exceptionHandler, List<String> currentErrorIds) {
	}

	protected UndoManager.OperationInfo handleUnsuccessfulFormatting(ContextExceptionCollector formatExceptionHandler, boolean isPartial) {
		if (mFormatExceptionHandler.hasFatalErrors()) {
			// The previous errors are copied before the revert and put back afterwards, so
			// whatever the revert does, the handler keeps the errors from before the failed
			// operation. Returns null when there are no fatal errors or the revert fails.
			List<TonicErrorMarkerInfo> oldErrors = new ArrayList<TonicErrorMarkerInfo>(mFormatExceptionHandler.getPreviousErrors());
			try {
				UndoManager.OperationInfo result = revertCurrentOperation(isPartial);
				mFormatExceptionHandler.setPreviousErrors(oldErrors);
				return result;
			}
			catch (OperationFailedException | UnsupportedPartialFormattingException e) {
				handleException(e, mFormatExceptionHandler);
			}
		}
		return null;
	}

	private void finishFormatting(boolean hasFatalErrors) {
		ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		if (hasFatalErrors) {
			handleErrors(mFormatExceptionHandler);
		}
		mContentDesigner.popMomsContext();
		mFormattingInProgress = false;
	}
	
	protected boolean hasPendingFormatterRequests() {
		return false;
	}

	public void performUndoRedo(Operation operation, boolean undo) {
		boolean formattedPartially = false;
		// Only data change operations can have been formatted partially. All others are undone or
		// redone as fully formatted.
		if (operation instanceof DataChangeOperation) {
			DataChangeOperation dcOperation = (DataChangeOperation) operation;
			formattedPartially = dcOperation.isFormattedPartially();
		}
		doExecuteUndoRedo(operation, formattedPartially, undo);
	}

	@Override
	protected Span findFirstSpanStartingAt(TreePosition startPosition, Element rootPart) {
		TreePosition docPosition = new TreePosition((Element) mDocument);
		// When the start position is the document or above it, the search begins at the document
		// itself.
		if (startPosition.isInParentTreeOf(docPosition)) {
			return ElementFinder.findFirstSpanStartingAt((Element) mDocument);
		}
		return super.findFirstSpanStartingAt(startPosition, rootPart);
	}
	
	public void switchContainer(AbstractSectionContainer sectionContainer, Class newContainerType) throws OperationFailedException {
		ElementOperator elementOperator = new ElementOperator(mDocument);
		try {
			SwitchContainerOperation switchContainerOperation = new SwitchContainerOperation(sectionContainer, elementOperator, newContainerType);
			executeOperation(switchContainerOperation);
		} catch (OperationFailedException e) {
			throw e;
		}
	}

	public Span getSpanAtCaretPosition() {
		TreePosition currentPosition = getCaretPosition();
		if (currentPosition != null) {
			// Returns null when there is no caret or the caret does not resolve to a Span.
			Element elem = currentPosition.resolve((Element)mDocument);
			if (elem instanceof Span) {
				return (Span) elem;
			}
		}
		return null;
		
	}
	
	public void insertDataObjects(List<AbstractDataNodeObject> objects, boolean intoLoop) throws OperationFailedException {
		List<String> paths = new ArrayList<String>();
		for (AbstractDataNodeObject object : objects) {
			paths.add(object.getPath());
		}
		insertDataNodePaths(paths, intoLoop);
	}
	
	public void insertDataNodePaths(List<String> dataNodePaths, boolean intoLoop) throws OperationFailedException {
		insertDataNodePaths(dataNodePaths, null, intoLoop);
	}

	public void insertDynamicTable(AbstractDataNodeObject multipleParent, List<AbstractDataNodeObject> objects, TableStyle style) throws OperationFailedException {
		Table.Builder tb = Table.builder(null);
		if (style != null) {
			// The new style has the given style as its parent and the new table as its element, so
			// the given style is not changed.
			TableStyle.Builder tsb = (TableStyle.Builder) ((TableStyle.Builder) TableStyle.builder().setElement((Table) tb.getBuiltInstance())).setParent((Style) style);
			Style newStyle = (Style) tsb.build();
			tb.setStyle(newStyle);
		}
		Table table = (Table) tb.getBuiltInstance();

		// Columns and header cells come from the same object list as the body cells, so their
		// counts match.
		createDynamicTableColumns(objects, tb, table);

		createDynamicTableHeaders(objects, table, multipleParent);
		TablePart.Builder tpb = TablePart.builder(table);
		// The body row sits in a table part that repeats over the definition path of
		// multipleParent, giving one row per data entry.
		tpb.setForEach((ForEach) ForEach.builder().setScript(multipleParent.getDefinitionPath(null)).build());
		Row.Builder rb = Row.builder((TableElement) tpb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeObject object : objects) {
			createTableCell(row, object, multipleParent);
		}

		createDynamicTableFooters(objects, table, multipleParent);
		
		// The table is inserted at the current position with selection set. No parent operation is
		// given.
		handleInsertion(tb.build(), null, true);
	}

	public void insertDynamicTable(AbstractDataNodeDialogObject multipleParent, DataNodeDialogObjectContainer objectContainer, TableStyle style) throws OperationFailedException {
		Table.Builder tb = Table.builder(null);
		if (style != null) {
			TableStyle.Builder tsb = (TableStyle.Builder) ((TableStyle.Builder) TableStyle.builder().setElement((Table) tb.getBuiltInstance())).setParent((Style) style);
			Style newStyle = (Style) tsb.build();
			tb.setStyle(newStyle);
		}
		Table table = (Table) tb.getBuiltInstance();

		createDynamicTableColumns(objectContainer, tb, table);

		createDynamicTableHeaders(objectContainer, table, multipleParent);
		TablePart.Builder tpb = TablePart.builder(table);
		tpb.setForEach((ForEach) ForEach.builder().setScript(multipleParent.getDefinitionPath(null)).build());
		Row.Builder rb = Row.builder((TableElement) tpb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeDialogObject object : objectContainer.getChildren()) {
			createTableCell(row, object, multipleParent);
		}

		createDynamicTableFooters(objectContainer, table, multipleParent);

		handleInsertion(tb.build(), null, true);
	}

	/**
	 * Each header cell shows the name of one data object, in the same order as the body cells.
	 */
	protected void createDynamicTableHeaders(List<AbstractDataNodeObject> objects, Table table, AbstractDataNodeObject multipleParent) {
		TableHeader.Builder thb = TableHeader.builder(table);
		Row.Builder rb = Row.builder((TableElement) thb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeObject object : objects) {
			Span span = createCell(row);
			Text.Builder textBuilder = Text.builder(span);
			textBuilder.setText(object.getName());
			textBuilder.build();
		}
	}

	protected void createDynamicTableHeaders(DataNodeDialogObjectContainer objectContainer, Table table, AbstractDataNodeDialogObject multipleParent) {
		TableHeader.Builder thb = TableHeader.builder(table);
		Row.Builder rb = Row.builder((TableElement) thb.build());
		Row row = (Row) rb.build();
		for (AbstractDataNodeDialogObject object : objectContainer.getChildren()) {
			Span span = createCell(row);
			Text.Builder textBuilder = Text.builder(span);
			textBuilder.setText(object.getName());
			textBuilder.build();
		}
	}


}
