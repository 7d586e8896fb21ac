package org.apache.fop.pdf.vt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
/**
 * The hints of the &lt;pdf-vt-hints&gt; element of the PDF renderer configuration: each child
 * element gives a hint, its name and its value.
 */
public class PdfVtHints {

    private final Map<String, String> hints;

    /**
     * Reads the hints from the configuration.
     * @param cfg the &lt;pdf-vt-hints&gt; element
     */
    public PdfVtHints(Configuration cfg) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Configuration child : cfg.getChildren()) {
            map.put(child.getName(), child.getValue(null));
        }
        this.hints = Collections.unmodifiableMap(map);
    }
}
