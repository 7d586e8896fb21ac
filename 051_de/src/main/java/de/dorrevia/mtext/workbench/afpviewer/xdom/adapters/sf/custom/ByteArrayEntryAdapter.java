/*
 * Base adapter holding one raw byte array for an entry and decoding it as text with the outline
 * charset from the viewer preferences. Subclasses supply the property tree, name and value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;

import java.io.UnsupportedEncodingException;

public abstract class ByteArrayEntryAdapter extends AdapterWithProperties
{

	protected final byte[] mData;

	public ByteArrayEntryAdapter(byte[] data)
	{
		mData = data;
	}

	public String getDecodedText() throws UnsupportedEncodingException
	{
		return new String(mData, AFPViewerPlugin.getPreferences().getOutlineCharset());
	}

    public boolean hasData()
    {
        // Null and empty arrays both count as no data, and EntryAdapter checks this before it
        // decodes.
        if (mData != null && mData.length>0) {
            return true;
        }
        return false;
    }


	@Override
	public abstract void createProperties();

	@Override
	public abstract boolean addPropertiesToParent();

    @Override
    public abstract String getPropertyName();

    @Override
    public abstract String getPropertyValue();


}
