package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.Configurable;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Expander for value text and closely related parts of customized metadata with
 * handling of variable substitution for differently required value type.
 * </p>
 *
 * <p>
 * Example (from configuration):
 * <pre>
 *     &lt;keywords&gt;Print ${print.material}&lt;/keywords&gt;
 *     &lt;rawdata&gt;na0x'0A'${cr}&lt;/rawdata&gt;
 *     &lt;creator encoding="ISO-8859-1"&gt;&#169; Example Corp&lt;/creator&gt;
 * </pre>
 * </p>
 *
 * <p>Instances of this class must be enabled to handle <i>Variables</i> which are defined with
 * <code>"${"</code>, an <i>Identifier</i> and <code>"}"</code> straight after.<br/>
 * Variables must be correctly terminated with <code>'}'</code>, white spaces
 * within variable identifiers are not allowed!
 * </p>
 *
 * <p>The un-/prefix can not be masked.</p>
 */
public abstract class KeyMetadataValueExpander implements Configurable
{
    /**
     * Reluctant groups: group 1 is the text before "${" and group 2 is the name up to the first
     * '}'. A "${" with no closing '}' never matches and stays in the trailing text.
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("([\\s\\S]*?)\\$\\{(.*?)}");

    private Configuration mCfg;
    private String mTemplate; // Cache for the value template

    /**
     * Return the parsed configuration.
     *
     * <p>This method should be invoked only after configuration.</p>
     *
     * @return the configuration object instance implementing <i>cfg</i>
     */
    protected Configuration getConfiguration()
    {
        return mCfg;
    }

    /**
     * Stores the configuration and resets the cached value template.
     *
     * {@inheritDoc}
     */
    @Override
    public void configure(Configuration cfg, String type) throws ConfigurationException
    {
        // The template is cleared so the next getValueTemplate reads it from this configuration.
        mCfg = cfg;
        mTemplate = null;
    }

    /**
     * Return the value template of the class instance.
     *
     * <p>If the template not yet read, it will be read from configuration.</p>
     *
     * @return the value template
     */
    protected String getValueTemplate()
    {
        // Requires configure to have run, since mCfg is read here. Element text is read once and
        // then cached.
        if (mTemplate == null)
        {
            // An element without text gives an empty template.
            mTemplate = mCfg.getValue("");
        }
        return mTemplate;
    }

    /**
     * Gets the expanded declared value of the metadata item.<br/>
     * The value of the item is determined be expanding variables in
     * the <i>value template</i> to corresponding values read out
     * by a <code>DocumentKeys</code> instance.
     *
     * <p>
     * The text of the <code>&lt;item&gt;</code> {@link Configuration} element is copied and
     * all occurrences of variables {@code ${key.name}} are expanded using the given {@code DocumentKeys} instance.<br/>
     * The value only results in an empty key value if no variable was expanded.
     * </p>
     *
     * <p>Example:<br/>
     * <pre>Print ${print.material} => "Print paper" (if print.material = paper)</pre>
     * </p>
     *
     * <p>Using this method for values, which references variables and hold characters which may not be
     * present in the outcoming <i>variable values</i> defined by <i>application keywords</i> can cause
     * <b>XML validation errors</b> on final processing of the <i>Intermediate Format Result</i>.</p>
     *
     * @param keys      the keys used for variable replacement
     * @return          the expanded value with information if the value is practically empty
     */
    public KeyValue getValue(DocumentKeys keys)
    {
        return getValue(getValueTemplate(), keys);
    }

    /**
     * Expands all variables in the given template.
     *
     * @param template  the template for the value expansion
     * @param keys      the keys used for variable replacement
     * @return        the expanded value
     */
    protected KeyValue getValue(String template, DocumentKeys keys)
    {
        Matcher matcher = VAR_PATTERN.matcher(template);

        StringBuffer buffer = new StringBuffer();

        int end = 0;
        boolean expansionDone = false; // Any expansions done?
        boolean empty = true;
        // The result is empty only when at least one variable exists and expandVariable returned
        // false for every one.
        while (matcher.find())
        {
            expansionDone = true;
            MatchResult result = matcher.toMatchResult();
            String lead = result.group(1);
            String name = result.group(2);
            
            buffer.append(lead);
            if (expandVariable(name, keys, buffer))
            {
                empty = false;
            }
            // Just past the closing '}': group 2 ends right before it. For "Print ${a}" group 2
            // ends at 9, so end is 10.
            end = result.end(2) + 1;
        }
        // Text after the last variable, or the whole template when nothing matched.
        buffer.append(template.substring(end));
        // A template without variables is never empty, even if its text is blank.
        if (!expansionDone)
        {
            empty = false;
        }

        return new KeyValue(buffer.toString(), empty);
    }

    /**
     * This method should be used to expand <code>${key.name}</code> constructs.
     *
     * @param name    name of the variable inside ${}
     * @param keys    use to provide access to document keys
     * @param buffer the buffer to append the expanded value
     *
     * @return <code>false</code> if the variable was not replaced; else <code>true</code>
     */
    protected abstract boolean expandVariable(String name, DocumentKeys keys, StringBuffer buffer);
}
