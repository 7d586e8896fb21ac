package de.dorrevia.mtext.tonic.format.dimension;

/**
 * Use {@link ElementSharedSizeManager} but do not include given size in imported size stack.
 * <p>
 * This is for cases where size is not final yet and gets handled on receiver side.
 */

public class UnfinishedElementSharedSizeManager extends ElementSharedSizeManager
{
    /**
     * Create new instance.
     * 
     * @param register parent size register
     * @param sizeId size ID to manage
     */
    public UnfinishedElementSharedSizeManager(SharedSizeRegister register, String sizeId)
    {
        super(register, sizeId);
    }

    @Override
    public void finishSizeRecords()
    {
        // The base class finishes its records before the content size is removed from the
        // register. The removal uses mContentSize as it stands after this call.
        super.finishSizeRecords();
        // remove given content size from imported size items so that
        // next higher/more external size manager doesn't record it as well
        mRegister.removeContentSize(mContentSize);
    }
}
