package de.dorrevia.mtext.api;

/**
 * Signals that a command was called with an out of range parameter
 *
 */
public class CommandParameterOutOfRangeException extends InvalidCommandException {

	/**
	 * The constructor stores all three values as given. No relation between them is enforced.
	 */
	private final int parameterValue;
	private final int minValue;
	private final int maxValue;

	/**
	 * Constructs a command parameter out of range exception with the specified detail message and and the parameter, min and max value
	 * that produced this exception
	 *
	 * @param message        error message
	 * @param printerName    printer name
	 * @param stackTrace     stack trace
	 * @param parameterValue the parameter that produced this exception
	 * @param minValue       minimum value allowed
	 * @param maxValue       maximum value allowed
	 */
	public CommandParameterOutOfRangeException(String message, String printerName,
											   FormattingErrorLocation[] stackTrace,
											   int parameterValue, int minValue, int maxValue) {
		// Message, printer name and error locations go to InvalidCommandException. The range
		// values only extend them.
		super(message, printerName, stackTrace);
		this.parameterValue = parameterValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Returns the parameter that produced this exception
	 *
	 * @return value of parameter
	 */
	public int getParameterValue() {
		return parameterValue;
	}

	/**
	 * Returns the minimum value allowed
	 *
	 * @return min value allowed
	 */
	public int getMinValue() {
		return minValue;
	}

	/**
	 * Returns the maximum value allowed
	 *
	 * @return max value allowed
	 */
	public int getMaxValue() {
		return maxValue;
	}
}
