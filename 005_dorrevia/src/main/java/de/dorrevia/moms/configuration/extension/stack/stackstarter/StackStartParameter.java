/*
 * A PartOfFileName that adds one string, conditionParameterName, which stays null until its setter
 * runs. It has no other behaviour, and its serialVersionUID is fixed at 1.
 */
package de.dorrevia.moms.configuration.extension.stack.stackstarter;

import de.dorrevia.moms.configuration.extension.stack.archive.model.PartOfFileName;

public class StackStartParameter extends PartOfFileName {
    private static final long serialVersionUID = 1L;
    private String conditionParameterName;

    public String getConditionParameterName() {
        return conditionParameterName;
    }

    public void setConditionParameterName(String conditionParameterName) {
        this.conditionParameterName = conditionParameterName;
    }
}
