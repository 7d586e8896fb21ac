/*
 * Turns cascade stacks into one JSON document with a startParameters array and a stacks array.
 * First either every stack reachable as a child from the root stacks, or one stack with its
 * descendants and ancestors, is gathered into a set. Only then are links written, so a start
 * parameter appears only when both of its ends are in that set. The text is built in memory and
 * written to the stream as UTF-8 bytes.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade.json;

import de.dorrevia.moms.configuration.viewmodel.stackcascade.CascadeStack;
import de.dorrevia.moms.configuration.viewmodel.stackcascade.StackCascades;
import de.dorrevia.moms.configuration.viewmodel.stackcascade.StartParameter;
import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;

public class StackCascadeJsonSerializer {

	
	// gesamte StackCascade (mehrere Stacks) als JSON
	public static void serializeStackCascades(final StackCascades stackCascades, final OutputStream json) throws Exception {
		final Collection<CascadeStack> allStacks = new HashSet<CascadeStack>();
		for (final CascadeStack cascadeStack : stackCascades.getRootStacks()) {
			// Roots walk children only, so stacks reachable solely as parents are left out.
			collectAllStacks(cascadeStack, allStacks, false, true);
		}
		serializeStacks(allStacks, json);
	}
	

	// einzelne StackCascade (ein Stack mit zugehörigen Eltern- und Kind-Stacks)
	public static void serializeStackCascade(final CascadeStack cascadeStack, final OutputStream json) throws Exception {
		final Collection<CascadeStack> allStacks = new HashSet<CascadeStack>();	
		collectAllStacks(cascadeStack, allStacks, true, true);
		serializeStacks(allStacks, json);
	}
	
	
	private static void serializeStacks(final Collection<CascadeStack> allStacks, final OutputStream json) throws IOException {
		final StringWriter writer = new StringWriter();
		try (final JsonWriter jsonWriter = new JsonWriter(writer)) {
			jsonWriter.startObject();
			jsonWriter.startArrayField("startParameters");
			// Iteration follows the HashSet, so the order of links and stacks is not the order in
			// which they were collected.
			for (final CascadeStack cascadeStack : allStacks) {
				for (final StartParameter startParameter : cascadeStack.getChildStackStartParameters()) {
					if (allStacks.contains(startParameter.getParentStack()) && allStacks.contains(startParameter.getChildStack())) {
						startParameter.writeObject(jsonWriter);							
					}
				}
			}
			jsonWriter.endArray();
			jsonWriter.startArrayField("stacks");
			for (final CascadeStack cascadeStack : allStacks) {
					cascadeStack.writeObject(jsonWriter);
			}
			jsonWriter.endArray();
			jsonWriter.endObject();
		}
		// The whole document is written in one call; the stream is neither flushed nor closed
		// here.
		final String _json = writer.toString();
		json.write(_json.getBytes(StandardCharsets.UTF_8));		
		
		
	}
	
	
	private static void collectAllStacks(final CascadeStack cascadeStack, 
								  		 final Collection<CascadeStack> allStacks,
								  		 final boolean findParents,
								  		 final boolean findChilds) throws IOException {
		// The membership check stops endless recursion on cycles and skips stacks already seen.
		if (!allStacks.contains(cascadeStack)) {
			allStacks.add(cascadeStack);
			if (findChilds) {
				for (final StartParameter startParameter : cascadeStack.getChildStackStartParameters()) {
					collectAllStacks(startParameter.getChildStack(), allStacks, false, findChilds);
				}
			}
			if (findParents) {
				for (final StartParameter startParameter : cascadeStack.getParentStackStartParameters()) {
					// Ancestors are walked upward only: the child flag passed here is always false
					// because findParents is true, so siblings are not collected; for example, if
					// A starts B and D and B starts C, the set for B is B, C and A, and the A-to-D
					// link is then dropped.
					collectAllStacks(startParameter.getParentStack(), allStacks, findParents, findParents ? false : findChilds);
				}
			}

		}
	}
	
}
