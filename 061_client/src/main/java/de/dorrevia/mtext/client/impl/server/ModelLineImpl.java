package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.docstore.model.naming.VariableValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Diese Klasse beschreibt eine Modellzeile eines MTEXT-Dokuments.
 *
 * Ein Dokument besteht aus verschiedenen Zeilen des MTextTextDocument
 * Eine Zeile kann als Text oder als Modell realisiert sein.
 * Eine Modellzeile besteht aus 3 logischen Spalten :
 *	- Modellname
 *	- Parameter
 *	- DPY (Formatierungsanweisung)
 */
public class ModelLineImpl extends DocumentLineImpl implements DocumentLine, ModelLine, Cloneable
{
	/**
	 * Der Befehl, der auf das DPY-Kommando hinweist.
	 */
	protected static final String DPY_COMMAND = "$DPY";

	/**
	 * Delimiter f?r einzelne Argumente im Original-MTEXT.
	 */
	protected static final String ARG_DELIM = ";";

	/**
	 * Wenn true, werden die Komponenten beim n?chsten Auslesen automatisch
	 * aus mFormatedContent zerlegt (decompose()).
	 */
	boolean mComponentsDirty = true;

	/**
	 * Der Modellname in dieser Zeile.
	 */
	String mModelName = "";

	/**
	 * Tempor?rer Modelname in dieser Zeile.
	 */
	String mTmpModelName = "";

	/**
	 * Liste der einzelnen Argumente.
	 */
	ArrayList mArguments = new ArrayList();

	/**
	 * Tempor?re Argumente, die beim Setzen der Komponenten aufgebaut werden.
	 */
	ArrayList mTmpArguments = null;

	/**
	 * Das DPY-Argument.
	 * "" falls nicht vorhanden.
	 */
	String mDpyArgument = "";

	/**
	 * Das tempor?re DPY-Argument.
	 * "" falls nicht vorhanden.
	 */
	String mTmpDpyArgument = "";

	/**
	 * Referenz auf die EnvironmentImpl dieser ModelLine.
	 */
	EnvironmentImpl mEnv;

	/**
	 * Referenz auf den Documentinhalt, auf dem diese ModelLine liegt.
	 */
	DocumentContentImpl mContent;

	/**
	 * Wenn true, so wird getContent() beim n?chsten Auslesen automatisch
	 * format() (setzt mFormatedContent) aufrufen !
	 */
	boolean mContentDirty = true;

	/**
	 * Zeile, die im konventionellen MTEXT-Format vorliegt, falls mContentDirty == false !
	 */
	String mFormatedContent;

	/**
	 * Konstruktor zum Erzeugen einer Kopie !
	 */
	ModelLineImpl(ModelLineImpl source)
	{
		super();
		// The copy gets its own argument list, so replacing or adding arguments on one line leaves
		// the other's list alone; the temporary fields are not copied and start at their defaults.
		mComponentsDirty = source.mComponentsDirty;
		mModelName = source.mModelName; // no clone!
		mArguments.addAll(source.mArguments); // no clone!
		mDpyArgument = source.mDpyArgument; // no clone!
		mEnv = source.mEnv;
		mContent = source.mContent;
		mContentDirty = source.mContentDirty;
		mFormatedContent = source.mFormatedContent;
	}

	/**
	 * Standard-Konstruktor.
	 *
	 * Hier wird der "Rohinput" eines TextModells geliefert, sowie eine Referenz auf die
	 * EnviromentImpl dieses Dokumentinhalts !
	 */
	ModelLineImpl(EnvironmentImpl env, String formated, DocumentContentImpl aContent)
	{
		super();
		mEnv = env;
		// setContent marks the components dirty, so name and arguments are split out of the text
		// only on first read.
		setContent(formated); // setzt auch "mComponentsDirty"
		mContent = aContent;
	}

