/*
 * Orders local data provider positions by the fields they wrap, using Command.compareFields.
 * Comparing against anything other than another FieldPosition, including null, throws
 * IllegalArgumentException with the offending class in the message.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.LocalDataProvider;

public class FieldPosition implements LocalDataProvider.Position {

    public FieldPosition(Field field) {
        super();
        this.mField = field;
    }

    @Override
    public int compareTo(LocalDataProvider.Position other) {
        if (!(other instanceof FieldPosition))
            throw new IllegalArgumentException(
                    "Cannot compare FieldPosition to " + (other == null ? "null" : other.getClass()));
        return Command.compareFields(mField, ((FieldPosition) other).mField);
    }

    private final Field mField;

}
