package de.dorrevia.moms.dataprovider.runtime.model.status;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines valid states of stack runs.
 */
public class StackRunStatus extends ProcessMonitorStatus {

    private static final long serialVersionUID = 1L;

    // Constants for the various states

    public static final StackRunStatus STATUS_RUNNING = new StackRunStatus(1);

    public static final StackRunStatus STATUS_FINISHED = new StackRunStatus(2);

    public static final StackRunStatus STATUS_ERROR = new StackRunStatus(3);

    public static final StackRunStatus STATUS_INTERRUPTED = new StackRunStatus(4);

    /**
     * No job entry executed yet
     */
    public static final StackRunStatus STATUS_STARTED = new StackRunStatus(5);

    public static final StackRunStatus STATUS_FINISHED_WITH_ERROR = new StackRunStatus(6);

    /**
     * No job entry executing, but stack has entries to run with delays.
     */
    public static final StackRunStatus STATUS_SLEEPING = new StackRunStatus(7);

    /**
     * Run manually aborted during 'sleeping' state
     */
    public static final StackRunStatus STATUS_ABORTED = new StackRunStatus(8);

    // Errors during starting a stack.

    public static final StackRunStatus STATUS_START_ABORTED = new StackRunStatus(9);

    /**
     * The next stack entry to be started is requested to stop.
     */
    public static final StackRunStatus STATUS_STOP_REQUEST = new StackRunStatus(10);

    public static final StackRunStatus STATUS_SERVER_SHUT_DOWN = new StackRunStatus(11);

    private static List<StackRunStatus> stackRunStates;

    /**
     * Returns all known StackRunStatus instances, including those derived from the process monitor states.
     *
     * @return The known StackRunStatus instances
     */
    public static synchronized List<StackRunStatus> getStackRunStates() {
        // The list is built once and cached. The synchronized getter makes sure concurrent first
        // calls all get the same instance.
        if (stackRunStates != null) {
            return stackRunStates;
        }
        // List order is the search order of the name lookup, so the first entry with a matching
        // name wins.
        List<StackRunStatus> stable = new ArrayList<StackRunStatus>();
        stable.add(STATUS_RUNNING);
        stable.add(STATUS_FINISHED);
        stable.add(STATUS_ERROR);
        stable.add(STATUS_INTERRUPTED);
        stable.add(STATUS_STARTED);
        stable.add(STATUS_FINISHED_WITH_ERROR);
        stable.add(STATUS_SLEEPING);
        stable.add(STATUS_ABORTED);
        stable.add(STATUS_START_ABORTED);
        stable.add(STATUS_STOP_REQUEST);
        stable.add(STATUS_SERVER_SHUT_DOWN);

        // Process monitor states are wrapped so the name lookup in the String constructor matches
        // them too. Their names come from super.toString(), because toString() here only covers 1
        // to 11.
        PROCESSMONITOR_STATES.forEach(state -> stable.add(new StackRunStatus(state.toInt())));

        stackRunStates = stable;
        return stable;
    }

    /**
     * Constructor.
     *
     * @param intStatus Status as int, see above
     */
    public StackRunStatus(int intStatus) {
        super(intStatus);
    }

    /**
     * Constructor
     *
     * @param nameOrIntValue Either a string with the name of a stack run status or an int (numeric) value.
     * @throws IllegalArgumentException Thrown if the nameOrIntValue can be accepted neither as a name nor a numeric
     *                                  value.
     */
    public StackRunStatus(String nameOrIntValue)
            throws IllegalArgumentException {
        // Called for its side effect of filling stackRunStates, which the loop below reads
        // directly.
        getStackRunStates();
        // Iterate over all known status values and compare the name.
        for (StackRunStatus stackRunStatus : stackRunStates) {
            // Names are matched exactly and case-sensitively, and a name match takes precedence
            // over numeric parsing.
            if (stackRunStatus.toString().equals(nameOrIntValue)) {
                this.intStatus = stackRunStatus.toInt();
                return;
            }
        }

        // No match on name, so try on numeric value.
        try {
            // Any integer is accepted, including undefined values. For example, "42" yields status
            // 42, whose toString() falls through to the superclass.
            this.intStatus = Integer.parseInt(nameOrIntValue);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Value " + nameOrIntValue + " is neither a name of a defined StackRunStatus nor numeric.");
        }
    }

    /**
     * Returns a string representation of intStatus.
     */
    @Override
    public String toString() {
        switch (intStatus) {
            case 1:
                return "RUNNING";
            case 2:
                return "FINISHED";
            case 3:
                return "ERROR";
            case 4:
                return "INTERRUPTED";
            case 5:
                return "STARTED";
            case 6:
                return "FINISHED_WITH_ERROR";
            case 7:
                return "SLEEPING";
            case 8:
                return "ABORTED";
            case 9:
                return "START_ABORTED";
            case 10:
                return "STOP_REQUEST";
            case 11:
                return "SERVER_SHUT_DOWN";
            default:
                // Values outside 1 to 11, such as wrapped process monitor states, are named by the
                // superclass.
                return super.toString();
        }
    }
}
