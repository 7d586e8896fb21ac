/*
 * Shows the named constants of one Constants object as a flat two-column tree (name and value) in
 * a style-designer section, and lets the user add typed constants from a drop-down menu, rename
 * them, edit their values and delete one. Every change is asked of a ConstantsEditor, which
 * returns Operation objects that are passed to the DefaultStylesManager to run. The field
 * mLastSelectedConstant is shared between the focus and selection listeners, the cell editors and
 * the delete action. It decides what gets deleted and, on the next paint, whether the delete
 * button is enabled.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.common.properties.ConstantsEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactorySettings;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStyleCellEditor;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Binding the manager type to DefaultStylesManager lets the inherited mStyleManager be used for
 * getDefaultStyleCollection, layoutAll, reflow and executeOperation.
 */
public class ConstantsComposite extends AbstractStyleComposite<DefaultStylesManager> 
{
  // --> Constants
  private final Color COLOR_WHEN_SELECTED = ResourceHelper.getColor(this, new RGB(26, 117, 255));
  // <--
  
  // --> Members
  private Constants mConstants;
  /**
   * Built over mConstants; it produces the add, rename, value-change and delete operations, but
   * running them is left to executeOperation.
   */
  private ConstantsEditor mConstantsEditor;  
  /**
   * Target of the delete action. Selection, focus gain and cell-editor creation set it, and only a
   * confirmed delete clears it. An empty or non-constant selection leaves the old value in place.
   */
  private AbstractConstant mLastSelectedConstant;
  /**
   * Created by createActions after init, and read by the delete button only when the button is
   * clicked.
   */
  private DeleteConstantAction mDeleteConstantAction;  
  /**
   * Kept as a field so the paint listener and the delete action can update its enabled state.
   */
  private ToolItem mDeleteButton;
  /**
   * The enclosing composite; it decides whether this section is highlighted and what header color
   * getSectionTextColor returns.
   */
  private DefaultStylesComposite mStylesComposite;
  // <--
  
  public ConstantsComposite(DefaultStylesManager styleManager,Constants constants, Composite parent,final FormToolkit formToolkit, int style,DefaultStylesComposite stylesComposite) 
  {
    // The superclass constructor must run first, so the fields below are assigned only after it
    // returns.
    super(parent, formToolkit, styleManager, style);
    mConstants = constants;
    mConstantsEditor = new ConstantsEditor(mConstants);
    mStylesComposite = stylesComposite;
    
    // Runs after the fields are set, so init and the listeners it registers can use mConstants,
    // mConstantsEditor and mStylesComposite.
    init();
    
    createActions();
  }    
  
  /**
   * Initialize the style composite.
   * 
   */
  protected void init()
  {
    super.init();
    
    // A click on the section header highlights this composite in the parent and redraws, so the
    // header color and the delete button's state are recomputed.
    mStyleSection.addMouseListener(new MouseAdapter()
    {
      /**
       * {@inheritDoc}
       */
      @Override
      public void mouseDown(MouseEvent e)
      {
        mStylesComposite.highlightConstantsComposite();
        selectionChanged();
      }
      
    });
  }  
  
  /**
   * Refreshes the tree with labels updated, then has the manager lay out and reflow the whole
   * designer so a changed row count or text width is reflected.
   */
  public void refreshConstants()
  {
    mStyleTreeViewer.refresh(true);
    mStyleManager.layoutAll();
    mStyleManager.reflow(true);
  }
  
  private void createActions()
  {
    mDeleteConstantAction = new DeleteConstantAction();
  }
  
  /**
   * @see de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite#createTitle()
   */
  @Override
  protected String createTitle()
  {
    return Messages.getString("DefaultStylesDesigner.ConstantsTitle");
  }

