/*
 * Exposes each user data entry of an element's output settings as its own script, and writes an
 * edited script back by rebuilding the whole user data list. The factory creates one contributor
 * when the holder has output settings and none otherwise. getContributions makes one contribution
 * per entry, with an id derived from that entry through the settings' log id. applyChanges copies
 * the entries, puts the edited script on those whose name matches, and returns what setUserData
 * returns.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Script contributor for scripts related to <code>OutputSettings/UserData</code>.
 */
public class OutputSettingsUserDataContributor extends OutputSettingsScriptContributor {
    public static class Factory extends OutputSettingsScriptContributor.Factory {
        @Override
        public List<? extends ScriptContributor> createContributor(OutputSettingsHolder element, int index, Element superiorElement) {
            OutputSettings outputSettings = element.getOutputSettings();
            if (outputSettings != null) {
                return Collections.singletonList(new OutputSettingsUserDataContributor(outputSettings));
            }
            return Collections.emptyList();
        }
    }

    protected OutputSettingsUserDataContributor(OutputSettings outputSettings) {
        super(outputSettings);
    }

    @Override
    protected String getPropertyScript() {
        return null;
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException {
        return null;
    }

    @Override
    public String getPropertyDescription() {
        return "ContentDesignerScriptEditor.UserData";
    }

    @Override
    public List<ScriptContribution> getContributions() {
        List<ScriptContribution> result = new ArrayList<>();
        OutputSettings outputSettings = getOutputSettings();
        if (outputSettings != null) {
            List<UserData> userDatas = outputSettings.getUserData();
            for (UserData userData : userDatas) {
                userData.getName();
                // The parameter name is passed as null, so the id comes from the user data entry
                // alone, with the default SCRIPT postfix.
                ScriptContribution.IScriptContributionId propertyId = getPropertyId(null, userData);
                result.add(new UserDataScriptContribution(this, userData, propertyId));
            }
        }

        return result;
    }

    /**
     * Rebuilds the full user data list and returns the result of setUserData. Only the entry whose
     * name equals the edited one takes the new script.
     */
    @Override
    public Object applyChanges(ScriptContribution contribution) throws OperationFailedException {
        String parameterName = ((UserDataScriptContribution)contribution).getParameterName();

        OutputSettings outputSettings = getOutputSettings();
        List<UserData> list = new ArrayList<>();
        List<UserData> userDatas = outputSettings.getUserData();
        // Each entry's name must be non-null, since equals is called on it.
        for (UserData userData : userDatas) {
            String name = userData.getName();
            String expression = userData.getExpression();
            // The comparison is case-sensitive, and every entry with that name receives the
            // script. Example: with entries A and a and an edit to A, only A changes.
            if (name.equals(parameterName)) {
                expression = contribution.getScript();
            }
            // Each entry is rebuilt from its name and expression only.
            list.add(new UserData(name, Script.fromString(expression)));
        }
        return outputSettings.setUserData(list);
    }

}
