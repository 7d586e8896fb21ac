/*
 * Builds a tree of CSS groups, each either a commented logical section or an at-rule block,
 * holding style rules keyed by selector and nested groups keyed by name. The start methods look up
 * an existing entry by its key and create one only on first use, so repeated calls with the same
 * key return the same builder. New children get this group's formatter, and toString hands the
 * whole subtree to that formatter for rendering.
 */
package de.dorrevia.mtext.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CssGroupBuilder {

    public enum Type {LOGICAL, AT_RULE}

    private final CssFormatter formatter;

    private final String name;
    private final Type type;
    private final Map<String, CssStyleBuilder> styles;
    private final Map<String, CssGroupBuilder> groups;

    public CssGroupBuilder(String name, Type type) {
        this(name, type, SimpleFormatter.DEFAULT);
    }

    public CssGroupBuilder(String name, Type type, CssFormatter formatter) {
        this(name, type, formatter, new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    /**
     * Takes both maps as given, without copying them; the filter uses this to build a group around
     * content it has already filtered.
     */
    CssGroupBuilder(String name, Type type, CssFormatter formatter, Map<String, CssStyleBuilder> styles, Map<String, CssGroupBuilder> groups) {
        this.name = name;
        this.type = type;
        this.formatter = formatter;
        this.styles = styles;
        this.groups = groups;
    }

    /**
     * The priority only counts when the selector is new; a later call with another priority
     * returns the existing builder unchanged.
     */
    public CssStyleBuilder startStyle(String style, int priority) {
        CssStyleBuilder styleBuilder = styles.get(style);
        if (styleBuilder == null) {
            styleBuilder = new CssStyleBuilder(formatter, style, priority);
            styles.put(style, styleBuilder);
        }
        return styleBuilder;
    }

    public CssGroupBuilder startAtRule(String ruleName) {
        return startGroup(ruleName, Type.AT_RULE);
    }

    public CssGroupBuilder startLogicalSection(String logicalSectionName) {
        return startGroup(logicalSectionName, Type.LOGICAL);
    }

    private CssGroupBuilder startGroup(String groupName, Type groupType) {
        CssGroupBuilder groupBuilder = groups.get(groupName);
        if (groupBuilder == null) {
            groupBuilder = new CssGroupBuilder(groupName, groupType, formatter);
            groups.put(groupName, groupBuilder);
        }

        // With assertions enabled, asking for an existing name under the other type fails here;
        // with them off, the existing group of the other type is returned.
        assert (groupType == groupBuilder.getType());
        return groupBuilder;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns a new list sorted by ascending priority; Collections.sort is stable, so equal
     * priorities keep insertion order, e.g. a=5, b=1, c=5 gives b, a, c.
     */
    public Iterable<CssStyleBuilder> styles() {
        ArrayList<CssStyleBuilder> result = new ArrayList<>();
        result.addAll(styles.values());
        Collections.sort(result, new CssStyleBuilder.PriorityComparator());
        return result;
    }

    Map<String, CssGroupBuilder> getGroups() {
        return this.groups;
    }

    public Iterable<CssGroupBuilder> groups() {
        return this.groups.values();
    }

    /**
     * Empty means no nested group and no style holds a property, so a tree of groups whose styles
     * have no properties still counts as empty.
     */
    public boolean isEmpty() {
        for (CssGroupBuilder group : groups.values()) {
            if (!group.isEmpty()) {
                return false;
            }
        }

        for (CssStyleBuilder style : styles.values()) {
            if (!style.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return formatter.format(this);
    }
}
