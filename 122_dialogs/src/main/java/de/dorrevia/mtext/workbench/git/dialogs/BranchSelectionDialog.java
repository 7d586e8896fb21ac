package de.dorrevia.mtext.workbench.git.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user choose branches from a list: several with check boxes ({@link SWT#MULTI}) or one
 * ({@link SWT#SINGLE}); the given ones are chosen at first. The buttons are labelled as given: the
 * last two confirm and cancel and end the dialog, {@link #open()} returning the pressed button's
 * index ({@link #mOkButtonId} for confirm); in a multiple choice the first two choose all and none.
 */
class BranchSelectionDialog<T> extends Dialog
{
  /**
   * The value of {@link #open()} when the choice was confirmed.
   */
  final int mOkButtonId;

  private final List<T> mNodes;
  private final List<T> mPreselectedNodes;
  private final String mTitle;
  private final String mMessage;
  private final String[] mButtonLabels;
  private final boolean mMultiple;
  private TableViewer mViewer;
  private List<T> mSelectedNodes = new ArrayList<T>();

  BranchSelectionDialog(Shell parent, List<T> nodes, List<T> preselectedNodes, String title, String message,
      String[] buttonLabels, int selectionStyle)
  {
    super(parent);
    mNodes = nodes;
    mPreselectedNodes = preselectedNodes != null ? preselectedNodes : new ArrayList<T>();
    mTitle = title;
    mMessage = message;
    mButtonLabels = buttonLabels;
    mMultiple = (selectionStyle & SWT.MULTI) != 0;
    mOkButtonId = buttonLabels.length - 2;
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    shell.setText(mTitle);
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite area = (Composite) super.createDialogArea(parent);
    new Label(area, SWT.WRAP).setText(mMessage);
    if (mMultiple)
    {
      CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.V_SCROLL);
      mViewer = viewer;
      initViewer();
      viewer.setCheckedElements(mPreselectedNodes.toArray());
    }
    else
    {
      mViewer = new TableViewer(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
      initViewer();
      if (!mPreselectedNodes.isEmpty())
      {
        mViewer.setSelection(new StructuredSelection(mPreselectedNodes.get(0)), true);
      }
    }
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.heightHint = 250;
    data.widthHint = 400;
    mViewer.getControl().setLayoutData(data);
    return area;
  }

  private void initViewer()
  {
    mViewer.setContentProvider(ArrayContentProvider.getInstance());
    mViewer.setLabelProvider(new LabelProvider()
    {
      @Override
      public String getText(Object element)
      {
        return element instanceof Ref ? ((Ref) element).getName() : String.valueOf(element);
      }
    });
    mViewer.setInput(mNodes);
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    for (int i = 0; i < mButtonLabels.length; i++)
    {
      createButton(parent, i, mButtonLabels[i], i == mOkButtonId);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void buttonPressed(int buttonId)
  {
    if (buttonId < mOkButtonId)
    {
      if (mMultiple)
      {
        // the first button chooses all, the second none
        ((CheckboxTableViewer) mViewer).setAllChecked(buttonId == 0);
      }
      return;
    }
    if (buttonId == mOkButtonId)
    {
      mSelectedNodes = new ArrayList<T>();
      if (mMultiple)
      {
        for (Object node : ((CheckboxTableViewer) mViewer).getCheckedElements())
        {
          mSelectedNodes.add((T) node);
        }
      }
      else
      {
        for (Object node : ((IStructuredSelection) mViewer.getSelection()).toList())
        {
          mSelectedNodes.add((T) node);
        }
      }
    }
    setReturnCode(buttonId);
    close();
  }

  /**
   * The confirmed choice.
   */
  List<T> getSelectedNodes()
  {
    return mSelectedNodes;
  }

  /**
   * The first node of the confirmed choice, or null.
   */
  T getSelectedNode()
  {
    return mSelectedNodes.isEmpty() ? null : mSelectedNodes.get(0);
  }
}
