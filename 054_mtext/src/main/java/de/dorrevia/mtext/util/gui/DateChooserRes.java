/*
 * Supplies the English texts of a date chooser as a ListResourceBundle. Each public constant is a
 * lookup key whose value equals its own name, and getContents hands the key-to-text table to the
 * bundle machinery.
 */
package de.dorrevia.mtext.util.gui;

import java.util.ListResourceBundle;

/**
 * Localization strings for the date chooser.
 *
 */
public class DateChooserRes extends ListResourceBundle {
  public final static String window_Title = "window_Title";
  public final static String timePanel_Title = "timePanel_Title";
  public final static String datePanel_Title = "datePanel_Title";
  public final static String timeDatePanel_Title = "timeDatePanel_Title";

  public final static String nowButton_Label = "nowButton_Label";
  public final static String okButton_Label = "okButton_Label";
  public final static String cancelButton_Label = "cancelButton_Label";

  public final static String hours_Label = "hours_Label";
  public final static String minutes_Label = "minutes_Label";
  public final static String seconds_Label = "seconds_Label";

  public final static String timeDelimiter = "timeDelimiter";
  
  /**
   * Each row is a key followed by its text; the three panel titles keep a space on each side.
   */
  private static final Object[][] contents = new String[][] {
    {window_Title, "Select a date"},
    {timePanel_Title, " Time "},
    {datePanel_Title, " Date "},
    {timeDatePanel_Title, " Selected time/date "},

    {nowButton_Label, "Now"},
    {okButton_Label, "OK"},
    {cancelButton_Label, "Cancel"},
    {hours_Label, "hours"},
    {minutes_Label, "minutes"},
    {seconds_Label, "seconds"},
    {timeDelimiter, ":"}
  };

  /**
   * Returns the shared array itself, so callers must not change its rows.
   */
  public Object[][] getContents() {
    return contents;
  }

}
