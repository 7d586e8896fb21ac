/*
 * A resizable JFace dialog that hosts a ChartDataComponent for editing a chart's data series, and
 * serves as that component's parent. Callers pass data in with setData, open the dialog, and then
 * read getResult. Both calls are forwarded to the component.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChartDataDialog extends Dialog implements ChartDataComponent.ChartDataComponentParent
{
  private ChartDataComponent mDataEditor;
  
  public ChartDataDialog(Shell shell, IProject project)
  {
    super(shell);

    // The component is created here, before the dialog has a shell. Its widgets are only built
    // later, in createDialogArea.
    mDataEditor = new ChartDataComponent(this, project);
  }

  @Override
  protected boolean isResizable()
  {
    return true;
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    getShell().setText(Messages.getString("ChartDataDialog.Title"));
    
    Composite result = (Composite) super.createDialogArea(parent);
    
    // The component builds its controls inside the default dialog-area composite, using the
    // dialog's shell.
    mDataEditor.createContent(getShell(), result);

    return result;
  }

  @Override
  protected Point getInitialSize()
  {
    Rectangle screenSize = getShell().getDisplay().getPrimaryMonitor().getClientArea();
    
    // Half the width and 60% of the height of the primary monitor's client area. For example, a
    // 1920x1080 area gives 960x648 pixels.
    return new Point((int) (screenSize.width * 0.5), (int) (screenSize.height * 0.6));
  }
  
  public void setData(ChartDataDialogValue value)
  {
    mDataEditor.setData(value);
  }
  
  public ChartDataDialogValue getResult()
  {
    return mDataEditor.getResult();
  }

  /**
   * Made public so the component can size its controls through its parent interface. The
   * conversion itself is still done by JFace Dialog.
   */
  @Override
  public int convertHorizontalDLUsToPixels(int dlus)
  {
    return super.convertHorizontalDLUsToPixels(dlus);
  }

  @Override
  public int convertVerticalDLUsToPixels(int dlus)
  {
    return super.convertVerticalDLUsToPixels(dlus);
  }
}
