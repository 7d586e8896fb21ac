package de.dorrevia.mtext.workbench.common.views;

/**
 * Interface the provider of a <code>Scenario</code> model/the scenarios
 * has to implement to be able to inform the <code>IDataBindingView</code>
 * when the scenarios where changed, so it can handle the change.
 * 
 * 
 */
public interface IDataBindingScenarioProviderListener {

	/**
	 * Called after the provider's scenarios change; the call carries no details.
	 */
	public void scenariosChanged();

}
