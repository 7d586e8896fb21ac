/*
 * Wraps a Swing JDialog behind the editor's IDialog interface, either adopting a dialog passed in
 * or building a SwingUIDialog owned by the parent frame, parent dialog or application owner frame.
 * Content goes into a JLayeredPane in the content pane's centre, and sizes, captions, modality and
 * default and cancel buttons are passed through to the JDialog. pack() sizes the dialog and then
 * places it from its DialogLocation, using the usable area of the screen under the parent's middle
 * and a border correction. Keyboard shortcuts and IWindowListeners are bridged through the root
 * pane's action maps and one forwarding AWT listener. A focus tracker, added once the dialog is
 * made non-modal, remembers the last focused child so that requestFocus() can restore it instead
 * of the initial focus.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IClickableWidget;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IShortcutListener;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.IWindowInsetInfo;
import de.dorrevia.mtext.editor.device.IWindowListener;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.util.gui.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;

public class SwingDialog extends AbstractSwingWindow implements IDialog {
    /**
     * Only set when the widget's native control is a JButton, so it always matches the root pane's
     * default button.
     */
    private IClickableWidget mDefaultWidget;

    /**
     * The wrapped Swing dialog, either adopted from the constructor argument or created in
     * initializeControls.
     */
    JDialog mDialog;

    /**
     * Stays null when an existing JDialog is adopted, so getSwingComposite then falls back to the
     * content pane.
     */
    JLayeredPane mPanel;
    IControl mInitialFocus;

    /**
     * Created lazily by getActions, so getCancelClickable must cope with it being null.
     */
    SwingWindowActions mActions;

    /**
     * Only assigned when the dialog has neither a frame nor a dialog as parent.
     */
    Frame mParentFrame;
    private final DialogLocation mDialogLocation;
    private de.dorrevia.mtext.editor.device.FocusTraversalPolicy focusTraversalPolicy;
    /**
     * Created on first need by createWindowListeners together with the one AWT listener that feeds
     * it.
     */
    private ArrayList mWindowListeners;
    /**
     * Present only after setModal(false); close() unregisters it and clears it.
     */
    private WindowFocusTracker mWindowFocusTracker;

    /**
     * The configuration only reaches the dialog if the JDialog behind this wrapper is a
     * SwingUIDialog; otherwise it is dropped.
     */
    SwingDialog(IComposite parent, DialogConfiguration configuration, DialogLocation location) {
        this(null, parent, location);

        if (mDialog instanceof SwingUIDialog) {
            ((SwingUIDialog)mDialog).setUIConfiguration(configuration);
        }

    }

    SwingDialog(Object createForComponent, IComposite parent, DialogLocation location) {
        super(createForComponent, parent);

        // A null location falls back to centring on the parent.
        this.mDialogLocation = location==null ? DialogLocation.ParentCenter: location;
    }

    @Override
    protected void initializeControls(Object createForComponent) {
        // A component passed in is adopted as is, and neither the layered panel nor the
        // input-verification setting below is applied to it.
        if (createForComponent != null) {
            mDialog = (JDialog) createForComponent;
        } else {
            // The owner chain follows the parent: a frame parent owns the dialog through its
            // frame, a dialog parent through its JDialog.
            if (mParent instanceof IFrame) {
                mDialog = new SwingUIDialog(((IFrame) mParent).getFrame(), null);

            } else if (mParent instanceof SwingDialog) {
                mDialog = new SwingUIDialog(((SwingDialog) mParent).mDialog, null);

            } else {
                mParentFrame = ApplicationFrame.getOwnerFrame(null);
                mDialog = new SwingUIDialog(false, mParentFrame, null);
                // Parentless dialogs get the forwarding window listener right away, even before
                // any IWindowListener is added.
                createWindowListeners();
            }

            // Focus moving into the root pane then does not run an InputVerifier on the component
            // losing focus.
            mDialog.getRootPane().setVerifyInputWhenFocusTarget(false);

            mPanel = new JLayeredPane();
        }

        // mDialog is already set on every path here, so updateFocusPolicy applies the layout-order
        // policy to it at once.
        setFocusTraversalPolicy(FocusTraversalPolicy.LAYOUT_ORDER);

        mSwingControl = mDialog;
    }

    protected void setupFocusTracker() {
        // Guarded so repeated setModal(false) calls add only one tracker to the dialog.
        if ( mWindowFocusTracker == null) {
            mWindowFocusTracker = new WindowFocusTracker();
            mDialog.addWindowListener( mWindowFocusTracker);
        }
    }

    @Override
    protected void initialize(Component swingComponent) {
        super.initialize(swingComponent);

        // Layout, modality, fixed size and the opening listener are applied only when this wrapper
        // owns the component, not to an adopted dialog.
        if (this.mOwnComponent) {
            this.mDialog.getContentPane().setLayout(new BorderLayout());
            this.mDialog.getContentPane().add(this.mPanel, BorderLayout.CENTER);

            mDialog.setModal(true);

            mDialog.setResizable(false);

            // Moves focus to the initial component when the window opens.
            mDialog.addWindowListener(new SwingWindowListener());
        }
    }

    @Override
    Container getSwingComposite() {
        return mPanel == null ? mDialog.getContentPane(): mPanel;
    }

    @Override
    public void setCaption(String value) {
        this.mDialog.setTitle(value);
    }

    @Override
    public String getCaption() {
        return this.mDialog.getTitle();
    }

    @Override
    public void setWidth(int width) {
        // The composite's preferred size is set to the whole dialog size after resizing, so a
        // later pack keeps that size.
        super.setWidth(width);
        Dimension size = this.mDialog.getSize();
        getSwingComposite().setPreferredSize(size);
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        Dimension size = this.mDialog.getSize();
        getSwingComposite().setPreferredSize(size);
    }

    @Override
    public void setContentWidth(int width) {
        // Keeps the current preferred height and replaces only the width; the dialog size is used
        // if no preferred size is returned.
        Dimension size = getSwingComposite().getPreferredSize();
        if (size == null) {
            size = mDialog.getSize();
        }
        size = new Dimension(width, size.height);
        getSwingComposite().setPreferredSize(size);
    }

    @Override
    public void setContentHeight(int height) {
        // Uses the laid-out, preferred or dialog size as the base, so the width is kept whichever
        // of them is current.
        Dimension size = getContentSize();
        size = new Dimension(size.width, height);
        getSwingComposite().setPreferredSize(size);
    }

    /**
     * Height of the content area. As long as the panel has not been laid out,
     * the preferred size (if set) or the dialog size is used.
     *
     * @return The content height
     */
    @Override
    public int getContentHeight() {
        return getContentSize().height;
    }

    /**
     * Example: before layout the panel size is 0x0, so a preferred size of 400x300 is returned if
     * one was set, else the dialog size; a size counts as laid out only when both sides are
     * positive.
     */
    private Dimension getContentSize() {
        Dimension size = getSwingComposite().getSize();
        if (size != null && size.width > 0 && size.height > 0) return size;

        return getSwingComposite().isPreferredSizeSet() ? getSwingComposite().getPreferredSize(): mDialog.getSize();
    }

    @Override
    public int getContentWidth() {
        return getContentSize().width;
    }

    @Override
    public boolean isResizable() {
        return this.mDialog.isResizable();
    }

    @Override
    public void setResizable(boolean value) {
        this.mDialog.setResizable(value);
    }

    @Override
    public boolean isModal() {
        return this.mDialog.isModal();
    }

    @Override
    public void setModal(boolean value) {
        // Only switching to non-modal installs the focus tracker; switching back to modal leaves
        // an existing tracker in place.
        this.mDialog.setModal(value);
        if(value==false)
        {
            setupFocusTracker();
        }
    }

    @Override
    public void close() {
        // The tracker is unregistered from the KeyboardFocusManager first, because it stays
        // registered until a windowClosed event reaches it and no such event may arrive once it is
        // removed.
        if (mWindowFocusTracker != null) {
            mWindowFocusTracker.checkUnregisterListener();
            mDialog.removeWindowListener( mWindowFocusTracker);
            mWindowFocusTracker = null;
        }


        this.mDialog.setVisible(false);
        this.mDialog.dispose();

        // The wrapper's own dispose runs only once, even if close is called again.
        if (!isDisposed()) {
            dispose();
        }
    }

    @Override
    public void setInitialFocus(IControl control) {
        this.mInitialFocus = control;
    }

    @Override
    public IControl getInitialFocus() {
        return this.mInitialFocus;
    }

    private SwingWindowActions getActions() {
        if(this.mActions == null)
        {
            this.mActions = new SwingWindowActions(this.mDialog.getRootPane());
        }

        return this.mActions;
    }
    @Override
    public void setDefaultClickable(IClickableWidget widget) {
        // Only widgets whose native control is a JButton can become the root pane default button;
        // anything else is ignored and the previous default stays.
        if(widget instanceof IControl)
        {
            Object nativeControl = ((IControl)widget).getNativeControl();
            if(nativeControl instanceof JButton)
            {
                this.mDialog.getRootPane().setDefaultButton((JButton)nativeControl );
                this.mDefaultWidget= widget;
            }
        }
    }

    @Override
    public IClickableWidget getDefaultClickable() {
        return this.mDefaultWidget;
    }

    @Override
    public void setCancelClickable(IClickableWidget widget) {
        // The cancel widget is registered with the root pane actions whatever its native type.
        getActions().setCancelWidget(widget);
        if(widget instanceof IControl)
        {
            IControl control = (IControl)widget;
            Object awtControl = control.getNativeControl();
            // Clicking the cancel component then does not trigger the InputVerifier of the field
            // that currently holds focus.
            if(awtControl instanceof JComponent)
            {
                ((JComponent)awtControl).setVerifyInputWhenFocusTarget(false);
            }
        }
    }

    @Override
    public IClickableWidget getCancelClickable() {
        return this.mActions==null ? null: this.mActions.getCancelWidget();
    }

    /**
     * Positioniert den Dialog und korrigiert dabei um die Breite der Umrandung.
     * @param x Links korrekte Position
     * @param y Oben korrekte Position
     * @param hAlign -1: korrektur links, 1: korektur rechts
     * @param vAlign -1: korrektur oben, s.o.
     */
    private void setDialogLocation(int x, int y, int hAlign, int vAlign) {
        int inset = getDialogBorderWidth();
        // Math.signum turns any alignment into -1, 0 or 1. Example: a root pane at x=4 gives an
        // inset of 5, so hAlign -1 with x=200 places the dialog at 195.
        mDialog.setLocation(x + inset*(int)Math.signum(hAlign),
                            y + inset*(int)Math.signum(vAlign));
    }

    /**
     * Breite der äußeren Umrandung
     * @return pixel
     */
    private int getDialogBorderWidth() {
        // The root pane's x offset inside the dialog plus one pixel is taken as the width of the
        // outer border.
        return mDialog.getRootPane().getLocation().x + 1;
    }

    @Override
    public void pack() {
        // Packing first gives the real dialog and composite sizes that the height and position
        // calculations below read.
        this.mDialog.pack();

        // Usable area of the screen under the middle of the parent; all clamping below uses it.
        Rectangle screenBounds = getParentControlScreen();
        IWindowInsetInfo parentInsets = getParentInsetInfo();

        if (DialogLocation.ParentLeft.equals(mDialogLocation)
            || DialogLocation.ParentRight.equals(mDialogLocation)) {
                // Wenn das Fenster links oder rechts erscheinen soll,
                // wird die Höhe des Parent Elementes übernommen
                Dimension parentSize = getParentSize();
                // diff is the dialog height taken up by title bar and borders, outside the
                // composite.
                int diff = mDialog.getHeight();
                diff -= getSwingComposite().getHeight();

                int height = parentSize.height;
                if (screenBounds.height < height) {
                    // Screen kleiner
                    height = screenBounds.height;
                }
                // Example: parent 1000 high on a 900-pixel screen gives 900; with a border width
                // of 5 and diff 50 this leaves 900 - 10 - 50 = 840 for the content.
                height = height - 2*getDialogBorderWidth() - diff;

                if (isParentMaximized() && parentInsets!=null) {
                    // Insets des maximierten Parent abziehen
                    height -= parentInsets.getTop();
                    height -= parentInsets.getBottom();
                }

                // The dialog is only ever made taller here, never shorter than its packed content.
                if (height > getSwingComposite().getHeight()) {
                    setHeight(height);
                    // setHeight changes the composite's preferred size, so a second pack is needed
                    // for the dialog to take it on.
                    mDialog.pack(); // nach der Änderung neu packen
                }
        }

                // Each case works out a top-left corner and border-correction signs for
                // setDialogLocation; ParentCenter alone uses Swing's relative placement without
                // correction.
                switch (mDialogLocation) {
                    case ParentCenter:
                        if (mParentControl != null) {
                            mDialog.setLocationRelativeTo(mParentControl.getSwingComponent());
                        } else {
                            // With no parent control the dialog is centred on the screen.
                            mDialog.setLocationRelativeTo(null);
                        }
                        break;

                    case ParentLeft:
                    case ParentTopLeft: {
                        int hAlign = -1;        // in nach innen zeigende Richtung korigieren
                        int vAlign = 1;

                       // rechter rand liegt auf der Parenthöhe
                        Point parentLocation = getParentLocation();
                        int parentX = parentLocation.x;
                        // The dialog's right edge is put on the parent's left edge. Example:
                        // parent x=100 and dialog width 300 give x=-200, which is below a screen x
                        // of 0, so x becomes 0 and hAlign turns to 1, giving 5 with a border width
                        // of 5.
                        int x = parentX - mDialog.getWidth();
                        if(x < screenBounds.x)
                        {
                            // Fenster will links aus dem Bildschirm laufen:
                            // -> auf den linken Rand verschieben (obere korrektur nötig)
                            x = screenBounds.x;
                            hAlign = 1; // -> nach rechts korigieren
                        }
                        int y = parentLocation.y;
                        if(y < screenBounds.y )
                            y = screenBounds.y;
                        setDialogLocation(x,y,hAlign,vAlign);
                        }
                        break;

                    case ParentRight:
                    case ParentTopRight: {
                        int hAlign = 1;  // in nach innen zeigende Richtung korigieren
                        int vAlign = 1;

                        // linker rand liegt auf der Parenthöhe
                        Point parentLocation = getParentLocation();
                        Dimension parentSize = getParentSize();
                        int parentX = parentLocation.x;

                        // The dialog's left edge is put on the parent's right edge. Example:
                        // parent x=100, width 800 gives 900; a 300-wide dialog would end at 1200
                        // past a screen max of 1100, so x becomes 800 and the correction flips to
                        // leftwards.
                        int x = parentX + parentSize.width;
                        if((x + mDialog.getWidth()) > screenBounds.getMaxX())
                        {
                            x = (int)screenBounds.getMaxX() - mDialog.getWidth();
                            if (isParentMaximized() && parentInsets!=null) {
                                // A maximized parent's right inset is kept free as well.
                                x -= parentInsets.getRight();
                            }
                            hAlign = -1;
                        }
                        int y = parentLocation.y;
                        if (isParentMaximized() && parentInsets!=null) {
                            // A maximized parent's top inset moves the dialog below it.
                            y += parentInsets.getTop();
                        }
                        if(y<screenBounds.y)
                            y = screenBounds.y;
                        setDialogLocation(x, y, hAlign, vAlign);
                        }
                        break;

                    case ScreenTopLeft: {
                        int hAlign = 1;
                        int vAlign = 1;
                        setDialogLocation(screenBounds.x, screenBounds.y, hAlign, vAlign);
                        }
                        break;

                    case ScreenTopRight: {
                        int hAlign = -1;
                        int vAlign = 1;
                        // Right edge of the dialog on the right edge of the usable screen,
                        // corrected inwards to the left.
                        setDialogLocation(screenBounds.x + screenBounds.width - mDialog.getWidth(),
                                          screenBounds.y, hAlign, vAlign);
                        }
                        break;

                    case ScreenBottomLeft: {
                        int hAlign = 1;
                        int vAlign = -1;
                        // Bottom edge on the bottom of the usable screen, so the vertical
                        // correction is upwards.
                        setDialogLocation(screenBounds.x,
                                          screenBounds.y + screenBounds.height - mDialog.getHeight(),
                                          hAlign, vAlign);
                        }
                        break;

                    case ScreenBottomRight: {
                        int hAlign = -1;
                        int vAlign = -1;
                        setDialogLocation(screenBounds.x + screenBounds.width - mDialog.getWidth(),
                                          screenBounds.y + screenBounds.height - mDialog.getHeight(),
                                          hAlign, vAlign);
                        }
                        break;

                    case ScreenCenter: {
                        int hAlign = -1;
                        int vAlign = -1;
                        // Both corrections are -1, so the centred position is moved up and left by
                        // the border width.
                        setDialogLocation(screenBounds.x + (screenBounds.width - mDialog.getWidth()) / 2,
                                          screenBounds.y + (screenBounds.height - mDialog.getHeight()) / 2,
                                          hAlign, vAlign);
                        }
                        break;
                }

    }

    private Point getParentLocation() {
        if (mParentControl == null) {
            return new Point(0, 0);
        }

        // The native control is assumed to be an AWT Component; its location is relative to its
        // own parent.
        Component c = (Component)mParentControl.getNativeControl();
        return c.getLocation();
    }

    private IWindowInsetInfo getParentInsetInfo() {
        if (mParentControl instanceof IWindow) {
            return ((IWindow)mParentControl).getWindowInsetInfo();

        } else {
            return null;
        }
    }

    /**
     * With no parent the size is 0x0, which makes the left and right placement use the parent's
     * top-left of (0,0).
     */
    private Dimension getParentSize() {
        if (mParentControl == null) {
            return new Dimension(0, 0);
        }

        Component c = (Component)mParentControl.getNativeControl();
        return c.getSize();

    }

    private boolean isParentMaximized() {
        if (mParentControl == null) {
            return false;
        }

        Component c = (Component)mParentControl.getNativeControl();
        // Only the horizontal-maximized bit is checked, so MAXIMIZED_BOTH and MAXIMIZED_HORIZ both
        // count, while MAXIMIZED_VERT alone does not.
        if (c instanceof Frame) {
            int state = ((Frame) c).getExtendedState();
            if ((state & Frame.MAXIMIZED_HORIZ) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Nutzbarer Bereich (ohne Insets) des Bildschirms, auf dem die Mitte des Parent liegt.
     * @return Bildschirmbereich
     */
    private Rectangle getParentControlScreen()
    {
        // Example: a parent at x=1800 and 400 wide has its middle at 2000, which picks a second
        // monitor spanning 1920 to 3840.
        int parentX = getParentLocation().x
                      + getParentSize().width/2; // auf mitte des Parent gehen

        GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        // Bounds are compared inclusively, so a middle exactly on the border between two monitors
        // picks the one listed first.
        for(GraphicsDevice graphicsDevice : screenDevices)
        {
            GraphicsConfiguration cfg = graphicsDevice.getDefaultConfiguration();
            Rectangle bounds = cfg.getBounds();
            if((bounds.getMinX() <= parentX)
               && (bounds.getMaxX() >= parentX))
            {
                return subtractInsets(cfg, bounds);
            }
        }
        // If no monitor contains the middle, for example a parent moved off screen, the default
        // screen is used.
        GraphicsConfiguration defaultConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        return subtractInsets(defaultConfiguration, defaultConfiguration.getBounds());
    }

    /**
     * Subtrahiere die Insets der Menü und TaskLeisten
     */
    private Rectangle subtractInsets(GraphicsConfiguration cfg, Rectangle bounds) {
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(cfg);
        // Example: a 1920x1080 screen with a 40-pixel taskbar at the bottom gives 0,0,1920,1040.
        return new Rectangle(bounds.x + screenInsets.left, bounds.y + screenInsets.top, bounds.width - screenInsets.left - screenInsets.right, bounds.height - screenInsets.top - screenInsets.bottom);
    }

    public JDialog getDialog()
    {
        return this.mDialog;
    }

    public void addShortcut(Shortcut shortcut, IShortcutListener listener)
    {
        // The action key comes from the shortcut's text, so two shortcuts with the same text share
        // one entry and the later listener replaces the earlier one.
        String actionName = "SK" + shortcut.toString();
        ShortcutAction action = new ShortcutAction(actionName,  shortcut, listener);

        JComponent component = this.mDialog.getRootPane();
        ActionMap actionMap = component.getActionMap();
        // WHEN_IN_FOCUSED_WINDOW lets the key fire wherever focus is inside the dialog.
        InputMap inputMap = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        actionMap.put(actionName, action);
        // The false flag binds the key press, not the release.
        inputMap.put(KeyStroke.getKeyStroke(shortcut.getKeyCode(), shortcut.getModifiers(),
                                            false), actionName);
    }

    public void removeShortcut(Shortcut shortcut)
    {
        // The key is rebuilt exactly as in addShortcut so the same entries are found and removed.
        String actionName = "SK" + shortcut.toString();

        JComponent component = this.mDialog.getRootPane();
        ActionMap actionMap = component.getActionMap();
        InputMap inputMap = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        actionMap.remove(actionName);
        inputMap.remove(KeyStroke.getKeyStroke(shortcut.getKeyCode(), shortcut.getModifiers(),
                                            false));
    }

    @Override
    public void addWindowListener(IWindowListener listener) {
        // Ensures the forwarding AWT listener exists before the first listener is stored.
        createWindowListeners();
        this.mWindowListeners.add(listener);
    }

    private void createWindowListeners() {
        if (this.mWindowListeners == null) {
            this.mWindowListeners = new ArrayList();

            // One AWT listener forwards each of the seven window events to all registered
            // IWindowListeners with the matching event id.
            this.mDialog.addWindowListener(new WindowListener() {
                @Override
                public void windowActivated(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_ACTIVATED);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_CLOSED);
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_CLOSING);
                }

                @Override
                public void windowDeactivated(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_DEACTIVATED);
                }

                @Override
                public void windowDeiconified(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_DEICONIFIED);
                }

                @Override
                public void windowIconified(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_ICONIFIED);
                }

                @Override
                public void windowOpened(WindowEvent e) {
                    SwingWindow.notifyListeners(SwingDialog.this, mWindowListeners, WindowEvent.WINDOW_OPENED);
                }
            });
        }
    }

    @Override
    public void removeWindowListener(IWindowListener listener) {
        // Removing before any listener was added is a no-op.
        if (this.mWindowListeners != null) {
            this.mWindowListeners.remove(listener);
        }
    }

    @Override
    public FocusTraversalPolicy getFocusTraversalPolicy() {
        return this.focusTraversalPolicy;
    }

    @Override
    public void setFocusTraversalPolicy(FocusTraversalPolicy focusTraversalPolicy) {
        this.focusTraversalPolicy = focusTraversalPolicy;
        updateFocusPolicy();
    }

    private void updateFocusPolicy() {
        if (this.mDialog != null){
            // Only the two known policies change the dialog; any other value, including null,
            // leaves the Swing policy as it was while the field still records it.
            if (FocusTraversalPolicy.CONTAINER_ORDER.equals(focusTraversalPolicy)) {
                mDialog.setFocusTraversalPolicy(SwingTraversalPolicyFactory.getContainerOrderTraversalPolicy());
            } else if (FocusTraversalPolicy.LAYOUT_ORDER.equals(focusTraversalPolicy)) {
                mDialog.setFocusTraversalPolicy(SwingTraversalPolicyFactory.getLayoutOrderTraversalPolicy());
            }
        }
    }

    @Override
    public void requestFocus() {
        // Focus is first requested for the component itself so that the window is focused before a
        // child is chosen.
        Component c = getComponent();
        if (c != null) {
            c.requestFocus();
        }

        // Wenn Fokus zuletzt in einer Komponente war,
        // dann diese Fokusieren, andernfalls den initialen Fokus verwenden
        boolean focusInitial = true;
        if (mWindowFocusTracker != null) {
            // The tracker reports true whenever it remembers a component, even if focusing it is
            // still pending, so the initial focus is then skipped.
            focusInitial = !mWindowFocusTracker.focusLastComponent();
        }

        if (focusInitial) {
            focusInitialComponent();
        }
    }

    @Override
    public void applyDialogConfiguration() {
        if (mDialog instanceof SwingUIDialog) {
            ((SwingUIDialog)mDialog).applyDialogConfiguration();
        }
    }

    @Override
    public void applyDialogConfiguration(IControl control) {
        Object nativeControl = control.getNativeControl();
        // Applied only when the dialog is a SwingUIDialog and the control's native form is an AWT
        // Component; otherwise nothing happens.
        if ((mDialog instanceof SwingUIDialog) && (nativeControl instanceof Component)) {
            DialogConfiguration cfg = ((SwingUIDialog)mDialog).getUIConfiguration();
            SwingUIDialog.configure((Component) nativeControl, cfg);
        }
    }

    @Override
    public boolean isDialogConfigurationApplied() {
        // Dialogs that are not SwingUIDialogs never report the configuration as applied.
        if (mDialog instanceof SwingUIDialog) {
            return ((SwingUIDialog)mDialog).isConfigurationApplied();
        } else {
            return false;
        }
    }

    protected void focusInitialComponent() {
        if (this.mInitialFocus != null) {
            // Bei einem Panel die erste Komponente laut Fokus-Reihenfolge fokusieren
            if( mInitialFocus instanceof SwingPanel ) {
                SwingPanel panel = (SwingPanel) mInitialFocus;
                Component focusComponent = panel.getFocusComponent();
                if( focusComponent instanceof Container) {
                    Component firstComponent = mDialog.getFocusTraversalPolicy().getFirstComponent((Container)focusComponent);
                    if (firstComponent != null) {
                        firstComponent.requestFocusInWindow();
                    }
                    // Returns even if the policy found no first component, so the panel itself is
                    // not focused in that case.
                    return;
                }
            }

            this.mInitialFocus.requestFocus();
        }
    }

    /**
     * Bridges a Swing key binding to an IShortcutListener; a null listener makes the key do
     * nothing.
     */
    private class ShortcutAction extends AbstractAction {
        private static final long serialVersionUID = -3638415826154306300L;
        private final IShortcutListener mListener;
        private final Shortcut mShortcut;

        ShortcutAction(String name, Shortcut shortcut, IShortcutListener listener) {
            super(name);
            this.mListener = listener;
            this.mShortcut = shortcut;
        }

        public void actionPerformed(ActionEvent e) {
            if(this.mListener != null)
            {
                this.mListener.clickPerformed(SwingDialog.this, this.mShortcut);
            }
        }
    }
    /**
     * Only the opening event is acted on, to place the initial focus; all other events are
     * ignored.
     */
    private class SwingWindowListener implements WindowListener {
        @Override
        public void windowActivated(WindowEvent e) {
        }

        @Override
        public void windowClosed(WindowEvent e) {
        }

        @Override
        public void windowClosing(WindowEvent e) {
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
        }

        @Override
        public void windowDeiconified(WindowEvent e) {
        }

        @Override
        public void windowIconified(WindowEvent e) {
        }

        @Override
        public void windowOpened(WindowEvent e) {
            focusInitialComponent();
        }
    }

    /**
     * Tracker, um den letzten Fokus im Fenster festzuhalten, so dass der Fokus nach einer Aktivierung
     * aus einem anderen Fenster heraus wieder korrekt platziert wird. Dies erfolgt über
     * einen VetoableChangeListener am KeyboardFocusManager, der beim Öffnen des Fensters
     * hinzugefügt und beim Schließen wieder entfernt wird.
     */
    private class WindowFocusTracker extends WindowAdapter implements VetoableChangeListener {
        /**
         * Caches the focus manager current when the tracker is created; registration and removal
         * both use this instance.
         */
        private KeyboardFocusManager mFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        /** Focus-Listener hinzugefügt? */
        private boolean mFocusListenerRegistered;
        private Component mLastFocusedComponent;

        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            // The listener never throws, so no focus change is vetoed; it is only used to watch
            // focus owners.
            if ("focusOwner".equals(evt.getPropertyName())) {
                if (evt.getNewValue() instanceof Component) {
                    Component c = (Component) evt.getNewValue();

                    // nur Komponenten innerhalb dieses Dialogs merken
                    Component parentComponent = c.getParent();
                    // The walk starts at the component's parent, so the dialog itself becoming
                    // focus owner is never recorded, only components nested inside it.
                    while (parentComponent != null) {
                        if (parentComponent == mDialog) {
                            mLastFocusedComponent = c;
                            break;
                        }
                        parentComponent = parentComponent.getParent();
                    }
                }
            }
        }

        @Override
        public void windowOpened(WindowEvent e) {
            checkRegisterListener();
        }

        /** Listener hinzufügen, falls noch nicht registriert */
        void checkRegisterListener() {
            // The flag keeps repeated openings from registering the same listener twice.
            if (!mFocusListenerRegistered) {
                mFocusManager.addVetoableChangeListener("focusOwner", this);
                mFocusListenerRegistered = true;
            }
        }

        @Override
        public void windowClosed(WindowEvent e) {
            checkUnregisterListener();
        }

        /** Listener entfernen wenn registriert */
        void checkUnregisterListener() {
            // Safe to call from both close() and windowClosed because the flag makes the second
            // call a no-op.
            if (mFocusListenerRegistered) {
                mFocusManager.removeVetoableChangeListener("focusOwner", this);
                mFocusListenerRegistered = false;
            }
        }

        public boolean focusLastComponent() {
            if (mLastFocusedComponent != null) {
                // Komponente fokusieren
                boolean focused = mLastFocusedComponent.requestFocusInWindow();
                if (!focused) {
                    // nochmal mit Verzögerung versuchen und dann aufgeben
                    Runnable r = new Runnable() {
                        private int mRepeat;
                        @Override
                        public void run() {
                            // Each run makes one attempt; after a failure it schedules itself
                            // again while fewer than five failures have been counted, so at most
                            // five delayed attempts follow the immediate one.
                            if (!mLastFocusedComponent.requestFocusInWindow()) {
                                mRepeat++;
                                if (mRepeat < 5) {
                                    EventQueue.invokeLater(this);
                                }
                            }
                        }
                    };
                    EventQueue.invokeLater(r);
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
