package de.dorrevia.mtext.compare.api;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Comparison request containing the sources and the comparison parameters.
 * 
 * @see ComparisonService
 */

@XmlRootElement
@XmlSeeAlso({ByteArrayComparisonSource.class})
@XmlAccessorType(XmlAccessType.NONE)
public class ComparisonRequest implements Serializable {

    private static final long serialVersionUID = 1997832041943913498L;

    @XmlElement
	private SourceWrapper mCandidateSource;
    @XmlElement
	private SourceWrapper mReferenceSource;

	// After the no-argument constructor this stays null unless unmarshalling sets it.
	@XmlElementWrapper
	private HashMap<String,String> mParams;
    

	// Used by JAXB. The source wrappers stay null until unmarshalling fills them, so the getters
	// fail on an instance that was never filled.
	public ComparisonRequest()
	{
		super();
	}
	
	/**
	 * @param candidate candidate source
	 * @param reference reference source
	 */
	public ComparisonRequest(ComparisonSource candidate, ComparisonSource reference)
	{
		super();
		// Sources are wrapped so JAXB can write any ComparisonSource implementation through
		// SourceWrapper.
		this.mCandidateSource = new SourceWrapper(candidate);
		this.mReferenceSource = new SourceWrapper(reference);
		mParams = new HashMap<String,String>();
	}

    /**
     * @param candidate candidate source
     * @param reference reference source
     * @param params parameters for compare algorithmus
     */
    public ComparisonRequest(ComparisonSource candidate, ComparisonSource reference, HashMap<String,String> params)
    {
        super();
        this.mCandidateSource = new SourceWrapper(candidate);
        this.mReferenceSource = new SourceWrapper(reference);
        // The map is stored as given, not copied, and may be null.
        mParams = params;
    }

    /**
	 * @return the candidate
	 */
	public ComparisonSource getCandidate()
	{
		return this.mCandidateSource.getSource();
	}

	/**
	 * @return the reference
	 */
	public ComparisonSource getReference()
	{
		return this.mReferenceSource.getSource();
	}

    public HashMap<String,String> getParams()
    {
        return mParams;
    }
	
	/**
	 * @return the type of files to be compared
	 */
	public String getType() throws CompareException
	{
		// The types must match exactly and case-sensitively, so "pdf" and "PDF" differ. Either
		// getType call may throw IllegalStateException when a source's type is unset.
		if ( this.mCandidateSource.getSource().getType().equals(this.mReferenceSource.getSource().getType()))
		{
			return this.mReferenceSource.getSource().getType();
		}
		else
		{
			throw new CompareException("Cannot compare data of different type, candidate type: "+this.mCandidateSource.getSource().getType()+", reference type: "+this.mReferenceSource.getSource().getType());
		}	
	}
}
