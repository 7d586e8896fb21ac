package de.dorrevia.mtext.tonic.spell;

class StringUtils {
    /**
     * @param c the charater
     * @return true if char is upper case
     */
    static boolean isUpperCase(char c) {
        // Characters without case, such as digits, count as upper case here and also as lower case
        // in isLowerCase.
        if (Character.toUpperCase(c) == c) {
            return true;
        }
        
        return false;
    }

    /**
     * @param c the character
     * @return true if char is lower case
     */
    static boolean isLowerCase(char c) {
        if (Character.toLowerCase(c) == c) {
            return true;
        }

        return false;           
    }
    
    /**
     * @param word the word
     * @return true if word is lower case
     */
    static boolean isLowerCased(String word) {
        return word.toLowerCase().equals(word);
    }
    
    /**
     * @param word the word
     * @return true if word is upper case
     */
    static boolean isUpperCased(String word) {
        // An empty word, or one with no cased letters, counts as upper cased.
        for (int i = 0; i < word.length(); ++i) {
            if (!isUpperCase(word.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * @param word the word
     * @return true if word is capitalized
     */
    static boolean isCapitalized(String word) {
        // An empty word counts as capitalized, and so does a single upper-case character.
        if (word.length() == 0) {
            return true;
        }
        
        if (!isUpperCase(word.charAt(0))) {
            return false;
        }
        
        if (word.length() > 1) {
            return isLowerCased(word.substring(1));
        }
        
        return true;        
    }
    
    /**
     * @param word word to capitalize
     * @return the capitalized word
     */
    static String asCapitalized(String word) {
        if (word.length() == 0) {
            return word;
        }
        
        // For example, "hELLO" becomes "Hello".
        return Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase();
    }
    
    /**
     * @param word word to be changed
     * @return lower case word
     */
    static String asLowerCased(String word) {
        return word.toLowerCase();
    }
    
    /**
     * @param word word to be changed
     * @return upper case word
     */
    static String asUpperCased(String word) {
        return word.toUpperCase();
    }
}
