package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.StringList;

/**
 * Ein einfacher Documentfilter arbeitet mit einer Ansammlung von Platzhalterregeln
 * und akzeptiert somit alle Dokumente, die auf IRGENDEINE der Regeln zutreffen.
 * Jede Regel besteht aus dem Namen des Dokuments oder einem mit einem '*' beendeten
 * Dokumentnamen.<p>
 *
 * Wenn ein Dokument mit dem Anfang einer '*'-Regel übereinstimmt, wird es berücksichtigt,
 * ansonsten nur bei exakter Übereinstimmung.
 */
public class SimpleDocumentFilter extends DocumentFilter {

  /**
   * Each list stays null until the first rule of its kind is added. The check treats two null
   * lists as no rules.
   */
  private StringList mMasks = null;
  private StringList mNames = null;

  private static final boolean DEFAULT_DEFAULT_ANSWER = true;
  private boolean mDefaultAnswer = DEFAULT_DEFAULT_ANSWER;

  // Zeichen, das das Ende einer Pattern-Maske kennzeichnet.
  private static final String MASKSIGNAL = "*";

  /**
   * Erzeugt einen Filter, der alle Argumente uneingeschränkt akzeptiert.
   */
  public SimpleDocumentFilter() {
    // Without rules and with a default answer of true, every document is accepted.
    this(null, DEFAULT_DEFAULT_ANSWER) ;
  }

  /**
   * Erzeugt einen Filter mit den angegebenen Regeln.
   */
  public SimpleDocumentFilter(StringList filters) {
    this(filters, DEFAULT_DEFAULT_ANSWER) ;
  }

  /**
   * Erzeugt einen Filter mit den angegebenen Regeln.
   *
   * @param filters die zu verwendenden Maskenteile.
   * @param defaultAnswer Antwort, wenn keine Regeln vorhanden sind. Wenn true,
   * werden dann alle Objekte uneingeschränkt akzeptiert.
   */
  public SimpleDocumentFilter(StringList filters, boolean defaultAnswer) {
    setFilters(filters) ;
    mDefaultAnswer = defaultAnswer ;
  }

	/**
	 * Setzt die Filterliste, d.h. die Erlaubten Dokumente.
	 * Wenn null übergeben wird, wird die alte Konfiguration beibehalten.
	 *
	 * @param filters die zu verwendenden Maskenteile.
	 */
	public void setFilters(StringList filters) {
		// A null list keeps the current rules. An empty list clears them, but any list that
		// already existed stays non-null, so afterwards everything is rejected instead of getting
		// the default answer.
		if (filters == null)
			return ;

		if (mMasks != null)
			mMasks.clear() ;
		if (mNames != null)
			mNames.clear() ;

		String item = null ;

		// Durch alle Elemente durchgehen, und zum passenden
		// Container hinzufügen.

		StringList.StringIterator items = filters.iterator() ;
		while (items.hasNext()) {
			item = items.next() ;
			addFilter(item) ;
		}
	}

	/**
	 * Fügt der Filterliste ein Dokument als Teil hinzu.
	 *
	 * @param folder der Foldername.
	 * @param docName der Dokumentname.
	 */
	public void addFilter(String folder, String docName) {
		addFilter(getFullName(folder, docName)) ;
	}

	/**
	 * Fügt der Regelliste einen weiteren Teil hinzu.
	 * Füge auf jeden Fall den MUser Model Path ein.
	 * z.B.:
	 * <pre>
	 *  Folders.Beispiel.Logos.Logo1
	 *  Folders.Beispiel.Logos.*
	 * </pre>
	 *
	 * @param filter der Dokumentenpfad mit evtl. Wildcard und '.' an Stelle '\'
	 */
	public void addFilter(String filter) {
		// A null filter throws NullPointerException.
		if (filter.endsWith(MASKSIGNAL)) {
			if (mMasks == null)
				mMasks = new StringList() ;
			// Only the trailing '*' is stripped: "Folders.A.*" becomes the prefix "Folders.A.". A
			// lone "*" becomes an empty prefix that matches every name.
			mMasks.add( filter.substring(0, filter.length() - MASKSIGNAL.length()) ) ;
		} else {
			if (mNames == null)
				mNames = new StringList() ;
			mNames.add(filter) ;
		}
	}

  /**
   * Liefert zurück, ob das als Dokumentenname (inclusive aller Folderpfade)
   * übergebene Dokument die Bedingungen erfüllt.
   *
   * Teste alle Dokumente gegen alle gespeicherten Regeln.
   * <br>
   * @param docName  HAUPT Name (inclusive aller Folderpfade)
   * @return  returns TRUE, falls Bedingungen erfüllt
   */
  public boolean isDocumentSatisfying(String docName) {

	  // Wenn keine Regeln vorhanden sind, wird das Standardergebnis
	  // zurückgeliefert.

	  if (mNames == null && mMasks == null)
		  return mDefaultAnswer ;

	  // Entspricht der Name einer der Wildcard Masken?

	  if (mMasks != null) {
			StringList.StringIterator items = mMasks.iterator() ;
			while (items.hasNext()) {
				// Case-sensitive prefix match. Masks are tried before exact names, and the first
				// hit accepts the document.
				if (docName.startsWith(items.next()) )
					return true;
			}
	  }

	  // Entspricht der Name einem der exakten Namen?

	  if (mNames != null) {
			StringList.StringIterator items = mNames.iterator() ;
			while (items.hasNext()) {
				if (docName.equals(items.next()) )
					return true;
			}
		}

		return false ;
	}

} // class SimpleDocumentFilter
