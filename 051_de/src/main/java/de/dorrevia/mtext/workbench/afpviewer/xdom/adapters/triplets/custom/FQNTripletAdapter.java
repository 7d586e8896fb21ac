/*
 * Presents a parsed FQN triplet as viewer properties: its FQN type, the format of its value, and
 * the value itself shown in a way chosen by that format. All properties are added in the
 * constructor rather than in createProperties, which is left empty. The type formatter and the
 * value formatter are kept in fields so that getHint and getDetail can return them.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.custom;

import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.triplets.AbstractTripletAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ValueFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

/**
 * <code>FQNTripletAdapter</code>
 * 
 */
public class FQNTripletAdapter extends AbstractTripletAdapter<FQNTriplet>
  {
    /**
     * Formatter for the triplet's FQN type, also returned by getHint; stays null when the
     * constructor receives no parsed triplet.
     */
    private EnumFormatter mFQNTypeFormatter;
    /**
     * Formatter for the value shown under fqnTriplet.value, also returned by getDetail; stays null
     * for an unrecognised format or a null parsed triplet.
     */
    private ValueFormatter mDetail;

    public FQNTripletAdapter(FQNTriplet parsedTriplet, TreeItem treeParent)
    {
      super(parsedTriplet, treeParent);
      // Without a parsed triplet no properties are added and both fields stay null.
      if(mParsedTriplet != null)
      {
        mFQNTypeFormatter = new EnumFormatter(mParsedTriplet.mFQNType);
        addProperty(new LeafProperty("fqnTriplet.type", mFQNTypeFormatter)); //$NON-NLS-1$

        FQNTriplet.FQNFormat format = mParsedTriplet.mValue.getFQNFormat();
        addProperty(new LeafProperty("fqnTriplet.value.format", new EnumFormatter(format))); //$NON-NLS-1$

        byte[] valueCode = mParsedTriplet.mValue.getCode();
        String valueName = mParsedTriplet.mValue.getName();
        // A character string shows its decoded name when there is one and otherwise the raw code
        // bytes; an object ID always shows the bytes; a URL shows the name.
        switch(format)
        {
        case CHARACTER_STRING:
          if(valueName != null)
          {
            mDetail = new ObjectFormatter(valueName);
            addProperty(new LeafProperty("fqnTriplet.value", mDetail)); //$NON-NLS-1$
          }
          else
          {
            mDetail = new ByteArrayFormatter(valueCode);
            addProperty(new LeafProperty("fqnTriplet.value", mDetail)); //$NON-NLS-1$
          }
          break;
        case OBJECT_ID:
          mDetail = new ByteArrayFormatter(valueCode);
          addProperty(new LeafProperty("fqnTriplet.value", mDetail)); //$NON-NLS-1$
          break;
        case URL:
          mDetail = new ObjectFormatter(valueName);
          addProperty(new LeafProperty("fqnTriplet.value", mDetail)); //$NON-NLS-1$
          break;
        // Any other format gets a fixed text instead of a formatter, so mDetail is left null here.
        default:
          addProperty(new LeafProperty("fqnTriplet.value", "Invalid FQN Triplet value")); //$NON-NLS-1$ //$NON-NLS-2$
          break;
        }
      }
    }

    @Override
    public ValueFormatter getDetail()
    {
      return mDetail;
    }

    @Override
    public ValueFormatter getHint()
    {
      return mFQNTypeFormatter;
    }

    /**
     * Empty because the constructor has already added every property this adapter shows.
     */
    @Override
    public void createProperties()
    {
      // do nothing, properties already created
    }

    /**
     * Reports no tree parent, whatever parent was passed to the constructor.
     */
    @Override
    public TreeItem getTreeParent()
    {
      return null;
    }
  }
