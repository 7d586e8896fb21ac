/*
 * Collects named top-level style groups in insertion order and renders them through one formatter.
 * startLogicalBlock returns the group already registered under that name, or creates a LOGICAL
 * group that shares this builder's formatter and registers it, so repeated calls keep adding to
 * the same group. toString passes the whole builder to the formatter, which reads the groups
 * through getStyleGroups.
 */
package de.dorrevia.mtext.css;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluent API for setting CSS <b>styles</b> with their <b>values</b>.
 */
public class CssBuilder {

    private final CssFormatter formatter;
    /**
     * The style blocks managed by this collector.
     */
    private final Map<String, CssGroupBuilder> styleGroups;

    public CssBuilder() {
        this(SimpleFormatter.DEFAULT);
    }

    public CssBuilder(CssFormatter formatter) {
        this(formatter, new LinkedHashMap<String, CssGroupBuilder>());
    }

    /**
     * Lets a formatter wrap a map of groups it has already built; the map is kept as given, so
     * later additions go straight into it.
     */
    CssBuilder(CssFormatter formatter, Map<String, CssGroupBuilder> styleGroups) {
        this.formatter = formatter;
        this.styleGroups = styleGroups;
    }

    public CssGroupBuilder startLogicalBlock(String name) {
        return startNested(name, CssGroupBuilder.Type.LOGICAL);
    }

    private CssGroupBuilder startNested(String name, CssGroupBuilder.Type type) {
        CssGroupBuilder nestedBuilder = styleGroups.get(name);
        if (nestedBuilder == null) {
            nestedBuilder = new CssGroupBuilder(name, type, formatter);
            styleGroups.put(name, nestedBuilder);
        }
        // Checked only when assertions are enabled.
        assert type == nestedBuilder.getType();
        return nestedBuilder;
    }

    Map<String, CssGroupBuilder> getStyleGroups() {
        return styleGroups;
    }

    @Override
    public String toString() {
        return formatter.format(this);
    }

}
