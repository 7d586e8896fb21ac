/*
 * Keeps one escape option value in the shared ContextRegistry, in a stack kept per class. install
 * pushes a config, uninstall pops one, and get reads the entry that is currently active.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class EscapeOptionsConfig implements Context
{

    private final int mEscapeOptions;

    private EscapeOptionsConfig(int escapeOptions)
    {
	mEscapeOptions = escapeOptions;
    }

    public static EscapeOptionsConfig get()
    {
	return ContextRegistry.getInstance().get(EscapeOptionsConfig.class);
    }

    /**
     * Every call pushes exactly one entry, even a nested one, so each install must be matched by
     * exactly one uninstall.
     */
    public static void install(int escapeOptions)
    {
	// An existing config wins: a nested install keeps the outer value and pushes it again.
	EscapeOptionsConfig existing = get();
	ContextRegistry.getInstance().push(EscapeOptionsConfig.class,
		existing != null ? existing : new EscapeOptionsConfig(escapeOptions));
    }

    public static void uninstall()
    {
	ContextRegistry.getInstance().pop(EscapeOptionsConfig.class);
    }

    public int getEscapeOptions()
    {
	return mEscapeOptions;
    }

}
