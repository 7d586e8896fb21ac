/*
 * Builds the heading area of the data source editor: a titled form with an icon and a gradient
 * title background, whose body holds a label and a read-only text showing the data source name.
 * The constructor stores the given toolkit, builds the form and body, then adapts itself to the
 * toolkit. When no toolkit is passed, getFormToolkit creates one with a bordered style.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataSourceEditorComposite extends Composite
{

    /**
     * May be null when passed to the constructor; getFormToolkit then creates one. createBody and
     * the color lookup in createMainForm read the field directly and depend on getFormToolkit
     * having run before them.
     */
    private FormToolkit mFormToolkit;

    private Form mMainForm;
    private Text mNameControl;


    public DataSourceEditorComposite(Composite parent, int style, FormToolkit formToolkit)
    {

        super(parent, style);

        mFormToolkit = formToolkit;

        initialize();

        // Adapting after the children exist applies the toolkit's colors to this composite as
        // well.
        getFormToolkit().adapt(this);
    }


    private void initialize()
    {

        GridLayout l = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(l);
        setLayout(l);

        createMainForm();

        Composite body = mMainForm.getBody();
        createBody(body);

        getFormToolkit().adapt(body);
    }


    private void createBody(Composite parent)
    {

        Composite composite = mFormToolkit.createComposite(parent);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        // Two columns: the name label, then a text that fills the rest of the row.
        composite.setLayout(new GridLayout(2, false));

        getFormToolkit().createLabel(composite, Messages.getString("DataSourceEditor.DataSourceName"));
        mNameControl = getFormToolkit().createText(composite, "", SWT.FLAT | SWT.READ_ONLY);
        mNameControl.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

        composite.layout();
    }


    private void createMainForm()
    {

        GridLayout layout = new GridLayout();
        SWTUtils.resetMarginsGridLayout(layout);
        // Keeps a 5-pixel gap above the body after the margins are reset.
        layout.marginTop = 5;

        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;

        mMainForm = getFormToolkit().createForm(this);
        mMainForm.setLayoutData(gd);
        mMainForm.getBody().setLayout(layout);

        String formTitle = Messages.getString("data-source-design-page-title");
        mMainForm.setText(formTitle);

        Image formImage = DataMappingPlugin.getImage(DataMappingPluginImages.IMG_DATA_SOURCE_EDITOR);
        mMainForm.setImage(formImage);

        // gradient background for the form title
        FormColors colors = mFormToolkit.getColors();
        org.eclipse.swt.graphics.Color top = colors.getColor(IFormColors.H_GRADIENT_END);
        org.eclipse.swt.graphics.Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
        // A single stop at 100 percent runs a vertical gradient over the full height, from
        // H_GRADIENT_END at the top to H_GRADIENT_START at the bottom.
        mMainForm.setTextBackground(new org.eclipse.swt.graphics.Color[] { top, bot }, new int[] { 100 }, true);
    }


    public FormToolkit getFormToolkit()
    {

        if (mFormToolkit == null)
        { // control as stand alone
            mFormToolkit = new FormToolkit(getDisplay());
            mFormToolkit.setBorderStyle(SWT.BORDER);
        }
        return mFormToolkit;
    }


    public String getDataSourceName()
    {
      return mNameControl.getText();
    }


    public void setDataSourceName(String text)
    {
        // Null is shown as an empty field, because SWT's Text.setText rejects null.
        if (text == null)
            text = "";
        mNameControl.setText(text);
        
    }
}
