/*
 * Checks a WeightCalc configuration and adds each problem it finds to the caller's collection
 * instead of throwing. validate does nothing for a null WeightCalc; otherwise it checks the
 * boundary lists first and then the parameter controls, so findings are added in that order. In
 * each boundary list, a tariff class that repeats an earlier one gives an ERROR, and matching
 * lower and upper bounds give a WARNING. Each parameter control gets one ERROR for each required
 * attribute that is missing. The NodeResolver turns each model object into the node attached to
 * its finding, and the shared logger only traces progress.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.mdo.configuration.ConfigurationException;
import de.dorrevia.moms.mdo.configuration.model.Boundaries;
import de.dorrevia.moms.mdo.configuration.model.BoundaryDPAG;
import de.dorrevia.moms.mdo.configuration.model.BoundaryPIN;
import de.dorrevia.moms.mdo.configuration.model.ParameterControl;
import de.dorrevia.moms.mdo.configuration.model.WeightCalc;
import de.dorrevia.moms.mdo.configuration.validator.InvalidConfigurationInfo.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WeightCalcValidator
{
    private final Log logger;
    
    /**
     * Provider label put into the boundary messages and debug lines, so a finding tells which
     * boundary list it came from.
     */
    private final String PROVIDER_PIN = "PIN Mail AG";
    
    private final String PROVIDER_DPAG = "Deutsche Post AG";
    
    /**
     * A null logger is replaced by the named configuration logger, and any failure to get it is
     * rethrown as ConfigurationException, so callers handle just one checked type.
     */
    public WeightCalcValidator(Log logger) throws ConfigurationException
    {
        try
        {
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
    }
    
    /**
     * True only when both bounds are present and equal ignoring case, e.g. "500" and "500" gives
     * true, while a null lower bound gives false, so missing bounds never cause the equal-bounds
     * warning.
     */
    private boolean checkBounds4Equality(String lb, String ub)
    {
        if (lb != null && ub != null)
        {
            return lb.equalsIgnoreCase(ub);
        }
        return false;
    }
    
    private void checkBoundariesForDPAG(Collection<InvalidConfigurationInfo> result, NodeResolver nodeResolver,
            WeightCalc weightCalc, List<BoundaryDPAG> boundaries)
    {
        if (boundaries == null)
        {
            return;
        }
        
        logger.debug("\t\t" + PROVIDER_DPAG);
        // Tariff classes already seen in this list, kept per provider, so the same class under the
        // other provider is not a duplicate.
        List<String> tariffClasses = new ArrayList<String>();
        for (BoundaryDPAG boundary : boundaries)
        {
            String tariffClass = boundary.getTariffClass();
            // Only repeats are flagged and not the first one: for classes A, B, A only the third
            // boundary gets the ERROR. ArrayList.contains also matches null, so a second boundary
            // with no tariff class counts as a duplicate.
            if (tariffClasses.contains(tariffClass))
            {
                result.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
                        "WeightCalcValidator.boundaryNotUnique", tariffClass, PROVIDER_DPAG), //$NON-NLS-1$
                        nodeResolver.resolveNode(boundary)));
            }
            else
            {
                tariffClasses.add(tariffClass);
            }
            
            // Equal bounds are only a WARNING, and it points at the lowerBound attribute of the
            // boundary's node.
            if (checkBounds4Equality(boundary.getLowerBound(), boundary.getUpperBound()))
            {
                result.add(new InvalidConfigurationInfo(Severity.WARNING, Messages.getString(
                        "WeightCalcValidator.equalBounds", tariffClass, PROVIDER_DPAG), //$NON-NLS-1$
                        nodeResolver.resolveNode(boundary), "lowerBound", true));
            }
        }
    }
    
    /**
     * Same per-list checks as for the other provider, with its own list of seen tariff classes.
     */
    private void checkBoundariesForPIN(Collection<InvalidConfigurationInfo> result, NodeResolver nodeResolver,
            WeightCalc weightCalc, List<BoundaryPIN> boundaries)
    {
        if (boundaries == null)
        {
            return;
        }
        
        logger.debug("\t\t" + PROVIDER_PIN);
        List<String> tariffClasses = new ArrayList<String>();
        for (BoundaryPIN boundary : boundaries)
        {
            String tariffClass = boundary.getTariffClass();
            if (tariffClasses.contains(tariffClass))
            {
                result.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
                        "WeightCalcValidator.boundaryNotUnique", tariffClass, PROVIDER_PIN), //$NON-NLS-1$
                        nodeResolver.resolveNode(boundary)));
            }
            else
            {
                tariffClasses.add(tariffClass);
            }
            
            if (checkBounds4Equality(boundary.getLowerBound(), boundary.getUpperBound()))
            {
                result.add(new InvalidConfigurationInfo(Severity.WARNING, Messages.getString(
                        "WeightCalcValidator.equalBounds", boundary.getTariffClass(), PROVIDER_PIN), //$NON-NLS-1$
                        nodeResolver.resolveNode(boundary), "lowerBound", true));
            }
        }
    }
    
    private void checkParameterControl(Collection<InvalidConfigurationInfo> result, NodeResolver nodeResolver,
            ParameterControl parameterControl)
    {
        // String concatenation prints "null" for missing values, so this trace line works even for
        // the incomplete controls reported below.
        logger.debug("\t\t" + parameterControl.getParamName() + "|"
                + parameterControl.getTriggeringTariff());
        
        // The two attribute checks are independent, so a control missing both gets two ERRORs,
        // each pointing at its own attribute.
        if (parameterControl.getParamName() == null)
        {
            result.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
                    "ConfigurationValidator.requiredAttribute", "paramName"), //$NON-NLS-1$ //$NON-NLS-2$
                    nodeResolver.resolveNode(parameterControl, "paramName"), "paramName", true)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        if (parameterControl.getTriggeringTariff() == null)
        {
            result.add(new InvalidConfigurationInfo(Severity.ERROR, Messages.getString(
                    "ConfigurationValidator.requiredAttribute", "triggeringTariff"), //$NON-NLS-1$ //$NON-NLS-2$
                    nodeResolver.resolveNode(parameterControl, "triggeringTariff"), //$NON-NLS-1$
                    "triggeringTariff", true)); //$NON-NLS-1$
            
        }
    }
    
    /**
     * A null Boundaries element skips both lists; if only one list is null, the other is still
     * checked.
     */
    protected void checkBoundaries(Collection<InvalidConfigurationInfo> result, NodeResolver nodeResolver,
            WeightCalc weightCalc, Boundaries boundaries)
    {
        if (boundaries == null)
        {
            return;
        }
        
        logger.debug("\tValidate boundaries");
        checkBoundariesForDPAG(result, nodeResolver, weightCalc, boundaries.getBoundaryDPAG());
        checkBoundariesForPIN(result, nodeResolver, weightCalc, boundaries.getBoundaryPIN());
    }
    
    protected void checkParameterControls(Collection<InvalidConfigurationInfo> result, NodeResolver nodeResolver,
            WeightCalc weightCalc, List<ParameterControl> parameterControls)
    {
        if (parameterControls == null)
        {
            return;
        }
        
        logger.debug("\tValidate parameter controls");
        for (ParameterControl parameterControl : parameterControls)
        {
            checkParameterControl(result, nodeResolver, parameterControl);
        }
    }
    
    /**
     * Findings add to whatever result already holds, so one collection can gather the results of
     * several validators.
     */
    public void validate(Collection<InvalidConfigurationInfo> result, NodeResolver nodeResolver,
            WeightCalc weightCalc) throws ConfigurationException
    {
        if (weightCalc == null)
        {
            return;
        }
        
        logger.info("Validate WeightCalc configuration");
        
        checkBoundaries(result, nodeResolver, weightCalc, weightCalc.getBoundaries());
        checkParameterControls(result, nodeResolver, weightCalc, weightCalc.getParameterControls());
    }
    
}
