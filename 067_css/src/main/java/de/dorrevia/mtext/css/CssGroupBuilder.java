package de.dorrevia.mtext.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fluent API for setting CSS <b>styles</b> with their <b>values</b> within a style <b>block</b>.
 */
public class CssGroupBuilder {

    public enum Type {LOGICAL, AT_RULE}

    private final CssFormatter formatter;
    /**
     * Name of the block.
     */
    private final String name;
    /**
     * Type of the block.
     */
    private final Type type;
    /**
     * The styles managed by this collector.
     */
    private final Map<String, CssStyleBuilder> styles;
    /**
     * The style blocks managed by this collector.
     */
    private final Map<String, CssGroupBuilder> groups;

    public CssGroupBuilder(String name, Type type) {
        this(name, type, SimpleFormatter.DEFAULT);
    }

    public CssGroupBuilder(String name, Type type, CssFormatter formatter) {
        this(name, type, formatter, new LinkedHashMap<String, CssStyleBuilder>(),
                new LinkedHashMap<String, CssGroupBuilder>());
    }

    /**
     * Create a new style block.
     *
     * @param name      name of the style block
     * @param type      type of the style block
     * @param formatter formatter used for rendering the block
     * @param styles    styles within the block
     * @param blocks    nested blocks within the block
     */
    CssGroupBuilder(String name, Type type, CssFormatter formatter,
                    Map<String, CssStyleBuilder> styles, Map<String, CssGroupBuilder> blocks) {
        this.name = name;
        this.type = type;
        this.formatter = formatter;
        this.styles = styles;
        this.groups = blocks;
    }

    /**
     * Define a style for the specified selector.
     * <br/>
     * If a style is already defined, it will be returned for adding new properties.
     *
     * @param selector the style selector
     * @return style collector
     */
    public CssStyleBuilder startStyle(String selector, int priority) {
        // The priority counts only when the selector is first seen. Later calls with the same
        // selector return the existing builder and keep its first priority.
        CssStyleBuilder styleBuilder = styles.get(selector);
        if (styleBuilder == null) {
            styleBuilder = new CssStyleBuilder(formatter, selector, priority);
            styles.put(selector, styleBuilder);
        }
        return styleBuilder;
    }

    public CssGroupBuilder startAtRule(String ruleName) {
        return startGroup(ruleName, Type.AT_RULE);
    }

    /**
     * Start a <b>logical</b> block to collect styles and logical sub-blocks.
     * <br>
     * If such a block with the given name was already started it will just be returned to add
     * further nested styles and blocks.
     *
     * @param logicalSectionName name of the logical block to collect
     * @return block collector for the logical block.
     */
    public CssGroupBuilder startLogicalSection(String logicalSectionName) {
        return startGroup(logicalSectionName, Type.LOGICAL);
    }

    /**
     * Logical sections and at-rules share one name space. Reusing a name with the other type
     * returns the existing group, and only an enabled assertion reports the mismatch.
     */
    private CssGroupBuilder startGroup(String groupName, Type groupType) {
        CssGroupBuilder groupBuilder = groups.get(groupName);
        if (groupBuilder == null) {
            groupBuilder = new CssGroupBuilder(groupName, groupType, formatter);
            groups.put(groupName, groupBuilder);
        }
        assert groupType == groupBuilder.getType();
        return groupBuilder;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns a sorted copy, lower priority first. Collections.sort is stable, so equal priorities
     * keep the order in which their selectors were first started.
     */
    public Iterable<CssStyleBuilder> styles() {
        List<CssStyleBuilder> result = new ArrayList<CssStyleBuilder>();
        result.addAll(styles.values());
        Collections.sort(result, new CssStyleBuilder.PriorityComparator());
        return result;
    }

    Map<String, CssGroupBuilder> getGroups() {
        return groups;
    }

    /**
     * Unlike styles(), this is a live view of the map in insertion order.
     */
    public Iterable<CssGroupBuilder> groups() {
        return groups.values();
    }

    /**
     * The check is recursive. A group holding only empty styles or empty nested groups counts as
     * empty, even though a formatter may still render its header.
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
