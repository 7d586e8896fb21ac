/*
 * A document field whose text is the value that VariableValues computes for its name at its
 * document offset. The string is cached in mValue and its rendered letters in mLetters.
 * Re-evaluation drops the letters when the string changes, and page-number fields or fields whose
 * name is listed as a header variable are re-evaluated on each access. getLetters parses the
 * formatted value character by character into Letters through the inner ParserState, which tracks
 * the current font, pending attribute clears and hyphenation markers. Font changes never modify a
 * field; they build a new one through newInstance.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.Color;

import java.io.UnsupportedEncodingException;

public class Variable extends ParentedLeafElement implements ParagraphElement, Element, FieldElement {

	private VariableName mName;
	private String mValue;
	/**
	 * A null value means the letters must be rebuilt on the next getLetters call.
	 */
	protected Letter[] mLetters = null;
	protected VariableValues mVariableValues;

	Variable(AbstractDocumentPart parent, VariableName name, VariableValues variableValues, FontData font) {
		super(parent,font);
		mName = name;
		mVariableValues = variableValues;
	}

	@Override
	/* package */ void afterInsert() {
		// evaluate actual (current moment) value of this variable
		super.afterInsert();
		// The evaluation runs with throwExceptions true, so a failing field surfaces when it is
		// inserted.
		if(mVariableValues.requiresEagerEvaluation()) {
			// do not evaluate page number here
			if(!mName.isPageNumber()) {
				evaluate(true);
			}
		}
	}
	
	public VariableName getName() {
		return mName;
	}

	protected void evaluate(boolean throwExceptions) {
    	try {
        	// evaluate actual value of this variable at its position inside document
    		String oldValue = mValue;
    		// Example: if the old value is "3" and this returns "4", mLetters is cleared and the
    		// next getLetters rebuilds it. If it returns null, the value becomes an empty string.
    		mValue = mVariableValues.valueOf(getName(), getDocumentOffset(), getParent());
        	if(mValue==null) {
        		mValue = "";
        	}

        	if(!equalValues(oldValue, mValue)) {
        		mLetters = null;
        	}
    	}
    	catch(FieldEvaluationException e) {
    		// On failure the field shows its own name in MText form. The exception propagates only
    		// when the caller asked for it.
    		mValue = mName.toMTextString();
    		if(throwExceptions) {
    			throw e;
    		}
    	}
	}

	public String getValue() {
		return getValue(false);
	}
	
	/**
	 * For data-provider names the full name is resolved first, and that name is what valueOf
	 * formats. Any other name simply falls back to getValue.
	 */
	public String getFormattedValue() {
		if(mName.isDataProviderName()) {
			String fullName = mName.getResolvedName(mVariableValues, getDocumentOffset(), getParent());
			String name = mName.getName();

			return mVariableValues.valueOf(name, fullName, getDocumentOffset(), getParent(), true, false, true, null);
		}
		else {
			return getValue();
		}	
	}

	public String getValue(boolean throwExceptions) {
		// When eager evaluation is not required, every call evaluates. When it is required, only
		// page numbers and header fields are re-evaluated, and other fields return the value
		// cached since afterInsert.
		if(!mVariableValues.requiresEagerEvaluation()
				|| needsReevaluateAfterHeader()) 
		{
			// page number field or field used in header:
			// always evaluate actual (current moment) value
			evaluate(throwExceptions);
		}
		return mValue;
	}

	/**  check if dynamic evaluation is needed after header has been drawn */
	boolean needsReevaluateAfterHeader() {
		if(mName.isPageNumber()
				|| isUsedInHeader()) 
		{
			return true;
		}
		return false;
	}

	@Override
	ParentedLeafElement changeFont(AbstractDocumentPart parent, FontInformation font, int changeStyles) {
		// Both overloads return a new field with the same name and values but a modified font.
		// Subclasses override newInstance to keep their own type.
		return newInstance(parent, mName, mVariableValues, getFont().getModified(font, changeStyles));
	}
	
	@Override
	ParentedLeafElement changeFont(AbstractDocumentPart parent, Color color, Color bgColor) {
		return newInstance(parent, mName, mVariableValues, 
				getFont().getModifiedColor(color).getModifiedBgColor(bgColor));
	}
	
	Variable newInstance(AbstractDocumentPart parent, VariableName name, VariableValues variableValues, FontData font) {
		return new Variable(parent, name, variableValues, font);
	}

	private boolean equalValues(String oldValue, String value) {
		if(oldValue==null) {
			if(value == null) {
				return true;
			}
			return false;
		}
		return oldValue.equals(value);
	}

	private boolean isUsedInHeader() {
		// True only when the parent has a document and that document's header variables contain
		// the plain name.
		Document document = mParent.getDocument();
		if(document!=null) {
			if(document.getHeaderVariables().contains(mName.getName())) {
				return true;
			}
		}
		return false;
	}

	public Letter[] getLetters() {
		return getLetters(NoHyphenationMarkerPosition.NONE);
	}

	protected boolean isInterpretHyphenationChar() {
		return true;
	}

	public Letter[] getLetters(NoHyphenationMarkerPosition noHyphenationWord) {
		// The letters are rebuilt when none are cached, and for page-number or header fields on
		// every call.
		if( mLetters==null
				|| mName.isPageNumber()
				|| isUsedInHeader())
		{
			// first try to get an updated value 
			// (to make sure this field gets properly updated
			// even if it isn't directly touched by getValue())
			String oldValue = mValue;
			String value;
			try {
				value = getValue();
			} 
			catch (FieldEvaluationException e) {
				// If evaluation fails, the previous value is used only to decide below whether
				// anything is shown at all.
				value = oldValue;
			}
			if(value!=null) {
				// The parsed text is the formatted value, not the raw value checked above.
				value = getFormattedValue();
				int length = value.length();
				int i=0;
				boolean previousWasBlank = false;
				ParserState state = new ParserState(getFont(), !NoHyphenationMarkerPosition.NONE.equals(noHyphenationWord));
				char c;
				boolean interpretHyphenation = isInterpretHyphenationChar();
				int[] parseAttrResult = new int[1];
				while(i<length) {
	        		c = value.charAt(i);
	        		switch(c) {
	        		case ' ':
	        			state.closeWordFontAttributes();
	        			// Any blank that follows a blank is dropped when the parent paragraph
	        			// reduces blanks. For example, "a   b" renders as "a b".
	        			if(previousWasBlank && isReduceMultipleBlanks()) {
		        			// reduce multiple blanks
	        			}
	        			else {
		        			state.addCharacter(c);
	        			}
	        			break;
	        		 	
	        		// Both ';' and a tab end the word's pending font attributes and render as a
	        		// tab letter.
	        		case ';':
	        		case '\t':
	        			state.closeWordFontAttributes();
        				state.addCharacter('\t');
	        			break;

	        		case '_':					
						if(i==0 && NoHyphenationMarkerPosition.IMMEDIATE.equals(noHyphenationWord)) {
							state.addCharacter('_');
						}
	        		    // '__' leads always to no hyphenation
	        		    // whereas '_' gets interpreted dynamical (at document building).
	        		    char hyp;
	        		    // Example: for "__x", the first '_' gets '_' here. The second '_' goes
	        		    // through checkHyphenationChar, which also returns '_' because the
	        		    // previous letter is '_'. So both appear as literal underscores.
	        		    if(i+1<length && value.charAt(i+1)=='_') {
	        		        hyp = '_';
	        		    }
	        		    else {
	          		        hyp = state.checkHyphenationChar();
	        		    }
        		        if(interpretHyphenation
        		        		|| hyp=='_') 
        		        {
        		        	state.addCharacter(hyp);
        		        }
	        			break;

	        		case '^':
	        			state.closeWordFontAttributes();
        				state.addCharacter('\uf020');
	        			break;

	        		case '<':
	        			int next;
	        			try {
	            			next = DocumentContentBuilder.parseFontAttribute(state, 
	            					value, i, null, null, null, parseAttrResult);
	        			}
	        			catch(MTextFormatException ex) {
	        				// ignore
	        				next = i;
	        			}
    	        		// parseFontAttribute returns the index after the command. The parse counts
    	        		// as failed when that index is unchanged or an MTextFormatException was
    	        		// caught.
    	        		if(next!=i) {
    	        			// remember that next points to the next character so we have to 
    	        			// subtract one before the ++
    	        			i=next-1;
    	        		}
	        			else {
		        			// apparently not a valid command - display as normal text
		        			state.addCharacter(c);
	        			}
	        			break;

	        		default:
	        			state.addCharacter(c);
						break;
	        		}
	        		// After a consumed command, c is still '<', so a blank that follows it is not
	        		// reduced.
	        		previousWasBlank = c==' ';
            		i++;
				}
				// ParserState returns a trimmed copy, so later parsing does not alias this array.
				mLetters = state.getPSLetters();
			}
			else {
				// This branch gives an empty array when the value is still null even after falling
				// back to the old value.
				mLetters = new Letter[0];
			}
		}
		return mLetters;
	}

	private boolean isReduceMultipleBlanks() {
		// Blanks are reduced only when the parent is a Paragraph with that option on.
		if(mParent instanceof Paragraph) {
			if(((Paragraph)mParent).getReduceMultipleBlanks()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Collects letters into an array that grows by 8. Each letter is taken from the document's
	 * LetterCache for the character and the current font. Letter-end clears remove styles after
	 * the next letter, while word-end clears and font resets wait for a word boundary.
	 */
	private class ParserState extends AbstractFontParserState implements FontParserState {
	    private final FontData mOriginalFont;
	    private FontData mCurrentFont;
	    private Letter[] mPSLetters;
		private int mSize;
		private int mLetterEndClearAttr;
		private int mWordEndClearAttr;
		private boolean mWordEndResetFont;
		private final LetterCache mLetterCache;
		private boolean mNohyphenationWord;
		
		ParserState(FontData currentFont, boolean noHyphenationWord) {
		    mOriginalFont = currentFont;
	        mCurrentFont = currentFont;
	        mPSLetters = new Letter[8];
		    mLetterCache = Variable.this.getParent().getDocument().getLetterCache();
		    mNohyphenationWord = noHyphenationWord;
		}

		/**
		 * Once a no-hyphenation word is flagged, or the previous letter is '_', this returns '_'.
		 * After a word separator it sets that flag, so the rest of the word gets '_'.
		 */
		public char checkHyphenationChar() {
		    if(mNohyphenationWord) {
		        return '_';
		    }
		    char prev = ' ';
		    if(mSize>0) {
		        prev = mPSLetters[mSize-1].getCharacter();
		    }
		    if(prev=='_') {
		        return '_'; // leads to no hyphenation
		    }
		    if(Constants.isWordSeparator(prev)) {
		        mNohyphenationWord = true;
		        return '\uf022';
		    }
		    return '\uf021'; // good hyphenation place :)
		}

		/**
		 * Any pending letter-end clear is applied straight after each letter is added.
		 */
		void addCharacter(char c) {
		    addLetter(mLetterCache.getLetter(c, mCurrentFont));
		    closeLetterFontAttributes();
		}

		private void grow(int growBy) {
			int oldSize = mPSLetters.length;
			int newSize = oldSize+growBy; 
			Letter[] newArray = new Letter[newSize];
			System.arraycopy(mPSLetters, 0, newArray, 0, oldSize);
			mPSLetters = newArray;
		}

		private void checkSize() {
			if(mSize==mPSLetters.length) {
				grow(8);
			}
		}

		private void addLetter(Letter letter) {
			checkSize();
			mPSLetters[mSize] = letter;
			mSize++;
		}

		/**
		 * Trims to the letters actually added.
		 */
		Letter[] getPSLetters() {
			Letter[] newArray = new Letter[mSize];
			System.arraycopy(mPSLetters, 0, newArray, 0, mSize);
			return newArray;
		}

	    public char[] bytesToChars(byte[] value) throws UnsupportedEncodingException {
			// Raw bytes are decoded using the local encoding set in the document's configuration.
			String encoding = Variable.this.getParent().getDocument().getMTextConfiguration().getLocalEncoding(); 
	    	return CharsetHelper.decodeString(value, encoding);
	    }

	    @Override
	    public FontData getCurrentFont() {
	        return mCurrentFont;
	    }

	    @Override
	    public FontData getDefinedFont(int fontNr) {
			// simply return the current font here
		    return mCurrentFont;
	    }

	    @Override
	    public void insertSpecialChar(char c) {
	        addCharacter(c);
	    }

	    @Override
	    public void modifyCurrentFont(int addStyle, int removeStyle) {
	        mCurrentFont = mCurrentFont.getModifiedStyle(addStyle,removeStyle);
	    }

	    @Override
	    public void setCurrentFont(int fontNr, FontData definedFont) {
	        mCurrentFont = definedFont;
	    }

		@Override
		public void setLetterEndClearAttr(int style) {
			// Clear requests are OR-ed together until a boundary consumes them.
			mLetterEndClearAttr |= style;
		}

		@Override
		public void setWordEndClearAttr(int style) {
			mWordEndClearAttr |= style;
		}

		@Override
		public void setWordEndResetFont(boolean value) {
			mWordEndResetFont = value;
		}

		@Override
		public void changeStyle(String styleName) {
			FontData styleFont = null;
			Color styleColor = null;
			Color styleBgColor = null;
			
			if(styleName!=null
					&& styleName.length()!=0)
			{
		        ParagraphStyle style = Variable.this.getParent().getDocument().getStyle(styleName);
		        if(style==null) {
		        	throw new InvalidParameterValueException(
		        			MTextCommand.PAR, styleName, -1, null, 
		        			ParserToken.create(ParserTokenType.EXISTING_STYLE_NAME));
		        }
		        styleFont = (FontData) style.getPropertyValue("DEFAULT_FONT");
		        styleColor = (Color) style.getPropertyValue("DEFAULT_COLOR");
		        styleBgColor = (Color) style.getPropertyValue("BACKGROUND_COLOR");		        
			}
			else {
				// no style name: take paragraph defaults
		        Paragraph currentParagraph = (Paragraph)Variable.this.getParent();
				styleFont = currentParagraph.getDefaultFont();
				styleColor = currentParagraph.getDefaultColor();
				if(styleColor==null) {
					styleColor = Color.BLACK;
				}

				styleBgColor = currentParagraph.getBackgroundColor();
			}
			
			if( styleFont!=null) {
				// take over protection flag from current font
				mCurrentFont = Constants.getProtectedFont(styleFont, mCurrentFont.isProtected());
			}
			if( styleColor!=null) {
				mCurrentFont = mCurrentFont.getModifiedColor(styleColor);
			}
			if( styleBgColor!=null) {
				mCurrentFont = mCurrentFont.getModifiedBgColor(styleBgColor);
			}
		}
		
		/**
		 * A pending font reset wins over the attribute clears. In every case the clear masks and
		 * the no-hyphenation flag start fresh for the next word.
		 */
		void closeWordFontAttributes() {
			if(mWordEndResetFont) {
				mCurrentFont = mOriginalFont;
				mWordEndResetFont = false;
			}
			else if(mWordEndClearAttr!=0
					|| mLetterEndClearAttr!=0) 
			{
				modifyCurrentFont(0, mWordEndClearAttr|mLetterEndClearAttr);
			}
			mWordEndClearAttr=0;
			mLetterEndClearAttr=0;
			mNohyphenationWord=false;
		}

		void closeLetterFontAttributes() {
			// A pending letter-end clear also removes the word-end styles early. mWordEndClearAttr
			// itself stays set until closeWordFontAttributes resets it.
			if(mLetterEndClearAttr!=0) {
				modifyCurrentFont(0, mWordEndClearAttr | mLetterEndClearAttr);
			}
			mLetterEndClearAttr=0;
		}
	}

	@Override
	public ElementType getType() {
		return ElementType.VARIABLE;
	}

	public boolean isProtected() {
		return getFont().isProtected();
	}

	public boolean isVisible() {
		// This may evaluate the field, as getValue does. A null or empty value makes the field
		// invisible.
		String value = getValue();
		if(value!=null
				&& value.length()>0)
		{
			return true;
		}
		return false;
	}
	
	 public UndoRedoOperation newUndoDeleteOperation(int position) {
		 return new UndoInsertVariable(true, position, mName, getFont(), null);
	 }

	@Override
	public String toString() {
		// Renders as a "v" tag with only the name as its attribute.
		return getTag("v", 
				new String[] {"name"}, 
				new String[] {mName.getName()});
	}

	public char getCharacter() {
		return '*';
	}

    public String toMTextString() {
        return mName.toMTextString();
    }
}
