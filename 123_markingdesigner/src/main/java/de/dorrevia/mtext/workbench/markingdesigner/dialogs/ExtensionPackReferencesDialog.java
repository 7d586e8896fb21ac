/*
 * Lets the user move extension pack names between an Available table and a Referenced table,
 * keeping the references in mReferences. load collects the current references from the owner's
 * stack and the name of every known pack. createDialogArea then fills both tables from those
 * lists, so load has to be called before the dialog is opened. Adding or removing, by button or
 * double-click, updates mReferences and moves the table rows at once, and getReferences returns
 * that same list afterwards. Pack names are matched ignoring case.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.moms.configuration.model.stack.StackExtensionOrReference;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ExtensionPackReferencesDialog extends SelectionStatusDialog
{
  private Table mAvailableListTable;
  private Table mSelectedListTable;
  private List<String> mReferences = new ArrayList<String>();
  /**
   * Names of every pack the configuration handler knows. They fill the Available table and restore
   * the pack's own casing on remove.
   */
  private List<String> mExtensionPacks = new ArrayList<String>();
  private Button mAddButton;
  private Button mRemoveButton;
  /**
   * The icons are created lazily, shared by all rows of a table, and released only by dispose.
   */
  private Image mImage;
  private Image mReferencedImage;

  public ExtensionPackReferencesDialog(Shell parent, String title)
  {
    super(parent);
    setTitle(title);
  }

  @Override
  protected void computeResult()
  {
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite) super.createDialogArea(parent);
    initialize(composite);
    return composite;
  }

  private void initialize(Composite composite)
  {
    // Three columns: the Available table, the button column and the Referenced table. The first
    // label spans two columns so the second label sits over the Referenced table.
    composite.setLayout(new GridLayout(3, false));
    Label label = new Label(composite, SWT.NONE);
    label.setText(Messages.getString("ExtensionPackReferencesDialog.Available"));
    GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    gridData.horizontalSpan = 2;
    label.setLayoutData(gridData);
    label = new Label(composite, SWT.NONE);
    label.setText(Messages.getString("ExtensionPackReferencesDialog.Referenced"));
    gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    label.setLayoutData(gridData);

    mAvailableListTable = new Table(composite, SWT.MULTI | SWT.BORDER);
    mAvailableListTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    loadAvailableListTable();
    mAvailableListTable.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseDoubleClick(MouseEvent e)
      {
        addReferences();
      }
    });

    Composite btnComposite = new Composite(composite, SWT.NONE);
    btnComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
    btnComposite.setLayout(new GridLayout());
    mAddButton = new Button(btnComposite, SWT.FLAT);
    // Both buttons grab vertical space, one aligned to the bottom of its cell and one to the top,
    // so they meet in the middle of the column.
    mAddButton.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
    mAddButton.setText(">>");
    mAddButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        addReferences();
      }
    });

    mRemoveButton = new Button(btnComposite, SWT.FLAT);
    mRemoveButton.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));
    mRemoveButton.setText("<<");
    mRemoveButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        removeReferences();
      }
    });

    mSelectedListTable = new Table(composite, SWT.MULTI | SWT.BORDER);
    mSelectedListTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    loadSelectedListTable();
    mSelectedListTable.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseDoubleClick(MouseEvent e)
      {
        removeReferences();
      }
    });

    // Relies on the composite from super.createDialogArea carrying GridData.
    GridData data = (GridData) composite.getLayoutData();
    data.minimumWidth = 600;
    data.minimumHeight = 200;
  }

  protected void removeReferences()
  {
    // Rows are removed by their selection indices only after the loop, so the selection still
    // matches what was read.
    TableItem[] selection = mSelectedListTable.getSelection();
    for (TableItem item : selection)
    {
      String text = item.getText();
      // Removes the first entry equal to the row text, comparing case-sensitively. The pack is
      // re-added to Available under its own casing. If no known pack matches, findExtensionPack
      // returns null, addAvailableItem ignores it, and the name leaves both tables.
      mReferences.remove(text);
      addAvailableItem(findExtensionPack(text));
    }
    mSelectedListTable.remove(mSelectedListTable.getSelectionIndices());
  }

  private String findExtensionPack(String extensionPackName)
  {
    for (String pack : mExtensionPacks)
    {
      if (pack.equalsIgnoreCase(extensionPackName))
      {
        return pack;
      }
    }
    return null;
  }

  protected void addReferences()
  {
    // Each selected name is appended to mReferences exactly as shown, then its row moves to the
    // Referenced table.
    TableItem[] selection = mAvailableListTable.getSelection();
    for (TableItem item : selection)
    {
      String text = item.getText();
      mReferences.add(text);
      addSelectedItem(text);
    }
    mAvailableListTable.remove(mAvailableListTable.getSelectionIndices());
  }

  private void loadAvailableListTable()
  {
    for (String pack : mExtensionPacks)
    {
      // Packs that are already referenced, in any case, are left out: a reference "core" hides the
      // pack "Core".
      if (isReference(pack))
      {
        continue;
      }
      addAvailableItem(pack);

    }
  }

  protected void addAvailableItem(String pack)
  {
    if (pack != null)
    {
      TableItem item = new TableItem(mAvailableListTable, SWT.NONE);
      item.setText(pack);
      item.setImage(getImage());
    }
  }

  private Image getImage()
  {
    if (mImage == null)
    {
      ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/extpack.gif");
      mImage = imgDesc.createImage();
    }
    return mImage;
  }

  private Image getReferencedImage()
  {
    if (mReferencedImage == null)
    {
      ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/referenced_extpack.gif");
      mReferencedImage = imgDesc.createImage();
    }
    return mReferencedImage;
  }

  private boolean isReference(String pack)
  {
    for (String ref : mReferences)
    {
      if (ref.equalsIgnoreCase(pack))
      {
        return true;
      }
    }
    return false;
  }

  private void loadSelectedListTable()
  {
    for (String ref : mReferences)
    {
      addSelectedItem(ref);
    }
  }

  protected void addSelectedItem(String ref)
  {
    if (ref != null)
    {
      TableItem item = new TableItem(mSelectedListTable, SWT.NONE);
      item.setText(ref);
      item.setImage(getReferencedImage());
    }
  }

  /**
   * Nothing is collected when the owner has no stack, so both lists stay empty. Each call adds to
   * the lists without clearing them, so loading twice duplicates names.
   */
  public void load(MomsConfigurationHandler momsConfigurationHandler, ExtensionOwner extensionOwner)
  {
    if (extensionOwner.getStack() != null)
    {
      for (StackExtensionOrReference pack : extensionOwner.getStack().getStackExtensionsOrReferences())
      {
        if (pack instanceof ExtensionPackReference)
        {
          mReferences.add(((ExtensionPackReference) pack).getExtensionPackName());
        }
      }
      for (ExtensionOwner owner : momsConfigurationHandler.getExtensionOwners())
      {
        if (owner.getExtensionPack() != null)
        {
          mExtensionPacks.add(owner.getExtensionPack().getName());
        }
      }
    }
  }

  /**
   * Returns the live list, not a copy, so it reflects every move made in the dialog.
   */
  public List<String> getReferences()
  {
    return mReferences;
  }

  /**
   * Frees the icons if they were created. Nothing in this class calls it, so whoever opens the
   * dialog must call it after the dialog is closed.
   */
  public void dispose()
  {
    if (mImage != null)
    {
      mImage.dispose();
    }
    if (mReferencedImage != null)
    {
      mReferencedImage.dispose();
    }
  }

}
