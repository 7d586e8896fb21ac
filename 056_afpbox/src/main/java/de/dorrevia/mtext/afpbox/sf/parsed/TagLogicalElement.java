/*
 * Holds one attribute name-value pair of a Tag Logical Element structured field (type ID 0xD3A090)
 * as two parsed triplets. The accessor constructor picks the pair out of the field's parsed
 * triplets and fails if either half is missing. The string constructor builds both triplets
 * directly. internalToRawStructuredField writes the name triplet and then the value triplet as the
 * field's data.
 */
package de.dorrevia.mtext.afpbox.sf.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.AttributeValueTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Tag Logical Element
 */
public final class TagLogicalElement extends AbstractParsedStructuredField
{
    /*
     * Felder
     */

    /**
     * Name des Attributs als Triplet mit {@link FQNTriplet#mFQNType} = {@link FQNTriplet.FQNType#ATTRIBUTE_GID}.
     */
    public FQNTriplet mAttributeNameFQNTriplet;

    /**
     * Attribut-Wert als Triplet.
     */
    public AttributeValueTriplet mAttributeValueTriplet;


    /*
     * Primäre Methoden
     */

    /**
     * Konstruktor mit Strukturiertem Feld.
     * Das Feld muss mindestens ein FQN(GID)-Triplet für den Attributnamen und
     * ein AttributeValue-Triplet für den Wert enthalten.
     *
     * @param structuredFieldAccessor
     * @throws IOException
     */
    public TagLogicalElement(StructuredFieldAccessor structuredFieldAccessor) throws IOException
    {
        // All triplets are parsed first and then filtered. Other triplet kinds, and FQN triplets
        // whose type is not ATTRIBUTE_GID, are ignored.
        super(0xD3A090, structuredFieldAccessor);

        ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(structuredFieldAccessor);
        for (AbstractParsedTriplet parsedTriplet : parsedTripletInfo.mTriplets)
        {
            if (parsedTriplet instanceof FQNTriplet)
            {
                FQNTriplet fqnTriplet = (FQNTriplet) parsedTriplet;
                if (fqnTriplet.mFQNType == FQNTriplet.FQNType.ATTRIBUTE_GID)
                {
                    // If several matching triplets occur, the last one wins, for the name here as
                    // for the value below.
                    this.mAttributeNameFQNTriplet = fqnTriplet;
                }
            }
            else if (parsedTriplet instanceof AttributeValueTriplet)
            {
                this.mAttributeValueTriplet = (AttributeValueTriplet) parsedTriplet;
            }
        }

        // The check runs after the loop, so the order of the two triplets within the field does
        // not matter.
        if (this.mAttributeNameFQNTriplet == null || this.mAttributeValueTriplet == null)
        {
            throw new AFPDataException("Error reading Tag Logical Element: Missing attribute-value pair.");
        }
    }

    /**
     * Konstruktur zum direkten Füllen der Instanzfelder
     *
     * @param attributeName
     * @param attributeValue
     */
    public TagLogicalElement(String attributeName, String attributeValue)
    {
        // No accessor is given here, so the super class gets only the type ID and the pair comes
        // from the two strings.
        super(0xD3A090);

        // Attribut-Namen-Triplet erzeugen
        this.mAttributeNameFQNTriplet = new FQNTriplet(FQNTriplet.FQNType.ATTRIBUTE_GID, FQNTriplet.FQNValue.newCharacterString(attributeName));
        this.mAttributeValueTriplet = new AttributeValueTriplet(attributeValue);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // RawTripletWriter ist AutoCloseable.
        try (RawTripletWriter tripletWriter = new RawTripletWriter(out))
        {
            // Writing the name before the value fixes the output order, while the accessor
            // constructor reads the pair in either order.
            tripletWriter.write(this.mAttributeNameFQNTriplet.toRawTriplet(tripletContext));
            tripletWriter.write(this.mAttributeValueTriplet.toRawTriplet(tripletContext));
        }
        catch (IOException ex)
        {
            // Kann bei ByteArrayOutputStream nicht passieren.
            throw new IllegalStateException("Corrupted code.", ex);
        }

        // toByteArray runs only after the writer's try block has closed it.
        return new StructuredField(this.mTypeID, 0, null, out.toByteArray());
    }

}
