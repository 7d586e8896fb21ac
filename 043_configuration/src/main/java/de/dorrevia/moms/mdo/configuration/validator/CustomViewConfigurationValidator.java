/*
 * Checks a custom view configuration against a fixed table of permitted columns, each tied to a
 * required data type and filterable flag, and appends ERROR findings to a caller-supplied
 * collection instead of throwing. The static factory obtains a logger and wraps any failure in a
 * ConfigurationException. validate first requires a view, and only when one exists checks each
 * column. The per-column check records each accepted name in a set it shares with the caller,
 * which afterwards reports every table entry never seen as missing. Each finding carries the DOM
 * node resolved from the model object it concerns.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import static de.dorrevia.moms.mdo.configuration.validator.Messages.getString;
import static java.util.Map.entry;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.customview.Column;
import de.dorrevia.moms.mdo.configuration.model.customview.Configuration;
import de.dorrevia.moms.mdo.configuration.model.customview.DataType;
import de.dorrevia.moms.mdo.configuration.model.customview.FieldName;
import de.dorrevia.moms.mdo.configuration.model.customview.View;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo.Severity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.SetUtils.SetView;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Node;

public class CustomViewConfigurationValidator {
	private final Log logger;

	/**
	 * Column table: left is the required data type, right is the required filterable flag. It acts
	 * both as the allow-list and as the list of required columns, so each of its 29 entries must
	 * appear exactly once. For example, ACCOUNTNO must be INT and filterable, while POSTAGE must
	 * be LONG and not filterable.
	 */
	private static final Map<FieldName, Pair<DataType, Boolean>> allowedColumns = Map.ofEntries(
		entry(FieldName.CUSTOMERID, new ImmutablePair<>(DataType.CHARACTER, true)),
		entry(FieldName.METHODNO, new ImmutablePair<>(DataType.CHARACTER, true)),
		entry(FieldName.ACCOUNTNO, new ImmutablePair<>(DataType.INT, true)),
		entry(FieldName.SENDDAY, new ImmutablePair<>(DataType.TIMESTAMP, true)),
		entry(FieldName.APPLICATION, new ImmutablePair<>(DataType.CHARACTER, false)),
		entry(FieldName.POSTAGE, new ImmutablePair<>(DataType.LONG, false)),
		entry(FieldName.AMOUNT, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.ADDITIONAL_CHARGE, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.TARIFFCLASS, new ImmutablePair<>(DataType.CHARACTER, false)),
		entry(FieldName.TARIFFS, new ImmutablePair<>(DataType.CHARACTER, false)),
		entry(FieldName.POSTAGE_S, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_S, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.POSTAGE_K, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_K, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.POSTAGE_G, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_G, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.POSTAGE_M, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_M, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.POSTAGE_M_2, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_M_2, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.POSTAGE_KT, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_KT, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.POSTAGE_AS, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.AMOUNT_AS, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.DISCOUNT_ITF, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.DISCOUNT_PC_BOX, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.DISCOUNT_RR_BOX, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.DISCOUNT_RR_PALLET, new ImmutablePair<>(DataType.INT, false)),
		entry(FieldName.DISCOUNT_RZ_PALLET, new ImmutablePair<>(DataType.INT, false))
	);

	private CustomViewConfigurationValidator(
		final Log logger
	) {
		this.logger = logger;
	}

	/**
	 * Any exception from obtaining the logger is rethrown as a ConfigurationException that keeps
	 * the cause.
	 */
	public static CustomViewConfigurationValidator create(

	) throws ConfigurationException {
		try {
			final Log logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
			return new CustomViewConfigurationValidator(
				logger
			);
		} catch (Exception ex) {
			throw new ConfigurationException("Couldn't create logger: " + ex.getMessage(), ex);
		}
	}

	public void validate(
		final Configuration configuration,
		final NodeResolver resolver,
		final Collection<InvalidConfigurationInfo> errors
	) throws ConfigurationException {
		// A null configuration is the only problem that throws; every other problem becomes an
		// entry in errors.
		if (configuration == null) {
			throw new ConfigurationException(
				"Invalid M/OMS DO custom view configuration, missing part for 'Configuration'."
			);
		}
		logger.info("Validate custom view configuration");

		// Column checks call configuration.getView().getColumn(), so they must not run when the
		// view is absent.
		if (!validateView(configuration, resolver, errors)) {
			return;
		}
		validateColumns(configuration, resolver, errors);
	}

	/**
	 * Returns whether a view exists; when it is missing, records one ERROR attached to the
	 * configuration's own node.
	 */
	private boolean validateView(
		final Configuration configuration,
		final NodeResolver resolver,
		final Collection<InvalidConfigurationInfo> errors
	) {
		final View view = configuration.getView();
		if (view == null) {
			errors.add(
				new InvalidConfigurationInfo(
					InvalidConfigurationInfo.Severity.ERROR,
					getString("CustomViewConfigurationValidator.viewIsMissing"),
					resolver.resolveNode(configuration)
				)
			);
		}
		return view != null;
	}

	private void validateColumns(
		final Configuration configuration,
		final NodeResolver resolver,
		final Collection<InvalidConfigurationInfo> errors
	) {
		// Shared with validateColumn, which adds only names that passed the allow-list check. This
		// set is what the missing-column check below compares against.
		final Set<FieldName> foundFields = new HashSet<>();
		// An empty column list is not rejected here, but it leads to all 29 table entries being
		// reported as missing.
		for (Column column : configuration.getView().getColumn()) {
			validateColumn(column, resolver, errors, foundFields);
		}

		// Check if all columns were found in configuration
		SetView<FieldName> missingFields = SetUtils.difference(
			allowedColumns.keySet(),
			foundFields
		);

		// Missing-column errors point at the view node, because a missing column has no node of
		// its own.
		View view = configuration.getView();
		for (FieldName missingField : missingFields) {
			Pair<DataType, Boolean> required = allowedColumns.get(missingField);
			DataType requiredType = required.getLeft();
			Boolean requiredFilterable = required.getRight();

			errors.add(
				new InvalidConfigurationInfo(
					InvalidConfigurationInfo.Severity.ERROR,
					getString(
						"CustomViewConfigurationValidator.Column.missing",
						missingField.value(),
						requiredType.value(),
						requiredFilterable
					),
					resolver.resolveNode(view)
				)
			);
		}
	}

	/**
	 * Checks one column in order: unknown or null name, duplicate, data type, filterable flag. An
	 * unknown name stops the checks early, while the other checks are independent, so one column
	 * can yield up to three errors. Each finding names the offending attribute ("name", "type" or
	 * "filterable") with the attribute flag set.
	 */
	private void validateColumn(
		final Column column,
		final NodeResolver resolver,
		final Collection<InvalidConfigurationInfo> errors,
		final Set<FieldName> foundFields
	) {
		final FieldName name = column.getName();
		final Node node = resolver.resolveNode(column);

		if (name == null || !allowedColumns.containsKey(name)) {
			// A null name is shown as an empty string in the message.
			final String nameString = name == null ? "" : name.value();
			errors.add(
				new InvalidConfigurationInfo(
					Severity.ERROR,
					getString(
						"CustomViewConfigurationValidator.Column.forbiddenColumn",
						nameString
					),
					node,
					"name", true
				)
			);
			// Returning here keeps an unknown name out of foundFields and skips the type lookup,
			// which has no table entry for it.
			return;
		}

		final String nameString = name.value();
		final Pair<DataType, Boolean> required = allowedColumns.get(name);

		// The name is added to foundFields only at the end, so the first occurrence passes this
		// check and every later one is flagged.
		if (foundFields.contains(name)) {
			errors.add(
				new InvalidConfigurationInfo(
					Severity.ERROR,
					getString(
						"CustomViewConfigurationValidator.Column.duplicate",
						nameString
					),
					node,
					"name", true
				)
			);
		}

		final DataType requiredDatatype = required.getLeft();
		final DataType datatype = column.getType();
		// Enum identity comparison. Example: a column AMOUNT declared as LONG gives an error
		// quoting LONG as found and INT as required.
		if (requiredDatatype != datatype) {
			errors.add(
				new InvalidConfigurationInfo(
					Severity.ERROR,
					getString(
						"CustomViewConfigurationValidator.Column.invalidDataType",
						nameString, datatype.value(),
						requiredDatatype.value()
					),
					node,
					"type", true
				)
			);
		}

		final Boolean requiredFilterable = required.getRight();
		final boolean filterable = column.isFilterable();
		// The Boolean is unboxed here, so values are compared, not references. Example: CUSTOMERID
		// with filterable=false gives an error quoting false against true.
		if (requiredFilterable != filterable) {
			errors.add(
				new InvalidConfigurationInfo(
					Severity.ERROR,
					getString(
						"CustomViewConfigurationValidator.Column.invalidFilterableFlag",
						nameString,
						filterable,
						requiredFilterable
					),
					node,
					"filterable", true
				)
			);
		}

		// Also reached for duplicates, and then leaves the set unchanged.
		foundFields.add(name);
	}

}
