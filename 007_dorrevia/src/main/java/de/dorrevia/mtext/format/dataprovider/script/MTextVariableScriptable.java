/*
 * Answers each script property read with the value of a document variable, decoded from the
 * property name and converted to the best-fitting script type. The variable's string value is
 * looked up at the stored document position and parent. It is then tried as a date-time, a boolean
 * and a number, in that order, using output formats from the configuration at that position. If
 * none of them fits, the raw string is returned.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.MTextConfiguration;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeFormatFactory;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;

import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MTextVariableScriptable extends ScriptableObject
{
	private VariableValues mVariableValues;
	private int mDocumentPosition;
	private AbstractDocumentPart mParent;
		
	public MTextVariableScriptable(VariableValues variableValues, int documentPosition, AbstractDocumentPart parent)
	{
		mVariableValues = variableValues;
		mDocumentPosition = documentPosition;
		mParent = parent;
	}
	
	@Override
	public String getClassName()
	{
		return "MTextVariable";
	}
	
	@Override
	public Object get(String name, Scriptable start)
	{
		Object result = null;
		// Replacement runs first, so markers in both name and index are decoded. For example,
		// "__numericVariablePrefix__1__minusSign__a__variableIndex__2" becomes
		// "__numericVariablePrefix__1-a__variableIndex__2", then "1-a__variableIndex__2", and
		// finally name "1-a" with index "2".
		name = name.replace("__minusSign__", "-");
		
		// Prefix abschneiden
		int pos = name.indexOf("__numericVariablePrefix__");
		if (pos != -1)
		{
			// Everything before the marker is dropped along with the marker itself.
			name = name.substring(pos+"__numericVariablePrefix__".length());
		}
		
		// Suffix abschneiden
		pos = name.indexOf("__variableIndex__");
		String idx = null;
		if (pos != -1)
		{
			idx = name.substring(pos+"__variableIndex__".length());
			name = name.substring(0, pos);
		}
		
		// idx stays null when the name carries no index marker.
		String value = mVariableValues.valueOf(VariableName.newVariableName(name, idx), mDocumentPosition, mParent);
        MTextConfiguration config = mVariableValues.getMTextConfiguration();
		
		AbstractValueFormat format = DataModelNodeFormatFactory.getInstance().createSettingsOutput(DataModelNode.DataModelNodeDataType.DATETIME, config, mDocumentPosition);
		result = DataModelNodeValueParser.parseValue(format, value);
		// A Date is rebuilt as a script Date from its calendar fields in the default time zone.
		// Calendar.MONTH is zero-based like the month argument of the script Date constructor, so
		// it is passed unchanged.
		if (result instanceof Date)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) result);
			
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);
			int ms = cal.get(Calendar.MILLISECOND);
			
			Scriptable scriptable = Context.getCurrentContext().newObject(DataModelScriptManager.getInstance().getGlobalScope(), "Date",
					new Object[] {Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour),
							Integer.valueOf(min), Integer.valueOf(sec), Integer.valueOf(ms)});
			// The new Date is detached from the global scope it was created in before being
			// returned.
			scriptable.setParentScope(null);
			return scriptable;
		}
		else
		{
			// Order matters: a value that parses under several formats takes the first match, date
			// before boolean before number.
			format = DataModelNodeFormatFactory.getInstance().createSettingsOutput(DataModelNode.DataModelNodeDataType.BOOLEAN, config, mDocumentPosition);
	        result = DataModelNodeValueParser.parseValue(format, value);
	        if (result instanceof Boolean)
	        {
	        	return Context.javaToJS(result, start);
	        }
	        
	        format = DataModelNodeFormatFactory.getInstance().createSettingsOutput(DataModelNode.DataModelNodeDataType.NUMBER, config, mDocumentPosition);
	        result = DataModelNodeValueParser.parseValue(format, value);
	        if (result instanceof Number)
	        {
	        	return Context.javaToJS(result, start);
	        }
	        else
	        {
	        	// Values matching no format are handed to the script as their original string.
	        	return Context.javaToJS(value, start);
	        }
		}
	}
}