	/**
	 *
	 * Alternativer Konstruktor, um direkt die Parameter zu ?bergeben.
	 *
	 * Das letzte Argument darf ein DPY-Argument sein.
	 */
	ModelLineImpl(EnvironmentImpl env, String modelName, Iterator arguments, DocumentContentImpl aContent)
			throws DocumentClosedException, MTextInstanceClosedException, DocumentEditedException, DocumentSignedException, JobTerminatedException, DocumentReadOnlyException, DocumentTransportedException {
		super();

		// Must be set before setComponents, otherwise the changeability check on the document is
		// skipped.
		mContent = aContent;

		setComponents(env,modelName,arguments, false);
	}

	ModelLineImpl(EnvironmentImpl env, String modelName, Object[] args, DocumentContentImpl aContent, boolean isSignaturePossible) throws DocumentClosedException, MTextInstanceClosedException, DocumentEditedException, DocumentSignedException, JobTerminatedException, DocumentReadOnlyException, DocumentTransportedException {
		super();

		mContent = aContent;

		// A null array yields a line with no arguments and no DPY argument.
		if (args != null) {
			List list = Arrays.asList(args);
			setComponents(env, modelName, list.iterator(), isSignaturePossible);
		}
		else
			setComponents(env, modelName, null, isSignaturePossible);
	}

	protected void checkInstanceClosed() throws MTextInstanceClosedException
	{
		// All three checks do nothing for a line that has no content or whose content has no
		// document.
		if (mContent != null && mContent.mDocument != null) {
			mContent.mDocument.checkInstanceClosed();
		}
	}

	protected void checkJobTerminated() throws JobTerminatedException
	{
		if (mContent != null && mContent.mDocument != null) {
			mContent.mDocument.checkJobTerminated();
		}
	}

	protected void checkDocumentClosed() throws DocumentClosedException, DocumentTransportedException
	{	
		if (mContent != null && mContent.mDocument != null) {
			mContent.mDocument.checkDocumentClosedOrTransported();
		}
	}

	/**
	 * Fehlen die tempor?ren Argumente, wird eine Exception geschmissen, ansonsten werden
	 * die Membervariablen mit den tempor?ren Werten ?berschrieben.
	 */
	protected void checkLengthAndUpdate()
	{
		// Every setter must fill all three temporary values first; name, arguments and DPY are
		// committed together here.
		if (mTmpArguments == null)
			throw new IllegalArgumentException("ModelLine implementation error.");
		mModelName = mTmpModelName;
		mArguments = mTmpArguments;
		mDpyArgument = mTmpDpyArgument;
	}

	/**
	 * Liefert die L?nge der ?bergebenen Argumente. ";" wird als Trenner
	 * zwischen den Argumenten mitgez?hlt !
	 */
	protected static int getArgumentsLength(Iterator args)
	{
		// Each argument counts its length plus one delimiter, e.g. ["ab", "c"] gives 3 + 2 = 5.
		int length = 0;
		while (args.hasNext()) {
			length += ((String)args.next()).length() + 1;
		}
		return length;
	}

	/**
	 * Liefert die L?nge des Modellnamens plus 1 f?r mImpl.mEnv.getModelNameTokenInternal().
	 */
	protected static int getModelNameLength(String modelName)
	{
		return modelName.length() + 1;
	}

	/**
	 * Liefert die L?nge des DPY-Arguments.
	 */
	protected static int getDPYLength(String dpyArgument)
	{
		return dpyArgument.length();
	}

	/**
	 * Setzt den Inhalt dieser Zeile als Original-MTEXT-Zeilen.
	 */
	protected void setContent(String line)
	{
		// The text becomes authoritative; the components are stale until decompose runs.
		mFormatedContent = line;
		mContentDirty = false;
		mComponentsDirty = true;
	}

	/**
	 * Formatiert diese ModelLine in das eigentliche eindimensionale MTEXT-Format um,
	 * falls sich die Komponenten ge?ndert haben !
	 */
	public String getContent()
	{
		// Reformats only after a component change, otherwise returns the stored text.
		if (mContentDirty) {
			format();
			mContentDirty = false;
		}
		return mFormatedContent;
	}

