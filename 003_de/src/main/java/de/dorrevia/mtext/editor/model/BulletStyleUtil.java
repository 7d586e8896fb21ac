/*
 * Recognises, builds and interprets reserved paragraph style names of the form "mt-ui-" plus a
 * kind prefix plus one level digit (for example "mt-ui-numbering-roman-2"), as well as the
 * separate "mt-ui-dialog-..." names. findBulletStyle scores the document's styles with such names
 * against a paragraph's properties and picks the best one, retrying with fewer properties until
 * some candidate scores. The other methods do several jobs: derive a level or kind from a name,
 * fill in missing bullet properties for a named style, look up the level-1 style for a kind, and
 * build a localized preview label. The class keeps no state beyond its static name and type
 * tables.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BulletStyleUtil
{
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private BulletStyleUtil() {};
    
    private static final String TYPE_NUMBERING_OUTLINE = "numbering-outline-";
    private static final String TYPE_NUMBERING_ROMAN = "numbering-roman-";
    private static final String TYPE_NUMBERING_NUMBER = "numbering-number-";
    private static final String TYPE_NUMBERING_LETTER = "numbering-letter-";
    private static final String TYPE_BULLET = "bullet-";
    /**
     * Matched case-insensitively by isMtUiPrefix and getDefaultBulletType; its length of 6 is why
     * both reject names shorter than 6 characters before reading characters by index.
     */
    private static final String MT_UI_PREFIX = "mt-ui-";
    
    /**
     * Parallel to TYPES: the prefix at index i belongs to the kind at the same index, which
     * getDefaultBulletType relies on, so the two arrays must be reordered together. No entry is a
     * prefix of another, so the first startsWith match is the only possible one.
     */
    private static String[] TYPE_NAMES = {
        TYPE_BULLET,
        TYPE_NUMBERING_LETTER,
        TYPE_NUMBERING_NUMBER,
        TYPE_NUMBERING_ROMAN,
        TYPE_NUMBERING_OUTLINE
    };
    
    /**
     * ROMAN_LOWCASE and GRAPHICS have no name prefix here, so getDefaultBulletType never returns
     * them.
     */
    private static BulletType[] TYPES = {
        BulletType.BULLET, 
        BulletType.LETTER, 
        BulletType.NUMBER,
        BulletType.ROMAN,
        BulletType.MULTILEVEL
    };
    
    /**
     * Resolves a paragraph's style in widening attempts. An explicit style name stored under key
     * -1 of the bullet defaults wins outright; otherwise the bullet-named styles are scored
     * against all properties, then only level, type and char, then level and type, and finally
     * with BULLET and GRAPHICS swapped. Returns null when the document has no bullet-named style.
     */
    public static ParagraphStyle findBulletStyle(ParagraphProperties props, Document document)
    {
        HashMap<Integer, Object> bulletDefaults = props.getBulletDefaults();
        if (bulletDefaults != null)
        {
            // The stored name is passed straight to document.getStyle without checking that it is
            // a bullet style name.
            String styleName = (String)bulletDefaults.get(Integer.valueOf(-1));
            if (styleName != null)
            return document.getStyle(styleName);
        }

        List<ParagraphStyle> bulletStyles = findBulletStyles(document);
        // With no candidates every later attempt would find nothing as well, so stop here.
        if (bulletStyles.isEmpty()) return null;        

        // The same full map is used twice below: first each candidate compares itself against the
        // paragraph, then the paragraph compares itself against each candidate.
        HashMap originalMap = props.toHashMap();
        ParagraphStyle bestResult = findStyleWithProperties(bulletStyles, originalMap, false);
        if (bestResult != null) 
           return bestResult;
        
        // Same properties, with compareExplicitProperties called from the paragraph's side
        // instead.
        bestResult = findStyleWithProperties(bulletStyles, originalMap, true);
        if (bestResult != null) 
           return bestResult; 

        // Some properties may be missing but overall bullet kind looks explicitly specified so lets try first without some properties
        HashMap<String, Object> reducedMap = new HashMap<String, Object>();
        // addProperty falls back to the global default, so the reduced map can hold a type or char
        // the paragraph never set.
        addProperty(props, reducedMap, "BULLET_LEVEL");
        addProperty(props, reducedMap, "BULLET_TYPE");
        addProperty(props, reducedMap, "BULLET_CHAR");
        
        bestResult = findStyleWithProperties(bulletStyles, reducedMap, true);
        if (bestResult != null) return bestResult;;
        
        // Maybe something is specified in other way but overall bullet kind looks explicitly specified so lets try first without some properties
        reducedMap = new HashMap<String, Object>();
        addProperty(props, reducedMap, "BULLET_LEVEL");
        addProperty(props, reducedMap, "BULLET_TYPE");
        bestResult = findStyleWithProperties(bulletStyles, reducedMap, true);
        if (bestResult != null) return bestResult;;

        // Try to find a style with similar bullet kind
        Object type = reducedMap.get("BULLET_TYPE");       
        if (BulletType.BULLET == type)
        {
            reducedMap.put("BULLET_TYPE", BulletType.GRAPHICS);
            return findStyleWithProperties(bulletStyles, reducedMap, true);
        }
        else if (BulletType.GRAPHICS == type)
        {
            reducedMap.put("BULLET_TYPE", BulletType.BULLET);
            return findStyleWithProperties(bulletStyles, reducedMap, true);            
        }
        else
            return null;
    }

    /**
     * Keeps the order of document.getStyles, which decides ties in findStyleWithProperties.
     */
    private static List<ParagraphStyle> findBulletStyles(Document document)
    {
        ArrayList<ParagraphStyle> bulletStyles = new ArrayList<ParagraphStyle>();
        Iterator<ParagraphStyle> it = document.getStyles();
        while (it.hasNext())
        {
            ParagraphStyle next = it.next();
            if (BulletStyleUtil.isBulletStyleName(next.getName()))
                bulletStyles.add(next);
        }
        return bulletStyles;
    }

    /**
     * When neither the paragraph nor the defaults provide a value, the key is left out of the
     * reduced map entirely.
     */
    private static void addProperty(ParagraphProperties props, HashMap<String, Object> reducedMap, String property)
    {
        Object value = props.getPropertyValue(property);        
        if (value == null) value = ParagraphPropertiesMap.getDefaultValue(property);
        if (value != null) reducedMap.put(property, value);
    }

    /**
     * Wraps the property map in a throwaway style named "tmp" so compareExplicitProperties can run
     * between two styles; inverseCompare picks whose method runs. The highest score wins, strict
     * greater-than keeps the earliest candidate on ties, and null comes back only for an empty
     * list or when no candidate scores above -1.
     */
    private static ParagraphStyle findStyleWithProperties(List<ParagraphStyle> bulletStyles, HashMap originalMap, boolean inverseCompare)
    {
        ParagraphStyle styleCopy = new ParagraphStyle(null, "tmp", null, Collections.EMPTY_LIST, originalMap, false, 0);
        ParagraphStyle bestResult = null;
        int bestScore = -1;
        
        for (ParagraphStyle next : bulletStyles)
        {
            // Copies each candidate's alignment into the temporary style before comparing, so both
            // sides carry the same alignment value.
            styleCopy.setAlign(next.getAlign());
            int score = inverseCompare ? styleCopy.compareExplicitProperties(next) : next.compareExplicitProperties(styleCopy);
            if (score > bestScore)
            {
               bestScore = score;
               bestResult = next; 
            }
        }
        
        return bestResult;
    }

    public static boolean isBulletStyleName(String styleName)
    {
        if (!isMtUiPrefix(styleName)) return false;

        // For example "MT-UI-Bullet-3" gives "bullet-3".
        String type = styleName.substring(MT_UI_PREFIX.length()).toLowerCase();

        int numberOffset = -1;
        
        for (int i = 0; i < TYPE_NAMES.length; i++)
        {
            if (type.startsWith(TYPE_NAMES[i])) 
            {
                numberOffset = TYPE_NAMES[i].length();
                break;
            }
        }
        // Requires exactly one character after the kind prefix: for "bullet-3" the offset is 7 and
        // the length 8, so it passes, while "bullet-12" (length 9) and "bullet-" (length 7) fail.
        if (numberOffset < 0 || numberOffset != (type.length() - 1)) return false;
        // Character.isDigit also accepts non-ASCII Unicode digits.
        return Character.isDigit(type.charAt(numberOffset));
    }

    private static boolean isMtUiPrefix(String styleName)
    {
        if (styleName == null) return false;
        // Guards the loop below, which reads the first 6 characters.
        if (styleName.length() < 6) return false;

        for (int i = 0; i < MT_UI_PREFIX.length(); i++)        
        {
            char c = Character.toLowerCase(styleName.charAt(i));            
            if (c != MT_UI_PREFIX.charAt(i)) return false;
        }
        
        return true;
    }

    /**
     * Parallel to DIALOG_TYPE_NAMES: a name matching the prefix at index i reports the type at
     * index i.
     */
    private static BulletType[] DIALOG_TYPES = {BulletType.BULLET, BulletType.GRAPHICS, BulletType.NUMBER};
    private static String[] DIALOG_TYPE_NAMES = {"dialog-" + TYPE_BULLET, "dialog-graphic-", "dialog-numbering-"};
    
    /**
     * Accepts "mt-ui-" plus a dialog prefix plus one or more ASCII digits, so
     * "mt-ui-dialog-graphic-12" gives GRAPHICS. A missing number, any other character after the
     * prefix, or a name without "mt-ui-" gives NONE.
     */
    public static BulletType isBulletDialogStyleName(String styleName)
    {
        if (isMtUiPrefix(styleName))
        {
            String type = styleName.substring(MT_UI_PREFIX.length()).toLowerCase();
            for (int i = 0; i < DIALOG_TYPE_NAMES.length; i++)
            {
                String typePrefix = DIALOG_TYPE_NAMES[i];
                if (type.startsWith(typePrefix))
                {
                    if (type.length() == typePrefix.length()) return BulletType.NONE;                    
                    for (int idx = typePrefix.length(); idx < type.length(); idx++)
                    {
                        char c = type.charAt(idx);
                        if (c < '0' || c > '9') return BulletType.NONE;
                    }
                    return DIALOG_TYPES[i];                    
                }
            }
        }
        
        return BulletType.NONE;
    }

    /**
     * Reads the digits after the last '-' of a valid dialog style name, e.g. 12 from
     * "mt-ui-dialog-graphic-12". Invalid names give 0, and so does a number too large for an int,
     * because the NumberFormatException is swallowed.
     */
    public static int findBulletDialogStyleNumber(String styleName)
    {
        if (isBulletDialogStyleName(styleName) != BulletType.NONE)
        {
            int idx = styleName.lastIndexOf('-');
            try
            {
                return Integer.parseInt(styleName.substring(idx + 1));            
            }
            catch(NumberFormatException nfe)
            {                
            }
        }
        return 0;
    }
    
    /**
     * Builds the level-1 name for the kind and looks it up; NUMBER, for example, gives
     * "mt-ui-numbering-number-1". ROMAN_LOWCASE and GRAPHICS fall to the default branch and yield
     * null, as do NONE, a null type and a null document.
     */
    public static ParagraphStyle getBulletStyle(BulletType type, Document document)
    {
        if (type == null || type == BulletType.NONE) return null;
        if (document == null) return null;
        
        StringBuilder styleName = new StringBuilder();
        styleName.append(MT_UI_PREFIX);
        
        switch (type.getIdent())
        {
            case BulletType.ID_BULLET:
            {
                styleName.append(TYPE_BULLET);
                break;
            }
            case BulletType.ID_NUMBER:
            {
                styleName.append(TYPE_NUMBERING_NUMBER);
                break;
            }
            case BulletType.ID_LETTER:
            {
                styleName.append(TYPE_NUMBERING_LETTER);
                break;
            }
            case BulletType.ID_ROMAN:
            {
                styleName.append(TYPE_NUMBERING_ROMAN);
                break;
            }
            case BulletType.ID_MULTILEVEL:
            {
                styleName.append(TYPE_NUMBERING_OUTLINE);
                break;
            }
            default:
                return null;
        }

        styleName.append("1");
        
        return document.getStyle(styleName.toString());
    }
    
    /**
     * Returns the BULLET_TYPE configured on the kind's level-1 style, or the requested type when
     * that style or that property is missing.
     */
    public static BulletType getConfiguredButtonType(BulletType type, Document document)
    {
        ParagraphStyle style = getBulletStyle(type, document);
        if (style == null) return type;        
        BulletType styleType = (BulletType)style.getPropertyValue("BULLET_TYPE");
        return styleType == null ? type : styleType;  
    }

    /**
     * Replaces the final digit, so ("mt-ui-bullet-1", 3) gives "mt-ui-bullet-3". A level of 10 or
     * more leaves two trailing digits, which isBulletStyleName then rejects. Names that are not
     * bullet style names come back unchanged.
     */
    public static String changeBulletStyleLevelNumber(String styleName, int newLevel)
    {
        if (!isBulletStyleName(styleName)) return styleName;        
        // Replace last character by new level number
        return styleName.substring(0, styleName.length() - 1) + newLevel;
    }

    /**
     * Returns the trailing digit as the level, or 0 for names that are not bullet style names. The
     * parse cannot fail, since isBulletStyleName already required a digit in that position.
     */
    public static int findBulletStyleLevelNumber(String styleName)
    {
        if (!isBulletStyleName(styleName)) return 0;     
        return Integer.parseInt(styleName.substring(styleName.length() - 1));
    }

    /**
     * Fills properties a bullet style needs but does not set, using the level digit from its name;
     * nothing happens for level 0 or for names that are not bullet style names. A property counts
     * as set when the map or the parent style has it, except BULLET_LEVEL, which is filled
     * whenever the map lacks it.
     */
    public static void addMandatoryBulletProperties(String styleName, ParagraphStyle parentStyle, HashMap<String, Object> properties)
    {
        int level = BulletStyleUtil.findBulletStyleLevelNumber(styleName);        
        if (level < 1) return;
               
        if (properties.get("BULLET_LEVEL") == null)
            properties.put("BULLET_LEVEL", level);

        // The kind comes from the name prefix, e.g. "mt-ui-numbering-letter-2" gives LETTER.
        if (properties.get("BULLET_TYPE") == null &&
            (parentStyle == null || parentStyle.getPropertyValue("BULLET_TYPE") == null))
            properties.put("BULLET_TYPE", getDefaultBulletType(styleName));

        String[] propNames = {"BULLET_PREFIX", "BULLET_POSTFIX", "BULLET_COLOR",
                              "BULLET_FONT", "BULLET_BG_COLOR", "BULLET_CHAR"};
        
        // Each remaining property that is missing gets the global default from
        // ParagraphPropertiesMap.
        for (String prop : propNames)
            if (properties.get(prop) == null &&
                (parentStyle == null || parentStyle.getPropertyValue(prop) == null))
                properties.put(prop, ParagraphPropertiesMap.getDefaultValue(prop));
    }

    /**
     * Builds a preview label from BULLET_TYPE for a bullet-named style. It uses the bullet
     * character, a sample numeral or letter, an outline number, or a fixed symbol for the graphics
     * kind, each wrapped by buildBulletInfo. Returns null for other names, a missing type, NONE,
     * or a graphics kind outside 0 to 5; style must not be null, since its name is read first.
     */
    public static StyleDisplayInfo getBulletStyleInfo(ParagraphStyle style)
    {
        if (isBulletStyleName(style.getName()))
        {
            BulletType type = (BulletType)style.getPropertyValue("BULLET_TYPE");
            if (type == null) return null;
            switch(type.getIdent())
            {
                case BulletType.ID_BULLET:
                {
                    Character bulletChar = (Character)style.getPropertyValue("BULLET_CHAR");
                    if (bulletChar == null) bulletChar = (Character)ParagraphPropertiesMap.getDefaultValue("BULLET_CHAR");                    
                    return buildBulletInfo("BULLET_STYLE_TITLE", style, bulletChar.toString());
                }
                case BulletType.ID_NUMBER:
                    return buildBulletInfo("NUMBERING_STYLE_TITLE", style, "1");
                case BulletType.ID_LETTER:
                    return buildBulletInfo("NUMBERING_STYLE_TITLE", style, "a");
                case BulletType.ID_ROMAN:
                    return buildBulletInfo("NUMBERING_STYLE_TITLE", style, "I");
                case BulletType.ID_ROMAN_LOWCASE:
                    return buildBulletInfo("NUMBERING_STYLE_TITLE", style, "i");
                case BulletType.ID_MULTILEVEL:
                {
                    // Level 3, for example, produces "1.1.1": one "1" for the first level, then
                    // ".1" for each of the two levels below it.
                    Integer level = (Integer)style.getPropertyValue("BULLET_LEVEL");
                    if (level == null) level = 1;
                    StringBuilder levelText = new StringBuilder();
                    // First level
                    levelText.append("1");
                    
                    for (int i = 1; i < level; i++)
                        // there is '.1' for each level under first
                        levelText.append(".1");
                    return buildBulletInfo("OUTLINE_STYLE_TITLE", style, levelText.toString());
                }
                case BulletType.ID_GRAPHICS:
                {
                    GraphicsBulletData data = (GraphicsBulletData)style.getPropertyValue("BULLET_GRAPHICS_DATA");
                    if (data == null) data = (GraphicsBulletData)ParagraphPropertiesMap.getDefaultValue("BULLET_GRAPHICS_DATA");
                    // Graphics kind idents 0 to 5 each map to a fixed preview symbol; any other
                    // ident breaks out of both switches and the method returns null.
                    switch (data.getType().getIdent())
                    {                                            
                        case 0:
                            return buildBulletInfo("BULLET_STYLE_TITLE", style, "\u25CF");
                        case 1:
                            return buildBulletInfo("BULLET_STYLE_TITLE", style, "\u25A0");
                        case 2:
                            return buildBulletInfo("BULLET_STYLE_TITLE", style, "\u2751");
                        case 3:
                            return buildBulletInfo("BULLET_STYLE_TITLE", style, "\u2580\u25A0");                            
                        case 4:
                            return buildBulletInfo("BULLET_STYLE_TITLE", style, "\u25C6");
                        case 5:
                            return buildBulletInfo("BULLET_STYLE_TITLE", style, "\u25B6");
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        
        return null;
    }

    /**
     * Surrounds the sample with the style's BULLET_PREFIX and BULLET_POSTFIX, so "(" and ")"
     * around "1" give "(1)". The level (1 when unset) and that text are then passed to the
     * localized message.
     */
    private static StyleDisplayInfo buildBulletInfo(String messageId, ParagraphStyle style, String bulletChar)
    {
        StringBuilder text = new StringBuilder();
        
        String prefix = (String)style.getPropertyValue("BULLET_PREFIX");
        if (prefix != null) text.append(prefix);
        
        text.append(bulletChar);
        
        String postfix = (String)style.getPropertyValue("BULLET_POSTFIX");
        if (postfix != null) text.append(postfix);
        
        Integer level = (Integer)style.getPropertyValue("BULLET_LEVEL");
        if (level == null) level = Integer.valueOf(1);
        
        return new StyleDisplayInfo(Localizator.formatMessage(messageId, level, text.toString()));
    }
    
    /**
     * Same case-insensitive prefix test as isMtUiPrefix, but only the kind prefix is checked, not
     * a trailing digit, so "mt-ui-bullet-" alone still gives BULLET.
     */
    static BulletType getDefaultBulletType(String styleName)
    {
        if (styleName == null || styleName.length() < 6) return BulletType.NONE;
        
        for (int i = 0; i < MT_UI_PREFIX.length(); i++)        
        {
            char c = Character.toLowerCase(styleName.charAt(i));
            if (c != MT_UI_PREFIX.charAt(i)) return  BulletType.NONE;
        }
        
        String type = styleName.substring(MT_UI_PREFIX.length()).toLowerCase();
        for (int i = 0; i < TYPE_NAMES.length; i++)
        {
            if (type.startsWith(TYPE_NAMES[i])) return TYPES[i];            
        }
        
        return BulletType.NONE;
    }
}
