package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataMappingParameterNotSetException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Static checks that turn an unassigned data source or a null mapping parameter into typed
 * exceptions.
 */
public class DataBindingUtils {

	/**
	 * Checks whether the data source denoted by its name is assigned to a data 
	 * binding.
	 * @param dataBinding the data binding requesting the data source
	 * @param sourceName the name of the data source
	 * @param dataSource the assigned data source, may be null
	 * @param isOptionalDatasource if true, a missing data source is accepted
	 * @throws DataSourceNotSetException thrown if a required data source is not assigned.
	 */
	public static void checkDataSourceAssigned(DocumentDataBinding dataBinding, String sourceName, 
	        DataSource dataSource, boolean isOptionalDatasource) throws DataSourceNotSetException {
	    // A null source is accepted only when it is optional. A non-null source is never checked
	    // further.
	    if (dataSource == null && !isOptionalDatasource) {
			throw new DataSourceNotSetException(
					MessageFormat.format("Data source {0} requested by the data binding {1}" +
							" is not assigned.", sourceName, dataBinding.getName()), sourceName);
		}
	}

	/**
	 * Checks the parameter bindings in the given mapping. If a parameter has null value,
	 * an exception is thrown. 
	 * @param sourceName the name of the source the mapping is assigned to
	 * @param mapping the data mapping to check
	 * @throws DataMappingParameterNotSetException thrown if a parameter is null.
	 */
	public static void checkMappingParams(String sourceName, DataMapping mapping) throws DataMappingParameterNotSetException {
		Iterator<String> params = mapping.getParameterNames();
		while (params.hasNext()) {
			String param = params.next();
			// Stops at the first parameter with a null value, in the order of getParameterNames.
			// The exception carries the source, mapping and parameter names.
			if (mapping.getParameter(param) == null)
				throw new DataMappingParameterNotSetException(
						MessageFormat.format("Value of the data mapping parameter {0}.{1} is null.",
								mapping.getName(), param), sourceName, mapping.getName(), param);
		}
	}
	
}
