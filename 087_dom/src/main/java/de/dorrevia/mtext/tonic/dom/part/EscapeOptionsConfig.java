package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Configuration for escape options that are currently applied.
 */
public class EscapeOptionsConfig implements Context
{
    private final int mEscapeOptions;

    /* number of nested installs that were omitted while this config was present */
    private int mOmittedInstalls;

    /* the constructor is private on purpose: use install() for one-point-of-truth */
    private EscapeOptionsConfig(int escapeOptions)
    {
        mEscapeOptions = escapeOptions;
    }

    /**
     * Returns null when no config is installed.
     */
    public static EscapeOptionsConfig get()
    {
        return ContextRegistry.getInstance().get(EscapeOptionsConfig.class);
    }

    /**
     * Works like a stack push, but <emphasis>omits</emphasis> the push if an EscapeOptions config is already present.
     * This ensures that the outermost push wins.
     */
    public static void install(int escapeOptions)
    {
        // Nested installs push nothing; they are counted so that their matching uninstall
        // leaves the current config in place.
        EscapeOptionsConfig current = get();
        if (current == null)
        {
            ContextRegistry.getInstance().push(EscapeOptionsConfig.class, new EscapeOptionsConfig(escapeOptions));
        }
        else
        {
            current.mOmittedInstalls++;
        }
    }

    public static void uninstall()
    {
        EscapeOptionsConfig current = get();
        if (current != null && current.mOmittedInstalls > 0)
        {
            current.mOmittedInstalls--;
            return;
        }
        ContextRegistry.getInstance().pop(EscapeOptionsConfig.class);
    }

    public int getEscapeOptions()
    {
        return mEscapeOptions;
    }
}
