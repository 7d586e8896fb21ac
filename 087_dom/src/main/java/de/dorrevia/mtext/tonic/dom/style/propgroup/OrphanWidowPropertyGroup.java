/*
 * Getters returning Integer wrappers for the orphan and widow values.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

public interface OrphanWidowPropertyGroup extends PropertyGroup {
    Integer getOrphans();

    Integer getWidows();
}
