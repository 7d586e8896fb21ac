package de.dorrevia.mtext.pclbox.paint.color;

import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds palettes by ID and a stack of pushed palettes. After init or reset, ID 0 holds the
 * black-and-white simple palette. getActivePalette needs an entry under the active ID.
 */
public final class PCLPaletteManager implements PCLPartialStateManager
{
    public final static String KEY_ACTIVE_PALETTE_ID = "activePaletteID";
    public final static String KEY_PALETTE_CONTROL_ID = "paletteControlID";

    private Map<Integer, PCLPalette> mPaletteStore = new LinkedHashMap<>();
    private Deque<PCLPalette> mPaletteStack = new ArrayDeque<>();

    private int mActivePaletteID;
    private int mPaletteControlID;

    public void init()
    {
        reset();
    }

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
    {
        // Only these two state types are supported; any other type throws.
        if (stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)
            throw new IllegalArgumentException("Not implemented yet.");

        // Only the two IDs are saved, not the contents of any palette.
        final Map<String, Object> state = new LinkedHashMap<>();

        state.put(KEY_ACTIVE_PALETTE_ID, mActivePaletteID);
        state.put(KEY_PALETTE_CONTROL_ID, mPaletteControlID);

        return state;
    }

    @Override
    public void setState(Map<String, Object> state)
    {
        // An active ID that is not in the store is ignored, because setActivePaletteID then
        // returns false.
        if (state.containsKey(KEY_ACTIVE_PALETTE_ID))
        {
            setActivePaletteID((Integer)state.get(KEY_ACTIVE_PALETTE_ID));
        }

        if (state.containsKey(KEY_PALETTE_CONTROL_ID))
        {
            setPaletteControlID((Integer)state.get(KEY_PALETTE_CONTROL_ID));
        }
    }

    /**
     * @return The active palette ID.
     */
    public int getActivePaletteID()
    {
        return mActivePaletteID;
    }

    /**
     * Sets the new active palette ID.
     *
     * @param paletteID The new active palette ID.
     * @return {@code false} if the palette denoted by ID {@code paletteID} does not exists; {@code true} if the operation was successful.
     */
    public boolean setActivePaletteID(int paletteID)
    {
        // An unknown ID leaves the active ID unchanged.
        if (!mPaletteStore.containsKey(paletteID)) return false;

        this.mActivePaletteID = paletteID;

        return true;
    }

    /**
     * @return The palette which is associated with the current active palette ID.
     */
    public PCLPalette getActivePalette()
    {
        final PCLPalette palette = mPaletteStore.get(mActivePaletteID);

        if (palette == null) throw new IllegalStateException("Corrupted palette store. Probably missing call to init().");

        return palette;
    }

    /**
     * Sets the active palette, no matter whether the palette is or is not pushed or popped.
     *
     * @param palette The new active palette.
     */
    public void setActivePalette(PCLPalette palette)
    {
        // Replaces the entry under the current active ID; the ID itself does not change.
        mPaletteStore.put(mActivePaletteID, palette);
    }

    /**
     * Pushes a clone of the current active palette onto the internal palette stack.
     */
    public void pushPalette()
    {
        // The clone keeps later edits to the active palette from changing the stacked copy.
        mPaletteStack.push(getActivePalette().clone());
    }

    /**
     * Removes the top palette from the internal palette stack and makes it the active palette; does nothing if the stack is empty.
     */
    public void popPalette()
    {
        if (mPaletteStack.isEmpty()) return;

        final PCLPalette palette = mPaletteStack.pop();

        // The popped palette goes under whichever ID is active now, not the ID that was active at
        // push time.
        setActivePalette(palette);
    }

    public int getPaletteControlID()
    {
        return mPaletteControlID;
    }

    public void setPaletteControlID(int palleteControlID)
    {
        this.mPaletteControlID = palleteControlID;
    }

    public void clearPaletteStore()
    {
        mPaletteStore.clear();
        // The active ID keeps an entry so that getActivePalette still works after clearing.
        mPaletteStore.put(mActivePaletteID, PCLPalettes.SIMPLE_COLOR_BW);
    }

    public void clearPaletteStack()
    {
        mPaletteStack.clear();
    }

    public void deletePaletteByControlID()
    {
        // The active entry is never removed; it is reset to black and white so the store keeps an
        // entry for it.
        if (mActivePaletteID == mPaletteControlID)
        {
            setActivePalette(PCLPalettes.SIMPLE_COLOR_BW);
        }
        else
        {
            mPaletteStore.remove(mPaletteControlID);
        }
    }

    public void copyActivePaletteToControlID()
    {
        // Stores an independent copy. If the control ID equals the active ID, the active palette
        // is replaced by its own clone.
        mPaletteStore.put(mPaletteControlID, getActivePalette().clone());
    }

    public void reset()
    {
        mPaletteStore.clear();
        mPaletteStore.put(0, PCLPalettes.SIMPLE_COLOR_BW);
        mPaletteStack.clear();

        mActivePaletteID = 0;
        mPaletteControlID = 0;
    }
}
