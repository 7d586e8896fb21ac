/*
 * Adds two text-document opening flags to the inherited options, stored under the key strings
 * named by the public constants. Both read as false until set, since the constructor puts no
 * entries.
 */
package de.dorrevia.mtext.client.impl.server;

public class OpenTextDocumentConfiguration extends OpenDocumentConfiguration {
    public static final String IGNORE_CHANGES = "ignoreDocumentChanges";
    public static final String ACCEPT_EXISTING_USER_LOCK = "acceptExistingUserLock";

    public OpenTextDocumentConfiguration() {
    }

    public boolean isIgnoreChanges() {
        return this.getBooleanValue("ignoreDocumentChanges", false);
    }

    public void setIgnoreChanges(boolean ignoreChanges) {
        this.put("ignoreDocumentChanges", ignoreChanges);
    }

    public boolean isAcceptExistingUserLock() {
        return this.getBooleanValue("acceptExistingUserLock", false);
    }

    public void setAcceptExistingUserLock(boolean lockAccepted) {
        this.put("acceptExistingUserLock", lockAccepted);
    }
}
