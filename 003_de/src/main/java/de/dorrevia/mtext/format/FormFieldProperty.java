/*
 * Lists the named properties a form field can carry, from position and size through colours, event
 * hooks and layout rules, and turns each into the text name used for it. Most constants print as
 * their lower-cased name, while multi-word ones are mapped explicitly to a camel-case name, so
 * toString is the single place that fixes the spelling a property gets. The nested
 * PrintRepresentation enum gives the shapes a field may take in print, also written in lower case.
 */
package de.dorrevia.mtext.format;

public enum FormFieldProperty {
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
     * Shapes available for the print form of a field; their text is used in place of the constant
     * name.
     */
    public enum PrintRepresentation {
        CIRCLE,
        RECTANGLE;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case ANCHORX:
                return "anchorX";

            case ANCHORY:
                return "anchorY";

            case READONLY:
                return "readOnly";

            case ALTERNATENAME:
                return "alternateName";
            case ONFOCUS:
                return "onFocus";

            case ONBLUR:
                return "onBlur";

            case ONMOUSEPRESSED:
                return "onMousePressed";

            case ONMOUSERELEASED:
                return "onMouseReleased";

            case ONMODIFY:
                return "onModify";

            case ONCLICK:
                return "onClick";

            case BORDERCOLOR:
                return "borderColor";

            case BACKGROUNDCOLOR:
                return "backgroundColor";

            case MULTILINE:
                return "multiLine";

            case DONOTSCROLL:
                return "doNotScroll";

            case MAXLENGTH:
                return "maxLength";

            case DEFAULTVALUE:
                return "defaultValue";

            case ACTIVECOLOR:
                return "activeColor";

            case ACTIVEBORDERCOLOR:
                return "activeBorderColor";

            case ACTIVEBACKGROUNDCOLOR:
                return "activeBackgroundColor";

            case INTERACTIVEINOUTPUTFORMAT:
                return "interactiveInOutputFormat";

            case EDITORVALUE:
                return "editorValue";

            case APPLYCHANGES:
                return "applyChanges";

            case ONVALIDATE:
                return "onValidate";

            case ONLOAD:
                return "onLoad";

            case ONBEFORESAVE:
                return "onBeforeSave";

            case ONAFTERSAVE:
                return "onAfterSave";

            case ONBEFORECLOSE:
                return "onBeforeClose";

            case ONBEFOREPRINT:
                return "onBeforePrint";

            case ONAFTERPRINT:
                return "onAfterPrint";

            case WRAP:
                return "wrap";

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

            // Every constant without its own case is simply lower-cased, so X gives "x", HIDDEN
            // gives "hidden" and BACKGROUNDCOLOR would give "backgroundcolor" if its case were
            // removed. A new multi-word constant needs its own case here, or it will print fully
            // lower-cased.
            default:
                return name().toLowerCase();
        }
    }
}
