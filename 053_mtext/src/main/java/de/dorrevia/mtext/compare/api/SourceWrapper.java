/*
 * Wraps one ComparisonSource so that JAXB can map it as an arbitrary element whose concrete class
 * comes from the known root elements.
 */
package de.dorrevia.mtext.compare.api;

import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/** wrapper for different types of comparison sources (for serialising sources to xml) */
@XmlRootElement
public class SourceWrapper implements Serializable {
        
    private ComparisonSource mSource;
    
    public SourceWrapper(){
        
    }
    
    public SourceWrapper(ComparisonSource source){
        this.mSource = source;
    }
    
    public ComparisonSource getSource(){
        return this.mSource;
    }
    
    /**
     * With lax=true, a known root element such as a ByteArrayComparisonSource is unmarshalled into
     * its class.
     */
    @XmlAnyElement(lax=true)    
    public void setSource(ComparisonSource source){
        this.mSource = source;
    }    
    
    
}
