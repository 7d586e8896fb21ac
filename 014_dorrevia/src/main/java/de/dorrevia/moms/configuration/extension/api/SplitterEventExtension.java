/*
 * Defines the splitter event type codes 0 to 3 and a two-way map between each code and its
 * constant name.
 */
package de.dorrevia.moms.configuration.extension.api;

import de.dorrevia.moms.configuration.util.TwosidedMap;

/**
 * An extension called at the events of the splitter.
 */
public interface SplitterEventExtension extends EventExtension {
    public static final int EVENT_TYPE_START = 0;
    public static final int EVENT_TYPE_END = 1;
    public static final int EVENT_TYPE_START_DOCUMENT = 2;
    public static final int EVENT_TYPE_END_DOCUMENT = 3;

    /**
     * The two arrays are paired by position, so a new event type needs its code and its name at
     * the same index in both.
     */
    public static final TwosidedMap<Integer, String> types =
        new TwosidedMap<Integer, String>(
            new Integer[] {
                EVENT_TYPE_START,
                EVENT_TYPE_END,
                EVENT_TYPE_START_DOCUMENT,
                EVENT_TYPE_END_DOCUMENT
            },
            new String[] {
                "EVENT_TYPE_START",
                "EVENT_TYPE_END",
                "EVENT_TYPE_START_DOCUMENT",
                "EVENT_TYPE_END_DOCUMENT"
            });
}
