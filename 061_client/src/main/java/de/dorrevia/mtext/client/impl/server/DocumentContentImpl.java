package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ChangeableDocumentContent;
import de.dorrevia.mtext.api.Document;
import de.dorrevia.mtext.api.DocumentClosedException;
import de.dorrevia.mtext.api.DocumentContent;
import de.dorrevia.mtext.api.DocumentContentNotAvailableException;
import de.dorrevia.mtext.api.DocumentEditedException;
import de.dorrevia.mtext.api.DocumentImportException;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentLineIterator;
import de.dorrevia.mtext.api.DocumentReadOnlyException;
import de.dorrevia.mtext.api.DocumentSignedException;
import de.dorrevia.mtext.api.DocumentTransportedException;
import de.dorrevia.mtext.api.JobTerminatedException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.api.ModifyingDocumentLineIterator;
import de.dorrevia.mtext.api.TextLine;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

/**
 * Inhaltsabschnitt eines Dokuments.
 * 
 */
public class DocumentContentImpl implements DocumentContent, ChangeableDocumentContent, java.util.Collection
{

    public static class DocumentContentSnapshot
    {
        protected BaseAwareList mContentLines = new BaseAwareList();
        protected int mSgnCount;
    }
    
    /**
     * Copies from the given content, not from this object. Each content line is cloned, so later
     * changes to the lines do not reach the snapshot. Inserted and appended lines are not
     * captured; take the snapshot after cumulateContent if they matter.
     */
    public DocumentContentSnapshot createContentSnapshot(DocumentContentImpl content)
    {
        DocumentContentSnapshot result = new DocumentContentSnapshot();
        java.util.Iterator it = content.mContentLines.iterator();
        while (it.hasNext())
            result.mContentLines.add((DocumentLine) ((DocumentLineImpl) it.next()).clone());
        result.mSgnCount = content.mSgnCount;
        return result;
    }
    
    /**
     * Takes over the snapshot's list itself rather than copying it, so later edits to this content
     * also change that snapshot. Inserted and appended lines are dropped and the inserted
     * signature count is reset, because a snapshot only holds content lines and mSgnCount. The
     * local content is marked stale.
     */
    public void restoreContent(DocumentContentSnapshot snapshot)
    {
        mInsertedLines.clear();
        mContentLines = snapshot.mContentLines;
        mAppendedLines.clear();
        mViolentLines = false;
        mLocalContentUptodate = false;
        mSgnCount = snapshot.mSgnCount;
        mSgnCountInserted = 0;
    }
       
    public DocumentContentImpl(DocumentImpl document)
    {
        mDocument = document;
        mInsertedLines = new BaseAwareList();
        mContentLines = new BaseAwareList();
        mAppendedLines = new BaseAwareList();

        // "#" stays the model token if reading it from the environment fails for any reason.
        mModelToken = "#";
        try {
            mModelToken = String.valueOf(document.getJobImpl().getMText().getEnvironment().getModelNameToken());
        }
        catch (Exception e) {
            // do nothing
        }
                
        // A new content counts as internally modified until someone resets the flag.
        mInternallyModified = true;
        mSgnCount = 0;
        mSgnCountInserted = 0;
    }
    
    /**
     * Gibt die Anzahl der Signaturen in den Inhalt der Basis zurück.
     * 
     * @return Anzahl der Signaturen in den Inhalt der Basis.
     */
    public int getSgnCount()
    {
        return mSgnCount;        
    }
    
    /**
     * Modifiziert die Anzahl der Signaturen in den Inhalt der Basis.
     * 
     * @param val Neue Anzahl der Signaturen in den Inhalt der Basis.
     */
    public void setSgnCount(int val)
    {
        mSgnCount = val;
    }
    
    /**
     * Gibt die Anzahl der Signaturen im temporär eingefügeten Dokumentinhalt zurück.
     * 
     * @return Anzahl der Signaturen im temporär eingefügeten Dokumentinhalt.
     */
    public int getSgnCountInserted()
    {
        return mSgnCountInserted;
    }

    /**
     * Modifiziert die Anzahl der Signaturen im temporär eingefügten Dokumentinhalt.
     * 
     * @param val Neue Anzahl der Signaturen im temporär eingfügten Dokumentinhalt.
     */
    public void setSgnCountInserted(int val)
    {
        mSgnCountInserted = val;
    }

    /**
     * Gibt zurück, ob seit der letzten Kumulierung Zeilen hinzugefügt bzw. eingefügt wurden.
     * 
     * @return <b>true</b>, falls solche Zeilen vorhanden sind.
     */
    public boolean isViolent()
    {
        return mViolentLines;
    }

    /**
     * Bereitet {@link ModelLine}-Objekt (daher mit Prüfungen) vor.
     * 
     * @param modelName Modellname.
     * @param arguments Argumente.
     * @throws MTextRuntimeException Unerwarteter Zustand beim Vorbereiten der Modellzeile.
     * @throws JobTerminatedException Abgebrochener Job.
     * @throws DocumentReadOnlyException Arbeit auf schreibgeschütztem Dokument nicht gestattet.
     * @throws DocumentClosedException Closed Dokument.
     * @throws DocumentEditedException Beim Speichern auf zwischenzeitlich bearbeitetes Dokument gestoßen.
     * @throws MTextInstanceClosedException MTextInstanz wurde beendet.
     */
    protected ModelLineImpl prepareModelLine(String modelName, Object[] arguments) throws MTextRuntimeException, JobTerminatedException, DocumentReadOnlyException,
            DocumentClosedException, DocumentEditedException, MTextInstanceClosedException
    {
        // Preparing a signature line must not fail for signing reasons, so a
        // DocumentSignedException here is turned into an unchecked MTextRuntimeException.
        try {
            return new ModelLineImpl((EnvironmentImpl)mDocument.getJobImpl().getMText().getEnvironment(), modelName, arguments, this, true);
        }
        catch (DocumentSignedException e) {
            throw new MTextRuntimeException("Unexpected condition in prepareModelLine", e);
        }
    }