	/**
	 * Setzt alle Componenten auf einmal !
	 */
	protected void setComponents(EnvironmentImpl env,String modelName,Iterator arguments, boolean isSignaturePossible)
			throws DocumentSignedException, DocumentEditedException, MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentReadOnlyException, DocumentTransportedException {
		if (mContent != null) {
			// Runs before any field is written, so a line in an unchangeable document is left as
			// it was.
			mContent.checkDocumentIsChangeable(isSignaturePossible);
		}

		mEnv = env;

		// Name checks run before the temporary values are set, so a rejected name leaves the
		// committed components unchanged.
		DocumentNameValidator.checkIllegalModelReference(modelName);
		DocumentNameValidator.checkContainsFirstAsciiChars(modelName, false);
		mTmpModelName = modelName;

		mTmpArguments = new ArrayList();
		if (arguments != null) {
			while (arguments.hasNext()) {
				Object obj = arguments.next();
				String str = mEnv.toString(obj);
				// Only the last element may become the DPY argument; a DPY value anywhere else
				// reaches addTmpArgument, which rejects it.
				if (arguments.hasNext() || !isDpy(str))
					addTmpArgument(str);
				else
					mTmpDpyArgument = str; // nur das letzte Argument ist als DPY zuweisbar
			}
		}
		checkLengthAndUpdate(); 

		// The components are now authoritative and the text is rebuilt on the next getContent.
		mComponentsDirty = false;
		mContentDirty = true;
	}

	public void setModelName(String modelName)throws DocumentSignedException, DocumentEditedException, MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentReadOnlyException, DocumentTransportedException {
		if (mContent != null) {
			mContent.checkDocumentIsChangeable(false);
		}

		DocumentNameValidator.checkContainsFirstAsciiChars(modelName, false);
		
		if (mContent != null) {
			mContent.beforeContentChange();
			mContent.setInternallyModified(true);
			((DocumentImpl)mContent.getDocument()).setDirty(true);
		}

		// Check muss auf alten Parameters arbeiten !
		if (mComponentsDirty) {
			// Without this split a line built from text would keep its initial empty argument
			// list, and the rebuilt text would lose its arguments and DPY.
			decompose();
			mComponentsDirty = false;
		}
		DocumentNameValidator.checkIllegalModelReference(modelName);

		mTmpModelName = modelName;
		// The same list object is reused, not a copy.
		mTmpArguments = mArguments;
		mTmpDpyArgument = mDpyArgument;
		checkLengthAndUpdate();

		mComponentsDirty = false;
		mContentDirty = true;
	}

	/**
	 * Liefert den aktuellen Modellnamen.
	 */
	public String getModelName() throws JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException
	{
		checkDocumentClosed();
		checkInstanceClosed();
		checkJobTerminated();
		return intGetModelName();
	}

	public String intGetModelName() {
		if (mComponentsDirty) {
			decompose();
			mComponentsDirty = false;
		}

		return mModelName;
	}

	/**
	 * Alle Argumente werden mit arguments ersetzt, das DPY-Argument wird entfernt !
	 */
	public void setArguments(Object[] arguments) throws DocumentSignedException, DocumentEditedException, MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentReadOnlyException, DocumentTransportedException {
		if (mContent != null) {
			mContent.checkDocumentIsChangeable(false);
			mContent.beforeContentChange();
		}

		// All arguments are replaced, but a line built from text is split first so that it keeps
		// its model name; a null array leaves the line with no arguments.
		if (mComponentsDirty) {
			decompose();
			mComponentsDirty = false;
		}

		mTmpArguments = new ArrayList();

		if (arguments != null) {
			for(int i=0; i < arguments.length; i++) {
				// Each value goes through addTmpArgument, so an invalid or DPY-looking value
				// throws before anything is committed.
				String str = mEnv.toString(arguments[i]);
				addTmpArgument(i,str);
			}
		}

		mTmpDpyArgument = "";

		mTmpModelName = mModelName;

		checkLengthAndUpdate();
		
		if (mContent != null) {
			mContent.setInternallyModified(true);
			((DocumentImpl)mContent.getDocument()).setDirty(true);
		}
		
		mComponentsDirty = false;
		mContentDirty = true;
	}

