package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.swt.viewpainter.ActivatedViewManager;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.LineView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ContentDesignerController extends Controller implements OperationExecutor
{
   private ContentDesigner mContentDesigner;

   private CaretPositionInfo mCaretPositionInfo;

   /**
    * Creates the table footer rows for a DynamicTable
    */
   protected void createDynamicTableFooters(List<AbstractDataNodeObject> children, Table table,
         AbstractDataNodeObject parent)
   {
      // The footer has a single row with one cell per child. Cells follow the child order, which
      // matches the columns created from the same children.
      TableFooter.Builder tfb = TableFooter.builder(table);
      Row.Builder rb = Row.builder(tfb.build());
      Row row = rb.build();

      for (AbstractDataNodeObject child : children)
      {
         Span span = createCell(row);

         AbstractDataNodeDef definition = child.getDataNode().getDefinition();
         if (DataType.NUMBER.equals(definition.getDataType()))
         {
            // Create marker with sum operation
            MarkerRef.Builder mrBuilder = MarkerRef.builder(span);
            mrBuilder.setName(getMarkerName(child, parent));
            mrBuilder.setDataType(definition.getDataType());
            // The reference sums all marker occurrences before it within the table. Its name comes
            // from getMarkerName, which createTableCell also uses for the body markers, so names
            // must stay in step.
            mrBuilder.setOccurrence(MarkerOccurrence.ALL_BEFORE);
            mrBuilder.setScope(MarkerScope.TABLE);
            mrBuilder.setOperation(MarkerOperation.SUM);
            mrBuilder.build();
         }
         else
         {
            // Create empty text
            Text.Builder textBuilder = Text.builder(span);
            textBuilder.build();
         }
      }
   }

   /**
    * Creates the table footer rows for a DynamicTable
    */
   protected void createDynamicTableFooters(DataNodeDialogObjectContainer container, Table table,
         AbstractDataNodeDialogObject parent)
   {
      // The footer has a single row with one cell per child, in the container's child order.
      TableFooter.Builder tfb = TableFooter.builder(table);
      Row.Builder rb = Row.builder(tfb.build());
      Row row = rb.build();

      for (AbstractDataNodeDialogObject child : container.getChildren())
      {
         Span span = createCell(row);
         if (DataType.NUMBER.equals(child.getDataType()))
         {
            // Create marker with sum operation
            MarkerRef.Builder mrBuilder = MarkerRef.builder(span);
            mrBuilder.setName(getMarkerName(child, parent));
            mrBuilder.setDataType(child.getDataType());
            // Sums all marker occurrences before it within the table. The name matches the markers
            // created by createTableCell for the same child and parent.
            mrBuilder.setOccurrence(MarkerOccurrence.ALL_BEFORE);
            mrBuilder.setScope(MarkerScope.TABLE);
            mrBuilder.setOperation(MarkerOperation.SUM);
            mrBuilder.build();
         }
         else
         {
            // Create empty text
            Text.Builder textBuilder = Text.builder(span);
            textBuilder.build();
         }
      }
   }

   /**
    * Creates the table columns of a DynamicTable
    */
   protected void createDynamicTableColumns(List<AbstractDataNodeObject> children, Table.Builder tb, Table table)
   {
      for (AbstractDataNodeObject child : children)
      {
         // Column ids are the child names, in the same order as the footer cells.
         Column.Builder cb = Column.builder(table);
         cb.setId(child.getName());
         tb.addColumn(cb.build());
      }
   }

   /**
    * Creates the table columns of a DynamicTable
    */
   protected void createDynamicTableColumns(DataNodeDialogObjectContainer container, Table.Builder tb, Table table)
   {
      for (AbstractDataNodeDialogObject child : container.getChildren())
      {
         Column.Builder cb = Column.builder(table);
         cb.setId(child.getName());
         tb.addColumn(cb.build());
      }
   }

   /**
    * Creates a cell in the given row of a table.
    * @return the span inside the new cell
    */
   protected Span createCell(Row row)
   {
      // Each builder takes the element built one level up, giving the nesting Cell, Container,
      // Par, Span.
      Cell.Builder cellBuilder = Cell.builder(row);
      Container.Builder containerBuilder = Container.builder(cellBuilder.build());
      Par.Builder parBuilder = Par.builder(containerBuilder.build());
      Span.Builder spanBuilder = Span.builder(parBuilder.build());
      return spanBuilder.build();
   }

   /**
    * Creates a table cell referencing the data definition of the specified node
    * @param row the table row to add the cell to
    * @param construct the data definition construct with data type NUMBER or other
    * @param parent the construct parent scope, or null
    */
   protected void createTableCell(Row row, AbstractDataNodeObject construct, AbstractDataNodeObject parent)
   {
      SpanItemParent spanItemParent = createCell(row);

      AbstractDataNodeDef definition = construct.getDataNode().getDefinition();
      // For numbers the data is wrapped in a marker, which the footer sum references refer to by
      // name. Other types put the data directly into the span.
      if (DataType.NUMBER.equals(definition.getDataType()))
      {
         // Assign marker to cell content
         Marker.Builder mb = Marker.builder(spanItemParent);
         String markerName = getMarkerName(construct, parent);
         mb.setName(markerName);
         spanItemParent = mb.build();
      }
      Data.Builder dataBuilder = Data.builder(spanItemParent);
      dataBuilder.setExpression(construct.getDefinitionPath(parent));
      dataBuilder.build();
   }


   /**
    * Creates a table cell referencing the data definition of the specified node
    * @param row the table row to add the cell to
    * @param construct the data definition construct with data type NUMBER or other
    * @param parent the construct parent scope, or null
    */
   protected void createTableCell(Row row, AbstractDataNodeDialogObject construct, AbstractDataNodeDialogObject parent)
   {
      SpanItemParent spanItemParent = createCell(row);

      // For numbers the data is wrapped in a named marker so footer sums can reference it; other
      // types put the data directly into the span.
      if (DataType.NUMBER.equals(construct.getDataType()))
      {
         // Assign marker to cell content
         Marker.Builder mb = Marker.builder(spanItemParent);
         String markerName = getMarkerName(construct, parent);
         mb.setName(markerName);
         spanItemParent = mb.build();
      }
      Data.Builder dataBuilder = Data.builder(spanItemParent);
      dataBuilder.setExpression(construct.getDefinitionPath(parent));
      dataBuilder.build();
   }

   private String getMarkerName(AbstractDataNodeObject definition, AbstractDataNodeObject parent)
   {
      String expr = definition.getDefinitionPath(parent);
      // strip leading "$"
      return expr.startsWith("$") ? expr.substring(1) : expr;
   }

   private String getMarkerName(AbstractDataNodeDialogObject definition, AbstractDataNodeDialogObject parent)
   {
      String expr = definition.getDefinitionPath(parent);
      // strip leading "$"
      return expr.startsWith("$") ? expr.substring(1) : expr;
   }

   private boolean isCaretPositionAwareOperation(Operation operation)
   {
      // Decorators are unwrapped first so the type checks see the base operation. A
      // PropertyOperation is checked recursively through its wrapped operation.
      operation = AbstractOperationDecorator.getBaseOperation(operation);
      if (operation instanceof DataNodeValueChangeOperation || isPartModificationOperation(operation)
            || operation instanceof AbstractMultiValueNodeItemOperation
            || operation instanceof Part.IDataDefinitionOperation)
      {
         return true;
      }
      if (operation instanceof PropertyOperation)
      {
         return isCaretPositionAwareOperation(((PropertyOperation)operation).getWrapped());
      }
      return false;
   }

   private boolean isPartModificationOperation(Operation operation)
   {
      // Part modifications are recognized by property name strings. Renaming these properties
      // stops them from counting as caret position aware.
      return
         operation instanceof AbstractElement.SetPropertyOperation &&
         (operation.name().equals("AbstractPart.ForEach") ||
         operation.name().equals("AbstractPart.ForEachAlias") ||
         operation.name().equals("AbstractPart.VisibleIf"));
   }

   /**
    * Stores a copy of the current caret position information, unless one is already stored.
    * The caret position is determined using the following priority:
    * <ol>
    * <li>The current text caret position if not null
    * <li>The currently selected element
    * </ol>
    * @return true: position info stored, false: no position to be stored
    */
   public boolean storeCaretPositionInfo()
   {
      // An existing stored position is never overwritten. A second call returns false until
      // applyCaretPositionInfo clears it.
      if (mCaretPositionInfo == null)
      {
         AbstractPartInstance instance = getCurrentInstance();
         TreePosition position = null;
         ContentDesignerPage page = getContentDesigner().getDesignerPage();
         ContentDesignerPage.ContextType contextType = page.getContextType();
         ContentDesignerPage.PagePanel lastActivePagePanel = page.getLastActivePagePanel();
         ContentView currentView = getCurrentView();
         // The editor caret is used only when a view exists and the structure tree was not the
         // last active panel.
         boolean editorPosition =
            (currentView != null && lastActivePagePanel != ContentDesignerPage.PagePanel.STRUCTURE_TREE);
         // With the structure tree last active but nothing selected there, the editor caret is
         // used as a fallback if a view exists.
         if (!editorPosition && lastActivePagePanel == ContentDesignerPage.PagePanel.STRUCTURE_TREE)
         {
            // Nothing selected in the structure tree, but an editor view exists:
            // use the editor caret position
            AbstractObject selectedObject = page.getSelectedObject();
            if (selectedObject == null && currentView != null)
            {
               editorPosition = true;
            }
         }
         if (editorPosition)
         {
            position = getCaretPosition();
            contextType = ContentDesignerPage.ContextType.EDITOR;
         }
         else
         {
            AbstractObject selectedObject = page.getSelectedObject();
            Object object = selectedObject != null ? selectedObject.getElement() : null;
            if (object instanceof Element)
            {
               position = new TreePosition((Element)object);
               contextType = ContentDesignerPage.ContextType.TREE;
            }
         }

         // The cast goes through Object so it compiles whatever mRenderer is declared as. It
         // throws ClassCastException if the renderer is another type.
         ContentDesignerEditorContentRenderer renderer = (ContentDesignerEditorContentRenderer)(Object)mRenderer;
         // Position info is stored only when both an instance and a position were found. Otherwise
         // nothing is stored and false is returned.
         if (instance != null && position != null)
         {
            Point caretPositionMpt = renderer.getCaretPositionMpt();
            mCaretPositionInfo = new CaretPositionInfo(position, instance, caretPositionMpt, contextType);
            return true;
         }
      }
      return false;
   }
   
   /**
    * Applies the caret position info stored using {@link #storeCaretPositionInfo()} and clears it.
    * The stored part path is walked to find the innermost part that is still in the document
    * and has instances:
    * <ul>
    * <li>if the whole path is still valid, the instance with the stored index is used and the
    * caret is placed at the stored element, the stored position or the first span of the part;
    * in tree context the element is selected in the structure tree instead
    * <li>otherwise a mouse click is simulated at the stored caret location
    * </ul>
    */
   public void applyCaretPositionInfo()
   {
      if (mCaretPositionInfo != null)
      {
         try
         {
            // Locate the closest matching part instance
            List<? extends AbstractPart> parts = ElementFinder.getParts((Element)mDocument.getRoot(), true, false);
            Stack<Part> partPath = mCaretPositionInfo.mPartPath;
            Part part = null;
            AbstractPartInstance[] instances = null;
            boolean fullMatch = true;
            // The stored path is consumed by popping. Each popped part that is still in the
            // document and has instances replaces the previous candidate. The first part no longer
            // in the document ends the walk and switches to the click fallback.
            while (!partPath.isEmpty())
            {
               Part p = partPath.pop();
               if (!parts.contains(p))
               {
                  fullMatch = false;
                  break;
               }
               AbstractPartInstance[] pInstances = p.getPartInstanceIndex().getPartInstances(p);
               if (pInstances != null && pInstances.length > 0)
               {
                  part = p;
                  instances = pInstances;
               }
            }
            
            // If no popped part had instances, nothing is restored. The stored info is still
            // cleared by the finally block.
            if (part != null && instances != null)
            {
               AbstractPartInstance instance = null;
               TreePosition position = null;
               Element selectedElement = null;
               if (fullMatch)
               {
                  // Locate the previous selected instance
                  int instanceIndex = mCaretPositionInfo.mInstanceIndex;
                  // Clamps the stored index into the current instance array. -1 maps to the first
                  // instance, and an index past the end maps to the last. With 3 instances, a
                  // stored index of 5 becomes 2.
                  instanceIndex = instanceIndex == -1 ? 0
                        : (instanceIndex >= instances.length ? instances.length - 1 : instanceIndex);
                  instance = instances[instanceIndex];

                  // Drop the preferred selected element if it is no longer attached to its ancestors
                  selectedElement = mCaretPositionInfo.mSelectedElement;
                  // Walks up the ancestor chain. If any parent no longer lists the child, the
                  // element is detached and the stored element is dropped.
                  Element parent = selectedElement != null ? selectedElement.getParent() : null; 
                  Element child = selectedElement;
                  while (parent != null)
                  {
                     int childIndex = parent.getChildElementIndex(child);
                     if (childIndex < 0)
                     {
                        selectedElement = null;
                        break;
                     }
                     child = parent;
                     parent = parent.getParent();
                  }

                  // Try to locate a matching position
                  if (selectedElement != null && selectedElement.getRoot() != null)
                  {
                     // Reuses the stored text offset on the still attached element.
                     position = new TreePosition(selectedElement, mCaretPositionInfo.mCaretPosition.getOffset());
                  }
                  else
                  {
                     try
                     {
                        // Try to resolve the previous position within the part
                        // If this fails, select the first span within the part
                        selectedElement = mCaretPositionInfo.mCaretPosition.resolve(part);
                        position = mCaretPositionInfo.mCaretPosition;
                     }
                     catch (Exception e)
                     {
                        // Falls back to the first span of the part when the stored position cannot
                        // be resolved in it.
                        selectedElement = ElementFinder.findFirstSpan(part);
                        position = new TreePosition(selectedElement);
                     }
                  }
                  
                  // Tree context only selects the element in the structure tree; the editor caret
                  // is not moved.
                  if (mCaretPositionInfo.mContextType == ContentDesignerPage.ContextType.TREE)
                  {
                     // Selection context - select the element in the structure tree
                     ContentDesignerPage page = getContentDesigner().getDesignerPage();
                     page.selectElement(selectedElement);
                  }
                  else
                  {
                     // Editor context
                     CaretPosition pos = calculateCaretPosition(position, true, instance);
                     boolean selection = getTextSelectionHandler().getTextSelection() != null;
                     setCaretPosition(pos, selection);
                  }
               }
               else
               {
                  // The part path no longer matches the document: simulate a click
                  // at the stored caret location
                  getMouseHandler().mouseClick(
                     mCaretPositionInfo.mCaretPositionMpt.getX(), mCaretPositionInfo.mCaretPositionMpt.getY(),
                     1, 1, -1);
               }
            }
         }
         finally
         {
            // Cleared even when restoring throws, so a stored position is applied at most once per
            // store.
            mCaretPositionInfo = null;
         }
      }
   }

   @Override
   public void resetCaret()
   {
      super.resetCaret();
   }

   /**
    * Override to set the caret at the first image, barcode or attachment section, if the specified
    * position has no span; the caret is not moved while a caret position info is stored
    * @param position the caret position
    * @param selection true: selection, false: no selection
    */
   @Override
   public void setCaretPosition(TreePosition position, boolean selection)
   {
      // Without a span, the caret falls back to the first image, then the first barcode, then the
      // first attachment section. If none exists, the position is left unchanged.
      Element element = position.resolveDefaultElement((Element)mDocument);
      Span span = ElementFinder.findFirstSpan(element, false);
      if (span == null)
      {
         // Move caret to first image if any
         Image image = ElementFinder.findFirstDomElement(element, Image.class);
         if (image != null)
         {
            position = new TreePosition(image);
         }
         else
         {
            // Move caret to the first Barcode if any
            ContentDesignerPage.Barcode barcode = ElementFinder.findFirstDomElement(element, ContentDesignerPage.Barcode.class);
            if (barcode != null)
            {
               position = new TreePosition(barcode);
            }
            else
            {
                // Move caret to the first attachment section
                AttachmentSection attachmentSection = ElementFinder.findFirstDomElement(element, AttachmentSection.class);
                if (attachmentSection != null)
                {
                    position = new TreePosition(attachmentSection);
                }
            }
         }
      }
      // While caret position info is stored, the caret is not moved.
      if (mCaretPositionInfo == null)
      {
         super.setCaretPosition(position, selection);
      }
   }
   
   @Override
   protected TreePosition checkSpanEnd(TreePosition position, ContentView view, int offset)
   {
      ActivatedViewManager manager = mContentDesigner.getDesignerPage().
         getContentDesignerEditor().getContentRenderer().getActivatedViewManager();
      // While views are being activated, or for an empty view, the position is returned unchanged.
      if (manager.checkActivating() || view.isEmpty())
      {
         return position;
      }
      else
      {
         // At offset 0 the position is kept if there is no previous view or it is empty. Otherwise
         // the base implementation decides.
         if (offset == 0)
         {
            ContentView previousView = (ContentView)ViewFinder.findNextView(view.getParent(), view, false);
            if (previousView == null || previousView.isEmpty())
            {
               return position;
            }
         }
         return super.checkSpanEnd(position, view, offset);
      }
   }

   /**
    * Finds the next content view, skipping formatter based content and empty views
    * in the line of the original view
    * @param original the original content view
    * @param next the next line? true:next, false; previous
    * @return the next available content view, or null if there is none
    */
   protected ContentView getNextAvailableContentView(ContentView original, boolean next)
   {
      ContentView currentView = original;
      // Skips formatter based views always. Empty views are skipped only when they lie in the same
      // line as the original view. Returns null when the direction runs out of views.
      while (true)
      {
         currentView = ViewFinder.findNextContentView(currentView,
               next ? ViewFinder.Direction.RIGHT : ViewFinder.Direction.LEFT);
         if (currentView == null)
         {
            return null;
         }
         if (!currentView.isFormatterBasedContent() &&
            (!currentView.isEmpty() ||
            ViewFinder.getParentView(currentView, LineView.class) != ViewFinder.getParentView(original, LineView.class)))
         {
            break;
         }
      }
      return currentView;
   }

   /**
    * Overrides the default implementation for empty views belonging to an element, so that
    * keyboard navigation does not stop within such a view.
    * @param currentPosition the original content view
    * @param currentTextView the content view found next
    * @param currentOffset the text offset in the original view
    * @param crossLines true: stay at the offset of the original view, false: move to the next view
    * @param next true:next, false: previous
    * @return the resolved position
    */
   @Override
   protected ViewTreePosition resolveNextTextPosition(ContentView currentPosition, ContentView currentTextView,
         int currentOffset, boolean crossLines, boolean next)
   {
      ElementInfo elementInfo = getElementInfo(currentTextView);
      if (elementInfo != null)
      {
         if (currentPosition.isEmpty())
         {
            // Within the same line, stop before the last offset of the next view
            crossLines = ViewFinder.getParentView(currentTextView, LineView.class) != ViewFinder.getParentView(currentPosition, LineView.class);
            int offset = 0;
            if (!crossLines)
            {
               // Moving backwards within a line stops one before the end. For a next view of
               // length 5, the offset is 4 in the same line and 5 across lines.
               offset = next ? 0 : (currentTextView.length(false) - 1);
            }
            else
            {
               offset = next ? 0 : currentTextView.length(false);
            }
            return new ViewTreePosition(currentTextView, offset);
         }
         else if (currentTextView.isEmpty())
         {
            // An empty next view across lines keeps the caret in the original view; within the
            // line the caret moves into the empty view.
            if (crossLines)
            {
               return new ViewTreePosition(currentPosition, currentOffset);
            }
            else
            {
               return new ViewTreePosition(currentTextView);
            }
         }
      }
      return super.resolveNextTextPosition(currentPosition, currentTextView, currentOffset, crossLines, next);
   }
   

   /**
    * Skips editor field positions in the position determined by the base implementation
    * @param position the caret position in the document view model
    * @return the corrected new position
    */
   @Override
   protected ViewTreePosition getNextTextPosition(ViewTreePosition position, boolean next, boolean ignoreHeadersFooters)
   {
      // The base position is computed first, then editor field positions are skipped.
      position = super.getNextTextPosition(position, next, ignoreHeadersFooters);
      return skipEditorFieldPosition(position);
   }

   @Override
   protected ViewTreePosition getNextWordPosition(ViewTreePosition position, boolean next)
   {
      position = super.getNextWordPosition(position, next);
      return skipEditorFieldPosition(position);
   }

   @Override
   public void setDefaultDocumentLanguage(Language language)
   {
      super.setDefaultDocumentLanguage(language);
   }

   /*
    * Extracts a model from the provided elements; only elements that are direct
    * children of their common parent are extracted.
    */
   public boolean extractModel(List<Element> elements, Class parentType, String modelPackage, String modelName)
         throws OperationFailedException
   {
      // Null or empty input returns false without executing anything.
      if (elements == null || elements.isEmpty())
      {
         return false;  
      }
     
      AbstractElement commonParent = (AbstractElement) StructureTreeUtils.getCommonParentElement(elements, false);
      // Without a common parent nothing is extracted.
      if (commonParent == null)
      {
         return false;  
      }
      
      // Elements that are not direct children of the common parent are removed from the caller's
      // list. The list may end up empty; the operation is still executed and true returned.
      List<Element> invalidElements = new ArrayList<Element>();
      for (Element element : elements)
      {
         if (element.getParent() != commonParent)
         {
            invalidElements.add(element);  
         }
      }
      elements.removeAll(invalidElements);
      
      ExtractModelOperation operation = new ExtractModelOperation(elements, commonParent, getElementOperator(), 
         parentType, modelPackage, modelName, mContentDesigner);  
      executeOperation(operation);
      return true;
   }
   
   /*
    * Extracts output settings.
    */
   public boolean extractOutputSettings(OutputSettings outputSettings, String modelPackage, String modelName)
         throws OperationFailedException
   {
      // A null output settings object returns false without executing anything.
      if (outputSettings == null)
      {
         return false;  
      }
     
      ExtractOutputSettingsOperation operation = new ExtractOutputSettingsOperation(outputSettings, modelPackage, 
            modelName, mContentDesigner);  
      executeOperation(operation);
      return true;
   }
   
   public boolean resolveModel(PartRef modelRef)
         throws OperationFailedException
   {
      // A null reference returns false; otherwise the operation returned by resolve is executed.
      if (modelRef == null)
      {
         return false;  
      }
     
      Operation operation = modelRef.resolve();
      executeOperation(operation);
      return true;
   }
   
   public String getViewHint(EditableView view)
   {
      if (view instanceof SpanView)
      {
         ElementInfo elementInfo = mFormatterListener.getElementInfo((SpanView)view);
         if (elementInfo instanceof SpanElementInfo)
         {
            Span span = (Span)elementInfo.getElement();
            try
            {
               SpanItem item = findSpanItem(span, ((SpanView)view).getSpanItemId());
               // An item id that matches no span item gives an empty hint.
               if (item == null)
               {
                  return "";
               }
               else if (item instanceof AbstractMarkerRef)
               {
                  // The message key is the item's simple class name plus ".Hint", formatted with
                  // the marker name.
                  return Messages.format(
                     item.getClass().getSimpleName() + ".Hint",  //$NON-NLS-1$
                     ((AbstractMarkerRef)item).getName());
               }
               else
               {
                  String hint = "";
                  // A surrounding marker contributes its own hint line before the data expression.
                  SpanItemParent parent = getSpanItemParent(span, item);
                  if (parent instanceof Marker)
                  {
                     hint = Messages.format(
                        parent.getClass().getSimpleName() + ".Hint",  //$NON-NLS-1$
                        ((Marker)parent).getName());
                  }
                  if (item instanceof Data)
                  {
                     if (!hint.isEmpty())
                     {
                        // The newline separates the marker hint from the expression only when both
                        // are present.
                        hint += "\n";  //$NON-NLS-1$
                     }
                     hint += ((Data)item).getExpression();
                  }
                  return hint; 
               }
            }
            catch (IndexOutOfBoundsException e)
            {
               // The element is outdated: simply return an empty hint
               return "";  //$NON-NLS-1$
            }
         }
      }
      return "";  //$NON-NLS-1$
   }
}
