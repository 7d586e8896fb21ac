/*
 * Date picker editor whose text field is read-only, so values arrive through setControlValue or
 * through the calendar button's DateTimeDialog. The show-time parameter chooses the dialog mode
 * and the view format, and date-format sets the stored node format.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.DateTimeUtils;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.dialogs.DateTimeDialog;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The node stores dates in dateFormat (default yyyy-MM-dd), while the control shows them in the
 * default locale's date format (date and time when show-time is set). setControlValue converts
 * node to view text and changeValue converts back.
 */
public class DateNodeEditor extends StringButtonNodeEditor {

    /**
     * Shared default-style date format of the default locale. getViewFormat uses a new date-time
     * instance instead when show-time is on.
     */
    private static final DateFormat VIEW_DATE_FORMAT = SimpleDateFormat.getDateInstance();
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    private static final Boolean DEFAULT_SHOW_TIME = Boolean.FALSE;

    private static final String PARAM_DATE_FORMAT = "date-format";
    private static final String PARAM_SHOW_TIME = "show-time";

    private String dateFormat = DEFAULT_DATE_FORMAT;
    private Boolean showTime = DEFAULT_SHOW_TIME;

    public DateNodeEditor() {
    }

    @Override
    public int getNumberOfControls() {
        return 1;
    }

    @Override
    protected void setControlValue(String newValue, boolean disableFireListener) {
        String viewValue;
        if (!StringUtilities.isEmpty(newValue)) {
            // Node text that does not parse with dateFormat is shown unchanged instead of being
            // rejected.
            Date date = DateTimeUtils.parseDate(newValue, new String[] { dateFormat });
            if (date != null)
                viewValue = getViewFormat().format(date);
            else
                viewValue = newValue;
        } else {
            viewValue = "";
        }
        super.setControlValue(viewValue, disableFireListener);
    }

    @Override
    protected boolean isValid(String newValue) {
        // Empty input is valid. Anything else must parse with the node format dateFormat, not with
        // the view format.
        if (!StringUtilities.isEmpty(newValue)) {
            Date date = DateTimeUtils.parseDate(newValue, new String[] { dateFormat });
            if (date == null)
                return false;
        }
        return true;
    }

    @Override
    protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
        numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);
        Image image = XMLConfigUIPlugin.getImage("icons/calendar.gif");
        setChangeButtonIcon(image);
        setChangeButtonText("");
        return numColumns;
    }

    @Override
    protected void loadEditorParameters() {
        super.loadEditorParameters();
        // Both parameters are re-read on each call. A missing show-time gives false, as does any
        // text other than true in any letter case.
        showTime = Boolean.valueOf(getEditorParamValue(PARAM_SHOW_TIME, DEFAULT_SHOW_TIME.toString()));
        dateFormat = getEditorParamValue(PARAM_DATE_FORMAT, DEFAULT_DATE_FORMAT);
    }

    @Override
    protected String changePressed() {
        // The dialog starts from the provider's current node value parsed with dateFormat. On OK
        // the chosen date comes back as view text; on cancel the provider value is returned
        // unchanged.
        String value = getValueOfValueProvider();
        Date date = DateTimeUtils.parseDate(value, new String[] { dateFormat });
        DateTimeDialog dateTimeDialog = new DateTimeDialog(EclipseUtils.getDisplayOfWorkbench().getActiveShell(), date, showTime);
        if (dateTimeDialog.open() == Window.OK) {
            Date newDate = dateTimeDialog.getResult();
            String newValue = getViewFormat().format(newDate);
            return newValue;
        }
        return value;
    }

    private DateFormat getViewFormat() {
        return showTime.booleanValue() ? DateFormat.getDateTimeInstance() : VIEW_DATE_FORMAT;
    }

    @Override
    protected boolean isReadOnly() {
        // Read-only, so a value cannot be typed and must come through the dialog.
        return true;
    }

    @Override
    protected boolean changeValue(String newValue) {
        Date date;
        try {
            // View text that the view format cannot parse returns false and leaves the node
            // untouched. Otherwise the date is re-formatted with dateFormat, for example
            // yyyy-MM-dd, before the superclass stores it.
            date = getViewFormat().parse(newValue);
        } catch (ParseException e) {
            return false;
        }
        String value = DateTimeUtils.toString(date, dateFormat);

        return super.changeValue(value);
    }
}
