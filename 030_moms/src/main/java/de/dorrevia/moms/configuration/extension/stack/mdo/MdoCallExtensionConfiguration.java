/*
 * Holds the settings for one event call on the stack as a serializable bean: the event number,
 * flags for taking the select, sort parameters and groups from the stack, a group parameter, a
 * select, sort parameters and a map of application parameters. The add methods build the sort list
 * and the parameter map one entry at a time. The setters replace whole values. The getters return
 * the held list and map themselves, so changes made through them show up here. Application
 * parameters are keyed by their lower-cased name, so the duplicate check ignores case.
 */
package de.dorrevia.moms.configuration.extension.stack.mdo;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.model.select.Select;
import de.dorrevia.moms.configuration.model.stack.SortParameter;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MdoCallExtensionConfiguration implements Serializable {
	
	/**
	 * Serialization version; changing it makes instances serialized under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 630L;
	
	/**
	 * Single event number; getEventsToCall wraps it in a one-element array.
	 */
	private int eventToCall = 0;
	/**
	 * The boxed flags default to false, except changeGroupIfPreviousSortParametersChange, which
	 * defaults to true; the setters accept null, and the getters then return null.
	 */
	private Boolean assumeSelectFromStack = false;
	private Boolean assumeSortParametersFromStack = false;
	private Boolean assumeGroupsFromStack = false;
	private Boolean preventEmptyJobs = false;
	private Boolean changeGroupIfPreviousSortParametersChange = true;
	private String groupParameter = null;
	private Select select = null;
	/**
	 * Created lazily by addSortParameter; stays null until a sort parameter is added or a list is
	 * set.
	 */
	private List<SortParameter> sortParameters = null;
	/**
	 * Keys are lower-cased parameter names, while each ApplicationParameter keeps the name as
	 * given; e.g. adding "OrderNo" stores it under key "orderno".
	 */
	private HashMap<String, ApplicationParameter> applicationParameters = new HashMap<String, ApplicationParameter>();
	
	/**
	 * Plain boolean, so unlike the boxed flags above it can never be null.
	 */
	private boolean isDeleteJob = false;
	
	public MdoCallExtensionConfiguration()
	{
	}
	
	/**
	 * Adds a new application parameter that gets set to the same value for all stack items of a job.<br />
	 * If the parameter already exists a ConfigurationException gets thrown
	 * @param parameterName
	 * @param parameterValue
	 * @throws ConfigurationException
	 */
	public void addConstantApplicationParameter(String parameterName, String parameterValue) throws ConfigurationException {
	
		// The duplicate check ignores case: once "OrderNo" is added, adding "ORDERNO" throws and
		// leaves the map unchanged. A null name fails with a NullPointerException from
		// toLowerCase.
		if(applicationParameters.containsKey(parameterName.toLowerCase())) {
			throw new ConfigurationException(MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.parameterAlreadyExists"), parameterName)); //$NON-NLS-1$
		}
		
		applicationParameters.put(parameterName.toLowerCase(), new ApplicationParameter(parameterName, parameterValue));
	}
	
	/**
	 * Adds a new application parameter that gets set to different values for any stack item of a job.<br />
	 * If the parameter already exists a ConfigurationException gets thrown
	 * @param parameterName
	 * @param propertyName
	 * @param propertyNamespace
	 * @throws ConfigurationException
	 */
	public void addDynamicApplicationParameter(String parameterName, String propertyName, ApplicationParameter.PARAM_TYPE propertyNamespace, Class<?> classType) throws ConfigurationException {
	
		// Constant and dynamic parameters share one key space, so neither kind can reuse a name
		// already taken by the other.
		if(applicationParameters.containsKey(parameterName.toLowerCase())) {
			throw new ConfigurationException(MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.parameterAlreadyExists"), parameterName)); //$NON-NLS-1$
		}
		
		applicationParameters.put(parameterName.toLowerCase(), new ApplicationParameter(parameterName, propertyName, propertyNamespace, (Class) classType));
	}
	
	/**
	 * Adds a new application parameter that gets set to different values for any stack item of a job.<br />
	 * If the parameter already exists a ConfigurationException gets thrown
	 * @param parameterName
	 * @param propertyName
	 * @param propertyNamespace
	 * @throws ConfigurationException
	 */
	public void addDynamicApplicationParameter(String parameterName, String propertyName, String extraPropertyName, ApplicationParameter.PARAM_TYPE propertyNamespace, ApplicationParameter.PARAM_TYPE extraPropertyNamespace, Class<?> classType) throws ConfigurationException {
	
		// Variant with an extra property and namespace; it uses the same lower-cased key and the
		// same duplicate check as the other two add methods.
		if(applicationParameters.containsKey(parameterName.toLowerCase())) {
			throw new ConfigurationException(MessageFormat.format(MdoValidatorMessages.getString("MdoCallExtensionValidator.parameterAlreadyExists"), parameterName)); //$NON-NLS-1$
		}
		
		applicationParameters.put(parameterName.toLowerCase(), new ApplicationParameter(parameterName, propertyName, extraPropertyName, propertyNamespace, extraPropertyNamespace, (Class) classType));
	}
	
	public void addSortParameter(String parameterName, String sortOrder) {
	
		// The list stays null until the first add; if a list was given through setSortParameters,
		// new entries are appended to that list.
		if(sortParameters == null)
			sortParameters = new ArrayList<SortParameter>();
		
		SortParameter sortParameter = new SortParameter();
		sortParameter.setName(parameterName);
		sortParameter.setOrder(sortOrder);
		// Keeps call order, so the first parameter added comes first in the list; repeated names
		// are not checked.
		sortParameters.add(sortParameter);
	}
	
	/**
	 * Builds a new array on each call; e.g. eventToCall 4 gives {4}, and the default gives {0}.
	 */
	public int[] getEventsToCall() {
		return new int[] { eventToCall };
	}
	
	public int getEventToCall() {
		return eventToCall;
	}

	public Boolean getAssumeSelectFromStack() {
		return assumeSelectFromStack;
	}

	public Boolean getAssumeSortParametersFromStack() {
		return assumeSortParametersFromStack;
	}

	public Boolean getAssumeGroupsFromStack() {
		return assumeGroupsFromStack;
	}
	
	public Boolean getPreventEmptyJobs() {
        return preventEmptyJobs;
    }
	
	public Boolean getChangeGroupIfPreviousSortParametersChange() {
		return changeGroupIfPreviousSortParametersChange;
	}
	
	public String getGroupParameter() {
		return groupParameter;
	}

	public Select getSelect() {
		return select;
	}

	/**
	 * Returns null when no sort parameter was ever added or set.
	 */
	public List<SortParameter> getSortParameters() {
		return sortParameters;
	}

	/**
	 * Returns the live map, so entries put through it skip the lower-casing and duplicate check of
	 * the add methods.
	 */
	public HashMap<String, ApplicationParameter> getApplicationParameters() {
		return applicationParameters;
	}

	public boolean isDeleteJob() {
		return isDeleteJob;
	}

	public void setEventToCall(int eventToCall) {
		this.eventToCall = eventToCall;
	}

	public void setAssumeSelectFromStack(Boolean assumeSelectFromStack) {
		this.assumeSelectFromStack = assumeSelectFromStack;
	}

	public void setAssumeSortParametersFromStack(Boolean assumeSortParametersFromStack) {
		this.assumeSortParametersFromStack = assumeSortParametersFromStack;
	}

	public void setAssumeGroupsFromStack(Boolean assumeGroupsFromStack) {
		this.assumeGroupsFromStack = assumeGroupsFromStack;
	}
	
	public void setPreventEmptyJobs(Boolean preventEmptyJobs) {
        this.preventEmptyJobs = preventEmptyJobs;
    }
	
	public void setChangeGroupIfPreviousSortParametersChange(Boolean changeGroupIfPreviousSortParametersChange) {
		this.changeGroupIfPreviousSortParametersChange = changeGroupIfPreviousSortParametersChange;
	}
	
	public void setGroupParameter(String groupParameter) {
		this.groupParameter = groupParameter;
	}

	public void setSelect(Select select) {
		this.select = select;
	}

	public void setSortParameters(List<SortParameter> sortParameters) {
		this.sortParameters = sortParameters;
	}

	/**
	 * Replaces the whole map and uses its keys as they are, so the add methods match an existing
	 * entry only if its key is already lower-case.
	 */
	public void setApplicationParameters(
			HashMap<String, ApplicationParameter> applicationParameters) {
		this.applicationParameters = applicationParameters;
	}

	public void setDeleteJob(boolean isDeleteJob) {
		this.isDeleteJob = isDeleteJob;
	}
}
