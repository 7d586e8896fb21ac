/*
 * Validation helpers that turn a missing data source or an unset mapping parameter into the
 * matching exception, with a message naming the source and binding, or the mapping and parameter.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataMappingParameterNotSetException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;

import java.text.MessageFormat;
import java.util.Iterator;

public class DataBindingUtils {

	public static void checkDataSourceAssigned(DocumentDataBinding dataBinding, String sourceName,
			DataSource dataSource, boolean isOptionalDatasource) throws DataSourceNotSetException {
		// A null source passes when marked optional, and a non-null source passes either way.
		if (dataSource == null && !isOptionalDatasource)
			throw new DataSourceNotSetException(MessageFormat.format(
					"Data source {0} requested by the data binding {1} is not assigned.", sourceName,
					dataBinding.getName()), sourceName);
	}

	public static void checkMappingParams(String sourceName, DataMapping mapping)
			throws DataMappingParameterNotSetException {
		Iterator<String> params = mapping.getParameterNames();
		// Stops at the first parameter whose value is null and reports it as mapping.parameter; a
		// mapping without parameters passes.
		while (params.hasNext()) {
			String param = params.next();
			if (mapping.getParameter(param) == null)
				throw new DataMappingParameterNotSetException(MessageFormat.format(
						"Value of the data mapping parameter {0}.{1} is null.", mapping.getName(),
						param), sourceName, mapping.getName(), param);
		}
	}
}
