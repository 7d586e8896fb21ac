/*
 * Adds two boolean switches, ignoreLock and purgeOffline, to a document configuration; each is
 * stored under its own key as a boxed Boolean and reads as false until set.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.IDeleteTextDocumentConfiguration;

public class DeleteTextDocumentConfiguration extends DocumentConfiguration implements IDeleteTextDocumentConfiguration {
    public boolean isIgnoreLock() {
        return getBooleanValue("ignoreLock", false);
    }
    
    public void setIgnoreLock(final boolean value) {
        put("ignoreLock", value);
    }

    @Override
    public boolean isPurgeOffline() {
        return getBooleanValue("purgeOffline", false);
    }

    public void setPurgeOffline(final boolean value) {
        put("purgeOffline", value);
    }
}