	/**
	 * Ersetzt ab der Stelle index so viele Argumente, wie arguments enth?lt.
	 *
	 * Die anderen bleiben dabei ERHALTEN !!!
	 *
	 * DPY-Argument darf nur von MTEXT gesetzt werden !!!
	 */
	public void setArguments(int index, Object[] arguments) throws DocumentSignedException, DocumentEditedException, MTextInstanceClosedException, DocumentClosedException, JobTerminatedException, DocumentReadOnlyException, DocumentTransportedException {
		if (mContent != null) {
			mContent.checkDocumentIsChangeable(false);
		}

		if (arguments == null)
			throw new IllegalArgumentException("The parameter arguments in ModelLine.setArguments() must not be null");

		// Check muss auf alten Parameters arbeiten !
		if (mComponentsDirty) {
			decompose();
			mComponentsDirty = false;
		}

		if (index + arguments.length > mArguments.size())
			throw new IndexOutOfBoundsException("Index out of bounds " + Integer.toString(index));
		
		if (mContent != null) {
			mContent.beforeContentChange();
		}

		// Work on a copy so a value rejected below leaves the committed arguments untouched.
		mTmpArguments = (ArrayList) mArguments.clone();

		for (int i=0; i < arguments.length; i++) {
			// Removing at the same index drops arguments.length consecutive entries; e.g. index 1
			// and two values over [a, b, c, d] leaves [a, d], and the inserts below give [a, x, y,
			// d].
			mTmpArguments.remove(index);
		}

		for (int i=0; i < arguments.length; i++) {
			String str = mEnv.toString(arguments[i]);
			addTmpArgument(index + i, str);
		}

		// The DPY argument is dropped even though the other arguments are kept.
		mTmpDpyArgument = "";

		mTmpModelName = mModelName;

		checkLengthAndUpdate();

		if (mContent != null) {
			mContent.setInternallyModified(true);
			((DocumentImpl)mContent.getDocument()).setDirty(true);
		}
		
		mComponentsDirty = false;
		mContentDirty = true;
	}

	/**
	 * Liefert alle Parameter !
	 *
	 * DPY-Parameter wird nicht mitgegeben !!!
	 */
	public Object[] getArguments() throws JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException
	{
		checkDocumentClosed();
		checkInstanceClosed();
		checkJobTerminated();
		return intGetArguments();
	}

	public Object[] intGetArguments() {
		if (mComponentsDirty) {
			decompose();
			mComponentsDirty = false;
		}

		// Returns a fresh array, so callers cannot change the argument list through it.
		Object[] ret = new Object[mArguments.size()];

		for(int i=0;i<mArguments.size();i++) {
			ret[i] = mArguments.get(i);
		}

		return ret;
		
	}

	/**
	 * Liefert ein spezielles Argument !
	 */
	public Object getArguments(int index) throws IndexOutOfBoundsException, JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException
	{
		checkDocumentClosed();
		checkInstanceClosed();
		checkJobTerminated();
		return intGetArguments(index);
	}

	public Object intGetArguments(int index) throws IndexOutOfBoundsException {
		if (mComponentsDirty) {
			decompose();
			mComponentsDirty = false;
		}

		return mArguments.get(index);
	}
	
	public String toString() {
		return getContent();
	}

	/**
	 * Liest den Modellnamen, das DPY-Argument und mArguments aus mFormatedContent ab !
	 */
	protected void decompose() {
		String formatedContent = mFormatedContent;

		// With delimiters returned as tokens, two adjacent delimiters give no empty token between
		// them; lastTokenWasEmpty detects that and records an empty argument. E.g. "Xname;a;;b;"
		// yields name "name" and arguments [a, "", b, ""].
		StringTokenizer tokenizer = new StringTokenizer(formatedContent, ARG_DELIM, true);
		boolean firstToken = true;
		boolean lastTokenWasEmpty = false;
		String currentToken = null;

		while (tokenizer.hasMoreTokens()) {
			currentToken = tokenizer.nextToken();

			if (ARG_DELIM.equals(currentToken)) {
				if (lastTokenWasEmpty) {
					mArguments.add("");
				}

				lastTokenWasEmpty = true;
			}
			else {
				lastTokenWasEmpty = false;

				// The first non-delimiter token is the name minus its one-character prefix; a DPY
				// token at any later position goes to mDpyArgument, not only at the end.
				if (firstToken) {
					// Modellname
					mModelName = currentToken.substring(1);// entferne Modellnamen-Pr?fix
					firstToken = false;
				}
				else if (isDpy(currentToken)) {
					// DPY Argument
					mDpyArgument = currentToken;
				}
				else {
					// normales Argument
					mArguments.add(currentToken);
				}
			}
		}

		// A trailing delimiter means an empty last argument, which the loop does not add.
		if (ARG_DELIM.equals(currentToken)) {
			// Trennzeichen ganz ans Ende (mit "" am Ende !)
			mArguments.add("");
		}

		mComponentsDirty = false;
	}

