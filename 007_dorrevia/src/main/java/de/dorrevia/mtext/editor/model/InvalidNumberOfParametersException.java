/*
 * Reports a command with too few or too many parameters. The constructor builds both messages
 * through static helpers inside the super call, because no statements may run before it, and then
 * keeps the required count for getParametersRequired. The tooMany flag picks the wording.
 */
package de.dorrevia.mtext.editor.model;

public class InvalidNumberOfParametersException extends InvalidMTextCommandException {

    private static final long serialVersionUID = -2622436883792626632L;

    private final int mParametersRequired;

    public InvalidNumberOfParametersException(final MTextCommand command,
            final String commandLine, final int required, final boolean tooMany) {
        super(MTextFormattingErrorType.INVALID_PARAMETER_NUMBER, command, formatMessage(command,
                commandLine, required, tooMany), formatLocalizedMessage(command, commandLine,
                required, tooMany), commandLine);
        mParametersRequired = required;
    }

    private static String formatMessage(final MTextCommand command, final String commandLine,
            final int required, final boolean tooMany) {
        if (tooMany) {
            return "Too many parameters in command " + commandLine + ". Only " + required
                    + " required.";
        }

        return "Not enough parameters in command " + commandLine + ". Required " + required
                + " parameter(s).";
    }

    private static String formatLocalizedMessage(final MTextCommand command,
            final String commandLine, final int required, final boolean tooMany) {
        if (tooMany) {
            final String resourceKey;
            // For the localized text the key follows the required count: 0 gives
            // TOO_MANY_PARAMETERS_NONE, 1 gives TOO_MANY_PARAMETERS_ONE, and 3 falls to
            // TOO_MANY_PARAMETERS; the command line and the count are both passed as arguments.
            switch (required) {
            case 0:
                resourceKey = "TOO_MANY_PARAMETERS_NONE";
                break;
            case 1:
                resourceKey = "TOO_MANY_PARAMETERS_ONE";
                break;
            default:
                resourceKey = "TOO_MANY_PARAMETERS";
                break;
            }
            return Localizator.formatMessage(resourceKey, new Object[] { commandLine, required });
        } else {
            // The too-few case passes only the command line, so unlike the technical message the
            // localized text carries no required count.
            return Localizator.formatMessage("INVALID_NUMBER_OF_PARAMETERS",
                    new Object[] { commandLine });
        }
    }

    /**
     * Returns the parameters required for the given command.
     * 
     * @return the parameters required for the given command
     */
    public int getParametersRequired() {
        return this.mParametersRequired;
    }
}
