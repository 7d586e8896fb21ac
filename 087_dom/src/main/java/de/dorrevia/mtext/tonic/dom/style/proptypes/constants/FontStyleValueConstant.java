/*
 * A named font style constant: createConstantValue fills the inherited mConstantValue with a
 * FontStyleValueConstantValue carrying only the name, not rawValue.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.constants;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;

public class FontStyleValueConstant extends AbstractConstant
{
    public FontStyleValueConstant(String name, String rawValue)
    {
        super(name, rawValue);
    }

    @Override
    protected void createConstantValue()
    {
        mConstantValue = new FontStyleValueConstantValue(mName);
    }
}
