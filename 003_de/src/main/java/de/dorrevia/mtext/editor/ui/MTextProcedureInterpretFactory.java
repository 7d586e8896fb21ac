package de.dorrevia.mtext.editor.ui;

/**
 * Creates MTextProcedureInterpret.
 *
 */
class MTextProcedureInterpretFactory extends ProcedureInterpretFactory
{
    /**
     * Create procedure handler.
     * @param target procedure commands get executed in this window/editor component.
     * @return MTextProcedureInterpret instance.
     */
    AbstractProcedureInterpret createInterpret(IProcedureTargetWindow target)
    {
        // Returns a new interpreter bound to the given target on every call; nothing is cached.
        return new MTextProcedureInterpret(target);
    }
}
