/*
 * A service that adds to the serializer registry one factory for each chart model type: the chart,
 * its series, the four row kinds and the chart style. It mirrors DeserializerRegistrar so that
 * every class that can be written can also be read back.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.charts.serialize.impl.style.ChartStyleSerializer;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

	@Override
	public void register(SerializerRegistry registry) {
		// Each class registered here is paired with a factory in DeserializerRegistrar; adding a
		// new row type needs an entry in both.
		registry.registerSerializerFactory(Chart.class, new ChartSerializer.Factory());
		registry.registerSerializerFactory(DataSeries.class, new DataSeriesSerializer.Factory());
		registry.registerSerializerFactory(DateDataRow.class, new DateDataRowSerializer.Factory());
		registry.registerSerializerFactory(DynamicDataRow.class, new DynamicDataRowSerializer.Factory());
		registry.registerSerializerFactory(NumberDataRow.class, new NumberDataRowSerializer.Factory());
		registry.registerSerializerFactory(StringDataRow.class, new StringDataRowSerializer.Factory());
		registry.registerSerializerFactory(ChartStyle.class, new ChartStyleSerializer.Factory());
	}

}
