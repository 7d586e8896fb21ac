/*
 * Read access to a name, a description and a string value, with the value replaceable through
 * setValue.
 */
package de.dorrevia.mtext.client.impl.server;

public interface IDescriptionFilter  {
    public String getDescription();
    public String getValue();
    public String getName();

    public void setValue(String val);

}
