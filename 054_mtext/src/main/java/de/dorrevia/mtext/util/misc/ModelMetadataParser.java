package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts description, hint, preview text, keys and password from the lines of a model.
 */
public class ModelMetadataParser {
	
	private static final String MODEL_TYPE_PARAMETER = "TYPE=";

	/** 
	 * the preview text in the model starts with this command 
	 */
	private static final String DSC_TEXT_BEGIN = ".DSC TEXT BEGIN";  

	/** 
	 * the preview text ends with this command 
	 */
	private static final String DSC_TEXT_END = ".DSC TEXT END";

	/**
	 * every hint line starts with .DSC TEXT HINT
	 */
	private static final String DSC_TEXT_HINT = ".DSC TEXT HINT";

	/**
	 * prefix of preview text lines; the text following it is added to the preview text.
	 */
	private static final String DSC_TEXT = ".DSC TEXT ";

	/**
	 * keys for the script
	 */
	private static final String DSC_KEY = ".DSC KEY ";

	/**
	 * Password line for encrypted models (seperate prefix, not part of the dsc structure)
	 */
	private static final String PWD = ".PWD ";
	
	/**
	 * Modelltyp als .MODEL TYPE=...
	 */
	private static final String MODEL_COMMAND = ".MODEL";
	
	private static final String PLAIN_TEXT_TYPE = "PLAIN";
	
	public enum ParsingOption {
		/** Parst das gesamte Modell. */
		FULL,
		/** Parst nur den Vorschautext; nur dieser wird bei den DSC Zeilen geprüft;
		 * DSC Texte werden nur bis zum Ende des Vorschautextes geparst. */
		FULL_PREVIEW,
		/** Parst nur den Vorschautext; der Anfang der Daten gilt bereits als
		 * Vorschautext. Ab dem Ende des Vorschautextes bricht das Lesen der Daten ab. */
		PARTIAL_PREVIEW
	}
	
	private interface LineSource {
		String readLine();
	}
	
	private StringBuilder mHint;
	
	private StringBuilder mPreviewText;
	
	private StringBuilder mPlainPreviewText;
	
	private String mDescription;
	
	private boolean mDescriptionParsed;
	
	private List<String> mKeys;
	
	private String mPassword;
	
	private boolean mInsidePreview;

	private boolean mHasPreviewDefined;

	private boolean mParsingFinished;

	/** Gibt an, ob nur der Vorschautext geparst werden soll. */
	private final boolean mParsePreviewOnly;
	
	private final ParsingOption mParsingOption;
	
	/** Gibt an, ob ein Modell des Typs PLAIN ist und damit der Text ohne \.DSC-Kommandos der
	 * Vorschautext ist.
	 */
	private boolean mPlainTextModel;
	
	/**
	 * Create a new hint parser instance with the default option {@link ParsingOption#FULL}.
	 */
	public ModelMetadataParser() {
		this(ParsingOption.FULL);
	}

	/**
	 * Create a new hint parser instance with the given parsing option.
	 */
	public ModelMetadataParser(ParsingOption option) {
		super();
		// Any option other than FULL, even null, restricts parsing to the preview.
		this.mParsePreviewOnly= !ParsingOption.FULL.equals(option);
		mParsingOption = option;
		reset(option);
	}
	
	private void parse(LineSource document) {
		// Every parse of a whole source starts from a clean state, so results from two sources
		// never mix.
		this.reset(mParsingOption);
		String line;
		while ((line = document.readLine()) != null) {
			parseLine(line);
			// Once preview-only parsing has seen the end marker, the rest of the source is left
			// unread.
			if (mParsingFinished)
				break;
		}
	}
	
	/**
	 * Reset all extracted model data. The model parsing may be continued after a reset has
	 * been done.
	 */
	public void reset() {
		reset(mParsingOption);
	}

	private void reset(ParsingOption option) {
		// In PARTIAL_PREVIEW the data counts as preview from the first line, with no begin marker
		// needed.
		this.mInsidePreview = ParsingOption.PARTIAL_PREVIEW.equals(option);
		this.mHint = new StringBuilder();
		this.mPreviewText = new StringBuilder();
		this.mPlainPreviewText = new StringBuilder();
		this.mKeys = new ArrayList<String>();
		this.mPassword = null;
		this.mParsingFinished = false;
		mDescription = "";
		mDescriptionParsed = false;
		mPlainTextModel = false;
		mHasPreviewDefined = false;
	}
	
