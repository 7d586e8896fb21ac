/*
 * Parses a coded font control field from a leaf node and exposes one property, its repeating group
 * length.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class CodedFontControlAdapter extends AbstractParsedSFAdapter<CodedFontControl>
{
	public CodedFontControlAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * This method is static so it can produce the parsed field inside the super(...) call. An
	 * IOException from the accessor or the parser ends construction.
	 */
	private static CodedFontControl getParser(AFPLeafNode leafNode) throws IOException
	{
		return new CodedFontControl(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// The key is the CodedFontControl class name plus .mCFIRepeatingGroupLength, and the value
		// is shown with PrimitiveTypeFormatter.
		addProperty(new LeafProperty(CodedFontControl.class.getName()+".mCFIRepeatingGroupLength",new PrimitiveTypeFormatter(mParsedSF.mCFIRepeatingGroupLength)));
	}
}
