/*
 * Wraps one recorded item and counts the sequences holding it; it counts as used while at least
 * one sequence has registered it.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.recorder.PCLRawItem;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class RawCommandInSequence {

    private final PCLRawItem mRawItem;
    private final Set<PCLStateSequence> mOccurrences = new LinkedHashSet<>();

    public RawCommandInSequence(PCLRawItem rawItem) {
        mRawItem = rawItem;
    }

    /**
     * A command with no remaining occurrences is skipped by PCLStateHolder.writePendingCommands.
     */
    public boolean isUsed() {
        return !mOccurrences.isEmpty();
    }

    public void register(PCLStateSequence sequence) {
        mOccurrences.add(sequence);
    }

    public void unregister(PCLStateSequence sequence) {
        mOccurrences.remove(sequence);
    }

    public void write(PCLRawHandler writer, PCLRawItem.PCLRawItemContext rawItemContext) throws IOException {
        // The caller's context is passed through, so items written in one pass share it.
        mRawItem.run(writer, rawItemContext);
    }
}