	/**
	 * Formatiert Modellname, Argumente und DPY-Argument zusammen und l?dt sie in mFormatedContent.
	 */
	protected void format() {
		Iterator args = mArguments.iterator();

		StringBuffer formatedValue = new StringBuffer();
		// Layout is name token, name, each argument after a delimiter, DPY last. E.g. name "m",
		// arguments [a, b] and DPY "$DPY x" give the token followed by "m;a;b;$DPY x".
		formatedValue.append(mEnv.getModelNameTokenInternal());
		formatedValue.append(mModelName);

		while (args.hasNext()) {
			formatedValue.append(ARG_DELIM);
			String value = (String) args.next();
			// A null argument leaves an empty field between its delimiters.
			if (value != null)
				formatedValue.append(mEnv.toString(value));
		}

		// An empty DPY argument adds no delimiter, so no empty field appears at the end.
		if (mDpyArgument.length() > 0) { // nur formatierte
			formatedValue.append(ARG_DELIM);
			formatedValue.append(mDpyArgument);
		}

		mFormatedContent = formatedValue.toString();
	}

	public Object clone() {
		return new ModelLineImpl(this);
	}

	/**
	 * Pr?ft den Wert eines Arguments.
	 */
	protected void checkArgument(String aArgument) {
		VariableValidator.checkVariableValue(aArgument);
	}

	/**
	 * F?gt das Argument am ENDE der tempor?ren Arguments hinzu.
	 */
	protected void addTmpArgument(String aArgument) {
		addTmpArgument(mTmpArguments.size(), aArgument);
	}

	/**
	 * F?gt das Argument an einer bestimmten Stelle zu den tempor?ren Argumenten hinzu, die bei 0 beginnen !!!
	 * DPY-Argumente d?rfen nicht direkt gesetzt werden.
	 */
	protected void addTmpArgument(int aIndex, String aArgument) {
		checkArgument(aArgument);

		if (!isDpy(aArgument))
			mTmpArguments.add(aIndex, aArgument);
		else
			throw new IllegalArgumentException("DPY cannot be set manually.");
	}

	/**
	 * Pr?ft ob aCurrentToken ein DPY-Argument ist.
	 */
	protected boolean isDpy(String aCurrentToken) {
		if (aCurrentToken == null)
			return false;

		// Leading blanks and case are ignored: " $dpy 1" counts as DPY, "$DP" is too short.
		String stripped = aCurrentToken.trim();

		if (stripped.length() < DPY_COMMAND.length())
			return false;
		else {
			stripped = stripped.substring(0, DPY_COMMAND.length());
			if (stripped.equalsIgnoreCase(DPY_COMMAND)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Liefert die wievielte Modellzeile in Bezug auf das Gesamtdokument diese Zeile ist.
	 *
	 * -1, falls die Zeile zu keinem Dokumentinhalt geh?rt.
	 */
	public int getSequenceInDocument()	{
		if (mContent == null)
			return -1;

		Iterator lines =mContent.getContentLinesIterator();
		// Counts only model lines, starting at 1; if this line is not found the total number of
		// model lines is returned.
		int modelCount = 0;
		while (lines.hasNext()) {
			Object line = lines.next();

			if (line instanceof ModelLineImpl) {
				modelCount++;
			}

			if (line == this) {
				return modelCount;
			}
		}

		return modelCount;
	}
}
