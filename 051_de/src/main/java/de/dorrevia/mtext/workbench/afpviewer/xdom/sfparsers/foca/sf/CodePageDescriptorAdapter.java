/*
 * Turns a code page descriptor field into viewer properties and a custom label. The constructor
 * parses the leaf node into a CodePageDescriptor stored by the base adapter. createProperties
 * lists the description, the GID length, the count of coded graphic characters, GCSGID, CPGID and
 * the encoding scheme. getLabel hands the same parsed object to CodePageDescriptorLabelFactory.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf.CodePageDescriptorLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;

import org.eclipse.jface.viewers.StyledString;

public class CodePageDescriptorAdapter extends AbstractParsedSFAdapter<CodePageDescriptor>
{
	public CodePageDescriptorAdapter(AFPLeafNode leafNode) throws IOException
	{
		super(getParser(leafNode));
	}
	
	/**
	 * This helper is static because it supplies the argument to super, and no instance method may
	 * run before that call. A failed read or parse throws IOException out of the constructor.
	 */
	private static CodePageDescriptor getParser(AFPLeafNode leafNode) throws IOException
	{
		return new CodePageDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
	}
	
	@Override
	public void createProperties()
	{
		// The description uses ObjectFormatter, the four numeric IDs and counts use
		// PrimitiveTypeFormatter, and the encoding scheme uses EnumFormatter. Every key is the
		// CodePageDescriptor class name plus the field name.
		addProperty(new LeafProperty(CodePageDescriptor.class.getName()+".mCodePageDescription",new ObjectFormatter(mParsedSF.mCodePageDescription)));
		addProperty(new LeafProperty(CodePageDescriptor.class.getName()+".mGraphicCharacterGIDLength",
				new PrimitiveTypeFormatter(mParsedSF.mGraphicCharacterGIDLength)));
		addProperty(new LeafProperty(CodePageDescriptor.class.getName()+".mNumCodedGraphicCharacters",
			new PrimitiveTypeFormatter(mParsedSF.mNumCodedGraphicCharacters)));
		addProperty(new LeafProperty(CodePageDescriptor.class.getName()+".mGCSGID",
				new PrimitiveTypeFormatter(mParsedSF.mGCSGID)));
		addProperty(new LeafProperty(CodePageDescriptor.class.getName()+".mCPGID",
				new PrimitiveTypeFormatter(mParsedSF.mCPGID)));
		addProperty(new LeafProperty(CodePageDescriptor.class.getName()+".mEncodingScheme",
				new EnumFormatter(mParsedSF.mEncodingScheme)));
	}
	
	/**
	 * This replaces the inherited label with one built from the parsed descriptor, the node and
	 * the page number resolver by CodePageDescriptorLabelFactory.
	 */
	@Override
	public StyledString getLabel(LabelBuilder labelBuilder, AFPNode afpNode, PageNumberResolver pageNumberResolver)
	{
		return new CodePageDescriptorLabelFactory().build(labelBuilder,mParsedSF,afpNode,pageNumberResolver);
	}
}
