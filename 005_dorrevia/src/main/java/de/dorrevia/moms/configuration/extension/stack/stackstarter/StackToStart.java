/*
 * Configuration node for one stack start. It holds the event string that StackStarterConfiguration
 * maps to an integer code, the stack name and id, the error action, and an optional Select. It
 * also holds start parameters, runtime parameter names, a group name, and flags for synchronous
 * running and for multiple instances. It is a plain data holder whose setters store values as
 * given.
 */
package de.dorrevia.moms.configuration.extension.stack.stackstarter;

import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.model.select.Select;

import java.util.ArrayList;
import java.util.List;

public class StackToStart extends Node {

    private static final long serialVersionUID = 1L;
    /**
     * This must be a key of STACK_START_EVENTS_TO_INT_EVENTS for getStackStartersForEvent to work,
     * while the group-name methods skip unknown values instead.
     */
    private String stackStartEvent;
    private String stackName;
    private String stackStartId;
    /**
     * Stored without being checked against VALID_VALUES_FOR_STACKSTART_ACTION_IN_CASE_OF_ERROR.
     */
    private String actionInCaseOfError;
    private Select select = null;
    private List<StackStartParameter> listOfStackStarterParameters;
    private boolean runSynchronously;
    /**
     * StackStarterConfiguration's group-name methods collect this only when it is non-null.
     */
    private String groupName;
    private boolean multipleInstancesAllowed;
    /**
     * Starts as an empty list, while listOfStackStarterParameters starts null. The setter can
     * still replace this list with null.
     */
    private List<RuntimeParameterName> runtimeParameterNames = new ArrayList<>();

    public String getStackStartEvent() {
        return stackStartEvent;
    }

    public void setStackStartEvent(String _stackStartEvent) {
        stackStartEvent = _stackStartEvent;
    }

    public String getStackName() {
        return stackName;
    }

    public void setStackName(String _stackName) {
        stackName = _stackName;
    }

    public String getStackStartId() {
        return stackStartId;
    }

    public void setStackStartId(String stackStartId) {
        this.stackStartId = stackStartId;
    }

    public void setSelect(Select _select) {
        select = _select;
    }

    public Select getSelect() {
        return select;
    }

    public void setActionInCaseOfError(String _actionInCaseOfError) {
        actionInCaseOfError = _actionInCaseOfError;
    }

    public String getActionInCaseOfError() {
        return actionInCaseOfError;
    }

    public void setListOfStackStarterParameters(List<StackStartParameter> _listOfStackStarterParameters) {
        listOfStackStarterParameters = _listOfStackStarterParameters;
    }

    public List<StackStartParameter> getListOfStackStarterParameters() {
        return listOfStackStarterParameters;
    }

    public List<RuntimeParameterName> getRuntimeParameterNames() {
        return runtimeParameterNames;
    }

    public void setRuntimeParameterNames(List<RuntimeParameterName> runtimeParameterNames) {
        this.runtimeParameterNames = runtimeParameterNames;
    }
    
    /**
     * isRunSynchronously and getRunSynchronously both read the same field.
     */
    public boolean isRunSynchronously() {
        return runSynchronously;
    }

    public boolean getRunSynchronously() {
        return runSynchronously;
    }

    public void setRunSynchronously(boolean runSynchronously) {
        this.runSynchronously = runSynchronously;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean getMultipleInstancesAllowed() {
        return multipleInstancesAllowed;
    }

    public void setMultipleInstancesAllowed(boolean multipleInstancesAllowed) {
        this.multipleInstancesAllowed = multipleInstancesAllowed;
    }
}
