package de.dorrevia.mtext.workbench.databinding.wizard;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;

/**
 * This listener is informed about modifications to the current binding
 * definition. Modifications can either affect a data source or the
 * binding definition itself.
 */
public interface DataBindingModifiedListener {

    /**
     * This method is called if a data source has been changed.
     * 
     * @param dataSource this is the new data source instance
     */
    public void dataSourceModified(DataSourceDefinition dataSource);
    
    /**
     * This method is called if the binding definition has been changed.
     * 
     * @param dataBinding this is the new binding definition instance
     */
    public void dataBindingModified(DataBindingDefinition dataBinding);
}
