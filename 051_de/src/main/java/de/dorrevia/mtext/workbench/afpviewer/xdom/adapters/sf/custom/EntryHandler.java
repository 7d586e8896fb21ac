/*
 * Collects decoded entries in insertion order, each pairing an enum command with optional raw
 * bytes and string arguments. Callers fill it through add and read the live list back through
 * getData, which PTOCAValueAdapter takes to wrap each entry for display.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EntryHandler <E extends Enum<E>> {

    public static class Entry<E extends Enum<E>> {

        private final E mCommand;
        private final List<Object> mArguments = new ArrayList<Object>();

        private final byte[] mData;

        public Entry(E command, byte[] data, String... arguments) {
            mCommand = command;
            mData = data;

            for (String line : arguments) {
                // String.valueOf turns a null argument into the text "null", which
                // argumentsAsString later filters out.
                mArguments.add(String.valueOf(line));
            }
        }

        public byte[] getData() {
            return mData;
        }

        public E getCommand() {
            return mCommand;
        }

        public List<Object> getArguments() {
            return mArguments;
        }

        public String argumentsAsString() {
            // For arguments "a", null and "b", the stored list is "a", "null", "b" and the result
            // is "a, b". A literal "null" argument is dropped the same way.
            return mArguments.stream().filter(line -> !"null".equals(line)).map(String::valueOf).collect(Collectors.joining(", "));
        }
    }

    private final List<Entry> mEntries = new ArrayList<Entry>();

    public List<Entry> getData() {
        return mEntries;
    }

    public static String format(String pattern, Object data) {
        return String.format(pattern, data);
    }

    public void add(E command, byte[] data, String... arguments){
        Entry entry = new Entry<>(command, data, arguments);
        mEntries.add(entry);
    }
}
