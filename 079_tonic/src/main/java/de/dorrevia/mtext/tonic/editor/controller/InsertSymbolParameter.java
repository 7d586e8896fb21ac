/*
 * Carries a font, a formatter factory and a content renderer for inserting a symbol; all three are
 * set once in the constructor and only read afterwards. The nested InsertSymbol pairs one symbol
 * string with a font.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.format.FormatterFactory;

public class InsertSymbolParameter {

	private final Font mFont;
	private FormatterFactory mFormatterFactory;
	private final ContentRenderer mContentRenderer;

	public InsertSymbolParameter(Font font, FormatterFactory formatterFactory, ContentRenderer contentRenderer) {
		mFormatterFactory = formatterFactory;
		mFont = font;
		mContentRenderer = contentRenderer;
	}

	public FormatterFactory getFormatterFactory() {
		return mFormatterFactory;
	}

	public Font getFont() {
		return mFont;
	}
	
	/**
	 * Both the symbol and its font are fixed at construction and have no setters.
	 */
	public static class InsertSymbol {
	    
	    private String mSymbol;
	    private Font mFont;

	    public InsertSymbol(String symbol, Font font) {
	        this.mSymbol = symbol;
	        this.mFont = font;
	    }
	    
	    public String getSymbol() {
	        return mSymbol;
	    }
	    
	    public Font getFont() {
	        return mFont;
	    }
	    
	}
	
	public ContentRenderer getContentRenderer() {
		return mContentRenderer;
	}

}
