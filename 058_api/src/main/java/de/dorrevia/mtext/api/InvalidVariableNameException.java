package de.dorrevia.mtext.api;

/**
 * Fehler beim Formatieren mit mTEXT.
 * <p>
 * Bei den Modell-Parametern wurde ein Parametername verwendet, den es im Modell-Dokument nicht gibt.
 */
public class InvalidVariableNameException extends FormattingFailedException {
	/**
	 * This class is not an InvalidModelParameterException, although both carry a variable name, so
	 * each needs its own catch.
	 */
	private final String variableName;

	public InvalidVariableNameException(String message, String printerName, FormattingErrorLocation[] stackTrace,
			String variableName) {
		super(message, printerName, stackTrace);
		this.variableName = variableName;
	}

	/**
	 * @return Liefert den Namen des Parameters, der zum Fehler gefÅhrt hat.
	 */
	public String getVariableName() {
		return variableName;
	}
}
