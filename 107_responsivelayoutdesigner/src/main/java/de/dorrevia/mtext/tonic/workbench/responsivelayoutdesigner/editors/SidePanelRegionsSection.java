/*
 * Lists the layout's responsive regions in a one-column table where names are edited in place, and
 * keeps the table's selection and the graphical editor's selection in step. Renaming finds the
 * region's edit part in the graphical viewer's registry and runs a
 * ChangeResponsiveRegionNameAction on it. The region's add and delete actions come from the
 * editor's action registry; delete is added to the toolbar and to a context menu. The selection
 * listeners are not made in the constructor; they exist only after
 * createAndConnectSelectionListeners is called, and dispose removes them.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddRegionAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.ChangeResponsiveRegionNameAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.AbstractEditPart;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts.ResponsiveLayoutPart;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.actions.ActionFactory;

public class SidePanelRegionsSection extends SidePanelSection<ResponsiveRegionModel> {
   /**
    * Holds the section's regions; its input must be a List of ResponsiveRegionModel, because the
    * content provider and the cell editor setup both cast it to a List.
    */
   private TableViewer mTableViewer;
   private RegionSelectionHandler mRegionSelectionHandler;
   /**
    * Created lazily by getMouseWheelScroller and then reused.
    */
   private MouseWheelListener mMouseWheelScroller;

   public SidePanelRegionsSection(Composite parent, ResponsiveLayoutDesignerGraphicalEditor editor) {
      super(parent, editor);

      mEditor = editor;
      createListViewer();
      mRegionSelectionHandler = new RegionSelectionHandler();
   }

   private void createListViewer() {
      Composite tableViewerComposite = new Composite(mMainComposite, SWT.NONE);
      tableViewerComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_YELLOW));
      TableColumnLayout tableLayout = new TableColumnLayout();
      tableViewerComposite.setLayout(tableLayout);
      tableViewerComposite.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      // MULTI lets several regions be selected at once, and that whole selection is passed on to
      // the graphical editor.
      mTableViewer = new TableViewer(tableViewerComposite, SWT.MULTI | SWT.FULL_SELECTION);

      ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(mTableViewer) {
         @Override
         protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
            // Editing is activated by double clicks other than with the right button. Key presses
            // would count too, but keyboard activation is not enabled, so none arrive here. Every
            // other event returns false, so single mouse clicks only select.
            if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
               || event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {
               EventObject source = event.sourceEvent;
               // Button 3 is excluded, so a right double click does not open the name editor.
               if (source instanceof MouseEvent && ((MouseEvent)source).button == 3) {
                  return false;
               }
               return true;
            }
            return false;
         }
      };
      // No focus cell manager is given; the activation strategy above is the only thing deciding
      // when a cell editor opens.
      TableViewerEditor.create(mTableViewer, null, activationSupport, ColumnViewerEditor.TABBING_HORIZONTAL);

      TableViewerColumn tableColumn = new TableViewerColumn(mTableViewer, SWT.NONE);
      tableColumn.setLabelProvider(new ColumnLabelProvider() {
         @Override
         public Image getImage(Object element) {
            return null;
         }

         @Override
         public String getText(Object element) {
            if (element instanceof ResponsiveRegionModel) {
               return (String)((ResponsiveRegionModel)element).get(ResponsiveRegionProperties.NAME);
            }
            return null;
         }
      });
      tableColumn.setEditingSupport(new EditingSupport(mTableViewer) {
         @Override
         protected void setValue(Object element, Object value) {
            if (element instanceof ResponsiveRegionModel) {
               String responsiveRegionName = (String)((ResponsiveRegionModel)element)
                  .get(ResponsiveRegionProperties.NAME);
               // Nothing is run when the name is unchanged, so confirming an edit without typing
               // adds no undoable action.
               if (!responsiveRegionName.equals(value)) {
                  GraphicalViewer viewer = (GraphicalViewer) mEditor.getAdapter(GraphicalViewer.class);
                  Object editPart = viewer.getEditPartRegistry().get(element);
                  // The rename only runs when the region's edit part can give commands; if the
                  // registry has no edit part for the region, or a different kind, the edit is
                  // dropped without any notice.
                  if (editPart instanceof ResponsiveRegionModelCommandProvider) {
                     ChangeResponsiveRegionNameAction action = new ChangeResponsiveRegionNameAction(mEditor,
                        (String)value, (ResponsiveRegionModelCommandProvider)editPart);
                     action.run();
                  }
               }
            }
         }

         @Override
         protected Object getValue(Object element) {
            if (element instanceof ResponsiveRegionModel) {
               return ((ResponsiveRegionModel)element).get(ResponsiveRegionProperties.NAME);
            }
            return null;
         }

         @Override
         protected CellEditor getCellEditor(Object element) {
            TextCellEditor cellEditor = new TextCellEditor((Composite)getViewer().getControl());
            // The initializer is given every region except the one being edited, so the edited
            // region's own current name is not among the names it gets; with regions A, B and C,
            // editing B passes only A and C.
            List<ResponsiveRegionModel> gridRegions = (List<ResponsiveRegionModel>)mTableViewer.getInput();
            List<ResponsiveRegionModel> filteredGridRegions = gridRegions.stream()
               .filter(r -> !r.equals(element)).collect(Collectors.toList());
            RegionNameCellEditorInitializer.initRegionNameCellEditor(cellEditor, filteredGridRegions);
            return cellEditor;
         }

         @Override
         protected boolean canEdit(Object element) {
            return true;
         }
      });
      // A weight of 1 for the only column makes it take the whole width of the table.
      tableLayout.setColumnData(tableColumn.getColumn(), new ColumnWeightData(1));

      mTableViewer.setContentProvider(new IStructuredContentProvider() {
         @Override
         public Object[] getElements(Object inputElement) {
            return ((List<?>)inputElement).toArray();
         }
      });

      Table table = mTableViewer.getTable();
      table.setHeaderVisible(false);
      table.setLinesVisible(true);

      MenuManager menuManager = new MenuManager();
      // The menu is emptied each time it opens and rebuilt by the listener, so it always shows the
      // delete action currently in the registry.
      menuManager.setRemoveAllWhenShown(true);
      menuManager.addMenuListener(new IMenuListener() {
         public void menuAboutToShow(IMenuManager manager) {
            ActionRegistry actionRegistry = (ActionRegistry) mEditor.getAdapter(ActionRegistry.class);
            IAction action = actionRegistry.getAction(ActionFactory.DELETE.getId());
            manager.add(action);
         }
      });
      Menu menu = menuManager.createContextMenu(mTableViewer.getControl());
      mTableViewer.getControl().setMenu(menu);

      // The table scrolls the whole section rather than its own rows, because the listener moves
      // the origin of the section's scrolled composite.
      mTableViewer.getTable().addMouseWheelListener(getMouseWheelScroller());

      mTableViewer.getTable().addDisposeListener(new DisposeListener() {
         @Override
         public void widgetDisposed(DisposeEvent e) {
            // Works only because getMouseWheelScroller returns the same instance that was added; a
            // new listener would not match and the registered one would stay.
            mTableViewer.getTable().removeMouseWheelListener(getMouseWheelScroller());
         }
      });
   }

   private MouseWheelListener getMouseWheelScroller() {
      if (mMouseWheelScroller == null) {
         mMouseWheelScroller = new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
               Point currentScroll = mSectionScrolledComposite.getOrigin();
               // Each wheel notch moves the origin by 10 pixels against the sign of the count: a
               // count of 3 lowers the y origin by 30, and a count of -3 raises it by 30.
               mSectionScrolledComposite.setOrigin(currentScroll.x, currentScroll.y - e.count * 10);
            }
         };
      }

      return mMouseWheelScroller;
   }

   @Override
   public void setInput(List<ResponsiveRegionModel> gridRegions) {
      mTableViewer.setInput(gridRegions);
      // The insert action's update is called after the new input is set, so its enabled state is
      // worked out against the current regions; actions that are not UpdateAction instances are
      // left as they are.
      updateInsertAction();
      SWTUtils.reflow(mMainComposite);
   }

   private void updateInsertAction() {
      IAction action = getInsertionAction();
      if (action instanceof UpdateAction) {
         ((UpdateAction)action).update();
      }
   }

   @Override
   public String getSectionTitle() {
      return Messages.getString("RegionsPanel.Title"); //$NON-NLS-1$
   }

   @Override
   protected void createToolbarItems(ToolBar toolbar) {
      super.createToolbarItems(toolbar);
      ActionRegistry actionRegistry = (ActionRegistry) mEditor.getAdapter(ActionRegistry.class);
      IAction action = actionRegistry.getAction(ActionFactory.DELETE.getId());
      ActionContributionItem actionContributionItem = new ActionContributionItem(action);
      // Adding at the current item count puts delete after all items made by the superclass.
      actionContributionItem.fill(toolbar, toolbar.getItemCount());
   }

   @Override
   protected IAction getInsertionAction() {
      ActionRegistry actionRegistry = (ActionRegistry) mEditor.getAdapter(ActionRegistry.class);
      return actionRegistry.getAction(AddRegionAction.ID);
   }

   @Override
   public void dispose() {
      // The selection listeners are removed first, so they are detached before the superclass
      // dispose runs.
      mRegionSelectionHandler.dispose();
      super.dispose();
   }

   /**
    * Links the table's selection with the editor site's selection in both directions.
    * mInternalSelection stops a loop: while one listener is pushing a selection to the other side,
    * the other listener sees the flag and returns without pushing it back.
    */
   private class RegionSelectionHandler {
      private boolean mInternalSelection;
      private ISelectionChangedListener mRegionListSelectionChangedListener;
      private ISelectionChangedListener mEditorSelectionChangedListener;

      public void createAndConnectListeners() {
         createListeners();
         connectListeners();
      }

      private void connectListeners() {
         // The null checks let connection happen even when a listener or its target is missing;
         // that side is then skipped instead of failing.
         if (mRegionListSelectionChangedListener != null && mTableViewer != null) {
            mTableViewer.addSelectionChangedListener(mRegionListSelectionChangedListener);
         }
         if (mEditorSelectionChangedListener != null && mEditor != null) {
            mEditor.getEditorSite().getSelectionProvider().addSelectionChangedListener(mEditorSelectionChangedListener);
         }
      }

      private void createListeners() {
         mRegionListSelectionChangedListener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
               if (mInternalSelection) {
                  return;
               }
               try {
                  mInternalSelection = true;

                  ResponsiveLayoutPart parentPart = mEditor.getTypedContents();
                  // Returning here still passes through the finally block, so the flag is reset
                  // even when there is no layout part.
                  if (parentPart == null) {
                     return;
                  }
                  List<BasicModel> selectedModels = ((StructuredSelection)event.getSelection()).toList();
                  List<EditPart> selection = new ArrayList<>();

                  GraphicalViewer viewer = (GraphicalViewer) mEditor.getAdapter(GraphicalViewer.class);
                  for (BasicModel selectedModel : selectedModels) {
                     Object editPart = viewer.getEditPartRegistry().get(selectedModel);
                     // Models with no edit part in the viewer's registry are left out, so the
                     // editor may end up with fewer selected items than the table.
                     if (editPart != null) {
                        selection.add((EditPart)editPart);
                     }
                  }
                  ISelectionProvider selectionProvider = mEditor.getEditorSite().getSelectionProvider();
                  if (selectionProvider != null) {
                     selectionProvider.setSelection(new StructuredSelection(selection));
                  }
               }
               finally {
                  // The flag is cleared in finally so that an exception thrown during the update
                  // cannot leave both listeners blocked for good.
                  mInternalSelection = false;
               }
            }
         };

         mEditorSelectionChangedListener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
               if (mInternalSelection) {
                  return;
               }
               try {
                  mInternalSelection = true;

                  // Every selected element is cast to AbstractEditPart, so the editor's selection
                  // must hold only such parts.
                  List<AbstractEditPart> selectedEditParts = ((StructuredSelection)event.getSelection()).toList();
                  List<BasicModel> selection = new ArrayList<>();
                  for (AbstractEditPart editPart : selectedEditParts) {
                     selection.add(editPart.getTypedModel());
                  }
                  // Passing true also scrolls the table so that the selected regions are visible.
                  mTableViewer.setSelection(new StructuredSelection(selection), true);

               }
               finally {
                  mInternalSelection = false;
               }
            }
         };
      }

      public void dispose() {
         mTableViewer.removeSelectionChangedListener(mRegionListSelectionChangedListener);
         mEditor.getEditorSite().getSelectionProvider().removeSelectionChangedListener(mEditorSelectionChangedListener);
      }

   }

   /**
    * Must be called once the editor site and its selection provider are ready; until then the two
    * selections are not linked.
    */
   public void createAndConnectSelectionListeners() {
      mRegionSelectionHandler.createAndConnectListeners();
   }
}
