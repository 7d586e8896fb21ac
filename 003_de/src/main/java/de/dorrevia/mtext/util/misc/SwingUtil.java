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

    public final static String MNEMONIC_INDEX_ACTION_PROPERTY =
            "mnemonicKeyIndex";

    public final static String LABEL_SUFIX = "_Label";                          //NOI18N
    public final static String SHORTDESCRIPTION_SUFIX = "_ShortDescription";    //NOI18N
    public final static String ICON_SUFIX = "_Icon";                            //NOI18N
    public final static String ICON_SUFIX_SELECTED = "_SelectedIcon";           //NOI18N

    private SwingUtil()
    {}

    /**
     * Sets the position of the given component relative to another component or
     * to the screen center.
     * @param control The component to set the location on.
     * @param positionWithin The other component to position the control. If <code>null</code>
     * the object is placed at the center of the screen. If <code>positionWithin</code> is a
     * window the other component will be placed at that window.
     */
    public static void setLocationRelativeTo(Component control,
            Component positionWithin)
    {
        Container root = null;
        if (positionWithin != null)
        {
            // root becomes the nearest enclosing Window, or positionWithin itself when it is a
            // Window. It stays null for a component that is in no window.
            if (!(positionWithin instanceof Window))
            {
                Container parent = positionWithin.getParent();
                while (parent != null)
                {
                    if (parent instanceof Window)
                    {
                        root = parent;
                        break;
                    }
                    parent = parent.getParent();
                }
            }
            else
            {
                root = (Container)positionWithin;
            }
        }
        // Centers on the screen when there is no invoker, or when the invoker or its window is not
        // showing. No clamping is done here, so a control larger than the screen gets negative
        // coordinates.
        if (positionWithin == null
                || !positionWithin.isShowing()
                || root == null
                || !root.isShowing())
        {
            // Set placement to the middle of the screen
            Dimension paneSize = control.getSize();
            Dimension screenSize =
                    control.getToolkit().getScreenSize();

            control.setLocation(
                    (screenSize.width - paneSize.width) / 2,
                    (screenSize.height - paneSize.height) / 2);
        }
        else if (positionWithin != null)
        {
            Dimension invokerSize = positionWithin.getSize();
            Point invokerScreenLocation = new Point(0, 0);

            // Adds up parent-relative locations up to and including the window, whose own location
            // is on the screen. The sum is the invoker's screen position.
            for (Component tc = positionWithin;
                    tc != null;
                    tc = tc.getParent())
            {
                Point tcl = tc.getLocation();
                invokerScreenLocation.x += tcl.x;
                invokerScreenLocation.y += tcl.y;
                if (tc == root)
                    break;
            }

            Rectangle windowBounds = control.getBounds();

            // Centers the control over the invoker, and >> 1 halves, rounding negatives down. An
            // invoker at (100, 100) sized 400x300 with a 200x100 control gives (200, 200).
            int dx = invokerScreenLocation.x
                    + ((invokerSize.width - windowBounds.width) >> 1);
            int dy = invokerScreenLocation.y
                    + ((invokerSize.height - windowBounds.height) >> 1);

            // Ensure that frame is completely on the screen if possible
            Dimension ss = control.getToolkit().getScreenSize();

            // When the bottom overflows, the control is pinned to the screen bottom and moved
            // beside the invoker. It goes to the right of the invoker when the invoker starts in
            // the left half of the screen, otherwise to its left.
            if (dy + windowBounds.height > ss.height)
            {
                // does not fit below the invoker
                dy = ss.height - windowBounds.height;

                // Try whether fits left or right of invoker
                dx = invokerScreenLocation.x < (ss.width >> 1)
                        ? invokerScreenLocation.x + invokerSize.width
                        : invokerScreenLocation.x - windowBounds.width;
            }

            if (dx + windowBounds.width > ss.width)
            {
                // still does not fit, move left side to screen edge
                dx = ss.width - windowBounds.width;
            }

            // These run last, so the top-left corner stays on screen even when the control is
            // larger than the screen.
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;

            control.setLocation(dx, dy);
        }
    }

    /**
     * Prepare an abstract action with most important display properties
     * by using an defaults resource file.
     * @param action The action to setup.
     * @param referenceClass The reference class to load the icons relative to.
     * @param resources The defaults resource bundle.
     * @param prefix The id prefix of the defaults in the resource bundle. 
     */
    public static void setupAction(AbstractAction action,
            Class referenceClass, ResourceBundle resources, String prefix)
    {
        // The label and short description keys must exist, or getString throws
        // MissingResourceException. Missing icons only yield null values.
        setupActionLabel(action, resources.getString(prefix + LABEL_SUFIX));
        action.putValue(AbstractAction.SHORT_DESCRIPTION,
                resources.getString(prefix + SHORTDESCRIPTION_SUFIX));
        action.putValue(AbstractAction.SMALL_ICON,
                getIcon(referenceClass, resources, prefix + ICON_SUFIX));
        action.putValue("SmallIconSelected",
                getIcon(referenceClass, resources, prefix + ICON_SUFIX_SELECTED));
    }

    /**
     * Prepares an action with the given label string. Any mnemonic character
     * marked using '&amp;' is removed and set as mnemonic for the action.
     * @param action The action to apply the label string to.
     * @param label The label string containing any mnemonic character.
     */
    public static void setupActionLabel(Action action, String label)
    {
        // A null label leaves the action untouched.
        if (label != null)
        {
            int mnemonic = label.indexOf('&');
            // A trailing '&' has no character to mark, so the label is then used unchanged, '&'
            // included.
            if (mnemonic > -1 && mnemonic + 1 < label.length())
            {
                // parse mnemonic from label
                MnemonicsParser parser = new MnemonicsParser(label);
                char mnemonicChar = parser.getMnemonicChar();

                label = parser.getLabel();

                // set mnemonic
                action.putValue(Action.MNEMONIC_KEY, (int)mnemonicChar);
                // The index is stored only when the parser reports one.
                if (parser.getMnemonicIndex() > -1)
                    action.putValue(MNEMONIC_INDEX_ACTION_PROPERTY,
                            parser.getMnemonicIndex());
            }
            action.putValue(Action.NAME, label);
        }
    }

    /**
     * Loads an icon from the string given by the resource bundle as pointed by
     * <code>iconName</code>
     * @param referenceClass The reference class for the icon (from the same path)
     * @param res The resource bundle holding the icon path
     * @param iconName The resource key of the string with the path
     * @return The icon or <code>null</code> if icon could not be loaded.
     */
    public static ImageIcon getIcon(Class referenceClass, ResourceBundle res,
            String iconName)
    {
        String iconPath;

        try
        {
            // A missing key, an empty path or a resource that is not found all give null. A
            // relative path resolves against the package of referenceClass.
            iconPath = res.getString(iconName).trim();
        }
        catch (MissingResourceException e)
        {
            // ignore exception - no icon loaded
            return null;
        }

        if (iconPath != null && iconPath.length() > 0)
        {
            URL url = referenceClass.getResource(iconPath);
            if (url != null)
                return new ImageIcon(url);
        }
        return null;
    }

    public final static Dimension DIM_TOOLBUTTON = new Dimension(26, 26);

    public static void setupToolbutton(AbstractButton button, AbstractAction action)
    {
        // The same minimum, maximum and preferred size keeps layouts from stretching the button.
        button.setMaximumSize(DIM_TOOLBUTTON);
        button.setMinimumSize(DIM_TOOLBUTTON);
        button.setPreferredSize(DIM_TOOLBUTTON);
        // Mouse clicks do not move the focus to this button.
        button.setRequestFocusEnabled(false);
        button.setAction(action);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setMargin(new Insets(1, 1, 1, 1));
        // These run after setAction, which copies the action's name and mnemonic onto the button,
        // so they override them and only the icon shows.
        button.setMnemonic(0);
        button.setText(""); //NOI18N
        button.setRolloverEnabled(false);
        button.setVerticalAlignment(SwingConstants.TOP);
        button.setVerticalTextPosition(SwingConstants.TOP);

        button.setBorder(createNonRolloverBorder());
    }

    public static Border createNonRolloverBorder()
    {
        // Colors are read from the current look and feel at call time. Borders made earlier keep
        // their colors after a look-and-feel change.
        UIDefaults table = UIManager.getLookAndFeelDefaults();
        return new BasicBorders.ButtonBorder(
                table.getColor("Button.shadow"),
                table.getColor("Button.darkShadow"),
                table.getColor("Button.light"),
                table.getColor("Button.highlight"));
    }

    public static boolean yesNoConfirm(Frame parent, String message, String title)
    {
        int option = JOptionPane.showConfirmDialog(parent,
                message, title,
                JOptionPane.YES_NO_OPTION);
        // Closing the dialog counts as no.
        if (option == JOptionPane.YES_OPTION)
        {
            return true;
        }
        return false;
    }

    public static boolean requestFocusInWindow(Component c)
    {
        try
        {
            // Invoke requestFocusInWindow via reflection
            Method m = Component.class.getDeclaredMethod("requestFocusInWindow", new Class[]
                        {
                        });
            // true only means the call went through, and the method's own result is ignored. Any
            // exception, including one from a null component, gives false.
            m.invoke(c, null);
            return true;
        }
        catch (Exception e)
        {
            // fail
        }
        return false;
    }

    public static String wrapMessage(String message)
    {
        Font font = UIManager.getFont("Label.font");
        // Without a label font, or without a screen to measure, the message is returned unwrapped.
        if (font == null)
            return message;
        if (GraphicsEnvironment.isHeadless())
            return message;

        FontRenderContext frc = new FontRenderContext(
                new AffineTransform(), true, true);
        
        StringBuilder lines = new StringBuilder();
        StringBuilder line = new StringBuilder();

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // Available width is 60% of the screen width scaled by dpi / 72. For a 1920 pixel screen
        // at 96 dpi that is 0.6 * 1920 * 96 / 72 = 1536. The 72.0 keeps the ratio from being
        // truncated by integer division.
        double lineWidth = 0.6 * toolkit.getScreenSize().width
                * (toolkit.getScreenResolution()
                        / 72.0);

        int prevBlank = 0;
        for (int i = 0; i < message.length(); ++i)
        {
            char c = message.charAt(i);
            switch (c)
            {
                // Carriage returns are dropped, so CRLF input yields plain newlines.
                case '\r': break;
                // Explicit line breaks are kept and restart both the width measurement and the
                // blank tracking.
                case '\n':
                    lines.append(line.toString());
                    lines.append(c);
                    line.setLength(0);
                    prevBlank = 0;
                    break;
                // Width is measured only when a blank is reached, so a line is broken before the
                // word that pushed it past lineWidth. prevBlank holds the index of the last
                // separating blank, and 0 means none so far.
                case ' ':
                    Rectangle2D bounds = font.getStringBounds(
                            line.toString(), frc);
                    if (bounds.getWidth() > lineWidth)
                    {
                        // A single word wider than the limit cannot be split and goes out on its
                        // own line.
                        if (prevBlank == 0)
                        {
                            lines.append(line.toString());
                            lines.append("\n");
                            line.setLength(0);
                        }
                        else
                        {
                            lines.append(line.substring(0, prevBlank));
                            lines.append("\n");
                            // The word after the last blank starts the new line, and the blank
                            // that separated it is dropped.
                            line = new StringBuilder(line.substring(prevBlank + 1));
                        }
                    }
                    prevBlank = line.length();
                    // Blanks at the start of a line are dropped, and only blanks after text are
                    // kept.
                    if (line.length() > 0)
                        line.append(' ');
                    break;
                default:
                    line.append(c);
            }
        }
        if (line.length() > 0)
        {
            Rectangle2D bounds = font.getStringBounds(
                    line.toString(), frc);
            // The remaining text is split at most once, at its last blank.
            if (bounds.getWidth() > lineWidth && prevBlank > 0)
            {
                lines.append(line.substring(0, prevBlank));
                lines.append("\n");
                lines.append(line.substring(prevBlank + 1));
            }
            else
            {
                lines.append(line.toString());
            }
        }
        
        return lines.toString();
    }

}
