/*
 * Adds stack settings to SqlExtensionConfiguration: a group name and four flags for parallel
 * running, new passes and error documents. The flag readers are named after the flags themselves,
 * with no get or is prefix.
 */
package de.dorrevia.moms.configuration.extension.sqlextension;

import java.io.Serializable;

public class SqlStackExtensionConfiguration extends SqlExtensionConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The only flag that starts true; the other flags start false and the group name null until
     * they are set.
     */
    private boolean canRunParallel = true;
    private String groupName;
    private boolean executeInNewPass;
    private boolean executeNextExtensionInNewPass;
    private boolean callForErrorDocuments;

    public boolean canRunParallel() {
        return canRunParallel;
    }

    public void setCanRunParallel(boolean canRunParallel) {
        this.canRunParallel = canRunParallel;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean executeInNewPass() {
        return executeInNewPass;
    }

    public void setExecuteInNewPass(boolean executeInNewPass) {
        this.executeInNewPass = executeInNewPass;
    }

    public boolean executeNextExtensionInNewPass() {
        return executeNextExtensionInNewPass;
    }

    public void setExecuteNextExtensionInNewPass(boolean executeNextExtensionInNewPass) {
        this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
    }

    public boolean callForErrorDocuments() {
        return callForErrorDocuments;
    }

    public void setCallForErrorDocuments(boolean callForErrorDocuments) {
        this.callForErrorDocuments = callForErrorDocuments;
    }
}
