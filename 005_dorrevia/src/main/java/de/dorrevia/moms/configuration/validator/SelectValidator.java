package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.select.BaseCondition;
import de.dorrevia.moms.configuration.model.select.BetweenCondition;
import de.dorrevia.moms.configuration.model.select.CompoundCondition;
import de.dorrevia.moms.configuration.model.select.Condition;
import de.dorrevia.moms.configuration.model.select.InCondition;
import de.dorrevia.moms.configuration.model.select.IsNotNullCondition;
import de.dorrevia.moms.configuration.model.select.IsNullCondition;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.configuration.model.select.SingleValueCondition;
import de.dorrevia.moms.configuration.model.select.SqlCondition;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Validator fuer ein select mit Bedingungen.<br />
 */
public class SelectValidator {
	
	private static final String PARAMETER_NOT_FOUND = "SelectValidator.parameterNotFound";
	
	private static final String XML_ATTR_NAME_PARAMETERNAME = "parameterName";

	private static final String XML_ATTR_NAME_LOWVALUE = "lowValue";

	private static final String XML_ATTR_NAME_HIGHVALUE = "highValue";
	
	private static final String XML_ATTR_NAME_INDEXED = "indexed";

	private static final String XML_ATTR_NAME_VALUE = "value";

	private static final String XML_ATTR_NAME_LOGICAL_OPERATOR = "logicalOperator";

	private static final String XML_ATTR_NAME_SQL = "sql";

	private static final String XML_SUB_ELEMENT_NAME_INCONDITIONVALUE = "Value";

	/**
	 * Messages from this instance are appended here. The collection is shared with the caller and
	 * never replaced.
	 */
	private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
	
	private NodeResolver nodeResolver;

	private ParameterValidator parameterValidator;
	
	/**
	 * Prefixed to every message this instance adds, so callers can tell which select a message
	 * belongs to.
	 */
	private String parentInfo;

	/**
	 * Instanziiert einen Selectvalidator.<br />
	 * 
	 * @param configuration Konfiguration.<br />
	 * @param invalidConfigurationInfos Liste, in die ungueltige Konfigurationselmente eingetragen werden.<br />
	 * @param nodeResolver Node-Resolver fuer die Belegung im invalidConfigurationInfos Ergebnis.<br />
	 * @param parameterValidator Parametervalidator.<br />
	 * @param parentInfo Node-Information, die dem jeweiligen Fehler voran gestellt wird.<br />
	 */
	public SelectValidator(Configuration configuration, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, 
			NodeResolver nodeResolver, ParameterValidator parameterValidator, String parentInfo) {
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.nodeResolver = nodeResolver;
		this.parameterValidator = parameterValidator;
		this.parentInfo = parentInfo;
	}

	/**
	 * Validiert ein select.<br />
	 * Es wird die select auf ihre Korrektheit geprueft und eventuelle Fehler der Auflistung
	 * invalidConfigurationInfos hinzugefuegt.
	 * 
	 * @param select Select, welches validiert werden soll.<br />
	 */
	public void validate(Select select) {
		validate(select, false);
	}
	
	/**
	 * Validiert ein select, evtl. unter Beruecksichtigung von __kw_status in stack processings.<br />
	 * Es wird die select auf ihre Korrektheit geprueft und eventuelle Fehler der Auflistung
	 * invalidConfigurationInfos hinzugefuegt.
	 * 
	 * @param select Select, welches validiert werden soll.<br />
	 * @param allowKwStatusInStackProcessing flag ob __kw_status fuer stackprozessings erlaubt ist.<br />
	 */
	public void validate(Select select, boolean allowKwStatusInStackProcessing) {
		// A null select, or one without conditions, produces no messages at all.
		if ((select == null) || (select.getConditions() == null) || (select.getConditions().size() == 0)) {
			return;
		}
		checkCondition(select, allowKwStatusInStackProcessing);
	}

