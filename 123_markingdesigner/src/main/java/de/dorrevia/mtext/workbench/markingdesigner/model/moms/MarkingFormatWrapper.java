/*
 * Wraps one marking format of a parent MarkingWrapper and builds the XPath that locates that
 * format in the configuration XML, while name reads and writes pass straight through to the
 * format. The path is the parent's XPath plus one step whose element name follows the format's
 * subtype and whose position comes from the parent's wrapper list. This wrapper must therefore
 * already be in that list when createXPath is called.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;

public class MarkingFormatWrapper extends AbstractMomsConfigurationObject
{
    private MarkingFormat mMarkingFormat;
    private MarkingWrapper mParent;

    public MarkingFormatWrapper(MarkingFormat markingFormat, MarkingWrapper parent, MomsConfigurationHandler handler)
    {
        super(handler);
        this.mMarkingFormat = markingFormat;
        this.mParent = parent;
    }

    public MarkingFormat getMarkingFormat()
    {
        return mMarkingFormat;
    }

    public MarkingWrapper getParent()
    {
        return mParent;
    }

    @Override
    public String createXPath()
    {
        // position is counted among the parent's formats of the same class
        int index = 0;
        for (MarkingFormatWrapper wrapper : getParent().getMarkingFormatWrappers())
        {
            Class<?> type = mMarkingFormat.getClass();
            if (type == wrapper.getMarkingFormat().getClass())
            {
                ++index;
                // This wrapper is found in the list by equals, and the index counts same-class
                // entries up to and including it: with wrappers [Text, Barcode, Text(this)] the
                // path ends in [2].
                if (this.equals(wrapper))
                {
                    String result = getParent().createXPath();
                    if (result != null)
                    {
                        if (mMarkingFormat instanceof BarcodeMarkingFormat)
                        {
                            return result + "/*[local-name()='BarcodeMarkingFormat'][" + index + "]";
                        }
                        else if (mMarkingFormat instanceof OutputMarkingFormat)
                        {
                            return result + "/*[local-name()='OutputMarkingFormat'][" + index + "]";
                        }
                        else if (mMarkingFormat instanceof TextMarkingFormat)
                        {
                            return result + "/*[local-name()='TextMarkingFormat'][" + index + "]";
                        }
                    }
                }
            }
        }
        // Null comes back when this wrapper is not in the parent's list, when the parent has no
        // XPath, or when the format is none of the three handled subtypes.
        return null;
    }

    @Override
    public String getName()
    {
        return mMarkingFormat.getName();
    }

    @Override
    public void setName(String name)
    {
        mMarkingFormat.setName(name);
    }
}
