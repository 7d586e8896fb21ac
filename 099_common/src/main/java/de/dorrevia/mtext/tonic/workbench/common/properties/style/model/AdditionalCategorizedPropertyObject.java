package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

/**
 * An additional property that is grouped under an AdditionalCategory.
 */
public abstract class AdditionalCategorizedPropertyObject<P extends IStyleObject, V> extends
    AdditionalPropertyObject<P, V>
{
    public AdditionalCategorizedPropertyObject(P parent, String name, V value)
    {
        super(parent, name, value);
    }
    
    /**
     * Liefert die Kategorie des zusätzlichen Parameters zurück
     * 
     * @return Kategorie des zusätzlichen Parameters
     */
    public abstract AdditionalCategory getCategory();
}
