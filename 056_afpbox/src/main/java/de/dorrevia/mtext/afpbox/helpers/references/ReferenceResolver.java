package de.dorrevia.mtext.afpbox.helpers.references;

import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;

import java.io.IOException;
import java.util.List;

/**
 * A reference resolver is used to determine to which other resources a specific resource reference is pointing. This
 * is used to determine document and resource group dependency graphs.
 */
public interface ReferenceResolver {
	/**
	 * Resolve the FQN triplet to other resource names this document may eventually reference.
	 * 
	 * @param fqnTriplet fqn triplet
	 * @return possible names the given FQN triplet is referencing
	 * @throws IOException if an i/o error occurs
	 */
	public List<String> resolveFQN(FQNTriplet fqnTriplet) throws IOException;

	/**
	 * Resolve given token name of a structured field with given type id.
	 * 
	 * @param typeID SF type id to which the token name belongs
	 * @param tokenName token name
	 * @return resolved token names
	 * @throws IOException if an i/o error occurs
	 */
	public List<String> resolveTokenName(int typeID, String tokenName) throws IOException;
}
