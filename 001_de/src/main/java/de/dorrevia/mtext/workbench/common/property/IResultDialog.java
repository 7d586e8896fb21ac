package de.dorrevia.mtext.workbench.common.property;

/**
 * Interface für Dialog-Cell-Editoren, die über Dialog ein Ergebnis ermitteln
 */
public interface IResultDialog<T> {

    /**
     * Öffnet den Dialog
     *
     * @return Returncode OK oder Cancel
     */
    int open();

    /**
     * Liefert das Ergebnis des Dialoges. Bei einem CANCEL sollte null geliefert werden.
     */
    T getDialogResult();
}
