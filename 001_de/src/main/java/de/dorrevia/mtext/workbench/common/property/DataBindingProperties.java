package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

public class DataBindingProperties extends ResourceProperties {
    private final static String TEST_PARAMETERS_PREFIX = "TEST_PARAMETERS.";
    
    /**
     * Name of property for holding test scenarios.
     */
    public static final String PROPERTY_SCENARIOS = "SCENARIOS";
    
    /**
     * Name of property for holding the active scenario.
     */
    public static final String PROPERTY_ACTIVE_SCENARIO = "ACTIVE_SCENARIO";
    
    /**
     * Name of property for holding the selected scenario.
     */
    public static final String PROPERTY_SELECTED_SCENARIO = "SELECTED_SCENARIO";
    
    /**
     * Name of property for indicating whether the test scenario is regression test.
     */
    public static final String PROPERTY_FOR_REGRESSION_TEST = "FOR_REGRESSION_TEST";
    
    public final static String SCENARIOS_DELIM = ",";
    
    /**
     * Separates a scenario's name from its label; only the first occurrence splits.
     */
    public final static String SCENARIOS_LABEL_DELIM = "|";

    /** Name of property for holding multiple scenarios specific embedded objects */
    public static final String PROPERTY_EMBEDDED_OBJECTS = "TEST_EMBEDDED_OBJECTS";

    public final static String EMBEDDED_OBJECT_ALIAS_FILENAME_DELIM = ",";

    /** Delimiter for embedded object information entries */
    public final static String EMBEDDED_OBJECTS_DELIM = ";";

    private DataBindingProperties( IFile resourceFile ) {
        super(resourceFile);
    }

    /**
     * Return the property object related to the given resource. The returned object corresponds to the internal
     * resource properties file for the given resource.
     * 
     * @param modelFile
     *            the resource file for which properties should be returned.
     * @return the properties object for the given file object.
     */
    public static DataBindingProperties getDataBindingProperties( IFile modelFile ) {
        // A cached instance is reused only if it already is a DataBindingProperties; otherwise a
        // new one is created for the file.
        ResourceProperties properties = ResourceProperties.getCached(modelFile);
        DataBindingProperties result = properties instanceof DataBindingProperties ? (DataBindingProperties) properties
                : null;
        if (result == null) {
            result = new DataBindingProperties(modelFile);
        }
        return result;
    }

    public String getTestDataSource( String dataSourceName ) {
        // Looks up under the active scenario. An unset active scenario reads as "", which means
        // the unprefixed name.
        String propertyNameByCurrentScenario = resolvePropertyNameByCurrentScenario(dataSourceName);
        return (String) getProperty(propertyNameByCurrentScenario);
    }

    public void setTestDataSources( String testDataSourceName, String dataSource ) {
        // Stores under the name as given, with no scenario prefix. To be read back by
        // getTestDataSource, the name must already carry the active scenario's prefix, e.g. from
        // resolveDataSourcePropertyName.
        setProperty(testDataSourceName, null, dataSource);
    }

    /**
     * Gets a property value of embedded objects definition for particular test data scenario.
     * 
     * @param scenarioName
     *            a name of scenario to get embedded objects property value of
     * @param properties
     *            a collection of properties to search embedded objects property value in
     * @return string value of embedded objects property
     */
    public static String getTestEmbeddedObjectsPropertyValue( String scenarioName, IProperties properties ) {
        // Uses the given scenario name, not the active scenario.
        String propertyNameByCurrentScenario = resolveEmbeddedObjectsPropertyName(scenarioName);
        String embeddedObjectsPropertyValue = (String) properties.getProperty(propertyNameByCurrentScenario);
        return embeddedObjectsPropertyValue;
    }

    /**
     * Gets a list of embedded objects definitions obtained from the property value defined for particular test data
     * scenario.
     * 
     * @param scenarioName
     *            a name of scenario to get embedded objects property value of
     * @param properties
     *            a collection of properties to search embedded objects property value in
     * @return an ordered list of embedded objects definitions specified for particular scenario
     */
    public static List<EmbeddedObjectData> getTestEmbeddedObjects( String scenarioName, IProperties properties ) {
        String embeddedObjectsPropertyValue = getTestEmbeddedObjectsPropertyValue(scenarioName, properties);
        List<String> embeddedObjectsItems = StringUtilities.tokenizeStrings(embeddedObjectsPropertyValue,
                EMBEDDED_OBJECTS_DELIM);
        List<EmbeddedObjectData> result = new ArrayList<EmbeddedObjectData>(embeddedObjectsItems.size());
        for (String eoItem : embeddedObjectsItems) {
            // An item holds alias then filename; one with fewer tokens is skipped. For example,
            // "a,x.png;b,y.png" gives two entries.
            List<String> embeddedObjectsData = StringUtilities.tokenizeStrings(eoItem, EMBEDDED_OBJECT_ALIAS_FILENAME_DELIM);
            if (embeddedObjectsData.size() < 2) {
                continue;
            }
            EmbeddedObjectData embeddedObjectData = new EmbeddedObjectData(embeddedObjectsData.get(0),
                    embeddedObjectsData.get(1));
            result.add(embeddedObjectData);
        }
        return result;
    }

