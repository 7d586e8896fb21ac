package de.dorrevia.mtext.util.gui;

import de.dorrevia.mtext.util.misc.SwingUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A Java <code>Wizard</code> framework.
 * 
 * <p>
 * The <code>Wizard</code> component provides a very simple container for a
 * series of wizard pages.
 * </p>
 * 
 */
public class Wizard extends WindowAdapter implements PropertyChangeListener, IWizard {
	/** Defines the initial width of the wizard. */
	public static final int WIZARD_WIDTH = 640;

	/** Defines the initial height of the wizard. */
	public static final int WIZARD_HEIGHT = 480;

	/**
	 * Defines the return code which is returned by {@link #showModalDialog()}
	 * when the wizard was canceled.
	 * 
	 * @see #showModalDialog()
	 */
	public static final int CANCEL_RETURN_CODE = 1;

	/**
	 * Defines the return code which is returned by {@link #showModalDialog()}
	 * when the wizard was finished.
	 * 
	 * @see #showModalDialog()
	 */
	public static final int FINISH_RETURN_CODE = 0;

	/**
	 * Defines the return code which is returned by {@link #showModalDialog()}
	 * when the wizard was canceled due to an unexpected error.
	 * 
	 * @see #showModalDialog()
	 */
	public static final int ERROR_RETURN_CODE = -1;

	/** The <code>JButton</code> action command for the <i>Cancel</i> button. */
	public static final String ACTION_COMMAND_CANCEL = "cmd_cancel";

	/** The <code>JButton</code> action command for the <i>Next</i> button. */
	public static final String ACTION_COMMAND_NEXT = "cmd_next";

	/**
	 * The <code>JButton</code> action command for the <i>Previous</i> button.
	 */
	public static final String ACTION_COMMAND_PREVIOUS = "cmd_previous";

	/**
	 * The <code>JButton</code> action command for the <i>Finish</i> button.
	 */
	public static final String ACTION_COMMAND_FINISH = "cmd_finish";

	/**
	 * The model behind the wizard.
	 * 
	 * @see #getModel()
	 */
	private WizardModel mModel;

	/** The <code>JFrame</code> or <code>JDialog</code> instance used. */
	private Window mContainer;

	/** The controller action class which is bound to the buttons. */
	private WizardController mController;

	/**
	 * Defines whether the wizard is used standalone (<code>JFrame</code>) or
	 * modal (<code>JDialog</code>).
	 */
	private boolean mStandalone;

	/**
	 * The <code>JPanel</code> instance which contains all wizard pages.
	 */
	private JPanel mCardPanel;

	/**
	 * The layout manager used by <code>mCardPanel</code>.
	 */
	private CardLayout mCardLayout;

	/**
	 * The <code>JPanel</code> which contains the (custom) buttons of the
	 * wizard.
	 */
	private JPanel mControlsPanel;

	/** Defines the return code returned by {@link #showModalDialog()}. */
	private int mReturnCode;

	/** Reference to the parent frame or <code>null</code>. */
	private Window mParent;

	/** Used to block {@link #showModalDialog()} in standalone mode until the window is closed. */
	private Object mModalLock = new Object();

	/** Set when the standalone window has been closed; guarded by <code>mModalLock</code>. */
	private boolean mClosed;

	/** The <i>Previous</i> button. */
	private JButton mButtonPrevious;

	/** The <i>Next</i> button. */
	private JButton mButtonNext;

	/** The <i>Finish</i> button. */
	private JButton mButtonFinish;

	/** The <i>Cancel</i> button. */
	private JButton mButtonCancel;

	/**
	 * Action for mButtonPrevious, created on the first call of getActionPrevious().
	 */
	private AbstractAction mActionPrevious;

	/** Action for <code>mButtonNext</code>. */
	private AbstractAction mActionNext;

	/**
	 * Action for mButtonFinish; it also runs through the default button when Finish is enabled.
	 */
	private AbstractAction mActionFinish;

	/**
	 * Action for mButtonCancel; it is also bound to the Escape key in the root pane.
	 */
	private AbstractAction mActionCancel;

