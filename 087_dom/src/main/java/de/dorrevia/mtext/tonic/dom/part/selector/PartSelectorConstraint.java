/*
 * Values for PartSelector's constraint; setConstraint marks changes to it for instantiation.
 */
package de.dorrevia.mtext.tonic.dom.part.selector;

public enum PartSelectorConstraint {
    ONE_OF,
    ANY_OF
    
}
