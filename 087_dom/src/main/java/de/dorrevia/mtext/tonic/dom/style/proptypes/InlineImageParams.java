/*
 * Keeps an ordered list of InlineImageParam entries and evaluates their expressions into a
 * name-to-value map for a given part instance and element. The list is created once per instance
 * and handed out directly. Because of that, equals, hashCode and toString follow its current
 * contents.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.data.ExtensionAware;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds parameters for {@link InlineImage} instances.
 *
 */
public class InlineImageParams {

    private final List<InlineImageParam> mParams;

    public InlineImageParams() {
        mParams = new ArrayList<>();
    }

    /**
     * Copies the entries into this object's own list, so later changes to the passed list do not
     * show here; the entries themselves are shared. A null list gives an empty set of params.
     */
    public InlineImageParams(final List<InlineImageParam> params) {
        this();
        if (params != null) {
            for (final InlineImageParam param : params) {
                mParams.add(param);
            }
        }
    }

    /**
     * The given param is added as is, even when it is null.
     */
    public InlineImageParams(final InlineImageParam param) {
        this();
        mParams.add(param);
    }

    /**
     * Returns the live list: adding or removing entries changes this object, including its
     * hashCode.
     */
    public List<InlineImageParam> getParams() {
        return mParams;
    }

    public int getParamsCount() {
        return mParams.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InlineImageParams other = (InlineImageParams) obj;
        if (mParams == null) {
            if (other.mParams != null) {
                return false;
            }
        } else if (!mParams.equals(other.mParams)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("InlineImageParams [mParams=");

        for (InlineImageParam param : mParams) {
            // Every entry is followed by a comma and a space, so two entries A and B print as
            // InlineImageParams [mParams=A, B, ].
            result.append(param.toString() + ", ");
        }

        result.append("]");

        return result.toString();
    }

    /**
     * Get all defined parameters resolved into final values; parameters resolving to null are skipped.
     *
     * @param currentInstance
     *            part instance providing the expression context.
     * @param image
     *            element relative to which the values are computed.
     * @return map from parameter name to resolved parameter value.
     */
    public Map<String, String> getResolvedParams(final AbstractPartInstance<?> currentInstance, final ExtensionAware image) {
        HashMap<String, String> paramMap = new HashMap<>();

        for (InlineImageParam param : mParams) {
            // Each param is evaluated as a String-typed expression in a context freshly built from
            // the part instance and the image.
            final String resolvedValue = (String) ExpressionUtil.execute(new Expression(param.getExpression(), String.class),
                    InlineImageParam.getExpressionContext(currentInstance, image), null);

            if (resolvedValue != null) {
                // A later param with the same name overwrites an earlier one, and the HashMap does
                // not keep list order.
                paramMap.put(param.getName(), resolvedValue);
            }
        }

        return paramMap;
    }

}