    /**
     * The checks run in this order, so the first failing one decides which exception the caller
     * sees. The signed check is skipped when allowSigned is true.
     */
    void checkDocumentIsChangeable(boolean allowSigned) throws DocumentReadOnlyException, JobTerminatedException, DocumentClosedException, MTextInstanceClosedException,
            DocumentEditedException, DocumentSignedException, DocumentTransportedException
    {
        mDocument.checkInstanceClosed();
        mDocument.checkDocumentClosedOrTransported();
        mDocument.checkDocumentReadOnly();
        mDocument.checkJobTerminated();
        mDocument.checkDocumentWasEdited();
        mDocument.checkResolveRequested();
        if (!allowSigned)
            checkSigned();
    }
    
    /**
     * Without a document no check runs at all, so the content stays readable.
     */
    void checkDocumentIsReadable() throws JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException
    {
        if (mDocument != null) {
            mDocument.checkInstanceClosed();
            mDocument.checkDocumentClosedOrTransported();
            mDocument.checkJobTerminated();
        }
    }

    /**
     * Bereitet {@link ModelLine}-Objekt (daher mit Prüfungen) vor.
     * 
     * 
     * @param modelName Modellnamen.
     * @param arguments Modellargumente.
     * @return Das vorbereitete Modellzeilenobjekt.
     * @throws IllegalArgumentException Simples: Modellzeilen-Namen.
     * @throws DocumentReadOnlyException Arbeit auf schreibgeschütztem Dokument nicht gestattet.
     * @throws JobTerminatedException Abgebrochender Job.
     * @throws DocumentClosedException Gecloses Dokument.
     * @throws MTextInstanceClosedException MTextInstanz wurde beendet.
     * @throws DocumentSignedException Arbeit an signiertem Dokument nicht gestattet.
     * @throws DocumentEditedException Beim Speichern auf Dokument standtgetroffen, welches in der Zwischenzeit editiert wurde.
     */
    protected ModelLineImpl prepareCheckModelLine(String modelName, Object[] arguments) throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException,
            DocumentClosedException, MTextInstanceClosedException, DocumentEditedException, DocumentSignedException
    {
        mDocument.checkClassicContent();
        return new ModelLineImpl((EnvironmentImpl)mDocument.getJobImpl().getMText().getEnvironment(), modelName, arguments, this, false);
    }

    /**
     * Bereitet {@link TextLine}-Objekt vor.
     * 
     * @param text Zur prüfender Text.
     * @return Vorbereitetes Textzeilenobjekt.
     */
    protected TextLineImpl prepareTextLine(String text)
    {
        return new TextLineImpl(text, this);
    }

    /**
     * Bereitet {@link TextLine}-Objekt vor (daher mit Prüfungen).
     * @param text Zur prüfender Text.
     * @param checkClassic Gegebenenfalls auf GuT Kompatibilität prüfen.
     * @return Vorbereitetes Textzeilenobjekt.
     * @throws IllegalArgumentException Simples: Argment == null.
     * @throws DocumentReadOnlyException Arbeit auf schreibgeschütztem Dokument nicht gestattet.
     * @throws JobTerminatedException Abgebrochener Job.
     * @throws DocumentClosedException Closed Dokument.
     * @throws MTextInstanceClosedException MTextInstanz wurde beendet.
     * @throws DocumentSignedException Dokument wurde bereits Signiert.
     * @throws DocumentEditedException Beim Speichern auf Dokument stolpern, wellches in der Zwischenzeit editiert wurde.
     */
    protected TextLineImpl prepareCheckTextLine(String text, boolean checkClassic) throws IllegalArgumentException, DocumentReadOnlyException,
            JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentEditedException,
            DocumentSignedException, DocumentTransportedException
    {
        // Null and signature text are rejected before any document state check.
        // IllegalArgumentException therefore wins over the state exceptions.
        if (text == null || isSignatureLine(text))
            throw new java.lang.IllegalArgumentException("Cannot add line to content (null or #SGN).");
            
        if (checkClassic)
            mDocument.checkClassicContent();
        checkDocumentIsChangeable(false);
        DocumentNameValidator.checkStringNotNull(text);
        DocumentNameValidator.checkContainsFirstAsciiChars(text, true);
        return prepareTextLine(text);
    }

    /**
     * Die Zeile behandeln wir als Modellzeile (ModelLineImpl), wenn sie mit
     * der richtigen Zeichen beginnt.
     * @return true, fall der Inhalt als Zeile als Modellzeile zu interpretieren ist.
     */
    boolean isModelLine(String text)
    {
        // Only the first character of the model token is compared. Null or empty text is never a
        // model line.
        if (text != null && text.length() > 0) {
            if (text.charAt(0) == mModelToken.charAt(0))
                return true;
        }
        return false;
    }

