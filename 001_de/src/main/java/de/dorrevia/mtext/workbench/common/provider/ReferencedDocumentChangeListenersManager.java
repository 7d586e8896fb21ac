/*
 * Keeps a synchronized list of referenced-document listeners and calls each of them, in
 * registration order, when a document changes; registering a listener twice means it is called
 * twice, and one unregister removes only one occurrence.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferencedDocumentChangeListenersManager {
    private final List<IReferencedDocumentChangeListener> mList;

    public ReferencedDocumentChangeListenersManager() {
        mList = Collections.synchronizedList(new ArrayList<IReferencedDocumentChangeListener>());
    }

    public void register(IReferencedDocumentChangeListener listener) {
        mList.add(listener);
    }

    public void unregister(IReferencedDocumentChangeListener listener) {
        mList.remove(listener);
    }

    public void fireReferencedDocumentChanged(DocumentName name) {
        List<IReferencedDocumentChangeListener> snapshot;
        // The copy is taken under the list's own lock, so listeners may register or unregister
        // during notification without breaking the loop, and the callbacks run outside that lock.
        synchronized (mList) {
            snapshot = new ArrayList<IReferencedDocumentChangeListener>(mList);
        }
        for (IReferencedDocumentChangeListener listener : snapshot) {
            listener.resourceChanged(name);
        }
    }
}
