package de.dorrevia.mtext.api;

/**
 * Strategy for the execution of a job after a {@link Job#execute()} call.
 * 
 * <p>
 * Each strategy has a value and a description.
 * 
 * @see #STOP_ON_FAILURE
 * @see #ROLLBACK_ON_FAILURE
 * @see #EXECUTE_EVERYTHING
 * @see Configuration#MTEXT_JOB_EXECUTION_STRATEGY_KEY
 * @see Configuration#MTEXT_JOB_EXECUTION_STRATEGY_ROLLBACK_ON_FAILURE
 * @see Configuration#MTEXT_JOB_EXECUTION_STRATEGY_STOP_ON_FAILURE
 */
public class JobExecutionStrategy {

	/**
	 * The strategy code. equals and hashCode use only this field, so each strategy must have its
	 * own value.
	 */
	private int mValue;
	/**
	 * Human-readable label, returned by toString and getDescription.
	 */
	private String mDesc;

	/**
	 * Creates a strategy value with a specified value and description label.
	 * 
	 * @param value
	 *            the value of the strategy, e.g. one of
	 *            {@link #ROLLBACK_ON_FAILURE_VALUE},
	 *            {@link #EXECUTE_EVERYTHING_VALUE},
	 *            {@link #STOP_ON_FAILURE_VALUE}
	 * @param description
	 *            the description for the value. 
	 */
	private JobExecutionStrategy(int value, String description) {
		// The constructor is private, so the three public constants are the only strategy
		// instances.
		mValue = value;
		mDesc = description;
	}

	/**
	 * Value for a strategy that stops execution on first failure with an
	 * exception.
	 * 
	 * @see #STOP_ON_FAILURE
	 */
	public static final int STOP_ON_FAILURE_VALUE = 0;

	/**
	 * Value for a strategy that ignores failures and executes as much as
	 * possible.
	 * 
	 * @see #EXECUTE_EVERYTHING
	 */
	public static final int EXECUTE_EVERYTHING_VALUE = 1;

	/**
	 * Value for a strategy that stops and rolls back the job on first failure
	 * with an exception.
	 * 
	 * @see #ROLLBACK_ON_FAILURE
	 */
	public static final int ROLLBACK_ON_FAILURE_VALUE = 2;

	/**
	 * Strategy for executing a job that stops execution on first failure but
	 * does not rollback. If a failure occurs, an exception is thrown. The
	 * failure may result in data loss.
	 * 
	 * <p>
	 * For example this strategy should be used, if an external reference needs
	 * to be resolved within the document model ({@link TextModel}) that relies
	 * on the existence of a unique document within the mText repository.
	 * 
	 * @see #STOP_ON_FAILURE_VALUE
	 * @see Configuration#MTEXT_JOB_EXECUTION_STRATEGY_STOP_ON_FAILURE
	 * @see Job#execute()
	 */
	public static final JobExecutionStrategy STOP_ON_FAILURE = new JobExecutionStrategy(
			STOP_ON_FAILURE_VALUE, "Break execution on first failure");

	/**
	 * Strategy for executing a job that ignores execution errors and exceptions
	 * and executes as much as possible. The job throws an exception on the
	 * first failure, but tries to execute all possible actions. This strategy
	 * should be the best choice if an error is not fatal. No data loss should
	 * occur but the job is not completely successful.
	 * 
	 * <p>
	 * For example this strategy should be used, if an exception occurs during a
	 * job execution based on non mandatory data synchronization with an external
	 * system.
	 * 
	 * @see #EXECUTE_EVERYTHING_VALUE
	 * @see Job#execute()
	 */
	public static final JobExecutionStrategy EXECUTE_EVERYTHING = new JobExecutionStrategy(
			EXECUTE_EVERYTHING_VALUE, "Execute everything even if there are errors");

	/**
	 * Strategy for executing a job that stops and rolls back the execution on
	 * the first failure. If a failure occurs, an exception is thrown. Another
	 * job with corrected data or parameters can be executed afterwards.
	 * 
	 * <p>
	 * For example this strategy should be used, if an error in the model
	 * ({@link TextModel}) may occur only after execution of the job within the
	 * mText repository but there must be no data loss during the errors.
	 * 
	 * @see #ROLLBACK_ON_FAILURE_VALUE
	 * @see Job#execute()
	 */
	public static final JobExecutionStrategy ROLLBACK_ON_FAILURE = new JobExecutionStrategy(
			ROLLBACK_ON_FAILURE_VALUE,
			"Break execution and rollback on first error");

	/**
	 * Compares only the strategy code. instanceof rejects null, so equals(null) returns false.
	 */
	public boolean equals(Object value) {
		if (!(value instanceof JobExecutionStrategy)) {
			return false;
		}

		if (((JobExecutionStrategy) value).mValue == this.mValue) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		// The hash is the code itself, for example 2 for ROLLBACK_ON_FAILURE, matching equals.
		return mValue;
	}

	public String toString() {
		// Returns the description text, not the numeric value, so toString output cannot be passed
		// to getByValue.
		return mDesc;
	}

	/**
	 * Gets the value of this strategy. Internal use only.
	 * 
	 * @return the constant value for the strategy.
	 * 
	 * @see #ROLLBACK_ON_FAILURE_VALUE
	 * @see #EXECUTE_EVERYTHING_VALUE
	 * @see #STOP_ON_FAILURE_VALUE
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * Returns a description for the strategy. Internal use only.
	 * 
	 * @return a description for the strategy.
	 */
	public String getDescription() {
		return mDesc;
	}

	/**
	 * Returns the strategy with a given value.
	 * 
	 * @param value
	 *            the value of the strategy, e.g. one of
	 *            {@link #ROLLBACK_ON_FAILURE_VALUE},
	 *            {@link #EXECUTE_EVERYTHING_VALUE},
	 *            {@link #STOP_ON_FAILURE_VALUE}
	 * 
	 * @return the strategy for the value. If no strategy is defined for given
	 *         value, {@link #STOP_ON_FAILURE} is returned.
	 */
	public static JobExecutionStrategy getByValue(int value) {
		// For the three defined codes, getByValue(s.getValue()) returns the same constant s. Any
		// other code falls back to STOP_ON_FAILURE.
		switch (value) {
		case STOP_ON_FAILURE_VALUE:
			return STOP_ON_FAILURE;
		case EXECUTE_EVERYTHING_VALUE:
			return EXECUTE_EVERYTHING;
		case ROLLBACK_ON_FAILURE_VALUE:
			return ROLLBACK_ON_FAILURE;
		default:
			// Unknown codes such as -1 or 7 map to the stop-on-failure strategy instead of
			// throwing.
			return STOP_ON_FAILURE;
		}
	}
}
