package de.dorrevia.mtext.tonic.server.oms;

import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.PageDimension;
import de.dorrevia.moms.controljob.model.PageReference;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.moms.documentprocessor.operation.replace.ReplaceMetadata;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.DuplexMode;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.oms.PageOrientation;
import de.dorrevia.mtext.tonic.oms.PageSide;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.oms.ReplaceScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/*
Der ControlJobBuilder erzeugt aus einem OMS-Eingabeobjekt ein {@link ControlJob}-Objekt.
Das OMS-Eingabeobjekt wird dazu in folgenden 3 Schritten durchlaufen:

Schritt 1: (processDocument in build)
 Alle Seiten aller Dokumente werden genau einmal durchlaufen. Dabei wird die globale Seiten-Liste aufgebaut
 und jede Seite erhält ihre Seiten-Id.

Schritt 2: (processTarget in build)
 Es wird die Target-Liste durchlaufen. Für jedes neue Target wird ein Target-Eintrag angelegt.
 Je Target werden die Seiten der referenzierten Dokumente über Sheets dem Target zugewiesen.
 Ist eine Seite im Target bereits vorhanden, werden nur die Ersetzungen übernommen, außer bei internen Kopien.

Schritt 3: (processTargetDupPages in build)
 Die Target-Liste wird nochmals durchlaufen, um die Target-Kopien anzulegen. Dazu werden die Seiten geklont,
 mit einer eindeutigen Duplikat-Seitenid versehen und hinten an die Seiten-Liste des ControlJobs angefügt.
 */
public class ControlJobBuilder {

    private ControlJob mControlJob;
    private Target mTarget;
    private Sheet mSheet;
    private Page mPreviousPage;
    // Bestimmt, welche Seite des aktuellen Sheets als nächstes belegt wird.
    private PageSide mNextPageSide;
    private DuplexMode mPreviousDuplexMode;
    private String mPreviousPaperSource;
    // Hinterlegt die zuletzt gesetzte OutputTray
    private String mPreviousOutputTray;
    private int mPageIndex = 0;
    // Seiten-Id je OMS-Seite
    private Map<Page, String> mPageIds;
    // Merkt, ob beim Anlegen der Duplikat-Seiten gerade eine Heftung offen ist.
    // Wird in checkDupStaple gesetzt.
    private boolean mDupStapleOn;
    // Replaces already added per control job page
    private final Map<de.dorrevia.moms.controljob.model.Page, List<Replace>> mAppliedReplaces = new IdentityHashMap<>();


    public ControlJob build(OMSInputDescriptor collection) {

        mControlJob = new ControlJob();
        mPageIds = new HashMap<>();
        mPageIndex = 0;

        // Alle Dokumente und alle Seiten werden zunächst exakt einmal durchlaufen
        // Es wird so die globale Seiten-Liste erzeugt
        for (Document document : collection.getDocuments()) {
            processDocument(document);
        }

        // Die Angaben der zuletzt verarbeiteten Seite werden zurückgesetzt
        clearPreviousPage();

        // Alle Targets werden 1 mal durchlaufen
        // Dabei werden die Seiten über die Sheets dem Target zugewiesen.
        for (de.dorrevia.mtext.tonic.oms.Target target : collection.getTargets()) {
            processTarget(collection, target);
        }

        // Alle Targets nochmals durch laufen und Duplikate bilden
        for (de.dorrevia.mtext.tonic.oms.Target target : collection.getTargets()) {
            processTargetDupPages(collection, target);
        }

        return mControlJob;
    }

