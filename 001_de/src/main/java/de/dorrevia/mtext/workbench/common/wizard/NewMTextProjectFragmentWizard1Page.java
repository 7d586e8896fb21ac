/*
 * Builds the wizard page that collects a parent project and one or more fragment names for a new
 * fragment project, and decides whether the page is complete. The parent field is prefilled from
 * the selection passed to init. The browse dialog offers only workspace projects that are not
 * fragments. Fragments come from both the table and the text field. Edits in either text field,
 * each add or remove, and control creation all run validatePage, which walks the checks in
 * validatePageComplete and sets the page's message and completion flag. The wizard reads the
 * result through getParentProjectText, getAllFragments and getFinalProjectName.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.workbench.common.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class NewMTextProjectFragmentWizard1Page extends WizardPage
{
  /**
   * Used as both page name and title by the no-argument constructor; resolved once when the class
   * loads.
   */
  private static String PAGE_NAME = Messages.getString("NewMTextProjectFragmentWizard1Page.PAGE_NAME");//$NON-NLS-1$

  private static String PAGE_DESCRIPTION =
    Messages.getString("NewMTextProjectFragmentWizard1Page.PAGE_DESCRIPTION");//$NON-NLS-1$

  private Text mParentProjectText;

  private IStructuredSelection mSelection;

  private Text mFragmentText;

  private Table mFragmentsTable;

  /**
   * Shared by the parent and fragment text fields, so each keystroke in either one revalidates the
   * page.
   */
  private ModifyListener mModifyListener = new ModifyListener()
  {

    public void modifyText(ModifyEvent e)
    {
      validatePage();
    }
  };

  /**
   * The page name doubles as the title, while the description is always the localized default.
   */
  protected NewMTextProjectFragmentWizard1Page(String pageName)
  {
    super(pageName);

    setTitle(pageName);
    setDescription(PAGE_DESCRIPTION);
  }

  protected NewMTextProjectFragmentWizard1Page()
  {
    this(PAGE_NAME);
  }

  /**
   * Must be called before createControl, because the stored selection is read only while the
   * parent field is built, to prefill it.
   */
  public void init(IStructuredSelection selection)
  {
    mSelection = selection;
  }

  public void createControl(Composite parent)
  {
    Composite container = new Composite(parent, SWT.NONE);
    // Three columns per row (label, field, button); the fragments table spans the first two, with
    // the remove button in the third.
    GridLayout layout = new GridLayout(3, false);
    container.setLayout(layout);

    createContent(container);
    // Runs once after the widgets exist, so an initial error such as a missing parent shows before
    // the user types.
    validatePage();

    setControl(container);
  }

  private void createContent(Composite container)
  {
    // Order matters: the parent field must exist before the fragment part, which reads it to
    // decide whether to move focus to the fragment field.
    createParentProjectPart(container);
    createFragmentPart(container);
    createFragmentsTablePart(container);
  }

  private void createFragmentsTablePart(Composite container)
  {
    mFragmentsTable =
      new Table(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    mFragmentsTable.setHeaderVisible(false);

    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.horizontalSpan = 2;
    mFragmentsTable.setLayoutData(gd);

    // Starts disabled and is switched by the table's selection listener below.
    final Button delFragmentBt = new Button(container, SWT.PUSH);
    delFragmentBt.setText(Messages.getString("NewMTextProjectFragmentWizard1Page.REMOVE"));//$NON-NLS-1$
    gd = new GridData(SWT.TOP, SWT.LEFT, false, false);
    gd.horizontalAlignment = SWT.FILL;
    delFragmentBt.setLayoutData(gd);
    delFragmentBt.setEnabled(false);
    delFragmentBt.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        int selectionIndices[] = mFragmentsTable.getSelectionIndices();
        // Removes every selected row; the button is turned off here only once the table has no
        // rows left.
        mFragmentsTable.remove(selectionIndices);

        if (mFragmentsTable.getItemCount() == 0) delFragmentBt.setEnabled(false);

        validatePage();
      }

    });

    mFragmentsTable.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        if (mFragmentsTable.getSelectionCount() > 0)
        {
          delFragmentBt.setEnabled(true);
        }
        else
        {
          delFragmentBt.setEnabled(false);
        }
      }
    });
  }

  private void createFragmentPart(final Composite container)
  {
    Label fragmentsLbl = new Label(container, SWT.NONE);
    fragmentsLbl.setText(Messages.getString("NewMTextProjectFragmentWizard1Page.FRAGMENT"));//$NON-NLS-1$

    mFragmentText = new Text(container, SWT.BORDER | SWT.SINGLE);
    mFragmentText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    mFragmentText.addModifyListener(mModifyListener);

    final Button addFragmentBt = new Button(container, SWT.PUSH);
    addFragmentBt.setText(Messages.getString("NewMTextProjectFragmentWizard1Page.ADD"));//$NON-NLS-1$

    GridData gd = new GridData();
    gd.horizontalAlignment = SWT.FILL;
    addFragmentBt.setLayoutData(gd);

    addFragmentBt.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Example: the table holds a and the field yields [a, b]. Row a is selected and dropped
        // from the list, b is appended as a new row, and the field is cleared. Had the field
        // yielded only [a], that row would be selected and the typed text kept.
        List<String> frags = getTextFieldFragments();
        if (frags.isEmpty()) return;

        TableItem[] items = mFragmentsTable.getItems();
        List<TableItem> toSelect = new ArrayList<TableItem>();
        for (TableItem tableItem : items)
        {
          if (frags.contains(tableItem.getText()))
          {
            toSelect.add(tableItem);
            // Removes the first equal string; the list holds no repeats, so the fragment is fully
            // taken out.
            frags.remove(tableItem.getText());
          }
        }

        if (!toSelect.isEmpty())
        {
          TableItem[] selected = toSelect.toArray(new TableItem[toSelect.size()]);
          // Existing fragments are highlighted instead of being added as duplicate rows.
          mFragmentsTable.setSelection(selected);
          mFragmentsTable.showSelection();
        }

        if (!frags.isEmpty())
        {
          addNewItems(frags);
          mFragmentText.setText("");//$NON-NLS-1$
        }

        // Focus returns to the field so another fragment can be typed at once.
        focusFragmentText(container);
        validatePage();
      }

      private void addNewItems(List<String> newFrags)
      {
        for (String frag : newFrags)
        {
          TableItem item = new TableItem(mFragmentsTable, SWT.NONE);
          item.setText(frag);
        }
      }// end method: addNewItems()

    });

    // When the selection already filled in a parent, the cursor starts in the fragment field.
    if (!(getParentProjectText().equals(""))) { //$NON-NLS-1$
      focusFragmentText(container);
    }
  }

  private void focusFragmentText(final Composite container)
  {
    // Deferred with asyncExec so it runs after the current event is handled; the dispose check
    // covers the page closing before the runnable executes.
    container.getDisplay().asyncExec(new Runnable()
    {
      public void run()
      {
        if (!mFragmentText.isDisposed())
        {
          mFragmentText.forceFocus();
        }
      }
    });// end: asyncExec()
  }

  private void createParentProjectPart(final Composite container)
  {
    Label parentProjectLbl = new Label(container, SWT.NONE);
    parentProjectLbl.setText(Messages.getString("NewMTextProjectFragmentWizard1Page.PARENT_PROJECT"));//$NON-NLS-1$

    mParentProjectText = new Text(container, SWT.BORDER | SWT.SINGLE);
    mParentProjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    mParentProjectText.setText(getCurrentSelectedProjectText());
    mParentProjectText.addModifyListener(mModifyListener);

    Button browseBt = new Button(container, SWT.PUSH);
    browseBt.setText(Messages.getString("NewMTextProjectFragmentWizard1Page.BROWSE"));//$NON-NLS-1$

    GridData gd = new GridData();
    gd.horizontalAlignment = SWT.FILL;
    browseBt.setLayoutData(gd);

    browseBt.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent event)
      {
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(container.getShell(), new LabelProvider()
        {
          public String getText(Object element)
          {
            // Dialog elements are IProject instances, shown by name.
            return ((IProject) element).getName();
          }
        });

        // Fragments are left out, so the dialog cannot offer a parent that the fragment check in
        // validatePageComplete would reject.
        dialog.setElements(getProjectsExcludingFragments());
        dialog.setTitle(Messages.getString("NewMTextProjectFragmentWizard1Page.PROJECT_SELECTION"));//$NON-NLS-1$

        if (dialog.open() == Window.OK)
        {
          Object[] result = dialog.getResult();
          if (result == null) return;
          // Only the first chosen project is used.
          IProject currentProject = (IProject) result[0];
          // Setting the text fires the modify listener, which revalidates the page.
          mParentProjectText.setText(currentProject.getName());

          // move focus to project fragment text
          focusFragmentText(container);
        }
      }
    });
  }

  private String getCurrentSelectedProjectText()
  {
    IProject project = getCurrentSelectedProject();

    return (project == null) ? "" : project.getName(); //$NON-NLS-1$
  }

  private IProject getCurrentSelectedProject()
  {
    IProject project = null;
    // mSelection is declared as IStructuredSelection, so this test only rejects null, as when init
    // was not called.
    if (mSelection instanceof IStructuredSelection)
    {
      // Only the first selected element counts; anything other than a resource leaves the parent
      // field empty.
      Object element = mSelection.getFirstElement();
      if (element instanceof IResource)
      {
        project = ((IResource) element).getProject();
        if (isProjectFragment(project))
        {
          // Selecting something inside a fragment proposes that fragment's parent, derived from
          // its name.
          project = getProjectFragmentParent(project);
        }
      }
    }
    return project;
  }

  private void validatePage()
  {
    boolean status = validatePageComplete();
    setPageComplete(status);
  }

  /**
   * The checks run in order and stop at the first failure, each setting its own error message.
   * They require: a parent name that is a valid workspace project name, an existing parent, a parent
   * that is not a fragment, at least one fragment, a valid workspace project name for the resulting
   * project, and that this project does not exist yet. On success the error is cleared and the name
   * to be created is shown.
   */
  boolean validatePageComplete()
  {
    String parentProjectName = getParentProjectText();
    // The text is trimmed, so blank input counts as empty.
    if (parentProjectName.isEmpty())
    {
      setErrorMessage(Messages.getString("NewMTextProjectFragmentWizard1Page.SELECT_PARENT_PROJECT"));//$NON-NLS-1$
      return false;
    }

    // Checks the name's syntax before it is used to look up a project.
    IStatus parentNameStatus = ResourcesPlugin.getWorkspace().validateName(parentProjectName, IResource.PROJECT);
    if (!parentNameStatus.isOK())
    {
      setErrorMessage(parentNameStatus.getMessage());
      return false;
    }

    IProject parentProject = getProjectHandle(parentProjectName);
    // A handle exists for any name; exists() asks the workspace whether the project is really
    // there.
    if (!parentProject.exists())
    {
      setErrorMessage(Messages.getString("NewMTextProjectFragmentWizard1Page.NO_PARENT_PROJECT"));//$NON-NLS-1$
      return false;
    }

    if (isProjectFragment(parentProject))
    {
      setErrorMessage(Messages.getString("NewMTextProjectFragmentWizard1Page.WRONG_PARENT_PROJECT"));//$NON-NLS-1$
      return false;
    }

    // Includes text still in the field that was never added, so typing alone can complete the
    // page.
    if (getAllFragments().isEmpty())
    {
      setErrorMessage(Messages.getString("NewMTextProjectFragmentWizard1Page.ADD_FRAGMENT"));//$NON-NLS-1$
      return false;
    }

    // Cannot be empty here, since both a parent and at least one fragment were confirmed above.
    String projectName = getFinalProjectName();

    // Check for a valid project name
    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
    IStatus nameStatus = workspace.validateName(projectName, IResource.PROJECT);
    if (!nameStatus.isOK())
    {
      setErrorMessage(nameStatus.getMessage());
      return false;
    }

    IProject finalProject = getProjectHandle(projectName);
    if (finalProject.exists())
    {
      String msg =
        MessageFormat.format(Messages.getString("NewMTextProjectFragmentWizard1Page.WRONG_PROJECT"), projectName);//$NON-NLS-1$
      setErrorMessage(msg);
      return false;
    }

    String msg =
      MessageFormat.format(Messages.getString("NewMTextProjectFragmentWizard1Page.NEW_PROJECT_MSG"), projectName);//$NON-NLS-1$
    // The message names the project to be created; clearing the error afterwards lets it show.
    setMessage(msg);
    setErrorMessage(null);
    return true;
  }

  public IProject getProjectHandle(String projectName)
  {
    // Returns a handle whether or not the project exists.
    return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
  }

  public String getParentProjectText()
  {
    // Returns an empty string before createControl builds the field, so callers work at any time;
    // surrounding blanks are dropped.
    return (mParentProjectText == null) ? "" : mParentProjectText.getText().trim(); //$NON-NLS-1$
  }

  public String getFragmentText()
  {
    return (mFragmentText == null) ? "" : mFragmentText.getText().trim(); //$NON-NLS-1$
  }

  public List<String> getTableFragments()
  {
    List<String> result = new ArrayList<String>();
    TableItem[] items;
    // Empty when the table has not been created or has no rows; otherwise the row texts in display
    // order.
    if (mFragmentsTable != null && (items = mFragmentsTable.getItems()).length > 0)
    {
      for (int i = 0; i < items.length; i++)
      {
        result.add(items[i].getText());
      }

      return result;
    }

    return result;
  }

  /**
   * Gets the typed fragments in the text field.
   * 
   * @return
   */
  public List<String> getTextFieldFragments()
  {
    String fragmentText = getFragmentText();
    List<String> result = new ArrayList<String>();
    if (fragmentText != null && !(fragmentText.equals("")))//$NON-NLS-1$
    {
      if (fragmentText.contains(ProjectFragmentUtils.PROJECT_FRAGMENTS_SEPARATOR))
      {
        // String.split treats the separator as a regular expression. Empty pieces from adjacent or
        // leading separators are skipped, and repeats keep only their first occurrence; pieces are
        // not trimmed one by one. Example: x, sep, sep, y, sep, x gives [x, y].
        String[] split = fragmentText.split(ProjectFragmentUtils.PROJECT_FRAGMENTS_SEPARATOR);
        for (String frag : split)
        {
          if (frag.isEmpty()) continue;
          if (!result.contains(frag)) result.add(frag);
        }

        return result;
      }

      // Without a separator the whole trimmed text is a single fragment.
      result.add(fragmentText);
      return result;
    }

    return result;

  }

  private boolean isProjectFragment(IProject project)
  {
    // Fragment status is decided from the project name alone.
    return FolderName.isProjectFragment(project.getName());
  }

  private IProject getProjectFragmentParent(IProject project)
  {
    // The parent is derived from the fragment's name and returned as a handle, which need not
    // exist.
    String parentProject = FolderName.removeProjectFragment(project.getName(), null);
    return getProjectHandle(parentProject);
  }

  /**
   * Gets all fragments (including the table and the text field ones).
   * 
   * @return
   */
  public List<String> getAllFragments()
  {
    List<String> result = new ArrayList<String>();
    List<String> tableFrags = getTableFragments();
    List<String> textFrags = getTextFieldFragments();
    // When only one source has entries, that list itself is returned. Otherwise table rows come
    // first, then text entries not already present. Example: table [a, b] and field [b, c] give
    // [a, b, c].
    if (!tableFrags.isEmpty() && textFrags.isEmpty())
    {
      return tableFrags;
    }
    else if (tableFrags.isEmpty() && !textFrags.isEmpty())
    {
      return textFrags;
    }
    else
    {
      result.addAll(tableFrags);
      for (String frag : textFrags)
      {
        if (!result.contains(frag))
        {
          result.add(frag);
        }
      }

    }
    return result;
  }

  /**
   * Gets the final project name to be created.
   * 
   * @return
   */
  public String getFinalProjectName()
  {
    List<String> fragments = getAllFragments();
    String parentProjectName = getParentProjectText();

    String finalName = ""; //$NON-NLS-1$

    // Empty unless both a parent and a fragment are present; otherwise ProjectFragmentUtils builds
    // the name from the parent and the fragments in getAllFragments order.
    if (fragments.isEmpty() || parentProjectName.isEmpty()) return finalName;

    return ProjectFragmentUtils.getProjectFragmentName(parentProjectName, fragments);
  }

  private IProject[] getProjectsExcludingFragments()
  {
    IProject[] projects = getProjects();
    ArrayList<IProject> result = new ArrayList<IProject>();
    for (int i = 0; i < projects.length; i++)
    {
      // Keeps only projects whose names do not mark them as fragments, preserving workspace order.
      if (!isProjectFragment(projects[i]))
      {
        result.add(projects[i]);
      }
    }

    return result.toArray(new IProject[result.size()]);
  }

  private IProject[] getProjects()
  {
    return ResourcesPlugin.getWorkspace().getRoot().getProjects();
  }
}
