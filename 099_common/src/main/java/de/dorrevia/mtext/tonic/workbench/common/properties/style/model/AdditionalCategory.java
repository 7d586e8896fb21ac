/*
 * Lists the categories of additional style parameters. Each constant returns its fixed name from
 * categoryName.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

public enum AdditionalCategory
{
    ELEMENT_SELECTION
    {
        @Override
        public String categoryName()
        {
            return "ElementSelection";
        }
    },
    MEDIA_QUERY
    {
        @Override
        public String categoryName()
        {
            return "MediaQuery";
        }
    };
    
    public abstract String categoryName();
}
