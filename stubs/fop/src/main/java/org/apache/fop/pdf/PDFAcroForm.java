package org.apache.fop.pdf;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
/**
 * The interactive form dictionary (/AcroForm) of the document catalog: its field list and its
 * default resources (DR) with the fonts that the fields' default appearances name.
 */
public class PDFAcroForm extends PDFDictionary {

    private final PDFArray fields = new PDFArray(this);

    private final PDFDictionary drFonts = new PDFDictionary(this);

    /** Creates an empty interactive form dictionary. */
    public PDFAcroForm() {
        put("Fields", fields);
    }

    /**
     * Adds a top-level field (a field that the form holds already is not added again).
     * @param field the field dictionary (an indirect object)
     */
    public void addField(PDFDictionary field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /**
     * Replaces a top-level field by another one, e.g. by a new parent field of it.
     * @param oldField the field to replace
     * @param newField the field taking its place
     */
    public void replaceField(PDFDictionary oldField, PDFDictionary newField) {
        int index = fields.values.indexOf(oldField);
        if (index >= 0) {
            fields.set(index, newField);
        } else {
            fields.add(newField);
        }
    }

    /**
     * Returns a font name that the default resources do not hold yet.
     * @return the font name ("F1", "F2" …)
     */
    public String getNextDictionaryFontName() {
        int number = drFonts.size() + 1;
        while (drFonts.get("F" + number) != null) {
            number++;
        }
        return "F" + number;
    }

    /**
     * Adds a font to the default resources.
     * @param name the name the default appearances use
     * @param font the reference to the font
     */
    public void addFontToDR(String name, PDFReference font) {
        if (get("DR") == null) {
            PDFDictionary dr = new PDFDictionary(this);
            dr.put("Font", drFonts);
            put("DR", dr);
        }
        drFonts.put(name, font);
    }
}