	/**
	 * Constructs a <code>Wizard</code> for the specified <i>owner
	 * <code>Window</code></i>.
	 * 
	 * @param owner the owner <code>Window</code> which might be
	 *          <code>null</code> when no owner exists.
	 */
	public Wizard(Window owner, boolean standalone, Dimension initialSize) {
		mParent = owner;
		mModel = new WizardModel();
		// The wizard listens to its own model, so panel changes and next/finish requests reach the
		// buttons.
		mModel.addPropertyChangeListener(this);
		mController = new WizardController(this);
		// mStandalone must be set before initUI(). createContainer(), getContentPane() and
		// setDefaultCloseOperation() branch and cast on it, and updateControls() reads mModel.
		mStandalone = standalone;
		initUI(initialSize);
	}

	/**
	 * Modal dialog variant with the default size WIZARD_WIDTH x WIZARD_HEIGHT (640 x 480).
	 */
	public Wizard(Window owner) {
		this(owner, false, null);
	}

	/**
	 * Sets the position in screen coordinates.
	 * 
	 * @param x the new x position in screen coordinates.
	 * @param y the new y position in screen coordinates.
	 */
	public void setPosition(int x, int y) {
		mContainer.setLocation(x, y);
	}

	public void setPosition(Point location) {
		mContainer.setLocation(location);
	}

	public Point getPosition() {
		return mContainer.getLocation();
	}

	/**
	 * Sets the new size of the wizard window.
	 * 
	 * @param width the new width of the wizard in number of pixels.
	 * @param height the new height of the wizard in number of pixels.
	 */
	public void setSize(int width, int height) {
		mContainer.setSize(width, height);
	}

	public Dimension getSize() {
		return mContainer.getSize();
	}

	/**
	 * Sets the wizard window title.
	 * 
	 * @param title the title to set.
	 */
	public void setTitle(String title) {
		// The casts hold because createContainer() always makes a JFrame in standalone mode and a
		// JDialog otherwise.
		if (isStandalone()) {
			((JFrame) mContainer).setTitle(title);
		} else {
			((JDialog) mContainer).setTitle(title);
		}
	}

	public void propertyChanged(PropertyChangeEvent event) {
		this.propertyChange(event);
	}

	public boolean isValidationRequested() {
		return true;
	}

	/**
	 * Returns <code>true</code> if the <code>Wizard</code> is used in
	 * standalone mode (i.e. {@link JFrame}) or <code>false</code> if it is
	 * modal (i.e. {@link JDialog}).
	 * 
	 * @return <code>true</code> if the <code>Wizard</code> is used in
	 *         standalone mode, else <code>false</code>.
	 */
	private boolean isStandalone() {
		return mStandalone;
	}

	/**
	 * Both DISPOSE_ON_CLOSE and close() dispose the container, which fires this event. In
	 * standalone mode it wakes the thread blocked in showModalDialog().
	 */
	public void windowClosed(WindowEvent e) {
		super.windowClosed(e);
		if (mStandalone) {
			synchronized (mModalLock) {
				mClosed = true;
				mModalLock.notify();
			}
		}
	}

	/**
	 * Creates the internally used container, i.e. the {@link JFrame} or
	 * {@link JDialog}.
	 * 
	 * @return the {@link JFrame} or {@link JDialog}. Never returns
	 *         <code>null</code>.
	 */
	private Window createContainer() {
		// Standalone mode always yields a JFrame with the parent's icon, or no icon when the
		// parent is not a Frame. Modal mode yields a JDialog owned by the parent when the parent
		// is a JFrame or JDialog.
		Window result = null;
		if (mStandalone) {
			result = new JFrame();
			Image icon = null;
			if (mParent instanceof Frame) {
				icon = ((Frame) mParent).getIconImage();
			} else if (mParent instanceof JFrame) {
				icon = ((JFrame) mParent).getIconImage();
			}
			((JFrame) result).setIconImage(icon);
		} else {
			if (mParent instanceof JFrame) {
				result = new JDialog((JFrame) mParent);
			} else if (mParent instanceof JDialog) {
				result = new JDialog((JDialog) mParent);
			}
		}

		// Reached only in modal mode when the parent is null or another kind of Window; the dialog
		// then has no owner.
		if (result == null) {
			result = new JDialog();
		}

		return result;
	}