    private void processTarget(OMSInputDescriptor collection, de.dorrevia.mtext.tonic.oms.Target target) {
        // Wir starten mit jedem neuen Target wieder das Stapeln
        clearPreviousPage();
        // Wir merken alle Parameter des Targets
        Map<String, String> targetParams = new HashMap<>();
        // Wir erzeugen den neuen Target eintrag
        boolean newTargetCreated = nextTarget(target);
        // Job-wide parameters are only added when the target id is new. A repeated target adds
        // only its own and its references' parameters.
        if (newTargetCreated) {
            // wir übernehmen die Parameter des Druckauftrags in das Target
            fillFromParameters(targetParams, collection.getParameters());
        }
        // Wir übernehmen die spezifischen Targetparameter in die Targetliste
        fillFromParameters(targetParams, target.getParameters());

        //Die Dokumente des Targets durchlaufen
        for (DocumentReference documentReference : target.getDocumentReferences()) {
            // wir übernehmen die Parameter der Dokumentreferenz
            fillFromParameters(targetParams, documentReference.getParameters());
            // wir holen uns das Dokument
            Document document = collection.getDocumentById(documentReference.getId());
            // und dessen Seiten verarbeiten
            processTargetDocument(document, target, false);
            // und nun machen wir noch ggf. interne Duplikate
            if (documentReference.getInternalCopies() != null) {
                // A null count means no internal copies. Each copy adds the document's pages again
                // with the same page ids.
                for (int i = 0; i < documentReference.getInternalCopies(); i++) {
                    mProcessingInternalCopies = true;
                    try {
                        processTargetDocument(document, target, false);
                    } finally {
                        mProcessingInternalCopies = false;
                    }
                }
            }
        }

        // nun wieder die Parameter in das ControlJob-Target eintragen
        if (newTargetCreated) {
            String num = mapToNum(target.getInstanceId());
            mTarget.getControlElements().add(new Set("KW_MEDIUM", target.getMedium()));
            // KW_TYPE_NUM holds the same number that is used in the target id.
            mTarget.getControlElements().add(new Set("KW_TYPE_NUM", num));
        }

        // Later puts win: job parameters, then target parameters, then each document reference in
        // order. Existing Set elements, including KW_MEDIUM and KW_TYPE_NUM, get their value
        // replaced. An empty string becomes null only for newly added entries.
        for (Map.Entry<String, String> entry : targetParams.entrySet()) {
            Set setControlElement = findControlElement(mTarget.getControlElements(), entry.getKey());
            String value = entry.getValue();
            if (setControlElement != null) {
                setControlElement.setValue(value);
            } else {
                mTarget.getControlElements().add(new Set(entry.getKey(), (value != null && value.isEmpty()) ? null : value));
            }
        }
    }

    private Set findControlElement(List<ControlElement> controlElements, String key) {
        for (ControlElement cE : controlElements) {
            if (cE instanceof Set && ((Set) cE).getParameter().equals(key)) {
                return (Set) cE;
            }
        }
        return null;
    }

    private void processTargetDupPages(OMSInputDescriptor collection, de.dorrevia.mtext.tonic.oms.Target target) {
        // Target suchen
        String num = mapToNum(target.getInstanceId());
        String targetId = target.getMedium() + "_" + num;
        for (Target controlJobTarget : mControlJob.getTargets()) {
            if (controlJobTarget.getTargetId().equals(targetId)) {
                mTarget = controlJobTarget;
                break;
            }
        }

        for (DocumentReference documentReference : target.getDocumentReferences()) {
            Document document = collection.getDocumentById(documentReference.getId());
            processTargetDocument(document, target, true);
        }
    }

    private int mNextNum = 0;
    private final Map<String, Integer> mInstanceIdNums = new HashMap<>();

    private String mapToNum(String instanceId) {
        Integer num = mInstanceIdNums.get(instanceId);
        if (num == null) {
            // Numbers start at 0 in first-seen order. The same instance id always gets the same
            // number, so a target with medium "A" and the first instance id becomes "A_0".
            num = mNextNum++;
            mInstanceIdNums.put(instanceId, num);
        }

        return Integer.toString(num);
    }

    private void fillFromParameters(Map<String, String> targetParams, List<Parameter> parameters) {
        for (Parameter param : parameters) {
            targetParams.put(param.getName(), param.getValue());
        }
    }

