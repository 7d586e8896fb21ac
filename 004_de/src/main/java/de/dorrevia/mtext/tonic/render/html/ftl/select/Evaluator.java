package de.dorrevia.mtext.tonic.render.html.ftl.select;

import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Tests an element against one part of a selector query. The root is the element that the query
 * runs on.
 */
public abstract class Evaluator {

    public abstract boolean matches(QueryElement root, QueryElement element) throws TemplateModelException;

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /** Any element: "*". */
    static final class AllElements extends Evaluator {
        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            return true;
        }
    }

    /** The tag name, ignoring case: "p". */
    static final class Tag extends Evaluator {
        private final String mTagName;

        Tag(String tagName) {
            mTagName = lower(tagName);
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            return mTagName.equals(element.normalName());
        }
    }

    /** The id: "#name". */
    static final class Id extends Evaluator {
        private final String mId;

        Id(String id) {
            mId = id;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            return mId.equals(element.id());
        }
    }

    /** A class: ".name". */
    static final class Class extends Evaluator {
        private final String mClassName;

        Class(String className) {
            mClassName = className;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            return element.hasClass(mClassName);
        }
    }

    /** An attribute: "[name]". */
    static final class Attribute extends Evaluator {
        private final String mKey;

        Attribute(String key) {
            mKey = key;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            return element.hasAttr(mKey);
        }
    }

    /** An attribute whose name starts with a prefix: "[^prefix]". */
    static final class AttributeStarting extends Evaluator {
        private final String mPrefix;

        AttributeStarting(String prefix) {
            mPrefix = lower(prefix);
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            for (String name : element.attributeNames()) {
                if (lower(name).startsWith(mPrefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An attribute with a value, compared ignoring case: "=" equal, "!=" not equal, "^=" starts
     * with, "$=" ends with, "*=" contains; "~=" finds the regular expression in the value.
     */
    static final class AttributeValue extends Evaluator {
        private final String mKey;
        private final String mOperator;
        private final String mValue;
        private final Pattern mPattern;

        AttributeValue(String key, String operator, String value) {
            mKey = key;
            mOperator = operator;
            mValue = lower(value);
            mPattern = "~=".equals(operator) ? Pattern.compile(value) : null;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            if (!element.hasAttr(mKey)) {
                return "!=".equals(mOperator);
            }
            String value = element.attr(mKey);
            switch (mOperator) {
            case "=":
                return mValue.equals(lower(value).trim());
            case "!=":
                return !mValue.equals(lower(value).trim());
            case "^=":
                return lower(value).startsWith(mValue);
            case "$=":
                return lower(value).endsWith(mValue);
            case "*=":
                return lower(value).contains(mValue);
            default:
                return mPattern.matcher(value).find();
            }
        }
    }

    /** The element that the query runs on: ":root". */
    static final class Root extends Evaluator {
        @Override
        public boolean matches(QueryElement root, QueryElement element) {
            return root == element || root.equals(element);
        }
    }

    /**
     * The position among the element siblings: ":first-child", ":last-child", ":only-child",
     * ":eq(n)", ":lt(n)", ":gt(n)" (0 based) and ":nth-child(an+b)" (1 based).
     */
    static final class Index extends Evaluator {
        private final String mKind;
        private final int mA;
        private final int mB;

        Index(String kind, int a, int b) {
            mKind = kind;
            mA = a;
            mB = b;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            QueryElement parent = element.parent();
            if (parent == null) {
                return false;
            }
            int index = element.elementSiblingIndex();
            switch (mKind) {
            case "first-child":
                return index == 0;
            case "last-child":
                return index == parent.childCount() - 1;
            case "only-child":
                return parent.childCount() == 1;
            case "eq":
                return index == mB;
            case "lt":
                return index < mB;
            case "gt":
                return index > mB;
            default:
                // nth-child: the 1 based position is a*k+b for some k >= 0
                int position = index + 1;
                if (mA == 0) {
                    return position == mB;
                }
                return (position - mB) % mA == 0 && (position - mB) / mA >= 0;
            }
        }
    }

    /** An element without children and own text: ":empty". */
    static final class Empty extends Evaluator {
        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            return element.childCount() == 0 && element.ownText().isEmpty();
        }
    }

    /** The text, or the own text, contains a text ignoring case: ":contains(t)", ":containsOwn(t)". */
    static final class ContainsText extends Evaluator {
        private final String mText;
        private final boolean mOwn;

        ContainsText(String text, boolean own) {
            mText = lower(text);
            mOwn = own;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            return lower(mOwn ? element.ownText() : element.text()).contains(mText);
        }
    }

    /** The regular expression is found in the text, or the own text: ":matches(r)", ":matchesOwn(r)". */
    static final class MatchesText extends Evaluator {
        private final Pattern mPattern;
        private final boolean mOwn;

        MatchesText(String regex, boolean own) {
            mPattern = Pattern.compile(regex);
            mOwn = own;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            return mPattern.matcher(mOwn ? element.ownText() : element.text()).find();
        }
    }

    /** A descendant matches the query: ":has(query)". */
    static final class Has extends Evaluator {
        private final Evaluator mEvaluator;

        Has(Evaluator evaluator) {
            mEvaluator = evaluator;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            for (QueryElement e : element.getAllElements()) {
                if (e != element && !e.equals(element) && mEvaluator.matches(element, e)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The element does not match the query: ":not(query)". */
    static final class Not extends Evaluator {
        private final Evaluator mEvaluator;

        Not(Evaluator evaluator) {
            mEvaluator = evaluator;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            return !mEvaluator.matches(root, element);
        }
    }

    /** All of the evaluators match: the parts of one compound selector. */
    static final class And extends Evaluator {
        final List<Evaluator> mEvaluators = new ArrayList<>();

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            for (Evaluator evaluator : mEvaluators) {
                if (!evaluator.matches(root, element)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** One of the evaluators matches: a group of selectors separated by commas. */
    static final class Or extends Evaluator {
        final List<Evaluator> mEvaluators = new ArrayList<>();

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            for (Evaluator evaluator : mEvaluators) {
                if (evaluator.matches(root, element)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The element relates to an element that matches the left side of a combinator: ' ' an
     * ancestor (up to the root), '>' the parent, '+' the previous sibling, '~' any previous
     * sibling.
     */
    static final class Combinator extends Evaluator {
        private final char mCombinator;
        private final Evaluator mLeft;

        Combinator(char combinator, Evaluator left) {
            mCombinator = combinator;
            mLeft = left;
        }

        @Override
        public boolean matches(QueryElement root, QueryElement element) throws TemplateModelException {
            switch (mCombinator) {
            case '>': {
                QueryElement parent = element.parent();
                return parent != null && mLeft.matches(root, parent);
            }
            case '+': {
                QueryElement previous = element.previousElementSibling();
                return previous != null && mLeft.matches(root, previous);
            }
            case '~': {
                QueryElement previous = element.previousElementSibling();
                while (previous != null) {
                    if (mLeft.matches(root, previous)) {
                        return true;
                    }
                    previous = previous.previousElementSibling();
                }
                return false;
            }
            default: {
                if (element == root || element.equals(root)) {
                    return false;
                }
                QueryElement parent = element.parent();
                while (parent != null) {
                    if (mLeft.matches(root, parent)) {
                        return true;
                    }
                    if (parent == root || parent.equals(root)) {
                        break;
                    }
                    parent = parent.parent();
                }
                return false;
            }
            }
        }
    }
}
