/*
 * Holds the persisted settings of the variable dialog under the substorage name "variabledialog".
 * The package-private constructor registers every option by key, with a description and a default
 * value, through the AbstractEditorOptions add methods. Each getter and setter then reads or
 * writes one entry by its key constant. createCopy goes through a private copy constructor that
 * hands the source to the superclass and does not register the options again.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * Options for the variable dialog
 */
public class VariableDialogOptions extends AbstractEditorOptions
{
  /* substorage name in the storage tree */ 
  public static final String SUBSTORAGE_NAME = "variabledialog";
  
  /* option names */
  public static final String OPTION_SHOW_CHK_ALL_VARIABLES = "ShowChkAllVariables";
  public static final String OPTION_CHK_ALL_VARIABLES_STATE = "ChkAllVariablesState";
  public static final String OPTION_LAST_SELECTED_TAB_INDEX = "LastSelectedTabIndex";
  public static final String OPTION_LAST_SELECTED_FOLDER = "LastSelectedFolder";
  public static final String OPTION_SHOW_VARIABLES = "ShowVariables";
  public static final String OPTION_SHOW_DATAMODELS = "ShowDatamodels";
  public static final String OPTION_WINDOW_SIZE = "WindowSize";
  
  /**
   * Defaults: the check box is shown and checked, the tab index is 0, the folder is null, the
   * variables tab is shown, data models are "true", and the window size is null.
   */
  VariableDialogOptions()
  {
    addBooleanOption(OPTION_SHOW_CHK_ALL_VARIABLES, "(Boolean) Show all variables check box", true, false);
    addBooleanOption(OPTION_CHK_ALL_VARIABLES_STATE, "(Boolean) State of the check box Show all variables", true);
    addIntegerOption(OPTION_LAST_SELECTED_TAB_INDEX, "(Integer) Last selected tab index", 0);
    addStringOption(OPTION_LAST_SELECTED_FOLDER, "(String) Last selected data providers parent", null);
    addBooleanOption(OPTION_SHOW_VARIABLES, "(Boolean) Show or hide the variables tab of the dialog. Note that the dialog will be empty if both ShowVariables and ShowDataModels is false.", true, false);
    // This option is a String, not a boolean, so it can hold either "true", "false" or a list of
    // root node names separated by commas.
    addStringOption(OPTION_SHOW_DATAMODELS, "(String) Show or hide the data models tab of the dialog. The value is true to show all, false to hide the tab completely or a comma-delimited list of root nodes to show - metadata, users, roles, currentuser, data, localdata", "true", false);
    addWindowSizeOption(OPTION_WINDOW_SIZE, "(WindowSize) Initial size of the dialog", null);
  }
  
  /**
   * The copy relies on the superclass copying the options already registered on copyFrom, which is
   * why the add calls are not repeated here.
   */
  private VariableDialogOptions(VariableDialogOptions copyFrom)
  {
    super(copyFrom);
  }

  public VariableDialogOptions createCopy()
  {
    return new VariableDialogOptions(this);
  }

  public boolean isShowChkAllVariables()
  {
     return getBooleanOption(OPTION_SHOW_CHK_ALL_VARIABLES);
  }

  public void setShowChkAllVariables(boolean value)
  {
    setBooleanOption(OPTION_SHOW_CHK_ALL_VARIABLES, value);
  }

  public boolean isChkAllVariablesState()
  {
     return getBooleanOption(OPTION_CHK_ALL_VARIABLES_STATE);
  }

  public void setChkAllVariablesState(boolean value)
  {
    setBooleanOption(OPTION_CHK_ALL_VARIABLES_STATE, value);
  }
  
  public int getLastSelectedTabIndex()
  {
    return getIntegerOption(OPTION_LAST_SELECTED_TAB_INDEX);
  }
  
  public void setLastSelectedTabIndex(int value)
  {
    setIntegerOption(OPTION_LAST_SELECTED_TAB_INDEX, value);
  }
  
  public String getLastSelectedFolder()
  {
    return getStringOption(OPTION_LAST_SELECTED_FOLDER);
  }

  public void setLastSelectedFolder(String value)
  {
    setStringOption(OPTION_LAST_SELECTED_FOLDER, value);
  }
  
  public boolean isShowVariables()
  {
    return getBooleanOption(OPTION_SHOW_VARIABLES);
  }
  
  public void setShowVariables(boolean value)
  {
    setBooleanOption(OPTION_SHOW_VARIABLES, value);
  }

  /**
   * Returns the raw string, so callers must tell "true" and "false" apart from a list of root
   * names on their own.
   */
  public String getShowDatamodels()
  {
    return getStringOption(OPTION_SHOW_DATAMODELS);
  }
  
  public void setShowDatamodels(String value)
  {
    setStringOption(OPTION_SHOW_DATAMODELS, value);
  }

  /**
   * The size is returned as the editor's own device Point type, not an AWT class, and with the
   * default it is null until a size is stored.
   */
  public Point getWindowSize()
  {
    return getWindowSizeOption(OPTION_WINDOW_SIZE);
  }

  public void setWindowSize(Point value)
  {
    setWindowSizeOption(OPTION_WINDOW_SIZE, value);
  }
}
