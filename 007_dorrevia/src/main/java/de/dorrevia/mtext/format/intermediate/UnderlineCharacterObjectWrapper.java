package de.dorrevia.mtext.format.intermediate;

/**
 * <p>
 * Diese Klasse transportiert die Daten zum Zeichnen des Unterstreichen eines
 * Textfelds
 * </p>
 */
public class UnderlineCharacterObjectWrapper extends StructuredObjectWrapper {

    /**
     * @param owner
     * @param position
     */
    public UnderlineCharacterObjectWrapper(Object owner, int position) {
        // Owner and position go to the base class unchanged; this class adds no state.
        super(owner, position);

    }

}
