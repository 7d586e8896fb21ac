package de.dorrevia.mtext.util.gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An instance of this abstract class is used to describe a single wizard panel.
 * 
 * Implementations of <code>WizardPanelDescriptor</code> have to provide a
 * mechanism for determining the identifiers of the previous and next panels.
 * 
 * Having several steps (wizard pages):
 * <pre>
 * Step 1    -&gt; Step 2         -&gt; Step 3
 *          &lt;-           &lt;- 
 * </pre>
 * with a <i>forward/next</i> link on the right and a <i>backward/previous</i>
 * link back to the left, the wizard descriptors might look like this:
 * <pre>
 * +------------------------+---------+---------+
 * | <i>Descriptor</i>           | Prev id | Next id |
 * +------------------------+---------+---------+
 * | Wizard p. descriptor 1 | <i>null</i>    | step2   |
 * | Wizard p. descriptor 2 | step1   | step3   |
 * | Wizard p. descriptor 3 | step2   | finish  |
 * +------------------------+---------+---------+
 * </pre>
 * Providing the appropriate <i>next id</i> value the corresponding forward page
 * <i>descriptor</i> can be accessed (for forwards links) like this:
 * <ul>
 * 	<li>Identifier of (forward/next) descriptor 2 (with id "step2") is accessed
 *      by {@link #getNextPanelDescriptorId()} on descriptor 1.
 *  </li>
 *  <li>The result of descriptor 2 (i.e. the wizard page with id 
 *      "step2") is accessible using {@link #getResult()} on descriptor 2. The result
 *      is provided by the wizard page if it implements
 *      {@link IWizardPanelResultProvider}.
 *  </li>
 * </ul>
 * For backward links like from descriptor 2 to descriptor 1 this
 * <i>previous</i> descriptor id means:
 * <ul>
 *  <li>Identifier of (backward/previous) descriptor 1 (with id "step1") is accessed
 *      by {@link #getPreviousPanelDescriptorId()} on descriptor 2.
 *  </li>
 * </ul>
 * 
 * Both {@link #getNextPanelDescriptorId()} and
 * {@link #getPreviousPanelDescriptorId()} may return <code>null</code>.
 * 
 * Furthermore the <i>next</i> and <i>previous</i> id of other wizard panel
 * descriptors might point to a panel descriptor that has not been registered or
 * created yet. The navigation ids are evaluated when the <i>action handler</i>
 * of the controller gets an order to invoke the <i>next</i> or <i>previous</i>
 * action methods (see
 * {@link WizardController#performNext()} or
 * {@link WizardController#performPrevious()}).
 * 
 */
public abstract class WizardPanelDescriptor implements PropertyChangeListener {
	/**
	 * Returned as the next id to mark the last page: Next is disabled and Finish is enabled. It is
	 * compared with equals(), so any equal String has the same effect.
	 */
	public static final String FINISH_ID = "finish";

	/**
	 * Object which defines a <i>unique identificator</i> of a wizard panel
	 * descriptor which has been passed in the constructor.
	 */
	private final Object mId;

	/**
	 * The wizard page that is described by this descriptor.
	 */
	private final Component mPanel;

	/** The <i>result</i> of the wizard panel descriptor. */
	private IWizardPanelResult mResult;

	//
	// Construction
	//
	/**
	 * Constructs a <code>WizardPanelDescriptor</code> for the wizard and the
	 * specified <i>id</i>.
	 * 
	 * @param wizard the wizard instance which should be the owner of the
	 *          descriptor.
	 * @param id an <code>Object</code> which defines a <i>unique identificator</i>
	 *          of the wizard page.
	 * @param component the <code>Component</code> which should be associated
	 *          (displayed) with the wizard page.
	 */
	public WizardPanelDescriptor(Wizard wizard, Object id, Component component) {
		// The id becomes the CardLayout constraint when the wizard registers the panel. CardLayout
		// accepts only Strings there, so a non-String id fails registration with
		// IllegalArgumentException.
		mId = id;
		mPanel = component;
		mResult = null;
	}

	//
	// Methods
	//
	/**
	 * Validates the data in the dialog when user tries to advance to next
	 * panel. Returns a boolean value which indicates if the data is valid.
	 * 
	 * Calls {@link #confirmValidity(boolean)} with <code>false</code>.
	 * 
	 * @return <code>true</code> if the data is valid and the wizard may advance
	 *         to the next panel (if possible), else <code>false</code>.
	 */
	protected boolean confirmValidity() {
		// Next and Finish both use this form, so validation may show its messages.
		return confirmValidity(false);
	}

	/**
	 * Validates a wizard panel (i.e. a wizard page). The default implementation
	 * always returns <code>true</code>; subclasses may override it.
	 * 
	 * @param quiet suppress display of error messages.
	 * @return <code>true</code> if the data is valid and the wizard may advance
	 *         to the next step or finish, else <code>false</code>.
	 */
	protected boolean confirmValidity(boolean quiet) {
		// An override that returns false keeps the wizard on this page for both Next and Finish.
		return true;
	}

	/**
	 * Gets the <i>next</i> <i>wizard panel descriptor</i> id.
	 * 
	 * @return the <i>next</i> <i>wizard panel descriptor</i> id which might be
	 *         <code>
	 * null</code> if the {@link WizardPanelDescriptor} does not know about a
	 *         <i>next</i> wizard panel or <code>
	 * {@link WizardPanelDescriptor#FINISH_ID}</code>
	 *         (for the <i>last</i> panel to display.
	 * 
	 * @see WizardModel#getPanel(Object)
	 */
	public abstract Object getNextPanelDescriptorId();

	/**
	 * Gets the <i>previous</i> <i>wizard panel descriptor</i> id.
	 * 
	 * @return the <i>previous</i> <i>wizard panel descriptor</i> id which might
	 *         be <code>null</code> if the {@link WizardPanelDescriptor} is the
	 *         <i>first</i> wizard page to display.
	 * 
	 * @see WizardModel#getPanel(Object)
	 */
	public abstract Object getPreviousPanelDescriptorId();

	//
	// Properties
	//
	/**
	 * Gets the <i>unique identifier</i> of the wizard panel.
	 * 
	 * @return the <i>unique identifier</i> passed in the constructor.
	 */
	protected Object getId() {
		// Used as the map key in the model and as the card name in the wizard.
		return mId;
	}

	/**
	 * Gets the <code>Panel</code> (as <i>wizard page</i>) associated with the
	 * descriptor.
	 * 
	 * @return the <code>Panel</code> which represents the current page of the
	 *         wizard.
	 */
	protected Component getPanel() {
		return mPanel;
	}

	/**
	 * Gets the <i>result</i> of the wizard page as defined by the
	 * <i>wizard page descriptor</i>.
	 * 
	 * @return the <i>result</i> returned by the wizard page if it implements
	 *         {@link IWizardPanelResultProvider}, else <code>null</code>.
	 */
	public IWizardPanelResult getResult() {
		// The result is cached after the first non-null answer, and later calls return that object
		// without asking the page again. A null answer is requested again on the next call.
		if (mResult == null) {
			if (mPanel instanceof IWizardPanelResultProvider) {
				mResult = ((IWizardPanelResultProvider) mPanel).getResult();
			} else {
				mResult = null;
			}
		}

		return mResult;
	}

	//
	// PropertyChangeListener implementation
	//
	/*
	 * This default implementation looks for
	 * {@link WizardModel#CURRENT_PANEL_DESCRIPTOR_PROPERTY} and calls
	 * {@link #controlLost()} if this descriptor is the old value or
	 * {@link #controlGained()} if it is the new value.
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Uses equals(), which is identity unless overridden. The old value is checked first; the
		// model never fires with the same descriptor as both old and new value.
		if (WizardModel.CURRENT_PANEL_DESCRIPTOR_PROPERTY.equals(evt.getPropertyName())) {
			if (this.equals(evt.getOldValue())) {
				// Lost control
				controlLost();
			} else if (this.equals(evt.getNewValue())) {
				// Gained control
				controlGained();
			}
		}
	}

	/**
	 * Method is called when the <i>control</i> of the wizard leaves the
	 * current panel, i.e. when this panel is no longer the current one.
	 * 
	 * The default implementation does nothing.
	 */
	public void controlLost() {
	}

	/**
	 * Method is called when the <i>control</i> of the wizard reaches the
	 * current panel, i.e. when this panel just became the current one.
	 * 
	 * The default implementation does nothing.
	 */
	public void controlGained() {
	}

	/**
	 * Returns <code>true</code> if the 'finish' (button) action is currently
	 * allowed which is normally the case when the <i>next panel descriptor</i>
	 * returns <code>
	 * {@link WizardPanelDescriptor#FINISH_ID}</code>.
	 * 
	 * The default implementation returns
	 * "<code>{@link WizardPanelDescriptor#FINISH_ID}.equals(
	 * {@link #getNextPanelDescriptorId()})</code>".
	 *
	 * @return <code>true</code> if the finish action is allowed.
	 */
	public boolean isFinishEnabled() {
		// Override this to allow finishing before the last page; Wizard.updateControls() enables
		// Finish whenever it returns true.
		return FINISH_ID.equals(getNextPanelDescriptorId());
	}
}
