package de.dorrevia.mtext.util.gui;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

/**
 * Utility for allover configurable Look And Feel.
 * 
 *
 */
public class LookAndFeelUtil {

	/**
	 * Call to the standard method UIManager.setLookAndFeel(lookAndFeel) if property "swing.defaultlaf" is not set.
	 * 
	 * Java's standard "swing.defaultlaf" mechanism will call the UIManager.setLookAndFeel(lookAndFeel) method automatically.
	 * Just do not set the parameter "lookAndFeel" in such a situation.
	 * 
	 * If you like your own Look and Feel chosen by default set the parameter "lookAndFeel" to eg UIManager.getSystemLookAndFeelClassName().
	 * 
	 * A value of "null" sets the system's Look and Feel (=windows or metal look on Windows OS).
	 * 
	 * Window decorations and dialog fonts are configured in any case.
	 * 
	 * @param lookAndFeel
	 * 
	 * @throws InstantiationException - Das LookAndFeel-Objekt konnte nicht erzeugt werden
	 * @throws ClassNotFoundException - Die übergebene LookAndFeel-Klasse wurde nicht gefunden
	 * @throws IllegalAccessException - Setzen des LookAndFeels ist nicht erlaubt (Sicherheitsproblem)
	 * @throws UnsupportedLookAndFeelException - Das geforderte LookAndFeel ist auf dieser Plattform nicht installiert,<br>
	 *          daher kann es nicht übernommen werden
	 */
	public static void setLookAndFeel(String lookAndFeel)
	    throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
		
		// If swing.defaultlaf is set, the look and feel is not set here.
		String defaultLAF = System.getProperty(PROPERTY_DEFAULT_LAF);

		if (defaultLAF == null) {
			if (lookAndFeel == null) {
				// null selects the platform's system look and feel.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel(lookAndFeel);
			}
		}
		
		 // Set Defaults

		 String decorated = System.getProperty("swing.lafWindowDecorations", "true");

		 // Decorations default to on; only "true", in any case, enables them. They apply only if
		 // the current look and feel supports them.
		 if (Boolean.valueOf(decorated)) {
		 LookAndFeel laf = UIManager.getLookAndFeel();

		 if (laf.getSupportsWindowDecorations()) {
		 JFrame.setDefaultLookAndFeelDecorated(true);
		 JDialog.setDefaultLookAndFeelDecorated(true);
		 }
		 }

		// set special font

		String fontName = System.getProperty("swing.dialogFont.name", null);
		String fontSize = System.getProperty("swing.dialogFont.size", null);

		// Fonts change only when a name or size property is present.
		if (fontName == null && fontSize == null) {
			// no font re-setting requested
			return;
		}

		// -1 means no size, so each key keeps its own size. A value that fails to parse, or is
		// zero or negative, is treated the same way.
		int fs = -1;
		if (fontSize != null) {
			try {
				fs = Integer.parseInt(fontSize);
			} catch (NumberFormatException ex) {
				System.err.println("Illegal value of the system property swing.dialogFont.size. (" + fontSize + "). Must be a whole positive number.");
				// ignore as we want to use the system default
			}
		}

		initUserDefaults(fontName, fs);
	}

	private static final String PROPERTY_DEFAULT_LAF = "swing.defaultlaf";

	/**
	 * Only these UIDefaults keys get the dialog font; all other keys stay unchanged.
	 */
	private static final String[] fontConfigKeys = new String[] { "Button.font", "CheckBox.font", "CheckBoxMenuItem.font",
			"ColorChooser.font", "ComboBox.font", "EditorPane.font", "FormattedTextField.font", "Label.font", "List.font",
			"Menu.font", "MenuBar.font", "MenuItem.font", "MenuItem.acceleratorFont", "OptionPane.font", "OptionPane.messageFont",
			"OptionPane.buttonFont", "Panel.font", "PasswordField.font", "PopupMenu.font", "ProgressBar.font", "RadioButton.font",
			"RadioButtonMenuItem.font", "ScrollPane.font", "Table.font", "TableHeader.font", "TabbedPane.font", "TextArea.font",
			"TextField.font", "TextPane.font", "TitledBorder.font", "ToggleButton.font", "ToolBar.font", "ToolTip.font",
			"Tree.font", "Viewport.font" };

	private static void initUserDefaults(String fontName, int fontSize) {
		UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
		// Fallback for keys without a font of their own: Dialog, plain, size 12 unless a positive
		// size is given.
		FontUIResource normalFont = new FontUIResource(fontName == null ? "Dialog" : fontName, Font.PLAIN, fontSize <= 0 ? 12 : fontSize);
		for (String key : fontConfigKeys) {
			setFont(lookAndFeelDefaults, key, fontName, fontSize, normalFont);
		}
	}

	private static Object setFont(UIDefaults lookAndFeelDefaults, String key, String fontName, int fontSize, FontUIResource normalFont) {
		// fontName and fontSize are per-call copies, so filling them from one key's font does not
		// affect the next key.
		Font font = normalFont;
		Font original = lookAndFeelDefaults.getFont(key);
		if (original != null) {
			if (fontName == null) {
				fontName = original.getFamily();
			}
			if (fontSize <= 0) {
				fontSize = original.getSize();
			}
			// A new font is built when family or size differ, or to keep a non-plain style of the
			// original. A plain original that matches the fallback reuses the shared instance.
			if (!fontName.equals(font.getFamily()) || fontSize != font.getSize() || original.getStyle() != 0) {
				font = new FontUIResource(new Font(fontName, original.getStyle(), fontSize));
			}
		}
		// Returns the value previously stored under key.
		return lookAndFeelDefaults.put(key, font);
	}
}
