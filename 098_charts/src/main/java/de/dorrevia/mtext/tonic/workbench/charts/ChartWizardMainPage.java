/*
 * Builds the wizard's first page: a read-only combo that lists every ChartType by its localized
 * label, and a localizable name field, laid out in a two-column grid. getChartType maps the combo
 * text back to a type by item position, which relies on the items being added in
 * ChartType.values() order. createControl must run before getChartName or getChartType, because
 * both read widgets created there.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyCellEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ChartWizardMainPage extends WizardPage
{
  private final IProject mProject;

  private LocalizablePropertyCellEditor mChartNameEditor;
  private Combo mChartTypeEditor;

  /**
   * @wbp.parser.constructor
   */
  public ChartWizardMainPage(String pageName, String title, ImageDescriptor titleImage, IProject project)
  {
    super(pageName, title, titleImage);
    mProject = project;
  }

  @Override
  public void createControl(Composite parent)
  {
    // Must come before the convert*DLUsToPixels calls below, which need the font metrics computed
    // here.
    initializeDialogUnits(parent);

    Composite composite = new Composite(parent, SWT.NONE);

    GridLayout layout = new GridLayout();
    layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
    layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
    layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
    layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

    // Setting this after setLayout still works, because GridLayout reads numColumns when it lays
    // out. Each label and editor pair fills one row.
    layout.numColumns = 2;

    Label chartTypeLabel = new Label(composite, SWT.NONE);
    chartTypeLabel.setText("Type");
    
    mChartTypeEditor = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
    
    for (ChartType type : ChartType.values())
    {
      // Item i is the label for ChartType.values()[i]. getChartType depends on this pairing.
      mChartTypeEditor.add(Messages.getString("ChartTypeProperty." + type));
    }
    
    mChartTypeEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Preselects the first type so the read-only combo never starts empty. getItem(0) throws if
    // ChartType has no constants.
    mChartTypeEditor.setText(mChartTypeEditor.getItem(0));

    Label chartNameLabel = new Label(composite, SWT.NONE);
    chartNameLabel.setText(Messages.getString("ChartWizardMainPage.NameLabel"));

    // Overriding deactivate with an empty body keeps the cell editor showing, so it acts as a
    // permanent field instead of hiding when editing ends.
    mChartNameEditor = new LocalizablePropertyCellEditor(composite, SWT.BORDER, mProject)
    {
      public void deactivate()
      {
      }
    };
    Text textControl = mChartNameEditor.getTextControl();
    textControl.setBackground(textControl.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    
    // A cell editor's control is normally shown only on activation, so here it is made visible
    // explicitly.
    mChartNameEditor.getControl().setVisible(true);

    setControl(composite);
  }

  public Localizable getChartName()
  {
    return (Localizable) mChartNameEditor.getValue();
  }
  
  public ChartType getChartType()
  {
    String value = mChartTypeEditor.getText();
    
    // If two types had the same label, the first index would win. Null is returned only when the
    // text matches no item.
    for (int i = 0; i < mChartTypeEditor.getItemCount(); i++)
    {
      if (value.equals(mChartTypeEditor.getItem(i)))
        return ChartType.values()[i];
    }
    
    return null;
  }
}
