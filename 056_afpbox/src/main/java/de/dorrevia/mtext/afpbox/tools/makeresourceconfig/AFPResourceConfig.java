/*
 * Holds resource configuration items and renders them either as indented text or as XML: an
 * afp-resources root with one collapsed generic element per item, carrying its match, base-uri and
 * ext. The item list is public and filled directly by AFPMakeResourceConfigWorker.
 */
package de.dorrevia.mtext.afpbox.tools.makeresourceconfig;

import de.dorrevia.mtext.afpbox.common.SimpleXMLFormatter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AFPResourceConfig
{
    /**
     * The order of this list is the order of the XML elements and of the toString lines.
     */
    public List<AFPResourceConfigItem> mItems = new ArrayList<>();

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("AFPResourceConfig [\n");
        for (AFPResourceConfigItem item: mItems) {
            builder.append("    ");
            builder.append(item.toString());
            builder.append("\n");
        }
        builder.append("]");
        return builder.toString();
    }
    
    public void toXML(Writer writer) throws IOException
    {
        // Create an XML formatter
        SimpleXMLFormatter formatter = new SimpleXMLFormatter(writer);
        
        // <afp-resources> root tag
        formatter.beginElement("afp-resources", null);
        formatter.newLine();

        for (AFPResourceConfigItem item: mItems) {
            // LinkedHashMap keeps insertion order, so the attributes are handed over as match,
            // base-uri, ext; a fresh map per item keeps values from leaking between items.
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("match", item.mMatch);
            attributes.put("base-uri", item.mBaseURI);
            attributes.put("ext", item.mExt);
            
            formatter.collapsedElement("generic", attributes);
            formatter.newLine();
        }
        
        // </afp-resources> root tag
        formatter.endElement("afp-resources");
        formatter.newLine();
        
        // Called only after the closing root tag has been written, so the whole list goes out
        // before the formatter is closed.
        formatter.close();
    }
    
    public static class AFPResourceConfigItem 
    {
        public String mMatch;
        public String mBaseURI;
        public String mExt;

        public AFPResourceConfigItem(String match, String baseURI, String ext)
        {
            this.mMatch = match;
            this.mBaseURI = baseURI;
            this.mExt = ext;
        }

        @Override
        public String toString()
        {
            return "AFPResourceConfigItem [match=" + mMatch + ", baseURI=" + mBaseURI + ", ext=" + mExt
                    + "]";
        }
        
    }

}
