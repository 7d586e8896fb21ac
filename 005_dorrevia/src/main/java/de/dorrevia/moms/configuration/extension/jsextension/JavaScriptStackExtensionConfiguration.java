/*
 * Adds four stack flags to the JavaScript extension configuration: running in parallel, starting
 * in a new pass, starting the next extension in a new pass, and creating additional sheets in
 * documents. Each is a plain boolean with a getter and a setter.
 */
package de.dorrevia.moms.configuration.extension.jsextension;

public class JavaScriptStackExtensionConfiguration extends JavaScriptExtensionConfiguration {

    private static final long serialVersionUID = 1L;
    /**
     * Defaults to true, while the other three flags start false, so a configuration that must not
     * run in parallel has to call the setter.
     */
    private boolean canRunParallel = true;
    private boolean executeInNewPass;
    private boolean executeNextExtensionInNewPass;
    private boolean createAdditionalSheetsInDocuments;

    public void setCanRunParallel(boolean canRunParallel) {
        this.canRunParallel = canRunParallel;
    }

    public boolean isExecuteInNewPass() {
        return executeInNewPass;
    }

    public void setExecuteInNewPass(boolean executeInNewPass) {
        this.executeInNewPass = executeInNewPass;
    }

    public boolean isCanRunParallel() {
        return canRunParallel;
    }

    public boolean isExecuteNextExtensionInNewPass() {
        return executeNextExtensionInNewPass;
    }

    public void setExecuteNextExtensionInNewPass(boolean executeNextExtensionInNewPass) {
        this.executeNextExtensionInNewPass = executeNextExtensionInNewPass;
    }

    public void setCreateAdditionalSheetsInDocuments(boolean createAdditionalSheetsInDocuments) {
        this.createAdditionalSheetsInDocuments = createAdditionalSheetsInDocuments;
    }

    public boolean isCreateAdditionalSheetsInDocuments() {
        return createAdditionalSheetsInDocuments;
    }
}
