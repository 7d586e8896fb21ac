package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.swt.SystemFont;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.CommandValueChangeUndo;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.undo.UndoItemList;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.CommandWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.TestValue;
import de.dorrevia.mtext.workbench.markingdesigner.preferences.CommandDefaultValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog to present the test value for the marking and change the single parts of the marking command.
 */
public class TestValueDialog extends SelectionStatusDialog
{
  /**
   * Initial number of characters. Used to compute the minimum composite size.
   */
  protected int mWidth = 100;

  /**
   * Initial number of lines. Used to compute the minimum composite size.
   */
  protected int mHeight = 21;

  /**
   * Text presenting the current test value of the marking.
   */
  private StyledText mTestValueText;

  /**
   * Containes the content of the current test value in a byte array. If can be converted to a string in the platform's
   * default charset by calling <code>new String(mTestValueContent)</code>.
   */
  private byte[] mTestValueContent;

  /**
   * The marking for which this dialog has been opened. Used to handle preference settings.
   */
  private MarkingWrapper mMarkingWrapper;
  
  /**
   * Contains all undoable items for this dialog
   */
  private UndoItemList mUndoList = new UndoItemList(); 
  
  /**
   * Tree viewer to represent the single command value parts of the test value.
   */
  private CommandValuesTreeViewer mViewer;
  
  /**
   * Button used to edit the currently selected command value.
   * 
   * @see #editSelected()
   */
  private Button mEditButton;

  /**
   * Button used to restore the selected items to their defaults read from the preferences.
   */
  private Button mRevertButton;

  /**
   * The objects currently selected in the tree viewer.
   */
  private Object[] mSelection;
  
  /**
   * Creates a new dialog. 
   * 
   * @param aParentShell the shell the dialog to show
   */
  public TestValueDialog(Shell aParentShell)
  {
    super(aParentShell);
  }
  
  /**
   * Contains all the undoable items of this dialog
   * @return the undo list 
   */
  public UndoItemList getUndoList()
  {
    return mUndoList;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.dialogs.SelectionStatusDialog#computeResult()
   */
  @Override
  protected void computeResult()
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.dialogs.SelectionDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent)
  {
    // Create composite for content as child of determined parent composite
    Composite composite = (Composite) super.createDialogArea(parent);

    // Create sash form to allow size being changed
    SashForm sashForm = new SashForm(composite, SWT.VERTICAL);
    sashForm.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    // Create one composite for tree viewer and status
    Composite main = new Composite(sashForm, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    main.setLayout(layout);
    
    // Create message area
    createMessageArea(main);
    
    // Create main area
    createMainArea(main);
    
    // Create text view bottom
    createTestValueArea(sashForm);
    
    // Set default num of lines visible on top and bottom
    sashForm.setWeights(new int[]{80, 20});
    
    applyDialogFont(composite);
    
    return composite;
  }
  
  
  
  /**
   * Creates the main area of the dialog which contains the tree viewer, presenting the single command value parts of
   * the marking and allow to edit them or restore their values from the preferences.<br>
   * <br>
   * Layout structure:<br>
   * <br>
   * <code>
   * Composite main
   * _ Composite mainArea
   * __ Tree treeViewer
   * __ Composite buttonBar
   * ____Button editButton
   * ____Button revertButton
   * </code>
   * 
   * @param aSection Composite containing the main area
   */
  private void createMainArea(Composite aSection)
  {
    Composite mainArea = new Composite(aSection, SWT.NONE);
    
    // The tree fills the full area -> use one grid data protoype when creating the tree below
    // to allow style and size reusage
    GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
    // With the defaults, this gives a hint of 100 average character widths and 21 lines of the
    // dialog font.
    data.widthHint = convertWidthInCharsToPixels(mWidth);
    data.heightHint = convertHeightInCharsToPixels(mHeight);
    mainArea.setLayoutData(data);    
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;    
    mainArea.setLayout(layout);

    createTreeViewer(mainArea);
    final Tree treeWidget = mViewer.getTree();
    // This replaces the layout data set in createTreeViewer, so the width and height hints apply
    // to the tree itself.
    treeWidget.setLayoutData(data);
    
    // button bar
    Composite buttonBar = new Composite(mainArea, SWT.NONE);
    
    data = new GridData(GridData.FILL, GridData.END, true, false);
    buttonBar.setLayoutData(data);
    
    // Two columns, one for each button.
    layout = new GridLayout(2, false);
    buttonBar.setLayout(layout);
    
    // edit button
    mEditButton = new Button(buttonBar, SWT.PUSH);
    mEditButton.setText(Messages.getString("TestValueDialog.button_edit"));
    // Both buttons stay disabled until treeSelectionChanged finds a suitable selection.
    mEditButton.setEnabled(false);
    mEditButton.addSelectionListener(new SelectionAdapter()
    {
      /*
       * (non-Javadoc)
       * 
       * @see
       * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
       */
      public void widgetSelected(SelectionEvent e)
      {
        editSelected();
      }
    });
    
    // restore button
    mRevertButton = new Button(buttonBar, SWT.PUSH);
    mRevertButton.setText(Messages.getString("TestValueDialog.button_revert"));
    mRevertButton.setEnabled(false);
    mRevertButton.addSelectionListener(new SelectionAdapter()
    {
      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
       */
      public void widgetSelected(SelectionEvent e)
      {
        restoreSelected();
      }
    });
  }

  /**
   * Creates and initializes the tree viewer.
   * 
   * @param aParent Parent aComposite 
   * 
   */
  protected TreeViewer createTreeViewer(Composite aParent)
  {
    mViewer = new CommandValuesTreeViewer(aParent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
    GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
    Tree tree = mViewer.getTree();
    tree.setLayoutData(data);
    mViewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent aEvent)
      {
        treeSelectionChanged();
      }
    });
    
