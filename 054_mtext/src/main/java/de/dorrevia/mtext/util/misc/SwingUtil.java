package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.localization.MnemonicsParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicBorders;

public class SwingUtil
{
    public static final String LABEL_SUFIX = "_Label";
    public static final String SHORTDESCRIPTION_SUFIX = "_ShortDescription";
    public static final String ICON_SUFIX = "_Icon";
    public static final String ICON_SUFIX_SELECTED = "_SelectedIcon";

    private SwingUtil()
    {
    }

    /**
     * Own implementation of setLocationRelativeTo.<p>
     *
     * @param control is the control that will be centered wrt. another control.
     * @param positionWithin is the control that defines the location where control centered param will
     * show within.
     */
    public static void setLocationRelativeTo(Component control, Component positionWithin)
    {
        Container root = null;

        // Need to find the frame.
        if (positionWithin != null) {
            if (!(positionWithin instanceof Window)) {
                for (Container parent = positionWithin.getParent(); parent != null; parent = parent.getParent())
                {
                    if (parent instanceof Window) {
                        root = parent;
                        break;
                    }
                }
            } else
                root = (Container) positionWithin;
        }

        // If the invoker is not shown on the screen, then we're just
        // going to show the rootDialog in the center of the screen.
        if (positionWithin != null && !positionWithin.isShowing() || root == null || !root.isShowing())
        {
            Dimension paneSize = control.getSize();
            Dimension screenSize = control.getToolkit().getScreenSize();

            control.setLocation((screenSize.width - paneSize.width) / 2, (screenSize.height - paneSize.height) / 2);
        } else {
            if (positionWithin != null) {
                Dimension invokerSize = positionWithin.getSize();
                Point invokerScreenLocation = new Point(0, 0);

                // Walk up the parents up to the root to find the real screen
                // location of the invoker.
                for (Component tc = positionWithin; tc != null; tc = tc.getParent()) {
                    Point tcl = tc.getLocation();

                    // Add the position within the parent container to
                    // the screen position so far.
                    invokerScreenLocation.x += tcl.x;
                    invokerScreenLocation.y += tcl.y;
                    if (tc == root) {
                        break;
                    }
                }

                // Get the bounds of the rootDialog.
                Rectangle windowBounds = control.getBounds();
                int dx = invokerScreenLocation.x + (invokerSize.width - windowBounds.width >> 1);
                int dy = invokerScreenLocation.y + (invokerSize.height - windowBounds.height >> 1);
                Dimension ss = control.getToolkit().getScreenSize();

                // Check wrt. the current screen bounds.
                if (dy + windowBounds.height > ss.height) {
                    dy = ss.height - windowBounds.height;
                    dx = invokerScreenLocation.x < ss.width >> 1 ? invokerScreenLocation.x + invokerSize.width
                            : invokerScreenLocation.x - windowBounds.width;
                }

                if (dx + windowBounds.width > ss.width) {
                    dx = ss.width - windowBounds.width;
                }

                if (dx < 0) {
                    dx = 0;
                }

                if (dy < 0) {
                    dy = 0;
                }

                control.setLocation(dx, dy);
            }
        }
    }

    /**
     * Icons that cannot be found are set to null.<p>
     *
     * @param action Action that will be set up using the following properties:
     * <ul>
     *  <li>NAME: Label and mnemonic with optional '&amp;' char.
     *  <li>SHORT_DESCRIPTION: Will be used for tooltip.
     *  <li>SMALL_ICON: Icon image
     *  <li>SMALL_ICON_SELECTED: Icon image if button is selected.
     * </ul>
     * @param referenceClass Reference for reading resources, mainly for reading the icon.
     * @param resources Resources to read label and tooltip from.
     * @param prefix Used as prefix for reading.
     */
    public static void setupAction(AbstractAction action, Class referenceClass, ResourceBundle resources, String prefix)
    {
        setupActionLabel(action, resources.getString(prefix + LABEL_SUFIX));
        action.putValue(Action.SHORT_DESCRIPTION, resources.getString(prefix + SHORTDESCRIPTION_SUFIX));
        action.putValue(Action.SMALL_ICON, getIcon(referenceClass, resources, prefix + ICON_SUFIX));
        action.putValue(Action.SMALL_ICON + "Selected", getIcon(referenceClass, resources, prefix + ICON_SUFIX_SELECTED));
    }

    public static final String MNEMONIC_INDEX_ACTION_PROPERTY = "mnemonicKeyIndex";

    /**
     * Sets the NAME property of an action and the MnemonicKey property.<p>
     *
     * The method supports a '&amp;' char as mnemonic.<p>
     *
     * @param action Action to set property to.
     * @param label Label including mnemonic as a '&amp;' char.
     *
     * @see MnemonicsParser
     */
    public static void setupActionLabel(Action action, String label)
    {
        if (label != null) {
            // Check for mnemonics.
            int mnemonic = label.indexOf('&');
            if (mnemonic > -1 && mnemonic + 1 < label.length()) {
                MnemonicsParser parser = new MnemonicsParser(label);

                char mnemonicChar = parser.getMnemonicChar();
                label = parser.getLabel();

                action.putValue(Action.MNEMONIC_KEY, (int) mnemonicChar);
                if (parser.getMnemonicIndex() > -1) {
                    action.putValue(MNEMONIC_INDEX_ACTION_PROPERTY, parser.getMnemonicIndex());
                }
            }

            action.putValue(Action.NAME, label);
        }
    }

