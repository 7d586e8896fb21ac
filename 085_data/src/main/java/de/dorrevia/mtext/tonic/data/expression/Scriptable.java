/*
 * An object exposed to scripts that lists its dynamic properties through Properties and carries a
 * wrapper object set from outside.
 */
package de.dorrevia.mtext.tonic.data.expression;

public interface Scriptable {

    public static interface Properties {

        public String[] getNames();

        public Object get(Scriptable instance, String name);

    }

    public Properties getDynamicProperties();
    
    public void setWrapper(Object wrapper);

    public Object getWrapper();

}
