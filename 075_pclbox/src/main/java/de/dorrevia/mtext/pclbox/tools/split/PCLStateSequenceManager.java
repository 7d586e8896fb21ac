/*
 * Tracks the current sequence for one key. Each new sequence is held by a static sentinel usage,
 * which marks it as current. restart removes that sentinel, so the old sequence survives only
 * while another sequence still depends on it.
 */
package de.dorrevia.mtext.pclbox.tools.split;

public class PCLStateSequenceManager {

    /**
     * Shared by all managers and never used as a sequence itself; it only serves as the usage that
     * keeps current sequences alive.
     */
    private static final PCLStateSequence TOP_LEVEL_SEQUENCE = new PCLStateSequence();

    private PCLStateSequence mLastSequence;

    public PCLStateSequenceManager() {
        initSequence();
    }

    public void appendLastSequence(RawCommandInSequence command, PCLStateSequence[] dependencies) {
        mLastSequence.addCommand(command);
        for (PCLStateSequence dependency : dependencies) {
            dependency.addUsage(mLastSequence);
            mLastSequence.addDependency(dependency);
        }
    }

    public void restart() {
        // An empty sequence is kept rather than replaced, so repeated restarts without new
        // commands do nothing.
        if (!mLastSequence.isEmpty()) {
            mLastSequence.removeUsage(TOP_LEVEL_SEQUENCE);
            initSequence();
        }
    }

    public void startNewSequence(RawCommandInSequence command, PCLStateSequence[] dependencies) {
        restart();
        mLastSequence.addCommand(command);
        for (PCLStateSequence dependency : dependencies) {
            dependency.addUsage(mLastSequence);
            mLastSequence.addDependency(dependency);
        }
    }

    private void initSequence() {
        mLastSequence = new PCLStateSequence();
        mLastSequence.addUsage(TOP_LEVEL_SEQUENCE);
    }

    public PCLStateSequence getLastSequence() {
        return mLastSequence;
    }
}
