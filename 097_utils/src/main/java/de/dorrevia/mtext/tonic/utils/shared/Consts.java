package de.dorrevia.mtext.tonic.utils.shared;

public class Consts {

    private Consts() {
    }

    /**
     * The regular expression for whitespace characters.
     */
    public static final String WHITESPACE_REGEX = "[\\s\\u00A0]";

    /**
     * The regular expression for whitespace and word separator characters.
     */
    public static final String WHITESPACE_SEPARATOR_REGEX = "[\\s\\u00A0-]";

    /**
     * An optional sign, then digit groups joined by '.' or ','. For example "-12" and "1.000,50"
     * match, but "1." and ".5" do not.
     */
    public static final String NUMBER_REGEX="(-|\\+)?\\d+((\\.|,)\\d+)*";

    public static final String WORD_TERMINATORS = ".,?!:;_[](){}\"„\\/’'⟨⟩‹›«»°&*@%‰‱•^“‚‘”=×#÷+§~|‖¦¤…";

    public static final String SENTENCE_TERMINATORS = ".?!";

    /**
     * The same value String.indexOf returns when nothing is found.
     */
    public static final int DEFAULT_NOT_FOUND_INDEX = -1;

}
