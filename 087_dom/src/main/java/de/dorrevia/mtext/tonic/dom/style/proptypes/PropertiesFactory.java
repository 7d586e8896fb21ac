package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.Collection;

/**
 * Creates property value objects.
 */
public class PropertiesFactory {

	/**
	 * To suppress creating instances of this class.
	 */
	private PropertiesFactory() {
	}

	/**
	 * Creates a new UnitValue with a length in MPT.
	 * 
	 * @param value the length in MPT.
	 */
	public static UnitValue createUnitValueInMPT(int value) {
		// The MPT unit is passed unchanged, and no conversion happens here.
		return new UnitValue(value, UnitValue.Unit.MPT);
	}

	/**
	 * Creates a new UnitValue with a length in centimeters.
	 * 
	 * @param value the length in centimeters.
	 */
	public static UnitValue createUnitValueInCM(double value) {
		return new UnitValue(value, UnitValue.Unit.CM);
	}

	/**
	 * Creates a new ColumnDefinition with no properties specified.
	 */
	public static ColumnDefinition createDefaultColumnDefinition() {
		// All three nulls mean width, gap and rule are left unspecified.
		return new ColumnDefinition(null, null, null);
	}

	/**
	 * Creates a new ColumnDefinition.
	 * 
	 * @param width The width.
	 * @param gap The gap to the next column.
	 * @param rule The line style to be used.
	 */
	public static ColumnDefinition createColumnDefinition(UnitValue width, UnitValue gap, LineStyle rule) {
		return new ColumnDefinition(width, gap, rule);
	}

	/**
	 * Creates a new ColumnsDefinition with a single {@link ColumnDefinition}.
	 * 
	 * @param singleColumn The only ColumnDefinition.
	 */
	public static ColumnsDefinition createColumnsDefinition(ColumnDefinition singleColumn) {
		// Wraps exactly one column.
		return new ColumnsDefinition(singleColumn);
	}

	/**
	 * Creates a new ColumnsDefinition.
	 * 
	 * @param columns The ColumnDefinitions.
	 */
	public static ColumnsDefinition createColumnsDefinition(Iterable<ColumnDefinition> columns) {
		return new ColumnsDefinition(columns);
	}

	/**
	 * Creates a new Spacing with the specified distance.
	 * 
	 * @param distance The distance.
	 */
	public static Spacing createSpacing(UnitValue distance) {
		return new Spacing(distance);
	}

	/**
	 * Creates a new Spacing with the specified distance and resolution.
	 * 
	 * @param distance The distance.
	 * @param resolution The resolution.
	 */
	public static Spacing createSpacing(UnitValue distance, SpacingResolution resolution) {
		return new Spacing(distance, resolution);
	}

	/**
	 * Creates a new default {@link Tab}.
	 */
	public static Tab createDefaultTab() {
		// Position 0 cm, left aligned, default underline. Each call creates a new UnitValue, so
		// callers never share the position object.
		return new Tab(new UnitValue(0.0, UnitValue.Unit.CM), TabType.LEFT, UnderlineStyle.DEFAULT);
	}

	/**
	 * Creates a new set of tabs.
	 * 
	 * @param collection The tabs.
	 * @return The new Tabs instance.
	 */
	public static Tabs createTabs(Collection<Tab> collection) {
		// The collection is handed to Tabs as given.
		return new Tabs(collection);
	}

}