    mViewer.addDoubleClickListener(new IDoubleClickListener()
    {
      public void doubleClick(DoubleClickEvent aEvent)
      {
        ISelection sel = aEvent.getSelection();
        // The event's selection is only type-checked. The edit itself works on the cached
        // mSelection.
        if (false == (sel instanceof IStructuredSelection))
          return;
        editSelected();
      }
    });
    
    mViewer.getTree().addFocusListener(new FocusListener()
    {
      /* (non-Javadoc)
       * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
       */
      @Override
      public void focusLost(FocusEvent arg0)
      {
        // Deselect all commands 
        selectValuePart(true);
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
       */
      @Override
      public void focusGained(FocusEvent arg0)
      {
        // When focus returns to the tree, the highlights for the current selection are restored.
        // focusLost removes them.
        selectValuePart(false);
      }
    });    
    
    // Pass data to viewer
    mViewer.setInput(mMarkingWrapper);
    // The input is mMarkingWrapper, so load() must run before the dialog area is created.
    // Otherwise the tree has no content.
    mViewer.expandAll();
    return mViewer;
  }
  
  /**
   * Opens the modal edit field dialog to edit the currently selected value.
   */
  private void editSelected()
  {
    // Editing needs exactly one selected, non-container CommandWrapper. The cast below relies on
    // such a wrapper being an ICommandValueProvider.
    if ((mSelection == null) || (mSelection.length != 1))
      return;

    // Open the modal dialog
    if (!(mSelection[0] instanceof CommandWrapper))
      return;

    if (((CommandWrapper) mSelection[0]).isContainer())
      return;

    ICommandValueProvider value = (ICommandValueProvider) mSelection[0];

    CommandValueDialog dlg = new CommandValueDialog(getShell(), true);
    dlg.load(value);
    if (dlg.open() == Window.OK)
    {
      // The undo entry must be created before save() so it captures the value and type from before
      // the edit.
      mUndoList.add(new CommandValueChangeUndo(value, value.getValue(), value.getValueType()));
      dlg.save(value);
      mViewer.refresh();
      generateValue();
    }
    dlg.close();
  }  
  
  /**
   * Restores the default values of the currently selected items and reflects this in the viewer.
   */
  protected void restoreSelected()
  {
    if ((mSelection == null) || (mSelection.length <= 0))
      return;
    boolean needUpdate = false;
    for (Object sel : mSelection)
    {
      if (sel instanceof CommandWrapper && (false == ((CommandWrapper) sel).isContainer()))
      {
        ICommandValueProvider value = (ICommandValueProvider) sel;
        // Defaults are looked up by class name and value type. Items with no stored default are
        // skipped and left unchanged.
        CommandDefaultValue value2 = mMarkingWrapper.getHandler().getDefaultValue(value.getClassName(), value.getValueType());
        
        if (null != value2)
        {
          // The undo entry is recorded before the value is overwritten, and only for items that
          // actually have a default.
          mUndoList.add(new CommandValueChangeUndo(value, value.getValue(), value.getValueType()));
          value.setValue(value2.getValue());
          value.setType(value2.getType());
          needUpdate = true;
        }
      }
    }
    // The viewer refresh and value regeneration run once after the loop, and only if at least one
    // item changed.
    if (needUpdate)
    {
      mViewer.refresh();
      generateValue();
    }
  }

