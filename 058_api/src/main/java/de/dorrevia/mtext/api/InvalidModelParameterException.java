package de.dorrevia.mtext.api;

/**
 * Fehler beim Formatieren mit mTEXT.
 * <p>
 * Beim Formatieren gibt es bei Modell-Parametern zwei unterschiedliche Fehler: Entweder ist die Anzahl der Parameter
 * ungültig, oder der Typ eines Parameters stimmt nicht mit seiner Deklaration Überein.
 */
public abstract class InvalidModelParameterException extends FormattingFailedException {

	private String variableName;

	/**
	 * The class is abstract, so concrete subclasses tell a wrong parameter count from a wrong
	 * parameter type.
	 */
	public InvalidModelParameterException(String message, String printerName, FormattingErrorLocation[] stackTrace,
			String variableName) {
		super(message, printerName, stackTrace);
		this.variableName = variableName;
	}

	/**
	 * @return Liefert den Namen des Parameters, der in der Übergabeliste einen ungültigen Wert enthält.
	 */
	public String getVariableName() {
		return variableName;
	}
}
