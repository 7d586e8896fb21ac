/*
 * Binds Swing controls (toolbar buttons, toggle buttons, menu items and plain components) to
 * Action objects, and keeps each control's visibility, enabled state, label, mnemonic, tooltip and
 * icon in step with the action through property change listeners. Each listener is attached either
 * straight to the action or through a SwingListenerCollector. A listener resolves every property
 * from a pair of keys: a generic key and the same key suffixed with the ActionDependentComponents
 * name. The class also offers skin-aware resource lookup, clamping of window and toolbar positions
 * onto a screen, spinner value helpers, and point-to-pixel sizing at the screen DPI. All shared
 * state is static: the skin prefix read at class load, the cached toolbar button size and the font
 * render context.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.dialog.EnhancedSpinnerNumberModel;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.IImageResource;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class SwingUtil {
    
    /**
     * Uses an identity transform with antialiasing and fractional metrics, so string bounds come
     * out in font points, independent of any device; pointToPixel turns them into pixels
     * afterwards.
     */
    private static final FontRenderContext FRC = new FontRenderContext(
            new AffineTransform(), true, true);
    
    public static final String ACTION_PROPERTY_VISIBLE = "visible";

    public static final String ACTION_PROPERTY_SELECTED = "selected";

    public static final String ACTION_PROPERTY_ENABLED = "enabled";
    
    public static final int VK_CONTEXT_MENU = 0x20D;
    
    /**
     * Fixed once at class load. A headless environment has no screen to ask, so 96 is used; every
     * pointToPixel result depends on this value.
     */
    public static final int DPI = GraphicsEnvironment.isHeadless() ? 96 
            : Toolkit.getDefaultToolkit().getScreenResolution();
    
    static final String ACTION_PROPERTY_OPTION_NAME = "optionSelected";

    /**
     * Prefix inserted in front of resource file names by getResourceUrl; it is either empty or the
     * system property value followed by an underscore, and only the static block sets it.
     */
    private static String SKIN;

    public enum ControlType {
        LABEL, EDIT, SPINNER, COMBO
    }

    static {
        // For example, a property value of "dark" gives SKIN "dark_", so "resource/open.gif" is
        // first looked up as "resource/dark_open.gif".
        final String skin = System.getProperty("dorrevia.env.skin", "");
        if (skin.length() > 0) {
            SKIN = skin + '_';
        }
        else {
            SKIN = "";
        }
    }

    /**
     * Turns a resource path into a URL, or returns null when nothing is found, so that
     * getResourceUrl can apply its skin fallback against any lookup base.
     */
    public interface ResourceAccessor {
        URL resolveResourceUrl(String resource);
    }

    private static final ResourceAccessor DEFAULT_RESOURCE_ACCESSOR = new ResourceAccessor() {

        @Override
        public URL resolveResourceUrl(String resource) {
            // Class.getResource resolves a relative path against the package of SwingEditor and a
            // path with a leading slash against the classpath root.
            return SwingEditor.class.getResource(resource);
        }

    };
    
    private SwingUtil() {
        
    }
    
    /**
     * Computed by the first call to getDimToolbutton and then reused for every toolbar button;
     * later changes to the toolbar row height do not alter it.
     */
    private static Dimension DIM_TOOLBUTTON = null;

    /**
     * The side of the square is the larger of 26 and the UI's default toolbar row height. A row
     * height of 30 gives 30x30; a row height of 22 gives 26x26.
     */
    public static Dimension getDimToolbutton() {
        if (DIM_TOOLBUTTON == null) {
            int size = 26;
            final int toolbarSize = UI.getInstance().getDefaultToolbarRowHeight();
            if (size < toolbarSize) {
                size = toolbarSize;
            }
            final Dimension result = new Dimension(size, size);
            DIM_TOOLBUTTON = result;
            return result;
        }
        else {
            return DIM_TOOLBUTTON;
        }
    }

    /**
     * The button is not focusable, so clicking it does not take keyboard focus away from the
     * component that holds it.
     */
    static JButton setupToolbutton(final SwingListenerCollector collector, 
            final Action action) {
        final JButton button = new JButton();
        button.setFocusable(false);
        button.setRequestFocusEnabled(false);
        setupToolbarButton(collector, button, action);
        return button;
    }

    /**
     * Minimum, maximum and preferred size are all set to the same square, so no layout can stretch
     * the button. After the action is bound, text and mnemonic are removed so that only the icon
     * shows.
     */
    private static void setupToolbarButton(final SwingListenerCollector collector, 
            final AbstractButton button, final Action action) {
        final Dimension dim = getDimToolbutton();

        button.setMaximumSize(dim);
        button.setMinimumSize(dim);
        button.setPreferredSize(dim);
        button.setRequestFocusEnabled(false);

        if (action != null) {
            // setAction copies the action's name, mnemonic, icon and enabled state into the
            // button, which is why text and mnemonic are cleared afterwards.
            button.setAction(action);
        }

        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setMnemonic(0);
        button.setText("");
        // With this client property AbstractButton no longer takes its text from the action, so
        // the text stays empty even when the action's NAME changes later.
        button.putClientProperty("hideActionText", Boolean.TRUE);
        button.setVerticalAlignment(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.TOP);

        // Without an action, nothing else would set the enabled state, so the button is enabled
        // explicitly.
        if (action == null) {
            button.setEnabled(true);
        }

        // When action is null this call does nothing, so a button without an action gets no
        // listener.
        setupActionPropertyListener(collector, button, ActionDependentComponents.TOOLBUTTONS, action);
    }

    static JToggleButton setupToolTogglebutton(final SwingListenerCollector collector,
            final Action action) {
        // After the action has run, the selection is set back to the action's "selected" value, so
        // the action decides the final state rather than the click. If the action holds no such
        // value, the state toggled by the click stays.
        final JToggleButton button = new JToggleButton() {

            @Override
            protected void fireActionPerformed(final ActionEvent event) {
                super.fireActionPerformed(event);
                if (action != null) {
                    final Boolean selected = (Boolean) 
                        action.getValue(ACTION_PROPERTY_SELECTED);
                    if (selected != null) {
                        setSelected(selected);
                    }
                }
            }

        };
        button.setFocusable(false);
        button.setRequestFocusEnabled(false);
        setupToolbarButton(collector, button, action);

        // The initial state, together with a listener on "selected", keeps the button in step when
        // the action's selection is changed from elsewhere, for example by a menu item bound to
        // the same action.
        if (action != null) {
            // set the initial selection state of the button
            final Boolean selected = (Boolean) action.getValue(ACTION_PROPERTY_SELECTED);
            if (selected != null) {
                button.setSelected(selected);
            }
    
            // set listener for selection state
            if (collector != null) {
                // With a collector the listener is handed to setupPropertyChangeListener. Without
                // one it is added to the action directly, and nothing in this file removes it.
                collector.setupPropertyChangeListener(action, new PropertyChangeListener() {
    
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        if (ACTION_PROPERTY_SELECTED.equals(evt.getPropertyName())) {
                            final Boolean val = (Boolean) evt.getNewValue();
                            if (val != null) {
                                button.setSelected(val);
                            }
                        }
                    }
    
                });
            }
            else {
                action.addPropertyChangeListener(new PropertyChangeListener() {
    
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        if (ACTION_PROPERTY_SELECTED.equals(evt.getPropertyName())) {
                            final Boolean val = (Boolean) evt.getNewValue();
                            if (val != null) {
                                button.setSelected(val);
                            }
                        }
                    }
    
                });
            }
        }

        return button;
    }
    
    /**
     * Creates a plain JMenuItem and configures it through the overload below.
     */
    public static JMenuItem setupMenuItem(final SwingListenerCollector collector, 
            final Action action, final ActionDependentComponents component) {
        final JMenuItem mi = new JMenuItem();
        setupMenuItem(mi, collector, action, component);
        return mi;
    }

    /**
     * Requires a non-null action, because getActionBooleanValue and isEnabled dereference it. The
     * tooltip copied by setAction is cleared. The item is visible unless the action's "visible"
     * value is Boolean false, and it is enabled only when it is both visible and enabled in the
     * action.
     */
    public static void setupMenuItem(final JMenuItem mi, 
            final SwingListenerCollector collector, 
            final Action action, 
            final ActionDependentComponents component) {
        mi.setAction(action);
        mi.setToolTipText(null);

        final boolean actionBooleanValue = getActionBooleanValue(action, ACTION_PROPERTY_VISIBLE, true);
        mi.setVisible(actionBooleanValue);
        mi.setEnabled(actionBooleanValue && action.isEnabled());

        setupActionPropertyListener(collector, mi, component, action);
    }
    
    public static JMenuItem setupToggleMenuItem(final SwingListenerCollector collector, 
            final Action action, 
            final ActionDependentComponents component) {
        // The JCheckBoxMenuItem constructor already applies the action; the explicit calls that
        // follow set the tooltip, selection, visibility and enabled state. Later "selected"
        // changes are picked up by MenuItemPropertyChangeListener.propertyChange.
        final JMenuItem result = new JCheckBoxMenuItem(action);
        result.setAction(action);
        result.setToolTipText(null);
        result.setSelected(getActionBooleanValue(action, ACTION_PROPERTY_SELECTED, false));
        
        final boolean actionBooleanValue = getActionBooleanValue(action, ACTION_PROPERTY_VISIBLE, true);
        result.setVisible(actionBooleanValue);
        result.setEnabled(actionBooleanValue && action.isEnabled());

        setupActionPropertyListener(collector, result, component, action);
        return result;
    }

    /**
     * Three overloads exist, and the compiler chooses one by the static type of the component. A
     * JMenuItem variable goes to the menu item overload; setupToolbarButton passes an
     * AbstractButton and therefore reaches this one.
     */
    static void setupActionPropertyListener(final SwingListenerCollector collector, 
            final AbstractButton component, 
            final ActionDependentComponents componentType, 
            final Action action) {
        if (action != null) {
            // Only visibility is applied here; the enabled state already comes from setAction on
            // the button.
            component.setVisible(getActionBooleanValue(action, ACTION_PROPERTY_VISIBLE, true));
            if (collector == null) {
                action.addPropertyChangeListener(new ButtonPropertyChangeListener(componentType, 
                        action, component));
            }
            else {
                collector.setupPropertyChangeListener(action, new ButtonPropertyChangeListener(
                        componentType, action, component));
            }
        }
    }
    
    static void setupActionPropertyListener(final SwingListenerCollector collector, 
            final JMenuItem component, 
            final ActionDependentComponents componentType, 
            final Action action) {
        if (action != null) {
            final boolean actionBooleanValue = getActionBooleanValue(action, 
                    ACTION_PROPERTY_VISIBLE, true);
            component.setVisible(actionBooleanValue);
            // Follows the listener's rule that a hidden component is also disabled.
            component.setEnabled(actionBooleanValue && action.isEnabled());
            if (collector == null) {
                action.addPropertyChangeListener(new MenuItemPropertyChangeListener(
                        componentType, action, component));
            }
            else {
                collector.setupPropertyChangeListener(action, new MenuItemPropertyChangeListener(
                        componentType, action, component));
            }
        }
    }
    
    /**
     * For a generic component only visibility is set at first. The listener then maps NAME to the
     * tooltip and also follows the enabled and visible properties.
     */
    static void setupActionPropertyListener(final SwingListenerCollector collector, 
            final JComponent component, 
            final ActionDependentComponents componentType, 
            final Action action) {
        if (action != null) {
            component.setVisible(getActionBooleanValue(action, ACTION_PROPERTY_VISIBLE, true));
            if (collector == null) {
                action.addPropertyChangeListener(new ComponentPropertyChangeListener(componentType, 
                        action, component));
            }
            else {
                collector.setupPropertyChangeListener(action, new ComponentPropertyChangeListener(
                        componentType, action, component));
            }
        }
    }

    /**
     * With a skin prefix, the skinned name is tried first by inserting the prefix after the last
     * slash. With SKIN "x_", "resource/a.gif" becomes "resource/x_a.gif" and "a.gif" becomes
     * "x_a.gif". If that is not found, the plain path is tried. The result is null when neither
     * path resolves. path must not be null.
     */
    public static URL getResourceUrl(final String path, final ResourceAccessor accessor) {
        if (SKIN.length() > 0) {
            String skinnedPath;
            final int idx = path.lastIndexOf('/');
            if (idx > -1) {
                skinnedPath = path.substring(0, idx + 1) + SKIN + path.substring(idx + 1);
            }
            else {
                skinnedPath = SKIN + path;
            }
            final URL result = accessor.resolveResourceUrl(skinnedPath);
            if (result != null) {
                return result;
            }
        }
        return accessor.resolveResourceUrl(path);
    }

	public static ImageIcon getIcon(final String path) {
        final URL url = getResourceUrl(path, DEFAULT_RESOURCE_ACCESSOR);
        // Returns null when the resource is missing, instead of building an ImageIcon from a
        // missing URL.
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Loads resource/appicon.gif. If a client is given and its document type filter is not
     * CLASSIC, it loads resource/appicon_tonic.gif instead. A null client gives the plain icon.
     * The skinned variant is preferred in both cases.
     */
    public static ImageIcon getApplicationIcon(final MTextClient mtext) {
        String appIcon = "appicon";
        if (mtext != null && mtext.getDocumentTypeFilter() != DocumentType.CLASSIC) {
            appIcon += "_tonic";
        }
        return getIcon("resource/" + appIcon + ".gif");
    }
    
    /**
     * Returns defaultResult when the key is missing or holds anything other than a Boolean; for
     * example, the String "true" yields the default.
     */
    static boolean getActionBooleanValue(final Action action, final String key, 
            final boolean defaultResult) {
        final Object value = action.getValue(key);
        return value instanceof Boolean ? (Boolean) value : defaultResult;
    }

    /**
     * A configured coordinate of -1 keeps the current one. The screen that contains the point is
     * searched; if several contain it, the last match wins. If none does, the default is the
     * maximum window bounds. The point is then moved so the frame lies inside that screen.
     * Example: a screen at (1920,0) of size 1920x1080, a configured point (3700,50) and a 400x300
     * frame. The right edge is 3840, and 3700+400 exceeds it, so x becomes 3440 while y stays 50.
     */
    static Point adjustScreenLocation(final Component frame, final java.awt.Point currentLocation, 
            final Point configuredLocation) {
        int x = currentLocation.x;
        int y = currentLocation.y;

        if (configuredLocation.getX() != -1) {
            x = configuredLocation.getX();
        }
        if (configuredLocation.getY() != -1) {
            y = configuredLocation.getY();
        }

        // 1. find the screen on which the window will be displayed
        final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice[] screens = ge.getScreenDevices();

        // default are the maximum window bounds
        Rectangle screenBounds = ge.getMaximumWindowBounds();
        for (int i = 0; i < screens.length; i++) {
            final Rectangle r = screens[i].getDefaultConfiguration().getBounds();
            if (x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height) {
                screenBounds = r;

                // width/height hold the right/bottom edge of the screen
                // for the lower/right check below
                screenBounds.width = r.x + r.width;
                screenBounds.height = r.y + r.height;
            }
        }

        // ensure that the left/upper position is greater equal the screen
        if (screenBounds.x > x) {
            x = screenBounds.x;
        }
        if (screenBounds.y > y) {
            y = screenBounds.y;
        }

        // ensure, that the whole toplevel frame is on the screen
        if (x + frame.getWidth() > screenBounds.width) {
            // The right and bottom clamps run after the left and top clamps, so they take
            // precedence when the frame is larger than the screen.
            x = screenBounds.width - frame.getWidth();
        }
        if (y + frame.getHeight() > screenBounds.height) {
            y = screenBounds.height - frame.getHeight();
        }

        return new Point(x, y);
    }

    /**
     * A null location centers the window on the screen. Otherwise the configured point is clamped
     * against the frame's current size, so the size should be set before this is called.
     */
    static void setInitialFrameLocation(final Window frame, Point location) {
        if (location != null) {
            location = adjustScreenLocation(frame, frame.getLocation(), location);
            frame.setLocation(location.getX(), location.getY());
        }
        else {
            frame.setLocationRelativeTo(null);
        }
    }

    /**
     * Calls setMinimumSize by reflection and ignores any failure. It also adds a resize listener
     * that enlarges the window back to the minimums; a minimum of 0 or less leaves that dimension
     * free. Example: minimums 400x0 and a resize to 300x200 give 400x200. Every call adds one more
     * listener.
     */
    public static void setMinimumSize(final Window window, final int minWidth, final int minHeight) {
        if (window != null) {
            Class c = window.getClass();
            try {
                Method m = c.getMethod("setMinimumSize", Dimension.class);
                m.invoke(window, new Dimension(minWidth, minHeight));
            }
            catch (NoSuchMethodException | IllegalAccessException e1) {
            }
            catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            catch (InvocationTargetException e1) {
            }
            window.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(ComponentEvent e) {
                    Dimension dim = window.getSize();
                    int newWidth, newHeight;
                    newWidth = dim.width; newHeight = dim.height;
                    if (minWidth > 0) {
                        newWidth = Math.max(minWidth, dim.width);
                    }
                    if (minHeight > 0) {
                        newHeight = Math.max(minHeight, dim.height);
                    }
                    // setSize is called on every resize event, even when neither dimension
                    // changed.
                    window.setSize(newWidth, newHeight);
                }
                
            });
        }
    }

    /**
     * Acts only when the floating state differs from the requested one. BasicToolBarUI's protected
     * createDragWindow is invoked by reflection so that the floating window exists before
     * setFloatingLocation and setFloating are used. Any failure is ignored and leaves the toolbar
     * unchanged, including a UI that is not a BasicToolBarUI, which causes a ClassCastException.
     */
    static void setToolbarLocation(JToolBar toolbar, ToolbarLocation location) {
        try {
            final BasicToolBarUI toolbarUI = (BasicToolBarUI) toolbar.getUI();
            if (toolbarUI.isFloating() != location.isFloating()) {
                // create the drag window
                Class cl = BasicToolBarUI.class;
                Method m = cl.getDeclaredMethod("createDragWindow", 
                        new Class[] { JToolBar.class });
                m.setAccessible(true);
                m.invoke(toolbarUI, toolbar);

                Point floatingLocation = location.getFloatingLocation();
                if (floatingLocation != null) {
                    // (0,0) stands for the current location, so a -1 coordinate in the stored
                    // floating point becomes 0 before clamping.
                    floatingLocation = adjustScreenLocation(toolbar, new java.awt.Point(0, 0), 
                            floatingLocation);
                    toolbarUI.setFloatingLocation(floatingLocation.getX(), floatingLocation.getY());
                }
                
                Point dockedLocation = location.getDockedLocation();
                // Stays null when no docked point is stored, and setFloating then receives null.
                java.awt.Point dockedLocationAwt = null;
                if (dockedLocation != null) {
                    dockedLocationAwt = new java.awt.Point(dockedLocation.getX(), 
                            dockedLocation.getY());
                }
                
                toolbarUI.setFloating(location.isFloating(), dockedLocationAwt);
            }
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
            // ignore
        }
    }

    /**
     * A floating toolbar reports the location of its window. The docked location, and the floating
     * one when there is no window, are taken from defaultValue, so a null defaultValue gives null
     * points. A UI that is not a BasicToolBarUI falls into the catch and returns defaultValue.
     */
    static ToolbarLocation getToolbarLocation(JToolBar toolbar, ToolbarLocation defaultValue) {
        try {
            final BasicToolBarUI toolbarUI = (BasicToolBarUI) toolbar.getUI();
            if (toolbarUI == null) {
                // no UI installed yet
                return defaultValue;
            }
            final boolean floating = toolbarUI.isFloating();
            
            Point floatingLocation = defaultValue == null ? null : defaultValue.getFloatingLocation();
            Point dockedLocation = defaultValue == null ? null : defaultValue.getDockedLocation();
            if (floating) {
                Window window = SwingUtilities.getWindowAncestor(toolbar);
                if (window != null) {
                    final java.awt.Point windowLocation = window.getLocation();
                    floatingLocation = new Point(windowLocation.x, windowLocation.y);
                }
                // the docked location is not read from the toolbar, the default is kept
            }
            return new ToolbarLocation(floatingLocation, dockedLocation, floating);
        }
        catch (RuntimeException e) {
            // ignore
            return defaultValue;
        }
    }
    
    /**
     * Returns null for a null or empty array. A later component replaces the current result only
     * when it is strictly wider, so ties keep the earlier one, and if all widths are 0 the first
     * component is returned.
     */
    public static Component widestComponent(final Component[] components) {
        
        double max = 0d;
        if (components == null || components.length == 0) {
            return null;
        }
        else {
            Component result = components[0];
            for (int i = 0; i < components.length; i++) {
                final double current = components[i].getPreferredSize().getWidth();
                if (max < current) {
                    max = current;
                    result = components[i];
                }
            }
            return result;
        }
        
    }
    
    /**
     * Values are stored as UnitValue in the INTERNAL unit. A null value still puts defaultValue
     * (or 0) into the model but marks the spinner indeterminate, so getSpinnerValue returns null
     * for it.
     */
    public static void setSpinnerUnitValue(final EnhancedJSpinner spinner, final Integer value,
            final Integer defaultValue) {

        final SpinnerModel model = spinner.getModel();
        if (value != null) {
            model.setValue(new UnitValue(value, UnitValue.INTERNAL));
            spinner.setIndeterminate(false);
        }
        else {
            final int val = defaultValue == null ? 0 : defaultValue;
            model.setValue(new UnitValue(val, UnitValue.INTERNAL));
            spinner.setIndeterminate(true);
        }
    }
    
    /**
     * Same as the UnitValue variant, but stores plain Integer objects in the model.
     */
    public static void setSpinnerValue(final EnhancedJSpinner spinner, final Integer value, 
            final Integer defaultValue) {
        final SpinnerModel model = spinner.getModel();
        if (value != null) {
            model.setValue(value);
            spinner.setIndeterminate(false);
        }
        else {
            final Integer val = defaultValue == null ? Integer.valueOf(0) : defaultValue;
            model.setValue(val);
            spinner.setIndeterminate(true);
        }
    }
    
    /**
     * Ignores a null spinner and turns a null value into 0 in the INTERNAL unit. Unlike the
     * Integer overloads, it does not change the indeterminate flag.
     */
    public static void setSpinnerUnitValue(final EnhancedJSpinner spinner, UnitValue value) {
        if (spinner == null) {
            return;
        }
        if (value == null) {
            value = new UnitValue(0d, UnitValue.INTERNAL);
        }
        final SpinnerModel model = spinner.getModel();
        model.setValue(value);
    }

    /**
     * Returns null for an indeterminate spinner, whatever the model holds. A Number is truncated
     * by intValue, so 2.7 gives 2. Any other value must be a UnitValue; it is converted to
     * INTERNAL units and truncated toward zero by the cast. A value of any other type throws
     * ClassCastException.
     */
    public static Integer getSpinnerValue(final EnhancedJSpinner spinner) {
        if (spinner.isIndeterminate()) {
            return null;
        }
        final SpinnerModel model = spinner.getModel();
        final Object value = model.getValue();
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        else {
            final UnitValue unitValue = (UnitValue) model.getValue();
            return (int) unitValue.getValue(UnitValue.INTERNAL);
        }
    }

    /**
     * Replaces the model with an EnhancedSpinnerNumberModel (step 1.0) only when the factory's
     * default formatter is a NumberFormatter, and that formatter's Format must be a NumberFormat.
     * The factory is installed on the editor's text field in every case, which requires a
     * JSpinner.DefaultEditor.
     */
    public static void setupNumberSpinner(final EnhancedJSpinner spinner, final double initialValue, 
            final int minimum, final int maximum, final DefaultFormatterFactory factory) {

        final JFormattedTextField.AbstractFormatter defaultFormatter = factory.getDefaultFormatter();
        if (defaultFormatter instanceof NumberFormatter) {
            final NumberFormatter formatter = (NumberFormatter) defaultFormatter;
            final Format format = formatter.getFormat();
            final EnhancedSpinnerNumberModel model = new EnhancedSpinnerNumberModel(
                    (NumberFormat) format, initialValue, minimum, maximum, 1.0d);
            spinner.setModel(model);
        }

        final JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
        editor.getTextField().setFormatterFactory(factory);
        editor.getTextField().setEditable(true);
    }
    
    /**
     * Walks the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map and all of its parents. In each map
     * whose own keys contain key, the binding is moved to replace, or only removed when replace is
     * null. The WHEN_FOCUSED and WHEN_IN_FOCUSED_WINDOW maps are not touched.
     */
    public static void replaceShortcutKey(final KeyStroke key, final KeyStroke replace, 
            final JComponent component) {
        for (InputMap map = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 
                map != null; map = map.getParent()) {
            final KeyStroke[] keyArray = map.keys();
            if (keyArray != null) {
                final List<KeyStroke> keys = Arrays.asList(keyArray);
                if (keys.contains(key)) {
                    final Object value = map.get(key);
                    map.remove(key);
                    if (replace != null) {
                        map.put(replace, value);
                    }
                }
            }
        }
    }

    /**
     * Tests whether the component or one of its children is the focus owner.
     */
    protected static boolean isFocusOwnerInHierarchy(Component c) {
        // Checks the component itself first and then descends depth first, returning on the first
        // focus owner it finds.
        if (c.isFocusOwner()) {
            return true;
        }
        if (c instanceof Container) {
            Container container = (Container) c;
            for (int i = 0; i < container.getComponentCount(); i++) {
                if (isFocusOwnerInHierarchy(container.getComponent(i))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Picks the largest font among the requested control types and converts its size to pixels.
     * For example, 12 pt at 96 DPI gives ceil(12/72*96) = 16. If no types are given or no font is
     * found, the result is 0.
     */
    public static int getMinimalPanelHeight(final ControlType... controls) {
        Font font = null;
        if (controls != null) {
            for (final ControlType control : controls) {
                final Font controlFont = getControlFont(control);
                if (controlFont != null) {
                    if (font == null || font.getSize() < controlFont.getSize()) {
                        font = controlFont;
                    }
                }
            }
        }
        if (font != null) {
            return pointToPixel(font.getSize2D());
        }
        else {
            return 0;
        }
    }
    
    /**
     * Always rounds up; for example, 10 pt at 96 DPI is 13.33, which gives 14.
     */
    public static int pointToPixel(final double points) {
        return (int) Math.ceil((points / 72d) * DPI);
    }

    /**
     * "Panel.font" is the fallback for any enum constant not listed in the switch. UIManager
     * returns null when the look and feel defines no font for the key. A null control throws
     * NullPointerException.
     */
    public static Font getControlFont(final ControlType control) {
        String resourceName = "Panel.font";
        switch (control) {
            case LABEL: resourceName = "Label.font"; break;
            case EDIT: resourceName = "TextField.font"; break;
            case SPINNER: resourceName = "FormattedTextField.font"; break;
            case COMBO: resourceName = "ComboBox.font"; break;
        }
        return UIManager.getFont(resourceName);
    }

    public static int getDigitWidth(final ControlType... controls) {
        int maxWidth = 0;
        if (controls != null) {
            for (final ControlType control : controls) {
                final Font controlFont = getControlFont(control);
                if (controlFont != null) {
                    // The right edge of "0" is measured in points and rounded up, then converted
                    // by pointToPixel, which rounds up a second time.
                    final Rectangle2D bounds = controlFont.getStringBounds("0", FRC);
                    final int width = pointToPixel(Math.ceil(bounds.getMaxX()));
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }
            }
        }
        return maxWidth;
    }

    public static int getLineHeight(final Font font) {
        if (font == null) {
            return 0;
        }
        else {
            // The height of the logical bounds of "Hg" is converted from points to pixels.
            final Rectangle2D bounds = font.getStringBounds("Hg", FRC);
            return pointToPixel(bounds.getHeight());
        }
    }

    public static int getStringWidth(final String text, final Font font) {
        // Returns 0 when either argument is null; an empty string measures 0 wide and also gives
        // 0.
        if (font == null || text == null) {
            return 0;
        }
        else {
            final Rectangle2D bounds = font.getStringBounds(text, FRC);
            return pointToPixel(bounds.getWidth());
        }
    }

    /**
     * Returns null for null input. Style 0 is Font.PLAIN, and the bold and italic bits are ORed on
     * top. The point size is truncated, so 10.5 becomes 10.
     */
    public static Font dialogFontToAwtFont(final DialogFont font) {
        if (font == null) {
            return null;
        }
        int style = 0;
        if (font.isBold()) {
            style |= Font.BOLD;
        }
        if (font.isItalic()) {
            style |= Font.ITALIC;
        }
        return new Font(font.getFontFamily(), style, (int) font.getPointSize());
    }
    
    /**
     * Only ever grows the preferred size, dimension by dimension. For example, a preferred size of
     * 200x100 and a needed size of 250x80 give 250x100. The minimum size is then set to the
     * preferred size.
     */
    public static void updatePanelSize(final JPanel panel) {
        final Dimension d = computeNeededSize(panel);
        final Dimension preferredSize = panel.getPreferredSize();
        if (preferredSize == null) {
            panel.setPreferredSize(d);
        }
        else {
            if (d.width > preferredSize.width || d.height > preferredSize.height) {
                panel.setPreferredSize(new Dimension(
                        Math.max(d.width, preferredSize.width), 
                        Math.max(d.height, preferredSize.height)));
            }
        }
        panel.setMinimumSize(panel.getPreferredSize());
    }
    
    /**
     * Uses the current bounds of the children, so the panel must already be laid out or its
     * children placed by hand. Only the right and bottom insets are added, because child
     * coordinates already include the left and top insets. Example: children reaching (180,90)
     * with right and bottom insets of 2 give 187x95.
     */
    private static Dimension computeNeededSize(final JPanel panel) {
        final Border border = panel.getBorder();
        Insets insets = null;
        if (border != null) {
            insets = border.getBorderInsets(panel);
        }

        int height = 0;
        int width = 0;
        for (int i = 0; i < panel.getComponentCount(); i++) {
            final Component component = panel.getComponent(i);
            final int bottom = component.getY() + component.getHeight();
            if (bottom > height) {
                height = bottom;
            }
            final int right = component.getX() + component.getWidth();
            if (right > width) {
                width = right;
            }
        }

        if (insets != null) {
            height += insets.bottom;
            width += insets.right;
        }

        // add small bottom/right border too
        width += 5;
        height += 3;
        return new Dimension(width, height);
    }
    
    /**
     * Shows the action label as the tooltip and follows enabled and visible; description, mnemonic
     * and icon are ignored.
     */
    private static class ComponentPropertyChangeListener extends AbstractPropertyChangeListener {

        private final JComponent mComponent;

        ComponentPropertyChangeListener(final ActionDependentComponents componentType, 
                final Action action, final JComponent component) {
            super(componentType, action);
            mComponent = component;
        }

        @Override
        void setDescription(final String description) {
            // nothing to do
        }

        @Override
        void setEnabled(final boolean value) {
            mComponent.setEnabled(value);
        }

        @Override
        void setLabel(final String label) {
            mComponent.setToolTipText(label);
        }

        @Override
        void setMnemonic(final Integer value) {
            // nothing to do
        }

        @Override
        void setVisible(final boolean value) {
            mComponent.setVisible(value);
        }

        @Override
        void setIcon(Icon icon) {
            // nothing to do
        }
        
    }

    /**
     * Shows the description as the tooltip, sets the icon and follows enabled and visible. Label
     * and mnemonic are ignored, which matches the hidden action text of toolbar buttons.
     */
    private static class ButtonPropertyChangeListener extends AbstractPropertyChangeListener {

        private final AbstractButton mButton;

        ButtonPropertyChangeListener(final ActionDependentComponents componentType,
                final Action action, final AbstractButton button) {
            super(componentType, action);
            mButton = button;
        }

        @Override
        void setLabel(final String label) {
            // nothing to do
        }

        @Override
        void setVisible(final boolean value) {
            mButton.setVisible(value);
        }

        @Override
        void setMnemonic(final Integer value) {
            // nothing to do
        }

        @Override
        void setDescription(final String description) {
            mButton.setToolTipText(description);
        }

        @Override
        void setEnabled(final boolean value) {
            mButton.setEnabled(value);
        }

        @Override
        void setIcon(Icon icon) {
            mButton.setIcon(icon);
        }
        
    }

    /**
     * Sets the label as text, plus the mnemonic, icon, enabled state and visibility. The
     * description is ignored, and check box items also follow "selected".
     */
    private static class MenuItemPropertyChangeListener extends AbstractPropertyChangeListener {

        private final JMenuItem mMenuItem;

        MenuItemPropertyChangeListener(final ActionDependentComponents componentType, 
                final Action action, final JMenuItem menuItem) {
            super(componentType, action);
            mMenuItem = menuItem;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The base class does not handle "selected", so check box selection is applied here
            // after the common handling.
            super.propertyChange(evt);
            
            if (mMenuItem instanceof JCheckBoxMenuItem) {
                if (ACTION_PROPERTY_SELECTED.equals(evt.getPropertyName())) {
                    final Boolean val = (Boolean) evt.getNewValue();
                    if (val != null) {
                        mMenuItem.setSelected(val);
                    }
                }
            }
        }

        @Override
        void setLabel(final String label) {
            mMenuItem.setText(label);
        }

        @Override
        void setDescription(final String description) {
            // nothing to do
        }

        /**
         * Besides showing or hiding the item, this keeps the surrounding menu tidy. The item must
         * already be in a container, because its parent is dereferenced.
         */
        @Override
        void setVisible(final boolean value) {
            mMenuItem.setVisible(value);

            final Container parent = mMenuItem.getParent();
            Component invoker = null;
            if (parent instanceof JPopupMenu) {
                invoker = ((JPopupMenu) parent).getInvoker();
            }
            // When the item is shown, the entry that opens its popup is shown again; a SwingMenu
            // entry gets its own CUA visibility instead of true. Outside a popup, the parent
            // container is shown. Then every separator that is followed, at some point, by a
            // visible item is shown.
            if (value) {
                if (parent instanceof JPopupMenu) {
                    if (invoker instanceof JMenuItem) {
                        if (invoker instanceof SwingMenu) {
                            final boolean cuaVisible = ((SwingMenu) invoker).getCUAVisible();
                            invoker.setVisible(cuaVisible);
                        }
                        else {
                            invoker.setVisible(true);
                        }
                    }
                }
                else {
                    parent.setVisible(true);
                }
                // show separators that are followed by a visible item
                JSeparator prevSeparator = null;
                final int count = parent.getComponentCount();
                for (int i = 0; i <  count; i++) {
                    final Component c = parent.getComponent(i);
                    if (c instanceof JSeparator) {
                        prevSeparator = (JSeparator) c;
                    }
                    else if (c.isVisible() && prevSeparator != null) {
                        prevSeparator.setVisible(true);
                    }
                }
            }
            else {
                // When the item is hidden, a separator that directly follows another separator
                // hides the earlier one and shows itself, and a trailing separator is hidden.
                // Example: [A hidden, s1, B visible, s2, s3, C hidden] hides s2 and s3, while the
                // leading s1 is left as it is.
                int count = parent.getComponentCount();
                boolean visible = false;
                // hide consecutive and trailing separators
                JSeparator prevSeparator = null;
                for (int i = 0; i < count; i++) {
                    final Component c = parent.getComponent(i);
                    if (c instanceof JSeparator) {
                        if (prevSeparator != null) {
                            prevSeparator.setVisible(false);
                            c.setVisible(true);
                        }
                        prevSeparator = (JSeparator) c;
                    }
                    else if (c.isVisible()) {
                        visible = true;
                        prevSeparator = null;
                    }
                }
                if (prevSeparator != null) {
                    prevSeparator.setVisible(false);
                }
                // When no visible non-separator remains, the popup's invoker is hidden, or the
                // parent itself when the parent is not a popup.
                if (!visible) {
                    if (parent instanceof JPopupMenu) {
                        if (invoker instanceof JMenuItem) {
                            invoker.setVisible(visible);
                        }
                    }
                    else {
                        parent.setVisible(visible);
                    }
                }
            }
        }

        @Override
        void setMnemonic(final Integer value) {
            // value is never null here, because setComponentMnemonic only calls this with a
            // non-null result.
            mMenuItem.setMnemonic(value);
        }

        @Override
        void setEnabled(final boolean value) {
            mMenuItem.setEnabled(value);
        }

        @Override
        void setIcon(Icon icon) {
            mMenuItem.setIcon(icon);
        }
        
    }

    /**
     * Each property has a generic key and an exact key, which is the generic key followed by the
     * component type's name. For label, mnemonic, description and icon, a non-null exact value
     * wins over the generic one. For visible and enabled, an exact false forces false; otherwise
     * the generic value decides, and true is the default.
     */
    abstract static class AbstractPropertyChangeListener implements PropertyChangeListener {

        private final ActionDependentComponents mComponentType;
        
        private final Action mAction;

        AbstractPropertyChangeListener(final ActionDependentComponents componentType, 
                final Action action) {
            mComponentType = componentType;
            mAction = action;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // The event carries the changed key of a pair; its partner is read from the action.
            // Names that match no pair fall through and change nothing.
            final String name = evt.getPropertyName();

            final String visibleProperty = ACTION_PROPERTY_VISIBLE;
            final String visibleExactProperty = visibleProperty + mComponentType.getName();
            final String enabledProperty = ACTION_PROPERTY_ENABLED;
            final String enabledExactProperty = enabledProperty + mComponentType.getName();
            Boolean actionVisible = null;
            Boolean exactVisible = null;
            boolean found = false;
            if (visibleProperty.equals(name)) {
                actionVisible = (Boolean) evt.getNewValue();
                exactVisible = (Boolean) mAction.getValue(visibleExactProperty);
                found = true;
            }
            else if (visibleExactProperty.equals(name)) {
                actionVisible = (Boolean) mAction.getValue(visibleProperty);
                exactVisible = (Boolean) evt.getNewValue();
                found = true;
            }
            if (found) {
                // After the visibility is recomputed, a visible component gets its enabled state
                // recomputed from both keys, and a hidden one is always disabled.
                if (setComponentVisible(exactVisible, actionVisible)) {
                    setComponentEnabled(
                            (Boolean) mAction.getValue(enabledExactProperty),
                            (Boolean) mAction.getValue(enabledProperty));
                }
                else {
                    setEnabled(false);
                }
                return;
            }
            if (enabledProperty.equals(name)) {
                setComponentEnabled((Boolean) mAction.getValue(enabledExactProperty), 
                        (Boolean) evt.getNewValue());
                return;
            }
            if (enabledExactProperty.equals(name)) {
                setComponentEnabled((Boolean) evt.getNewValue(), 
                        (Boolean) mAction.getValue(enabledProperty));
                return;
            }

            final String property = Action.NAME;
            final String exactProperty = property + mComponentType.getName();
            if (property.equals(name)) {
                setComponentLabel((String) mAction.getValue(exactProperty), 
                        (String) evt.getNewValue());
                return;
            }
            else if (exactProperty.equals(name)) {
                setComponentLabel((String) evt.getNewValue(),
                        (String) mAction.getValue(property));
                return;
            }

            final String mnemonicProperty = Action.MNEMONIC_KEY;
            final String exactMnemonicProperty = mnemonicProperty + mComponentType.getName();
            if (mnemonicProperty.equals(name)) {
                setComponentMnemonic((Integer) mAction.getValue(exactMnemonicProperty),
                        (Integer) evt.getNewValue());
                return;
            }
            else if (exactMnemonicProperty.equals(name)) {
                setComponentMnemonic((Integer) evt.getNewValue(),
                        (Integer) mAction.getValue(mnemonicProperty));
                return;
            }
            
            final String descriptionProperty = Action.SHORT_DESCRIPTION;
            final String exactDescriptionProperty = descriptionProperty + mComponentType.getName();
            if (descriptionProperty.equals(name)) {
                setComponentDescription(
                        (String) mAction.getValue(exactDescriptionProperty),
                        (String) evt.getNewValue());
                return;
            }
            else if (exactDescriptionProperty.equals(name)) {
                setComponentDescription((String) evt.getNewValue(), 
                        (String) mAction.getValue(descriptionProperty));
                return;
            }

            final String iconProperty = Action.SMALL_ICON;
            final String exactIconProperty = iconProperty + mComponentType.getName();
            if (iconProperty.equals(name)) {
                // Icon values are untyped and may be an IImageResource, an Icon or something else;
                // setComponentIcon sorts them out.
                setComponentIcon(mAction.getValue(exactIconProperty), evt.getNewValue());
                return;
            }
            else if (exactIconProperty.equals(name)) {
                setComponentIcon(evt.getNewValue(), mAction.getValue(iconProperty));
                return;
            }

        }

        abstract void setEnabled(final boolean value);

        /**
         * The component-specific label wins when it is non-null. If both are null nothing is
         * called, so the component keeps its previous label.
         */
        private void setComponentLabel(final String componentLabel, final String actionLabel) {
            String label = null;
            if (componentLabel == null) {
                label = actionLabel;
            }
            else {
                label = componentLabel;
            }
            if (label != null) {
                setLabel(label);
            }
        }

        /**
         * Applies the same precedence as labels; when both values are null, the current
         * description is left as it is.
         */
        private void setComponentDescription(final String componentDescription, 
                final String actionDescription) {
            String description = null;
            if (componentDescription == null) {
                description = actionDescription;
            }
            else {
                description = componentDescription;
            }
            if (description != null) {
                setDescription(description);
            }
        }

        abstract void setLabel(final String label);

        /**
         * An IImageResource is read fully into memory and decoded into an ImageIcon. An Icon is
         * used as is. Anything else is treated as a resource path via toString and looked up with
         * the skin prefix. A path that is not found, or a read failure logged through Debug at
         * level 2, leaves the current icon unchanged.
         */
        void setComponentIcon(final Object componentIcon, 
                final Object actionIcon) {
            Object icon = null;
            if (componentIcon == null) {
                icon = actionIcon;
            }
            else {
                icon = componentIcon;
            }
            if (icon != null) {
                if (icon instanceof IImageResource) {
                    final ByteArrayInputOutputStream bios = new ByteArrayInputOutputStream();
                    try {
                        final InputStream stream = ((IImageResource) icon).getStream();
                        bios.readFrom(stream);
                        icon = new ImageIcon(bios.toByteArray());
                        setIcon((Icon) icon);
                    }
                    catch (IOException e) {
                        Debug.message(e.getLocalizedMessage(), 2);
                    }
                    finally {
                        try {
                            bios.close();
                        }
                        catch (IOException e) {
                            Debug.message(e.getLocalizedMessage(), 2);
                        }
                    }
                }
                else if (icon instanceof Icon) {
                    setIcon((Icon) icon);
                }
                else {
                    final URL url = getResourceUrl(icon.toString(), DEFAULT_RESOURCE_ACCESSOR);
                    if (url != null) {
                        setIcon(new ImageIcon(url));
                    }
                }
            }
        }

        abstract void setIcon(final Icon icon);

        /**
         * Applies the same precedence: the component-specific value wins, and nothing is set when
         * both are null.
         */
        private void setComponentMnemonic(final Integer componentLabel, final Integer actionLabel) {
            Integer label = null;
            if (componentLabel == null) {
                label = actionLabel;
            }
            else {
                label = componentLabel;
            }
            if (label != null) {
                setMnemonic(label);
            }
        }

        abstract void setMnemonic(final Integer value);

        /**
         * An exact value of false gives false. An exact value that is null or true gives the
         * generic value, or true when that is null. The result is returned so the caller can
         * decide whether to apply the enabled state.
         */
        private boolean setComponentVisible(final Boolean componentVisible, 
                final Boolean actionVisible) {
            boolean visible = false;
            if (componentVisible == null || componentVisible.booleanValue()) {
                if (actionVisible != null) {
                    visible = actionVisible.booleanValue();
                }
                else {
                    visible = true;
                }
            }
            setVisible(visible);
            return visible;
        }

        /**
         * Uses the same rule as setComponentVisible: an exact false disables; otherwise the
         * generic value decides, and true is the default.
         */
        private void setComponentEnabled(final Boolean componentEnabled, 
                final Boolean actionEnabled) {
            boolean enabled = false;
            if (componentEnabled == null || componentEnabled.booleanValue()) {
                if (actionEnabled != null) {
                    enabled = actionEnabled.booleanValue();
                }
                else {
                    enabled = true;
                }
            }
            setEnabled(enabled);
        }

        abstract void setVisible(final boolean value);

        abstract void setDescription(final String description);

    }

}
