/*
 * Holds one ruler mark: one of five fixed indent or margin kinds, plus a flag for whether its
 * position counts from the section. render hands the current position, the kind and the
 * indeterminate state to the ruler. setResultIndents turns the mark's relative position into the
 * matching field of a ParagraphIndents.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ParagraphIndents;

/**
 * Defines a movable mark displayed on the ruler (e.g. for changing
 * indents).
 * 
 */
class RulerMark extends AbstractMark {
    /**
     * The kind constants are the only values setResultIndents handles; a mark built with any other
     * int changes no indent.
     */
    static final int LEFT_INDENT_TYPE = 0;
    static final int FIRST_LEFT_INDENT_TYPE = 1;
    static final int RIGHT_INDENT_TYPE = 2;
    static final int SECTION_LEFT_MARGIN = 3;
	static final int SECTION_RIGHT_MARGIN = 4;
    
    private final int mIndentType;
    private final boolean mRelativeToSection;

    RulerMark(final Ruler ruler, final int indentType, final boolean relativeToSection) {
        super(ruler);
        mIndentType = indentType;
        mRelativeToSection = relativeToSection;
    }

    /**
     * Renders the mark.
     */
    @Override
    void render() {
        mRuler.drawRulerMark(getPosition(), mIndentType, isIndeterminate());
    }

    /**
     * Gets the type of this mark.
     */
    public int getIndentType() {
        return mIndentType;
    }

    /** 
     * @see AbstractMark#setResultIndents(int, int, int, ParagraphIndents)
     */
    @Override
    public void setResultIndents(final int leftInset, final int sectionLeft, final int sectionWidth, final ParagraphIndents indents) {
        switch (getIndentType()) {
        case LEFT_INDENT_TYPE:
            indents.setLeft(getRelativePosition());
            break;
        case FIRST_LEFT_INDENT_TYPE:
            indents.setFirst(getRelativePosition());
            break;
        case RIGHT_INDENT_TYPE:
            // The right indent is measured back from the section's right edge: with sectionWidth
            // 500 and relative position 420 it becomes 80.
            indents.setRight(sectionWidth - getRelativePosition());
            break;
        case SECTION_LEFT_MARGIN:
            // Adds the inset back to get the section's left edge: relative position 30 with inset
            // 10 gives 40.
            indents.setSectionLeft(getRelativePosition() + leftInset);
            break;
        case SECTION_RIGHT_MARGIN:
        		// Width is the distance from the section's left edge: position 540 with
        		// sectionLeft 40 gives 500.
        		indents.setSectionWidth(getRelativePosition() - sectionLeft);
        		break;
        }
    }

    /** 
     * @see AbstractMark#isRelativeToSection()
     */
    @Override
    public boolean isRelativeToSection() {
        return mRelativeToSection;
    }

}