    /**
     * Bereitet ein entsprechendes {@link DocumentLine}-Element vor.
     * 
     * @param text Der zur Aufbereitende Text.
     * @return {@link ModelLine} oder {@link TextLine} um Text zu enthalten.
     */
    protected DocumentLine prepareDocumentLine(String text)
    {
        // Zeilen, die mit dem Modellzeichen beginnen, werden als ModelLine behandelt.
        if (isModelLine(text) && mDocument != null)
            return new ModelLineImpl((EnvironmentImpl)mDocument.getJobImpl().getMText().getEnvironment(), text, this);
        else
            return new TextLineImpl(text, this);
    }

    /**
     * True for "#SGN" alone or for "#SGN" followed directly by ';'. The match is case-sensitive.
     * For example, "#SGN;x" and "#SGN" match, but "#SGNX", "#sgn;x" and "#SG" do not.
     */
    private boolean isSignatureLine(String text)
    {
        int sgnNameLen = "#SGN".length();
        int textLen = text.length();
        if (textLen < sgnNameLen)
            return false;
        
        if (text.startsWith("#SGN")) {
            if (textLen > sgnNameLen) {
                if (text.charAt(sgnNameLen) == ';')
                    return true;
            }
            else {
                return true;
            }
        }
            
        return false;
    }
    
    public void checkSigned() throws DocumentSignedException
    {
        if (isSigned())
            throw new DocumentSignedException("Document is signed.", mDocument);        
    }
    
    /**
     * Gibt <b>true</b>, falls eingefügte und/oder angehängte Dokumente existieren.
     * @return true, falls eingefügte und/oder angehängte Dokumente existieren.
     */
    boolean hasAdditionalLines()
    {
        return mInsertedLines.size() > 0 || mAppendedLines.size() > 0;
    }

    /**
     * Liefert ListIterator zu den eingefügten Zeilen (insertDocument).
     * 
     * @return ListIterator zu den eingefügten Zeilen (insertDocument).
     */
    public java.util.ListIterator getInsertedLinesIterator()
    {
        return mInsertedLines.listIterator();
    }

    /**
     * Liefert ListIterator zu den angehängten Zeilen (addDocument).
     * 
     * @return ListIterator zu den angehängten Zeilen (addDocument).
     */
    public java.util.ListIterator getAppendedLinesIterator()
    {
        return mAppendedLines.listIterator();
    }
    
    /**
     * Liefert ListIterator zum Dokumentinfhalt.
     * 
     * @return ListIterator für den Zugriff auf die Zeilen des Dokuments.
     */
    java.util.ListIterator getContentLinesIterator()
    {
        return mContentLines.listIterator();
    }

    /**
     * Iterator zu allen Zeilen im Zusammenhang mit diesem Dokument:
     * eingefügten, Inhalts- und angehängten Zeilen, in dieser Reihenfolge.
     * 
     * @return Iterator für den Lesezugriff auf den Dokumentinhalt.
     */
    public java.util.Iterator<DocumentLine> getCumulatedContentIterator()
    {
        // The order is inserted lines, content lines, appended lines, the same as after
        // cumulateContent.
        java.util.ListIterator[] iterators = new java.util.ListIterator[3];
        iterators[0] = mInsertedLines.listIterator();
        iterators[1] = mContentLines.listIterator();
        iterators[2] = mAppendedLines.listIterator();

        return new MultiArrayListIterator(iterators);
    }

    /**
     * Führt eingefügte und angehängte Zeilen mit dem Dokumentinhalt zusammen,
     * so dass im Ergebnis nur noch die Zeilen des Dokumentinhaltes vorhanden sind.
     */
    void cumulateContent()
    {
        // Inserted lines go in at index 0 as one block, so they keep their order ahead of the old
        // content. Appended lines then go at the end. The inserted signature count moves into
        // mSgnCount, so isSigned() gives the same result before and after.
        mContentLines.addAll(0, mInsertedLines);
        mContentLines.addAll(mAppendedLines);
        mInsertedLines.clear();
        mAppendedLines.clear();
        mSgnCount += mSgnCountInserted;
        mSgnCountInserted = 0;
        mViolentLines = false;
    }
    
    void loadFromContent(TaskResultContent content) throws de.dorrevia.mtext.docstore.content.Content.ContentCompressionException
    {
        int counter;
        // Lines are added after any existing content lines and are not cleared first. The
        // signature count is taken from the task result, not recounted from the lines.
        for (counter = 0; counter < content.getMainTextContentLineCount(); counter++)
            mContentLines.add(prepareDocumentLine(content.getMainTextContentLine(counter)));
        mSgnCount = content.getSgnCount();
    }

    void loadFromContent(java.io.Reader content) throws java.io.IOException
    {
        java.io.BufferedReader reader = new java.io.BufferedReader(content);
        String line;
        // The count is rebuilt here from the "#SGN" lines read, but the lines are still added
        // after any existing content. The reader is not closed here.
        mSgnCount = 0;
        while ((line = reader.readLine()) != null) {
            mContentLines.add(prepareDocumentLine(line));
            if (isSignatureLine(line))
                mSgnCount++;
        }
        
        setInternallyModified(true);
    }
    
