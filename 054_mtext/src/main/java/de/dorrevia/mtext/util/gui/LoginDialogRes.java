/*
 * English defaults for the login dialog as a ListResourceBundle. LoginDialog reads the labels and
 * icon directly, and it reads the action entries through SwingUtil.setupAction.
 */
package de.dorrevia.mtext.util.gui;

import java.util.ListResourceBundle;

public class LoginDialogRes
    extends ListResourceBundle {

  /**
   * Prefix joined to the icon file name in the table.
   */
  public static final String packagePath = "resources/";

  public static final String windowMain_Icon = "windowMain_Icon";
  public static final String actionOkButton_Name = "actionOkButton";
  public static final String actionCancelButton_Name = "actionCancelButton";
  public static final String labelUsername_Text = "labelUsername_Text";
  public static final String labelPassword_Text = "labelPassword_Text";
  
  /**
   * Each action entry is keyed by the action prefix plus _Icon, _Label or _ShortDescription; both
   * buttons have an empty icon value.
   */
  private static final Object[][] contents = new String[][] {
     {windowMain_Icon, packagePath + "mtexticon.gif"},
     {"actionOkButton_Icon", ""},
     {"actionOkButton_Label", "OK"},
     {"actionOkButton_ShortDescription", "Login"},
     {"actionCancelButton_Icon", ""},
     {"actionCancelButton_Label", "Cancel"},
     {"actionCancelButton_ShortDescription", "Cancel and exit"},
     {labelUsername_Text, "Username"},
     {labelPassword_Text, "Password"}
  };
  
  public Object[][] getContents() {
    return contents;
  }

}
