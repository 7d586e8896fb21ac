package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.serialize.context.Context;

import freemarker.core.CSSOutputFormat;
import freemarker.core.HTMLOutputFormat;
import freemarker.core.JSONOutputFormat;
import freemarker.core.JavaScriptOutputFormat;
import freemarker.core.OutputFormat;
import freemarker.core.PlainTextOutputFormat;
import freemarker.core.UndefinedOutputFormat;
import freemarker.core.XMLOutputFormat;

/**
 * Context für die Verarbeitung.
 */
public class FreemarkerOptions implements Context {
	/**
	 * Auflistung der bereitgestellten Formate.
	 */
	public static enum ProducedFormat {
		/**
		 * Each constant maps to FreeMarker's shared instance of that format. Only HTML and XML are
		 * markup formats, so for the others fromMarkup yields a plain string.
		 */
		HTML {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return HTMLOutputFormat.INSTANCE;
			}
		},
		XML {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return XMLOutputFormat.INSTANCE;
			}
		},
		CSS {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return CSSOutputFormat.INSTANCE;
			}
		},
		PLAINTEXT {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return PlainTextOutputFormat.INSTANCE;
			}
		},
		JSON {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return JSONOutputFormat.INSTANCE;
			}
		},
		/**
		 * JavaScript as output format.
		 */
		JAVASCRIPT {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return JavaScriptOutputFormat.INSTANCE;
			}
		},
		UNDEFINED {
			@Override
			public OutputFormat getFreemarkerFormat() {
				return UndefinedOutputFormat.INSTANCE;
			}
		};

		/**
		 * Liefert das Freemarker-Format zum produzierten Format.
		 * 
		 * @return das Freemarker-Format
		 */
		public abstract OutputFormat getFreemarkerFormat();
	}

	/** Pretty-Print Flag. */
	private final boolean mPrettyPrint;
	/** Freemarker-Format. */
	private OutputFormat mOutputFormat;

	/**
	 * Konstruktor.
	 * 
	 * @param prettyPrint muss <code>true</code> sein, wenn pretty print-Ausgabe gewünscht ist.
	 * @param outputFormat das zu produzierende Format (für das Rendering).
	 */
	public FreemarkerOptions(boolean prettyPrint, ProducedFormat outputFormat) {
		mPrettyPrint = prettyPrint;
		// The format is resolved once here, so outputFormat must not be null.
		mOutputFormat = outputFormat.getFreemarkerFormat();
	}

	/**
	 * @return the prettyPrint
	 */
	public boolean isPrettyPrint() {
		return mPrettyPrint;
	}

	/**
	 * @return the outputFormat
	 */
	public OutputFormat getOutputFormat() {
		return mOutputFormat;
	}

	/**
	 * @param outputFormat the outputFormat to set
	 */
	public void setOutputFormat(OutputFormat outputFormat) {
		// This replaces the format chosen in the constructor and accepts any FreeMarker format,
		// not only those in ProducedFormat. Pretty print stays fixed.
		this.mOutputFormat = outputFormat;
	}

}
