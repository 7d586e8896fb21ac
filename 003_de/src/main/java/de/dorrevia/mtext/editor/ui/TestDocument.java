package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.LetterCache;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ProtectionMarkType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;

/**
 * Erzeugt Test-Dokumente.
 */
public class TestDocument
{
    public static final String TEST_SECTION = "DEMO";
    public static final String TEST_GROUP = "DEMO";
    
    public static FolderName TEST_FOLDERNAME;
    static
    {
        try
        {
            TEST_FOLDERNAME = new FolderName("\\" + TEST_SECTION + "\\" + TEST_GROUP);
        }
        catch (InvalidFolderNameException e)
        {
            // die Namen sind geprueft.
        }
    }

    private static final int FONT_HEADING1 = 16;
    private static final int FONT_HEADING2 = 13;
    private static final int FONT_TEXT     = 11;

    private TestDocument() {}

    /**
     * Erzeugt ein Dokument An eine Freundin. 
     * @param user aktueller Benutzer
     * @param aGlobalSettings aktuelle globale Einstellungen
     * @param fontData Schriftart, die standardmaessig verwendet wird.
     * @return das erzeugte Dokument
     */
    public static Document createTestAnEineFreundin(DocumentUserInformationProvider user, GlobalSettings aGlobalSettings, FontData fontData)
    {
        Document document = new Document(user, new DocumentName(TEST_FOLDERNAME, "FREUNDIN"), fontData,
                aGlobalSettings, "UTF-8");
        DocumentSection rootSection = (DocumentSection) document.getSection(0);
        
        // Title
        fontData = fontData.getModifiedSize(12);
        fontData = fontData.getModifiedStyle(1, 0);
        fontData = addParagraph(fontData, document, rootSection, "An eine Freundin\r", ParagraphAlign.ALIGN_CENTER);
        fontData = fontData.getModifiedStyle(0, 1);

        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Laß den Helden in deiner Seele nicht sterben!\r" +
                "Welkst du hin wie die Blume, der Baum im Herbst,\r" +
                "höre nimmer doch auf, um den Kranz zu werben!\r",
                ParagraphAlign.ALIGN_CENTER);

        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Alle andern Kränze bleiben zurücke,\r" +
                "schwinden hin wie die Glieder, die sie bedecken ...\r" +
                "Dieser bleibt dir allein auf der großen Brücke\r",
                ParagraphAlign.ALIGN_CENTER);
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "hält dir droben die Geisterstirn noch umschlossen:\r" +
                "und dereinst, wenn du wieder hinabgestiegen,\r" +        		
                "wirst du gehn, wie von heiligem Schein umflossen.\r",
                ParagraphAlign.ALIGN_CENTER);
        
        return document;
    }

    /**
     * Erzeugt ein Dokument Loremipsum. 
     * @param user aktueller Benutzer
     * @param aGlobalSettings aktuelle globale Einstellungen
     * @param fontData Schriftart, die standardmaessig verwendet wird.
     * @return das erzeugte Dokument
     */
    public static Document createTestLorem(DocumentUserInformationProvider user, GlobalSettings aGlobalSettings, FontData fontData)
    {
        Document document = new Document(user, new DocumentName(TEST_FOLDERNAME, "LOREMIPSUM"), fontData,
                aGlobalSettings, "UTF-8");
        document.setBase(FolderName.fromProjectName("Demo"));
        DocumentSection rootSection = (DocumentSection) document.getSection(0);
        fontData = addParagraph(fontData, document, rootSection, "42");

        fontData = fontData.getModifiedSize(12);        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Vestibulum auctor mi. \u0001Nullam a orci eget risus feugiat consequat.\u0002" +
                " Maecenas vehicula. Cras tempus nulla eget massa varius eleifend. " +
                "Nam rhoncus blandit diam. Nullam non est. \u0001*Suspendisse potenti.*\u0002 " +
                "Nullam urna leo, condimentum pulvinar, varius sed, pharetra quis, " +
                "leo. Sed cursus lacinia augue. In et enim. Aliquam vitae nulla.\u2020");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Etiam risus mauris, sollicitudin non, fermentum non, dictum et, magna. Ut ut nulla. Sed porta magna vitae ipsum. Nunc eu ipsum sit amet tortor convallis blandit. Ut mauris. Praesent ut tortor eu tortor pharetra volutpat. Pellentesque tempor tortor nec ipsum. Suspendisse sodales. Phasellus tincidunt ligula ac nibh. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Mauris pretium diam quis magna. Vestibulum tincidunt. Nulla ullamcorper interdum sapien. Phasellus in nisl. ");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Donec metus enim, aliquet vel, hendrerit quis, porta id, ipsum. Maecenas blandit accumsan urna. Nunc commodo. Integer tristique mi sit amet quam. Donec dignissim massa quis nulla. Donec molestie lacus eget quam. Nulla bibendum tincidunt urna. Maecenas at massa vitae wisi placerat iaculis. Praesent adipiscing commodo lacus. Maecenas sit amet magna ut neque molestie hendrerit. Nullam dapibus enim sed nisl. Vestibulum sodales. Nunc tristique convallis elit. Nullam luctus tristique lacus. Nulla mattis, diam eget lobortis auctor, enim diam tempus libero, quis pellentesque orci neque eget sapien. ");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Suspendisse nulla metus, ultrices a, varius non, mollis ut, tortor. Vestibulum elementum pharetra quam. Sed fringilla augue eget ante. Duis nec dui sit amet velit mattis volutpat. Duis pulvinar rutrum diam. Sed tortor velit, pellentesque non, convallis et, hendrerit vitae, urna. Sed luctus neque vel purus. Fusce fermentum, lacus non dapibus sodales, massa metus suscipit justo, in viverra sapien mauris vitae augue. Cum sociis natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus. Praesent accumsan. Etiam venenatis. Duis pede magna, adipiscing sit amet, commodo et, laoreet id, enim.");
        
        return document;
    }

    public static Document createTestTable(DocumentUserInformationProvider user, GlobalSettings aGlobalSettings, FontData fontData)
    {
        Document document = new Document(user, new DocumentName(TEST_FOLDERNAME, "TABLETEST"), fontData,
                aGlobalSettings, "UTF-8");
        DocumentSection rootSection = (DocumentSection) document.getSection(0);
        fontData = addParagraph(fontData, document, rootSection, "42");
        
        document.insertTable(2, fontData, 0, 3, 3, null, false);
        int pos = 3;
        for (char c='A';c<='I';c++)
        {
            pos += document.insertString(pos, new String(new char[] { c }), fontData, false);
            pos += 2;
            if (c == 'C' || c == 'F')
                pos += 1;
        }

        return document;
    }
    
    public static Document createTestFonts(DocumentUserInformationProvider user, GlobalSettings aGlobalSettings, FontData fontData)
    {
        Document document = new Document(user, new DocumentName(TEST_FOLDERNAME, "FONTTEST"), fontData,
                aGlobalSettings, "UTF-8");
        DocumentSection rootSection = (DocumentSection) document.getSection(0);
        fontData = addParagraph(fontData, document, rootSection, "42");
        
        for (int i=10;i<20;i++)
        {
            fontData = fontData.getModifiedSize(i);
            fontData = addParagraph(
                    fontData,
                    document,
                    rootSection,
                    "Font "+i+": Quick brown fox jumps over the lazy dog." +
                    " Lorem ipsum dolor sit amet, consectetuer adipiscing elit. ");
        }

        return document;
    }
    
    public static Document createTestMTextManual(DocumentUserInformationProvider user, GlobalSettings aGlobalSettings, FontData fontData)
    {
        Document document = new Document(user, new DocumentName(TEST_FOLDERNAME, "MANUAL"), fontData,
                aGlobalSettings, "UTF-8");
        DocumentSection rootSection = (DocumentSection) document.getSection(0);
        
        //
        // Neues in M/TEXT
        //
        
        fontData = fontData.getModifiedSize(FONT_HEADING1);
        fontData = addParagraph(fontData, document, rootSection, "Neues in M/TEXT, Rel. 4.0");
        
        // Neuerungen
        fontData = fontData.getModifiedSize(FONT_HEADING2);
        fontData = addParagraph(fontData, document, rootSection, "Neuerungen im Programm");
        fontData = fontData.getModifiedSize(FONT_TEXT);
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "M/TEXT 4.0 schließt die grafische Oberfläche EditGUI ein. Als Anwender können" +
                "Sie wählen, ob Sie mit der klassischen oder der grafischen M/TEXT-Oberfläche " +
                "(default) arbeiten möchten. Das vorliegende Handbuch beschreibt den Umgang " +
                "mit der klassischen Oberfläche, zur grafischen Oberfläche existiert ein eigenes " +
                "Handbuch. Im Hinblick auf die geplante Text-Workbench sind " +
                "Baustein-Designer (EditIMG.exe) und Formular-Designer (EditGRX.exe) nicht " +
                "mehr Bestandteil der M/TEXTInstallation. " +
                "Entsprechend gibt es ab sofort zu beiden Produkten gesonderte Handbücher.");
        
        //
        // M/TEXT-Arbeitssitzung
        //
        fontData = fontData.getModifiedSize(FONT_HEADING1);
        fontData = addParagraph(fontData, document, rootSection, "M/TEXT-Arbeitssitzung");
        
        // Grundbegriffe
        
        fontData = fontData.getModifiedSize(FONT_HEADING2);
        fontData = addParagraph(fontData, document, rootSection, "Grundbegriffe");
        fontData = fontData.getModifiedSize(FONT_TEXT);
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Der folgende Abschnitt erläutert die wichtigsten Begriffe des Textsystems " +
                "M/TEXT. " +
                "Die M/TEXT-Bibliothek " +
                "Die M/TEXT-Bibliothek ist der zentrale Speicher aller Dokumente und " +
                "Bausteine von allen M/TEXT-Benutzern. Diese Bibliothek ist als eine einzige " +
                "Datei (EDIT.LIB) realisiert. Dadurch stehen in einer Netzwerkversion prinzipiell " +
                "alle Texte allen M/TEXT-Benutzern zur Verfügung. Das Speichern von allen " +
                "Membern (Dokumenten und Bausteinen in einer einzigen Datei bietet mehrere Vorteile:");
    
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "• Verfügbarkeit der Texte für alle Benutzer");

        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "• Einfache Sicherung der Daten");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Da jedoch in einem Unternehmen nicht jeder Benutzer auf alle Dokumente Zugriff haben darf, ist die Bibliothek in Bereiche und Gruppen – auch Abteilungen " +
                "genannt - unterteilt.");
        
        // Bereiche und Gruppen
    
        fontData = fontData.getModifiedSize(FONT_HEADING2);
        fontData = addParagraph(fontData, document, rootSection, "Bereiche und Gruppen");
        fontData = fontData.getModifiedSize(FONT_TEXT);
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Die M/TEXT-Bibliothek besteht aus einer frei wählbaren Anzahl von Bereichen mit frei wählbaren Namen. Es gibt Standardbereiche, die vom System mit Dokumenten, Bausteinen und Prozeduren belegt, z.B. XCOM, HELP und DEMO.");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Alle Bereiche der M/TEXT-Bibliothek liegen in der gleichen Hierarchiestufe. " +
                "In einem Bereich sind die Bausteine gespeichert.");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Jedem Bereich können beliebig viele Gruppen frei wählbaren Namens zugeordnet werden. " +
                "Diese Gruppen enthalten die Dokumente, d.h. die eigentlichen Texte. In den Dokumenten können sämtliche Bausteine verwendet werden, die im jeweils übergeordneten " +
                "Bereich oder in einem der Standardbereiche gespeichert sind.");
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Die Kombination von Bereich und Gruppe wird auch als Abteilung bezeichnet. " +
                "Welche Abteilungen im Zugriff eines Benutzers liegen, ist in der " +
                "Benutzerberechtigung vereinbart. ");

        // Dokumente
    
        fontData = fontData.getModifiedSize(FONT_HEADING2);
        fontData = addParagraph(fontData, document, rootSection, "Dokumente");
        fontData = fontData.getModifiedSize(FONT_TEXT);
        
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Ein Dokument ist das Basiselement der M/TEXT-Bibliothek und enthält in der " +
                "Regel Text, Steueranweisungen, Baustein-Zeilen und typographische " +
                "Anweisungen. Dokumente sind Gruppen zugeordnet. Eine Sonderform des " +
                "Dokuments sind Bausteine und Prozeduren");

        // Bausteine
        
        fontData = fontData.getModifiedSize(FONT_HEADING2);
        fontData = addParagraph(fontData, document, rootSection, "Bausteine");
        fontData = fontData.getModifiedSize(FONT_TEXT);
    
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Ein Baustein ist eine Sonderform des Dokuments und stellt eine Art " +
                "Textkonserve (mit oder ohne Variablen, mit oder ohne logische " +
                "Verarbeitung) dar. Er steuert die Eingabe und/oder Verarbeitung von Text. " +
                "Bausteine sind in Bereichen zusammengefaßt und daher für alle " +
                "Dokumente der jeweiligen, diesem Bereich untergeordneten Gruppen " +
                "verfügbar.");
    
        fontData = addParagraph(
                fontData,
                document,
                rootSection,
                "Einem Baustein können variable Daten maskengesteuert übergeben werden. Die Maske für diese Einfügungen wird als Bausteinführungsbild bezeichnet. Der Name eines Bausteins darf eine ein- bis maximal 15stellige Zeichenfolge sein, die mit dem Bausteinzeichen (#) beginnt und innerhalb eines Bereichs eindeutig ist.");

        return document;
    }
        
    /**
     * Erzeugt ein Dokument. 
     * @param user aktueller Benutzer
     * @param aGlobalSettings aktuelle globale Einstellungen
     * @param fontData Schriftart, die standardmaessig verwendet wird.
     * @return das erzeugte Dokument
     */
    public static Document createTestDocument(DocumentUserInformationProvider user, GlobalSettings aGlobalSettings, FontData fontData)
    {
        return createTestLorem(user, aGlobalSettings, fontData);
    }

    private static FontData addParagraph(FontData fontData, Document document, DocumentSection rootSection, String text)
    {
        return addParagraph(fontData, document, rootSection, text, ParagraphAlign.ALIGN_JUSTIFY);
    }
    
    private static FontData addParagraph(FontData fontData, Document document, DocumentSection rootSection, String text, ParagraphAlign align)
    {
        Paragraph par = rootSection.addParagraph(rootSection.getChildCount(), fontData, true);
        par.setIndents(Constants.mtextToTwipsX(1, false), Constants.mtextToTwipsX(20, false), Constants.mtextToTwipsX(4, false));
        par.setAlign(align);

        LetterCache letterCache = document.getLetterCache();
        boolean var = false;
        StringBuffer varLetters = new StringBuffer();
        int parPos = 0;
        for (int i=0;i<text.length();i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\u0001':
                    fontData = fontData.getModifiedStyle(1, 0);
                    break;

                case '\u0002':
                    fontData = fontData.getModifiedStyle(0, 1);
                    break;

                case '\u0003':
                    document.insertPageBreak(par.getEndOffset() - 1, false, BreakType.PAGE_BREAK_FORCED);
                    break;
                    
                case '\u0004':
                    VariableName varname2 = VariableName.newVariableName("*A", null);
                    parPos += document.insertArithmeticCommand(par.getStartOffset()+parPos, fontData, MTextCommand.SET, varname2, "1", null, false);
                    varname2 = VariableName.newVariableName("*B", "*A");
                    parPos += document.insertArithmeticCommand(par.getStartOffset()+parPos, fontData, MTextCommand.SET, varname2, "b1", null, false);
                    varname2 = VariableName.newVariableName("*B", "1");
                    parPos += document.insertVariable(par.getStartOffset()+parPos, varname2, fontData, false, null);
                    break;

                case '\u0005':
                    fontData = fontData.getModifiedSize(fontData.getPointSize()+1);
                    break;

                case '\u0006':
                    fontData = fontData.getModifiedStyle(18, 0);
                    fontData = fontData.getModifiedColor(Color.GRAY);
                    parPos += document.insertProtectionMark(parPos+par.getStartOffset(), fontData, ProtectionMarkType.PROTECTION_START, false);
                    break;
                case '\u0007':
                    parPos += document.insertProtectionMark(parPos+par.getStartOffset(), fontData, ProtectionMarkType.PROTECTION_END, false);
                    fontData = fontData.getModifiedStyle(0, 18);
                    fontData = fontData.getModifiedColor(Color.BLACK);
                    break;
                    
                case '*':
                    if (var)
                    {
                        var = false;
                        VariableName varname = VariableName.newVariableName("*X", null);
                        parPos += document.insertArithmeticCommand(par.getStartOffset()+parPos, fontData, MTextCommand.SET, varname, varLetters.toString(), null, false);
                        parPos += document.insertVariable(par.getStartOffset()+parPos, varname, fontData, false, null);
                    }
                    else
                    {
                        var = true;
                        varLetters.setLength(0);
                    }
                    break;
                    
                case '#':                	
                    parPos += document.insertModel(par.getStartOffset()+parPos, fontData, "#MFG", "#MFG", false);
                    break;
                    
                case '\u2020':
                    try
                    {
                    	par.setIndents(Constants.mtextToTwipsX(9, false), Constants.mtextToTwipsX(20, false), Constants.mtextToTwipsX(9, false));
	                    ImageData imageData = new BitmapImageData("kiwi.jpg");
	                    ImagePropertyMap props = new ImagePropertyMap();
	                    props.setPosition(new Point(0, (int)Constants.inchToTwips(0.1)));
	                    props.setSize(new Point((int)Constants.inchToTwips(0.8), (int)Constants.inchToTwips(0.8)));
	                    props.setPositionRelativeX(Boolean.TRUE);
	                    props.setVerticalAnchor(Anchor.Vertical.RELATIVE);
	                    props.setSizeFix(Boolean.FALSE);
	                    props.setBordered(Boolean.FALSE);
	                    document.insertImage(par.getStartOffset(), imageData, props, false);
	                }
                    catch (Throwable e)
                    {
                        Debug.reportException("Error in TestDocument.", e);
                    }
                    break;
                    
                default:
                    if (var)
                    {
                        varLetters.append(c);
                    }
                    else
                    {
                        par.add(parPos, letterCache.getLetter(c, fontData));
                        parPos++;
                    }
                    break;
            }
        }
        
        return fontData;
    }
}