    /**
     * Reads an icon whose path is given in the resources.
     *
     * @param referenceClass Reference for reading resources, mainly for reading the icon.
     * @param res Resources to read label and tooltip from.
     * @param iconName Name of resource to read icon from.
     * @return the icon, or null if the resource or the image is missing.
     */
    public static ImageIcon getIcon(Class referenceClass, ResourceBundle res, String iconName)
    {
        String iconPath;
        try {
            iconPath = res.getString(iconName).trim();
        }
        catch (MissingResourceException e) {
            return null;
        }

        if (iconPath != null && iconPath.length() > 0) {
            URL url = referenceClass.getResource(iconPath);
            if (url != null) {
                return new ImageIcon(url);
            }
        }
        return null;
    }


    public static final Dimension DIM_TOOLBUTTON = new Dimension(26, 26);

    public static void setupToolbutton(AbstractButton button, AbstractAction action)
    {
        button.setMaximumSize(DIM_TOOLBUTTON);
        button.setMinimumSize(DIM_TOOLBUTTON);
        button.setPreferredSize(DIM_TOOLBUTTON);
        button.setRequestFocusEnabled(false);

        button.setAction(action);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setMnemonic(0);
        button.setText("");
        button.setRolloverEnabled(false);
        button.setVerticalAlignment(SwingConstants.TOP);
        button.setVerticalTextPosition(SwingConstants.TOP);

        button.setBorder(createNonRolloverBorder());
    }

    public static Border createNonRolloverBorder()
    {
        UIDefaults table = UIManager.getLookAndFeelDefaults();
        return new BasicBorders.ButtonBorder(table.getColor("Button.shadow"), table.getColor("Button.darkShadow"),
                table.getColor("Button.light"), table.getColor("Button.highlight"));
    }

    /**
     *
     * @param parent
     * @param message
     * @param title
     * @return true, if Yes is pressed.
     */
    public static boolean yesNoConfirm(Frame parent, String message, String title)
    {
        return JOptionPane.showConfirmDialog(parent, // frame (Parent)
                message, // message
                title, // title
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Calls requestFocusInWindow on the given component via reflection.
     *
     * @param frame As for calling requestFocusInWindow of a Window.
     * @return true, if the call succeeded.
     */
    public static boolean requestFocusInWindow(Component frame)
    {
        try {
            Method m = Component.class.getDeclaredMethod("requestFocusInWindow");
            m.invoke(frame, (Object[]) null);
            return true;
        }
        catch (Exception ex) {
            // Ignored, reported by the return value.
        }
        return false;
    }


    /**
     * Doing word-wrap to keep messages with line ends within a reasonable width.
     *
     * @param message Message to wrap.
     * @return the wrapped message.
     *
     */
    public static String wrapMessage(String message)
    {
        Font font = UIManager.getFont("Label.font");
        if (font == null) {
            return message;
        }
        
        if (GraphicsEnvironment.isHeadless()) 
        	return message;
        
		FontRenderContext frc = new FontRenderContext(new AffineTransform(),
				true, true);

		StringBuilder lines = new StringBuilder();
		StringBuilder line = new StringBuilder();

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// Max. 0.6 of the screen width
		// Keep information about resolution to calculate based on font sizes.
		// Note: (mostly) string bounds are related to a 72DPI units.
		double lineWidth = 0.6 * (double) toolkit.getScreenSize().width
				* (toolkit.getScreenResolution() / 72.0);

		int prevBlank = 0; // Position of blank in line that can be used for
							// end-of-line.
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			switch (c) {
			case '\r':
				break; // Ignore, but keep line ends.
			case '\n':
				lines.append(line.toString());
				lines.append(c);
				line.setLength(0);
				prevBlank = 0;
				break;
			case ' ':
				// Finish line, if to wide now.
				Rectangle2D bounds = font.getStringBounds(line.toString(), frc);
				if (bounds.getWidth() > lineWidth) {
					if (prevBlank == 0) {
						// break word, if there is no prev. blank.
						lines.append(line.toString());
						lines.append("\n");
						line.setLength(0);
					} else {
						// Case: at least one blank exist within
						lines.append(line.substring(0, prevBlank));
						lines.append("\n");
						line = new StringBuilder(line.substring(prevBlank + 1));
					}
				}

				prevBlank = line.length();
				if (line.length() > 0)
					line.append(' ');
				break;
			default:
				line.append(c);
				break;
			}
		}

		if (line.length() > 0) {
			// Finish line, if to wide now.
			Rectangle2D bounds = font.getStringBounds(line.toString(), frc);
			if (bounds.getWidth() > lineWidth && prevBlank > 0) {
				lines.append(line.substring(0, prevBlank));
				lines.append("\n");
				lines.append(line.substring(prevBlank + 1));
			} else
				lines.append(line.toString());
		}
		return lines.toString();
	}
}
