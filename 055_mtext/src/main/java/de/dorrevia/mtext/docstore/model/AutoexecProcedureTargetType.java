/*
 * The targets an autoexec procedure can be meant for, each with the suffix appended to the
 * procedure name when looking up its target-specific variant.
 */
package de.dorrevia.mtext.docstore.model;

public enum AutoexecProcedureTargetType
{
    LIST(".list"), EDITOR(".editor"), PREVIEW(".preview");

    private String mProcedureNamePostfix;

    private AutoexecProcedureTargetType(String proceduteNamePostfix)
    {
        mProcedureNamePostfix = proceduteNamePostfix;
    }

    public String getProcedureTargetNamePostfix()
    {
        return mProcedureNamePostfix;
    }
}
