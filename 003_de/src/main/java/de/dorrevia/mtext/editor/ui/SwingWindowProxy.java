/*
 * Connects an editor window to its Swing host. It maps UI actions to Swing Action objects and
 * builds menus and toolbars from a loaded UI configuration. It applies CUA customizations to
 * actions, components and the window menu, recording each first-seen value so resetCua can restore
 * it. Action property writes go through SwingUIUpdate.modifyUI. Printing runs a print view on a
 * helper thread while a secondary event loop waits, and file choosers get an optional page-range
 * panel. unregisterSwingWindow releases all state under mUnRegisterLock; several entry points
 * check mSwingWindow for null so they do nothing after that teardown.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.ui.dialog.CuaInfoItem;
import de.dorrevia.mtext.editor.ui.dialog.PrintAttributes;
import de.dorrevia.mtext.editor.util.ExtendedEventQueue;
import de.dorrevia.mtext.editor.util.SecondaryLoop;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.editor.view.PrintView;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.Modality;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

/**
 * Helper owned by one ISwingEditorWindow; every map and listener here belongs to that window and
 * is emptied in unregisterSwingWindow.
 */
class SwingWindowProxy {

	/**
	 * Project name that getUIConfiguration turns into the folder it searches first for a
	 * configuration document.
	 */
	private static final String CONFIGURATION_PROJECT_NAME = "Configuration";

	/**
	 * Suffixes appended to a CUA label to form keys in mCuaUIDefaults: one stores the original
	 * visibility, the other the original button text; resetCua strips them again to recover the
	 * label.
	 */
	private static final String UI_DEFAULT_VISIBLE = "_visible";
	private static final String UI_DEFAULT_NAME = "_name";

	/**
	 * Configured menu with this name is not built from its items; setupMainMenu uses the window
	 * manager's own window menu in its place.
	 */
	private static final String MENU_WINDOW_NAME = "Window";

	/**
	 * Key under which each Swing action keeps its own map from InitialValueKey to the value the
	 * property had before its first CUA change.
	 */
	private static final String DEFAULT_ACTION_VALUES = "_initial_";

	/**
	 * Gap size passed to addSeparator for every separator in a configured toolbar.
	 */
	private static final Dimension TOOLBAR_SEPARATOR_DIMENSION = new java.awt.Dimension(
			3, 3);

	/**
	 * Becomes null in unregisterSwingWindow; deferred Runnables and SimpleAction read it under
	 * mUnRegisterLock and skip their work when it is null.
	 */
	private ISwingEditorWindow mSwingWindow;

	/**
	 * Created on demand by getWindow and disposed in unregisterSwingWindow.
	 */
	private IWindow mWindow;

	private SwingMenuWindowManager mMenuWindowManager;

	/**
	 * Maps each AbstractUIAction to one Swing Action, or, once a second action is installed for
	 * the same UI action, to a SwingActionList holding all of them in install order.
	 */
	private final HashMap mActions;

	private final SwingLocalizator mLocalizator;

	private AbstractEditorOptions mOptions;

	/**
	 * Serializes teardown against deferred Runnables, so they see either the registered window or
	 * null, not a half-cleared proxy.
	 */
	private final Object mUnRegisterLock = new Object();

	/**
	 * CUA label to Swing component, filled by addUIComponent and read by showUIElement,
	 * setUIElementProperty, isUIElementVisible and getUIElementLabel.
	 */
	private final HashMap mCuaUIComponents;

	/**
	 * Created on the first CUA change to a component; holds the original values keyed by label
	 * plus UI_DEFAULT_VISIBLE or UI_DEFAULT_NAME.
	 */
	private HashMap mCuaUIDefaults;

	/**
	 * Original window-menu CUA values keyed by label, tab, property; created on first use.
	 */
	private HashMap mWindowMenuDefaults;

	private Container mMainPane;

	/**
	 * Components added through addToMainPane, which unregisterSwingWindow detaches from their
	 * parents.
	 */
	private final ArrayList mAddedComponents = new ArrayList();

	/**
	 * The menu bar's own "takeFocus" action, taken out of its action maps by setupFocusMenuAction
	 * and run by performFocusMainMenu.
	 */
	private Action mSwingFocusMenuAction;

	private JMenuBar mMainMenu;

	private HashMap<String, JMenu> mMenus = new HashMap<String, JMenu>();

	private HashMap<Integer, JToolBar> mToolbarRows = new HashMap<Integer, JToolBar>();

	private HashMap<AbstractUIAction, JMenuItem> mMenuItems = new HashMap<AbstractUIAction, JMenuItem>();

	/**
	 * Enabled state of combo boxes and spinners saved when toolbars are disabled, so enabling
	 * again restores a box that was already disabled instead of enabling it.
	 */
	private HashMap<Component, Boolean> mComponentState = new HashMap<Component, Boolean>();

	/**
	 * Menu button groups keyed by group id and shared by all menus; toolbar groups are kept per
	 * toolbar in setupToolbar instead.
	 */
	private HashMap<String, ButtonGroup> mButtonGroups = new HashMap<String, ButtonGroup>();

	private final ModelDialogFocusListener mModelDialogFocusListener = new ModelDialogFocusListener();

	/**
	 * Every component that received the focus listener, so unregisterSwingWindow can remove it
	 * again.
	 */
	private final ArrayList<Component> mFocusListenerComponents = new ArrayList<Component>();

	/**
	 * Parsed configurations by name; only configurations that passed the version check are stored.
	 */
	private HashMap<String, UIConfiguration> mUIConfigurations = new HashMap<String, UIConfiguration>();

	private final HashMap<AbstractUIAction, UIFactory> mUIFactories = new HashMap<AbstractUIAction, UIFactory>();

	/**
	 * Cached cursor; null means it has not yet been read from the parent form.
	 */
	private CursorShape mCursor = null;

	/**
	 * Listener with empty bodies; while mouse input is disabled it sits on the visible glass pane,
	 * and a glass pane with a mouse listener receives the mouse events that would otherwise reach
	 * the components beneath it.
	 */
	private final MouseAdapter mNullMouseAdapter = new MouseAdapter() {
	};

	/**
	 * The window menu manager is created at once; the backend window is left null until getWindow
	 * needs it.
	 */
	SwingWindowProxy(ISwingEditorWindow window, SwingLocalizator localizator,
			AbstractEditorOptions options) {
		mSwingWindow = window;
		mMenuWindowManager = new SwingMenuWindowManager(window.getUI(), window);
		mActions = new HashMap();
		mLocalizator = localizator;
		mOptions = options;
		mCuaUIComponents = new HashMap();
	}

	/**
	 * Returns null when the window's UI is not the Swing implementation, so each caller checks
	 * before use.
	 */
	SwingUI getSwingUI() {
		final UI ui = mSwingWindow.getUI();
		if (ui instanceof SwingUI) {
			return (SwingUI) ui;
		}

		return null;
	}

	UI getUI() {
		return mSwingWindow.getUI();
	}

	void registerSwingWindow(Window win) {
		SwingUI sui = getSwingUI();
		if (sui != null) {
			sui.registerSwingWindow(win, mSwingWindow);
		}
	}

	void unregisterSwingWindow(SwingUI sui) {
		// Everything below runs under the lock so a Runnable that reads mSwingWindow either runs
		// before teardown or finds it null.
		synchronized (mUnRegisterLock) {
			if (sui != null) {
				// The owner form is found through mSwingWindow, so this lookup has to happen
				// before mSwingWindow is cleared below.
				Container owner = mSwingWindow.findParentForm();
				Window win = owner instanceof Window ? (Window) owner : null;
				if (win != null) {
					sui.unregisterSwingWindow(win, mSwingWindow);
				}
			}

			if (mWindow != null) {
				mWindow.dispose();
				mWindow = null;
			}

			mSwingWindow = null;
			mActions.clear();
			mOptions = null;

			mMenuWindowManager.dispose();
			mMenuWindowManager = null;

			mCuaUIComponents.clear();
			if (mCuaUIDefaults != null) {
				mCuaUIDefaults.clear();
			}

			if (mWindowMenuDefaults != null) {
				mWindowMenuDefaults.clear();
			}

			mMainPane = null;

			// Detaches each component added by addToMainPane from whatever container holds it now.
			for (int i = 0; i < mAddedComponents.size(); i++) {
				removeFromParent((Component) mAddedComponents.get(i));
			}

			mAddedComponents.clear();
			// Takes the focus listener off every registered component so focus is no longer
			// redirected to a modal dialog for them.
			for (Component comp : mFocusListenerComponents) {
				comp.removeFocusListener(mModelDialogFocusListener);
			}

			mFocusListenerComponents.clear();

			mToolbarRows.clear();
			mComponentState.clear();
			mMenuItems.clear();
			mMenus.clear();
			mMainMenu = null;
			mSwingFocusMenuAction = null;
			mUIFactories.clear();
		}
	}

	void updateSwingWindow() {
		SwingUI sui = getSwingUI();
		if (sui != null) {
			sui.updateSwingWindow(mSwingWindow);
		}
	}

	/**
	 * Only a Frame parent can be iconified; dialogs and internal frames are left as they are, and
	 * nothing happens after unregister.
	 */
	void minimize() {
		if (mSwingWindow != null) {
			Container parent = mSwingWindow.findParentForm();
			if (parent instanceof Frame) {
				((Frame) parent).setState(Frame.ICONIFIED);
			}
		}
	}

	/**
	 * Applies the state to every configured menu, the window menu and every toolbar row; nothing
	 * happens after unregister.
	 */
	void setEnabled(boolean enabled) {
		if (mSwingWindow != null) {
			for (JMenu menu : getMenus().values()) {
				menu.setEnabled(enabled);
			}

			JMenu menuWindow = getMenuWindow();
			if (menuWindow != null) {
				menuWindow.setEnabled(enabled);
			}

			for (JToolBar row : mToolbarRows.values()) {
				enableToolbar(row, enabled);
			}
		}
	}

