package de.dorrevia.moms.configuration.validator.stack.print;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;

import java.util.List;

import javax.xml.transform.URIResolver;

import org.exolab.castor.xml.Unmarshaller;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract base for print stack extension validators. It supplies a shared helper that turns a DOM
 * element into a configuration model object, and default answers for the validator interface:
 * either null or doing nothing.
 */
public abstract class BasicPrintExtensionValidator implements StackExtensionConfigurationValidator
{
	private static final long serialVersionUID = 1L;

	/**
	 * One instance is shared by every instance and subclass. It is created on first use and reused
	 * afterwards.
	 */
	private static Unmarshaller unmarshaller = null;

	/**
	 * Gets a MOMS configuration model object for the given DOM Element.
	 * 
	 * @param <T>
	 *            the generic type of the object to get.
	 * @param _requestedObject
	 *            the object class to get.
	 * @param _element
	 *            the parent DOM element to get the requested object contained
	 *            by this element.
	 * @param _tagNameOfElement
	 *            the tag name of the DOM element containing the requested
	 *            object
	 * @return the MOMS configuration model object.
	 * @throws ConfigurationException
	 *             this is thrown if it is not possible to get the MOMS
	 *             configuration model object for the given DOM Element.
	 */
	@SuppressWarnings("unchecked")
	public final <T> T getObjectFromDomElement(final T _requestedObject, Element _element, final String _tagNameOfElement)
			throws ConfigurationException
	{

		T _localObjectFromDomElement = null;
		// This constant is false, so the console branches never run. Callers get every failure
		// only through the ConfigurationException message.
		final boolean logToConsole = false;

		// getElementsByTagName searches all descendants, not only direct children. An element with
		// this tag nested deeper also counts towards the total.
		NodeList nodeList = _element.getElementsByTagName(_tagNameOfElement);

		int lengthOfNodeList = nodeList.getLength();

		// Exactly one matching element is required. Zero matches and several matches each throw
		// with their own message.
		if (lengthOfNodeList != 1)
		{
			if (lengthOfNodeList == 0)
			{
				String logMsg = "Element [" + _element.toString() + "] does contain zero child element " + _tagNameOfElement + ".";
				if (logToConsole)
				{
					System.err.println(logMsg);
				}
				throw new ConfigurationException(logMsg);
			}
			else
			{
				String logMsg = "Element [" + _element.toString() + "] does contain too much ('" + lengthOfNodeList
						+ "') child elements, but it should contain only one child-element.";
				if (logToConsole)
				{
					System.err.println(logMsg);
				}
				throw new ConfigurationException(logMsg);
			}
		}

		// The unmarshaller receives the matched element, not the parent passed in.
		_element = (Element) nodeList.item(0);

		// The exception thrown for a null result inside this block is caught below. It is rethrown
		// wrapped, with the "Error getting" prefix and the original as its cause.
		try
		{

			Unmarshaller unmarshaller = getUnmarshaller(_element, logToConsole);

			// _requestedObject only fixes T; its value is never read. Because of erasure this cast
			// checks nothing, so a type mismatch surfaces as a ClassCastException at the caller's
			// assignment.
			_localObjectFromDomElement = (T) unmarshaller.unmarshal(_element);

			if (_localObjectFromDomElement == null)
			{
				String logMsg = "No" + _tagNameOfElement + " present in DOM Element [" + _element.toString() + "].";
				if (logToConsole)
				{
					System.err.println(logMsg);
				}
				throw new ConfigurationException(logMsg);
			}

			return _localObjectFromDomElement;

		}
		catch (Exception e)
		{

			String logMsg = "Error getting " + _tagNameOfElement + " from DOM element [" + _element.toString() + "]. Error: "
					+ e.toString();
			if (logToConsole)
			{
				System.err.println(logMsg);
			}
			throw new ConfigurationException(logMsg, e);
			
		}

	}

	/**
	 * Lazily creates the shared unmarshaller. If creation fails, nothing is stored and the next
	 * call tries again.
	 */
	private Unmarshaller getUnmarshaller(Element _element, final boolean _logToConsole) throws ConfigurationException
	{
		String logMsg = null;
		if (unmarshaller == null)
		{
			try
			{
				Unmarshaller localUnmarshaller = CastorMappingFactory.getConfigurationUnmarshaller();

				// Elements and attributes that are unknown to the mapping are skipped instead of
				// failing the unmarshal.
				localUnmarshaller.setIgnoreExtraElements(true);
				localUnmarshaller.setIgnoreExtraAttributes(true);

				// The field is published only after both ignore settings are applied, so a
				// non-null shared unmarshaller is always configured this way.
				unmarshaller = localUnmarshaller;
			}
			catch (Exception e)
			{
				logMsg = "Error it was not possible to create a Unmarshaller. Error: " + e.toString();
				if (_logToConsole)
				{
					System.err.println(logMsg);
				}
				throw new ConfigurationException(logMsg, e);
			}
		}

		return unmarshaller;
	}

	/**
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setName(String)
	 */
	@Override
	public final void setName(String _name) {
		// yes, do nothing here
	}

	/**
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setGroupName(String)
	 */
	@Override
	public void setGroupName(String _groupName) {
		// yes, do nothing here
	}
	
	/**
	 * This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getGroupChangeCausingSortParameterNames()
	 */
	@Override
	public List<String> getGroupChangeCausingSortParameterNames() {
		// Callers receive null rather than an empty list. The other list getters below do the
		// same.
		return null;
	}
	
	/**
	 * This implementation returns <code>null</code>.
	 *  
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getKeyNamesOfRequestedUserData(int)
	 */
	@Override
	public List<String> getKeyNamesOfRequestedUserData(final int _eventType) {
		return null;
	}
	
	/**
	 * This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getKeyNamesOfStoredUserData(int)
	 */
	@Override
	public List<String> getKeyNamesOfStoredUserData(final int _eventType) {	
		return null;
	}
	
	/**
	 * This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getResourceNamesOfPersistentStoredResources(int)
	 */
	@Override
	public List<String> getResourceNamesOfPersistentStoredResources(final int _eventType) {
		return null;
	}
	
	/**
	 * This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getParametersNamesOfStoredParameters(int)
	 */
	@Override
	public List<String> getParametersNamesOfStoredParameters(final int _eventType) {
		return null;
	}
	
	/**
	 * This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getMomsParametersToUpdate(int)
	 */
	@Override
	public List<String> getMomsParametersToUpdate(final int eventType)
	{
		return null;
	}

	
	/**
	 * This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getResourceNamesOfTransientPutResources(int)
	 */
	@Override
	public List<String> getResourceNamesOfTransientPutResources(final int _eventType) {
		return null;
	}
	
	/**
	 * Does nothing in this implementation.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setCommonStackExtensionConfigurations(List)
	 */
	@Override
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonStackExtensionConfigurations) {
	}

	/**
	 * Resolver is ignored by this implementation.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#setURIResolver(URIResolver)
	 */	
	@Override
	public void setURIResolver(URIResolver resolver) {
	}

	/**
	 *This implementation returns <code>null</code>.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getCollectFileParametersToUpdate(int)
	 */
	@Override
	public List<String> getCollectFileParametersToUpdate(final int eventType) 
	{
		return null;
	}

	
	 /**This implementation returns null.
	 * 
	 * @see de.dorrevia.moms.configuration.extension.api.stack.StackExtensionConfigurationValidator#getStackRunParametersToUpdate(int)
	 */
	@Override
	public List<String> getStackRunParametersToUpdate(final int eventType)
	 {
		return null;
	}
}
