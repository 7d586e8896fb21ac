/*
 * Lists the properties a form field can carry and gives each one a string key. Multi-word
 * constants get an explicit camelCase spelling in toString, and all others fall back to the
 * lower-cased constant name. The nested PrintRepresentation lists the two print shapes and uses
 * the same lower-case style.
 */
package de.dorrevia.mtext.format;

/**
 * The declaration order fixes ordinal() and the order of values(), so inserting a constant in the
 * middle shifts the ordinals of all constants after it.
 */
public enum FormFieldProperty
{
    X,
    Y,
    ANCHORX,
    ANCHORY,
    HIDDEN,
    READONLY,
    NAME,
    ALTERNATENAME,
    ONFOCUS,
    ONBLUR,
    ONMOUSEPRESSED,
    ONMOUSERELEASED,
    ONMODIFY,
    ONCLICK,
    COLOR,
    BORDERCOLOR,
    BACKGROUNDCOLOR,
    PRINTABLE,
    TEXT,
    MULTILINE,
    DONOTSCROLL,
    WIDTH,
    HEIGHT,
    MAXLENGTH,
    ALIGNMENT,
    TRANSPARENT,
    COMB,
    FONT,
    CHECKED,
    SIZE,
    GROUP,
    VALUE,
    VALUES,
    DEFAULTVALUE,
    EDITABLE,
    ACTIVECOLOR,
    ACTIVEBORDERCOLOR,
    ACTIVEBACKGROUNDCOLOR,
    INTERACTIVEINOUTPUTFORMAT,
    EDITORVALUE,
    APPLYCHANGES,
    ONVALIDATE,
    ONLOAD,
    ONBEFORESAVE,
    ONAFTERSAVE,
    ONBEFORECLOSE,
    ONBEFOREPRINT,
    ONAFTERPRINT,
    WRAP,
    BOTTOM,
    BREAKAFTER,
    BREAKBEFORE,
    KEEPWITHPREVIOUS,
    KEEPWITHNEXT,
    MINSPACE,
    PREVWIDOWS,
    SPACEAFTERRESOLUTION,
    SPACEBEFORERESOLUTION,
    PRINTREPRESENTATION,
    INTERACTIVEREPRESENTATION,
    REASONS,
    REASONOPTIONAL,
    REQUIRED,
    ONFORMAT;
    
    /**
     * Because toString is overridden, valueOf(toString()) fails for the camelCase keys:
     * valueOf("activeBackgroundColor") throws IllegalArgumentException. Use name() where the
     * constant has to be found again. A new multi-word constant needs its own case here, otherwise
     * its key comes out all lower case.
     */
    @Override
    public String toString()
    {
        // valueOf(name()) gives back this same constant, so the switch is in effect on this.
        switch (valueOf(name()))
        {
            case ACTIVEBACKGROUNDCOLOR:
                return "activeBackgroundColor";
            case ACTIVEBORDERCOLOR:
                return "activeBorderColor";
            case ACTIVECOLOR:
                return "activeColor";
            case ALTERNATENAME:
                return "alternateName";
            case ANCHORX:
                return "anchorX";
            case ANCHORY:
                return "anchorY";
            case BACKGROUNDCOLOR:
                return "backgroundColor";
            case BORDERCOLOR:
                return "borderColor";
            case DEFAULTVALUE:
                return "defaultValue";
            case MAXLENGTH:
                return "maxLength";
            case MULTILINE:
                return "multiLine";
            case DONOTSCROLL:
                return "doNotScroll";
            case INTERACTIVEINOUTPUTFORMAT:
                return "interactiveInOutputFormat";
            case EDITORVALUE:
                return "editorValue";
            case APPLYCHANGES:
                return "applyChanges";
            case ONAFTERPRINT:
                return "onAfterPrint";
            case ONAFTERSAVE:
                return "onAfterSave";
            case ONBEFORECLOSE:
                return "onBeforeClose";
            case ONBEFOREPRINT:
                return "onBeforePrint";
            case ONBEFORESAVE:
                return "onBeforeSave";
            case ONBLUR:
                return "onBlur";
            case ONCLICK:
                return "onClick";
            case ONFOCUS:
                return "onFocus";
            case ONLOAD:
                return "onLoad";
            case ONMODIFY:
                return "onModify";
            case ONMOUSEPRESSED:
                return "onMousePressed";
            case ONMOUSERELEASED:
                return "onMouseReleased";
            case ONVALIDATE:
                return "onValidate";
            // WRAP and BOTTOM return the same string as the default branch would.
            case WRAP:
                return "wrap";
            case READONLY:
                return "readOnly";
            case BOTTOM:
                return "bottom";
            case BREAKAFTER:
                return "breakAfter";
            case BREAKBEFORE:
                return "breakBefore";
            case KEEPWITHPREVIOUS:
                return "keepWithPrevious";
            case KEEPWITHNEXT:
                return "keepWithNext";
            case MINSPACE:
                return "minSpace";
            case PREVWIDOWS:
                return "prevWidows";
            case SPACEAFTERRESOLUTION:
                return "spaceAfterResolution";
            case SPACEBEFORERESOLUTION:
                return "spaceBeforeResolution";
            case PRINTREPRESENTATION:
                return "printRepresentation";
            case INTERACTIVEREPRESENTATION:
                return "interactiveRepresentation";
            case REASONOPTIONAL:
                return "reasonOptional";
            case ONFORMAT:
                return "onFormat";
        }
        // Single-word constants end up here, for example X gives "x" and COMB gives "comb".
        return name().toLowerCase();
    }

    /**
     * toString gives "circle" or "rectangle".
     */
    public enum PrintRepresentation
    {
        CIRCLE, RECTANGLE;

        @Override
        public String toString()
        {
            return name().toLowerCase();
        }
    }
}
