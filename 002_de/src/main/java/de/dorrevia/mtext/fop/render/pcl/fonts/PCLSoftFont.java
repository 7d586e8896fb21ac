package de.dorrevia.mtext.fop.render.pcl.fonts;

import org.apache.fop.fonts.FontUnderlineMetrics;

public abstract class PCLSoftFont extends PCLTypeface
        implements FontUnderlineMetrics
{
    /** 
     * Returns true, soft fonts are always embeddable.
     * @return true in the current implementation
     */
    @Override 
    public boolean embeddable()
    {
        return true;
    }
    
    /** {@inheritDoc} */
    public EmbedInfoKey createEmbedInfoKey(int size)
    {
        // One key per typeface instance and codepage; the codepage for the size must not be null.
        return new EmbedInfoKey(this,getCodepage(size).getCodepage());
    }
    
}