  /**
   * Builds eight entries, one AddConstantAction per value type; each entry creates an unnamed
   * constant of that type when chosen.
   */
  private MenuManager createInsertMenu()
  {
    MenuManager menu = new MenuManager(Messages.getString("DefaultStylesDesigner.AddConstantTooltip"), TonicCommonPlugin.getImageDescriptor("icons/insert.gif"),null);
    // Fully qualified because the SWT Color class is imported under the same simple name.
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddColor"),de.dorrevia.mtext.tonic.dom.style.proptypes.Color.class));       
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddUnitValue"),UnitValue.class));        
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddBaseFontSize"),BaseFontSize.class));
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddColumnWidth"),ColumnWidth.class));
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddElementSize"),ElementSize.class));        
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddFontSize"),FontSize.class));    
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddFontStyleValue"),FontStyleValue.class));
    menu.add(new AddConstantAction(Messages.getString("DefaultStylesDesigner.ConstantsAddCharacterHeight"),CharHeight.class));
    
    return menu;
  }
  
  /**
   * @see de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite#createListeners()
   */
  @Override
  protected void createListeners()
  {
    // Pairs focus handling with the selection listener registered in initTreeViewer, so
    // mLastSelectedConstant follows the tree whether the selection or the focus changes first.
    mStylesTree.addFocusListener(new FocusAdapter()
    {
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusGained(FocusEvent e)
      {
        // A selection that already existed before the tree got focus is recorded too.
        storeSelection();
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      public void focusLost(FocusEvent e)
      {
        // Only the visible selection is cleared; mLastSelectedConstant is kept, so the delete
        // action still has a target after the tree loses focus.
        mStylesTree.deselectAll();
      }      
      
    });
  }
  
  /**
   * Reads only the first selected element. If nothing is selected or the element is not a
   * constant, the previously stored constant stays unchanged.
   */
  private void storeSelection()
  {
    ISelection selection = mStyleTreeViewer.getSelection();
    if (selection instanceof StructuredSelection)
    {
      Object selectedObj = ((StructuredSelection)selection).getFirstElement();
      if (selectedObj instanceof AbstractConstant)
      {
        mLastSelectedConstant = (AbstractConstant)selectedObj;
      }
    }
  }
    
  /**
   * @see de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite#createSectionToolbar(de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection)
   */
  @Override
  protected void createSectionToolbar(StyleSection section)
  {
    // Two-column grid with no margins, holding the toolbar that becomes the section's text client.
    Composite sectionTextClient = new Composite(section, SWT.DOUBLE_BUFFERED);
      
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    sectionTextClient.setLayout(gridLayout);
          
    
    final ToolBar toolbar = new ToolBar(sectionTextClient, SWT.DOUBLE_BUFFERED|SWT.FLAT);
    GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
    toolbarGridData.horizontalIndent = 0;
    toolbar.setLayoutData(toolbarGridData);            
      
    final MenuManager insertMenuManager = createInsertMenu();
    // The menu is created once per toolbar; the dispose listener below frees the manager together
    // with the toolbar.
    final Menu insertMenu = insertMenuManager.createContextMenu(getShell());
    toolbar.addDisposeListener(e -> insertMenuManager.dispose());
      
    final ToolItem insertButton = new ToolItem(toolbar, SWT.DOUBLE_BUFFERED|SWT.FLAT|SWT.DROP_DOWN);
    insertButton.setEnabled(true);
    insertButton.setImage(TonicCommonPlugin.getImage("icons/insert.gif"));
    insertButton.setToolTipText(Messages.getString("DefaultStylesDesigner.AddConstantTooltip"));    
    insertButton.addSelectionListener(new SelectionAdapter()
    {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(SelectionEvent event)
      {                          
        Rectangle rect = insertButton.getBounds ();
        // Anchors the menu at the button's lower-left corner. A button at x=20, y=0 with height 22
        // gives (20, 22) in toolbar coordinates, which toDisplay turns into screen coordinates
        // because Menu.setLocation expects display coordinates.
        Point pt = new Point (rect.x, rect.y + rect.height);
        pt = toolbar.toDisplay (pt);
        
        // The menu is built once from createInsertMenu, one entry per constant type.
        Menu menu = insertMenu;
        menu.setLocation (pt.x, pt.y);
        menu.setVisible (true);
      }
    });

    

    // Starts disabled because no constant has been stored yet.
    mDeleteButton = new ToolItem(toolbar, SWT.FLAT);
    mDeleteButton.setEnabled(false);
    mDeleteButton.setImage(TonicCommonPlugin.getImage("icons/delete.gif"));
    mDeleteButton.setToolTipText(Messages.getString("DefaultStylesDesigner.RemoveConstantTooltip"));    
    mDeleteButton.addSelectionListener(new SelectionAdapter()
    {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        mDeleteConstantAction.run();
      }
    });
          
    sectionTextClient.addPaintListener(new PaintListener()
    {                    
      /* (non-Javadoc)
       * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
       */
      @Override
      public void paintControl(PaintEvent e)
      {
        // The enabled state is recomputed only when this composite paints, so it follows
        // mLastSelectedConstant only after a redraw such as the one selectionChanged triggers.
        mDeleteButton.setEnabled(mLastSelectedConstant != null);
        
      }
    });
    
    section.setTextClient(sectionTextClient);
    // Created hidden; the text client is attached but not shown.
    sectionTextClient.setVisible(false);
  }  
  
