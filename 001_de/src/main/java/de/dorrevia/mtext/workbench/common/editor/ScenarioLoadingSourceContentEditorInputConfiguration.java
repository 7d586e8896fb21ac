/*
 * Holds the list of test scenarios and the active scenario for a document editor input. The active
 * scenario is the parameter passed on when content is created. The scenarios are loaded from a
 * data binding file or taken from given lists. Loading adds an unnamed default scenario when none
 * exists and matches the active name without regard to case.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * ScenarioLoadingSourceContentEditorInputConfiguration
 *
 *
 */
public class ScenarioLoadingSourceContentEditorInputConfiguration implements ILoadingSourceContentEditorInputConfiguration {

	private Scenario mActiveScenario;
	private List<Scenario> mAvailableScenarios;

	public ScenarioLoadingSourceContentEditorInputConfiguration(IFile dataBindingFile) {
		// When no properties are found, both fields stay null.
		DataBindingProperties dataBindingProperties = DataBindingProperties.getDataBindingProperties(dataBindingFile);
		try {
			if(dataBindingProperties != null) {
				mAvailableScenarios = dataBindingProperties.getTestScenarios();

				// make sure an entry for the default content is available
				boolean existDefault = false;
				// A scenario with an empty name stands for the default content.
				for(int i = 0, size = mAvailableScenarios.size(); i < size; ++i) {
					Scenario scenario = mAvailableScenarios.get(i);
					String name = scenario.getName();
					if(StringUtilities.isEmpty(name)) {
						existDefault = true;
						break;
					}
				}
				if(!existDefault) {
					// Put first, so with scenarios "A" and "B" the list becomes "", "A", "B".
					mAvailableScenarios.add(0, new Scenario("", null));
				}

				String active = dataBindingProperties.getTestActiveScenarioName();

				// find active scenario
				for(Iterator iterator = mAvailableScenarios.iterator(); iterator.hasNext(); ) {
					Scenario scenario = (Scenario) iterator.next();
					// Case-insensitive, so an active name "a" selects "A". A null or unmatched
					// name leaves mActiveScenario null.
					if(scenario.getName().equalsIgnoreCase(active)) {
						mActiveScenario = scenario;
						break;
					}
				}
			}
		} finally {
			if(dataBindingProperties != null) {
				// Released in finally, so this also runs when reading the scenarios throws.
				dataBindingProperties.release();
			}
		}
	}

	public ScenarioLoadingSourceContentEditorInputConfiguration(Scenario activeScenario, List<Scenario> availableScenarios) {
		mActiveScenario = activeScenario;
		// Copies the given list and wraps it as unmodifiable, so later changes to the caller's
		// list do not show here.
		mAvailableScenarios = Collections.unmodifiableList(new ArrayList<Scenario>(availableScenarios));
	}

	public Scenario getActiveScenario() {
		return mActiveScenario;
	}

	public void setActiveScenarioName(String activeScenarioName) {
		Scenario scenario = ScenariosModel.findScenario(activeScenarioName, mAvailableScenarios);
		// Takes whatever ScenariosModel.findScenario returns for the name in the current list.
		mActiveScenario = scenario;
	}

	public List<Scenario> getAvailableScenarios() {
		return mAvailableScenarios;
	}

	public Object getCreateContentParameter() {
		return getActiveScenario();
	}
}
