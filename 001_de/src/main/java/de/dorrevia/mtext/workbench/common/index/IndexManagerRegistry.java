package de.dorrevia.mtext.workbench.common.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The index manager registry keeps an instance of all index managers running,
 * so that they can all be stopped from outside.<br>
 * 
 */
public class IndexManagerRegistry {

    private static final IndexManagerRegistry INSTANCE = new IndexManagerRegistry();

    public static IndexManagerRegistry getInstance() {
        return INSTANCE;
    }

    private List<IndexManager> mManagers;

    public IndexManagerRegistry() {
        // Synchronized so managers may register from any thread.
        this.mManagers = Collections.synchronizedList(new ArrayList<IndexManager>());
    }

    public void register(IndexManager manager) {
        this.mManagers.add(manager);
    }

    /**
     * Stops managers in registration order; an IOException from one leaves later ones running.
     * Stopped managers stay registered.
     */
    public void stopAll() throws IOException {
        for (IndexManager manager : new ArrayList<IndexManager>(this.mManagers)) {
            manager.stop();
        }
    }
}
