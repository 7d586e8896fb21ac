package de.dorrevia.mtext.api.activation;

import java.util.List;

/**
 * Wire form of the exception that ended a failed repository synchronisation task: the JSON result
 * data of a FINISHED_FAILURE state, with the same parts as the task result's exception fields.
 */
public record ExceptionDetails(String exceptionClass, String message, List<String> stackTrace) {
}