  /**
   * @see de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite#initTreeViewer(org.eclipse.swt.widgets.Composite, org.eclipse.jface.viewers.TreeViewer)
   */
  @Override
  protected void initTreeViewer(Composite composite,final TreeViewer treeViewer)
  {
    // Name column; editing it renames the constant.
    TreeViewerColumn constantColumnViewer = new TreeViewerColumn(treeViewer,SWT.NONE);
    constantColumnViewer.setEditingSupport(new EditingSupport(treeViewer) 
    {        
      /**
       * {@inheritDoc}
       */
      @Override
      protected void setValue(Object element, Object value)
      {
        // Renaming can yield several operations, run in list order. A null result means nothing is
        // changed. A value that is not a String, or an element that is not a constant, reopens the
        // editor on column 0.
        if (element instanceof AbstractConstant && value instanceof String)
        {
          String oldName = ((AbstractConstant)element).getName();          
          List<Operation> operations = mConstantsEditor.changeConstantName(mStyleManager.getDefaultStyleCollection(),oldName,(String)value);
          if (operations != null)
          {
            for (Operation operation : operations)
              executeOperation(operation);
            return;
          }
        }
        else
        {
          mStyleTreeViewer.editElement(element, 0);            
        }
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      protected Object getValue(Object element)
      {
        // Non-constant rows edit as an empty string, matching the String expected by setValue.
        if (element instanceof AbstractConstant)
          return ((AbstractConstant)element).getName();
        else
          return ""; //$NON-NLS-1$
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      protected CellEditor getCellEditor(Object element)
      {
        // Opening an editor on a constant also makes it the delete target, even when the tree
        // selection event has not fired.
        if (element instanceof AbstractConstant)
          mLastSelectedConstant = (AbstractConstant)element;
        
        CellEditorFactorySettings settings = new CellEditorFactorySettings(null,false, false);        
        return CellEditorFactories.createBaseCellEditor(AbstractConstant.class, treeViewer.getTree(),settings,null);
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      protected boolean canEdit(Object element)
      {
        return true;
      }
    }); 
    
    TreeColumn constantColumn = constantColumnViewer.getColumn();
    constantColumn.setResizable(true);
    constantColumnViewer.setLabelProvider(new CellLabelProvider()
    {              
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
       */
      @Override
      public void update(ViewerCell cell)
      {
        Object element = cell.getElement();
        if (element instanceof AbstractConstant)
        {
          cell.setText(((AbstractConstant)element).getName());
        }
      }
    });
    
    // Value column; how a value is edited depends on the constant's base value class.
    TreeViewerColumn valueColumnViewer = new TreeViewerColumn(treeViewer,SWT.NONE);
    valueColumnViewer.setEditingSupport(new EditingSupport(treeViewer)
    {
      /**
       * {@inheritDoc}
       */
      @Override
      protected void setValue(Object element, Object value)
      {
        if (element instanceof AbstractConstant)
        {
          // Only values backed by a converter are written; any other constant ignores edits here.
          Constants.SupportsConstants constantValue =((AbstractConstant)element).getConstantValue();                        
          if (constantValue instanceof Constants.ConverterBasedSupportsConstants)
          {
            Converter valueConverter = ((Constants.ConverterBasedSupportsConstants)constantValue).getValueConverter();
            try
            {
              String name = ((AbstractConstant)element).getName();
              // A null editor value is passed through as null rather than converted. A conversion
              // failure throws SerializationException, which is caught below, so the stored value
              // stays unchanged.
              Operation operation = mConstantsEditor.changeConstantValue(name,value!=null?valueConverter.convert(value):null);
              executeOperation(operation);
            }
            catch (SerializationException e)
            {
              // values that cannot be converted are ignored
            }
          }
        }
      }
             
      /**
       * {@inheritDoc}
       */
      @Override
      protected Object getValue(Object element)
      {
        if (element instanceof AbstractConstant)
        {
          try
          {
            // The value is resolved against the constants map, so a constant that refers to other
            // constants is edited as its resolved value.
            return ((AbstractConstant)element).getConstantValue().resolve(mConstants.getConstantsMap());
          }
          catch (SerializationException e)
          {
            // If resolution fails, a unit value constant falls back to reading its raw value as a
            // relative unit value; any other type edits as null.
            if (element instanceof UnitValueConstant)
            {
              String rawValue = ((UnitValueConstant)element).getRawValue();
              return Constants.deconvertRelativeUnitValue(rawValue);
            }
            else
            {
              return null;
            }
          }
        }
        else
          return null;
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      protected CellEditor getCellEditor(Object element)
      {        
        // 1.) Determine whether relative unit values can be edited: 
        boolean allowsRelative = false;
        // Relative values are offered only for a UnitValueConstant whose raw value already
        // deconverts to a non-null relative UnitValue; all other elements get false.
        if (element instanceof UnitValueConstant)
        {
          mLastSelectedConstant = (AbstractConstant)element;
          String value = ((UnitValueConstant)element).getRawValue();
          UnitValue deconverted = Constants.deconvertRelativeUnitValue(value);
          if (deconverted != null)          
            allowsRelative = true;                        
        }
                
        // 2.) Create the cell editor for the base class of the element
        Class baseClass = Constants.findBaseClass(element.getClass());
        // The third setting carries allowsRelative into the editor factory.
        CellEditorFactorySettings settings = new CellEditorFactorySettings(null,false, allowsRelative);        
        // Returned as Object and cast below; if the factory returns null for a type other than
        // FontStyleValue, the method returns null.
        Object cellEditor = CellEditorFactories.createBaseCellEditor(baseClass, treeViewer.getTree(),settings,null);        
        // Fallback when the factory creates no editor for font style values
        if (cellEditor == null && FontStyleValue.class.equals(baseClass))
          cellEditor = new FontStyleCellEditor(treeViewer.getTree());        
        
        // The cast is done once here so the font-style fallback and the factory result share one
        // return path.
        return (CellEditor)cellEditor;
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      protected boolean canEdit(Object element)
      {
        return true;
      }
    });
    
    TreeColumn valueColumn = valueColumnViewer.getColumn();
    valueColumn.setResizable(true);
    valueColumnViewer.setLabelProvider(new CellLabelProvider()
    {              
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
       */
      @Override
      public void update(ViewerCell cell)
      {
        Object element = cell.getElement();
        String value = ""; //$NON-NLS-1$
        if (element instanceof AbstractConstant)
        {
          // Shows the raw stored value, not the resolved one that getValue hands to the editor, so
          // references appear as written.
          value = ((AbstractConstant)element).getRawValue();
        }
        cell.setText(value);
      }
    });

    
    // Gives the name and value columns equal weights of 50, so each takes half the width as the
    // tree resizes.
    TreeColumnLayout layout = new TreeColumnLayout();            
    
    layout.setColumnData(constantColumn, new ColumnWeightData(50));
    layout.setColumnData(valueColumn, new ColumnWeightData(50));
    
    composite.setLayout(layout);

    // Every selection change updates mLastSelectedConstant through storeSelection.
    mStyleTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
        storeSelection();        
      }
    });
  }  

  
  /**
   * @see de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite#getContentProvider()
   */
  @Override
  protected ITreeContentProvider getContentProvider()
  {
    // The list is flat: no element reports children or a parent.
    return new ITreeContentProvider()
    {              
      @Override
      public boolean hasChildren(Object element)
      {
        return false;
      }      
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
       */
      @Override
      public Object getParent(Object element)
      {
        return null;
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
       */
      @Override
      public Object[] getElements(Object inputElement)
      {
        // Copies the constants into a fresh list. Input that is not a Constants object yields an
        // empty array, leaving the tree empty.
        List<AbstractConstant> result = new ArrayList<AbstractConstant>();
        if (inputElement instanceof Constants)
        {      
          ((Constants)inputElement).getConstants().forEach(result::add);    
        }
        return result.toArray();
      }
      
      /**
       * {@inheritDoc}
       */
      @Override
      public Object[] getChildren(Object parentElement)
      {
        return null;
      }
    };
  }

  /**
   * Uses the fixed highlight color while the parent reports this section as selected, and the
   * superclass color otherwise.
   */
  public Color getSectionTextColor()
  {
    if (mStylesComposite.isConstantsSelected())
    return COLOR_WHEN_SELECTED;    
    else
     return super.getSectionTextColor();
  }
  
  /**
   * @see de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite#setInput()
   */
  @Override
  public void setInput()
  {
    // The viewer input is always the constants passed to the constructor; getElements reads them
    // on each refresh.
    mStyleTreeViewer.setInput(mConstants);
  }
  
  /**
   * Operations are never applied directly; the manager runs each one.
   */
  private void executeOperation(Operation operation)
  {
    mStyleManager.executeOperation(operation);
  }
  
  /**
   * Redrawing both the section and this composite updates the header color and runs the paint
   * listener that sets the delete button's state.
   */
  public void selectionChanged()
  {
    mStyleSection.redraw();    
    redraw();
  }
  
  /**
   * Deletes the stored constant, not necessarily what is currently selected, since focus loss
   * clears the tree selection.
   */
  private class DeleteConstantAction extends AbstractAction
  {
    public DeleteConstantAction()
    {
      super("Delete");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
      // Nothing happens without a stored constant or if the user cancels the confirmation.
      if (mLastSelectedConstant!= null && 
          MessageDialog.openConfirm(getShell(), Messages.getString("DefaultStylesDesigner.ConstantDeleteTitle"),         //$NON-NLS-1$
                                    Messages.format("DefaultStylesDesigner.ConstantDeleteMessage",mLastSelectedConstant.getName())))
      {
        Operation deleteOperation = mConstantsEditor.deleteConstant(mLastSelectedConstant);
        executeOperation(deleteOperation);
        // Cleared after deleting so a second run cannot target the removed constant, and the
        // button is disabled right away instead of waiting for a paint.
        mLastSelectedConstant = null;      
        mDeleteButton.setEnabled(false);
      }
    }    
  }

  /**
   * One instance exists per menu entry, each fixed to the value type it creates.
   */
  private class AddConstantAction extends AbstractAction
  {
    protected Class mValueType;
    private static final String EMPTY = "";

    public AddConstantAction(String caption, Class valueType)
    {
      super(caption);
      mValueType = valueType;
    }
     
    public void run()
    {
      // The constant starts with an empty name and a null value. The name editor is opened next so
      // the user names it right away.
      Operation operation = mConstantsEditor.addConstant(EMPTY,null,mValueType);
      executeOperation(operation);
          
      // Only this operation type exposes the created constant; with any other type, or a null
      // constant, no editor is opened.
      if(operation instanceof ConstantsEditor.CreateNewConstantOperation)
      {          
        AbstractConstant newConstant = ((ConstantsEditor.CreateNewConstantOperation)operation).getNewConstant();
        if (newConstant != null)
          mStyleTreeViewer.editElement(newConstant, 0);
      }
    }
  }
  
}