    /**
     * Gets a test parameter value.
     * 
     * @param parameterName
     *            a parameter name to get a value of
     * @param properties
     *            a collection of properties to search for parameter value in
     * @return string parameter value
     */
    public static String getTestParameter( String parameterName, IProperties properties ) {
        // This key has no scenario part. It matches resolveParameterPropertyName only when that
        // method gets an empty scenario, e.g. "TEST_PARAMETERS.p".
        String parameterPropertyName = TEST_PARAMETERS_PREFIX + parameterName;
        String paramValue = (String) properties.getProperty(parameterPropertyName);
        return paramValue;
    }

    /**
     * Sets a test parameter value in properties collection.
     * 
     * @param parameterName
     *            a name of parameter to set
     * @param value
     *            a string value of parameter to set
     * @param properties
     *            a collection of properties to set parameter value in
     */
    public static void setTestParameter( String parameterName, String value, IProperties properties ) {
        String parameterPropertyName = TEST_PARAMETERS_PREFIX + parameterName;
        properties.setProperty(parameterPropertyName, null, value);
    }

    public void clear() {
        // Removes every key, including those of all scenarios and the test parameters.
        mProperties.clear();
    }

    public List<String> getTestScenariosNames() {
        String scenariosText = (String) getProperty(PROPERTY_SCENARIOS);
        List<String> scenarios = StringUtilities.tokenizeStrings(scenariosText, DataBindingProperties.SCENARIOS_DELIM);
        return scenarios;
    }

    public List<Scenario> getTestScenarios() {
        String scenariosText = (String) getProperty(PROPERTY_SCENARIOS);
        List<String> scenariosItems = StringUtilities.tokenizeStrings(scenariosText, DataBindingProperties.SCENARIOS_DELIM);
        List<Scenario> result = new ArrayList<Scenario>(scenariosItems.size());
        for (String scenarioItem : scenariosItems) {
            String name;
            String label;
            // Splits at the first '|' only, so "a|b|c" gives name "a" and label "b|c". Without
            // '|', the label equals the name.
            int indexOf = scenarioItem.indexOf(SCENARIOS_LABEL_DELIM);
            if (indexOf >= 0) {
                name = scenarioItem.substring(0, indexOf);
                label = scenarioItem.substring(indexOf + 1);
            } else {
                name = scenarioItem;
                label = name;
            }
            result.add(new Scenario(name, label));
        }
        return result;
    }

    public void setTestScenarios( List<Scenario> scenarioList ) {
        StringBuffer sb = new StringBuffer();
        int size = scenarioList.size();
        for (int i = 0; i < size; i++) {
            Scenario scenario = scenarioList.get(i);
            if (sb.length() > 0) {
                sb.append(DataBindingProperties.SCENARIOS_DELIM);
            }

            String name = scenario.getName();
            String label = scenario.getLabel();
            // An entry whose name and label are both empty contributes no text.
            if (name == null || "".equals(name)) {
                if (StringUtilities.isEmpty(label)) {
                    continue;
                }
            }
            if (name != null) {
                // A label equal to the name is stored bare; otherwise the entry is stored as
                // "name|label", e.g. "s1|First test". Commas in a name or label would split the
                // entry when read back.
                if (name.equals(label)) {
                    sb.append(name);
                } else {
                    sb.append(name);
                    sb.append(SCENARIOS_LABEL_DELIM);
                    sb.append(label);
                }
            }
        }
        String scenarios = sb.toString();
        setProperty(PROPERTY_SCENARIOS, null, scenarios);
    }

    public String getTestActiveScenarioName() {
        // A missing value becomes "" so that resolvePropertyNameByScenario returns unprefixed
        // names.
        String result = (String) getProperty(PROPERTY_ACTIVE_SCENARIO);
        if (result == null) {
            result = "";
        }
        return result;
    }

    public String getTestSelectedScenarioName() {
        String result = (String) getProperty(PROPERTY_SELECTED_SCENARIO);
        if (result == null) {
            result = "";
        }
        return result;
    }

    public void setTestActiveScenario(String activeScenario) {
        setProperty(PROPERTY_ACTIVE_SCENARIO, null, activeScenario);
    }

    public void setTestSelectedScenario(String selectedScenario) {
        setProperty(PROPERTY_SELECTED_SCENARIO, null, selectedScenario);
    } 