    /**
     * Neither notifies the document nor marks it dirty.
     */
    public void clear()
    {
        mInsertedLines.clear();
        mContentLines.clear();
        mAppendedLines.clear();
        mSgnCount = 0;
        mSgnCountInserted = 0;
        mViolentLines = false;
    }
    
    public void clearContentLines()
    {
        // Inserted and appended lines, and mSgnCountInserted, are kept.
        mContentLines.clear();
        mSgnCount = 0;
    }

    /**
     * Replaces any earlier inserted lines instead of adding to them.
     */
    void insertAll(java.util.Iterator<String> it)
    {
        beforeContentChange();
        mInsertedLines.clear();
        java.lang.String line;
        while (it.hasNext()) {
            line = it.next();
            mInsertedLines.add(prepareDocumentLine(line));
        }
        mViolentLines = true;
        setInternallyModified(true);
        setDocumentDirty(true);
    }
    
    void addAll(java.util.Iterator<String> it)
    {
        beforeContentChange();
        java.lang.String line;
        while (it.hasNext()) {
            line = it.next();
            mAppendedLines.add(prepareDocumentLine(line));
        }
        mViolentLines = true;
        setInternallyModified(true);
        setDocumentDirty(true);
    }
    
    /**
     * Fügt einen auf einen Dokumentinhalt wirkenden ListIterator ein.
     * 
     * @param it ListIterator auf einen anderen Dokumentinhalt.
     */
    void insertAllToContent(java.util.ListIterator<DocumentLine> it)
    {
        beforeContentChange();
        // The running index keeps the source order while putting the whole block in front of the
        // existing lines.
        int i = 0;
        while (it.hasNext())
            mContentLines.add(i++, it.next());
        setInternallyModified(true);
        setDocumentDirty(true);
    }
    
    /**
     * Fügt eine Zeile an den Dokumentinhalt an.
     * 
     * @param line Eine hinzuzufügende Zeile.
     * @return Ist immer <b>true</b>.
     */
    public boolean addLineToContent(java.lang.String line)
    {
        // Signature lines must go through addSignLineToContent, which also increments mSgnCount.
        if (line == null)
            throw new IllegalArgumentException("Cannot add line to content (null).");
        if (isSignatureLine(line))
            throw new IllegalArgumentException("Cannot add line to content (#SGN).");
        beforeContentChange();
        mContentLines.add(prepareDocumentLine(line));
        setInternallyModified(true);
        setDocumentDirty(true);
        return true;
    }

    /**
     * Fügt eine Zeile in den Dokumentinhalt ein.
     * 
     * @param line Eine hinzuzufügende Zeile.
     * @return Ist immer <b>true</b>.
     * @throws IllegalArgumentException Simples: Argument = null, Abbruch.
     */
    public boolean insertLineToContent(String line)
    {
        if (line == null)
            throw new IllegalArgumentException("Cannot add line to content (null).");
        if (isSignatureLine(line))
            throw new IllegalArgumentException("Cannot add line to content (#SGN).");
        beforeContentChange();
        mContentLines.add(0, prepareDocumentLine(line));
        setInternallyModified(true);
        setDocumentDirty(true);
        return true;
    }

    boolean addAllToContent(java.util.Iterator<DocumentLine> it)
    {
        beforeContentChange();
        while (it.hasNext())
            mContentLines.add(it.next());
        setInternallyModified(true);
        setDocumentDirty(true);
        return true;
    }
    
    boolean isInternallyModified()
    {
        // Pending inserted or appended lines always count as a modification, whatever the flag
        // says.
        if (mAppendedLines.isEmpty() && mInsertedLines.isEmpty() && !mInternallyModified)
            return false;
        return true;
    }
    
    void setInternallyModified(boolean value)
    {
        mInternallyModified = value;
    }
    
    void setDocumentDirty(boolean value)
    {
        if (mDocument != null)
            mDocument.setDirty(value);
    }

    void beforeContentChange()
    {
        if (mDocument != null)
            mDocument.beforeContentChanged();
        // Any change makes the locally held content stale.
        mLocalContentUptodate = false;
    }

    boolean isSigned()
    {
        // Signatures already in the content and ones inserted but not yet cumulated both count.
        return mSgnCount > 0 || mSgnCountInserted > 0;
    }

    
    /**
     * Gibt das Dokumentobjekt zurück, wozu der Inhalt gehört.
     * 
     * @return Das Dokumentobjekt, wozu der Inhalt gehört.
     * @see de.dorrevia.mtext.api.DocumentContent#getDocument()
     */
    public Document getDocument()
    {
        return mDocument;
    }

    /**
     * Liefert einen (nicht schreibenden) DocumentLineIterator für den Dokumentinhalt (ohne
     * eingefügte bzw. Angehängte Zeilen). Dazu wird vorher Dokumentinhalt, eingefügte und 
     * angehängte Zeilen kumuliert.
     * 
     * @return Iterator auf den Dokumentinhalt.
     * 
     * @throws DocumentContentNotAvailableException Dokumentinhalt nicht verfügbar.
     * @throws JobTerminatedException Abgebrochener Job.
     * @throws DocumentTransportedException Transportiertes Dokumentobjekt.
     */
    public DocumentLineIterator getDocumentLineIterator() throws DocumentContentNotAvailableException, JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentTransportedException
    {
        mDocument.checkInstanceClosed();
        mDocument.checkDocumentClosedOrTransported();
        mDocument.checkContentNotAvailable();
        mDocument.checkClassicContent();
        mDocument.checkJobTerminated();
        
        // Pending inserted and appended lines are merged into the content first, so the iterator
        // sees all lines in their final order. This also moves mSgnCountInserted into mSgnCount.
        cumulateContent();

        return new DocumentLineIteratorImpl(this);
    }

