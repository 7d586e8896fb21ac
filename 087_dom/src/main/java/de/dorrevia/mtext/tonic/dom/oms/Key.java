package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * DOM object for custom keys.
 * 
 * @see OutputSettings
 */
public class Key
	extends AbstractOmsLogicElement
{
	/**
	 * the name of the custom key
	 */
	private Script mName;
	
	/**
	 * the scope of the custom key
	 */
	private KeyScope mScope;
	
	/**
	 * the value of the custom key
	 */
	private Script mExpression;
	
	/**
	 * Should key be ignored if value is empty?
	 */
	private Boolean mIgnoreWhenEmpty = Boolean.FALSE;
	
	
	/**
	 * Private constructor to ensure its use via builder.
	 * @see Builder
	 */
	private Key()
	{
	}
	
	
	/**
	 * Constructor.
	 * @param nameScript
	 * 			Name to assign to the key
	 * @param scope
	 * 			Value related to scope
	 * @param expressionScript
	 * 			Expression to determine the value of the key
	 * @param forEach
	 * 			the forEach expression
	 * @param ignoreWhenEmpty
	 *			Should key be ignored if value is empty
	 */
	public Key(Script nameScript, KeyScope scope, Script expressionScript, 
		ForEach forEach, Boolean ignoreWhenEmpty)
	{
		super(forEach);
		mName       = nameScript;
		mScope      = scope;
		mExpression = expressionScript;
		// A null passed here replaces the FALSE default, so getIgnoreWhenEmpty may return null.
		mIgnoreWhenEmpty = ignoreWhenEmpty;
	}
	
	
	/**
	 * @return
	 * 		the name of the custom key
	 */
	public String getName()
	{
		// Returns null when no name script is set. Otherwise it returns the script text, which for
		// a name set through setNameScript(String) includes the quotes.
		return mName == null ? null : mName.getScript();
	}
	
	
	/**
	 * @return
	 * 		script element for the name of the custom key
	 */
	@Attribute(name = "name")
	public Script getNameScript()
	{
		return mName;
	}
	
	
	/**
	 * @return
	 * 		the scope of the custom key
	 */
	@Attribute
	public KeyScope getScope()
	{
		return mScope;
	}
	
	
	/**
	 * @return
	 * 		the value of the custom key
	 */
	public String getExpression()
	{
		// Returns null when no expression script is set.
		return mExpression == null ? null : mExpression.getScript();
	}
	
	
	/**
	 * @return
	 * 		script element for the value of the custom key
	 */
	public Script getExpressionScript()
	{
		return mExpression;
	}

	
	/**
	 * @return
	 * 		value of ignoreWhenEmpty attribute
	 */
	@Attribute
	public Boolean getIgnoreWhenEmpty()
	{
		// May be null when the constructor was given null. Builder-made keys start at FALSE.
		return mIgnoreWhenEmpty;
	}


	/**
	 * @return
	 * 		new builder object for building a key object
	 */
	static public Builder builder()
	{
		return new Builder();
	}
	
	
	/**
	 * createInstance yields a blank Key that the setters fill in. Fields that are never set stay
	 * null, except ignoreWhenEmpty.
	 */
	static public class Builder 
		extends AbstractOmsLogicElement.Builder<Key> 
	{
		
		@Override
		protected Key createInstance()
		{
			return new Key();
		}
		
		/**
		 * Sets the name script as a quoted string with ScriptType.STRING
		 * @param name
		 * 		initial name of the key
		 * @return
		 * 		the builder
		 */
		public Builder setNameScript(String name)
		{			
			// Example: "id" becomes the STRING script 'id', so getName then returns 'id' with its
			// quotes.
			return setNameScript(new Script("'" + name + "'", null, ScriptType.STRING));
		}
		
		/**
		 * @param name
		 * 		initial name script
		 * @return
		 * 		the builder
		 */
		public Builder setNameScript(Script name)
		{
			getBuiltInstance().mName = name;
			return this;
		}
		
		/**
		 * @param scope
		 * 		the scope to set
		 * @return
		 * 		the builder
		 */
		public Builder setScope(KeyScope scope)
		{			
			getBuiltInstance().mScope = scope;
			return this;
		}		
		
		/**
		 * Sets the expression only if none is set yet.
		 * @param expression
		 * 		the expression to set
		 * @return
		 * 		the builder
		 */
		public Builder setExpression(String expression) 
		{					
			// Only a null or empty expression is replaced. Example: setExpression("a") then
			// setExpression("b") keeps "a". setExpressionScript(Script) always overwrites.
			if(getBuiltInstance().mExpression == null || getBuiltInstance().mExpression.isEmpty())
				getBuiltInstance().mExpression = Script.fromString(expression);
			return this;
		}
		
		/**
		 * @param expression
		 * 		the expression script to set
		 * @return
		 * 		the builder
		 */
		public Builder setExpressionScript(Script expression)
		{	
			getBuiltInstance().mExpression = expression;
			return this;
		}
		
		/**
		 * This String overload goes through setExpression, so unlike the Script overload it keeps
		 * an expression that is already set and not empty.
		 */
		public Builder setExpressionScript(String elementText)
		{
			return setExpression(elementText);
		}
		
		/**
		 * @param ignoreWhenEmpty
		 *		Should key be ignored if value is empty
		 * @return
		 * 		the builder
		 */
		public Builder setIgnoreWhenEmpty(Boolean ignoreWhenEmpty)
		{	
			getBuiltInstance().mIgnoreWhenEmpty = ignoreWhenEmpty;
			return this;
		}
	}		
}
