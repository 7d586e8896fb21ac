/*
 * Presents the fields of a parsed FontDescriptorSpecificationTriplet as leaf properties beneath a
 * tree parent. After the constructor hands the triplet and parent to AbstractTripletAdapter,
 * createProperties reads six fields from the inherited mParsedTriplet and adds one LeafProperty
 * for each through addProperty. Each property pairs a key of fully qualified class name plus field
 * name with a formatter around the field's value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FontDescriptorSpecificationTripletAdapter extends AbstractTripletAdapter<FontDescriptorSpecificationTriplet> {    
    public FontDescriptorSpecificationTripletAdapter(FontDescriptorSpecificationTriplet parsedTriplet, TreeItem treeParent) {
       super(parsedTriplet, treeParent);
    }

    /**
     * Three formatter kinds are mixed here. The weight and width classes go through EnumFormatter;
     * height, width and mUsFlags go through ObjectFormatter; only mDsFlags uses
     * PrimitiveTypeFormatter. The keys are string literals, so renaming a field on the triplet
     * does not change them.
     */
    public void createProperties() {
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet.mWeightClass", new EnumFormatter(mParsedTriplet.mWeightClass)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet.mWidthClass", new EnumFormatter(mParsedTriplet.mWidthClass)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet.mHeight", new ObjectFormatter(mParsedTriplet.mHeight)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet.mWidth", new ObjectFormatter(mParsedTriplet.mWidth)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet.mDsFlags", new PrimitiveTypeFormatter(mParsedTriplet.mDsFlags)));
       addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet.mUsFlags", new ObjectFormatter(mParsedTriplet.mUsFlags)));
    }
}
