package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.mtext.util.options.Option;

/**
 * Option holding a PreviewZoom. It is stored and loaded in the string form produced by
 * PreviewZoom.toString.
 */
public class PreviewZoomOption extends Option
{
    /**
     * Null only if a constructor was given null. loadFromContext would then throw when it builds
     * the default string.
     */
    private PreviewZoom mValue;

    public PreviewZoom getValue()
    {
        return mValue;
    }

    /**
     * Create a new preview zoom option with the given name and description.
     * 
     * @param name
     *            The name of the option.
     * @param description
     *            The description of the option
     * @param value
     *            The initial value of the option
     */
    public PreviewZoomOption(String name, String description, PreviewZoom value)
    {
        super(name, description);
        this.mValue = value;
    }

    /**
     * Create a new preview zoom option with the given name and description. The
     * difference to {@link #PreviewZoomOption(String, String, PreviewZoom)} is that
     * this method allows to set the persistence.
     * 
     * @param name
     *            The name of the option.
     * @param description
     *            The description of the option
     * @param value
     *            The initial value of the option
     * @param isPersistent
     *            Whether the option is persistent or not
     * 
     * @see Option#setPersistent(boolean)
     */
    public PreviewZoomOption(String name, String description, PreviewZoom value,
            boolean isPersistent)
    {
        super(name, description, isPersistent);
        this.mValue = value;
    }

    /**
     * Create a new preview zoom option with the given name and description and
     * context section and key.
     * 
     * @param name
     *            The name of the option.
     * @param description
     *            The description of the option
     * @param contextSection
     *            The section in the context under which this option will be
     *            made available.
     * @param contextKey
     *            The key of the option in the context.
     * @param value
     *            The initial value of the option
     */
    public PreviewZoomOption(String name, String description, String[] contextSection,
            String contextKey, PreviewZoom value)
    {
        super(name, description, contextSection, contextKey);
        this.mValue = value;
    }

    /**
     * Create a new preview zoom option with the given name and description and
     * context section and key. The difference to
     * {@link #PreviewZoomOption(String, String, String[], String, PreviewZoom)} is
     * that this method allows to set the persistence.
     * 
     * @param name
     *            The name of the option.
     * @param description
     *            The description of the option
     * @param contextSection
     *            The section in the context under which this option will be
     *            made available.
     * @param contextKey
     *            The key of the option in the context.
     * @param value
     *            The initial value of the option
     * @param isPersistent
     *            Whether the option is persistent or not
     */
    public PreviewZoomOption(String name, String description, String[] contextSection,
            String contextKey, PreviewZoom value, boolean isPersistent)
    {
        super(name, description, contextSection, contextKey, isPersistent);
        this.mValue = value;
    }

    /**
     * @see de.dorrevia.mtext.util.options.ConfigurationOption#getValueAsObject()
     */
    public Object getValueAsObject()
    {
        return mValue;
    }

    /**
     * The current value serves as the fallback string, so a missing entry keeps it. useDefault is
     * ignored. A stored string that is neither a known name nor an integer makes decode throw out
     * of this method.
     */
    protected void loadFromContext(IContext context, String[] section,
            String key, boolean useDefault)
    {

        String value = context.getString(section, key, mValue.toString());
        setValue(value);

    }

    /**
     * Strings are decoded and PreviewZoom instances are taken as they are. Any other object,
     * including null, is silently ignored and the previous value is kept.
     */
    public void setValue(Object value)
    {
        if (value instanceof String)
        {
            this.mValue = PreviewZoom.decode((String) value);
        }
        else
        {
            if (value instanceof PreviewZoom)
            {
                this.mValue = (PreviewZoom) value;
            }
        }
    }
}
