package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.graf.TextObject;

import java.util.List;

/**
 * Turns one text-section line into text parts of a TextLine, and resolves '*' variables only when
 * a builder state is given.
 */
public class TextLineParser
{
	private DocumentBuilderState mState = null;
	private List<Variable> mUsedVariables = null;
	private VectorImageData mVectorImageData = null;
	
	public TextLineParser()
	{
	}

	public TextLineParser(DocumentBuilderState state, 
		List<Variable> usedVariables, VectorImageData vectorImageData)
	{
		mState = state;
		mUsedVariables = usedVariables;
		mVectorImageData = vectorImageData;
	}

	/**
	 * Parses the line. Evaluates mtext markup in angle brackets.
	 * @param textLine the text line receiving the parsed parts, may be null
	 * @param line a line of a text section
	 * @return the font style bits collected from font tags preceding any text
	 */
	public int parse(TextObject.TextLine textLine,	String line)
	{
		// 0: normal, 1: after '<', 2: font, 3: paragraph, 4: hex character code
		final int NORMAL = 0;
		final int OPENBRACKET = 1;
		final int FONTCMD = 2;
		final int PARAGRAPHCMD = 3;
		final int PASSTHROUGHTAG = 4;
		final char CLOSEBRACKET = '>';
		int currentState = NORMAL;
		
		String altModeCode = "";
		char tokenChar = ' ';
		
		int fontTypeCode = 0;
		
		// skip start tag:
		int lineStart = line.indexOf(".TXL")
			+ ".TXL".length();
		line = line.substring(Math.min(lineStart + 1, line.length()));

		int newFontStyle = 0;
		
		EditSet.ResolveResult preprocessResult = null;
		// Variables are resolved up front; without a state, '*' stays plain text.
		if (mState != null)
		{
			preprocessResult = mState.preprocessResolveVariables(
				line, mState.getCurrentPosition());
			line = preprocessResult.getResolvedLine();
		}
		
		// Any text written, including <A codes and malformed font tags, stops later font tags from
		// changing fontTypeCode.
		boolean hadChars = false;
		StringBuffer outString = new StringBuffer();
		for (int i = 0; i < line.length(); i++)
		{
			char currentChar = line.charAt(i);
			switch (currentState)
			{
				case NORMAL:
					if (currentChar == '<')
					{
						currentState = OPENBRACKET;
					}
					else
					{
						if (currentChar == '*' && mState != null)
						{
							// Returns the last consumed index; the loop's i++ moves past it.
							i = resolveVariable(textLine, line, outString, i, currentChar, preprocessResult);
						}
						else
						{
							outString.append(currentChar);
							hadChars = true;
						}
					}
					break;
					
				case OPENBRACKET:
					tokenChar = currentChar;
					switch (currentChar)
					{
						// F, K and U set the bits 1, 2 and 4, which are ORed into the return
						// value.
						case 'F':
							currentState = FONTCMD;
							newFontStyle = 1;
							break;

						case 'A':
							currentState = PASSTHROUGHTAG;
							altModeCode = "";
							hadChars = true;
							break;
							
						case 'U':
							currentState = FONTCMD;
							newFontStyle = 4;
							break;
							
						case 'K':
							currentState = FONTCMD;
							newFontStyle = 2;
							break;
							
						// A paragraph tag like "<D>" is dropped; "<Dx" is written back as text.
						case 'D':
						case 'C':
						case 'R':
						case 'S':
						case 'N':
						case 'G':
						case 'J':
							currentState = PARAGRAPHCMD;
							break;

						default:
							// all other tokens are sent normally to the editor.
							outString.append('<');
							outString.append(tokenChar);
							hadChars = true;
							currentState = NORMAL;
					}
					break;
					
				case FONTCMD:
					// Any character other than '>' turns the tag into literal text and counts as
					// text.
					if (currentChar != CLOSEBRACKET)
					{
						hadChars = true;
						outString.append("<" + tokenChar + currentChar);
					}
					else if (!hadChars)
					{
						// font styles only apply when no text precedes the tag
						switch (newFontStyle)
						{
							case 1:
								fontTypeCode |= 1;
								break;
							case 2:
								fontTypeCode |= 2;
								break;
							case 4:
								fontTypeCode |= 4;
								break;
						}
					}
					newFontStyle = 0;
					currentState = NORMAL;
					break;
					
				case PARAGRAPHCMD:
					if (currentChar != CLOSEBRACKET)
					{
						outString.append('<');
						outString.append(tokenChar);
						outString.append(currentChar);
					}
					currentState = NORMAL;
					break;
					
				case PASSTHROUGHTAG:
					if (currentChar >= '0' && currentChar <= '9'
					||	currentChar >= 'A' && currentChar <= 'F'
					||	currentChar >= 'a' && currentChar <= 'f')
					{
						altModeCode += currentChar;
					}
					else // format tag ends or is invalid
					{
						switch (currentChar)
						{
							case CLOSEBRACKET:
								// hex to character conversion
								int altModeCharCode =
									MGrafDocumentReader.hex2int(altModeCode);
								outString.append((char) altModeCharCode);
								currentState = NORMAL;
								break;
							// A '<' ends an invalid code: the partial tag is written as text and a
							// new tag starts.
							case '<':
								outString.append("<A"
									+ altModeCode);
								currentState = OPENBRACKET;
								break;
							default:
								outString.append("<A"
									+ altModeCode + currentChar);
								currentState = NORMAL;
								break;
						}
					}
					break;
					
			}
		}
		// A tag left open at line end is written back as text.
		switch (currentState)
		{
			case OPENBRACKET:
				outString.append('<');
				break;
				
			case FONTCMD:
				outString.append('<');
				outString.append(tokenChar);
				break;
				
			case PARAGRAPHCMD:
				outString.append('<');
				outString.append(tokenChar);
				break;
				
			case PASSTHROUGHTAG:
				outString.append("<A" + altModeCode);
				break;
				
			case NORMAL:
				break;
		}
		// With no textLine, only the font bits come back.
		if (textLine != null)
		{
			textLine.addPart(outString.toString());
		}
		return fontTypeCode;
	}

