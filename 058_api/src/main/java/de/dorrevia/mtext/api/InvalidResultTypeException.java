package de.dorrevia.mtext.api;

/**
 * Es ist versucht worden, den Ergebnis-Typ einer Konfigurations-Funktion zu bestimmen, der nicht eindeutig ist.
 * <p>
 * Der Wert einer Konfigurations-Funktion wird zur Laufzeit einem Ergebnis-Type zugewiesen. Im allgemeinen hat die
 * programmierte Funktionen nur einen Ergebnis-Typ. Existiert seltenerweise keine bzw. existieren mehrere, so kann nicht
 * einfach auf diese Funktion zugegriffen werden.
 */
public class InvalidResultTypeException extends MTextRuntimeException {

	/**
	 * Thrown when a configuration function has no result type or more than one.
	 */
	public InvalidResultTypeException() {
	}

	public InvalidResultTypeException(String message) {
		super(message);
	}
}
