package de.dorrevia.mtext.workbench.controlcenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;

/**
 * Save participant that can invoke other save participants subsequently.
 * The participants are called in the same order in that they are added.
 */
public class MultipleSaveParticipant implements ISaveParticipant {
    /**
     * Call order is insertion order. Duplicates are allowed and called once per entry, and removal
     * drops only the first match.
     */
    private List<ISaveParticipant> mParticipants = null;

    private ISavedState mState;

    /**
     * Constructor.
     * The multiple save participant is added to the workspace for
     * saving project information for the passed plugin.
     * @param plugin the plugin to use for workspace save participation
     */
    protected MultipleSaveParticipant(Plugin plugin) {
        mParticipants = new ArrayList<ISaveParticipant>();
        try {
            // On failure mState stays null, and addParticipant then returns null.
            mState = ResourcesPlugin.getWorkspace().addSaveParticipant(plugin, this);
        } catch (CoreException e) {
            ControlCenterPlugin.logError(this.getClass(),
                    "Failed to register save participant.", e);
        }
    }

    /**
     * Adds a save participant to the participant list.
     * @param save save participant to add
     * @return the state to save in the workspace when changes are done
     */
    public ISavedState addParticipant(ISaveParticipant save) {
        mParticipants.add(save);
        return mState;
    }

    /**
     * Removes the save participant from the participant list.
     * @param save the participant to remove
     */
    public boolean removeParticipant(ISaveParticipant save) {
        return mParticipants.remove(save);
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.ISaveParticipant#doneSaving(org.eclipse.core.resources.ISaveContext)
     */
    public void doneSaving(ISaveContext context) {
        // No checked exceptions here, but an unchecked one stops the remaining participants.
        Iterator<ISaveParticipant> items = mParticipants.iterator();
        while (items.hasNext()) {
            items.next().doneSaving(context);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.ISaveParticipant#prepareToSave(org.eclipse.core.resources.ISaveContext)
     */
    public void prepareToSave(ISaveContext context) throws CoreException {
        // Every participant runs even after a failure. Only the first CoreException is rethrown,
        // and later ones are dropped.
        CoreException failure = null;

        Iterator<ISaveParticipant> items = mParticipants.iterator();
        while (items.hasNext()) {
            try {
                items.next().prepareToSave(context);
            } catch (CoreException except) {
                if (failure == null) {
                    failure = except;
                }
            }
        }

        if (failure != null) {
            throw failure;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.ISaveParticipant#rollback(org.eclipse.core.resources.ISaveContext)
     */
    public void rollback(ISaveContext context) {
        // An unchecked exception from one participant skips the rest of the rollback.
        Iterator<ISaveParticipant> items = mParticipants.iterator();
        while (items.hasNext()) {
            items.next().rollback(context);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.ISaveParticipant#saving(org.eclipse.core.resources.ISaveContext)
     */
    public void saving(ISaveContext context) throws CoreException {
        // Same policy as prepareToSave: all participants run, and the first CoreException is
        // rethrown at the end.
        CoreException failure = null;

        Iterator<ISaveParticipant> items = mParticipants.iterator();
        while (items.hasNext()) {
            try {
                items.next().saving(context);
            } catch (CoreException except) {
                if (failure == null) {
                    failure = except;
                }
            }
        }

        if (failure != null) {
            throw failure;
        }
    }
}
