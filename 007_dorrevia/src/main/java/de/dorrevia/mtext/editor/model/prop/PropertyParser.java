/*
 * Pairs a property with alias strings and declares a package-private parse hook taking the target
 * PropertyValues, a CommandParameterParser and the source line.
 */
package de.dorrevia.mtext.editor.model.prop;

import de.dorrevia.mtext.editor.model.CommandParameterParser;

public abstract class PropertyParser<T>
{
    private final Property<T> mProperty;
    private final String[] mAliases;

    void parse(PropertyValues propertyValues, CommandParameterParser parser, String originalLine)
    {
    }

    public Property<T> getProperty()
    {
        return mProperty;
    }

    public String[] getAliases()
    {
        return mAliases;
    }

    /**
     * Being private, this constructor can be called only from code inside this class's body.
     */
    private PropertyParser(Property<T> property, String... aliases)
    {
        mProperty = property;
        mAliases = aliases;
    }
}
