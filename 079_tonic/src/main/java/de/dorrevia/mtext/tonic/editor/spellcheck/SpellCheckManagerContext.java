/*
 * Stores the current SpellCheckManager in the shared ContextRegistry, so code without a direct
 * reference can reach it.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class SpellCheckManagerContext implements Context {
	private SpellCheckManager mManager;

	public SpellCheckManagerContext(SpellCheckManager manager) {
		mManager = manager;
	}

	public SpellCheckManager getManager() {
		return mManager;
	}

	public static void push(SpellCheckManager manager) {
		// Only one context is ever pushed: a later push swaps the manager inside the existing
		// context instead of stacking a new one.
		SpellCheckManagerContext context = ContextRegistry.getInstance().get(SpellCheckManagerContext.class);
		if (context == null) {
			ContextRegistry.getInstance().push(SpellCheckManagerContext.class, new SpellCheckManagerContext(manager));
		} else {
			context.mManager = manager;
		}
	}

	public static SpellCheckManager get() {
		SpellCheckManagerContext context = ContextRegistry.getInstance().get(SpellCheckManagerContext.class);
		// Returns null when no manager has been pushed.
		return (context == null) ? null : context.getManager();
	}
}