    private boolean nextTarget(de.dorrevia.mtext.tonic.oms.Target target) {
        String num = mapToNum(target.getInstanceId());
        String targetId = target.getMedium() + "_" + num;
        for (Target controlJobTarget : mControlJob.getTargets()) {
            if (controlJobTarget.getTargetId().equals(targetId)) {
                // Target bereits vorhanden
                mTarget = controlJobTarget;
                return false;
            }
        }

        // Target neu erzeugen
        mTarget = new Target();
        mTarget.setTargetId(targetId);
        mControlJob.getTargets().add(mTarget);

        return true;
    }


    private String mDupPageIdPrefix = "";
    // Wird während der Verarbeitung interner Kopien gesetzt. Seiten werden dann auch erneut dem Target zugewiesen,
    // wenn sie dort bereits vorhanden sind.
    private boolean mProcessingInternalCopies;

    private void processTargetDocument(Document document, de.dorrevia.mtext.tonic.oms.Target target, boolean processDupPages) {
        if (!processDupPages) {
            // An empty prefix marks original processing. storePreviousPage checks the same prefix
            // to decide whether to clone.
            mDupPageIdPrefix = "";
            // Normale Verarbeitung
            for (Page page : document.getPages()) {
                processTargetPage(page, target);
            }
        } else {
            // Duplikat-Verarbeitung
            Integer copies = target.getCopies();
            // A null copy count creates no duplicate pages.
            if (copies != null) {
                for (int i = 0; i < copies; i++) {
                    // With medium "A", instance number 0 and the second copy, page "3" gets the id
                    // "Dup_No_2_TargetId_A_0_SrcPageId_3".
                    mDupPageIdPrefix = "Dup_No_" + (i + 1) + "_TargetId_" + mTarget.getTargetId() + "_SrcPageId_";
                    // Wir starten bei jeder Kopie wieder das Stapeln
                    clearPreviousPage();
                    for (Page page : document.getPages()) {
                        processTargetPage(page, target);
                    }
                }
            }
        }
    }

    private void processTargetPage(Page page, de.dorrevia.mtext.tonic.oms.Target target) {
        // With an empty prefix this is the original page id. With a prefix it is built the same
        // way as the id given to the clone in storePreviousPage, so the sheet refers to the
        // duplicate page.
        String pageId = mDupPageIdPrefix + mPageIds.get(page);
        // A page already placed in this target only gets those of its ALL and ORIGINAL (or, for
        // duplicates, COPIES) replacements that it does not have yet, and no new sheet entry. During internal copies the check is skipped, so the same page id
        // is placed on further sheets.
        if (isPageAllreadyInTarget(pageId) && !mProcessingInternalCopies) {
            // Die Seite ist in diesem Target schon vorhanden. Wir übernehmen lediglich die Ersetzungen.
            if (target.getReplacements() != null && !target.getReplacements().isEmpty()) {

                de.dorrevia.moms.controljob.model.Page controlJobPage = findControlJobPage(pageId);

                if (controlJobPage != null) {
                    for (Replace replace : target.getReplacements()) {
                        if (ReplaceScope.ALL.equals(replace.getScope()) || (mDupPageIdPrefix.isEmpty() ? ReplaceScope.ORIGINAL : ReplaceScope.COPIES).equals(replace.getScope())) {
                            addReplace(controlJobPage, replace);
                        }
                    }
                }

            }

            return;
        }


        // needNewSheet must run before storePreviousPage, because it compares against the previous
        // page's size and carried settings.
        if (needNewSheet(page)) {
            nextSheet();
        }

        storePreviousPage(page, target);
        // Eine ausdrücklich gesetzte Seitenseite wird übernommen
        PageSide pageSide = page.getPageSide();
        if (pageSide == null || pageSide == PageSide.NEXT) {
            // die als nächstes zu belegende Seite bleibt unverändert
        } else {
            mNextPageSide = pageSide;
        }

        PageReference pageRef = new PageReference();
        pageRef.setPageId(pageId);

        // After a front page the next page goes on the back of the same sheet. After a back page,
        // the cleared mPreviousPage forces a new sheet.
        if (mNextPageSide == PageSide.FRONT) {
            mSheet.setFrontPageRef(pageRef);
            mNextPageSide = PageSide.BACK;
        } else {
            mSheet.setBackPageRef(pageRef);
            mNextPageSide = PageSide.FRONT;
            // Nach einer Rückseite wird previousPage zurückgesetzt, damit für die nächste Seite
            // ein neues Sheet erzeugt wird
            mPreviousPage = null;
        }
    }