	/**
	 * Walks a toolbar recursively. A button becomes enabled only when enabling is requested and
	 * its action, if any, is enabled, so enabling a toolbar never turns on a button whose action
	 * is disabled. Combo boxes and spinners save their state on disable and get it back on enable,
	 * defaulting to enabled when nothing was saved.
	 */
	private void enableToolbar(Container toolbar, boolean enabled) {
		for (int i = 0; i < toolbar.getComponentCount(); i++) {
			Component c = toolbar.getComponent(i);
			if (c instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) c;

				Action a = button.getAction();
				button.setEnabled(enabled && (a == null || a.isEnabled()));
			} else if (c instanceof JComboBox || c instanceof JSpinner) {
				if (enabled) {
					Boolean prev = mComponentState.get(c);
					c.setEnabled(prev == null || prev.booleanValue());
				} else {
					mComponentState.put(c, c.isEnabled());
					c.setEnabled(false);
				}
			} else if (c instanceof Container) {
				// Nested containers, such as panels inside a row, are handled child by child
				// before the container itself is switched.
				enableToolbar((Container) c, enabled);

				c.setEnabled(enabled);
			}
		}
	}

	/**
	 * Only a Frame parent leaves the iconified state; nothing happens after unregister.
	 */
	void restore() {
		if (mSwingWindow != null) {
			final Container parent = mSwingWindow.findParentForm();
			if (parent instanceof Frame) {
				((Frame) parent).setState(Frame.NORMAL);
			}
		}
	}

	/**
	 * Returns the backend window, which is created lazily for the parent
	 * dialog or frame of the swing window.
	 * 
	 * @return The backend window
	 */
	public IWindow getWindow() {
		// Only a JDialog or JFrame parent produces a window; for any other form the field stays
		// null and creation is attempted again on the next call.
		if (mWindow == null && mSwingWindow != null) {
			Container parent = mSwingWindow.findParentForm();

			WidgetFactory factory = mSwingWindow.getDialogFactory()
					.getWidgetFactory();
			if (parent instanceof JDialog) {
				mWindow = factory.newDialog(parent, null);
			} else if (parent instanceof JFrame) {
				mWindow = factory.newWindow(parent, null);
			}
		}

		return mWindow;
	}

	/**
	 * Retrieves the active screen for this swing form.
	 * 
	 * @return The active screen configuration for this swing form, or null
	 *         in a headless environment.
	 */
	GraphicsConfiguration getActiveScreen() {
		// With fewer than two screens the default screen is used; otherwise the parent form's
		// configuration, falling back to the default screen when there is no window or no parent.
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}

		GraphicsDevice defaultDevice = null;

		GraphicsDevice[] screenDevices = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices();
		if (screenDevices.length < 2) {
			defaultDevice = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice();
			return defaultDevice.getDefaultConfiguration();
		} else if (mSwingWindow != null) {
			if (mSwingWindow != null) {
				Container parent = mSwingWindow.findParentForm();
				if (parent != null) {
					return parent.getGraphicsConfiguration();
				}
			}
		}

		defaultDevice = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice();
		return defaultDevice.getDefaultConfiguration();
	}

	JMenu getMenuWindow() {
		return mMenuWindowManager.getMenuWindow();
	}

	/**
	 * Created on first use so windows without CUA changes to the window menu keep no map.
	 */
	HashMap getWindowMenuDefaults() {
		if (mWindowMenuDefaults == null) {
			mWindowMenuDefaults = new HashMap();
		}

		return mWindowMenuDefaults;
	}

	/**
	 * Joins label and property with a tab, e.g. label "SAVE" and property "visible" give
	 * "SAVE\tvisible"; resetCua splits at the first tab, so a label must not contain one.
	 */
	private String getWindowMenuDefaultsKey(String label, String property) {
		return label + "\t" + property;
	}

	/**
	 * The original is recorded only when the key is new, so after several changes the map still
	 * holds the value from before the first one.
	 */
	void setWindowMenuCuaProperty(String label, String property, Object value) {
		HashMap map = getWindowMenuDefaults();

		final String key = getWindowMenuDefaultsKey(label, property);
		if (!map.containsKey(key)) {
			map
					.put(key, mMenuWindowManager.getCuaProperty(label,
							property));
		}

		mMenuWindowManager.setCuaProperty(label, property, value);
	}

	/**
	 * Prefixes of CUA labels for export and import formats, followed by an underscore and a mime
	 * subtype, as appendExportImportCuaInfo builds them.
	 */
	static final String EXFMT = "EXFMT";
	static final String IMFMT = "IMFMT";

	/**
	 * The label is upper-cased first, so "exfmt_pdf" becomes "EXFMT_PDF": its length 9 exceeds 6,
	 * so optionName is "ExportFileFormats" and setFormat is "PDF", which is then compared,
	 * ignoring case, with the part after the slash of each known format's mime type.
	 */
	void showWindowMenuCuaItem(String label, boolean show) {
		label = label.toUpperCase();

		String optionName = null;
		String setFormat = null;

		if (label.startsWith(EXFMT) && label.length() > EXFMT.length() + 1) {
			optionName = "ExportFileFormats";
			setFormat = label.substring(EXFMT.length() + 1);
		} else if (label.startsWith(IMFMT) && label.length() > IMFMT.length() + 1) {
			optionName = "ImportFileFormats";
			setFormat = label.substring(IMFMT.length() + 1);
		}

		// A label that is just the prefix, or the prefix plus one character, leaves setFormat
		// null; null is not "any", so the loop runs, matches no mime subtype and changes no
		// option.
		if (label.startsWith(EXFMT) || label.startsWith(IMFMT)) {
			final UI ui = mSwingWindow.getUI();
			final UIOptions uiOptions = ui.internalGetUIOptions();

			if (!"any".equalsIgnoreCase(setFormat)) {
				// The first format whose mime subtype matches gets its flag in the named list set;
				// later formats with the same subtype are left unchanged.
				for (int i = 0; i < ExportFileFormat.ALL_KNOWN_FORMATS.length; i++) {
					final ExportFileFormat fmt = ExportFileFormat.ALL_KNOWN_FORMATS[i];

					String mime = fmt.getMimeType();
					mime = mime.substring(mime.indexOf('/') + 1);
					if (mime.equalsIgnoreCase(setFormat)) {
						uiOptions.setBooleanArrayOption(optionName, fmt
								.getIdent(), show);
						break;
					}
				}
			} else {
				// "any" toggles the all-files entry of whichever list optionName names.
				uiOptions.setBooleanArrayOption(optionName,
						ExportFileFormat.ALL_FILES.getIdent(), show);
			}
		} else {
			// Any other label is a window menu item; its original visibility is recorded once, as
			// in setWindowMenuCuaProperty, before it is changed.
			HashMap map = getWindowMenuDefaults();

			final String key = getWindowMenuDefaultsKey(label,
					"visible");
			if (!map.containsKey(key)) {
				map.put(key, mMenuWindowManager.getCuaProperty(label,
						"visible"));
			}

			mMenuWindowManager.showCuaItem(label, show);
		}
	}

	/**
	 * The first call reads the parent form's AWT cursor; later calls return the cached shape,
	 * including any shape stored by setCursor.
	 */
	CursorShape getCursor() {
		if (mCursor == null) {
			Container parent = mSwingWindow.findParentForm();
			if (parent != null) {
				mCursor = SwingDeviceUtil.awtCursorToCursorShape(parent
						.getCursor());
			} else {
				mCursor = CursorShape.DEFAULT_CURSOR;
			}
		}

		return mCursor;
	}

	void setCursor(final CursorShape cursor) {
		// Stored at once so getCursor reports the new shape even before the deferred AWT update
		// has run.
		mCursor = cursor;

		Runnable r = new Runnable() {

			public void run() {
				Container parent = null;
				// Unregistering may run at the same time, so the window is read under the lock;
				// after unregister the parent stays null and the cursor is not touched.
				synchronized (mUnRegisterLock) {
					if (mSwingWindow != null) {
						parent = mSwingWindow.findParentForm();
					}
				}

				if (parent != null) {
					parent.setCursor(SwingDeviceUtil
							.cursorShapeToAwtCursor(cursor));
				}
			}
		};

		SwingUIUpdate.modifyUI(r, false);
	}

	/**
	 * Disabling shows the glass pane with a wait cursor and the empty mouse listener so clicks do
	 * not reach the window; enabling hides the pane, restores the default cursor and removes the
	 * listener.
	 */
	void enableMouseInput(final boolean enable) {
		Runnable r = new Runnable() {

			public void run() {
				Container parent = null;
				// Read under the lock for the same reason as in setCursor; after unregister this
				// does nothing.
				synchronized (mUnRegisterLock) {
					if (mSwingWindow != null) {
						parent = mSwingWindow.findParentForm();
					}
				}

				if (parent != null) {
					final Cursor awtCursor = enable ? Cursor.getDefaultCursor()
							: Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

					final JRootPane rootPane = SwingUtilities
							.getRootPane(parent);
					if (rootPane != null) {
						Component glassPane = rootPane.getGlassPane();

						glassPane.setCursor(awtCursor);
						glassPane.setVisible(!enable);

						if (enable) {
							// Removing a listener that was never added has no effect in AWT, so
							// enabling twice is harmless.
							glassPane.removeMouseListener(mNullMouseAdapter);
						} else {
							glassPane.addMouseListener(mNullMouseAdapter);
						}
					}
				}
			}
		};

		SwingUIUpdate.modifyUI(r, false);
	}

	/**
	 * Expects a registered window; it de-iconifies a Frame and then shows the window to bring it
	 * to the front.
	 */
	void setFocus() {
		Container parent = mSwingWindow.findParentForm();
		if (parent instanceof Window) {
			if (parent instanceof Frame) {
				final Frame frame = (Frame) parent;

				int state = frame.getExtendedState();
				// Subtracting the bit only when it is set clears just that bit, e.g. ICONIFIED
				// combined with MAXIMIZED_BOTH leaves MAXIMIZED_BOTH, so a maximized window comes
				// back maximized.
				if ((state & JFrame.ICONIFIED) != 0) {
					frame.setExtendedState(state - JFrame.ICONIFIED);
				}
			}

			((Window) parent).show();
		}
	}

	/**
	 * Returns the top left corner of the swing window in pixels. The x
	 * coordinate is the distance between the left side of the screen and the
	 * left border of the window. The y coordinate the distance between the top
	 * of the screen and the top border of the window.
	 * 
	 * @return The location in pixels
	 */
	public Point getLocation() {
		// Reads the parent form directly, so the window must still be registered.
		final java.awt.Point p = mSwingWindow.findParentForm().getLocation();
		return new Point(p.x, p.y);
	}

	/**
	 * Returns the size of the window in pixels. The x coordinate is the width
	 * of the window, the y coordinate the height of the window.
	 * 
	 * @return The size in pixels
	 */
	public Point getSize() {
		final java.awt.Dimension size = mSwingWindow.findParentForm()
				.getSize();
		return new Point(size.width, size.height);
	}

	/**
	 * Returns the raw map entry, which is a SwingActionList when several actions share this UI
	 * action.
	 */
	Action getAction(AbstractUIAction action) {
		return (Action) mActions.get(action);
	}

	Action uninstallAction(AbstractUIAction action) {
		return (Action) mActions.remove(action);
	}

	/**
	 * Replaces any entry, including a list, and skips the localization setup done by setupAction.
	 */
	void putAction(AbstractUIAction action, Action swingAction) {
		mActions.put(action, swingAction);
	}

	/**
	 * Null-safe equality: two nulls are equal, null and non-null are not, otherwise equals
	 * decides.
	 */
	private boolean equalObject(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return true;
			}
		} else {
			return o1.equals(o2);
		}

		return false;
	}

	/**
	 * Matches by parameter: a lone SimpleAction only when its parameter equals the given one, a
	 * list by its first entry with an equal parameter. Any other Action, including a lone
	 * NullAction, is returned whatever the parameter, e.g. installNullAction(a, "x") followed by
	 * getAction(a, "y") still returns that NullAction.
	 */
	Action getAction(AbstractUIAction action, Object parameter) {
		Object res = mActions.get(action);
		if (res == null) {
			return null;
		} else if (res instanceof SimpleAction) {
			SimpleAction ac = (SimpleAction) res;
			if (equalObject(parameter, ac.mParameter)) {
				return ac;
			}
		} else if (res instanceof SwingActionList) {
			SwingActionList al = (SwingActionList) res;
			for (int i = 0; i < al.size(); i++) {
				// List entries are cast to NullAction, so every action placed in a list must be a
				// NullAction or a SimpleAction.
				NullAction ac = (NullAction) al.get(i);
				if (equalObject(parameter, ac.mParameter)) {
					return ac;
				}
			}

			return null;
		} else if (res instanceof Action) {
			return (Action) res;
		}

		return null;
	}

	/**
	 * Localizes the action with the key "ac_" plus its NAME; an action named "Save" with parameter
	 * 2 has NAME "Save2" and key "ac_Save2". The first action for a UI action is stored directly,
	 * the second turns the entry into a list of both, later ones are appended.
	 */
	void setupAction(AbstractUIAction action, Action result) {
		mLocalizator.setupAction("ac_" + result.getValue(Action.NAME), result);

		Action previous = getAction(action);
		if (previous == null) {
			mActions.put(action, result);
		} else {
			if (previous instanceof SwingActionList) {
				((SwingActionList) previous).add(result);
			} else {
				mActions.remove(action);

				SwingActionList al = new SwingActionList();
				al.add(previous);
				al.add(result);

				mActions.put(action, al);
			}
		}
	}

	/**
	 * Binds the action's "selected" value to a boolean option both ways: the option sets the
	 * initial selection, and every later selection change is written back to the option.
	 */
	void attachActionOption(Action swingAction, String optionName) {
		selectAction(swingAction, mOptions.getBooleanOption(optionName));

		// The option name travels on the action itself, so the shared listener body reads it from
		// the event source.
		swingAction.putValue("optionSelected", optionName);
		swingAction.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if ("selected".equals(evt.getPropertyName())) {
					Action a = (Action) evt.getSource();
					String option = (String) a.getValue("optionSelected");
					if (option != null) {
						Boolean value = (Boolean) evt.getNewValue();
						// Assumes "selected" only ever holds Boolean values, as selectAction
						// writes them.
						mOptions.setBooleanOption(option, value.booleanValue());
					}
				}
			}

		});
	}

	/**
	 * Replaces the recorded originals of every tracked property with the current values, so a
	 * later resetCua returns to this state instead of the state before any CUA change.
	 */
	void markDefaultActionProperties() {
		for (Iterator it = mActions.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof SimpleAction) {
				SimpleAction sa = (SimpleAction) value;
				setDefaultActionProperties(sa);
			} else if (value instanceof SwingActionList) {
				SwingActionList al = (SwingActionList) value;
				for (int i = 0; i < al.size(); i++) {
					AbstractAction sa = (AbstractAction) al.get(i);
					setDefaultActionProperties(sa);
				}
			} else if (value instanceof AbstractAction) {
				AbstractAction a = (AbstractAction) value;
				setDefaultActionProperties(a);
			}
		}
	}

	/**
	 * Restores in three stages: action properties, CUA components, then window menu items, each
	 * from the originals recorded when first changed.
	 */
	void resetCua() {
		for (Iterator it = mActions.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			AbstractUIAction key = (AbstractUIAction) entry.getKey();
			Object value = entry.getValue();
			if (value instanceof SimpleAction) {
				SimpleAction sa = (SimpleAction) value;
				// Each entry passes the parameter of the action itself so setActionProperty finds
				// this exact action again.
				resetActionProperties(sa, key, sa.mParameter);
			} else if (value instanceof SwingActionList) {
				SwingActionList al = (SwingActionList) value;
				for (int i = 0; i < al.size(); i++) {
					NullAction ac = (NullAction) al.get(i);
					resetActionProperties(ac, key, ac.mParameter);
				}
			} else if (value instanceof AbstractAction) {
				// Actions that are not NullAction carry no parameter.
				resetActionProperties((AbstractAction) value, key, null);
			}
		}

		if (mCuaUIDefaults != null) {
			for (Iterator it = mCuaUIDefaults.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				// Keys are a label plus suffix, e.g. "FILE_name" becomes the label "FILE" before
				// reapplying.
				if (key.endsWith(UI_DEFAULT_NAME)) {
					key = key.substring(0, key.length()
							- UI_DEFAULT_NAME.length());

					// The defaults keys already exist, so these calls only reapply values and do
					// not add keys to the map being iterated.
					setUIElementProperty(key, Action.NAME, entry.getValue());
				} else if (key.endsWith(UI_DEFAULT_VISIBLE)) {
					key = key.substring(0, key.length()
							- UI_DEFAULT_VISIBLE.length());

					Boolean value = (Boolean) entry.getValue();
					showUIElement(key, value.booleanValue());
				}
			}
		}

		if (mWindowMenuDefaults != null) {
			for (Iterator it = mWindowMenuDefaults.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				int idx = key.indexOf('\t');

				String label = key.substring(0, idx);
				String property = key.substring(idx + 1);

				// The key is already present, so this call stores nothing new and only applies the
				// original value.
				setWindowMenuCuaProperty(label, property, entry.getValue());
			}
		}
	}

	/**
	 * Writes back each recorded original with cua set to false, so the restore itself is not
	 * recorded. For procedure data the stored clone reaches setActionProperty as the value and is
	 * assigned into the live parameter object.
	 */
	void resetActionProperties(Action swingAction, AbstractUIAction action,
			Object parameter) {
		HashMap initial = (HashMap) swingAction
				.getValue(SwingWindowProxy.DEFAULT_ACTION_VALUES);
		if (initial != null) {
			for (Iterator it = initial.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				InitialValueKey key = (InitialValueKey) entry.getKey();

				setActionProperty(false, action, parameter, key
						.getChangeComponents(), key.getProperty(), entry
						.getValue());
			}
		}
	}

	/**
	 * Builds a new map with the current value of each tracked key and swaps it in, rather than
	 * changing the map while iterating it.
	 */
	void setDefaultActionProperties(Action swingAction) {
		HashMap initial = (HashMap) swingAction
				.getValue(SwingWindowProxy.DEFAULT_ACTION_VALUES);
		if (initial != null) {
			HashMap newValues = new HashMap();
			for (Iterator it = initial.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				InitialValueKey key = (InitialValueKey) entry.getKey();

				final Object value = swingAction.getValue(key
						.getChangeComponentProperty());
				newValues.put(key, value);
			}

			swingAction
					.putValue(SwingWindowProxy.DEFAULT_ACTION_VALUES, newValues);
		}
	}

	/**
	 * Runs the print on a helper thread; any exception is kept for the caller, and the finally
	 * block exits the secondary loop so that loop.enter returns in every case.
	 */
	public static class PrintRunnable implements Runnable {
		private final PrinterJob mFinalJob;

		private final SecondaryLoop mLoop;

		private final PrintRequestAttributeSet mAttributes;

		private final IProgress mProgress;

		private final PrintView mPv;

		private final PrintCommandParameters mParameters;

		private final PrinterListConfigurationOptions mPrinterOptions;

		private Exception mPrintException;

		public PrintRunnable(PrinterJob finalJob, SecondaryLoop loop,
				PrintRequestAttributeSet attributes, IProgress progress,
				PrintView pv, PrintCommandParameters parameters,
				PrinterListConfigurationOptions printerOptions) {
			mFinalJob = finalJob;
			mLoop = loop;
			mAttributes = attributes;
			mProgress = progress;
			mPv = pv;
			mParameters = parameters;
			mPrinterOptions = printerOptions;
		}

		public void run() {
			try {
				// Without parameters, or with a reprint count of 1 or less, the document is
				// printed once.
				int repeat = 1;
				if (mParameters != null && mParameters.getReprint() > 1) {
					repeat = mParameters.getReprint();
				}

				// Printer-specific options are looked up by the name of the job's print service.
				final PrinterConfigurationOptions options = mPrinterOptions
						.getPrinter(mFinalJob.getPrintService().getName());

				for (int i = 0; i < repeat; i++) {
					int progressPosition = mProgress.getProgressPosition();

					mPv.print(mFinalJob, mAttributes, mParameters == null ? null
							: mParameters.getDuplicates(), options, mProgress);

					// Move the progress back to its start position for the next repetition
					if (i + 1 < repeat) {
						// The argument is the start position minus the current one, e.g. 10 minus
						// 40 gives -30, which moves the progress back for the next pass.
						mProgress.progress(progressPosition
								- mProgress.getProgressPosition());
					}
				}

			} catch (Exception e) {
				// Kept instead of thrown because this runs on its own thread; print reads it after
				// the loop or direct run has returned.
				mPrintException = e;
			} finally {
				if (mLoop != null) {
					mLoop.exit();
				}
			}
		}
	}

	/**
	 * File chooser that asks before overwriting on save, remembers the folder of the accepted file
	 * in a UI option, and carries the page range edited by PageSelectionAccessory.
	 */
	static class FileChooserDialog extends JFileChooser {

		private final String mOptionName;

		private final AbstractWindow mWindow;

		private final UIOptions mUiOptions;

		private JDialog mDialog;

		private static final long serialVersionUID = 1L;

		/**
		 * All pages, from 1 to Integer.MAX_VALUE, until the accessory parses another range.
		 */
		private PageRange mPages = new PageRange(1, Integer.MAX_VALUE);

		/**
		 * Set by PageSelectionAccessory while the range text fails to parse; it blocks approval.
		 */
		private boolean mPageRangeError;

		private FileChooserDialog(String currentDirectoryPath,
				String optionName, AbstractWindow window, UIOptions uiOptions) {
			super(currentDirectoryPath);
			mOptionName = optionName;
			mWindow = window;
			mUiOptions = uiOptions;
		}

		/**
		 * Approves the selection unless the page range is invalid. When saving
		 * over an existing file, the user has to confirm the overwrite first.
		 * The folder of the selected file is stored in the option of this
		 * dialog.
		 */
		public void approveSelection() {
			// Returning without calling the superclass keeps the dialog open so the user can
			// correct the range.
			if (mPageRangeError) {
				return;
			}

			File f = getSelectedFile();

			if (getDialogType() == JFileChooser.SAVE_DIALOG && f != null
					&& f.exists()) {

				final String message = mWindow.formatMessage(
						"CONFIRM_OVERWRITE_FILE", f);

				// Declining the overwrite also returns early and leaves the dialog open.
				if (!mWindow.yesNoConfirm(message,
						"exportconfirmoverwrite.htm", 8)) {
					return;
				}
			}

			if (f != null) {
				// A file without a parent, such as a bare root, stores its own absolute path
				// instead.
				String parent = f.getParent();
				if (parent == null) {
					parent = f.getAbsolutePath();
				}

				mUiOptions.setStringOption(mOptionName, parent);
			}

			super.approveSelection();
		}

		/**
		 * In save mode the selected filter's format checks the file's extension via
		 * checkAllowedExtensions; the cast relies on getFileChooser turning off the accept-all
		 * filter so every filter is a FileFilterImpl.
		 */
		public File getSelectedFile() {
			File result = super.getSelectedFile();
			if (result != null && getDialogType() == JFileChooser.SAVE_DIALOG) {
				FileFilterImpl filter = (FileFilterImpl) getFileFilter();
				if (filter != null) {
					result = filter.getFileFormat().checkAllowedExtensions(
							result);
				}
			}

			return result;
		}

		protected JDialog createDialog(Component parent)
				throws HeadlessException {
			// The dialog is created when the chooser is shown; only from now on does getDialog
			// return it.
			mDialog = super.createDialog(parent);
			Modality.applyModality(mDialog, Modality.DOCUMENT_MODAL);

			// Just to initialize page selection, if required
			firePropertyChange(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, null,
					getFileFilter());

			return mDialog;
		}

		/**
		 * Returns the dialog of this file chooser.
		 * 
		 * @return JDialog or null if this file chooser has not been shown yet.
		 */
		public JDialog getDialog() {
			return mDialog;
		}

		public PageRange getPages() {
			return mPages;
		}
	}

	/**
	 * Identifies one recorded original by component group and property, so the same property for
	 * menus and for toolbuttons is kept separately.
	 */
	private static class InitialValueKey {
		private final ActionDependentComponents mChangeComponents;

		private final String mProperty;

		InitialValueKey(ActionDependentComponents changeComponents,
				String property) {
			mChangeComponents = changeComponents;
			mProperty = property;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((mChangeComponents == null) ? 0 : mChangeComponents
							.hashCode());
			result = prime * result
					+ ((mProperty == null) ? 0 : mProperty.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final InitialValueKey other = (InitialValueKey) obj;
			if (mChangeComponents == null) {
				if (other.mChangeComponents != null)
					return false;
			} else if (!mChangeComponents.equals(other.mChangeComponents))
				return false;
			if (mProperty == null) {
				if (other.mProperty != null)
					return false;
			} else if (!mProperty.equals(other.mProperty))
				return false;
			return true;
		}

		ActionDependentComponents getChangeComponents() {
			return mChangeComponents;
		}

		String getProperty() {
			return mProperty;
		}

		/**
		 * Gives the action key actually written: the property plus the group name unless the group
		 * is ALL, e.g. "visible" for ALL and "visible" followed by the group name otherwise.
		 */
		String getChangeComponentProperty() {
			if (!ActionDependentComponents.ALL.equals(mChangeComponents)) {
				return mProperty + mChangeComponents.getName();
			} else {
				return mProperty;
			}
		}
	}

	/**
	 * Central property writer: resolves the action, records the original when cua is true,
	 * converts mnemonics, routes procedure data into the parameter object, adds the component
	 * suffix, then hands the putValue to SwingUIUpdate.modifyUI.
	 */
	void setActionProperty(final boolean cua, final AbstractUIAction action,
			Object parameter, final ActionDependentComponents changeComponents,
			String property, Object value) {

		Action swingAction = getAction(action, parameter);
		// With a null parameter the exact match covers only an action without parameter; the
		// fallback takes the raw entry, which may be a SwingActionList.
		if (swingAction == null && parameter == null) {
			swingAction = getAction(action);
		}

		if (swingAction != null) {
			if (cua) {
				storeOriginalPropertyValue(parameter, changeComponents,
						property, swingAction);
			}

			// Swing keeps MNEMONIC_KEY as an Integer, so a Character becomes its code, e.g. 'F'
			// becomes 70.
			if (Action.MNEMONIC_KEY.equals(property) && value instanceof Character) {
				value = new Integer((int) ((Character) value).charValue());
			}

			// For a NullAction the action's own parameter object is edited rather than the
			// caller's; if that parameter is not procedure data the whole call returns before any
			// property is written.
			if (parameter instanceof ExecuteProcedureActionData) {
				if (swingAction instanceof NullAction) {
					parameter = ((NullAction) swingAction).getParameter();
					if (!(parameter instanceof ExecuteProcedureActionData)) {
						return;
					}
				}

				if (value instanceof ExecuteProcedureActionData) {
					((ExecuteProcedureActionData) parameter)
							.assign((ExecuteProcedureActionData) value);
				} else if ("ExtraParameter".equals(property)) {
					((ExecuteProcedureActionData) parameter)
							.setExtraParam((String) value);
				} else if ("ProcedureBase".equals(property)) {
					((ExecuteProcedureActionData) parameter)
							.setProcedureBase((FolderName) value);
				} else if ("ProcedureName".equals(property)) {
					((ExecuteProcedureActionData) parameter)
							.setProcedureName((String) value);
				} else if ("ExecuteCommand".equals(property)) {
					((ExecuteProcedureActionData) parameter)
							.setMTextCommand((String) value);
				}
			}

			// The suffix makes the value specific to one group of components;
			// getActionPropertyValue and SimpleAction.getComponentDependentValue look it up before
			// the general key.
			if (!ActionDependentComponents.ALL.equals(changeComponents)) {
				property = property + changeComponents.getName();
			}

			// Copied into final locals so the deferred Runnable can capture them.
			final String propertyName = property;
			final Object propertyValue = value;
			final Action finalAction = swingAction;

			Runnable r = new Runnable() {

				public void run() {
					finalAction.putValue(propertyName, propertyValue);
				}
			};

			SwingUIUpdate.modifyUI(r, false, true);
		}
	}

	/**
	 * Records an original only the first time a key is seen. Procedure-data properties, as
	 * classified by AbstractProcedureInterpret, share the single key "_EXECUTE_ACTION_DATA_" and
	 * store a clone of the whole parameter object, so a reset restores all its fields together.
	 */
	private void storeOriginalPropertyValue(Object parameter,
			final ActionDependentComponents changeComponents, String property,
			Action swingAction) {
		HashMap initial = (HashMap) swingAction
				.getValue(SwingWindowProxy.DEFAULT_ACTION_VALUES);
		if (initial == null) {
			initial = new HashMap();
			swingAction.putValue(SwingWindowProxy.DEFAULT_ACTION_VALUES,
					initial);
		}

		InitialValueKey initialKey;
		final boolean isExecuteActionData = parameter instanceof ExecuteProcedureActionData
				&& AbstractProcedureInterpret
						.isExecuteProcedureActionDataProperty(property);
		if (isExecuteActionData) {
			initialKey = new InitialValueKey(changeComponents,
					"_EXECUTE_ACTION_DATA_");
		} else {
			initialKey = new InitialValueKey(changeComponents, property);
		}

		if (!initial.containsKey(initialKey)) {
			if (isExecuteActionData) {
				initial.put(initialKey, ((ExecuteProcedureActionData) parameter)
						.clone());
			} else {
				// Reads the suffixed key, the same one setActionProperty writes, so the stored
				// value matches what is later overwritten.
				initial.put(initialKey, swingAction.getValue(initialKey
						.getChangeComponentProperty()));
			}
		}
	}

	/**
	 * Prefers the component-specific value and falls back to the general one, e.g. "visible" with
	 * no toolbutton value set returns the general "visible".
	 */
	Object getActionPropertyValue(Action swingAction, String property,
			ActionDependentComponents component) {
		if (ActionDependentComponents.ALL.equals(component)) {
			return swingAction.getValue(property);
		} else {
			Object result = swingAction
					.getValue(property + component.toString());
			if (result != null) {
				return result;
			} else {
				return swingAction.getValue(property);
			}
		}
	}

	/**
	 * Returns the current properties of the specified action. If there is no
	 * swing action for the action and parameter, it returns null.
	 * 
	 * @param action
	 *            The action which might be null
	 * 
	 * @return The action properties
	 */
	public EditorActionProperties getActionValues(AbstractUIAction action,
			Object parameter, ActionDependentComponents component) {
		Action swingAction = getAction(action, parameter);
		if (swingAction == null) {
			return null;
		}

		Integer m = (Integer) getActionPropertyValue(swingAction,
				Action.MNEMONIC_KEY, component);
		final Character mnemonic = m == null ? null : new Character(
				(char) m.intValue());

		String label = (String) getActionPropertyValue(swingAction,
				Action.NAME, component);
		String description = (String) getActionPropertyValue(swingAction,
				Action.SHORT_DESCRIPTION, component);

		Boolean visible = (Boolean) getActionPropertyValue(swingAction,
				"visible", component);

		ExecuteProcedureActionData actionData = null;
		// Procedure data is taken from the parameter held by the action, and only for
		// NullAction-based actions.
		if (parameter instanceof ExecuteProcedureActionData) {
			if (swingAction instanceof NullAction) {
				Object ad = ((NullAction) swingAction).getParameter();
				if (ad instanceof ExecuteProcedureActionData) {
					actionData = (ExecuteProcedureActionData) ad;
				}
			}
		}

		return new EditorActionProperties(visible == null ? true : visible
				.booleanValue(), label, description, mnemonic, actionData);
	}

	/**
	 * Installs a swing action for the given UI action and parameter. Performing
	 * the swing action performs the UI action on the editor window.
	 * 
	 * @param action
	 *            The action to be added
	 * 
	 * @return The installed action
	 */
	Action installAction(AbstractUIAction action, Object optionalParameter) {
		// A SimpleAction forwards its execution to the editor window with the given parameter.
		Action result = new SimpleAction(action, optionalParameter);
		setupAction(action, result);

		return result;
	}

	public Action installAction(AbstractUIAction action,
			Object optionalParameter, KeyStroke key) {
		Action result = installAction(action, optionalParameter);

		if (key != null) {
			// An accelerator already on the action, for example one placed during setupAction, is
			// kept; the given key is used only when none is set.
			if (result.getValue(Action.ACCELERATOR_KEY) == null) {
				result.putValue(Action.ACCELERATOR_KEY, key);
			}
		}

		return result;
	}

	Action installNullAction(AbstractUIAction action) {
		return installNullAction(action, null);
	}

	/**
	 * A NullAction does nothing when performed but can hold properties and a parameter like any
	 * installed action.
	 */
	Action installNullAction(AbstractUIAction action, Object optionalParameter) {
		Action result = new NullAction(action, optionalParameter);
		setupAction(action, result);

		return result;
	}

	/**
	 * The action must be installed for this parameter; an unset visibility counts as visible.
	 */
	boolean isActionVisible(AbstractUIAction action, Object parameter,
			ActionDependentComponents component) {
		Boolean result = (Boolean) getActionPropertyValue(getAction(action,
				parameter), "visible", component);
		return result == null ? true : result.booleanValue();
	}

	void showAction(boolean cua, AbstractUIAction action, Object parameter,
			ActionDependentComponents changeComponents, boolean show) {
		setActionProperty(cua, action, parameter, changeComponents,
				"visible", Boolean.valueOf(show));
	}

	/**
	 * Selection changes are written with cua false, so they are never recorded for reset.
	 */
	void selectAction(AbstractUIAction action, Object parameter, boolean select) {
		setActionProperty(false, action, parameter,
				ActionDependentComponents.ALL, "selected", Boolean
						.valueOf(select));
	}

	/**
	 * Writes directly on the calling thread, unlike the UI-action overload.
	 */
	void selectAction(Action swingAction, boolean select) {
		if (swingAction != null) {
			swingAction.putValue("selected", Boolean.valueOf(select));
		}
	}

	void enableAction(AbstractUIAction action, final Object parameter,
			final boolean enable) {
		// A null parameter uses the raw entry, which may be a list; otherwise the matching action
		// for the parameter.
		final Action swingAction = parameter == null ? getAction(action)
				: getAction(action, parameter);

		if (swingAction != null) {
			Runnable r = new Runnable() {

				public void run() {
					swingAction.setEnabled(enable);
				}
			};

			SwingUIUpdate.modifyUI(r, false, true);
		}
	}

	boolean isActionEnabled(AbstractUIAction action, Object parameter) {
		// Falls back to the action without parameter; an action that cannot be found counts as
		// disabled.
		Action swingAction = getAction(action, parameter);
		if (swingAction == null) {
			swingAction = getAction(action, null);
		}

		if (swingAction != null) {
			return swingAction.isEnabled();
		}

		return false;
	}

	/**
	 * Placeholder Swing action that stores the UI action and parameter; its NAME is the action
	 * name followed by the parameter's string form, or the bare name without a parameter.
	 */
	private class NullAction extends AbstractAction {

		private static final long serialVersionUID = -509078712691142761L;

		final AbstractUIAction mAction;

		final Object mParameter;

		NullAction(AbstractUIAction action, Object optionalParameter) {
			mAction = action;
			mParameter = optionalParameter;

			final String suffix = optionalParameter == null ? "" : optionalParameter
					.toString();
			putValue(NAME, action.getName() + suffix);
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing to do
		}

		Object getParameter() {
			return mParameter;
		}

		/**
		 * Property writes are serialized on this action's monitor.
		 */
		public void putValue(String key, Object newValue) {
			synchronized (this) {
				super.putValue(key, newValue);
			}
		}
	}

	/**
	 * Action that, when performed, makes the editor window perform its UI action with the stored
	 * parameter.
	 */
	class SimpleAction extends NullAction {

		private static final long serialVersionUID = -2096552734059797868L;

		SimpleAction(AbstractUIAction action, Object optionalParameter) {
			super(action, optionalParameter);
		}

		AbstractUIAction getAction() {
			return mAction;
		}

		/**
		 * Returns the value of this action based on the invocation component.
		 * For an item of a menu, an item of a popup menu or a toolbutton, the
		 * component specific property is queried first. If it is not set, the
		 * default property value is retrieved.
		 * 
		 * @param component
		 *            The invocation component
		 * @param key
		 *            The base key
		 * 
		 * @return The value of the action property.
		 */
		public Object getComponentDependentValue(Object component, String key) {
			Object result = null;

			if (component instanceof JMenuItem) {
				Component parent = (Component) component;

				boolean found = false;
				// Climbs ancestors until one such popup is found or the top is passed.
				while (parent != null) {
					parent = parent.getParent();
					if (parent instanceof JPopupMenu) {
						JPopupMenu popup = (JPopupMenu) parent;

						if (popup.getInvoker() instanceof JMenu) {
							result = getValue(key + ActionDependentComponents.MENUS);
							found = true;
							break;
						}
					}
				}

				if (!found) {
					result = getValue(key + ActionDependentComponents.POPUPS);
				}
			} else if (component instanceof JButton) {
				result = getValue(key + ActionDependentComponents.TOOLBUTTONS);
			}

			if (result == null) {
				result = getValue(key);
			}

			return result;
		}

		public void actionPerformed(ActionEvent e) {
			// Deferred to a later event so the Swing event finishes first; the window is read
			// under the lock and the action is dropped after unregister.
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					final ISwingEditorWindow swingWindow;
					synchronized (mUnRegisterLock) {
						swingWindow = mSwingWindow;
					}

					if (swingWindow != null) {
						swingWindow.safePerformAction(mAction, mParameter);
					}
				}
			});
		}
	}

	/**
	 * Creates the preview view here and passes it on; the print path disposes the print view built
	 * from it.
	 */
	void print(DocumentName documentName, IPreview preview,
			PrintCommandParameters parameters, boolean showDialog,
			PrinterDevice printDevice, IProgress progress)
			throws OperationFailedException {
		final IPreviewView previewView = preview.createPreviewView();
		print(documentName, preview, previewView, parameters, showDialog,
				printDevice, progress);
	}

	/**
	 * Prints the specified document and disposes the print view.
	 * 
	 * This might either occur using the passed parameters or using additionally
	 * a print dialog, depending on <tt>showDialog</tt>.
	 * 
	 * @param documentName
	 *            The document name to be printed
	 * @param previewView
	 *            The preview view used for printing
	 * @param parameters
	 *            The used parameters, might be null for non-commands
	 * @param showDialog
	 *            The flag, if a print dialog should be shown or if the print
	 *            should happen using a default printer
	 * @param progress
	 */
	void print(DocumentName documentName, IPreview preview,
			IPreviewView previewView, PrintCommandParameters parameters,
			boolean showDialog, PrinterDevice printDevice, IProgress progress)
			throws OperationFailedException {
		// Only a Frame can own the print dialog; a dialog-based window passes null.
		final IWindow window = getWindow();
		final Object nativeControl = window == null ? null : window
				.getNativeControl();

		final Frame frame = nativeControl instanceof Frame ? (Frame) nativeControl
				: null;

		final UIOptions uiOptions = getUI().internalGetUIOptions();
		final boolean nativePrintDialog = uiOptions.isUseNativePrintDialog();

		print(frame, nativePrintDialog, documentName, preview, previewView,
				parameters, showDialog, printDevice, getUI()
						.internalGetPrinterOptions(), progress, mLocalizator,
				uiOptions.isSetPrinterPaperSize());
	}

	/**
	 * Shows a print dialog or uses the default or requested printer, then prints on a separate
	 * thread while a secondary event loop keeps the UI responsive, or on the calling thread when
	 * no secondary loop is available. The print view is disposed
	 * on every path.
	 */
	static void print(Frame dialogOwner, boolean nativeDialog,
			DocumentName documentName, IPreview preview,
			IPreviewView previewView, PrintCommandParameters parameters,
			boolean showDialog, PrinterDevice printDevice,
			PrinterListConfigurationOptions printerOptions,
			final IProgress progress, Localizator localizator,
			boolean setPaperSize) throws OperationFailedException {
		// Created before the try so the finally block disposes it on every exit, including a
		// cancelled dialog.
		final PrintView pv = new PrintView(printDevice, previewView,
				setPaperSize);
		try {
			final PrintRequestAttributeSet attributes = PrintAttributes
					.createDefaultAttributes(preview, parameters);

			PrinterJob job;
			if (showDialog) {
				job = PrintAttributes.showPrintDialog(dialogOwner,
						nativeDialog, documentName.getName(), attributes);
				// A null job means the user cancelled the dialog.
				if (job == null) {
					throw new OperationAbortedException();
				}
			} else {
				job = PrinterJob.getPrinterJob();
				// A printer named in the parameters replaces the job's default service.
				if (parameters != null && parameters.getPrinter() != null) {
					try {
						job.setPrintService(parameters.getPrinter());
					} catch (PrinterException e) {
						throw new OperationFailedException(
								"Unable to assign the desired printer to the printer job",
								e);
					}
				}

				// Fail with a localized message, if the job has no printer
				if (job.getPrintService() == null) {
					throw new OperationFailedException(
							"There is no default printer installed.",
							localizator.getString("ERROR_NO_DEFAULT_PRINTER"));
				}
			}

			final ProgressOptions op = new ProgressOptions(31);

			progress.setMessage(localizator.getString("PRINT_PROGRESS_CAPTION"));
			progress.setCancelText(localizator
					.getString("PRINT_PROGRESS_CANCEL_TEXT"));
			// The progress display is set up before printing starts, because PrintRunnable reads
			// its position at the start of each pass.
			progress.updateOptions(op);
			progress.setProgressIndeterminate(true);

			final PrinterJob finalJob = job;

			// Without a secondary loop the print runs on the calling thread.
			final SecondaryLoop loop = ExtendedEventQueue
					.createSecondaryLoop(null);
			// The runnable gets the loop, possibly null, so it can end the loop when done.
			final PrintRunnable r = new PrintRunnable(finalJob, loop,
					attributes, progress, pv, parameters, printerOptions);
			// Wait in a secondary loop until the print thread has finished
			if (loop != null) {
				// The helper thread prints while loop.enter blocks here; enter returns once
				// PrintRunnable calls exit in its finally block.
				new Thread(r).start();
				loop.enter();
			} else {
				r.run();
			}

			// Read only after the print has finished on either path.
			final Exception e = r.mPrintException;
			if (e != null) {
				// A PrinterAbortException means the print was cancelled, so it is reported as an
				// abort rather than a failure.
				if (e instanceof PrinterAbortException) {
					throw new OperationAbortedException();
				} else {
					String message = e.getLocalizedMessage();
					if (message == null) {
						// A missing message becomes empty so the localized error text shows no
						// "null".
						message = "";
					}

					throw new OperationFailedException(MessageFormat.format(
							"Document \"{0}\" could not be printed ({1})",
							documentName, e.getMessage()), localizator
							.formatString("ERROR_PRINTING_FAILED",
									new Object[] { documentName, message }), e);
				}
			}

		} finally {
			pv.dispose();
		}
	}

	/**
	 * Created on the first CUA change to a component.
	 */
	private HashMap getCuaUIDefaults() {
		if (mCuaUIDefaults == null) {
			mCuaUIDefaults = new HashMap();
		}

		return mCuaUIDefaults;
	}

	/**
	 * Components not registered under the label are ignored; the original visibility is recorded
	 * once before the first change.
	 */
	void showUIElement(String cuaLabel, boolean show) {
		final Component element = (Component) mCuaUIComponents.get(cuaLabel);
		if (element != null) {
			HashMap defaults = getCuaUIDefaults();
			String defaultsKey = cuaLabel + UI_DEFAULT_VISIBLE;
			if (defaults.get(defaultsKey) == null) {
				defaults.put(defaultsKey,
						Boolean.valueOf(isUIElementVisible(cuaLabel)));
			}

			element.setVisible(show);

			if (element instanceof SwingMenu) {
				// Keep the CUA visibility flag of the menu in sync
				((SwingMenu) element).setCUAVisible(show);
			}
		}
	}

	boolean isUIElementVisible(String cuaLabel) {
		Component element = (Component) mCuaUIComponents.get(cuaLabel);
		if (element != null) {
			return element.isVisible();
		}

		return false;
	}

	/**
	 * Only NAME on buttons, menus included, is handled; other properties and components are
	 * ignored, and the original text is recorded once.
	 */
	void setUIElementProperty(String cuaLabel, String property, Object value) {
		Component element = (Component) mCuaUIComponents.get(cuaLabel);
		if (element instanceof AbstractButton) {
			AbstractButton menu = (AbstractButton) element;
			if (Action.NAME.equals(property)) {
				HashMap defaults = getCuaUIDefaults();
				String defaultsKey = cuaLabel + UI_DEFAULT_NAME;
				if (defaults.get(defaultsKey) == null) {
					defaults.put(defaultsKey, menu.getText());
				}

				menu.setText((String) value);
			}
		}
	}

	String getUIElementLabel(String cuaLabel) {
		Component element = (Component) mCuaUIComponents.get(cuaLabel);
		if (element instanceof AbstractButton) {
			AbstractButton menu = (AbstractButton) element;
			return menu.getText();
		}

		return null;
	}

	/**
	 * A null extension list uses the format's default extension; the first extension is the one
	 * the filter treats as default, e.g. "jpg" for the image row.
	 */
	private FileFilterImpl createFileFilter(ExportFileFormat format,
			String[] extension, String resourceId) {
		if (extension == null) {
			extension = new String[] { format.getDefaultExtension() };
		}

		return new FileFilterImpl(extension, extension[0], mLocalizator
				.getString(resourceId), format);
	}

	private static final String[] MTEXT_EXTENSIONS = new String[] { "mtx" };

	private static final String[] MTEXTZ_EXTENSIONS = new String[] { "mtxz" };

	private static final String[] IMAGE_EXTENSIONS = new String[] { "jpg",
			"jpeg", "png", "gif", "bmp", "tif", "tiff" };

	/**
	 * Rows of format, extensions or null, and a resource key for the filter label; the row order
	 * is the order the filters appear in the chooser.
	 */
	private static final Object[][] FILE_CHOOSER_FORMATS;

	static {
		FILE_CHOOSER_FORMATS = new Object[14][];
		FILE_CHOOSER_FORMATS[0] = new Object[] {
				ExportFileFormat.MTEXT_RAW_DOCUMENT, MTEXT_EXTENSIONS,
				"FILE_EXTENSION_TEXT" };
		FILE_CHOOSER_FORMATS[1] = new Object[] {
				ExportFileFormat.MTEXT_RAW_DOCUMENT_SYSTEM_ENCODING,
				MTEXT_EXTENSIONS, "FILE_EXTENSION_TEXT_SYSTEM_ENCODING" };
		FILE_CHOOSER_FORMATS[2] = new Object[] {
				ExportFileFormat.MTEXT_RAW_DOCUMENT_UNICODE, MTEXT_EXTENSIONS,
				"FILE_EXTENSION_TEXT_UNICODE" };
		FILE_CHOOSER_FORMATS[3] = new Object[] {
				ExportFileFormat.MTEXT_RAW_DOCUMENT_UTF8, MTEXT_EXTENSIONS,
				"FILE_EXTENSION_TEXT_UTF8" };

		FILE_CHOOSER_FORMATS[4] = new Object[] {
				ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, MTEXTZ_EXTENSIONS,
				"FILE_EXT_COMPOUND" };
		FILE_CHOOSER_FORMATS[5] = new Object[] { ExportFileFormat.AFP, null,
				"FILE_EXT_AFP" };

		FILE_CHOOSER_FORMATS[6] = new Object[] { ExportFileFormat.PDF, null,
				"FILE_EXT_PDF" };
		FILE_CHOOSER_FORMATS[7] = new Object[] {
				ExportFileFormat.OPEN_DOCUMENT, null,
				"FILE_EXT_OPEN_DOCUMENT" };
		FILE_CHOOSER_FORMATS[8] = new Object[] {
				ExportFileFormat.FORMATTING_OBJECTS, null,
				"FILE_EXT_FORMATTED_OBJECTS" };
		FILE_CHOOSER_FORMATS[9] = new Object[] { ExportFileFormat.MTEXT_LST,
				null, "FILE_EXT_MTEXT_LST" };

		FILE_CHOOSER_FORMATS[10] = new Object[] { ExportFileFormat.MTEXT_DOM,
				null, "FILE_EXT_MTEXT_DOM" };
		FILE_CHOOSER_FORMATS[11] = new Object[] {
				ExportFileFormat.EMBEDDED_IMAGE_FILE, IMAGE_EXTENSIONS,
				"FILE_EXT_IMAGES" };
		FILE_CHOOSER_FORMATS[12] = new Object[] {
				ExportFileFormat.OPEN_XML_WORD_DOCUMENT,
				new String[] { "docx" }, "FILE_EXT_DOCX" };
		FILE_CHOOSER_FORMATS[13] = new Object[] { ExportFileFormat.ALL_FILES,
				null, "FILE_EXT_ALL" };
	}

	FileChooserDialog getFileChooser(final AbstractWindow window, int type,
			Set<ExportFileFormat> formats, ExportFileFormat defaultFormat,
			FolderAccessRights accessRights) {
		// types 1 and 2 are export dialogs, type 0 opens a file
		final boolean export = type == 1 || type == 2;

		final String optionName = export ? "ExportDialogInitialFolder"
				: "ImportDialogInitialFolder";

		final UIOptions uiOptions = window.internalGetUIOptions();

		String initial = uiOptions.getStringOption(optionName);
		// An empty stored folder becomes null so the chooser opens in its default directory.
		if ("".equals(initial)) {
			initial = null;
		}

		final FileChooserDialog dlg = new FileChooserDialog(initial,
				optionName, window, uiOptions);
		SwingUIDialog.configure(dlg, getUI().getDialogConfiguration());

		PageSelectionAccessory pageSelection = null;
		if (type == 0) {
			dlg.setDialogTitle(mLocalizator.getString("OPEN_FILE_CAPTION"));
			dlg.setDialogType(JFileChooser.OPEN_DIALOG);
			window.getUI().getHelpSystem().enableHelpKey(dlg,
					"dokumentimportieren1.htm");
		} else {
			dlg.setDialogTitle(mLocalizator.getString("SAVE_FILE_CAPTION"));
			dlg.setDialogType(JFileChooser.SAVE_DIALOG);
			window.getUI().getHelpSystem().enableHelpKey(dlg,
					"dokumentexportieren1.htm");

			// The page-range panel is wired only for save dialogs; it appears once a PDF filter is
			// chosen.
			pageSelection = new PageSelectionAccessory(dlg, mLocalizator);
			dlg.addPropertyChangeListener(pageSelection);
		}

		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dlg.setMultiSelectionEnabled(false);
		dlg.setSelectedFile(null);

		boolean allowPrint = true;
		// Without access rights printing counts as allowed.
		if (accessRights != null) {
			allowPrint = accessRights
					.isPermissionGranted(AccessPermission.PRINT_DOCUMENTS);
		}

		// Turning off the accept-all filter keeps every filter a FileFilterImpl, which
		// getSelectedFile relies on.
		dlg.setAcceptAllFileFilterUsed(false);

		FileFilterImpl defaultFilter = null;
		for (int i = 0; i < FILE_CHOOSER_FORMATS.length; i++) {
			if (formats.contains(FILE_CHOOSER_FORMATS[i][0])) {
				final ExportFileFormat fileFormat = (ExportFileFormat) FILE_CHOOSER_FORMATS[i][0];

				// Do not show pdf option for export, if it is not allowed
				if (allowPrint || !export
						|| !ExportFileFormat.PDF.equals(fileFormat)) {
					FileFilterImpl filter = createFileFilter(fileFormat,
							(String[]) FILE_CHOOSER_FORMATS[i][1],
							(String) FILE_CHOOSER_FORMATS[i][2]);

					// The first added filter is the default unless a later row matches
					// defaultFormat, e.g. with raw documents and PDF offered and PDF as default,
					// the PDF filter is selected.
					if (defaultFilter == null
							|| FILE_CHOOSER_FORMATS[i][0].equals(defaultFormat)) {
						defaultFilter = filter;
					}

					dlg.addChoosableFileFilter(filter);
				}
			}
		}

		if (defaultFilter != null) {
			dlg.setFileFilter(defaultFilter);
		}

		return dlg;
	}

	/**
	 * Shows a page-range panel only while the PDF filter is selected and writes the parsed range
	 * and the error flag into the chooser.
	 */
	static class PageSelectionAccessory implements PropertyChangeListener {

		private final FileChooserDialog mFileChooser;

		private JComponent mAccessory;

		private JRadioButton mAllButton;

		JRadioButton mRangeButton;

		private JTextField mRangeText;

		private JLabel mErrorLabel;

		private final SwingLocalizator mLocalizator;

		public PageSelectionAccessory(FileChooserDialog fileChooser,
				SwingLocalizator localizator) {
			mFileChooser = (fileChooser);
			mLocalizator = localizator;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY
					.equals(evt.getPropertyName())) {
				ExportFileFormat fmt = null;
				if (evt.getNewValue() instanceof FileFilterImpl) {
					fmt = ((FileFilterImpl) evt.getNewValue()).getFileFormat();
				}

				checkShowPageSelection(fmt);
			}
		}

		/**
		 * Adds the accessory for page selection. Usually it is called as
		 * reaction to the file chosser filter in the save dialog.
		 * 
		 * @param fmt
		 *            The new current format
		 */
		void checkShowPageSelection(final ExportFileFormat fmt) {
			final boolean selectPages = ExportFileFormat.PDF.equals(fmt);
			if (selectPages) {
				JDialog dialog = mFileChooser.getDialog();
				if (dialog != null) {
					// Adding a component that already has a parent moves it, so choosing PDF again
					// does not add the panel twice.
					dialog.getContentPane().add(getAccessory(),
							BorderLayout.SOUTH);
					dialog.pack();
				}
			} else if (mAccessory != null) {
				// Removal is only needed when the panel has been built.
				JDialog dialog = mFileChooser.getDialog();
				if (dialog != null) {
					dialog.getContentPane().remove(getAccessory());
					dialog.pack();
				}
			}
		}

		/**
		 * All pages gives 1 to Integer.MAX_VALUE; otherwise the text is parsed. A parse failure
		 * keeps the previous range, shows the localized error and sets the flag that blocks
		 * approveSelection.
		 */
		final void updatePageRange() {
			String error = "";

			if (mAllButton.isSelected()) {
				mFileChooser.mPages = new PageRange(1, Integer.MAX_VALUE);
			} else {
				try {
					mFileChooser.mPages = new PageRange(mRangeText.getText());
				} catch (IllegalArgumentException e) {
					error = mLocalizator.getString("INVALID_PAGE_RANGE");
				}

			}

			mFileChooser.mPageRangeError = error.length() > 0;
			mErrorLabel.setText(error);
		}

		/**
		 * Built once on first use and reused each time PDF is selected.
		 */
		private JComponent getAccessory() {
			if (mAccessory == null) {
				mAccessory = new JPanel();

				mAllButton = new JRadioButton();
				SwingLocalizator.setButtonTitle(mLocalizator
						.getString("PAGE_RANGE_ALL"), mAllButton);

				mRangeButton = new JRadioButton();
				SwingLocalizator.setButtonTitle(mLocalizator
						.getString("PAGE_RANGE_SELECT"), mRangeButton);

				mRangeText = new JTextField();

				mErrorLabel = new JLabel();
				mErrorLabel.setForeground(Color.RED);

				ButtonGroup buttonGroup = new ButtonGroup();
				buttonGroup.add(mAllButton);
				buttonGroup.add(mRangeButton);

				// Selected before any listener is attached, so building the panel does not run
				// updatePageRange.
				mAllButton.setSelected(true);

				final ChangeListener updateStateListener = new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
						updatePageRange();
					}
				};

				mAllButton.addChangeListener(updateStateListener);
				mRangeButton.addChangeListener(updateStateListener);

				// The default text is set before the document listener is added, so it does not
				// select the range button.
				mRangeText.setText("1-*");
				// Any edit of the text selects the range button and reparses, so typing switches
				// to the range mode.
				mRangeText.getDocument().addDocumentListener(
						new DocumentListener() {

							public void removeUpdate(DocumentEvent e) {
								mRangeButton.setSelected(true);
								updatePageRange();
							}

							public void insertUpdate(DocumentEvent e) {
								mRangeButton.setSelected(true);
								updatePageRange();
							}

							public void changedUpdate(DocumentEvent e) {
								mRangeButton.setSelected(true);
								updatePageRange();
							}
						});

				mRangeText.setPreferredSize(new Dimension(150, 0));

				JPanel innerPanel = new JPanel();
				TitledBorder border = new TitledBorder(mLocalizator
						.getString("PAGE_RANGE_TITLE"));
				innerPanel.setBorder(border);

				GroupLayout mainLayout = new GroupLayout(mAccessory);
				mAccessory.setLayout(mainLayout);

				mainLayout.setHorizontalGroup(mainLayout.createSequentialGroup()
						.addGap(36).addComponent(innerPanel));
				mainLayout.setVerticalGroup(mainLayout.createSequentialGroup()
						.addComponent(innerPanel));

				GroupLayout layout = new GroupLayout(innerPanel);
				innerPanel.setLayout(layout);

				layout.setHorizontalGroup(layout.createParallelGroup()
						.addComponent(mAllButton).addGroup(
								layout.createSequentialGroup().addComponent(
										mRangeButton).addComponent(mRangeText,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.PREFERRED_SIZE)).addComponent(
								mErrorLabel));
				layout.setVerticalGroup(layout.createSequentialGroup()
						.addComponent(mAllButton).addGroup(
								layout.createParallelGroup().addComponent(
										mRangeButton).addComponent(mRangeText))
						.addComponent(mErrorLabel).addGap(6));

				// Widens the text field when the border title is wider: width is the ceiling of
				// 1.2 times the title width, e.g. a 200-pixel title gives 240; if that exceeds the
				// panel's preferred width, the field gets 240 minus the range button's width.
				Dimension prefSize = innerPanel.getPreferredSize();
				int width = (int) Math.ceil(1.2 * SwingUtil.getStringWidth(
						border.getTitle(), border.getTitleFont()));

				if (width > prefSize.width) {
					mRangeText.setPreferredSize(new Dimension(width
							- mRangeButton.getPreferredSize().width, 0));
				}
			}

			return mAccessory;
		}
	}

	/**
	 * Adds one export and one import item per distinct mime subtype; a later row with the same
	 * subtype is skipped, so the name comes from the first row. The labels use the prefixes that
	 * showWindowMenuCuaItem parses.
	 */
	void appendExportImportCuaInfo(final List list) {
		final UIOptions uiOptions = mSwingWindow.getUI().internalGetUIOptions();

		final HashMap added = new HashMap();
		for (int i = 0; i < SwingWindowProxy.FILE_CHOOSER_FORMATS.length; i++) {
			final ExportFileFormat fmt = (ExportFileFormat) SwingWindowProxy.FILE_CHOOSER_FORMATS[i][0];

			String mime = fmt.getMimeType();
			mime = mime.substring(mime.indexOf('/') + 1);
			if (!added.containsKey(mime)) {
				added.put(mime, mime);

				boolean visible = uiOptions.isExportFileFormats(fmt.getIdent());
				String name = mLocalizator
						.getString((String) SwingWindowProxy.FILE_CHOOSER_FORMATS[i][2]);

				CuaInfoItem item = new CuaInfoItem(EXFMT + "_" + mime, name, "",
						"", Boolean.valueOf(visible));
				list.add(item);

				visible = uiOptions.isImportFileFormats(fmt.getIdent());
				item = new CuaInfoItem(IMFMT + "_" + mime,
						name, "", "", Boolean.valueOf(visible));
				list.add(item);
			}
		}
	}

	/**
	 * Besides the window menu items, reports the detachable toolbars option under the label
	 * "FLOATTOOLB".
	 */
	void appendWindowMenuCuaInfo(List list) {
		mMenuWindowManager.appendWindowMenuCuaInfo(list);

		boolean visible = mSwingWindow.getUI().internalGetUIOptions()
				.isDetachableToolbars();
		CuaInfoItem item = new CuaInfoItem("FLOATTOOLB", "", "",
				"", Boolean.valueOf(visible));
		list.add(item);
	}

	void installShortcut(JComponent component, AbstractUIAction action,
			KeyStroke keyStroke) {
		installShortcut(component, action, null, keyStroke);
	}

	/**
	 * The action map key is the action name plus the parameter string, the same form as
	 * NullAction's NAME. Nothing is bound when no matching action is installed.
	 */
	void installShortcut(JComponent component, AbstractUIAction action,
			Object parameter, KeyStroke keyStroke) {
		Action swingAction = getAction(action, parameter);
		if (swingAction != null) {
			String actionName = action.getName();
			if (parameter != null) {
				actionName = actionName + parameter.toString();
			}
			component.getActionMap().put(actionName, swingAction);

			component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					keyStroke, actionName);
		}
	}

	/**
	 * InputMap.keys returns only this map's own bindings, so bindings held by parent input maps
	 * are not reported.
	 */
	boolean isShortcutInUse(JComponent component, KeyStroke keyStroke) {
		InputMap inputMap = component
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke[] keys = inputMap.keys();
		if (keys != null) {
			for (KeyStroke k : keys) {
				if (keyStroke.equals(k)) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	/**
	 * Only the key binding is removed; the action map entry stays.
	 */
	void removeShortcut(JComponent component, KeyStroke keyStroke) {
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
				keyStroke);
	}

	/**
	 * Returns the first JDialog, Frame or JInternalFrame ancestor, including the container itself;
	 * without one the topmost ancestor is returned, and null only for null input.
	 */
	Container findParentForm(Container container) {
		while (container != null) {
			if (container instanceof JDialog) {
				return container;
			} else if (container instanceof JFrame) {
				return container;
			} else if (container instanceof Frame) {
				return container;
			} else if (container instanceof JInternalFrame) {
				return container;
			}

			Container next = container.getParent();
			if (next == null) {
				return container;
			}

			container = next;
		}

		return null;
	}

	/**
	 * With dialog printing the hint comes from the dialog action; otherwise it names the default
	 * printer, or an empty name when none is installed.
	 */
	void setupPrintButtonHint(AbstractUIAction printUIAction,
			AbstractUIAction printDialogUIAction) {
		final UI ui = mSwingWindow.getUI();

		final UIOptions uiOptions = ui.internalGetUIOptions();
		final boolean printDialog = uiOptions.isPrintWithDialog();

		Action printAction = getAction(printUIAction);
		if (printAction != null) {
			String hint;

			if (printDialog) {
				hint = mLocalizator.getHint("ac_"
						+ printDialogUIAction.getName());
			} else {
				// Default printing
				final PrintService ps = PrintServiceLookup
						.lookupDefaultPrintService();

				String printerName = ps == null ? "" : ps.getName();
				hint = mLocalizator.formatString("ac_"
						+ printUIAction.getName() + "_hint",
						new String[] { printerName });
			}

			printAction.putValue(Action.SHORT_DESCRIPTION, hint);
		}
	}

	void addUIComponent(String cuaLabel, Component component) {
		mCuaUIComponents.put(cuaLabel, component);
	}

	void setMainPane(Container pane) {
		mMainPane = pane;
	}

	/**
	 * mMainPane must be set before this; the component is tracked for removal on unregister.
	 */
	void addToMainPane(Component component) {
		mMainPane.add(component);
		mAddedComponents.add(component);
	}

	void addToMainPane(Component component, Object constraints) {
		mMainPane.add(component, constraints);
		mAddedComponents.add(component);
	}

	private void removeFromParent(Component component) {
		if (component != null) {
			Container parent = component.getParent();
			if (parent != null) {
				parent.remove(component);
			}
		}
	}

	/**
	 * Removes the key from the component's action map and every parent map, returning the nearest
	 * action found, so the name cannot be resolved through any ancestor map afterwards.
	 */
	static Action removeActionFrom(Object key, JComponent component) {
		Action result = null;

		ActionMap map = component.getActionMap();
		while (map != null) {
			if (result == null) {
				result = map.get(key);
			}

			map.remove(key);
			map = map.getParent();
		}

		return result;
	}

	/**
	 * Taking "takeFocus" out of the menu bar's maps stops bindings to that name from reaching it,
	 * so the main menu gets focus only through performFocusMainMenu.
	 */
	void setupFocusMenuAction(JMenuBar menu) {
		mMainMenu = menu;
		mSwingFocusMenuAction = removeActionFrom("takeFocus", menu);
	}

	void performFocusMainMenu() {
		if (mSwingFocusMenuAction != null) {
			mSwingFocusMenuAction.actionPerformed(new ActionEvent(mMainMenu, 0,
					"takeFocus"));
		}
	}

	SwingMenuWindowManager getMenuWindowManager() {
		return mMenuWindowManager;
	}

	/**
	 * Creates a component listener which manages the visibility of the parent
	 * of the listened component. When the component is shown, the parent is
	 * shown too. When it is hidden, the parent stays visible only if it still
	 * contains another visible component which is not a separator.
	 * 
	 * @return The created component listener
	 */
	static ComponentListener createHideToolbarListener() {
		return new ComponentAdapter() {

			public void componentHidden(ComponentEvent e) {
				final Component button = e.getComponent();
				final Container parent = button.getParent();
				if (parent != null) {
					checkShowToolbar(parent, false);
				}
			}

			public void componentShown(ComponentEvent e) {
				final Component button = e.getComponent();
				final Container parent = button.getParent();
				if (parent != null) {
					checkShowToolbar(parent, true);
				}
			}
		};
	}

	/**
	 * Hiding only happens when no visible child other than a separator remains, e.g. a toolbar
	 * with one hidden button and one separator is hidden; showing always succeeds.
	 */
	private static void checkShowToolbar(Container toolbar, boolean visible) {
		if (toolbar != null) {
			try {
				if (!visible) {
					// Keep the toolbar visible, if it has a visible component
					for (int i = 0; i < toolbar.getComponentCount(); i++) {
						final Component c = toolbar.getComponent(i);

						if (c != null && c.isVisible()
								&& !(c instanceof JToolBar.Separator)) {
							visible = true;
							break;
						}
					}
				}

				toolbar.setVisible(visible);
			} catch (RuntimeException e) {
				// Visibility update is best effort only
			}
		}
	}

	/**
	 * Creates a listener which listens on component added and component removed
	 * event in order to show or hide the specified component. The component
	 * will get visible as soon as there is one child component, and becomes
	 * invisible, if there is no visible child component.
	 * 
	 * @return The created container listener
	 */
	static ContainerListener createDetachToolbarListener() {
		return new ContainerListener() {

			// A removed child hides the container unless a visible non-separator remains; an added
			// child always shows it.
			public void componentRemoved(ContainerEvent e) {
				checkShowToolbar(e.getContainer(), false);
			}

			public void componentAdded(ContainerEvent e) {
				checkShowToolbar(e.getContainer(), true);
			}
		};
	}

	void setCurrentModelDialog(IDialog currentModelDialog){
		mModelDialogFocusListener.setCurrentModelDialog(currentModelDialog);
	}

	/**
	 * While a dialog is current, a registered component that gains focus sends it back: first to
	 * the dialog control, then to the component that lost focus if that lies inside the dialog,
	 * else to the last such component remembered.
	 */
	private static class ModelDialogFocusListener extends FocusAdapter {

		private IDialog mCurrentModelDialog;

		private Component mLastFocusable;

		public void focusGained(FocusEvent e) {
			if (mCurrentModelDialog != null) {
				Component c = (Component) mCurrentModelDialog.getNativeControl();

				Component previous = e.getOppositeComponent();

				// Focusing the dialog first brings it forward before focus returns to the
				// remembered component within it.
				c.requestFocus();
				if (parentMatches(c, previous)) {
					previous.requestFocus();
					mLastFocusable = previous;
				} else if (mLastFocusable != null) {
					mLastFocusable.requestFocus();
				}
			}
		}

		IDialog getCurrentModelDialog() {
			return mCurrentModelDialog;
		}

		/**
		 * Clears the remembered component, since it belonged to the previous dialog; null turns
		 * redirection off.
		 */
		void setCurrentModelDialog(IDialog currentModelDialog) {
			mCurrentModelDialog = currentModelDialog;
			mLastFocusable = null;
		}

		/**
		 * True when c is parent or any descendant of it, found by walking c's ancestors.
		 */
		private boolean parentMatches(Component parent, Component c) {
			if (c == parent) {
				return true;
			} else if (c == null) {
				return false;
			} else {
				return parentMatches(parent, c.getParent());
			}
		}

		void focusCurrentModelDialog() {
			if (mCurrentModelDialog != null) {
				mCurrentModelDialog.requestFocus();
			}
		}
	}

	void registerModelDialogFocusListener(Component component) {
		registerModelDialogFocusListener(component, false);
	}

	/**
	 * Each component is recorded for removal on unregister; with recursion all current descendants
	 * are covered, but children added later are not.
	 */
	void registerModelDialogFocusListener(Component component, boolean recursive) {
		component.addFocusListener(mModelDialogFocusListener);
		mFocusListenerComponents.add(component);

		if (recursive && component instanceof Container) {
			Container container = (Container) component;

			for (int i = 0; i < container.getComponentCount(); i++) {
				registerModelDialogFocusListener(container.getComponent(i),
						recursive);
			}
		}
	}

	boolean isShowingModelDialog() {
		if (this.mModelDialogFocusListener.getCurrentModelDialog() != null) {
			return true;
		}
		return false;
	}

	void focusModelDialog() {
		mModelDialogFocusListener.focusCurrentModelDialog();
	}

	/**
	 * Looks in the cache, then in the Configuration project through the resource provider, then in
	 * a class-path resource; the document is parsed and version-checked before caching. Provider
	 * failures are only logged, but a configuration missing from both places raises an exception.
	 */
	protected UIConfiguration getUIConfiguration(String configurationName)
			throws UIConfigurationException {
		UIConfiguration uiConfiguration = mUIConfigurations
				.get(configurationName);

		if (uiConfiguration == null) {
			uiConfiguration = new UIConfiguration();
			IResourceProvider resourceProvider = getUI().getResourceProvider();
			InputStream is = null;

			try {
				FolderName confFolder = FolderName
						.fromProjectName(CONFIGURATION_PROJECT_NAME);
				IResource resource = resourceProvider.loadResource(confFolder,
						new DocumentName(confFolder, configurationName),
						ResourceType.GENERIC);
				Source source = resource.getSource();

				// Only a stream source gives an input stream; other sources fall through to the
				// class-path resource.
				if (source instanceof StreamSource) {
					StreamSource streamSource = (StreamSource) source;

					is = streamSource.getInputStream();
				} else {
					// Unknown resource, fall back to the default values
					Debug
							.message(
									"Unable to read client ui configuration. Unknown resource. Using default values.",
									3);
				}

			} catch (InvalidFolderNameException ex) {
				Debug
						.message(
								"Unable to read client ui configuration. Using default values. Reason: "
										+ ex.getMessage(), 3);
			} catch (ResourceNotFoundException e) {
				// It is ok
				Debug
						.message(
								"Client ui configuration not found. Using default values.",
								5);
			} catch (ProviderException ex) {
				Debug
						.message(
								"Unable to read client ui configuration. Using default values. Reason: "
										+ ex.getMessage(), 3);
			}

			try {
				if (is == null) {
					// A relative name resolves against this class's package on the class path.
					URL configuratitonURL = getClass().getResource(
							configurationName);
					if (configuratitonURL == null) {
						throw new UIConfigurationException(
								"Ui configuration not found. Configuration name: "
										+ configurationName);
					}

					is = configuratitonURL.openStream();
				}

				uiConfiguration.loadFromXml(is);

				// A failed version check throws before caching, so the next call tries again.
				if (!uiConfiguration.checkVersion()) {
					StringBuffer message = new StringBuffer();
					message
							.append("Invalid ui configuration version. Configuration name: ");
					message.append(configurationName);
					message.append(", minimum version: 1.0.0");

					message
							.append(", current configuration version: ");
					message.append(uiConfiguration.getVersion());

					throw new UIConfigurationException(message.toString());
				}

				// Cached only after parsing and the version check succeed.
				mUIConfigurations.put(configurationName, uiConfiguration);
			} catch (IOException ex) {
				Debug.message(
						"Unable to read ui configuration definition. Reason: "
								+ ex.getMessage(), 2);
				throw new UIConfigurationException(ex);
			} catch (SAXException ex) {
				Debug.message(
						"Unable to read ui configuration definition. Reason: "
								+ ex.getMessage(), 2);
				throw new UIConfigurationException(ex);
			}
		}

		return uiConfiguration;
	}

	/**
	 * Factories registered per UI action; actions without a factory are skipped when menus and
	 * toolbars are built.
	 */
	protected HashMap<AbstractUIAction, UIFactory> getUIFactories() {
		return mUIFactories;
	}

	/**
	 * Button groups here are local to one toolbar. Each item's visibility is applied for
	 * toolbuttons only; unknown actions are logged and skipped.
	 */
	private void setupToolbar(JToolBar toolbar, UIToolbar uiToolbar) {
		final List<UIComponent> items = uiToolbar.getComponents();

		final Map<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();

		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			UIComponent uiComponent = (UIComponent) iterator.next();

			if (uiComponent instanceof UISeparatorItem) {
				toolbar.addSeparator(TOOLBAR_SEPARATOR_DIMENSION);
			} else if (uiComponent instanceof UIItem) {
				final UIItem uiItem = (UIItem) uiComponent;

				final String actionId = uiItem.getActionId();
				final String cuaId = uiItem.getCuaId();
				final String parameterId = uiItem.getParameter();
				final boolean visible = uiItem.isVisible();
				final String groupId = uiItem.getGroupId();
				Object parameter = ActionParameterFactory
						.getParameter(parameterId);
				AbstractUIAction action = mSwingWindow
						.getActionFromName(actionId);
				if (action != null) {
					UIFactory uiFactory = getUIFactories().get(
							action);
					if (uiFactory != null) {
						if (groupId != null && !"".equals(groupId)) {
							ButtonGroup buttonGroup = buttonGroups
									.get(groupId);
							if (buttonGroup == null) {
								buttonGroup = new ButtonGroup();
								buttonGroups.put(groupId, buttonGroup);
							}

							// Grouped items are added without their parameter.
							uiFactory.addToolbarItem(action, cuaId, toolbar,
									buttonGroup);
						} else {
							uiFactory.addToolbarItem(action, parameter, cuaId,
									toolbar);
						}

						// Written with cua false, so configured visibility is not recorded as a
						// CUA original.
						showAction(false, action, parameter,
								ActionDependentComponents.TOOLBUTTONS, visible);
					}
				} else {
					Debug.message("Unknown action \"" + actionId
							+ "\" configured for a toolbar in ui.layout.xml.",
							5);
				}
			} // else ignore unknown component
		}

		toolbar.setVisible(uiToolbar.isVisible());
	}

	/**
	 * "File" becomes "MENU_FILE_LABEL"; when the localizator returns that key unchanged, meaning
	 * it is undefined, the raw menu name is used.
	 */
	private String getMenuResourceName(String menuName) {
		String menuResourceName = "MENU_" + menuName.toUpperCase() + "_LABEL";
		String string = mLocalizator.getString(menuResourceName);

		// String is not defined and getString() returns the name
		if (menuResourceName.equals(string)) {
			return menuName;
		}

		return menuResourceName;
	}

	HashMap<String, JMenu> getMenus() {
		return mMenus;
	}

	HashMap<AbstractUIAction, JMenuItem> getMenuItems() {
		return mMenuItems;
	}

	HashMap<String, ButtonGroup> getButtonGroups() {
		return mButtonGroups;
	}

	/**
	 * Builds items recursively: separators keep their names, actions go through their factory, and
	 * submenus with a CUA id become CUA elements.
	 */
	private void setupMenu(final List<UIComponent> items, final JMenu jMenu) {
		Iterator iteratorItem = items.iterator();
		while (iteratorItem.hasNext()) {
			UIComponent uiComponent = (UIComponent) iteratorItem.next();

			if (uiComponent instanceof UISeparatorItem) {
				String name = ((UISeparatorItem) uiComponent).getName();
				JPopupMenu.Separator separator = new SwingNamedSeparator(name);
				jMenu.add(separator);
			} else if (uiComponent instanceof UIItem) {
				final UIItem uiItem = (UIItem) uiComponent;

				final String actionId = uiItem.getActionId();
				final String cuaId = uiItem.getCuaId();
				final String parameterId = uiItem.getParameter();
				final boolean visible = uiItem.isVisible();
				final String groupId = uiItem.getGroupId();
				final boolean placeholder = uiItem.isPlaceholder();
				final Object parameter = ActionParameterFactory
						.getParameter(parameterId);

				final AbstractUIAction action = mSwingWindow
						.getActionFromName(actionId);
				if (action != null) {
					UIFactory uiFactory = getUIFactories().get(
							action);

					if (uiFactory != null) {
						final JMenuItem menuItem;

						if (groupId != null && !"".equals(groupId)) {
							ButtonGroup buttonGroup = mButtonGroups
									.get(groupId);
							if (buttonGroup == null) {
								buttonGroup = new ButtonGroup();
								mButtonGroups.put(groupId, buttonGroup);
							}

							menuItem = uiFactory.addMenuItem(action, parameter,
									cuaId, jMenu, buttonGroup);
						} else {
							menuItem = uiFactory.addMenuItem(action, parameter,
									cuaId, jMenu);
						}

						// Keyed by action alone, so an action placed in two menus keeps only the
						// item created last.
						mMenuItems.put(action, menuItem);

						// A placeholder item is hidden in menus whatever its visible flag says.
						showAction(false, action, parameter,
								ActionDependentComponents.MENUS, visible
										&& !placeholder);
					}
				} else {
					Debug.message("Unknown action \"" + actionId
							+ "\" configured for a menu in ui.layout.xml.",
							5);
				}
			} else if (uiComponent instanceof UIMenu) {
				UIMenu uiMenu = (UIMenu) uiComponent;

				JMenu submenu = new SwingMenu();
				final List<UIComponent> components = uiMenu.getComponents();
				setupMenu(components, submenu);

				String name = uiMenu.getName();
				String cuaId = uiMenu.getCuaId();
				if (cuaId != null && !"".equals(cuaId)) {
					EditorCuaMap.addUIElement(cuaId);

					// for getting the menu dynamically
					addUIComponent(cuaId, submenu);
				}

				mLocalizator
						.setupMenu(getMenuResourceName(name), submenu);
				// Submenus share mMenus with top-level menus; a later menu with the same name
				// replaces the earlier entry.
				mMenus.put(name, submenu);
				jMenu.add(submenu);
			} // else ignore unknown component
		}
	}

	JMenuBar setupMainMenu(UIConfiguration uiConfigurtion) {
		JMenuBar result = new JMenuBar();

		List<UIMenu> menus = uiConfigurtion.getMenus();

		Iterator iteratorMenu = menus.iterator();
		while (iteratorMenu.hasNext()) {
			UIMenu uiMenu = (UIMenu) iteratorMenu.next();
			final JMenu jMenu;

			// The Window menu is taken from the manager, its configured items are not read, and it
			// is not put into mMenus.
			if (MENU_WINDOW_NAME.equals(uiMenu.getName())) {
				jMenu = getMenuWindowManager().getMenuWindow();
			} else {
				jMenu = new SwingMenu();

				String menuName = uiMenu.getName();
				mLocalizator.setupMenu(
						getMenuResourceName(menuName), jMenu);
				mMenus.put(menuName, jMenu);

				List<UIComponent> items = uiMenu.getComponents();
				setupMenu(items, jMenu);
			}

			boolean visible = uiMenu.isVisible();
			jMenu.setVisible(visible);
			result.add(jMenu);
		}

		// Done after all menus exist so the focus action is taken from the finished bar.
		setupFocusMenuAction(result);
		return result;
	}

	JToolBar setupToolbar(HashMap<ToolbarEnum, JToolBar> toolbars,
			UIToolbar uiToolbar) {
		JToolBar toolbar = new JToolBar();
		toolbar.setBorderPainted(false);
		setupToolbar(toolbar, uiToolbar);

		// The toolbar is registered under the enum constant derived from its configured name.
		toolbars.put(ToolbarEnum.fromName(uiToolbar.getName()), toolbar);

		return toolbar;
	}

	/**
	 * Row toolbars are created on demand as horizontal, non-floating, left-aligned bars and
	 * appended to the main toolbar in the order rows are first requested.
	 */
	JToolBar getToolbar(int row, JToolBar mainToolBar) {
		JToolBar toolbar = mToolbarRows.get(row);

		if (toolbar == null) {
			toolbar = new JToolBar();
			toolbar.setFloatable(false);
			toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
			toolbar.setAlignmentX(0f);
			mToolbarRows.put(row, toolbar);
			mainToolBar.add(toolbar);
		}

		return toolbar;
	}

	/**
	 * Iterates over all different toolbar instances and returns the first
	 * component matching.
	 * 
	 * @param uiAction
	 *            The UI action for getting a mapped swing action
	 * @param parameter
	 *            The parameter associated with the UI action
	 * 
	 * @return The found toolbar component or null.
	 */
	Component findToolbarItem(AbstractUIAction uiAction, Object parameter) {
		// The search covers the row toolbars in mToolbarRows.
		Action action = getAction(uiAction, parameter);
		if (action == null && parameter == null) {
			action = getAction(uiAction);
		}

		if (action == null) {
			return null;
		}

		for (JToolBar toolbar : mToolbarRows.values()) {
			Component result = findToolbarItem(toolbar, action);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Matches a button by the identity of its action and descends only into nested JToolBars.
	 */
	private Component findToolbarItem(JToolBar toolbar, Action action) {
		for (Component comp : toolbar.getComponents()) {
			if (comp instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) comp;
				Action a = button.getAction();

				if (action == a) {
					return comp;
				}
			} else if (comp instanceof JToolBar) {
				Component result = findToolbarItem((JToolBar) comp, action);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

}
