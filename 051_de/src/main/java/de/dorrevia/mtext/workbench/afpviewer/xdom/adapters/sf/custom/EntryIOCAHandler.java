/*
 * Collects image-content entries in insertion order, each pairing an enum command with optional
 * raw bytes and a list of named parameter values. Callers fill it with add and read the live list
 * back through getData for display by EntryIOCAAdapter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom;

import java.util.ArrayList;
import java.util.List;

public class EntryIOCAHandler <E extends Enum<E>> {

    public static class EntryIOCA<E extends Enum<E>> {

        private final E mCommand;
        private final List<IOCAParameters> mParameters = new ArrayList<IOCAParameters>();

        private final byte[] mData;

        public EntryIOCA(E command, byte[] data, IOCAParameters... parameters) {
            mCommand = command;
            mData = data;

            for (IOCAParameters param : parameters) {
                mParameters.add(param);
            }
        }

        public byte[] getData() {
            return mData;
        }

        public E getCommand() {
            return mCommand;
        }

        public List<IOCAParameters> getParameters() {
            return mParameters;
        }

        /**
         * Joins the parameters as "name = value" pairs. For a=1 and b=2 the result is "a = 1, b =
         * 2", and an empty list yields an empty string.
         */
        public String parametersAsString() {
            String out = "";
            for (IOCAParameters param : mParameters) {
                out += param.getParameter() + " = " + param.getValue();
                // A comma follows each parameter except the one that indexOf places last in the
                // list.
                if (mParameters.size() != mParameters.indexOf(param)+1) {
                    out += ", ";
                }
            }
            return out;
        }
    }


    private final List<EntryIOCA> mEntries = new ArrayList<EntryIOCA>();

    public List<EntryIOCA> getData() {
        return mEntries;
    }


    public void add(E command, byte[] data, IOCAParameters... parameters){
        EntryIOCA entry = new EntryIOCA<>(command, data, parameters);
        mEntries.add(entry);
    }
}
