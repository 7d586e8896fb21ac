/*
 * A service that adds to the deserializer registry one factory for each chart model type: the
 * chart, its series, the four row kinds and the chart style. It also maps the charts namespace to
 * Chart and ChartStyle so that elements in that namespace resolve to these types.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.charts.serialize.impl.style.ChartStyleDeserializer;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

	@Override
	public void register(DeserializerRegistry registry) {
		// Each model class has to be registered here so that its elements can be read;
		// SerializerRegistrar registers the writing side for the same seven classes.
		registry.registerDeserializerFactory(Chart.class, new ChartDeserializer.Factory());
		registry.registerDeserializerFactory(DataSeries.class, new DataSeriesDeserializer.Factory());
		registry.registerDeserializerFactory(DateDataRow.class, new DateDataRowDeserializer.Factory());
		registry.registerDeserializerFactory(DynamicDataRow.class, new DynamicDataRowDeserializer.Factory());
		registry.registerDeserializerFactory(NumberDataRow.class, new NumberDataRowDeserializer.Factory());
		registry.registerDeserializerFactory(StringDataRow.class, new StringDataRowDeserializer.Factory());
		registry.registerDeserializerFactory(ChartStyle.class, new ChartStyleDeserializer.Factory());

		// This is the same namespace string the serializers return from getNamespace, so elements
		// they write are mapped back to these classes.
		registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:charts", Chart.class);
		registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:charts", ChartStyle.class);
	}

}