	/**
	 * Parst die übergebene \r oder \n-freie Zeile nach den relevanten DSC-Zeilen.
	 * Verwendet dazu {@link #DSC_TEXT_BEGIN} etc. Ist {@link #mParsingFinished} gesetzt, passiert
	 * nichts.
	 */
	public void parseLine(String line) {
		if (mParsingFinished)
			return;
		
		// The first ".PWD " line wins; it is taken in any state, even inside the preview.
		if (line.startsWith(PWD) && mPassword == null) {
			mPassword = line.substring(PWD.length());
		}
		
		// Only lines starting with ".DSC " including the blank count as DSC commands.
		boolean isDsc = line.length() > 0 && line.charAt(0) == '.' && line.startsWith(".DSC ");
		// Keys are collected only in FULL mode, both inside and outside the preview.
		if (isDsc && !mParsePreviewOnly && line.startsWith(DSC_KEY)) {
			mKeys.add(line.substring(DSC_KEY.length()));
		}
		if (mInsidePreview) {
			// The end marker and HINT must be tested before the plain TEXT prefix, since ".DSC
			// TEXT END" and ".DSC TEXT HINT" also start with ".DSC TEXT ".
			if (isDsc && line.startsWith(DSC_TEXT_END)) {
				mInsidePreview = false;
				if (mParsePreviewOnly)
					mParsingFinished = true;
			} else if (isDsc && line.startsWith(DSC_TEXT_HINT)) {
				// The +1 skips the blank after the command: ".DSC TEXT HINT" has 14 characters, so
				// the hint starts at 15; a bare command adds an empty hint line.
				int dsclen = DSC_TEXT_HINT.length()+1;
				String dsc = dsclen < line.length() ? 
						line.substring(dsclen).trim() : "";
				mHint.append(dsc);
				mHint.append("\n");
			} else if (isDsc && line.startsWith(DSC_TEXT)) {
				// The text after the prefix is kept verbatim, leading blanks included.
				mPreviewText.append(line.substring(DSC_TEXT.length()));
				mPreviewText.append("\n");
			} else {
				/**
				 * Ohne .DSC TEXT wird die Zeile direkt übernommen.
				 */
				mPreviewText.append(line);
				mPreviewText.append("\n");
			}
		} else {
			if (isDsc) {
				if (line.startsWith(DSC_TEXT_BEGIN)) {
					mInsidePreview = true;
					mHasPreviewDefined = true;
				} else if (!mDescriptionParsed) {
					// The description is the rest of the first other DSC line after its first
					// blank; ".DSC My model" gives "My model". A ".DSC KEY" line there counts too.
					this.mDescription = line.substring(line.indexOf(" ")).trim();
					mDescriptionParsed = true;
				}
			} else {
				// ".MODEL" itself is matched case-sensitively, but its parameters are uppercased,
				// so "type=plain" is recognised.
				boolean isModelType = line.length() > 0 && line.charAt(0) == '.' && line.startsWith(MODEL_COMMAND);
				if (isModelType) {
					line = line.substring(MODEL_COMMAND.length()).toUpperCase();
					// ".MODEL x TYPE=plain y" becomes " X TYPE=PLAIN Y"; TYPE= is found at 3 and
					// the value runs up to the next blank, giving "PLAIN".
					int idx = line.indexOf(MODEL_TYPE_PARAMETER);
					// wurde ein Modulname angegeben (erstes Wort ohne Key), wird dieser
					// überlesen, der Key steht also nicht an Stelle 0.
					if (idx > 0) {
						idx = idx + MODEL_TYPE_PARAMETER.length();
						int blank = line.indexOf(' ', idx);
						// With no following blank, indexOf gives -1 and the value runs to the end
						// of the line.
						String modelTypeValue = blank <idx ? line.substring(idx) : line.substring(idx, blank);
						if (PLAIN_TEXT_TYPE.equals(modelTypeValue)) {
							mPlainTextModel = true;
						}
					}
				} else {
					// Empty lines and other command lines are left out of the plain preview.
					if (line.length() > 0 && line.charAt(0) != '.'){
						this.mPlainPreviewText.append(line);
						this.mPlainPreviewText.append("\n");
					}
				}
			}							
		}
			
	}

