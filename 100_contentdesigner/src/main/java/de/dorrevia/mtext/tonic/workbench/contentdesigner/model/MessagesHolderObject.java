package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

/**
 * Interface (marker interface) implemented by every object that can hold a list of {@code Message} instances.
 */
public interface MessagesHolderObject {
	// marker interface
}