    /**
     * Gibt <b>true</b>, wenn ein Dokumentinhalt zur Verfügung steht.
     */
    public boolean isAvailable()
    {
        return mDocument.isContentAvailable();
    }
    
    /**
     * Fügt Modellzeile hinzu.
     * 
     * @param modelName Modellzeilenname.
     * @param arguments Modellzeilenargumente.
     * @return Referenz auf Modellzeile.
     * @throws IllegalArgumentException Simples: Modellzeilenname und alles ansonsten.
     * @throws DocumentReadOnlyException Verboten: Arbeit auf schreibgeschütztem Dokument.
     * @throws JobTerminatedException Simples: Abgebrochener Job was sonst.
     * @throws DocumentClosedException Closetes Dokument.
     * @throws MTextInstanceClosedException MTextinstanz wurde beendet.
     * @throws DocumentSignedException Arbeit and signiertes Dokument verboten.
     * @throws DocumentEditedException Standpunkt zu erreichen auf Dokument, welches in der Zwischenzeit bearbeitet wurde.
     */
    public ModelLine addModelLine(String modelName, Object[] arguments) throws IllegalArgumentException, DocumentReadOnlyException,
            JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentSignedException, DocumentEditedException
    {
        beforeContentChange();
        ModelLineImpl result = prepareCheckModelLine(modelName, arguments);
        // If the document has content available, the line goes straight into the content lines.
        // Otherwise it waits in the appended list until cumulateContent merges it. Either way the
        // content counts as changed until the next cumulation.
        if (mDocument != null && mDocument.isContentAvailable())
            mContentLines.add(result);
        else
            mAppendedLines.add(result);
        mViolentLines = true;
        setInternallyModified(true);
        setDocumentDirty(true);
        return result;
    }

    /**
     * Fügt ein Line mit normalem Inhalt zum Dokument hinzu.
     * 
     * @param text Zeileninhalt.
     * @return Referenz auf die neue Zeile.
     * @throws IllegalArgumentException Simples: Inhalt = null.
     * @throws DocumentReadOnlyException Verboten: Arbeit auf schreibgeschütztem Dokument.
     * @throws JobTerminatedException Simples: Abgebrochener Job.
     * @throws DocumentClosedException Verboten: Closetes Dokument.
     * @throws MTextInstanceClosedException Verboten: MTextInstanz wurde beendet.
     * @throws DocumentEditedException Standpunkt von Dokument beim Speichern verraten, welcher mittlerweile verändert wurde.
     */
    public TextLine addTextLine(String text) throws IllegalArgumentException, DocumentReadOnlyException,
            JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentSignedException,
            DocumentEditedException, DocumentTransportedException
    {
        return addTextLine(text, true);
    }

    public TextLine addTextLine(String text, boolean checkClassic)
        throws IllegalArgumentException, DocumentReadOnlyException, JobTerminatedException, DocumentClosedException,
            MTextInstanceClosedException, DocumentSignedException, DocumentEditedException, DocumentTransportedException
    {
        // The checks run before beforeContentChange, so a rejected line leaves the document
        // un-notified.
        TextLineImpl result = prepareCheckTextLine(text, checkClassic);
        beforeContentChange();
        if (mDocument != null && mDocument.isContentAvailable())
            mContentLines.add(result);
        else
            mAppendedLines.add(result);
        mViolentLines = true;
        setInternallyModified(true);
        setDocumentDirty(true);
        return result;
    }
    

    /**
     * Liefert einen {@link ModifyingDocumentLineIterator}, welcher zum Dokumentinhalt
     * Einfügungen, Ersetzungen und Löschungen erlaubt.
     * @return Der gewünschte Modifizierungsiterator.
     */
    public ModifyingDocumentLineIterator getModifyingDocumentLineIterator() throws DocumentContentNotAvailableException, DocumentClosedException, MTextInstanceClosedException, JobTerminatedException, DocumentSignedException, DocumentEditedException, DocumentTransportedException
    {
        checkSigned();
        mDocument.checkJobTerminated();
        mDocument.checkDocumentClosedOrTransported();
        mDocument.checkInstanceClosed();
        mDocument.checkContentNotAvailable();
        mDocument.checkClassicContent();
        mDocument.checkDocumentWasEdited();
        mDocument.checkResolveRequested();
        return new DocumentLineIteratorImpl(this);
    }
    
    /**
     * Fügt am Anfang der Dokumentzeilen eine Modellzeile ein.
     * 
     * @param modelName Modellnamen.
     * @param arguments Argumente der Modellzeile.
     * @return Referenz auf die neue Zeile.
     * 
     * @throws IllegalArgumentException Simples: Argument = null.
     * @throws MTextInstanceClosedException Verboten: MTextinstanz nicht zur Arbeit bereit.
     * @throws DocumentClosedException Verboten: Arbeit auf geschlossenem Dokument.
     * @throws DocumentReadOnlyException Arbeit and schreibgeschütztem Dokument verboten.
     * @throws JobTerminatedException Simples: Abgebrochener Job.
     * @throws DocumentSignedException Verboten: Arbeit auf signiertem Dokument.
     * @throws DocumentEditedException Verboten: Standpunkt von Dokument, welches in der Zwischenzeit editiert wurde.
     */
    public ModelLine insertModelLine(String modelName, Object[] arguments) throws IllegalArgumentException,
            DocumentReadOnlyException, JobTerminatedException, DocumentClosedException, MTextInstanceClosedException,
            DocumentSignedException, DocumentEditedException
    {
        beforeContentChange();
        ModelLineImpl result = prepareCheckModelLine(modelName, arguments);
        if (mDocument != null && mDocument.isContentAvailable())
            mContentLines.add(0, result);
        else
            mInsertedLines.add(0, result);
        mViolentLines = true;
        setInternallyModified(true);
        setDocumentDirty(true);
        return result;
    }

