package de.dorrevia.mtext.pclbox.tools.filter;

/**
 * A PCL command.
 *
 */
public final class PCLFilterCommand {
    /** The command group . The value of the last command is ignored. */
    public final String mGroup;

    /** The termination character of a command. */
    public final char mTermination;

    /**
     * Creates a new PCL command.
     *
     * @param group The command group, e.g. "*c". The value of the last command is ignored.
     * @param termination The termination character if applicable or the space
     *                    character
     */
    public PCLFilterCommand(String group, char termination) {
        // A null group is rejected here because equals and hashCode both dereference mGroup.
        if (group == null) {
            throw new NullPointerException("Group cannot be null");
        }
        mGroup = group;
        mTermination = termination;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PCLFilterCommand that = (PCLFilterCommand) o;

        // Equality uses only the group and the terminator, matching hashCode, so instances work as
        // HashSet keys. The command value is never part of a match: ("*c", 'X') matches every *c
        // command ending in X.
        if (mTermination != that.mTermination) {
            return false;
        }
        return mGroup.equals(that.mGroup);
    }

    @Override
    public int hashCode() {
        int result = mGroup.hashCode();
        result = 31 * result + (int) mTermination;
        return result;
    }
}
