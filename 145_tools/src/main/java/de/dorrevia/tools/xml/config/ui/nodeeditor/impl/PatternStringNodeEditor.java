/*
 * Limits a text field to input that fully matches a regular expression taken from the editor
 * parameter "pattern". loadEditorParameters compiles the expression, and the verify listener added
 * in getTextControl tests each proposed edit against it. The listener reads mPattern only when an
 * event fires.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Editor für Text-Werte mit einem Pattern
 * 
 * Das Pattern wird in Editor-Parameter: pattern hinterlegt.
 * 
 * Bsp.: 
 * 		# Docu: 
 * 		#	    Das Pattern wird in der Schreibweise für Regular-Expressions hinterlegt.
 * 		pattern=[1-9][0-9]*
 * 
 *
 */
public class PatternStringNodeEditor extends StringNodeEditor {
    
	public static final String PARAM_NAME_PATTERN = "pattern";
	
    String mPatternText;
    Pattern mPattern;
    
    @Override
    protected void loadEditorParameters() {
        super.loadEditorParameters();
        // With no "pattern" parameter the value is null, and then every input is accepted. An
        // invalid expression makes Pattern.compile throw PatternSyntaxException.
        mPatternText = getEditorParamValue(PARAM_NAME_PATTERN, null);
        if(mPatternText != null) {
            mPattern = Pattern.compile(mPatternText);
        } else {
        	mPattern = null;
        }
    }
    
    @Override
    protected Text getTextControl(Composite parent, FormToolkit toolkit) {
        Text textControl = super.getTextControl(parent, toolkit);
        
        textControl.addVerifyListener(new VerifyListener() {
            
            public void verifyText(VerifyEvent e) {
                // Reject by default and allow the edit only if one of the checks below passes.
                e.doit = false;

                // Ohne Pattern ist jede Eingabe erlaubt
                if (mPattern == null) {
                    e.doit = true;
                    return;
                }

                String newText = resolveNewText(e);
                Matcher matcher = mPattern.matcher(newText);
                // matches() needs the whole text to match, not just a part of it. With
                // [1-9][0-9]*, "12" passes, while "0" and "1a" are rejected.
                boolean valid = matcher.matches();
                e.doit = valid;
            }
        });
        
        return textControl;
    }

}