	/**
	 * Gets the content pane of the internally used <code>JFrame</code> or
	 * <code>JDialog</code>.
	 * 
	 * @return the content pane.
	 */
	private Container getContentPane() {
		if (mStandalone) {
			return ((JFrame) mContainer).getContentPane();
		} else {
			return ((JDialog) mContainer).getContentPane();
		}
	}

	/**
	 * Sets the default close action for the internal container (i.e. either
	 * a <code>JFrame</code> or <code>JDialog</code>).
	 * 
	 * @param operation the <i>default close operation</i> as defined in
	 *          {@link JFrame#setDefaultCloseOperation(int)} or
	 *          {@link JDialog#setDefaultCloseOperation(int)}.
	 */
	private void setDefaultCloseOperation(int operation) {
		if (mStandalone) {
			((JFrame) mContainer).setDefaultCloseOperation(operation);
		} else {
			((JDialog) mContainer).setDefaultCloseOperation(operation);
		}
	}

	/**
	 * Initializes the internally used <code>JFrame</code> or
	 * <code>JDialog</code>; initializes the button panel of the wizard.
	 */
	private void initUI(Dimension initialSize) {
		// Cancel is the default, so closing the window through its title bar reports
		// CANCEL_RETURN_CODE. That path disposes the window without calling close().
		setReturnCode(Wizard.CANCEL_RETURN_CODE);

		mContainer = createContainer();
		getContentPane().setLayout(new BorderLayout());
		// Required so that windowClosed() releases showModalDialog() in standalone mode.
		mContainer.addWindowListener(this);

		// Setup card panel
		mCardPanel = new JPanel();
		// 10 pixels at top, left and right; there is no bottom gap because the button panel sits
		// directly below.
		mCardPanel.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));
		mCardLayout = new CardLayout();
		mCardPanel.setLayout(mCardLayout);
		// pack() makes the window displayable; the size set next replaces the packed size.
		mContainer.pack();
		if (initialSize != null) {
			mContainer.setSize(initialSize);
		} else {
			mContainer.setSize(Wizard.WIZARD_WIDTH, Wizard.WIZARD_HEIGHT);
		}
		getContentPane().add(getControlsPanel(), BorderLayout.SOUTH);
		getContentPane().add(mCardPanel, BorderLayout.CENTER);
		// Disposing rather than hiding is what fires windowClosed().
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Center on parent component
		SwingUtil.setLocationRelativeTo(mContainer, mParent);

		// No panel is current yet, so Previous, Next and Finish start disabled and only Cancel is
		// enabled.
		updateControls();

		// Make <ESC> the cancel button and setup default button
		setupDefaultAndCancelButton(getRootPane());
	}

	/**
	 * Returns null only for a container of another type, which createContainer() never produces.
	 */
	private JRootPane getRootPane() {
		if (mContainer instanceof JWindow) {
			return ((JWindow) mContainer).getRootPane();
		} else if (mContainer instanceof JDialog) {
			return ((JDialog) mContainer).getRootPane();
		} else if (mContainer instanceof JFrame) {
			return ((JFrame) mContainer).getRootPane();
		} else
			return null;
	}

	/**
	 * This is the whole window size, including decorations and the button panel, the same as
	 * getSize().
	 */
	public Dimension getContentSize() {
		return mContainer.getSize();
	}

	/**
	 * Recomputes the button states from the current descriptor. A next id of "step3" enables Next,
	 * and enables Finish only if isFinishEnabled() agrees. A next id of FINISH_ID disables Next
	 * and enables Finish. A null previous id disables Previous.
	 */
	void updateControls() {
		WizardPanelDescriptor current = mModel.getCurrentPanel();
		Object prev = null;
		Object next = null;

		if (current != null) {
			prev = current.getPreviousPanelDescriptorId();
			next = current.getNextPanelDescriptorId();
		}

		boolean finish = WizardPanelDescriptor.FINISH_ID.equals(next);

		getButtonPrevious().setEnabled(prev != null);
		getButtonNext().setEnabled(next != null && !finish);
		// Finish may be enabled before the last page when the descriptor overrides
		// isFinishEnabled().
		getButtonFinish().setEnabled(finish || (current != null && current.isFinishEnabled()));
		getButtonCancel().setEnabled(true);

		// Check for default button
		setupDefaultButton(getRootPane());
	}

	/**
	 * Sets up the default button for the specified <i>rootPane</i> and assigns
	 * the <code>escape</code> key to the <i>cancel</i> action.
	 * 
	 * @param rootPane the <code>JRootPane</code> instance to setup.
	 */
	private void setupDefaultAndCancelButton(JRootPane rootPane) {
		if (rootPane != null) {
			// Setup default button
			setupDefaultButton(rootPane);

			// Assign escape key to the cancel action
			ActionMap actionMap = rootPane.getActionMap();
			// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the window.
			InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

			KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
			Action actionCancel = getActionCancel();
			// The action's NAME value is the key joining the input map entry to the action map
			// entry, so both entries must use the same value.
			inputMap.put(escapeKey, actionCancel.getValue(Action.NAME));
			actionMap.put(actionCancel.getValue(Action.NAME), actionCancel);
		}
	}

	/**
	 * Sets up the default button for the specified <i>rootPane</i> based on
	 * {@link JButton#isEnabled()}.
	 * 
	 * @param rootPane the <code>JRootPane</code> instance to setup for its
	 *          <i>default button</i> or <code>null</code> if nothing to do
	 */
	private void setupDefaultButton(JRootPane rootPane) {
		// Enter goes to Finish when it is enabled, otherwise to Next, otherwise to no button.
		JButton buttonFinish = getButtonFinish();
		if (rootPane != null) {
			if (buttonFinish.isEnabled()) {
				rootPane.setDefaultButton(buttonFinish);
			} else {
				JButton buttonNext = getButtonNext();
				if (buttonNext.isEnabled()) {
					rootPane.setDefaultButton(buttonNext);
				} else {
					rootPane.setDefaultButton(null);
				}
			}
		}
	}

	/**
	 * Gets the <code>JPanel</code> instance which contains the navigation
	 * buttons of the <code>Wizard</code>. Creates and initializes the
	 * container on demand.
	 * 
	 * @return the <code>JPanel</code> instance. Never returns <code>null</code>.
	 */
	private JPanel getControlsPanel() {
		if (mControlsPanel == null) {
			mControlsPanel = createControlsPanel();
		}
		return mControlsPanel;
	}

	/**
	 * Creates and initializes the container which contains the custom navigation
	 * buttons of the <code>Wizard</code>.
	 * 
	 * @return the newly created <code>JPanel</code> instance. Never returns
	 *         <code>null</code>.
	 */
	private JPanel createControlsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JPanel buttonPanel = new JPanel();
		// The EAST slot keeps the buttons at the right edge, each at its preferred width.
		panel.add(buttonPanel, BorderLayout.EAST);

		// One row with any number of columns and 4 pixel gaps; GridLayout sizes every cell to the
		// widest button.
		GridLayout layout = new GridLayout(1, 0, 4, 0);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 8));
		buttonPanel.setLayout(layout);

		buttonPanel.add(getButtonPrevious());
		buttonPanel.add(getButtonNext());
		buttonPanel.add(getButtonFinish());
		buttonPanel.add(getButtonCancel());

		return panel;
	}

	/**
	 * Gets the <i>Previous</i> button.
	 * 
	 * @return the button instance.
	 */
	private JButton getButtonPrevious() {
		if (mButtonPrevious == null) {
			mButtonPrevious = new JButton(getActionPrevious());
		}
		return mButtonPrevious;
	}

	/**
	 * Gets the <i>Next</i> button.
	 * 
	 * @return the button instance.
	 */
	private JButton getButtonNext() {
		if (mButtonNext == null) {
			mButtonNext = new JButton(getActionNext());
		}
		return mButtonNext;
	}

	/**
	 * Gets the <i>Finish</i> button.
	 * 
	 * @return the button instance.
	 */
	private JButton getButtonFinish() {
		if (mButtonFinish == null) {
			mButtonFinish = new JButton(getActionFinish());
		}
		return mButtonFinish;
	}

	/**
	 * Gets the <i>Cancel</i> button.
	 * 
	 * @return the button instance.
	 */
	private JButton getButtonCancel() {
		if (mButtonCancel == null) {
			// Adds 5 pixels to Cancel's preferred width. Through GridLayout this widens all four
			// cells whenever Cancel is the widest button.
			mButtonCancel = new JButton(getActionCancel()) {
				public Dimension getPreferredSize() {
					Dimension result = super.getPreferredSize();
					if (result != null) {
						result.width += 5;
					}
					return result;
				}
			};
		}
		return mButtonCancel;
	}

	private Action getActionPrevious() {
		if (mActionPrevious == null) {
			// The buttons, the Escape binding and performNextOrFinish() all reach the controller
			// through these actions.
			mActionPrevious = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (mController != null) {
						mController.performPrevious();
					}
				}
			};
			// getClass() is the runtime class, so for a subclass of Wizard the subclass is passed
			// here.
			SwingUtil.setupAction(mActionPrevious, getClass(), WizardRes.getBundle(),
					"Wizard.actionPrevious");
		}
		return mActionPrevious;
	}

	private Action getActionNext() {
		if (mActionNext == null) {
			mActionNext = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (mController != null) {
						mController.performNext();
					}
				}
			};
			SwingUtil
					.setupAction(mActionNext, getClass(), WizardRes.getBundle(), "Wizard.actionNext");
		}
		return mActionNext;
	}

	private Action getActionFinish() {
		if (mActionFinish == null) {
			mActionFinish = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (mController != null) {
						mController.performFinish();
					}
				}
			};
			SwingUtil.setupAction(mActionFinish, getClass(), WizardRes.getBundle(),
					"Wizard.actionFinish");
		}
		return mActionFinish;
	}

	private Action getActionCancel() {
		if (mActionCancel == null) {
			mActionCancel = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (mController != null) {
						mController.performCancel();
					}
				}
			};
			SwingUtil.setupAction(mActionCancel, getClass(), WizardRes.getBundle(),
					"Wizard.actionCancel");
		}
		return mActionCancel;
	}

	/**
	 * Sets the Panel displayed in the Wizard. The Panel must have been registered
	 * with the Wizard using the {@link Wizard#registerWizardPanelDescriptor(
	 * WizardPanelDescriptor)} method.
	 * 
	 * @param id The object which identifies the panel
	 * @throws WizardPanelNotFoundException if the panel has not been registered
	 */
	public void setCurrentPanel(Object id) {
		// A null id closes the wizard with the error return code.
		if (id == null) {
			close(ERROR_RETURN_CODE);
			return;
		}

		// The model is updated first. An unregistered id throws WizardPanelNotFoundException
		// before the visible card changes. The model's change event updates the buttons and
		// notifies the descriptors.
		mModel.setCurrentPanel(id);
		// Card names are the ids given at registration. CardLayout accepts only String
		// constraints, so for String ids toString() yields the same name.
		mCardLayout.show(mCardPanel, id.toString());
	}

	/**
	 * Registers a panel descriptor with the wizard for later display. The panel
	 * of the descriptor is added to the wizard's pages.
	 * 
	 * @param descriptor the descriptor of the panel being registered
	 */
	public void registerWizardPanelDescriptor(WizardPanelDescriptor descriptor) {
		// Registering an id a second time replaces the descriptor in the model. The earlier
		// descriptor is no longer a model listener, but its panel stays in the card panel.
		mCardPanel.add(descriptor.getPanel(), descriptor.getId());
		mModel.registerPanel(descriptor);
	}

	/**
	 * Gets the <code>WizardPanelDescriptor</code> that has previously been
	 * registered using {@link Wizard#registerWizardPanelDescriptor(
	 * WizardPanelDescriptor)} and has the specified <i>id</i>.
	 * 
	 * @param id the <i>id</i> of a registered
	 *          {@link WizardPanelDescriptor}.
	 * @return the descriptor instance which has previously been registered
	 * 			or <code>null</code> if no panel with the specified <i>id</i>
	 * 			has been registered yet.
	 */
	public WizardPanelDescriptor getWizardPanelDescriptor(Object id) {
		return mModel.getPanel(id);
	}

	public IWizardPanelResult getWizardPanelDescriptorResult(Object id) {
		return mModel.getPanelResult(id);
	}

	/**
	 * Called when a <i>property</i> of the model changes. Performs the
	 * <i>next/finish</i> action when requested, otherwise updates the controls.
	 * 
	 * @param evt the invoking <code>PropertyChangeEvent</code>.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Every property except CONTROL_NEXT_OR_FINISH only refreshes the buttons; that one
		// triggers navigation.
		if (WizardModel.PANEL_VALUES_PROPERTY.equals(evt.getPropertyName())) {
			updateControls();
		} else if (WizardModel.CURRENT_PANEL_DESCRIPTOR_PROPERTY.equals(evt.getPropertyName())) {
			updateControls();
		} else if (WizardModel.CONTROL_NEXT_OR_FINISH.equals(evt.getPropertyName())) {
			performNextOrFinish();
		} else {
			updateControls();
		}
	}

	/**
	 * Performs a <i>next/finish</i> action. The enabled default button is taken
	 * first; otherwise the buttons are examined in the order <i>next</i>,
	 * <i>finish</i> and the first enabled one is taken for action performing.
	 */
	protected void performNextOrFinish() {
		// The root pane is never null here because the container is a JFrame or JDialog. The
		// default button is set to Finish or Next, both built from actions, and the action runs
		// with a null event.
		JButton defaultButton = getRootPane().getDefaultButton();
		if (defaultButton != null && defaultButton.isEnabled()) {
			defaultButton.getAction().actionPerformed(null);
		} else if (getButtonNext().isEnabled()) {
			mController.performNext();
		} else if (getButtonFinish().isEnabled()) {
			mController.performFinish();
		}
	}

	/**
	 * Returns the return code after {@link #showModalDialog()} has been called:
	 * <ul>
	 * 	<li><code>{@link #CANCEL_RETURN_CODE}</code></li>
	 *  <li><code>{@link #FINISH_RETURN_CODE}</code></li>
	 * 	<li><code>{@link #ERROR_RETURN_CODE}</code></li>
	 * </ul>
	 * 
	 * @return returns one of the above return codes depending on the reaction on
	 * 			the wizard. 
	 */
	protected int getReturnCode() {
		return mReturnCode;
	}

	/**
	 * Sets the return code after {@link #showModalDialog()} has been called.
	 * 
	 * @param returnCode one of the following values (see {@link #getReturnCode()}):
	 * <ul>
	 * 	<li><code>{@link #FINISH_RETURN_CODE}</code></li>
	 * 	<li><code>{@link #CANCEL_RETURN_CODE}</code></li>
	 * 	<li><code>{@link #ERROR_RETURN_CODE}</code></li>
	 * </ul>
	 */
	protected void setReturnCode(int returnCode) {
		mReturnCode = returnCode;
	}

	/**
	 * Closes the wizard with the specified return code.
	 */
	void close(int returnCode) {
		// The return code is set before dispose(), which fires windowClosed() and lets
		// showModalDialog() return and read it. mModel.close() fires a change with the new value
		// null, so the current descriptor gets controlLost().
		setReturnCode(returnCode);
		mModel.close();
		mContainer.dispose();
	}

	/**
	 * Access to the model behind the <code>Wizard</code>. This allows access
	 * to the panel descriptors and to the current panel descriptor.
	 * 
	 * @return the <code>WizardModel</code> backing the wizard. 
	 */
	public WizardModel getModel() {
		return mModel;
	}

	/**
	 * @return the application controller for the wizard.
	 */
	protected WizardController getController() {
		return mController;
	}

	/**
	 * Shows the wizard and blocks until it has been closed.
	 * 
	 * @return the return code of the wizard (see {@link #getReturnCode()}).
	 */
	public int showModalDialog() {
		// In standalone mode the calling thread waits for windowClosed(). Calling this on the
		// event dispatch thread would block the very event that ends the wait. An interrupt ends
		// the wait early, and the current return code is returned. In modal mode setVisible(true)
		// blocks until the dialog is disposed.
		if (mStandalone) {
			mClosed = false;
			mContainer.setVisible(true);
			synchronized (mModalLock) {
				try {
					while (!mClosed) {
						mModalLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		} else {
			((JDialog) mContainer).setModal(true);
			mContainer.setVisible(true);
		}
		return getReturnCode();
	}
}