	/**
	 * Try to resolve the variable at the specified position and add it to the outString/TextLine.
	 * @param textLine the text line receiving the variable
	 * @param line the line being parsed
	 * @param outString the pending text
	 * @param i the position of the variable start
	 * @param currentChar the character at the position
	 * @param preprocessResult the result of the variable preprocessing
	 * @return the position to continue parsing from
	 */
    private int resolveVariable(TextObject.TextLine textLine, String line,
            StringBuffer outString, int i, char currentChar,
            EditSet.ResolveResult preprocessResult)
    {
        // If the name is invalid, the '*' is appended as text and parsing resumes after it.
        try
        {
            final StringBuilder varName = new StringBuilder();
            final StringBuilder varIndex = new StringBuilder();
            final StringBuilder varDefault = new StringBuilder();
            int index = EditSet.resolveVariableName(
            	line, i, varName, varIndex, varDefault);
            // An unchanged index means no name could be read, so the '*' is kept as text.
            final boolean invalid = index == i;
            // Without a preprocess result every variable counts as unresolved; otherwise only
            // listed names do, and resolved ones were already substituted.
            final boolean unresolved = preprocessResult == null
            	|| preprocessResult.getUnresolvedVariables() != null
            	&& preprocessResult.getUnresolvedVariables().contains(
            		varName.toString());
            if (!invalid && unresolved)
            {
            	// Pending text is flushed first so the parts keep their order; textLine must be
            	// non-null here.
            	textLine.addPart(outString.toString());
                outString.setLength(0);
                // One less because the caller's loop increments i.
                i = index - 1;
                
                final VariableName var = VariableName.newVariableName(
                    varName.toString(), varIndex.toString());
                // An empty default falls back to the system default for delayed variables.
                final String predefinedValue = varDefault.length() == 0
                	? CommandList.getSystemDelayedVariableDefault(var)
                	: varDefault.toString();
                Variable variable = mState.getDocument().createVariableElement(
                    mState.getCurrentPart(),
                    mState.getCurrentPosition(), 
                    var,
                    mState.getCurrentFont(),
                    predefinedValue
                    );
                // The offset is relative to the start of the current part.
                int offset = mState.getCurrentPosition()
                    - mState.getCurrentPart().getStartOffset();
                variable.updateOffset(offset, offset);
                variable.setParent(mState.getCurrentPart());
                textLine.addPart(variable);
                
                // register the variable usage
                if (mUsedVariables != null)
                {
                	mUsedVariables.add(variable);
                }
                if (mVectorImageData != null)
                {
                	// The flag only ever turns on; later variables cannot clear it.
                	mVectorImageData.setContainsDelayedVariable(
                		mVectorImageData.isContainsDelayedVariable()
                	||	(variable instanceof DelayedVariable));
                }
            }
            else
            {
                outString.append(currentChar);
            }
        }
        catch (InvalidVariableNameException e)
        {
            outString.append(currentChar);
        }
        return i;
    }
}
