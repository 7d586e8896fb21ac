/*
 * Shows a data object font descriptor triplet as seven leaf properties, one per field, added in
 * the order the calls appear. Each field gets a formatter that matches its type: primitive
 * formatting for the flags, vertical size and both encoding values, enum formatting for the font
 * technology, and plain object formatting for the horizontal scale factor and character rotation.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class DataObjectFontDescriptorTripletAdapter extends AbstractTripletAdapter<DataObjectFontDescriptorTriplet>
  {
    public DataObjectFontDescriptorTripletAdapter(DataObjectFontDescriptorTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
    }

    @Override
    public void createProperties()
    {
      // The flags value goes through PrimitiveTypeFormatter as a single value, so it is not split
      // into separate properties for each bit.
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mDataObjectFontFlags", //$NON-NLS-1$
          new PrimitiveTypeFormatter(mParsedTriplet.mDataObjectFontFlags)));
      // The font technology is an enum constant, so EnumFormatter shows its name.
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mFontTechnology", //$NON-NLS-1$
          new EnumFormatter(mParsedTriplet.mFontTechnology)));
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mVerticalFontSize", //$NON-NLS-1$
          new PrimitiveTypeFormatter(mParsedTriplet.mVerticalFontSize)));
      // The horizontal scale factor and the character rotation are passed to ObjectFormatter
      // rather than a primitive formatter.
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mHorizontalScaleFactor", //$NON-NLS-1$
          new ObjectFormatter(mParsedTriplet.mHorizontalScaleFactor)));
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mCharacterRotation", //$NON-NLS-1$
          new ObjectFormatter(mParsedTriplet.mCharacterRotation)));
      // The encoding environment and encoding ID are kept as two separate primitive properties,
      // environment first.
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mEncodingEnvironment", //$NON-NLS-1$
          new PrimitiveTypeFormatter(mParsedTriplet.mEncodingEnvironment)));
      addProperty(new LeafProperty(
          "de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet.mEncodingID", //$NON-NLS-1$
          new PrimitiveTypeFormatter(mParsedTriplet.mEncodingID)));
    }
  }