    /**
     * Fügt am Anfang der Dokumentzeilen den Text als Textzeile ein.
     * 
     * @param text Zeileninhalt.
     * @return Referenz auf die neue Zeile.
     * @throws IllegalArgumentException Simples: Argument = null.
     * @throws MTextInstanceClosedException Verboten: MTextinstanz nicht zur Arbeit bereit.
     * @throws DocumentClosedException Verboten: Arbeit auf geschlossenem Dokument.
     * @throws DocumentReadOnlyException Arbeit and schreibgeschütztem Dokument verboten.
     * @throws JobTerminatedException Simples: Abgebrochener Job.
     * @throws DocumentSignedException Verboten: Arbeit auf signiertem Dokument.
     * @throws DocumentEditedException Verboten: Standpunkt von Dokument, welches in der Zwischenzeit editiert wurde.
     */
    public TextLine insertTextLine(String text) throws IllegalArgumentException, DocumentReadOnlyException,
            JobTerminatedException, DocumentClosedException, MTextInstanceClosedException, DocumentSignedException,
            DocumentEditedException, DocumentTransportedException
    {
        // The signed check comes before beforeContentChange, so a signed document fails without
        // notifying the document.
        checkSigned();
        beforeContentChange();
        TextLineImpl result = prepareCheckTextLine(text, true);
        if (mDocument != null && mDocument.isContentAvailable())
            mContentLines.add(0, result);
        else
            mInsertedLines.add(0, result);
        mViolentLines = true;
        setInternallyModified(true);
        setDocumentDirty(true);
        return result;
    }

    /**
     * The signature model line goes on top, or into the inserted lines when no content is
     * available. Either way it is counted in mSgnCountInserted.
     */
    public ModelLineImpl insertSignLine(Object[] arguments) throws DocumentReadOnlyException, JobTerminatedException
    {
        ModelLineImpl line = prepareModelLine("SGN", arguments);
        beforeContentChange();
        if (mDocument != null && mDocument.isContentAvailable())
            mContentLines.add(0, line);
        else
            mInsertedLines.add(0, line);
        mSgnCountInserted++;
        setInternallyModified(true);
        setDocumentDirty(true);
        return line;        
    }
        
    /**
     * Fügt #SGN-Zeile in Dokumentinhalt ein.
     * 
     * @param line Der Zeileninhalt.
     * @return Immer <b>true</b>.
     */
    public boolean addSignLineToContent(String line)
    {
        beforeContentChange();
        mContentLines.add(prepareDocumentLine(line));
        mSgnCount++;
        setInternallyModified(true);
        setDocumentDirty(true);
        return true;                
    }
    
    /**
     * Entfernt alle #SGN-Zeilen aus dem Dokument.
     */
    public void removeAllSignatures()
    {
        beforeContentChange();
        DocumentLine l;

        // Removing at index i shifts the next line into i, so i-- checks that slot again. The
        // outer loop then repeats full passes until one finds nothing. Content lines and inserted
        // lines are scanned, and both signature counters are reset to zero.
        boolean signed = true;
        while (signed) {
            signed = false;
            for (int i = 0; i < mContentLines.size(); i++) {
                l = mContentLines.get(i);
                if (isSignatureLine(l.toString())) {
                    mContentLines.remove(i);
                    signed = true;
                    i--;
                }
            }
        }
        for (int i = mInsertedLines.size() - 1; i >= 0; i--) {
            if (isSignatureLine(mInsertedLines.get(i).toString()))
                mInsertedLines.remove(i);
        }
        
        mSgnCount = 0;
        mSgnCountInserted = 0;
        setInternallyModified(true);
        setDocumentDirty(true);
    }

    /**
     * Entfernt eine #SGN-Zeile aus dem Dokument, falls es
     * eine so eine Zeile gibt mit diesem <b>genauen</b> Inhalt.
     * 
     */
    public void removeSignature(String s)
    {
        // Removes only the first line whose text equals s exactly. Inserted lines are searched
        // before content lines, and the matching counter is decremented. Appended lines are never
        // searched. If nothing matches, a level 2 debug message is written and the counters stay
        // unchanged.
        DocumentLine l;
        
        java.util.Iterator it = getInsertedLinesIterator();
        while (it.hasNext()) {
            l = (DocumentLine) it.next();
            if (l.toString().equals(s)) {
                it.remove();
                mSgnCountInserted--;
                return;
            }
        }
        
        it = getContentLinesIterator();
        while (it.hasNext()) {
            l = (DocumentLine) it.next();
            if (l.toString().equals(s)) {
                it.remove();
                mSgnCount--;
                return;
            }
        }

        Debug.message("Signature not found in the content - cannot be removed.", 2);        
    }
    
