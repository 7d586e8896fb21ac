/*
 * A node in a usage graph that holds recorded commands and stays alive while any other sequence
 * uses it. A sequence links to the sequences it depends on and to those that use it. When its last
 * usage is removed, it releases its own dependencies in cascade and unregisters its commands,
 * which leaves it empty.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PCLStateSequence {

    private List<RawCommandInSequence> mCommands = new ArrayList<>();
    private Set<PCLStateSequence> mDependencies = new LinkedHashSet<>();
    private Set<PCLStateSequence> mUsages = new LinkedHashSet<>();

    public PCLStateSequence() {
    }

    public boolean isUsed() {
        return !mUsages.isEmpty();
    }

    public boolean isEmpty() {
        return mCommands.isEmpty();
    }

    public void addCommand(RawCommandInSequence command) {
        command.register(this);
        mCommands.add(command);
    }

    public void addUsage(PCLStateSequence sequence) {
        mUsages.add(sequence);
    }

    public void addDependency(PCLStateSequence sequence) {
        mDependencies.add(sequence);
    }

    /**
     * Removing a usage that was never added still runs the cascade, but only if no other usages
     * remain.
     */
    public void removeUsage(PCLStateSequence sequence) {
        mUsages.remove(sequence);
        if (!isUsed()) {
            for (PCLStateSequence dependency : mDependencies) {
                dependency.removeUsage(this);
            }
            // After this, isEmpty is true, so getLastSequence callers filtering on emptiness skip
            // it.
            mDependencies.clear();
            for (RawCommandInSequence command : mCommands) {
                command.unregister(this);
            }
            mCommands.clear();
        }
    }
}
