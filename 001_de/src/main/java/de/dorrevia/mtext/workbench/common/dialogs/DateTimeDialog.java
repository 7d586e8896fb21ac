/*
 * A modal dialog for picking a date, with or without a time of day, that returns the choice as a
 * Date once OK is pressed. A date field and a month calendar are kept in step by selection
 * listeners running in both directions. An optional input date seeds both of them, plus the time
 * field when it is shown. The result stays null unless OK is pressed.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.HelpIds;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class DateTimeDialog extends Dialog {

	DateTime calendar;
	DateTime date;
	DateTime time;

	Date inputDate;
	Date resultDate;

	/**
	 * The one-argument constructor never sets this, so it stays false there and only the date is
	 * shown.
	 */
	boolean showDataTime;

	public DateTimeDialog(Shell parentShell) {
		super(parentShell);
		inputDate = null;
	}

	public DateTimeDialog(Shell parentShell, Date input) {
		this(parentShell, input, true);
	}

	public DateTimeDialog(Shell parentShell, Date input, boolean showTime) {
		super(parentShell);
		inputDate = input;
		showDataTime = showTime;
	}

	/**
	 * On each user selection, copies the source's year, month and day into the other widget. It is
	 * registered in both directions, so either widget can drive the other.
	 */
	private void addDateListener(final DateTime source, final DateTime listener) {
		source.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				listener.setDate(source.getYear(), source.getMonth(), source
						.getDay());
			}
		});
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("DateTimeDialog.CHOOSE_DATE_AND_TIME"));
	}

	protected Control createDialogArea(Composite parent) {
		Composite dataComp = (Composite) super.createDialogArea(parent);
		HelpIds.setHelpContextId(dataComp, "ID_DateTimeDialog");
		// The cast relies on the base dialog area using a GridLayout. The two equal columns hold
		// the date and time side by side, or the date alone spanning both.
		GridLayout layout = (GridLayout) dataComp.getLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;

		initialize(dataComp);

		return dataComp;
	}

	public Date getResult() {
		return resultDate;
	}

	private void initialize(Composite parent) {
		if (showDataTime) {
			GridData dateData = new GridData(GridData.FILL_HORIZONTAL);
			dateData.horizontalSpan = 1;
			date = new DateTime(parent, SWT.DATE);
			date.setLayoutData(dateData);
			time = new DateTime(parent, SWT.TIME);
			time.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		} else {
			GridData dateData = new GridData(GridData.CENTER, GridData.CENTER,
					true, false);
			dateData.horizontalSpan = 2;
			date = new DateTime(parent, SWT.DATE);
			date.setLayoutData(dateData);
		}

		// The calendar sits in its own row, spanning both columns.
		calendar = new DateTime(parent, SWT.CALENDAR);
		GridData calendarData = new GridData(GridData.CENTER, GridData.CENTER,
				true, false);
		calendarData.horizontalSpan = 2;
		calendar.setLayoutData(calendarData);
		addDateListener(date, calendar);
		addDateListener(calendar, date);
		if (inputDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(inputDate);
			int year = cal.get(Calendar.YEAR);
			// Calendar months are zero-based, like the month of the SWT DateTime widget, so the
			// value passes through unchanged.
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			date.setDate(year, month, day);
			if (showDataTime) {
				time.setTime(cal.get(Calendar.HOUR_OF_DAY), cal
						.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			}
			calendar.setDate(year, month, day);
		}
	}

	protected void okPressed() {
		// The instance starts at the current moment. In the date-only branch, the hour, minute,
		// second and millisecond come from the current time: choosing a date at 14:30 yields that
		// date at 14:30. Milliseconds stay from the current time in both branches.
		Calendar cal = Calendar.getInstance();
		if (showDataTime) {
			cal.set(date.getYear(), date.getMonth(), date.getDay(), time
					.getHours(), time.getMinutes(), time.getSeconds());
		} else {
			cal.set(date.getYear(), date.getMonth(), date.getDay());
		}
		// The result is stored before the base class closes the dialog, so it is ready when the
		// caller reads it.
		resultDate = cal.getTime();
		super.okPressed();
	}

}
