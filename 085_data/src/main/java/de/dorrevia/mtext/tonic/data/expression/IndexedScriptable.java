/*
 * A Scriptable that also yields values by integer position.
 */
package de.dorrevia.mtext.tonic.data.expression;

public interface IndexedScriptable extends Scriptable {

    public Object getByIndex(int index);

}
