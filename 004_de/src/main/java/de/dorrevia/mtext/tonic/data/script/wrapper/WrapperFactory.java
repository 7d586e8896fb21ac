/*
 * Creates new wrapper instances of one ScriptableWrapper type on demand.
 */
package de.dorrevia.mtext.tonic.data.script.wrapper;

@FunctionalInterface
public interface WrapperFactory<T extends ScriptableWrapper> {

    T create();
}
