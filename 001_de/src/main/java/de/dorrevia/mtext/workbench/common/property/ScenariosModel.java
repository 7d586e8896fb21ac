/*
 * Keeps the test scenarios of a data binding property set in a map keyed by name, together with a
 * selected and an active scenario name, and writes all three back through DataBindingProperties
 * after each change. The constructor loads them, adding the default scenario with the empty name
 * if it is missing, then checks the stored active and selected names against the map. Adding
 * derives a name from the label, and removing falls back to the default for the active or selected
 * role. The private underscore setters report whether anything changed, so the public setters save
 * only then.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScenariosModel implements IScenariosModel {

    /**
     * Name of the default scenario.
     */
    public static final String DEFAULT_SCENARIO_NAME = "";

    /**
     * Data binding properties in which the scenarios are persisted.
     */
    private DataBindingProperties mDataBindingProperties;

    /**
     * Key is the scenario name.
     */
    private HashMap<String, Scenario> mScenariosMap = new HashMap<String, Scenario>();
    private String mSelectedScenarioName = DEFAULT_SCENARIO_NAME;
    private String mActiveScenarioName = DEFAULT_SCENARIO_NAME;

    public ScenariosModel(DataBindingProperties dataBindingProperties) {
        mDataBindingProperties = dataBindingProperties;
        loadProperties();
    }

    /**
     * Whitespace and the characters in the first class become '_', and so does any non-ASCII
     * character. For example "Test run 2.a" becomes "Test_run_2_a" and "Prüfung" becomes
     * "Pr_fung".
     */
    private String generateScenarioName(String scenarioLabel) {
        // replace whitespaces, punctuation and unsupported characters by '_'
        String result = scenarioLabel.replaceAll("[ .,;\\s]|[^\\p{ASCII}\\p{Alnum}_\\-()]", "_");
        return result;
    }

    /**
     * Add a new scenario whose name is generated from the label. If the name
     * is already used, a number is appended.
     * 
     * @param newScenarioLabel
     *            new scenario label
     * @return scenario, or null if none was added
     */
    public Scenario addScenario(String newScenarioLabel) {
        // The label is trimmed before the empty check and stored trimmed, so "  Demo " is kept as
        // "Demo".
        newScenarioLabel = newScenarioLabel.trim();
        if (StringUtilities.isEmpty(newScenarioLabel)) {
            return null;
        }
        String scenarioName = generateScenarioName(newScenarioLabel);
        String newScenarioName = null;
        // On a clash, suffixes 0 to 998 are tried in order and appended directly. If "Demo" and
        // "Demo0" exist, the new name is "Demo1".
        if (mScenariosMap.containsKey(scenarioName)) {
            int size = 999;
            for (int i = 0; i < size; i++) {
                String name = scenarioName + i;
                if (!mScenariosMap.containsKey(name)) {
                    newScenarioName = name;
                    break;
                }
            }
        } else {
            newScenarioName = scenarioName;
        }
        // Null here means all 999 suffixed names were taken; nothing is added or saved then.
        if (newScenarioName != null) {
            Scenario scenario = new Scenario(newScenarioName, newScenarioLabel);
            mScenariosMap.put(newScenarioName, scenario);
            saveProperties();
            return scenario;
        }
        return null;
    }

    public boolean removeScenario(String scenarioName) {
        if (!StringUtilities.isEmpty(scenarioName)) {
            Scenario removedScenario = mScenariosMap.remove(scenarioName);
            boolean remove = removedScenario != null;
            // If the removed scenario held the active or selected role, that role falls back to
            // the default scenario so neither name points outside the map.
            if (remove && scenarioName.equals(mActiveScenarioName)) {
                mActiveScenarioName = DEFAULT_SCENARIO_NAME;
            }
            if (remove && scenarioName.equals(mSelectedScenarioName)) {
                mSelectedScenarioName = DEFAULT_SCENARIO_NAME;
            }
            // Saves even when no scenario of that name existed, in which case false is returned.
            saveProperties();
            return remove;
        }
        return false;
    }

    @Override
    public List<Scenario> getAvailableScenarios() {
        // A new list each call, so callers may change it without touching the map. Its order is
        // HashMap iteration order, not insertion order.
        return new ArrayList<Scenario>(mScenariosMap.values());
    }

    public String getSelectedScenarioName() {
        return mSelectedScenarioName;
    }

    public void setSelectedScenarioName(String selectedScenarioName) {
        boolean set = _setSelectedScenarioName(selectedScenarioName);
        if (set) {
            saveProperties();
        }
    }

    /**
     * Returns true when the selection changed: to a different known name, or back to the default
     * because the current name has left the map. Example: "A" was removed from the map and "X" is
     * requested, which is unknown, so the selection becomes "" and true is returned.
     */
    private boolean _setSelectedScenarioName(String selectedScenarioName) {
        if (mScenariosMap.containsKey(selectedScenarioName)
                && !selectedScenarioName.equals(mSelectedScenarioName)) {
            mSelectedScenarioName = selectedScenarioName;
            return true;
        } else if (!mScenariosMap.containsKey(mSelectedScenarioName)) {
            mSelectedScenarioName = DEFAULT_SCENARIO_NAME;
            return true;
        } else {
            return false;
        }
    }

    public Scenario getSelectedScenario() {
        Scenario scenario = mScenariosMap.get(mSelectedScenarioName);
        return scenario;
    }

    public String getActiveScenarioName() {
        return mActiveScenarioName;
    }

    public void setActiveScenario(Scenario activeScenario) {
        boolean set = _setActiveScenario(activeScenario);
        if (set) {
            saveProperties();
        }
    }

    /**
     * The caller's serial initial index is copied onto the stored scenario first. The return value
     * reports only a change of the active name, or a reset to the default when the scenario is
     * unknown and the current active name has left the map.
     */
    private boolean _setActiveScenario(Scenario activeScenario) {
        if (activeScenario == null) {
            return false;
        }
        String name = activeScenario.getName();
        Scenario scenario = mScenariosMap.get(name);
        if (scenario != null) {
            scenario.setSerialInitialIndex(activeScenario.getSerialInitialIndex());
            if (!name.equals(mActiveScenarioName)) {
                mActiveScenarioName = name;
                return true;
            }
        } else if (!mScenariosMap.containsKey(mActiveScenarioName)) {
            mActiveScenarioName = DEFAULT_SCENARIO_NAME;
            return true;
        }
        return false;
    }

    /**
     * Resolves the name to the stored scenario before delegating, so a known name copies that
     * scenario's own index onto itself. An unknown name with a stale current name resets to the
     * default.
     */
    private boolean _setActiveScenarioName(String activeScenarioName) {
        Scenario scenario = mScenariosMap.get(activeScenarioName);
        if (scenario == null && !mScenariosMap.containsKey(mActiveScenarioName)) {
            mActiveScenarioName = DEFAULT_SCENARIO_NAME;
            return true;
        }
        return _setActiveScenario(scenario);
    }

    /**
     * Pushes the complete scenario list and both names into the data binding properties on every
     * call.
     */
    public void saveProperties() {
        List<Scenario> availableScenarios = getAvailableScenarios();
        mDataBindingProperties.setTestScenarios(availableScenarios);
        mDataBindingProperties.setTestActiveScenario(mActiveScenarioName);
        mDataBindingProperties.setTestSelectedScenario(mSelectedScenarioName);
    }

    public void loadProperties() {
        if (mDataBindingProperties != null) {
            List<Scenario> scenarios = mDataBindingProperties.getTestScenarios();
            // Clearing first drops scenarios no longer in the properties. A stored default
            // scenario is kept, and otherwise a fresh one with the empty name is added, so the
            // default fallbacks below always find an entry.
            mScenariosMap.clear();
            for (Scenario scenario : scenarios) {
                mScenariosMap.put(scenario.getName(), scenario);
            }
            if (!mScenariosMap.containsKey(DEFAULT_SCENARIO_NAME)) {
                mScenariosMap.put(DEFAULT_SCENARIO_NAME, new Scenario(DEFAULT_SCENARIO_NAME, null));
            }
            String activeScenarioName = mDataBindingProperties.getTestActiveScenarioName();
            // Active is resolved before selected. Both go through the private setters, so loading
            // checks the stored names without writing anything back.
            _setActiveScenarioName(activeScenarioName);
            String selectedScenarioName = mDataBindingProperties.getTestSelectedScenarioName();
            _setSelectedScenarioName(selectedScenarioName);
        } else {
            mScenariosMap.clear();
            // With no data binding properties both names are null, and getActiveScenario and
            // getSelectedScenario return null on the empty map.
            mActiveScenarioName = null;
            mSelectedScenarioName = null;
        }
    }

    @Override
    public Scenario getActiveScenario() {
        Scenario scenario = mScenariosMap.get(mActiveScenarioName);
        return scenario;
    }

    /**
     * Returns the scenario with the given name, or null if there is none or
     * the name is null.
     */
    public static Scenario findScenario(String scenarioName, List<Scenario> scenarios) {
        // A linear scan returning the first match, so if the list holds duplicate names the
        // earlier entry wins.
        if (scenarioName == null) {
            return null;
        }
        Iterator<Scenario> iterator = scenarios.iterator();
        while (iterator.hasNext()) {
            Scenario scenario = iterator.next();
            String name = scenario.getName();
            if (scenarioName.equals(name)) {
                return scenario;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return mScenariosMap.isEmpty();
    }

    @Override
    public Scenario getScenario(String scenarioName) {
        Scenario scenario = mScenariosMap.get(scenarioName);
        return scenario;
    }

    public void setScenarioLabel(Scenario scenario, String newScenarioLabel) {
        // Only the label changes. The name, and with it equality and the map key, stays the same,
        // so the map needs no re-keying.
        scenario.setLabel(newScenarioLabel);
        saveProperties();
    }
}
