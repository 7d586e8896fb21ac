/*
 * Validates possible-value lists and runtime parameter declarations, recording each problem as an
 * ERROR entry in a caller-supplied list instead of throwing. validateLists is the entry point. It
 * indexes every list by name and finds the lists free of reference cycles by repeatedly taking out
 * those whose references all point outside the remaining set. Whatever is left is reported as a
 * cycle, and then every list's sources are checked. The returned instance keeps these maps for
 * validateRuntimeParameters, which checks each parameter's sources and default value. The
 * default-value walkers only descend into cycle-free lists, so their recursion always ends.
 */
package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Node;
import de.dorrevia.moms.configuration.model.stack.PassedRuntimeParameter;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueList;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueListReference;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueResolver;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValues;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.ValueSource;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.ValueSources;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A Validator of possible value packs
 */
public class PossibleValueListsValidator {
	/**
	 * Owned by the caller; every handler method appends to it, and nothing here removes entries.
	 */
	private final List<InvalidConfigurationInfo> invalidConfigurationInfos;
	private final NodeResolver nodeResolver;
	/**
	 * Keyed by list name and includes lists with no sources; with duplicate names the later list
	 * in the input overwrites the earlier one.
	 */
	private final HashMap<String, PossibleValueList> allLists;
	/**
	 * Only lists that have at least one source and no path into a cycle; hasValue and
	 * hasValueProvider use it to bound their descent into referenced lists.
	 */
	private HashMap<String, PossibleValueList> cycleFree;
	private DateParser dateParser;

