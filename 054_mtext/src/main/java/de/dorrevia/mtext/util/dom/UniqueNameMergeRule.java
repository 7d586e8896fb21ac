package de.dorrevia.mtext.util.dom;

/**
 * This merge rule merge two homonym elements from different documents.
 * The comparation of two elements is possible with an attribute value.
 * <br>
 * Example: The element <code>customer</code> with attribute <code>name</code>.
 * Both XML examples from the same schema will merge with <code>new UniqueNameMergeRule("name")</code>.
 * Without this merge rule it will merge both customer elements.
 */
public class UniqueNameMergeRule extends AbstractUniqueNameMergeRule
    {
    /**
     * Attribute whose value tells same-named elements apart, like the name attribute in the
     * customer example.
     */
    private final String mAttributeName;

    public UniqueNameMergeRule(String attributeName)
        {
        mAttributeName = attributeName;
        }

    protected String getAttributeNameWithUniqueElementName()
        {
        return mAttributeName;
        }
    }
