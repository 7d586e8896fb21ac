package de.dorrevia.mtext.tonic.data.constant;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;

/**
 * Interface for a component that loads constant data.
 */
public interface ConstantDataLoader
{
   /**
    * Loads the constant data for the given param definition and initializes the given
    * data container.
    * 
    * @param dataContainer the data container to initialize
    * @param paramDef the param definition
    * @param resourceLoader the resource loader
    */
   void loadConstantData(DataContainer dataContainer, ParamDef paramDef, ResourceLoader resourceLoader);
}
