/*
 * Describes a failed instant-stack call for one split target of one input. It holds the input and
 * split ids, the stack and target names, whether non-instant-stack targets exist, and which
 * targets had their stacks started or not. toString builds all of this into one sentence, then
 * adds the cause's message (or the cause's class name when the message is null) and this
 * exception's own message. The getters return the stored collections typed as Set and List.
 */
package de.dorrevia.moms.server.receiver.instantstack;

import de.dorrevia.extension.ExtensionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InstantStackException extends ExtensionException {

    private static final long serialVersionUID = 1L;

    private long inputId;

    private long splitId;

    private String instantStackName;

    private String targetName;

    private boolean nonInstantStackTargetsExist;

    /**
     * Stored as given, null allowed; toString prints "none" for null or empty.
     */
    private HashSet<String> targetNamesOfNotProcessedInstantStacks;

    private ArrayList<String> targetNamesOfProcessedInstantStacks;

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("Error calling instant stack ").append(this.instantStackName);
        str.append(" for split target ").append(this.targetName);
        str.append(" (split-ID ").append(String.valueOf(this.splitId));
        str.append(", input-ID ").append(String.valueOf(this.inputId)).append(".");
        str.append(" Non-instant-stack targets exist: " + (this.nonInstantStackTargetsExist ? "yes" : "no"));
        // Arrays.asList receives the whole list as a single element, so targets A and B print as
        // "[[A, B]]".
        str.append(", target names for which instant stacks have been started: ").append(this.targetNamesOfProcessedInstantStacks==null || this.targetNamesOfProcessedInstantStacks.size()<=0 ? "none" : Arrays.asList(this.targetNamesOfProcessedInstantStacks));
        str.append(", target names for which instant stacks have not been started: ").append(this.targetNamesOfNotProcessedInstantStacks==null || this.targetNamesOfNotProcessedInstantStacks.size()<=0 ? "none" : Arrays.asList(this.targetNamesOfNotProcessedInstantStacks));
        str.append(".");
        if (getCause() != null) {
            str.append(" Exception: ");
            // Falls back to the cause's class name when it has no message, so a bare
            // NullPointerException still shows up as "java.lang.NullPointerException".
            str.append(getCause().getMessage() == null ? getCause().getClass().getName() : getCause().getMessage());
        }
        if (getMessage() != null) {
            str.append(" Message: ").append(getMessage());
        }
        return str.toString();
    }

    public InstantStackException(long inputId, long splitId, String instantStackName, String targetName,
            boolean nonInstantStackTargetsExist, HashSet<String> targetNamesOfNotProcessedInstantStacks,
            ArrayList<String> targetNamesOfProcessedInstantStacks, String msg) {
        // msg goes to ExtensionException and appears after "Message:" in toString when getMessage
        // is non-null.
        super(msg);
        this.inputId = inputId;
        this.splitId = splitId;
        this.instantStackName = instantStackName;
        this.targetName = targetName;
        this.nonInstantStackTargetsExist = nonInstantStackTargetsExist;
        this.targetNamesOfNotProcessedInstantStacks = targetNamesOfNotProcessedInstantStacks;
        this.targetNamesOfProcessedInstantStacks = targetNamesOfProcessedInstantStacks;
    }

    public String getInstantStackName() {
        return this.instantStackName;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isNonInstantStackTargetsExist() {
        return nonInstantStackTargetsExist;
    }

    public Set<String> getTargetNamesOfNotProcessedInstantStacks() {
        return targetNamesOfNotProcessedInstantStacks;
    }

    public List<String> getTargetNamesOfProcessedInstantStacks() {
        return targetNamesOfProcessedInstantStacks;
    }

    public long getInputId() {
        return inputId;
    }

    public long getSplitId() {
        return splitId;
    }
}
