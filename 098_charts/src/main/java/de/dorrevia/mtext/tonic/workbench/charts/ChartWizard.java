/*
 * A two-page wizard. The "Main" page collects the chart's name and type, and the "Data" page
 * collects its data series. Pages are looked up by these names, so the names given in addPages
 * must match the getPage calls. Whenever the data page comes next, and again at finish, it is
 * given the chart type currently selected on the main page. Callers read getChartName and
 * getDataResult afterwards; both stay null until performFinish has run.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class ChartWizard extends Wizard
{
  private final IProject mProject;
  private final ContentElement mParentElement;
  private ChartDataDialogValue mDataResult;
  private Localizable mChartName;
  
  public ChartWizard(IProject project, ContentElement parentElement)
  {
    mProject = project;
    mParentElement = parentElement;
    setWindowTitle(Messages.getString("ChartWizard.WindowTitle"));
  }

  @Override
  public boolean performFinish()
  {
    ChartWizardMainPage mainPage = (ChartWizardMainPage) getPage("Main");
    mChartName = mainPage.getChartName();
    
    ChartWizardDataPage dataPage = (ChartWizardDataPage) getPage("Data");
    // Sent again at finish so the result matches the type selected at that moment, not the one in
    // effect when the data page was last shown.
    dataPage.setChartType(mainPage.getChartType());
    mDataResult = dataPage.getResult();
    
    return true;
  }

  public IWizardPage getNextPage(IWizardPage page)
  {
    IWizardPage nextPage = super.getNextPage(page);
    
    // Only the move onto the data page needs the type. Any other next page is returned unchanged.
    if (nextPage instanceof ChartWizardDataPage)
    {
      ChartWizardMainPage mainPage = (ChartWizardMainPage) getPage("Main");
      ChartWizardDataPage dataPage = ((ChartWizardDataPage) nextPage);
      dataPage.setChartType(mainPage.getChartType());
    }
    
    return nextPage;
  }

  public void addPages()
  {
    super.addPages();
    
    // "Main" and "Data" are the keys used by getPage in performFinish and getNextPage.
    addPage(new ChartWizardMainPage("Main", Messages.getString("ChartWizard.MainPage.Title"), null, mProject));
    addPage(new ChartWizardDataPage("Data", Messages.getString("ChartWizard.DataPage.Title"), null, mParentElement, mProject));
  }

  public ChartDataDialogValue getDataResult()
  {
    return mDataResult;
  }

  public Localizable getChartName()
  {
    return mChartName;
  }

}