    /**
     * Fügt eine .PWD-Zeile ein.
     * 
     * @param pass Passwort nach .PWD-Schluessel.
     */
    public void insertPasswordToContent(String pass)
    {
        // The password line goes on top without notifying the document or marking it dirty.
        mContentLines.add(0, prepareTextLine(".PWD " + pass));
    }

    /**
     * Entfernt die letzte .PWD-Zeile aus dem Dokumentinhalt.
     */
    public void removeAllPasswords()
    {
        // Scans from the end and removes only the last line starting with ".PWD", ignoring case,
        // then stops. Inserted and appended lines are not searched. The document is not marked
        // dirty.
        DocumentLine l;
        for (int i = mContentLines.size() - 1; i >= 0; i--) {
            l = mContentLines.get(i);
            if (l.toString().toUpperCase().startsWith(".PWD")) {
                mContentLines.remove(i);
                break;
            }
        }
    }
    
    /**
     * Fügt eine .DSC-Zeile ein.
     * 
     * @param desc Beschreibung nach .DSC-Schluessel.
     */
    public void insertDescriptionToContent(String desc)
    {
        // If the first content line starts with ".DSC" (case-sensitive), it is replaced; otherwise
        // the new line goes on top. For example, with first line ".DSC old" and desc "new", the
        // result is one line ".DSC new" at index 0.
        String firstLine = "";
        if (!mContentLines.isEmpty()) {
            firstLine = mContentLines.get(0).toString();
        }
        
        String dsc = ".DSC " + desc;
        
        if (firstLine.indexOf(".DSC") != 0) {
            mContentLines.add(0, prepareTextLine(dsc));
        }
        else {
            mContentLines.set(0, prepareTextLine(dsc));
        }
    }
    
    public boolean retainAll(java.util.Collection c) throws java.lang.UnsupportedOperationException
    {
        throw new java.lang.UnsupportedOperationException();
    }

