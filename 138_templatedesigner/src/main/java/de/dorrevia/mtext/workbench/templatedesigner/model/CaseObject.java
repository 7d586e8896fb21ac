package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.AtomCaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CaseSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.StringValues;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import java.io.IOException;

/**
 * A case object wraps around a case syntax element. It provides access to the
 * attributes so that they can be viewed and edited by the designer.
 */
public class CaseObject extends AbstractCaseObject {

	public static final String CASE_COMMAND = ".CASE ";
	public static final String DUMMY_DOCUMENT_NAME = "dummy";
	
	/**
	 * Creates a case object wrapping the given parameter.
	 * @param element Element wrapped by this case object.
	 */
	public CaseObject(ISyntaxElement element) {
		super(element);
	}
	
	/**
	 * ${@inheritDoc}
	 */
	public String generateDescription() {
		return Messages.format("CaseObjectDescription", getValue());
	}
	
	/**
	 * Returns the first value of the case object.
	 * @return String containing the value, or an empty string if there is none.
	 */
	public String getValue() {
		// The nested case syntax must be an AtomCaseSyntax; if it is missing, the value is "".
		final AtomCaseSyntax atomCaseSyntax = (AtomCaseSyntax) ((CaseSyntax)getElement()).getCaseSyntax();
		if (atomCaseSyntax != null) {
			String value = atomCaseSyntax.getValues()== null ? "" : atomCaseSyntax.getValues().getString(0);
			
			// Normalizes an empty or missing first value to "", so callers never receive null.
			if (StringUtilities.isEmpty(value))
				value = "";
			return value;
		}
		return "";
	}
	
	
	/**
	 * ${@inheritDoc}
	 */
	public ISourceCodeLine getStartingSourceLine() {
		AtomCaseSyntax caseSyntax=(AtomCaseSyntax) ((CaseSyntax) getElement()).getCaseSyntax();
		if (caseSyntax != null) {
			ISourceSnippet snippet= caseSyntax.getSnippet();
			return snippet.get(caseSyntax.getTag());
		}
		return null;
	}
	
	/**
	 * Set the given value in the case syntax element. Parentheses are removed from the value.
	 * @param value String with the value for the case element.
	 */
	public void setValue(String value) {
		final AtomCaseSyntax atomCaseSyntax = (AtomCaseSyntax) ((CaseSyntax)getElement()).getCaseSyntax();
		// Every parenthesis is removed, e.g. "(a)" becomes "a". The value must not be null.
		atomCaseSyntax.setValues(new StringValues(new String[]{value.replace("(","").replace(")","")}));
	}
	
	/**
	 * ${@inheritDoc}
	 */
	public void copyFrom(AbstractDesignerObject other) {
		if (other instanceof CaseObject) {
			String caseValue = ((CaseObject)other).getValue();
			
			SourceCode sc = new SourceCode();
			sc.add(CASE_COMMAND + caseValue, this);
			
			// An empty value is copied directly, without parsing.
			if (StringUtilities.isEmpty(caseValue)) {
				setValue(caseValue);
				return;
			}
			
			final MTextSyntaxTreeFactory syntaxFactory= new MTextSyntaxTreeFactory();
			
			try {
				DocumentName documentName = new DocumentName(DUMMY_DOCUMENT_NAME);
				// The value is run through the parser as a one-line ".CASE" source under a
				// throwaway document name. This way the stored value is what the parser extracts
				// from it.
				MTextDocumentSyntax syntaxTree= syntaxFactory.buildSyntaxTree(documentName, sc);
				// Any parse result other than exactly one case element leaves this object's value
				// unchanged.
				if (syntaxTree.getChildCount() == 1 && syntaxTree.getChild(0) instanceof CaseSyntax) {
					ISyntaxElement elsSyntax = ((CaseSyntax)syntaxTree.getChild(0)).getCaseSyntax();
					StringValues values = ((AtomCaseSyntax)elsSyntax).getValues();
					
					setValue(values!=null && values.size()>0 ? values.getString(0) : "");
				}
			} catch (IOException ex ) {
				CommonPlugin.logError(ConditionObject.class, "Error reading condition syntax element from source", ex);
			}
			catch (RuntimeException e) {
				CommonPlugin.logError(ConditionObject.class, "Error reading condition syntax element from source", e);
			}
		}
	}
}
