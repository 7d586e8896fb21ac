/*
 * Names the "ChartStyle" element that ChartStyleDeserializer also uses, and the chart namespace in
 * which a ChartStyle is written.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl.style;

import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractStyleSerializer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ChartStyleSerializer
	extends AbstractStyleSerializer<ChartStyle> {
	
	public static class Factory implements AbstractSerializer.SerializerFactory<ChartStyle> {
		public ChartStyleSerializer createSerializer() {
			return new ChartStyleSerializer();
		}
	}

	public ChartStyleSerializer() {
		super("ChartStyle");
	}

	/**
	 * This URN is the namespace for the ChartStyle element in written output.
	 */
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}
}