  /**
   * Handler for selection changes in the tree viewer. Must be called each time the selection or the content of the tree
   * viewer changes.
   */
  private void treeSelectionChanged()
  {
    IStructuredSelection sel = (IStructuredSelection) mViewer.getSelection();
    // mSelection is only refreshed here. editSelected, restoreSelected and selectValuePart all
    // read this cached array.
    mSelection = sel.toArray();
    
    // These conditions mirror the guards in editSelected and must be kept in step with them.
    mEditButton.setEnabled((mSelection.length == 1) && (mSelection[0] instanceof CommandWrapper) && (false == ((CommandWrapper) mSelection[0]).isContainer()));
    
    // Revert is enabled as soon as one selected item is a non-container CommandWrapper, matching
    // the items restoreSelected acts on.
    boolean restoredEnabled = false;
    for (Object selItem : mSelection)
    {
      if (false == (selItem instanceof CommandWrapper))
        continue;
      if (((CommandWrapper) selItem).isContainer())
        continue;
      
      restoredEnabled = true;
      break;
    }
    mRevertButton.setEnabled(restoredEnabled);
    
    // Update the selection in the value text as well
    selectValuePart(false);
  }  
  
  /**
   * Updates the selection in the value text.<br>
   * The selection is currently given by the tree selection which contains CommandWrapper instances. The
   * TestValueGenerator of the marking is used to get all command positions of each wrapper within the current value
   * text. If the selection is empty "null" is set to deselect all text.
   * 
   * @param aClean
   *          <code>true</code> clears the current selection from the test value text.
   */
  private void selectValuePart(boolean aClean)
  {
    List<StyleRange> styleRanges = new ArrayList<StyleRange>();
    // Highlights are built only while the tree has focus. Otherwise the marks would compete with
    // the selection the user is making in the text.
    if (!aClean && (mSelection != null) && mViewer.getTree().isFocusControl())
    {
      for (Object selItem : mSelection)
      {
        if (selItem instanceof CommandWrapper)
        {
          CommandWrapper item = (CommandWrapper) selItem;
          List<Integer> pos = mMarkingWrapper.getTestValueGenerator().getCommandPositions(item);
          for (int i = 0; i < pos.size(); ++i)
          {
            // Each reported position is shifted down by one and marks exactly one character, so a
            // position of 5 highlights the character at offset 4. The tree side only ever marks
            // characters this way; it never sets a text selection.
            styleRanges.add(new StyleRange(pos.get(i) - 1, 1, SystemColor.WIDGET_BACKGROUND, SystemColor.WIDGET_DARK_SHADOW));
          }
        }
      }
      // The text selection is collapsed to offset 0 so the highlighted characters are not hidden
      // under an old text selection.
      mTestValueText.setSelection(0, 0);
    }
    
    if (styleRanges.size() > 0)
    {
      // sort array for start position
      Collections.sort(styleRanges, new Comparator<StyleRange>()
      {

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(StyleRange arg0, StyleRange arg1)
        {
          return Integer.valueOf(arg0.start).compareTo(arg1.start);
        }
      });
      // StyledText.setStyleRanges expects the ranges ordered by start offset. The sort above
      // ensures this even though positions arrive grouped per selected command.
      mTestValueText.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
    }
    else
    {
      // A null range clears all styling. This is used when aClean is set, when the tree lacks
      // focus, or when no positions were found.
      mTestValueText.setStyleRange(null);
    }
    
  }
  
  /**
   * Query the selection range within the test value text and use the TestValueGenerator to get the command wrapper
   * instances which have parts of their generated content located within this position range. Used to update the
   * current selection in the tree viewer of this dialog.<br>
   * The selected commands are made selected, other selections are cleared.
   */
  private void selectCommands()
  {
    Point sel = mTestValueText.getSelection();
    List<CommandWrapper> commands = mMarkingWrapper.getTestValueGenerator().getComandsBySelection(sel.x, sel.y);
    if (commands != null)
    {
      // This fires the tree's selection listener and so reaches treeSelectionChanged. The tree has
      // no focus at that point, so selectValuePart neither clears the user's text selection nor
      // adds highlights.
      mViewer.setSelection(new StructuredSelection(commands.toArray()), true);
    }
    else
    {
      mViewer.setSelection(null);
    }
  }
  
