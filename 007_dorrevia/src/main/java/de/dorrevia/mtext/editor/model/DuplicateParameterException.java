package de.dorrevia.mtext.editor.model;

/**
 * Indicates that a parameter was defined twice in a document.
 */
public class DuplicateParameterException extends MTextFormatException
{
    public DuplicateParameterException(String parameterName)
    {
        // The technical message names the parameter in plain text, and the localized message
        // passes it to the resource key.
        super(MTextFormattingErrorType.DUPLICATE_PARAMETER,  "Duplicate parameter: " + parameterName,
                Localizator.formatMessage("DUPLICATE_PARAMETER_ERROR_MESSAGE", parameterName));
    }
}
