package de.dorrevia.mtext.fop.afp;

import java.io.IOException;

import org.apache.fop.afp.AFPResourceLevel;
import org.apache.fop.afp.Factory;
import org.apache.fop.afp.modca.FormMap;
import org.apache.fop.afp.modca.ResourceGroup;
import org.apache.fop.afp.modca.ResourceObject;

/**
 * Extended AFP streamer from FOP<br>
 * Handles the "print level" form map.
 */
public class AFPStreamer extends org.apache.fop.afp.AFPStreamer
{
	private final Factory mFactory;

	/**
	 * Form map for print file resources
	 */
    private FormMap printFileFormMap;

	/**
	 * Main constructor
	 */
	public AFPStreamer(Factory factory)
	{
		super(factory);
		this.mFactory = factory;
	}

	public FormMap getFormMap(AFPResourceLevel level) throws IOException
	{
		FormMap formMap = null;
		
		// Inline resources have no form map, so the caller gets null.
		if (level.isInline())
		{
			return null;
		}
		else if (level.isExternal())
		{
			throw new RuntimeException("NYI");
		}
		else if (level.isPrintFile())
		{
			// Created once and reused, so all print-level medium maps and included objects end up
			// in one form map.
			if(this.printFileFormMap == null)
			{
				/**
				 * Create "print level" form map
				 */
	            this.printFileFormMap = this.mFactory.createFormMap();
			}
			formMap = this.printFileFormMap;
			return formMap;
		}
		else
		{
			// Any level that is not inline, external or print-file is rejected.
			throw new IllegalArgumentException("Inline Resource groups are not supported.");
		}
	}

	@Override
	public void close() throws IOException
	{
		/**
		 * Add form map to resource group "print level"
		 */
		if (this.printFileFormMap != null)
		{
			// The form map is added to the print-file resource group before super.close(), so it
			// goes out with that group; if no form map was ever requested, nothing is added.
			ResourceGroup resourceGroup = getResourceGroup(new AFPResourceLevel(AFPResourceLevel.PRINT_FILE));
			ResourceObject resourceObject = this.mFactory.createResource(this.printFileFormMap.getName());
			resourceObject.setDataObject(this.printFileFormMap);
			// form map resource type
			resourceObject.setType((byte) 0xFE);
			resourceGroup.addObject(resourceObject);
		}

		super.close();
	}
}
