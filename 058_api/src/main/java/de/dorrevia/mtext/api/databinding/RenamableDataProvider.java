/*
 * A data provider whose name can be changed after creation.
 */
package de.dorrevia.mtext.api.databinding;

public interface RenamableDataProvider extends DataProvider
{
    void setName(String name);
}