    private void addReplace(de.dorrevia.moms.controljob.model.Page controlJobPage, Replace replace) {
        // A replace is added only once per page, even if the page is placed again
        List<Replace> appliedReplaces = mAppliedReplaces.computeIfAbsent(controlJobPage, k -> new ArrayList<>());
        if (appliedReplaces.contains(replace)) {
            return;
        }
        appliedReplaces.add(replace);

        // For a parameter target, the text is empty and the parameter name is passed. Otherwise
        // the text is passed and the parameter is null.
        String replaceToText = replace.isReplaceToParameter() ? "" : replace.getTo();
        String replaceToParam = replace.isReplaceToParameter() ? replace.getTo() : null;

        // The replace type is passed as its ordinal, or 0 when there is no type.
        ReplaceMetadata replaceMetadata = new ReplaceMetadata(replace.getFrom(), replaceToText, (replace.getType() != null) ? replace.getType().ordinal() : 0);
        de.dorrevia.moms.controljob.model.Replace controlJobReplace = new de.dorrevia.moms.controljob.model.Replace(mTarget.getTargetId(), replaceMetadata, replaceToParam);
        controlJobPage.getControlElements().add(controlJobReplace);
    }

    private de.dorrevia.moms.controljob.model.Page findControlJobPage(String pageId) {
        for (de.dorrevia.moms.controljob.model.Page controlJobPage : mControlJob.getPages()) {
            if (controlJobPage.getPageId().equals(pageId)) {
                return controlJobPage;
            }
        }

        return null;
    }


