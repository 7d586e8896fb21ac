/*
 * Packs editor state flags into one long bitfield, one bit per enum constant at its ordinal. Each
 * accessor pair maps onto the private get and set helpers. Some setters return the previous value,
 * which lets a caller put it back after a nested step. clone takes a snapshot of all bits at once.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

class ContentDesignerEditorStateFlags
{
    private long mFlags;

    private enum Flags
    {
        InternalTreeSelection,InternalEditorSelection,OperationInProgress,DataOperationInProgress,IgnoreEditorSelection,ForceDataViewReload
    }

    /**
     * The bit is written only when it changes, and the value it held before the call is returned
     * either way.
     */
    private boolean set(Flags option,boolean value)
    {
        boolean result = get(option);
        if (value != result)
        {
            // The mask is an int, so this works while ordinals stay below 31; ForceDataViewReload,
            // ordinal 5, gives mask 32.
            int mask = 1 << option.ordinal();
            if (value)
            {
                mFlags |= mask;
            }
            else
            {
                // The int ~mask is sign-extended when widened to long, so the upper 32 bits stay
                // set and only the one bit is cleared; ~32 becomes 0xFFFFFFFFFFFFFFDF.
                mFlags &= ~mask;
            }
        }
        return result;
    }

    private boolean get(Flags option)
    {
        int mask = 1 << option.ordinal();
        if ((mFlags & mask) != 0)
        {
            return true;
        }
        return false;
    }

    public boolean isInternalTreeSelection()
    {
        return get(Flags.InternalTreeSelection);
    }

    public boolean setInternalTreeSelection(boolean internalTreeSelection)
    {
        return set(Flags.InternalTreeSelection, internalTreeSelection);
    }

    public boolean isInternalEditorSelection()
    {
        return get(Flags.InternalEditorSelection);
    }

    public void setInternalEditorSelection(boolean internalEditorSelection)
    {
        set(Flags.InternalEditorSelection, internalEditorSelection);
    }

    public boolean isOperationInProgress()
    {
        return get(Flags.OperationInProgress);
    }

    public void setOperationInProgress(boolean operationInProgress)
    {
        set(Flags.OperationInProgress, operationInProgress);
    }

    public boolean isDataOperationInProgress()
    {
        return get(Flags.DataOperationInProgress);
    }
    
    public void setDataOperationInProgress(boolean dataOperationInProgress)
    {
        set(Flags.DataOperationInProgress, dataOperationInProgress);
    }

    public boolean isIgnoreEditorSelection()
    {
        return get(Flags.IgnoreEditorSelection);
    }

    public boolean setIgnoreEditorSelection(boolean ignoreEditorSelection)
    {
        return set(Flags.IgnoreEditorSelection, ignoreEditorSelection);
    }
    
    public boolean isForceDataViewReload()
    {
        return get(Flags.ForceDataViewReload);
    }
    
    public void setForceDataViewReload(boolean forceDataViewReload)
    {
        set(Flags.ForceDataViewReload, forceDataViewReload);
    }
    
    /**
     * The copy is built directly rather than through super.clone, and later changes to either
     * object leave the other unchanged.
     */
    @Override
    public ContentDesignerEditorStateFlags clone()
    {
        ContentDesignerEditorStateFlags cloned = new ContentDesignerEditorStateFlags();
        cloned.mFlags = mFlags;
        return cloned;
    }

    /**
     * @return the mFlags
     */
    public long getFlags()
    {
        // The raw bits; for example, with InternalTreeSelection and OperationInProgress set this
        // returns 1 + 4 = 5.
        return mFlags;
    }
}
