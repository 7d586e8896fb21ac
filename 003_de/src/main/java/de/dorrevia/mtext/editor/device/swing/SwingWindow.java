/*
 * Adapts a Swing JFrame to the device-independent window and frame interfaces. The frame is either
 * adopted from a JFrame passed as createForComponent or created new, in which case a JLayeredPane
 * is placed in the centre of its content pane and serves as the container for child widgets.
 * Keyboard handling goes through the root pane's action and input maps: arbitrary shortcuts are
 * registered per Shortcut, Escape clicks a cancel widget through lazily created
 * SwingWindowActions, and the default clickable becomes Swing's default button. A private listener
 * moves focus to the initial-focus control when the frame opens, while outside IWindowListeners
 * are fed through one adapter installed on the first registration.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IClickableWidget;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IShortcutListener;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.IWindowListener;
import de.dorrevia.mtext.editor.device.Shortcut;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;

public class SwingWindow extends AbstractSwingWindow implements IWindow, IFrame {

	/**
	 * Updated only when the widget's native control is a JButton, so it always matches the root
	 * pane's default button.
	 */
	private IClickableWidget mDefaultWidget;
	JFrame mFrame;
	IControl mInitialFocus;
	/**
	 * Created on demand by getActions, so the Escape binding exists only once a cancel widget has
	 * been set.
	 */
	SwingWindowActions mActions;
	/**
	 * Remains null when an existing JFrame is adopted, in which case getSwingComposite returns
	 * null.
	 */
	JLayeredPane mPanel;

	private FocusTraversalPolicy mFocusTraversalPolicy;
	/**
	 * Raw list of IWindowListener; null until the first addWindowListener call, which also
	 * installs the forwarding adapter on the frame.
	 */
	private ArrayList mWindowListeners;

	SwingWindow(IComposite parent) {
		this(null, parent);
	}

	SwingWindow(Object createForComponent, IComposite parent) {
		super(createForComponent, parent);
	}

	protected void initializeControls(Object createForComponent) {
		// Any other object, including null, leads to a fresh frame together with the layered pane
		// that child widgets go into.
		if (createForComponent != null && createForComponent instanceof JFrame) {
			mFrame = (JFrame) createForComponent;
		} else {
			mFrame = new JFrame();
			mPanel = new JLayeredPane();
		}
		// Must follow the frame assignment, because updateFocusPolicy does nothing while mFrame is
		// still null.
		setFocusTraversalPolicy(FocusTraversalPolicy.LAYOUT_ORDER);
		mSwingControl = mFrame;
	}

	protected void initialize(Component swingComponent) {
		super.initialize(swingComponent);
		// The layered pane is only created when initializeControls built the frame itself; this
		// branch is guarded by the base-class flag mOwnComponent, and an adopted frame keeps its
		// own content pane.
		if (mOwnComponent) {
			mFrame.getContentPane().setLayout(new BorderLayout());
			mFrame.getContentPane().add(mPanel, BorderLayout.CENTER);
		}
		// Stored in a field so dispose can remove exactly this instance again.
		mSwingWindowListener = new SwingWindowListener();
		mFrame.addWindowListener(mSwingWindowListener);
	}

	public void dispose() {
		super.dispose();
		// Only the focus listener is detached here; the adapter installed by addWindowListener is
		// not touched.
		mFrame.removeWindowListener(mSwingWindowListener);
	}

	Container getSwingComposite() {
		return mPanel;
	}

	private class SwingWindowListener implements WindowListener {
		public void windowActivated(WindowEvent e) {
		}

		public void windowClosed(WindowEvent e) {
		}

		public void windowClosing(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		/**
		 * For a SwingPanel, the frame's traversal policy picks the first focusable component
		 * inside the panel's focus component, and that component is focused directly.
		 */
		public void windowOpened(WindowEvent e) {
			if (mInitialFocus != null) {
				if (mInitialFocus instanceof SwingPanel) {
					SwingPanel panel = (SwingPanel) mInitialFocus;
					Component focusComponent = panel.getFocusComponent();
					if (focusComponent instanceof Container) {
						java.awt.FocusTraversalPolicy ftp = mFrame
								.getFocusTraversalPolicy();
						Component c = ftp.getFirstComponent((Container) focusComponent);
						if (c != null) {
							c.requestFocusInWindow();
							return;
						}
					}
				}
				// Reached for controls that are not panels, for panels whose focus component is
				// not a Container, and for panels with no focusable child.
				mInitialFocus.requestFocus();
			}
		}

	}

	private SwingWindowListener mSwingWindowListener;

	public void setCaption(String value) {
		mFrame.setTitle(value);
	}

	public String getCaption() {
		return mFrame.getTitle();
	}

	public void close() {
		// Hides the frame without disposing it, so the same window can be shown again.
		mFrame.hide();
	}

	public void setInitialFocus(IControl control) {
		mInitialFocus = control;
	}

	public IControl getInitialFocus() {
		return mInitialFocus;
	}

	public void pack() {
		mFrame.pack();
	}

	private SwingWindowActions getActions() {
		if (mActions == null) {
			// The constructor of SwingWindowActions binds Escape on the root pane, so the first
			// call here installs that binding.
			mActions = new SwingWindowActions(mFrame.getRootPane());
		}
		return mActions;
	}

	public void setDefaultClickable(IClickableWidget widget) {
        // Widgets that are not IControls, or whose native control is not a JButton, are ignored
        // and the previous default stays in place.
        if (widget instanceof IControl) {
            Object nativeControl =((IControl) widget).getNativeControl();
            if (nativeControl instanceof JButton) {
            	mFrame.getRootPane().setDefaultButton((JButton) nativeControl);
                mDefaultWidget = widget;
            }
        }
	}

	public IClickableWidget getDefaultClickable() {
		return mDefaultWidget;
	}

	public void setCancelClickable(IClickableWidget widget) {
		getActions().setCancelWidget(widget);
	}

	public IClickableWidget getCancelClickable() {
		// Returns null without creating the actions, so asking for the cancel widget never
		// installs the Escape binding.
		return mActions == null ? null : mActions.getCancelWidget();
	}

	public Frame getFrame() {
		return mFrame;
	}

	/**
	 * Swing action registered per shortcut; it reports this window and the shortcut to the
	 * listener and does nothing when the listener is null.
	 */
	private class ShortcutAction extends AbstractAction {
		private static final long serialVersionUID = 7711246739056583926L;
		private final IShortcutListener mListener;
		private final Shortcut mShortcut;

		ShortcutAction(String name, Shortcut shortcut,
				IShortcutListener listener) {
			super(name);
			mListener = listener;
			mShortcut = shortcut;
		}

		public void actionPerformed(ActionEvent e) {
			if (mListener != null) {
				mListener.clickPerformed(SwingWindow.this, mShortcut);
			}
		}
	}

	public void addShortcut(Shortcut shortcut, IShortcutListener listener) {
		// The action name is built from Shortcut.toString, so a shortcut whose text is X maps to
		// SKX; two shortcuts with equal text replace each other's action, and removeShortcut must
		// rebuild the same name.
		String actionName = "SK" + shortcut.toString();
		ShortcutAction action = new ShortcutAction(actionName, shortcut,
				listener);

		JComponent component = mFrame.getRootPane();
		ActionMap actionMap = component.getActionMap();
		InputMap inputMap = component
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		actionMap.put(actionName, action);
		// Fires on key press, and because the map is WHEN_IN_FOCUSED_WINDOW the shortcut works
		// whichever component inside the frame has focus.
		inputMap.put(KeyStroke.getKeyStroke(shortcut.getKeyCode(), shortcut
				.getModifiers(), false), actionName);
	}

	public void removeShortcut(Shortcut shortcut) {
		String actionName = "SK" + shortcut.toString();
		JComponent component = mFrame.getRootPane();
		ActionMap actionMap = component.getActionMap();
		InputMap inputMap = component
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		actionMap.remove(actionName);
		// KeyStroke equality covers key code, modifiers and release flag, so a stroke rebuilt from
		// the same values finds and removes the mapping added by addShortcut.
		inputMap.remove(KeyStroke.getKeyStroke(shortcut.getKeyCode(), shortcut
				.getModifiers(), false));
	}

	/**
	 * The list is copied first so listeners that add or remove listeners during the callback do
	 * not disturb the loop; iconified maps to windowMinimized, deiconified to windowRestored, and
	 * any other event id calls nothing.
	 */
	static void notifyListeners(IWindow window, ArrayList listeners, int event) {
		listeners = new ArrayList(listeners);
		int cnt = listeners.size();
		for (int i = 0; i < cnt; i++) {
			IWindowListener l = (IWindowListener) listeners.get(i);
			switch (event) {
			case WindowEvent.WINDOW_OPENED:
				l.windowOpened(window);
				break;
			case WindowEvent.WINDOW_CLOSING:
				l.windowClosing(window);
				break;
			case WindowEvent.WINDOW_CLOSED:
				l.windowClosed(window);
				break;
			case WindowEvent.WINDOW_ICONIFIED:
				l.windowMinimized(window);
				break;
			case WindowEvent.WINDOW_DEICONIFIED:
				l.windowRestored(window);
				break;
			case WindowEvent.WINDOW_ACTIVATED:
				l.windowActivated(window);
				break;
			case WindowEvent.WINDOW_DEACTIVATED:
				l.windowDeactivated(window);
			}
		}
	}

	public void addWindowListener(IWindowListener listener) {
		// The adapter is installed only once; later calls just append, and after every listener is
		// removed the adapter stays and iterates an empty list.
		if (mWindowListeners == null) {
			mWindowListeners = new ArrayList();
			mFrame.addWindowListener(new WindowListener() {
				public void windowActivated(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners, WindowEvent.WINDOW_ACTIVATED);
				}

				public void windowClosed(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners, WindowEvent.WINDOW_CLOSED);
				}

				public void windowClosing(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners, WindowEvent.WINDOW_CLOSING);
				}

				public void windowDeactivated(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners,
							WindowEvent.WINDOW_DEACTIVATED);
				}

				public void windowDeiconified(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners, WindowEvent.WINDOW_DEICONIFIED);
				}

				public void windowIconified(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners, WindowEvent.WINDOW_ICONIFIED);
				}

				public void windowOpened(WindowEvent e) {
					SwingWindow.notifyListeners(SwingWindow.this,
							mWindowListeners, WindowEvent.WINDOW_OPENED);
				}

			});
		}
		mWindowListeners.add(listener);
	}

	public void removeWindowListener(IWindowListener listener) {
		if (mWindowListeners != null) {
			// Removes the first equal entry only, so a listener added twice needs two removals.
			mWindowListeners.remove(listener);
		}
	}

	public FocusTraversalPolicy getFocusTraversalPolicy() {
		return mFocusTraversalPolicy;
	}

	public void setFocusTraversalPolicy(
			FocusTraversalPolicy focusTraversalPolicy) {
		mFocusTraversalPolicy = focusTraversalPolicy;
		updateFocusPolicy();
	}

	private void updateFocusPolicy() {
		// Before the frame exists only the field is stored; values other than the two handled ones
		// leave the frame's current policy unchanged.
		if (mFrame != null) {
			if (FocusTraversalPolicy.CONTAINER_ORDER
					.equals(mFocusTraversalPolicy)) {
				mFrame.setFocusTraversalPolicy(SwingTraversalPolicyFactory
						.getContainerOrderTraversalPolicy());
			} else if (FocusTraversalPolicy.LAYOUT_ORDER
					.equals(mFocusTraversalPolicy)) {
				mFrame.setFocusTraversalPolicy(SwingTraversalPolicyFactory
						.getLayoutOrderTraversalPolicy());
			}
		}
	}
	
	public void requestFocus() {
		// Requests focus on the base-class component only when one exists; with no component this
		// does nothing.
		Component c = getComponent();
		if (c != null) {
			c.requestFocus();
		}
	}
}