    private boolean isPageAllreadyInTarget(String pageId) {
        // Only sheets of the current target are searched, on both front and back.
        for (ControlElement element : mTarget.getControlElements()) {
            if (element instanceof Sheet) {
                if (((Sheet) element).getBackPageRef() != null && ((Sheet) element).getBackPageRef().getPageId() != null && ((Sheet) element).getBackPageRef().getPageId().equals(pageId)) {
                    return true;
                }
                if (((Sheet) element).getFrontPageRef() != null && ((Sheet) element).getFrontPageRef().getPageId() != null && ((Sheet) element).getFrontPageRef().getPageId().equals(pageId)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void processDocument(Document document) {
        for (Page page : document.getPages()) {
            processPage(page);
        }
    }

    private void processPage(Page page) {
        // With a null target this only updates the carried settings and adds no replacements.
        storePreviousPage(page, null);
        addControlJobPage(page);
    }

    private int pageSideToPrintMode(PageSide pageSide) {
        if (pageSide != null) {
            switch (pageSide) {
                case FRONT:
                    return 2;
                case BACK:
                    return 3;
            }
        }

        return 1;
    }

    private void addControlJobPage(Page page) {
        de.dorrevia.moms.controljob.model.Page controlJobPage = new de.dorrevia.moms.controljob.model.Page();
        mControlJob.getPages().add(controlJobPage);
        // Example: the third page over all documents gets id "3" and source page index 2.
        String pageId = Integer.toString(mPageIndex + 1);
        controlJobPage.setPageId(pageId);
        mPageIds.put(page, pageId);
        controlJobPage.setDocumentSourcePageIndex(mPageIndex);
        mPageIndex++;
        int printMode;
        // storePreviousPage has already run for this page, so this is the page's own duplex mode
        // or the last one set. SIMPLEX gives print mode 0. Otherwise FRONT gives 2, BACK gives 3,
        // and NEXT or null gives 1.
        if (mPreviousDuplexMode == DuplexMode.SIMPLEX) {
            printMode = 0;
        } else {
            printMode = pageSideToPrintMode(page.getPageSide());
        }
        controlJobPage.setPrintMode(printMode);
        if (mPreviousDuplexMode == DuplexMode.SIMPLEX) {
            controlJobPage.setTurnOverEdge(null);
        } else {
            // Long edge gives 0. Any other non-simplex mode gives 1, including null when no page
            // has set a duplex mode yet.
            controlJobPage.setTurnOverEdge(mPreviousDuplexMode == DuplexMode.DUPLEX_LONG_EDGE ? 0 : 1);
        }
        controlJobPage.setPageDimension(new PageDimension(mpToMm(page.getPageWidth()), mpToMm(page.getPageHeight())));
        controlJobPage.setOrientation((page.getOrientation() == PageOrientation.LANDSCAPE ? 1 : 0));
        controlJobPage.setPaperSource(mPreviousPaperSource);
        controlJobPage.setOutputTray(mPreviousOutputTray);
        controlJobPage.setStaple(page.getStaple());
    }


    private int mpToMm(int mp) {
        // The cast truncates the millimetre value toward zero.
        return (int) UnitValue.valueOf(mp, UnitValue.Unit.MPT).getValue(UnitValue.Unit.MM);
    }

    /*
    target ist bei der ersten Verarbeitung der Dokumente == null. Ansonsten wird die zugehörige
    ControlJob-Seite ermittelt und die Ersetzungen des Targets werden übertragen.
    Bei der Duplikat-Verarbeitung wird die Seite vorher geklont.
     */
    private void storePreviousPage(Page page, de.dorrevia.mtext.tonic.oms.Target target) {
        if (target != null) {
            // Page ids are 1-based positions in the page list, so subtracting 1 gives the list
            // index (id "3" is index 2). This works because step 1 appends all original pages
            // before any duplicate is added.
            de.dorrevia.moms.controljob.model.Page controlJobPage = mControlJob.getPages().get(Integer.parseInt(mPageIds.get(page)) - 1);
            if (mDupPageIdPrefix != null && !mDupPageIdPrefix.isEmpty()) {
                // Die ControlJob-Seite wird für jede Kopie geklont
                controlJobPage = controlJobPage.clonePage();
                controlJobPage.setDuplicate(true);
                // Wir geben ihr eine neue PageId, damit kein Konflikt mit anderen Seiten entsteht
                controlJobPage.setPageId(mDupPageIdPrefix + controlJobPage.getPageId());
                checkDupStaple(page, controlJobPage);
                // Vorab wird ein ggf. bereits übernommenes Replace für das aktuelle Target entfernt
                clearReplaceControlElements(controlJobPage);
                // Ersetzungen für alle Seiten und für Kopien übertragen
                for (Replace replace : target.getReplacements()) {
                    if (ReplaceScope.ALL.equals(replace.getScope()) || ReplaceScope.COPIES.equals(replace.getScope())) {
                        addReplace(controlJobPage, replace);
                    }
                }
                // The clone goes to the end, after all original pages, so the lookup by id minus 1
                // still finds the originals.
                mControlJob.getPages().add(controlJobPage);
            } else {
                // Ersetzungen für alle Seiten und für Originale übertragen
                for (Replace replace : target.getReplacements()) {
                    if (ReplaceScope.ALL.equals(replace.getScope()) || ReplaceScope.ORIGINAL.equals(replace.getScope())) {
                        addReplace(controlJobPage, replace);
                    }
                }
            }
        }

        mPreviousPage = page;
        // Only non-null values overwrite, so duplex mode, paper source and output tray carry over
        // to later pages until a page sets its own. clearPreviousPage resets them for each target
        // and each copy.
        if (mPreviousPage.getDuplexMode() != null) {
            mPreviousDuplexMode = mPreviousPage.getDuplexMode();
        }
        if (mPreviousPage.getPaperSource() != null) {
            mPreviousPaperSource = mPreviousPage.getPaperSource();
        }
        if (mPreviousPage.getOutputTray() != null) {
            mPreviousOutputTray = mPreviousPage.getOutputTray();
        }
    }

    /*
    Diese Methode setzt für jede Duplikat-Seite den Heftmodus abhängig von der Originalseite.
    Dabei wird sich gemerkt, ob gerade eine Heftung offen ist.
     */
    private void checkDupStaple(Page page, de.dorrevia.moms.controljob.model.Page controlJobPage) {
        // A stapled page opens a staple (1) if none is open. While one is open, only staple value
        // 2 closes it and other values become 0. Only this method changes mDupStapleOn, so an open
        // staple carries over into the next document and copy.
        if (page.isStapled()) {
            if (mDupStapleOn) {
                if (page.getStaple() == 2) {
                    controlJobPage.setStaple(2);
                    mDupStapleOn = false;
                } else {
                    controlJobPage.setStaple(0);
                }
            } else {
                controlJobPage.setStaple(1);
                mDupStapleOn = true;
            }
        } else {
            // An unstapled page closes an open staple on itself with 2. Example: stapled, stapled
            // with value 2, unstapled gives 1, 2, 0.
            if (mDupStapleOn) {
                controlJobPage.setStaple(2);
            } else {
                controlJobPage.setStaple(0);
            }
            mDupStapleOn = false;
        }
    }

    /*
    Für bereits geclonte Dup-Seiten, die bereits ein control-Element-Replace enthalten, müssen diese nun entfernt
    werden. Diese werden dann wie gewöhnlich im weiteren Ablauf neu gesetzt.
     */
    private void clearReplaceControlElements(de.dorrevia.moms.controljob.model.Page controlJobPage) {
        List<ControlElement> toAdd = new ArrayList<>();
        for (ControlElement controlElement : controlJobPage.getControlElements()) {
            // Replaces of the current target are dropped, while those of other targets and all
            // other elements are kept.
            if (!(controlElement instanceof de.dorrevia.moms.controljob.model.Replace && ((de.dorrevia.moms.controljob.model.Replace) controlElement).getTargetId().equals(mTarget.getTargetId()))) {
                toAdd.add(controlElement);
            }
        }
        // Rebuilding the list avoids removing from the list while iterating over it.
        controlJobPage.getControlElements().clear();
        controlJobPage.getControlElements().addAll(toAdd);
    }


    private void clearPreviousPage() {
        mPreviousPage = null;
        mPreviousDuplexMode = null;
        mPreviousPaperSource = null;
        mPreviousOutputTray = null;
    }


    private boolean needNewSheet(Page page) {
        if (mPreviousPage == null) {
            return true;
        }
        // A SIMPLEX page always gets a sheet of its own.
        if (page.getDuplexMode() == DuplexMode.SIMPLEX) {
            return true;
        }
        if (page.getPageWidth() != mPreviousPage.getPageWidth()) {
            return true;
        }
        if (page.getPageHeight() != mPreviousPage.getPageHeight()) {
            return true;
        }
        PageSide pageSide = page.getPageSide();
        // An explicit FRONT or BACK other than the side due next starts a new sheet. For BACK on a
        // fresh sheet, the next line sets the side, so the page lands on the back and the front
        // stays empty.
        if (pageSide != null && pageSide != PageSide.NEXT && pageSide != mNextPageSide) {
            return true;
        }
        if (isChanged(page.getDuplexMode(), mPreviousDuplexMode)) {
            return true;
        }
        if (isChanged(page.getPaperSource(), mPreviousPaperSource)) {
            return true;
        }
        if (isChanged(page.getOutputTray(), mPreviousOutputTray)) {
            return true;
        }

        return false;
    }

    private <T> boolean isChanged(T value, T previous) {
        // A null value counts as unchanged, so a page without its own setting keeps the one
        // carried from earlier pages.
        return value != null && !value.equals(previous);
    }

    private void nextSheet() {
        mSheet = new Sheet();
        mTarget.getControlElements().add(mSheet);
        mNextPageSide = PageSide.FRONT;
    }
}
