package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.workbench.common.property.Scenario;

import java.util.List;

/**
 * Interface the <code>IDataBindingView</code> associated with a
 * <code>FrmTemplate</code> provides access to the environment (<code>
 * Scenario</code>s) the
 * model can be executed with (to produce a transcription/transformation result) /
 * the viewer can be used with.
 * 
 */
public interface IDataBindingScenarioProvider {

	/**
	 * 
	 * @param listener
	 *            a value of type IDataBindingScenarioProviderListener
	 */
	public void addProviderListener(IDataBindingScenarioProviderListener listener);

	/**
	 * 
	 * @param listener
	 *            a value of type IDataBindingScenarioProviderListener
	 */
	public void removeProviderListener(IDataBindingScenarioProviderListener listener);

	/**
	 * 
	 * @param scenario
	 *            a value of type Scenario
	 */
	public void executeScenario(Scenario scenario);

	/**
	 * Fetch the active scenario from the provider.
	 * 
	 * @return a value of type 'Scenario' or null if no active scenario is selectable
	 */
	public Scenario getActiveScenario();

	/**
	 * Fetches the list of all currently available scenarios.
	 * 
	 * @return a value of type 'List<Scenario>' and not null
	 */
	public List<Scenario> getAvailableScenarios();

	/**
	 *	Indicates whether the current Scenario can change the serial
	 *	letter instance it provides.
	 *
	 * @return	a value of type boolean
	 */
	public boolean canChangeSerialLetterInstance();

	/**
	 *	Activates the first MTD in the current Scenario for viewing,
	 *	if any.
	 */
	public void firstSerialLetterInstance();

	/**
	 *	Activates the previous MTD in the serial letter, if any.
	 */
	public void previousSerialLetterInstance();

	/**
	 *	Activates the next MTD in the serial letter, if any.
	 */
	public void nextSerialLetterInstance();
}