	/**
	 * Ueberprueft eine Bedingung (Condition) auf ihre Korrektheit und fuegt etwaige Fehler der Auflistung
	 * invalidConfigurationInfos hinzu.
	 * 
	 * @param baseCondition Bedingung, die geprueft werden sollen.<br />
	 * @param allowKwStatusInStackProcessing flag ob __kw_status fuer stackprozessings erlaubt ist.<br />
	 */
	private void checkCondition(BaseCondition baseCondition, boolean allowKwStatusInStackProcessing) {
		// Only the top-level Select may omit a logical operator; every nested condition needs one.
		// This runs before the type dispatch, so a missing operator is reported in addition to any
		// other error on the same condition.
		if (!(baseCondition instanceof Select) && (baseCondition.getLogicalOperator() == null)) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					Messages.getString("SelectValidator.invalidLogicalOperator"), nodeResolver.resolveNode(baseCondition, XML_ATTR_NAME_LOGICAL_OPERATOR))); //$NON-NLS-1$
		}
		if (baseCondition instanceof CompoundCondition) {
			CompoundCondition compoundCondition = (CompoundCondition) baseCondition;
			// Recurses into nested compound conditions, with the same flag passed down to every
			// level.
			for (BaseCondition _baseCondition : compoundCondition.getConditions()) {
				if (_baseCondition == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
							Messages.getString("SelectValidator.nullPointerAsCondition"), nodeResolver.resolveNode(baseCondition))); //$NON-NLS-1$
					// Stops at the first null entry, so the remaining siblings in this compound
					// are not checked. The return leaves only this level, and the enclosing
					// compounds continue with their next entries.
					return;
				}
				checkCondition(_baseCondition, allowKwStatusInStackProcessing);
			}
		} else if (baseCondition instanceof SqlCondition) {
			SqlCondition sqlCondition = (SqlCondition) baseCondition;
			String sql = sqlCondition.getSql();
			// Only presence is checked. The SQL text itself is not parsed.
			if (sql == null || sql.length() < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						Messages.getString("SelectValidator.sqlConditionNoSql"), nodeResolver.resolveNode(baseCondition, XML_ATTR_NAME_SQL))); //$NON-NLS-1$
			}
		} else if (baseCondition instanceof Condition) {
			Condition condition = (Condition) baseCondition;
			String parameterName = condition.getParameterName();
			// Checks run in a fixed order: name set, then parameter found, then parameter indexed.
			// Each condition gets at most one of these errors, and value checks run only after all
			// three pass.
			if (parameterName == null || parameterName.length() < 1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterNameNotSet"), parameterName), nodeResolver.resolveNode(baseCondition, XML_ATTR_NAME_PARAMETERNAME), XML_ATTR_NAME_PARAMETERNAME, true)); //$NON-NLS-1$
				
			} else {
				Parameter parameter = parameterValidator.getParameter(parameterName);
				if (parameter == null) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
							MessageFormat.format(Messages.getString(PARAMETER_NOT_FOUND), parameterName), nodeResolver.resolveNode(baseCondition, XML_ATTR_NAME_PARAMETERNAME))); //$NON-NLS-1$
				} else if (parameter.getIndexed() == false) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
							MessageFormat.format(Messages.getString("SelectValidator.parameterNotIndexed"), parameterName), //$NON-NLS-1$
							Arrays.asList(new Node[] {nodeResolver.resolveNode(baseCondition, XML_ATTR_NAME_PARAMETERNAME), nodeResolver.resolveNode(parameter, XML_ATTR_NAME_INDEXED)})));
				} else {
					// A Condition of none of these kinds gets no further check.
					if (condition instanceof BetweenCondition) {
						checkBetweenCondition((BetweenCondition) condition, parameter, allowKwStatusInStackProcessing);
					} else if (condition instanceof InCondition) {
						checkInCondition((InCondition) condition, parameter, allowKwStatusInStackProcessing);
					} else if (condition instanceof IsNotNullCondition) {
						checkIsNotNullCondition((IsNotNullCondition) condition, parameter);
					} else if (condition instanceof IsNullCondition) {
						checkIsNullCondition((IsNullCondition) condition, parameter);
					} else if (condition instanceof SingleValueCondition) {
						checkSingleValueCondition((SingleValueCondition) condition, parameter, allowKwStatusInStackProcessing);
					}
				}
			}
		}
	}

	/**
	 * Ueberprueft eine Between-Condition auf ihre Korrektheit und fuegt etwaige Fehler der Auflistung
	 * invalidConfigurationInfos hinzu.
	 * 
	 * @param betweenCondition Bedingung, die geprueft werden sollen.<br />
	 * @param parameter Parameter auf den sich die Between-Condition bezieht.<br />
	 * @param allowKwStatusInStackProcessing flag ob __kw_status fuer stackprozessings erlaubt ist.<br />
	 */
	private void checkBetweenCondition(BetweenCondition betweenCondition, Parameter parameter, boolean allowKwStatusInStackProcessing) {
		String lowValue = betweenCondition.getLowValue();
		// An empty low value is reported here and still passed on. A null value therefore gets
		// both this error and the not-set error from checkParameterValue.
		if (lowValue == null || lowValue.equals("")) { //$NON-NLS-1$
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					Messages.getString("SelectValidator.betweenConditionEmptyLowValue"), nodeResolver.resolveNode(betweenCondition, XML_ATTR_NAME_LOWVALUE))); //$NON-NLS-1$
		}
		checkParameterValue(lowValue, betweenCondition, XML_ATTR_NAME_LOWVALUE, NodeResolver.SubElementType.ATTRIBUT, null, parameter, allowKwStatusInStackProcessing);
		String highValue = betweenCondition.getHighValue();
		// The same rule applies to the high value, checked independently of the low value.
		if (highValue == null || highValue.equals("")) { //$NON-NLS-1$
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					Messages.getString("SelectValidator.betweenConditionEmptyHighValue"), nodeResolver.resolveNode(betweenCondition, XML_ATTR_NAME_HIGHVALUE))); //$NON-NLS-1$
		}
		checkParameterValue(highValue, betweenCondition, XML_ATTR_NAME_HIGHVALUE, NodeResolver.SubElementType.ATTRIBUT, null, parameter, allowKwStatusInStackProcessing);
	}

	/**
	 * Ueberprueft eine In-Condition auf ihre Korrektheit und fuegt etwaige Fehler der Auflistung
	 * invalidConfigurationInfos hinzu.
	 * 
	 * @param inCondition Bedingung, die geprueft werden sollen.<br />
	 * @param parameter Parameter auf den sich die In-Condition bezieht.<br />
	 * @param allowKwStatusInStackProcessing flag ob __kw_status fuer stackprozessings erlaubt ist.<br />
	 */
	private void checkInCondition(InCondition inCondition, Parameter parameter, boolean allowKwStatusInStackProcessing) {
		List<String> values = inCondition.getValues();
		if (values == null || values.size() == 0) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					Messages.getString("SelectValidator.inConditionNoValues"), nodeResolver.resolveNode(inCondition, null))); //$NON-NLS-1$
		} else {
			// Values already checked. A repeat gets a warning instead of a second check. Example:
			// values "1", "2", "1" lead to two value checks and one warning on the third entry.
			Set<String> _values = new HashSet<String>();
			for (String value : values) {
				if (_values.contains(value)) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING, 
							MessageFormat.format(Messages.getString("SelectValidator.inConditionDuplicateValues"), value), nodeResolver.resolveNode(inCondition, XML_SUB_ELEMENT_NAME_INCONDITIONVALUE, value))); //$NON-NLS-1$
				} else {
					// The value text is passed as sub-element content, so the resolver can find
					// the matching Value element among several.
					checkParameterValue(value, inCondition, XML_SUB_ELEMENT_NAME_INCONDITIONVALUE, NodeResolver.SubElementType.ELEMENT, value, parameter, allowKwStatusInStackProcessing);
					_values.add(value);
				}
			}
		}
	}

	/**
	 * Ueberprueft eine SingleValueCondition auf ihre Korrektheit und fuegt etwaige Fehler der Auflistung
	 * invalidConfigurationInfos hinzu.
	 * 
	 * @param singleValueCondition Bedingung, die geprueft werden sollen.<br />
	 * @param parameter Parameter auf den sich die Bedingung bezieht.<br />
	 * @param allowKwStatusInStackProcessing flag ob __kw_status fuer stackprozessings erlaubt ist.<br />
	 */
	private void checkSingleValueCondition(SingleValueCondition singleValueCondition, Parameter parameter, boolean allowKwStatusInStackProcessing) {
		// The value may be null. checkParameterValue reports that case as not set.
		String value = singleValueCondition.getValue();
		checkParameterValue(value, singleValueCondition, XML_ATTR_NAME_VALUE, NodeResolver.SubElementType.ATTRIBUT, null, parameter, allowKwStatusInStackProcessing);
	}

	/**
	 * Ueberprueft eine IsNotNullCondition auf ihre Korrektheit und fuegt etwaige Fehler der Auflistung
	 * invalidConfigurationInfos hinzu.
	 * 
	 * @param isNotNullCondition Bedingung, die geprueft werden sollen.<br />
	 * @param parameter Parameter auf den sich die IsNotNull-Bedingung bezieht.<br />
	 */
	private void checkIsNotNullCondition(IsNotNullCondition isNotNullCondition, Parameter parameter) {
		// A non-nullable parameter yields only a warning here, never an error.
		if (parameter.getNullable() == false) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING, 
					MessageFormat.format(Messages.getString("SelectValidator.isNotNullConditionParameterNotNull"), parameter.getName()), //$NON-NLS-1$
					nodeResolver.resolveNode(isNotNullCondition, XML_ATTR_NAME_PARAMETERNAME)));
		} 
	}

	/**
	 * Ueberprueft eine IsNullCondition und warnt, wenn der Parameter nicht nullable ist.<br />
	 * 
	 * @param isNullCondition Bedingung, die geprueft werden sollen.<br />
	 * @param parameter Parameter auf den sich die IsNull-Bedingung bezieht.<br />
	 */
	private void checkIsNullCondition(IsNullCondition isNullCondition, Parameter parameter) {
		// Same rule as for IsNotNull: a warning only when the parameter is not nullable.
		if (parameter.getNullable() == false) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING, 
					MessageFormat.format(Messages.getString("SelectValidator.isNullConditionParameterNotNull"), parameter.getName()), //$NON-NLS-1$
					nodeResolver.resolveNode(isNullCondition, XML_ATTR_NAME_PARAMETERNAME)));
		} 
	}

	/**
	 * Ueberprueft einen Wert anhand des Typs des Parameters auf Korrektheit und fuegt etwaige Fehler der Auflistung invalidConfigurationInfos hinzu.
	 * 
	 * @param value Der zu pruefende Wert.<br />
	 * @param condition Bedingung, in deren Kontext der Wert geprueft wird.<br />
	 * @param attributeOrSubelementName Der Name des Attribut bzw. Subelements, in welchem der zu pruefende Wert steht.<br />
	 * @param subElementType Subelement-Type.<br />
	 * @param subElementTextContent Subelement Textcontent.<br />
	 * @param parameter Parameter, fuer den der Wert geprueft werden soll.<br />
	 * @param allowKwStatusInStackProcessing flag ob __kw_status fuer stackprozessings erlaubt ist.<br />
	 */
	private void checkParameterValue(String value, Condition condition, String attributeOrSubelementName, NodeResolver.SubElementType subElementType, String subElementTextContent, Parameter parameter, boolean allowKwStatusInStackProcessing) {
		// A null value is reported as not set, and no further check runs on it.
		if (value == null) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(Messages.getString("SelectValidator.parameterValueNotSet"), parameter.getName()), //$NON-NLS-1$
					nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
			return;
		}
		// Values starting with the native SQL prefix skip all type, length and status checks.
		if (value.startsWith(Condition.NATIVE_SQL_VALUE_PREFIX)) {
			return;
		}
		// The result decides message and severity. DATE_VALIDATION_NOT_POSSIBLE gives a warning,
		// the listed failures give errors, and any result not listed adds nothing.
		ParameterValidator.ParameterValueValidationResult invalidValueReason = parameterValidator.checkParameterValue(parameter, value, allowKwStatusInStackProcessing);
		switch (invalidValueReason) {
			case VALUE_TO_LONG:
				// The message arguments are value, parameter name and the parameter's maximum
				// length, in that order.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterValueToLong"),  //$NON-NLS-1$
								value, parameter.getName(), parameter.getLength()), 
						nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
				break;
			case DATE_VALIDATION_NOT_POSSIBLE:
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.WARNING, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterValueValidationNotPossible"),  //$NON-NLS-1$
								value, parameter.getName(), parameter.getType()), 
						nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
				break;
			case TYPE_UNKNOWN:
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterValueTypeUnknown"),  //$NON-NLS-1$
								value, parameter.getName(), parameter.getType()), 
						nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
				break;
			case INVALID_VALUE:
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterValueWrongFormat"),  //$NON-NLS-1$
								value, parameter.getName(), parameter.getType()), 
						nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
				break;
			case INVALID_STATUS:
				// The status messages take only value and parameter name, with no type argument.
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterStatusValueWrongFormat"),  //$NON-NLS-1$
								value, parameter.getName()), 
								nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
				break;
			case STATUS_VALUE_NOT_ALLOWED:
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, InvalidConfigurationInfo.Severity.ERROR, 
						MessageFormat.format(Messages.getString("SelectValidator.parameterStatusValueNotAllowed"),  //$NON-NLS-1$
								value, parameter.getName()), 
								nodeResolver.resolveNode(condition, attributeOrSubelementName, subElementType, subElementTextContent)));
				break;
			default:
				break;	
		}
	}
	
}
