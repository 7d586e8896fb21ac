/*
 * Checks that fireReferencedDocumentChanged notifies, in registration order, every listener
 * registered before the call, even when one of them unregisters itself during the notification.
 */
package de.dorrevia.mtext.workbench.common.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReferencedDocumentChangeListenersManagerTest {

    @Test
    void aListenerThatUnregistersInItsCallbackLetsTheOthersBeNotified() {
        ReferencedDocumentChangeListenersManager manager = new ReferencedDocumentChangeListenersManager();
        List<String> notified = new ArrayList<String>();
        manager.register(new IReferencedDocumentChangeListener() {
            public void resourceChanged(DocumentName documentName) {
                notified.add("first");
                // Unregistering here changes the registry while it is being walked. If the walk
                // then skipped the next listener or threw, "second" would be missing or the test
                // would fail.
                manager.unregister(this);
            }
        });
        manager.register(name -> notified.add("second"));
        manager.register(name -> notified.add("third"));

        manager.fireReferencedDocumentChanged(new DocumentName("\\library\\p\\a.xml"));

        assertEquals(List.of("first", "second", "third"), notified);
    }
}
