/*
 * English texts for the date chooser dialog, kept as a ListResourceBundle. Each key constant below
 * is both the field name and the lookup key of one entry. DateChooser loads this bundle for its
 * locale and reads its button, label, panel and window titles from it with getString.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.util.ListResourceBundle;

public class DateChooserRes
	extends ListResourceBundle
{
	public static final String window_Title = "window_Title";
	public static final String window_TitleTimeOnly = "window_TitleTimeOnly";
	public static final String timePanel_Title = "timePanel_Title";
	public static final String datePanel_Title = "datePanel_Title";
	public static final String timeDatePanel_Title = "timeDatePanel_Title";
	public static final String nowButton_Label = "nowButton_Label";
	public static final String todayButton_Label = "todayButton_Label";
	public static final String okButton_Label = "okButton_Label";
	public static final String cancelButton_Label = "cancelButton_Label";
	public static final String hours_Label = "hours_Label";
	public static final String minutes_Label = "minutes_Label";
	public static final String seconds_Label = "seconds_Label";
	public static final String timeDelimiter = "timeDelimiter";
	public static final String DATE_FORMAT_CHARS = "DATE_FORMAT_CHARS";

	/**
	 * Key/value pairs. The panel titles keep spaces on both sides because DateChooser draws them
	 * as TitledBorder text over an etched line, and the spaces keep a gap between the text and the
	 * line.
	 */
	private static final Object[][] contents = new String[][] {
		{window_Title, "Select a date"}, {window_TitleTimeOnly, "Enter time"}, {timePanel_Title, " Time "},
			{datePanel_Title, " Date "}, {timeDatePanel_Title, " Selected time/date "}, {nowButton_Label, "Now"},
			{todayButton_Label, "Today"}, {okButton_Label, "OK"}, {cancelButton_Label, "Cancel"},
			{hours_Label, "hours"}, {minutes_Label, "minutes"}, {seconds_Label, "seconds"}, {timeDelimiter, ":"},
			{DATE_FORMAT_CHARS, "YMDhms"},};

	@Override
	public Object[][] getContents()
	{
		return contents;
	}
}
