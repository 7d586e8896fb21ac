/*
 * Dialog asking for a guide position as a length with unit. The caller calls load with a position
 * in internal units before opening; createContent shows it in centimetres with two decimals, and
 * each edit reparses the text into mValue, which becomes null when parsing fails, and revalidates
 * it to set the status line and OK state. getValue returns the last parsed value; computeResult
 * adds nothing, so the result lives only in mValue.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.UnitValueCellEditorValidator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class GuidePositionDialog extends SelectionStatusDialog
{
    private static final int DEFAULT_DECIMALS = 2;

    private Text mEditor;

    /**
     * Current position: set by load, replaced on every edit, and null while the text does not
     * parse.
     */
    protected UnitValue mValue;

    private UnitValueCellEditorValidator mValidator;

    /**
     * Default-locale number format, used only for its decimal separator; String.format in
     * createContent uses the same default format locale, so the shown text carries that separator.
     */
    private final DecimalFormat format = (DecimalFormat)NumberFormat.getInstance();

    /**
     * E.g. a comma in many European locales; getEditorText turns the first one back into a point
     * before parsing or validating.
     */
    private final char mSystemDecimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();

    protected GuidePositionDialog(Shell parentShell)
    {
        super(parentShell);
        this.setTitle(Messages.getString("LayoutDesignerGraphicalEditor.GuidePositiondialog.GUIDE_POSITION_LABEL"));
        this.setStatusLineAboveButtons(true);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite result = (Composite)super.createDialogArea(parent);
        GridLayout layout = (GridLayout)result.getLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 10;

        this.createContent(result);

        // Must run after createContent, because the validator and editor exist only from then on;
        // it sets the status for the initial text.
        this.updateOKStatus();
        parent.layout(true, true);

        return result;
    }

    protected void createContent(Composite parent)
    {
        Label label = new Label(parent, SWT.NONE);
        String title = Messages.getString("LayoutDesignerGraphicalEditor.GuidePositiondialog.createContent.POSITION_LABEL");
        label.setText(title);
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

        this.mEditor = new Text(parent, SWT.BORDER | SWT.SINGLE);
        mValidator = new UnitValueCellEditorValidator(new UnitValue(0.0, UnitValue.CM), null, false, null);

        GridData layoutData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        this.mEditor.setLayoutData(layoutData);
        layoutData.widthHint = 300;

        // E.g. 2.5 cm shows as "2.50" followed by the unit name, with a comma instead of the point
        // in comma locales; without a loaded value the field starts empty.
        String value = mValue == null ? "" : String.format(this.getFormatPattern(), mValue.getValue(UnitValue.CM), UnitValue.CM
            .getName());
        this.mEditor.setText(value);
        this.mEditor.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // The finally block refreshes the status whether or not parsing succeeded.
                try
                {
                    mValue = UnitValue.parse(GuidePositionDialog.this.getEditorText());
                }
                catch(ParseException e1)
                {
                    mValue = null;
                }
                finally
                {
                    updateOKStatus();
                }
            }
        });
    }

    @Override
    protected void computeResult()
    {
        // Nothing to do
    }

    protected void updateOKStatus()
    {
        String errorMessage = mValidator.isValid(this.getEditorText());
        Status status = null;
        // No error message from the validator means the input is valid.
        if(StringUtilities.isEmpty(errorMessage))
        {
            status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
        }
        else
        {
            status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, errorMessage, null);
        }
        this.updateStatus(status);
    }

    /**
     * The position is in internal units; createContent converts it to centimetres for display.
     */
    public void load(int position)
    {
        mValue = new UnitValue(position, UnitValue.INTERNAL);
    }

    public UnitValue getValue()
    {
        return mValue;
    }

    private String getFormatPattern()
    {
        // Yields "%.2f%s": the value with two decimals followed by the unit name.
        return "%." + Integer.toString(DEFAULT_DECIMALS) + "f%s";
    }

    /**
     * Returns the text from the editor field. If the user input contains the system decimal separator this
     * separator will be replaced by the decimal point to allow parsing the decimal value.
     * @return replaced text
     */
    private String getEditorText()
    {
        // Quoted because a separator such as a point would otherwise be read as a regex
        // metacharacter; only the first occurrence is replaced.
        final String decimalSeparatorToReplace = Pattern.quote(String.valueOf(mSystemDecimalSeparator));
        return this.mEditor.getText().replaceFirst(decimalSeparatorToReplace, ".").trim();
    }

}
