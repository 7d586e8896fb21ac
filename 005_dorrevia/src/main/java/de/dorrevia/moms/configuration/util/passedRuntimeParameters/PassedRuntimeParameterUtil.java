package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.PassedRuntimeParameter;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueList;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValueResolver;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.PossibleValues;
import de.dorrevia.moms.configuration.model.stack.runtimeparameters.ValueSource;
import de.dorrevia.moms.customerclassloader.CustomerClassLoader;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PassedRuntimeParameterUtil {
	/**
	 * Returns null when there are no possible values or no default. An unknown type or an
	 * unparseable default throws ConfigurationException.
	 */
	private static Serializable parseDefaultValue(PassedRuntimeParameter passedRuntimeParameter, ParseFunction dateParserFunction) throws ConfigurationException {
		if (passedRuntimeParameter.getPossibleValues() == null || passedRuntimeParameter.getPossibleValues().getDefaultValue() == null) {
			return null;
		}
		ParseFunction parser = ParseFunction.forType(passedRuntimeParameter.getType(), dateParserFunction);
		
		if (parser != null) {
			try {
				return parser.apply(passedRuntimeParameter.getPossibleValues().getDefaultValue());
			} catch (ParseException | IllegalArgumentException e) {
				// The date parser lambda wraps ConfigurationException in IllegalArgumentException
				// because ParseFunction cannot throw it. It is unwrapped here so the original
				// message is kept.
				if (e.getCause() != null && e.getCause() instanceof ConfigurationException) {
					throw (ConfigurationException) e.getCause();
				}
				
				throw new ConfigurationException("Default value not parseable", e);
			}
		}
		
		throw new ConfigurationException("Invalid Type");
	}
	
	/**
	 * Returns the parsed value of the given {@link PassedRuntimeParameter}s default value or an error message if it can't be parsed or the type is invalid
	 * @param passedRuntimeParameter the {@link PassedRuntimeParameter} whose value should be parsed
	 * @param ctx Configuration context
	 * @return the parsed value or error message 
	 */
	public static Serializable getDefaultValue(PassedRuntimeParameter passedRuntimeParameter, StackSetupExtensionContext ctx) {
		Configuration configuration = ctx.getConfiguration();
		// A DateParser is built on every call and only when a Timestamp value is parsed, so its
		// construction failure shows up only for that type.
		ParseFunction dateParserFunction = s -> {
			try {
				return new DateParser(configuration).parseDate(s);
			} catch (ConfigurationException e1) {
				throw new IllegalArgumentException("Unable to create date parser", e1);
			}
		};
		
		try {
			return parseDefaultValue(passedRuntimeParameter, dateParserFunction);
		} catch (ConfigurationException e) {
			// Errors come back as the message String in place of the value, so callers receive a
			// String either way.
			return e.getMessage();
		}
	}
	
	/**
	 * Returns the directly or in deep resolved possible values of the {@link PassedRuntimeParameter}
	 * @param passedRuntimeParameter the {@link PassedRuntimeParameter} whose sources should be resolved
	 * @param ctx Configuration context
	 * @return parsed list of {@code PossibleValues}
	 * @throws IllegalArgumentException if no {@link ParseFunction} for the {@link PassedRuntimeParameter} type exist or if a {@link ValueSource} can't be parsed in it's type
	 */
	public static List<Serializable> resolvePossibleValues(PassedRuntimeParameter passedRuntimeParameter, StackSetupExtensionContext ctx) {
		// A null parameter gives null, but missing possible values give an empty list.
		if (passedRuntimeParameter == null) {
			return null;
		}
		
		Configuration configuration = ctx.getConfiguration();		
		PossibleValues possibleValues = passedRuntimeParameter.getPossibleValues();
		// Without configured lists, every list reference resolves to nothing.
		List<PossibleValueList> packs = configuration.getPossibleValueLists() != null ? configuration.getPossibleValueLists() : Arrays.asList();

		List<Serializable> values = new LinkedList<>();

		if (possibleValues == null || possibleValues.getValueSources() == null) {
			return values;
		}
		
		ParseFunction dateParserFunction;
		try {
			DateParser parser = new DateParser(configuration);
			dateParserFunction = (dateString) -> parser.parseDate(dateString);
		} catch (ConfigurationException e) {
			// If the DateParser cannot be built, other types still resolve. Timestamp constants
			// then fail with an IllegalArgumentException that has no message.
			dateParserFunction = (s) -> {
				throw new IllegalArgumentException();
			};
		}
		ParseFunction parseFunction = ParseFunction.forType(passedRuntimeParameter.getType(), dateParserFunction);
		if (parseFunction == null) {
			throw new IllegalArgumentException("No parser for type \"" + passedRuntimeParameter.getType() + "\"");
		}

		PossibleValueResolver resolver = new PossibleValueResolver() {

			@Override
			public void valueProvider(String providerClassName) {
				try {
					// Provider values are added unparsed. A failing or unloadable provider is
					// logged and skipped, and the other sources still resolve.
					values.addAll(getValueProvider(providerClassName).getValues(ctx));
				} catch (PossibleValueProviderException e) {
					// Failed to provide value
					ctx.getLOGGER().error("Error on executing value provider", e);
				} catch (Exception e) {
					// Value was not a loadable possible value provider
					ctx.getLOGGER().error("Could not load provier from class name", e);
				} 
			}

			@Override
			public void valuePack(String packName) {
				// Every list with a matching name is expanded in order. Nesting recurses with no
				// visited set, so this relies on the lists being acyclic.
				for (PossibleValueList pack : packs) {
					if (!packName.equals(pack.getName())) {
						continue;
					}
					
					for (ValueSource source : pack.getSources().getValueSources()) {
						source.resolve(this);
					}
				}
			}

			@Override
			public void constantValue(String value) {
				try {
					// Constants inside referenced lists are also parsed with this parameter's
					// type, not the list's own type.
					values.add(parseFunction.apply(value));
				} catch (ParseException e) {
					// The first unparseable constant aborts the whole resolution.
					throw new IllegalArgumentException("Exception parsing value: \"" + value + "\"", e);
				}
			}
		};

		// Source order is kept, and duplicates are not removed.
		for (ValueSource source : possibleValues.getValueSources()) {
			source.resolve(resolver);
		}

		return values;
	}
	public static PossibleValueProviderIf getValueProvider(String providerClassName) throws Exception {
		// The provider must have a no-argument constructor and implement PossibleValueProviderIf,
		// or this throws.
		Class<?> providerClass = CustomerClassLoader.get().loadClass(providerClassName);
		return (PossibleValueProviderIf) providerClass.getDeclaredConstructor().newInstance();
	}
	public static PossibleValueProviderValidatorIf getValueProviderValidator(String providerClassName) throws Exception {
		// The validator class name is the provider name plus "Validator", for example "MyProvider"
		// becomes "MyProviderValidator".
		Class<?> providerClass = CustomerClassLoader.get().loadClass(providerClassName + "Validator");
		return (PossibleValueProviderValidatorIf) providerClass.getDeclaredConstructor().newInstance();
	}
}