	/**
	 * A null stack name means a list is being validated, otherwise a parameter; e.g. suffix
	 * "valueEmpty" with a null stack name yields key "PassedParameterUtil.list.valueEmpty".
	 */
	private static String getMessageTemplate(String stackName, String suffix) {
		return Messages.getString((stackName == null ? "PassedParameterUtil.list." : "PassedParameterUtil.parameter.") + suffix);
	}
	/**
	 * typeNode is the list or parameter itself; the message is attached to its "type" attribute.
	 */
	private void handleTypeException(Node typeNode, String type, String name, String stackname) {
		String message = MessageFormat.format(Messages.getString("PassedParameterUtil.typeUnknown"), type, name);
		org.w3c.dom.Node node = nodeResolver.resolveNode(typeNode, "type");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleValueException(ValueSource valueSource, String value, String type, String stackname) {
		// The message key depends on the type, e.g. "PassedParameterUtil.invalidValue.Integer",
		// and is formatted with the value and the type.
		String message = MessageFormat.format(Messages.getString("PassedParameterUtil.invalidValue." + type), value, type);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSource, "value");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleNoValueException(ValueSource valueSource, String stackname, String sourceName) {
		String message = MessageFormat.format(getMessageTemplate(stackname, "valueEmpty"), sourceName);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSource, "value");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleProviderTypeException(ValueSource valueSource, String poviderName, String type, String stackname) {
		String message = MessageFormat.format(Messages.getString("PassedParameterUtil.invalidValueProviderType"), poviderName, type);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSource, "className");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleProviderLoadException(ValueSource valueSource, String poviderName, String reason, String stackname) {
		String message = MessageFormat.format(Messages.getString("PassedParameterUtil.providerNotLoadable"), poviderName, reason);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSource, "className");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleListNoSourcesExcpetion(ValueSources valueSources, String stackname, String sourceName) {
		String message = MessageFormat.format(getMessageTemplate(stackname, "noSources"), sourceName);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSources);

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleListTypeException(ValueSource valueSource, String packName, String packType, String sourceType, String stackname) {
		String message = MessageFormat.format(Messages.getString("PassedParameterUtil.invalidPackForType"), packName, packType, sourceType);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSource, "listName");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}
	private void handleListNotFoundException(ValueSource valueSource, String packName, String stackname) {
		String message = MessageFormat.format(Messages.getString("PassedParameterUtil.packNotFound"), packName);
		org.w3c.dom.Node node = nodeResolver.resolveNode(valueSource, "listName");

		invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackname, InvalidConfigurationInfo.Severity.ERROR, message, node));
	}

	/**
	 * Lets a resolver collect a flag across several resolve calls so the caller can read the
	 * result afterwards.
	 */
	private interface PossibleValueResolverChecker extends PossibleValueResolver {
		boolean toBoolean();
	}

	/**
	 * checks if the given sources or it's reference have a {@link PossibleValueProviderIf}
	 * @param sources list of {@link ValueSource}es that should be checked for a provider
	 * @return {@code true} if one of the depending {@link ValueSource}es is a {@link PossibleValueProviderIf reference} or {@code false} if not or if {@code sources} is {@code null}
	 */
	public boolean hasValueProvider(List<ValueSource> sources) {
		if (sources == null) {
			return false;
		}
		
		PossibleValueResolverChecker resolver = new PossibleValueResolverChecker() {
			boolean foundValueProvider = false;
			
			@Override
			public void constantValue(String value) {
			}
			
			@Override
			public void valuePack(String packName) {
				// Unknown, empty or cyclic list names are skipped, so a provider that is reachable
				// only through such a list is not found.
				if (foundValueProvider || cycleFree == null || !cycleFree.containsKey(packName)) {
					return;
				}
				List<ValueSource> packSources = cycleFree.get(packName).getSources().getValueSources();
				if (packSources == null) {
					return;
				} else {
					for (ValueSource source : packSources) {
						source.resolve(this);
						if (foundValueProvider) {
							return;
						}
					}
				}
			}
			
			@Override
			public void valueProvider(String providerClass) {
				foundValueProvider = true;
			}

			@Override
			public boolean toBoolean() {
				return foundValueProvider;
			}
			
		};
		// The flag is tested before each resolve, and the final return covers a provider found in
		// the last source.
		for (ValueSource source : sources) {
			if (resolver.toBoolean()) {
				return true;
			}
			source.resolve(resolver);
		}
		return resolver.toBoolean();
	}

	/**
	 * checks if the given sources or it's depending lists contain the given constant value
	 * @param sources list of {@link ValueSource}es that should be checked for the given {@code valueToCheck}
	 * @param valueToCheck value that should exist in {@code sources}
	 * @return {@code true} if at least one of the depending {@link ValueSource}es has the value {@code valueToCheck} or {@code false} if not or if {@code sources} is {@code null}
	 */
	public boolean hasValue(List<ValueSource> sources, String valueToCheck) {
		if (sources == null) {
			return false;
		}
		
		PossibleValueResolverChecker resolver = new PossibleValueResolverChecker() {
			boolean foundValue = false;
			
			@Override
			public void constantValue(String value) {
				if (foundValue) {
					return;
				}
				// Compares raw strings, not parsed values: for Float a default "1.0" does not
				// match a constant "1".
				foundValue = value.equals(valueToCheck);
			}
			
			@Override
			public void valuePack(String packName) {
				if (foundValue || cycleFree == null || !cycleFree.containsKey(packName)) {
					return;
				}
				List<ValueSource> packSources = cycleFree.get(packName).getSources().getValueSources();
				if (packSources == null) {
					return;
				} else {
					for (ValueSource source : packSources) {
						source.resolve(this);
						if (foundValue) {
							return;
						}
					}
				}
			}
			
			@Override
			public void valueProvider(String providerClass) {
			}

			@Override
			public boolean toBoolean() {
				return foundValue;
			}
			
		};
		for (ValueSource source : sources) {
			source.resolve(resolver);
			if (resolver.toBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs after validateSources; parseFunction is non-null here because validateRuntimeParameters
	 * only gets this far when forType found a parser for the type.
	 */
	private void checkDefaultValue(PossibleValues possibleValues, String type, String parameterName, String stackName) {
		if (possibleValues.getDefaultValue() == null) {
			return;
		}
		
		ParseFunction parseFunction = ParseFunction.forType(type, dateParser::parseDate);
		try {
			parseFunction.apply(possibleValues.getDefaultValue());
		} catch (ParseException | NumberFormatException e) {
			String message = MessageFormat.format(Messages.getString("PassedParameterUtil.invalidValue." + type),
					possibleValues.getDefaultValue(), parameterName);
			org.w3c.dom.Node node = nodeResolver.resolveNode(possibleValues, "defaultValue");
			
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackName, InvalidConfigurationInfo.Severity.ERROR, message, node));
			return;
		}
		
		// Membership is only required when other values are not accepted and no provider is
		// reachable, since provider values exist only at runtime; e.g. default "X" with constants
		// "A" and "B" is reported.
		if (!possibleValues.getOtherValuesAccepted() && !hasValueProvider(possibleValues.getValueSources()) &&
				!hasValue(possibleValues.getValueSources(), possibleValues.getDefaultValue())) {
			String message = MessageFormat.format(Messages.getString("PassedParameterUtil.invalidDefaultValue"),
					possibleValues.getDefaultValue());
			org.w3c.dom.Node node = nodeResolver.resolveNode(possibleValues, "defaultValue");
	
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(stackName, InvalidConfigurationInfo.Severity.ERROR, message, node));
		}
	}
	private PossibleValueListsValidator(HashMap<String, PossibleValueList> allLists, HashMap<String, PossibleValueList> cycleFree, DateParser dateParser, List<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver) {
		super();
		this.invalidConfigurationInfos = invalidConfigurationInfos;
		this.nodeResolver = nodeResolver;
		this.allLists = allLists;
		this.dateParser = dateParser;
		this.cycleFree = cycleFree;
	}

	/**
	 * validates the list of {@link PossibleValueList}s and passes information about invalid ones to {@code invalidConfigurationInfos}
	 * @param lists to validate for example from {@link Configuration#getPossibleValueLists()}
	 * @param dateParser the {@link DateParser} that should be used for validation
	 * @param invalidConfigurationInfos where the information about invalid {@link PossibleValueList}s gets saved
	 * @param nodeResolver for creating editor information to invalid elements
	 * @return the {@link PossibleValueListsValidator}
	 */
	public static PossibleValueListsValidator validateLists(List<PossibleValueList> lists, DateParser dateParser,
			List<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver) {
		// With no lists, both maps are empty and nothing is reported; any later list reference is
		// then reported as not found.
		if (lists == null) {
			return new PossibleValueListsValidator(new HashMap<>(), new HashMap<>(), dateParser, invalidConfigurationInfos, nodeResolver);
		}
		HashMap<String, PossibleValueList> allLists = new HashMap<>();
		HashMap<String, PossibleValueList> listsMap = new HashMap<>();
		// Lists with null or empty sources go into allLists only; validateSources reports them
		// later, and references to them count as already resolved below.
		for(PossibleValueList valuePack : lists) {
			allLists.put(valuePack.getName(), valuePack);
			List<ValueSource> sources = valuePack.getSources().getValueSources();
			if (sources != null && !sources.isEmpty()) {
				listsMap.put(valuePack.getName(), valuePack);
			}
		}

		/**
		 * all listsMap without cycles and dependencies to listsMap with cycles
		 */
		HashMap<String, PossibleValueList> cycleFree = new HashMap<>();

		List<PossibleValueList> toAdd;
		// Example: A references B, B has only constants, C and D reference each other. Pass one
		// takes B, pass two takes A, pass three takes nothing, so C and D remain. A list E that
		// references C would also remain.
		do {
			// The predicate reads listsMap as it shrinks; a reference to a name that is not in
			// listsMap counts as satisfied.
			Predicate<ValueSource> checkNoDependencyRemaining = source -> {
				return (!(source instanceof PossibleValueListReference) 
						|| !(listsMap.containsKey(((PossibleValueListReference) source).getListName())));
			};
			toAdd = listsMap.values().stream()
					.filter(pack -> pack.getSources().getValueSources().stream().allMatch(checkNoDependencyRemaining))
					.collect(Collectors.toList());
			for (PossibleValueList valuePack : toAdd) {
				listsMap.remove(valuePack.getName());
				cycleFree.put(valuePack.getName(), valuePack);
			}
		} while (!listsMap.isEmpty() && !toAdd.isEmpty());

		// Cyclic lists and the lists that depend on them are reported in one message. It names
		// them all and points at the first one, whose position depends on HashMap iteration order.
		if (!listsMap.isEmpty()) {
			// there is no path from listsMap with listsMap-references that lead to a list without listsMap-references
			ArrayList<PossibleValueList> cycle = new ArrayList<>(listsMap.values());
			String message = MessageFormat.format(Messages.getString("PassedParameterUtil.cycle"), cycle.stream().map(PossibleValueList::getName).collect(Collectors.joining(", ")));
			org.w3c.dom.Node node = nodeResolver.resolveNode(cycle.get(0));

			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR, message, node));
		}

		PossibleValueListsValidator valuePackValidator = new PossibleValueListsValidator(allLists, cycleFree, dateParser, invalidConfigurationInfos, nodeResolver);
		// Every list is checked in input order, including cyclic ones; the null stack name selects
		// the list message templates.
		for(PossibleValueList valuePack : lists) {
			ParseFunction parseFunction = ParseFunction.forType(valuePack.getType(), dateParser::parseDate);
			if (parseFunction == null) {
				valuePackValidator.handleTypeException(valuePack, valuePack.getType(), valuePack.getName(), null);
				continue;
			}
			
			valuePackValidator.validateSources(valuePack.getSources(), valuePack.getType(), parseFunction, null, valuePack.getName());
		}
		return valuePackValidator;
	}
	
	/**
	 * Referenced lists are only checked for existence and matching type here; their contents are
	 * validated when their own list is processed.
	 */
	private void validateSources(ValueSources valueSources, String type, ParseFunction parseFunction, String stackName, String sourceName) {
		List<ValueSource> sources = valueSources.getValueSources();
		if(sources == null || sources.isEmpty()) {
			handleListNoSourcesExcpetion(valueSources, stackName, sourceName);
			return;
		}
		
		for(ValueSource source : sources) {
			source.resolve(new PossibleValueResolver() {

				@Override
				public void constantValue(String value) {
					// An empty constant is accepted only for Character, whose parser returns the
					// string unchanged.
					if (value.isEmpty() && !"Character".equals(type)) {
						PossibleValueListsValidator.this.handleNoValueException(source, stackName, sourceName);
						return;
					}
					try {
						// The parsed result is discarded; only its exceptions matter. For
						// Timestamp, database date functions yield "SYSTEMTIME" without calling
						// the date parser.
						parseFunction.apply(value);
					} catch (ParseException | NumberFormatException e) {
						PossibleValueListsValidator.this.handleValueException(source, value, type, stackName);
					}	
				}

				@Override
				public void valuePack(String packName) {
					PossibleValueList pack = PossibleValueListsValidator.this.allLists.get(packName);

					if (pack == null) {
						PossibleValueListsValidator.this.handleListNotFoundException(source, packName, stackName);
						return;
					} else if (!type.equals(pack.getType())) {
						PossibleValueListsValidator.this.handleListTypeException(source, packName, pack.getType(), type, stackName);
						return;
					}	
				}

				@Override
				public void valueProvider(String providerClass) {
					try {
						// Loads the provider name with the suffix "Validator" through the customer
						// class loader. A missing class, failed cast or failed construction is
						// reported with the exception's localized message.
						PossibleValueProviderValidatorIf provider = PassedRuntimeParameterUtil.getValueProviderValidator(providerClass);
						if (!provider.isTypeValid(type)) {
							PossibleValueListsValidator.this.handleProviderTypeException(source, provider.getName(), type, stackName);
							return;
						}
					} catch (Exception e) {
						PossibleValueListsValidator.this.handleProviderLoadException(source, providerClass, e.getLocalizedMessage(), stackName);
						return;
					}	
				}

			});
		}
	}

	/**
	 * Call this on the instance returned by validateLists so that allLists and cycleFree are
	 * filled; for an unknown type, this parameter's remaining checks are skipped.
	 */
	public void validateRuntimeParameters(List<PassedRuntimeParameter> runtimeParameters, String stackName) {
		for(PassedRuntimeParameter runtimeParameter : runtimeParameters) {
			ParseFunction parseFunction = ParseFunction.forType(runtimeParameter.getType(), dateParser::parseDate);
			if (parseFunction == null) {
				handleTypeException(runtimeParameter, runtimeParameter.getType(), runtimeParameter.getName(), stackName);
				continue;
			}

			if (runtimeParameter.getPossibleValues() != null) {
				PossibleValues possibleValues = runtimeParameter.getPossibleValues();

				// Sources and default value are both checked even if source errors were already
				// reported. A parameter that has a default but no sources is still reported as
				// having no sources.
				validateSources(possibleValues, runtimeParameter.getType(), parseFunction, stackName, runtimeParameter.getName());
				checkDefaultValue(possibleValues, runtimeParameter.getType(), runtimeParameter.getName(), stackName);
			}
		}
	}
}
