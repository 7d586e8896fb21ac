/*
 * Checks the convert-rules section of the main configuration. Each rule must have a valid print
 * document type, a data source, a resolvable data binding and at least one destination, and no two
 * rules may collide. validate first adds default destinations to the rules, then checks each rule
 * against a copy of the full rule list. Because every pair of rules is visited in both directions,
 * a map keyed by the localized problem message holds back repeated reports. Problems are appended
 * to the caller's collection, and a missing section is reported as a warning.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.Configuration;
import de.dorrevia.moms.mdo.configuration.model.convertrules.ConvertRule;
import de.dorrevia.moms.mdo.configuration.model.convertrules.ConvertRuleConfiguration;
import de.dorrevia.moms.mdo.configuration.model.convertrules.Destination;
import de.dorrevia.moms.mdo.configuration.model.convertrules.PrintDocType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.apache.commons.lang3.StringUtils;

public class ConvertRulesConfigurationValidator
{

    private final Log logger;

    private URIResolver uriResolver;
    
    /**
     * Maps a problem's localized message to the rule that first raised it; it is assigned only in
     * validate, so the uniqueness checks depend on validate having run first.
     */
    private Map<String, ConvertRule> invalidConfigurationInfosMap;

    public ConvertRulesConfigurationValidator(Log logger, URIResolver uriResolver) throws ConfigurationException
    {
        try
        {
            // A null logger falls back to the shared configuration category, and a failure to
            // create it is wrapped as ConfigurationException.
            if (logger == null)
            {
                this.logger = LogFactory.getLog("MDO.SERVER.CONFIGURATION");
            }
            else
            {
                this.logger = logger;
            }
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Couldn't create logger: " + e.getMessage(), e);
        }
        this.uriResolver = uriResolver;
    }

    /**
     * Builds a label for the debug log: a rule with no print document type and data source "X"
     * gives "UNKNOWN|X", and the separator is left out when there is no data source.
     */
    private String toString(ConvertRule convertRule)
    {
        StringBuilder s = new StringBuilder();
        String printDocType = convertRule.getUsedForPrintDoc();
        s.append(printDocType != null ? printDocType : "UNKNOWN");
        String dataSource = convertRule.getDataSource();
        if (dataSource != null)
        {
            s.append("|").append(dataSource);
        }
        return s.toString();
    }

    /**
     * Returns false only when a resolver is set and resolves the URL to null; without a resolver
     * every binding passes, and exceptions from the resolver reach checkConvertRule, which reports
     * them.
     */
    private boolean checkDataBinding(String urlString) throws TransformerException
    {
        if (uriResolver != null)
        {
            Source source = uriResolver.resolve(urlString, null);
            if (source == null)
            {
                return false;
            }
        }
        return true;
    }

    private void checkConvertRuleUniqueness(Collection<InvalidConfigurationInfo> configurationProblems,
            NodeResolver resolver,
            List<ConvertRule> convertRules,
            ConvertRule convertRule)
    {
        String printDoc = convertRule.getUsedForPrintDoc();
        String binding = convertRule.getDataBinding();
        String dataSource = convertRule.getDataSource();
        // Uniqueness is checked only when all three values are set; checkConvertRule has already
        // returned for a null print type or data source, but the binding can still be null here.
        if (printDoc == null || binding == null || dataSource == null)
        {
            return;
        }

        for (ConvertRule c : convertRules)
        {
            // The rule itself is skipped by XML node identity, so two different rules with equal
            // content are still compared.
            if (resolver.isSameNode(convertRule, c))
            {
                continue;
            }
            checkConvertRuleValueUniqueness(configurationProblems, resolver, convertRule, c);
            checkConvertRuleNameUniqueness(configurationProblems, resolver, convertRule, c);
        }
    }

    private void checkConvertRuleValueUniqueness(Collection<InvalidConfigurationInfo> configurationProblems,
            NodeResolver resolver, ConvertRule rule, ConvertRule c)
    {
        String printDoc = rule.getUsedForPrintDoc();
        String binding = rule.getDataBinding();
        String dataSource = rule.getDataSource();
        // Equal print type, data source and binding count as a duplicate value and give a warning
        // located at the rule being checked.
        if (printDoc.equals(c.getUsedForPrintDoc())
                && dataSource.equals(c.getDataSource())
                && binding.equals(c.getDataBinding()))
        {
            InvalidConfigurationInfo invalidConfigurationInfo = new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString("ConvertRulesConfigurationValidator.convertRuleNotUnique", printDoc, dataSource, binding), resolver.resolveNode(rule));
            if (duplicateInvalidConfigurationInfoFilter(invalidConfigurationInfo, rule, c))
            {
                configurationProblems.add(invalidConfigurationInfo);
            }
        }
    }
    
    private void checkConvertRuleNameUniqueness(Collection<InvalidConfigurationInfo> configurationProblems, NodeResolver resolver, ConvertRule convertRule, ConvertRule c)
    {
        String dataSource = convertRule.getDataSource();
        String postFix = convertRule.getFileNamePostFix();
        // The comparison is null-safe, so two rules without a postfix and with the same data
        // source also match; then every pair of destinations with the same type gives an error,
        // one for each matching type pair.
        if (StringUtils.equals(dataSource, c.getDataSource()) && StringUtils.equals(postFix, c.getFileNamePostFix()))
        {
            for (Destination source : convertRule.getDestination())
            {
                for (Destination destination : c.getDestination())
                {
                    if (source.getType().equals(destination.getType()))
                    {
                        InvalidConfigurationInfo invalidConfigurationInfo = new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ConvertRulesConfigurationValidator.convertRuleNameNotUnique", dataSource, postFix, source.getType()), resolver.resolveNode(convertRule), "type", true);
                        if (duplicateInvalidConfigurationInfoFilter(invalidConfigurationInfo, convertRule, c))
                        {
                            configurationProblems.add(invalidConfigurationInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true for the first occurrence of a message and records the rule with it; later the
     * same message passes only if the pair's other rule equals the recorded rule. For colliding
     * rules A and B, (A,B) records A and is reported, and (B,A) passes because its other rule is
     * A, which gives one report at each rule.
     */
    private boolean duplicateInvalidConfigurationInfoFilter(InvalidConfigurationInfo invalidConfigurationInfo, ConvertRule convertRule, ConvertRule c)
    {
        String key = invalidConfigurationInfo.getLocalizedMessage();
        if (this.invalidConfigurationInfosMap.containsKey(key))
        {
            ConvertRule otherConvertRule = this.invalidConfigurationInfosMap.get(key);
            return otherConvertRule.equals(c);
        }
        else
        {
            this.invalidConfigurationInfosMap.put(key, convertRule);
            return true;
        }
    }

    /**
     * Checks run in a fixed order: a missing print type, a missing data source or an empty
     * destination list stops further checks, while an unknown print type or a binding problem is
     * recorded and checking goes on, with uniqueness last.
     */
    protected void checkConvertRule(Collection<InvalidConfigurationInfo> configurationProblems,
            NodeResolver resolver,
            ConvertRule convertRule,
            List<ConvertRule> convertRules)
    {
        logger.debug("\tValidate convert rule " + toString(convertRule));

        String usedForPrintDoc = convertRule.getUsedForPrintDoc();
        if (usedForPrintDoc == null)
        {
            configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ConvertRulesConfigurationValidator.missingPrintDoc"), resolver.resolveNode(convertRule), "usedForPrintDoc", true));
            return;
        }
        else
        {
            try
            {
                // Called only for its exception: any exception from fromValue marks the value as
                // an unknown print document type.
                PrintDocType.fromValue(usedForPrintDoc);
            }
            catch (Exception e)
            {
                configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ConvertRulesConfigurationValidator.invalidPrintDocType", usedForPrintDoc), resolver.resolveNode(convertRule), "usedForPrintDoc", true));
            }
        }

        if (convertRule.getDataSource() == null)
        {
            configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ConvertRulesConfigurationValidator.missingDataSource"), resolver.resolveNode(convertRule), "dataSource", true));
            return;
        }

        String binding = convertRule.getDataBinding();
        try
        {
            if (!checkDataBinding(binding))
            {
                String message = Messages.getString("ConvertRulesConfigurationValidator.errorLoadingDataBinding", Messages.getString("URIResolver.resourceNotFound", binding));
                configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, message, resolver.resolveNode(convertRule, "dataBinding"), "dataBinding", true));
            }
        }
        catch (Exception e)
        {
            String exceptionMessage = e.getMessage();
            // An exception without a message is reported by its class's simple name, so the report
            // never shows a null text.
            if (exceptionMessage == null)
            {
                exceptionMessage = e.getClass().getSimpleName();
            }
            String message = Messages.getString("ConvertRulesConfigurationValidator.errorLoadingDataBinding", exceptionMessage);
            configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, message, resolver.resolveNode(convertRule), "dataBinding", true));
        }

        // Defaults have already been added, so an empty list here means no default destination
        // type is configured.
        if ((convertRule.getDestination().size() == 0))
        {
            configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.ERROR, Messages.getString("ConvertRulesConfigurationValidator.missingDestination"), resolver.resolveNode(convertRule), "Destination", true));
            return;
        }

        checkConvertRuleUniqueness(configurationProblems, resolver, convertRules, convertRule);
    }

    /**
     * Returns null for a null type; the only caller passes a non-null type.
     */
    private Destination getDefaultDestination(String type)
    {
        Destination defaultDestination = null;
        if (type != null)
        {
            defaultDestination = new Destination();
            defaultDestination.setType(type);
        }
        return defaultDestination;
    }

    private List<ConvertRule> getConvertRulesWithDefaults(ConvertRuleConfiguration conf)
    {

        List<ConvertRule> result = conf.getConvertRule();
        // An empty rule list is returned unchanged.
        if (result.size() > 0)
        {
            String defaultDestinationType = conf.getDefaultDestinationType();
            if (defaultDestinationType != null)
            {
                Destination defaultDestination = getDefaultDestination(defaultDestinationType);
                // A null alwaysUseDefaultDestination is treated as false, so by default only rules
                // without any destination get the default one.
                if (conf.isAlwaysUseDefaultDestination() != null ? conf.isAlwaysUseDefaultDestination()
                        .booleanValue() : false)
                {
                    // add the default destination to every rule that does not have it yet
                    result.stream().forEach(r -> {
                        if (!r.getDestination().stream()
                                .filter(d -> d.getType().equals(defaultDestination.getType())).findFirst()
                                .isPresent())
                        {
                            // The same Destination instance is added to every rule that receives
                            // it, so a change to it applies to all of those rules.
                            r.getDestination().add(defaultDestination);
                        }
                    });
                }
                else
                {
                    // complete all rules that currently have no destinations
                    result.stream().forEach(r -> {
                        if (r.getDestination().size() == 0)
                        {
                            r.getDestination().add(defaultDestination);
                        }
                    });
                }
            }
        }
        return result;
    }

    public void validate(Collection<InvalidConfigurationInfo> configurationProblems,
            NodeResolver resolver,
            Configuration configuration)
    {
        ConvertRuleConfiguration convertRulesConfiguration = configuration.getConvertRuleConfiguration();
        if (convertRulesConfiguration == null)
        {
            // A missing section is only a warning, and no rules are checked.
            configurationProblems.add(new InvalidConfigurationInfo(InvalidConfigurationInfo.Severity.WARNING, Messages.getString("ConvertRulesConfigurationValidator.missingConfiguration"), resolver.resolveNode(configuration)));
            return;
        }
        logger.info("Validate convert rules configuration");
        List<ConvertRule> convertRules = getConvertRulesWithDefaults(convertRulesConfiguration);
        // Each rule is checked against this copy of the full list, so it is compared with rules
        // both before and after it.
        List<ConvertRule> uniqueConvertRules = new ArrayList<ConvertRule>();
        uniqueConvertRules.addAll(convertRules);
        // A new map for each run stops messages from an earlier run from holding back reports in
        // this one.
        this.invalidConfigurationInfosMap = new TreeMap<>();
        for (ConvertRule convertRule : convertRules)
        {
            checkConvertRule(configurationProblems, resolver, convertRule, uniqueConvertRules);
        }
    }

}
