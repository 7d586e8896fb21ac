package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.dom.ContentElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page that edits the data series of a new chart in a ChartDataComponent, starting with no
 * series, over the data nodes available at the parent element.
 */
public class ChartWizardDataPage extends WizardPage implements ChartDataComponent.ChartDataComponentParent
{
  private final ContentElement mParentElement;
  private final ChartDataComponent mDataEditor;
  private ChartType mChartType;

  public ChartWizardDataPage(String pageName, String title, ImageDescriptor titleImage, ContentElement parentElement,
      IProject project)
  {
    super(pageName, title, titleImage);
    mParentElement = parentElement;
    mDataEditor = new ChartDataComponent(this, project);
  }

  @Override
  public void createControl(Composite parent)
  {
    initializeDialogUnits(parent);

    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
    layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    mDataEditor.createContent(getShell(), composite);
    mDataEditor.setData(new ChartDataDialogValue(mParentElement, mChartType, new DataSeries[0]));

    setControl(composite);
  }

  public void setChartType(ChartType chartType)
  {
    mChartType = chartType;
    mDataEditor.setChartType(chartType);
  }

  /**
   * Before the page has been shown there is no data yet: the result then holds no series.
   */
  public ChartDataDialogValue getResult()
  {
    if (getControl() == null)
    {
      return new ChartDataDialogValue(mParentElement, mChartType, new DataSeries[0]);
    }
    return mDataEditor.getResult();
  }

  /**
   * Overridden only to widen the protected DialogPage methods to public.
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
