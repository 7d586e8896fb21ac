package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Helper Class for handling the "Enabled"-state for a component (e.g. a button
 * etc.). There is a 'set/getEnabled' method which can be used for storing the state
 * persistently for a component. There is another 'set/getTemporarilyEnabled' method,
 * which determines the enabled-state of the component temporarily, but can be set
 * without affecting the 'persistent' enabled state.
 * </p><p>
 * Only if both enabled-states are 'true' the component is 'really' enabled. The
 * abstract 'enableComponent' method is called by the setEnabled, setTemporarilyEnabled
 * methods whenever the respective state changes, passing the 'real' enabled state
 * (accessible via isComponentEnabled).
 * </p>
 * 
 */
public abstract class ComponentStateUpdater
{
	/**
	 * Both flags start true. The initial state is never pushed to enableComponent.
	 */
	private boolean mEnabled = true;
	private boolean mTemporarilyEnabled = true;

	/**
	 * @param value set the component enabled (persistently) or disabled.
	 * @see #isComponentEnabled()
	 */
	public final void setEnabled(boolean value)
	{
		// enableComponent runs only when this flag actually changes, but it may report an
		// unchanged effective state. For example, it reports false again while temporarily
		// disabled.
		if (value != mEnabled)
		{
			mEnabled = value;

			enableComponent(isComponentEnabled());
		}
	}

	/**
	 * @return the enabled state of the component (see class description).
	 * @see #isComponentEnabled()
	 */
	public final boolean isEnabled()
	{
		return mEnabled;
	}

	/**
	 * @return <code>true</code>, if the component is 'really' enabled, i.e. both
	 *         'enabled' and 'temporarily enabled' are set to true. Otherwise
	 *         returns <code>false</code>.
	 */
	public final boolean isComponentEnabled()
	{
		if (mEnabled && mTemporarilyEnabled)
			return true;
		
		return false;
	}

	/**
	 * @param value If false the component is disabled temporarily. The persistent
	 * enabled state is not affected.
	 */
	public final void setTemporarilyEnabled(boolean value)
	{
		// This has the same rule as setEnabled: it calls only on a change of this flag, passing
		// the combined state.
		if (mTemporarilyEnabled != value)
		{
			mTemporarilyEnabled = value;

			enableComponent(isComponentEnabled());
		}
	}

	/**
	 * @return true, if temporarily enabled, otherwise false.
	 * @see #isComponentEnabled()
	 */
	public final boolean isTemporarilyEnabled()
	{
		return mTemporarilyEnabled;
	}

	/**
	 * Receives the combined state, true only when both flags are true.
	 */
	protected abstract void enableComponent(boolean value);
}
