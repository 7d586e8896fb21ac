package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.view.InlineFieldView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * SWT-specific control adapter for entering dates. It uses a simple text controls and either formats
 * or parses the entered text based on a SimpleDateFormat. If no format is defined a default
 * SimpleDateFormat is used.
 */
public class DateFieldAdapter extends SWTFieldAdapter<Text, Date> {
    /** Date format for displaying or parsing the date */
    private final SimpleDateFormat mDateFormat;

    /** Original value which was applied before the text control was created */
    private Date mOriginalValue;

    /**
     * If applyValue runs while the superclass constructor is still executing, mDateFormat is still
     * null there, so the value is parked in mOriginalValue. That field has no initializer, so a
     * value stored during super() is not reset afterwards. Adding "= null" to its declaration
     * would lose it.
     */
    public DateFieldAdapter(DataNode dataNode, Composite parent, String formatPattern) {
        super(dataNode, new Text(parent, SWT.SINGLE | SWT.BORDER));

        mDateFormat = formatPattern == null ? new SimpleDateFormat() : new SimpleDateFormat(formatPattern);
        // Shows a value that applyValue parked before the format existed.
        if (mOriginalValue != null) {
            this.applyValue(getControl(), mOriginalValue);
            mOriginalValue = null;
        }

        getControl().addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                try {
                    // Text that does not parse leaves the last successfully parsed value
                    // unchanged, so half-typed dates never reach setValue.
                    // An empty field clears the value.
                    String text = getControl().getText();
                    setValue(text.isEmpty() ? null : mDateFormat.parse(text));
                } catch (ParseException e1) {
                    // just ignore it
                }
            }
        });
    }

    @Override
    protected void applyValue(Text control, Date value) {
        if (mDateFormat == null) {
            // in case the format is not yet set we store and display the value later
            mOriginalValue = value;
        }
        else {
            // now we can display the date
            mOriginalValue = null;
            // A null date is shown as an empty field.
            control.setText(value != null ? mDateFormat.format(value) : "");
        }
    }

    @Override
    protected Date toEditorValue(Object dateValue) {
        // Anything that is not a Date, including null, becomes null and so displays as empty.
        if (dateValue instanceof Date) return (Date)dateValue;
        return null;
    }

    @Override
    protected void applyDescription(Text control, String description) {
        // The description is shown as hint text while the field is empty.
        control.setMessage(description);
    }

    @Override
    public boolean needRecreate(InlineFieldView inlineFieldView) {
        return false;
    }
}