	/**
	 * Parse the given model.
	 *
	 * @param document The model to parse.
	 */
	public void parse(Reader document) {
		parse(new ReaderLineSourceAdapter(document));
	}
	
	public void parse(Iterator<String> document) {
		parse(new StringIteratorLineSourceAdapter(document));		
	}

	/**
	 * Returns the hint extracted previously from a model. 
	 */
	public String getHint() {
		// Trimming removes the newline after the last hint line.
		return mHint.toString().trim();
	}
	
	/**
	 * Gibt den bereinigten Preview-Text zurück. Ist ein Model als "Plain" deklariert,
	 * wird der komplette Text ohne DSC-Zeilen als Vorschautext geliefert.
	 */
	public String getPreviewText() {
		// An explicit preview block wins over the plain text, even for PLAIN models.
		if (mPlainTextModel && !mHasPreviewDefined)
			return mPlainPreviewText.toString();
		else
			return mPreviewText.toString();
	}
	
	/**
	 * Build a pseudo script from the extracted chunks.
	 */
	public String getExtendedPreview() {
		StringBuilder result = new StringBuilder();
		String hint = getHint();
		if (hint.length() > 0) {
			BufferedReader hintText = new BufferedReader(new StringReader(hint));
			String line;
			try {
				while ((line = hintText.readLine()) != null) {
					// Hint lines are rebuilt with CRLF endings, while the preview text appended
					// after them uses "\n".
					result.append(DSC_TEXT_HINT);
					result.append(" ");
					result.append(line);
					result.append("\r\n");
				}
				hintText.close();
			} catch (IOException e) {
				// Wird doch wohl nicht sein...
			}
		}
		result.append(getPreviewText());
		return result.toString();
	}
	
	/**
	 * Liefert die Liste der Keys zurück
	 */
	public List<String> getKeys() {
		// The live list is returned; reset replaces it, so a list held by a caller keeps the old
		// keys.
		return this.mKeys;
	}
	
	/**
	 * Liefert das Passwort eines verschlüsselten Modells als String zurück
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Should be only the preview part ("Vorspann") be parsed for the hints etc.?
	 */
	public boolean isParsePreviewOnly() {
		return this.mParsePreviewOnly;
	}

	/**
	 * Has the parsing process finished? If this is true
	 * {@link #parseLine(String)} will return without 
	 * updating the model data!
	 */
	public boolean isParsingFinished() {
		return this.mParsingFinished;
	}
	
	/**
	 * Adapter zum Parsen eines Reader Objektes
	 */
	private static class ReaderLineSourceAdapter implements LineSource {

		private final BufferedReader mReader;
		
		ReaderLineSourceAdapter(Reader reader) {
			super();
			// An existing BufferedReader is used as is instead of being wrapped again.
			if (reader instanceof BufferedReader) 
				this.mReader = (BufferedReader)reader;
			else
				this.mReader = new BufferedReader(reader);
		}
		
		/**
		 * @see de.dorrevia.mtext.util.misc.ModelMetadataParser.LineSource#readLine()
		 */
		public String readLine() {
			try {
				return mReader.readLine();
			} catch (IOException e) {
				// A read error ends the parse as if the input had ended; data already parsed is
				// kept.
				Debug.message("Error reading model meta data. " + e.toString(), 3);
				return null;
			}
		}
		
	}
	
	/**
	 * Adapter um einen String Iterator verwenden zu können
	 */
	private static class StringIteratorLineSourceAdapter implements LineSource {

		private final Iterator<String> mIterator;
		
		public StringIteratorLineSourceAdapter(Iterator<String> iterator) {
			super();
			mIterator = iterator;
		}
		
		/**
		 * @see de.dorrevia.mtext.util.misc.ModelMetadataParser.LineSource#readLine()
		 */
		public String readLine() {
			if (mIterator.hasNext())
				return mIterator.next();
			else
				return null;
		}
		
	}

	/**
	 * Liefert die Beschreibung des Models; dies ist der Rest der ersten .DSC-Zeile
	 * außerhalb des Vorschautextes (ohne .DSC TEXT BEGIN). Wird keine solche Zeile
	 * gefunden, wird der leere String zurückgegeben.
	 */
	public String getDescription() {
		return mDescription;
	}


}