  /**
   * Creates the section containing the test value text and sets content from cached mTestValueContent.
   * 
   * @param aParent Parent composite (sash form)
   */
  private void createTestValueArea(Composite aParent)
  {
    Composite area = new Composite(aParent, SWT.NONE);
    area.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    area.setLayout(layout);
    
    Label lbl = new Label(area, SWT.NONE);
    lbl.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
    lbl.setText(Messages.getString("TestValueDialog.TestValue"));
    
    mTestValueText = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
    GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
    mTestValueText.setLayoutData(layoutData);
    mTestValueText.setFont(SystemFont.COURIER_NEW_12);
    mTestValueText.addModifyListener(new ModifyListener()
    {
      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
       */
      public void modifyText(ModifyEvent aEvent)
      {
        mainTestValueModified(mTestValueText.getText());
      }
    });
    
    // Test value text changed its selection (e.g. clicked another part)
    // Select associated commands in tree viewer
    mTestValueText.addSelectionListener(new SelectionAdapter()
    {
      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
       */
      public void widgetSelected(SelectionEvent aEvent)
      {
        // Only a selection made while the text has focus is passed on to the tree. When the tree
        // selection changes, the text is updated from code. This guard keeps that update from
        // selecting commands again in a loop.
        if (false == mTestValueText.isFocusControl())
          return;
        
        selectCommands();
      }
    });
    
    if (mTestValueContent != null && mTestValueContent.length > 0)
    {
      // Decoding uses the platform default charset, the same one getBytes() uses in
      // mainTestValueModified. With no content, the text stays empty and the modify listener does
      // not fire.
      mTestValueText.setText(new String(mTestValueContent));
    }
  }
  
  /**
   * Content of test value modified, so change string content of mTestValue and update status for dialog buttons.
   * 
   * @param aText
   *          Content of test value text (converted to a byte array in the platform's default charset)
   */
  protected void mainTestValueModified(String aText)
  {
    // The bytes are always taken from the widget text, so they follow every change, including ones
    // made by generateValue.
    mTestValueContent = aText.getBytes();
    updateOKStatus();
  }

  /**
   * Depending on the current TestValue the OK button will be enabled or denied.
   */
  protected void updateOKStatus()
  {
    // No value was entered
    if (mTestValueText.getText().equals(""))
    {
      // An error status makes SelectionStatusDialog disable the OK button, so an empty test value
      // cannot be confirmed.
      updateStatus(new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, "", null));
    }
    else
    {
      updateStatus(new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null));
    }
  }

  /**
   * Loads all required data from aCurTestValue including the currently edited marking object.
   * 
   * @param aCurTestValue The current test value to use as initial data.
   * @param aWrapper Currently edited marking.
   */
  public void load(byte[] aCurTestValue, MarkingWrapper aWrapper)
  {
    mMarkingWrapper = aWrapper;
    mTestValueContent = aCurTestValue;
    String markingName = Messages.getString("TestValueDialog.DataForMarking");
    // Without a marking, the message is only the prefix text.
    if (mMarkingWrapper.getMarking() != null)
      markingName += mMarkingWrapper.getMarking().getName();
    setMessage(markingName);
    setTitle(Messages.getString("TestValueDialog.TestValue"));
  }

  /**
   * Returns the test value which has been modified in this dialog.<br>
   * <br>
   * The method must be called after opening the dialog and before closing it.
   * 
   * @return Content of test value
   */
  public TestValue getTestValue()
  {
    return new TestValue(mMarkingWrapper, mTestValueContent);
  }
  
  /**
   * Calls the test value generation and stores the result as test value for this marking.
   * The method also forces an update of the dialogs OK button status.
   */
  private void generateValue()
  {
    TestValue value = mMarkingWrapper.getTestValueGenerator().generateValue(true);
    // If generation yields null, the previous text and bytes remain, but the OK status is still
    // recomputed below.
    if (value != null)
    {
      byte[] valueStr = value.getBytes();

      mTestValueContent = valueStr;
      // setText fires the modify listener. That listener replaces mTestValueContent with the text
      // re-encoded in the default charset and updates the OK status. Null bytes give empty text,
      // which makes the status an error.
      mTestValueText.setText(valueStr == null ? "" : new String(valueStr));
    }
    updateOKStatus();
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.window.Window#close()
   */
  @Override
  public boolean close()
  {
    return super.close();
  }
}