    public boolean removeAll(java.util.Collection c) throws java.lang.UnsupportedOperationException
    {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Signature lines take the counted path so that mSgnCount stays in step with the lines. Every
     * other line passes the null and "#SGN" checks of addLineToContent. A null element throws
     * NullPointerException from toString().
     */
    public boolean add(Object o)
    {
        String s = o.toString();
        if (isSignatureLine(s)) {
            return addSignLineToContent(s);
        }
        return addLineToContent(s);
    }

    /**
     * Elements are added as they are, with no null or "#SGN" check and no signature counting.
     */
    public boolean addAll(java.util.Collection c)
    {
        return addAllToContent(c.iterator());
    }

    public boolean contains(Object o)
    {
        if (mContentLines.contains(o))
            return true;
        if (mAppendedLines.contains(o))
            return true;
        if (mInsertedLines.contains(o))
            return true;
        return false;
    }

    public boolean containsAll(java.util.Collection c)
    {
        java.util.Iterator it = c.iterator();
        while (it.hasNext()) {
            if (!contains(it.next()))
                return false;
        }
        return true;
    }

    public boolean remove(Object o) throws java.lang.UnsupportedOperationException
    {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Liefert einen Iterator über eingefügte, Inhalts- und angehängte Zeilen.
     * 
     * @see java.util.Collection#iterator()
     *
     * @return Iterator über den kumulierten Inhalt.
     */
    public java.util.Iterator iterator()
    {
        return getCumulatedContentIterator();
    }

    public Object[] toArray()
    {
        // size() and iterator() cover the same three lists, so the array is filled exactly.
        Object[] result = new Object[size()];
        
        java.util.Iterator it = iterator();
        int i = 0;
        while (it.hasNext()) {
            result[i] = it.next();
            i++;
        }
    
        return result;
    }

    /**
     * The given array is ignored and a new Object[] is always returned.
     */
    public Object[] toArray(Object[] a)
    {
        return toArray();
    }

    public boolean isEmpty()
    {
        if (!mContentLines.isEmpty())
            return false;
        if (!mAppendedLines.isEmpty())
            return false;
        if (!mInsertedLines.isEmpty())
            return false;
        return true;
    }

    public int size()
    {
        return mContentLines.size() + mInsertedLines.size() + mAppendedLines.size();
    }

    public boolean getLocalContentUptodate()
    {
        return mLocalContentUptodate;
    }
    
    public void setLocalContentUptodate()
    {
        mLocalContentUptodate = true;
    }

    public void setLocalContentDirty()
    {
        mLocalContentUptodate = false;
    }
    
    /**
     * Laedt Zeilen und Anhaenge (embedded objects) des uebergebenen Streams.
     * 
     * @param source Stream mit dem Inhalt, welcher importiert werden soll.
     * 
     * @throws DocumentImportException Fehler beim Import.
     */
    public void importContent(java.io.InputStream source, de.dorrevia.mtext.api.Configuration configuration) throws DocumentImportException
    {
        // Without a configuration, "application/xml" is the MIME type used to choose the importer.
        if (source == null)
            throw new IllegalArgumentException("Valid stream instance needed (null passed).");
        
        JobImpl.checkConfiguration(configuration, ImportDocumentConfiguration.class);
        ImportDocumentConfiguration importConfiguration = (ImportDocumentConfiguration) configuration;
        
        String mime = "application/xml";
        if (importConfiguration != null)
            mime = importConfiguration.getMimeType();
        
        DocumentImporterFactory factory = DocumentImporterFactory.getImporterFactory(mime);
        if (factory == null)
            throw new DocumentImportException("Do not know how to import " + mime);
        
        try {
            // Existing lines and signature counts are dropped before importing.
            this.clear();
            
            DocumentImporter importer = factory.getImporter();
            try {
                MTextImpl mtext = (MTextImpl)getDocument().getJob().getMText();
                String folderName = mDocument.getFolderName();
                String documentName = mDocument.getName();
                ImportedDocumentContent importedContent = importer.importFromStream(mtext, source, folderName, documentName, (ImportDocumentConfiguration) configuration);
                this.importContent(importedContent);
            }
            finally {
                // The importer is released even when the import throws.
                importer.release();
            }
    
            if (!mDocument.isContentAvailable())
                mDocument.mDocumentState = 3;
        }
        catch (java.io.IOException except) {
            // An IOException from the importer reaches the caller wrapped in
            // DocumentImportException.
            throw new DocumentImportException("IO failure occurred: " + except.getLocalizedMessage(),
                mDocument, except);
        }
    }
    
    void setProjectName(String projectName)
    {
        // The classic-content check is skipped for this line.
        this.addTextLine(".BASE " + projectName, false);
    }
    
    private String extractProject(DocumentLine line)
    {
        // This assumes the line starts with ".BASE ". For example, ".BASE proj" yields "proj".
        return line.toString().substring(".BASE ".length());
    }
    
    /**
     * String entries become text lines and ModelLine entries become model lines. Entries of any
     * other type are skipped. A "#SGN" string makes addTextLine throw IllegalArgumentException.
     */
    void importContent(ImportedDocumentContent dummyDoc) throws IOException
    {
        Object line = null;
        java.util.Iterator lines = dummyDoc.getLines();
        while (lines.hasNext()) {
            line = lines.next();
            if (line instanceof String)
                this.addTextLine((String) line);
            if (line instanceof ImportedDocumentContent.ModelLine)
                this.addModelLine(((ImportedDocumentContent.ModelLine) line).getModelName(),
                    ((ImportedDocumentContent.ModelLine) line).getParameters());
        }
        
        EmbeddedObjects embedded = dummyDoc.getEmbeddedObjects();
        if (embedded != null) {
            DocumentImpl documentImpl = (DocumentImpl)getDocument();
            documentImpl.setEmbeddedObjects(embedded);
            
            // An embedded "/content.xml" entry sets the resource type to TONIC_DOCUMENT_CONTAINER.
            if (embedded.hasEntry("/content.xml"))
                documentImpl.mDocumentInformation.setResourceType(ResourceType.TONIC_DOCUMENT_CONTAINER);
                
            documentImpl.updateUserDefinedProperties();
        }                
    }
    
    String getProjectName()
    {
        // Inserted lines are searched first, then content lines, then appended lines; the first
        // hit wins.
        DocumentLine line = mInsertedLines.getBase();
        if (line != null)
            return extractProject(line);
        line = mContentLines.getBase();
        if (line != null)
            return extractProject(line);
        line = mAppendedLines.getBase();
        if (line != null)
            return extractProject(line);
        return null;
    }
    
    public void replaceContent(java.io.BufferedReader content) throws java.io.IOException
    {
        try {
            // The list is replaced before clear(), so a list the content shared with a snapshot is
            // left untouched. Each line passes through add(), which counts "#SGN" lines into
            // mSgnCount. If no line starts with ".PWD" (case-sensitive here), the line ".PWD "
            // with an empty password is put at the top. The reader is closed even when reading
            // fails.
            mContentLines = new BaseAwareList();
            this.clear();
            String line;
            boolean passwordFound = false;
            
            while ((line = content.readLine()) != null) {
                if (!passwordFound)
                    passwordFound = line.startsWith(".PWD");
                this.add(line);
            }
            if (!passwordFound)
                insertPasswordToContent("");
        }
        finally {
            content.close();
        }
    }
    
    /**
     * Dokument, zu welchem der Inhalt gehört.
     */
    protected DocumentImpl mDocument;
    
    /**
     * Eingefügte Dokumentzeilen.
     */
    protected BaseAwareList mInsertedLines;
    
    /**
     * Dokumentzeilen (ohne eingefügte bzw. angehängte Zeilen).
     */
    protected BaseAwareList mContentLines;
    
    /**
     * Angehängte Dokumentzeilen.
     */
    protected BaseAwareList mAppendedLines;
    
    /**
     * Seit der letzten Kumulierung wurden Zeilen hinzugefügt bzw. eingefügt.
     */
    protected boolean mViolentLines = false;
    
    /**
     * Speichert, ob der Inhalt intern verändert wurde.
     */
    protected boolean mInternallyModified = false;
    
    /**
     * Zur Interpretation der Modelzeilen vermerkte Zeichen vor dem Modellname.
     */
    protected String mModelToken;
    
    /**
     * Flag zur Lokalregistreriung eines uptodate local content. 
     */
    protected boolean mLocalContentUptodate = false;
    
    /**
     * Anzahl der Signaturen im kumulierten Quelltext des Dokuments.
     */
    protected int mSgnCount;
    
    /**
     * Anzahl der temporär an den Dokumentinhalt angef. Signaturen. 
     */
    protected int mSgnCountInserted;

}
