/*
 * Predicate deciding which resource entries a list's filtered view keeps.
 */
package de.dorrevia.mtext.editor.model;

public interface IResourceInfoFilter {
    public boolean accept(IResourceInfo resourceInfo);
}
