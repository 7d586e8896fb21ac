/*
 * Defines a source of completion proposals. getProposals adds Proposal entries of a given
 * ProposalType to a list the caller supplies, using the project, the fragments, the indent string
 * and the current tokens. updateVariableProposals passes in the local variable proposals. A
 * Proposal pairs a fixed value with a hint that can change, and its equality, hashing and ordering
 * use only the value.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;

public interface ISyntaxProposalExtension
{
    public class Proposal implements Comparable
    {
        private final String mValue;
        private String mHint;

        public Proposal(String value, String hint)
        {
            mValue = value;
            mHint = hint;
        }

        public String getValue()
        {
            return mValue;
        }

        public String getHint()
        {
            return mHint;
        }

        public void setHint(String hint)
        {
            mHint = hint;
        }

        /**
         * Hashes only mValue, as equals does, so proposals that differ only in their hint collide
         * and count as duplicates in hash sets.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof Proposal))
                return false;
            Proposal other = (Proposal)obj;
            if (mValue == null)
            {
                if (other.mValue != null)
                    return false;
            }
            else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }

        /**
         * Orders by value, ignoring case: "abc" sorts before "Abd". Unlike equals, "A" and "a"
         * compare as 0 even though they are not equal. Both values must be non-null here.
         */
        public int compareTo(Object o)
        {
            return mValue.compareToIgnoreCase(((Proposal)o).getValue());
        }

        /**
         * Renders "value - hint", such as "foo - bar", or just the value when the hint is null or
         * empty.
         */
        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder(mValue);
            if (mHint != null && mHint.length() > 0)
            {
                result.append(" - ");
                result.append(mHint);
            }
            return result.toString();
        }

    }

    public enum ProposalType
    {
        VARIABLE, ALL, DICTIONARY, TEMPLATE
    };

    /**
     * Adds its results to proposals instead of returning them.
     */
    void getProposals(ProposalType type, IProject project, String[] fragments, String indentString, MTextSourceToken token, SourceLineToken lineToken,
        List<Proposal> proposals);

    void updateVariableProposals(IProject project, Set<VariableProposal> localVariableProposals, String indentString);

    void dispose();

}