    /**
     * Check if the scenario is used for regression test.
     */
    public Boolean isForRegTest() {
        // Boolean.valueOf gives true only for "true", ignoring case. A missing property reads as
        // false.
        Boolean result = Boolean.valueOf((String) getProperty(PROPERTY_FOR_REGRESSION_TEST));
        return result;
    }

    /** 
     * Set the property indicating whether the scenario is used for regression test.
     * @param isForRegTest
     *            <code>true</code>, if the scenario is used for regression test.
     */
    public void setForRegTest(Boolean isForRegTest) {
        // isForRegTest must not be null, because it is stored as its toString() text.
        setProperty(PROPERTY_FOR_REGRESSION_TEST, null, isForRegTest.toString());
    }

    /**
     * Sets the embedded objects definitions in properties collection using particular scenario context.
     * 
     * @param embeddedObjectDataList
     *            the embedded objects data to set as property value
     * @param scenarioName
     *            a name of scenario to set the embedded objects definitions in
     * @param properties
     *            a collection of properties to set embedded objects definitions in
     */
    public static void setTestEmbeddedObjects( List<EmbeddedObjectData> embeddedObjectDataList, String scenarioName, IProperties properties ) {
        String embeddedObjectsPropertyValue = createEmbeddedObjectsPropertyValue(embeddedObjectDataList);
        String propertyNameByScenario = resolvePropertyNameByScenario(PROPERTY_EMBEDDED_OBJECTS, scenarioName);
        properties.setProperty(propertyNameByScenario, null, embeddedObjectsPropertyValue);
    }

    private static String createEmbeddedObjectsPropertyValue( List<EmbeddedObjectData> embeddedObjectDataList ) {
        StringBuffer sb = new StringBuffer();
        for (EmbeddedObjectData embeddedObjectData : embeddedObjectDataList) {
            if (sb.length() > 0) {
                sb.append(EMBEDDED_OBJECTS_DELIM);
            }
            String alias = embeddedObjectData.getAlias();
            String filename = embeddedObjectData.getEmbeddedObjectFileName();
            // An alias or filename containing ',' or ';' will not parse back to the same entries.
            // A null alias or filename is written as the text "null".
            sb.append(alias);
            sb.append(EMBEDDED_OBJECT_ALIAS_FILENAME_DELIM);
            sb.append(filename);
        }
        String embeddedObjectsPropertyValue = sb.toString();
        return embeddedObjectsPropertyValue;
    }

    private String resolvePropertyNameByCurrentScenario( String propertyName ) {
        String activeScenarioName = getTestActiveScenarioName();
        return resolvePropertyNameByScenario(propertyName, activeScenarioName);
    }

    /**
     * Return the property name of the related scenario.
     * 
     * @param propertyName
     *            the actual property name.
     * @param scenario
     *            the scenario name.
     * @return the scenario-dependent property name.
     */
    public static String resolvePropertyNameByScenario( String propertyName, String scenario ) {
        // An empty scenario leaves the name unchanged. Otherwise the scenario is the prefix, e.g.
        // "s1" and "SRC" give "s1.SRC".
        if (StringUtilities.isEmpty(scenario)) {
            return propertyName;
        }
        return scenario + "." + propertyName;
    }

    /**
     * Return the scenario related data source property name.
     * 
     * @param dataSourceName
     *            the name of the data source.
     * @param scenario
     *            the scenario name.
     * @return the scenario-dependent data source property name.
     */
    public static String resolveDataSourcePropertyName( String dataSourceName, String scenario ) {
        String propertyNameByCurrentScenario = resolvePropertyNameByScenario(dataSourceName, scenario);
        return propertyNameByCurrentScenario;
    }

    /**
     * Return the scenario related parameter property name.
     * 
     * @param parameterName
     *            the name of the parameter.
     * @param scenario
     *            the scenario name.
     * @return the scenario-dependent parameter property name.
     */
    public static String resolveParameterPropertyName( String parameterName, String scenario ) {
        String propertyNameByCurrentScenario = resolvePropertyNameByScenario(parameterName, scenario);
        // The prefix goes before the scenario. For example, parameter "p" in scenario "s1" becomes
        // "TEST_PARAMETERS.s1.p".
        String dataSourcePropertyName = TEST_PARAMETERS_PREFIX + propertyNameByCurrentScenario;
        return dataSourcePropertyName;
    }

    /**
     * Return the scenario related embedded objects property name.
     * 
     * @param scenario
     *            the scenario name.
     * @return the scenario-dependent embedded objects property name.
     */
    public static String resolveEmbeddedObjectsPropertyName( String scenario ) {
        // For example, scenario "s1" gives "s1.TEST_EMBEDDED_OBJECTS".
        String propertyNameByCurrentScenario = resolvePropertyNameByScenario(PROPERTY_EMBEDDED_OBJECTS, scenario);
        return propertyNameByCurrentScenario;
    }

}
