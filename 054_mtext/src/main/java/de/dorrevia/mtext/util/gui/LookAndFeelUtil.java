/*
 * Installs a Swing look and feel and optional dialog-font overrides, driven by system properties.
 * setLookAndFeel installs the given class, or the platform look and feel when the class is null,
 * but only if swing.defaultlaf is unset. It then turns on look-and-feel window decoration unless
 * swing.lafWindowDecorations says otherwise and the installed look and feel supports it. Finally,
 * if a dialog font name or size property is set, it rewrites the font entry for every key in
 * fontConfigKeys. The decoration switches affect only windows created afterwards, so this must be
 * called before any frame or dialog is built.
 */
package de.dorrevia.mtext.util.gui;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

public class LookAndFeelUtil {

  private static final String PROPERTY_DEFAULT_LAF = "swing.defaultlaf";

  public static void setLookAndFeel(String value) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
      UnsupportedLookAndFeelException {
    // When swing.defaultlaf is set, the value argument is ignored and UIManager's own choice
    // stands.
    String defaultLAF = System.getProperty(PROPERTY_DEFAULT_LAF);
    if (defaultLAF == null) {
      if (value == null) {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } else {
        UIManager.setLookAndFeel(value);
      }
    }

    // A missing property counts as true; any value other than "true", ignoring case, turns
    // decoration off.
    String decorated = System.getProperty("swing.lafWindowDecorations", "true");
    if (Boolean.valueOf(decorated).booleanValue()) {
      LookAndFeel laf = UIManager.getLookAndFeel();
      if (laf.getSupportsWindowDecorations()) {
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
      }
    }

    String fontName = System.getProperty("swing.dialogFont.name", null);
    String fontSize = System.getProperty("swing.dialogFont.size", null);
    if (fontName != null || fontSize != null) {
      // -1 means each key keeps its own size. An unparsable size also stays -1 after the message,
      // so only the name is applied.
      int fs = -1;
      if (fontSize != null) {
        try {
          fs = Integer.parseInt(fontSize);
        } catch (NumberFormatException e) {
          System.err.println("Illegal value of the system property swing.dialogFont.size. (" + fontSize + 
          		"). " + "Must be a whole positive number.");
        }
      }
      initUserDefaults(fontName, fs);
    }
  }

  /** Configuration keys used to change the font */  
  private static final String[] fontConfigKeys = { "Button.font", "CheckBox.font", "CheckBoxMenuItem.font", 
      "ColorChooser.font", "ComboBox.font", "EditorPane.font", "FormattedTextField.font", "Label.font", 
      "List.font", "Menu.font", "MenuBar.font", "MenuItem.font", "MenuItem.acceleratorFont", "OptionPane.font", 
      "OptionPane.messageFont", "OptionPane.buttonFont", "Panel.font", "PasswordField.font", "PopupMenu.font", 
      "ProgressBar.font", "RadioButton.font", "RadioButtonMenuItem.font", "ScrollPane.font", "Table.font", 
      "TableHeader.font", "TabbedPane.font", "TextArea.font", "TextField.font", "TextPane.font", "TitledBorder.font", 
      "ToggleButton.font", "ToolBar.font", "ToolTip.font", "Tree.font", "Viewport.font" }; 

  /** 
   * Create the UIDefaults with the font set by the user. For each font configuration setting used in the current 
   * look and feel the font is replaced by the font found with the current default font, if changed.  
   **/
  private static void initUserDefaults(String fontName, int fontSize) {
    // Entries go into the current look and feel's defaults table, so installing another look and
    // feel later discards them.
    UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
    // Shared fallback font, Dialog plain 12 unless overridden; it is stored unchanged for keys
    // that have no font in the look and feel.
    FontUIResource normalFont = new FontUIResource(fontName == null ? "Dialog" : fontName, Font.PLAIN,
        fontSize <= 0 ? 12 : fontSize);
    
    for (String key: fontConfigKeys) {
      setFont(lookAndFeelDefaults, key, fontName, fontSize, normalFont);
    }
  }

  /**
   * The name and size parameters are local copies, so filling them from one key's font does not
   * carry over to the next key. Returns the value previously stored under the key.
   */
  private static Object setFont(UIDefaults lookAndFeelDefaults, String key, String fontName, int fontSize, FontUIResource normalFont) {
    Font font = normalFont;
    Font original = lookAndFeelDefaults.getFont(key); 
    if (original != null) {
      if (fontName == null) {
        fontName = original.getFamily(); 
      }
      if (fontSize <= 0) {
        fontSize = original.getSize(); 
      }      
      // A new font is built only when it would differ from the fallback. Example: with no name and
      // size 14, a Label.font of Tahoma bold 11 becomes Tahoma bold 14, keeping its family and
      // style.
      if (!fontName.equals(font.getFamily()) || fontSize != font.getSize() || original.getStyle() != Font.PLAIN){
        font = new FontUIResource(new Font(fontName, original.getStyle(), fontSize)); 
      }
    }
    return lookAndFeelDefaults.put(key, font);
  }
}
