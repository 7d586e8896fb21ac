package de.dorrevia.mtext.bidi;

import java.util.HashMap;

/**
 * Ligature table for Arabic. Each entry maps a sequence of two or three character codes to the
 * codes of its isolated, initial, medial and final ligature forms. Lookup goes through the map
 * filled by init: first element, then second, then an optional third.
 */
public class ArabicLigatureFormsFull extends AbstractLigatureForms {

    /**
     * Private, so the only instance is the one held in INSTANCE.
     */
    private ArabicLigatureFormsFull() {
    }

    public static AbstractLigatureForms INSTANCE = new ArabicLigatureFormsFull();

    /**
     * Fills firstElementLigMap. It is keyed by the first code, then by the second. A third code
     * lives in that pair's thirdElementLigMap. All values are decimal character codes. Example:
     * afterwards get(1604).get(1575) holds the LAM ALEF ligature with codes {65275, 0, 0, 65276}.
     */
    @Override
    protected void init(HashMap<Integer, HashMap<Integer, SecondLigElement>> firstElementLigMap) {

        // main ligatures

        addLigature(firstElementLigMap, 1574, 1575, 0, 64490, 0, 0, 64491); // YEH ALEF
        // Argument order is el1, el2, el3, then the isolated, initial, medial and final codes. el3
        // is 0 for every two-element entry. A 0 in a form slot is passed where this table has no
        // code for that form.
        addLigature(firstElementLigMap, 1574, 1749, 0, 64492, 0, 0, 64493); // YEH AE
        addLigature(firstElementLigMap, 1574, 1608, 0, 64494, 0, 0, 64495); // YEH WAW
        addLigature(firstElementLigMap, 1574, 1735, 0, 64496, 0, 0, 64497); // YEH U
        addLigature(firstElementLigMap, 1574, 1734, 0, 64498, 0, 0, 64499); // YEH OE
        addLigature(firstElementLigMap, 1574, 1736, 0, 64500, 0, 0, 64501); // YEH YU
        addLigature(firstElementLigMap, 1574, 1744, 0, 64502, 64504, 0, 64503); // YEH E
        addLigature(firstElementLigMap, 1574, 1609, 0, 64505, 64507, 0, 64506); // YEH ALEF MAKSURA

        addLigature(firstElementLigMap, 1574, 1580, 0, 64512, 64663, 0, 0); // YEH JEEM
        addLigature(firstElementLigMap, 1574, 1581, 0, 64513, 64664, 0, 0); // YEH HHA
        addLigature(firstElementLigMap, 1574, 1605, 0, 64514, 64666, 64735, 64614); // YEH MEEM
        // The pair (1574, 1609) is also added a few lines above, with {64505, 64507, 0, 64506}. A
        // later two-element call replaces the pair's ligature, so this entry's {64515, 0, 0,
        // 64616} is the one kept.
        addLigature(firstElementLigMap, 1574, 1609, 0, 64515, 0, 0, 64616); // YEH ALEF MAKSURA
        addLigature(firstElementLigMap, 1574, 1610, 0, 64516, 0, 0, 64617); //  YEH YEH

        addLigature(firstElementLigMap, 1576, 1580, 0, 64517, 64668, 0, 0); //  BEH JEEM
        addLigature(firstElementLigMap, 1576, 1581, 0, 64518, 64669, 0, 0); //  BEH HHA
        addLigature(firstElementLigMap, 1576, 1582, 0, 64519, 64670, 0, 0); //  BEH KHA
        addLigature(firstElementLigMap, 1576, 1605, 0, 64520, 64671, 64737, 64620);    // BEH MEEM
        addLigature(firstElementLigMap, 1576, 1609, 0, 64521, 0, 0, 64622);            // BEH ALEF MAKSURA
        addLigature(firstElementLigMap, 1576, 1610, 0, 64522, 0, 0, 64623);            // BEH YEH

        addLigature(firstElementLigMap, 1578, 1580, 0, 64523, 64673, 0, 0); //  Teh Jeem
        addLigature(firstElementLigMap, 1578, 1581, 0, 64524, 64674, 0, 0); //  Teh Hah
        addLigature(firstElementLigMap, 1578, 1582, 0, 64525, 64675, 0, 0); //  Teh Kha
        addLigature(firstElementLigMap, 1578, 1605, 0, 64526, 64676, 64739, 64626);    // TEH MEEM
        addLigature(firstElementLigMap, 1578, 1609, 0, 64527, 0, 0, 64628);            //  Teh Alef Maksura
        addLigature(firstElementLigMap, 1578, 1610, 0, 64528, 0, 0, 64629);            //  Teh Yeh

        addLigature(firstElementLigMap, 1579, 1580, 0, 64529, 0, 0, 0);                // Theh Jeem
        addLigature(firstElementLigMap, 1579, 1605, 0, 64530, 64678, 64741, 64632);    // Theh Meem
        addLigature(firstElementLigMap, 1579, 1609, 0, 64531, 0, 0, 64634);            // Theh Alef Maksura
        addLigature(firstElementLigMap, 1579, 1610, 0, 64532, 0, 0, 64635);            // Theh Yeh

        addLigature(firstElementLigMap, 1580, 1581, 0, 64533, 64679, 0, 0);            // Jeem Hah
        addLigature(firstElementLigMap, 1580, 1605, 0, 64534, 64680, 0, 0);            // Jeem Meem
        addLigature(firstElementLigMap, 1581, 1580, 0, 64535, 64681, 0, 0);            // Hah Jeem
        addLigature(firstElementLigMap, 1581, 1605, 0, 64536, 64682, 0, 0);            // Hah Meem
        addLigature(firstElementLigMap, 1582, 1580, 0, 64537, 64683, 0, 0);            // Kha Jeem
        addLigature(firstElementLigMap, 1582, 1581, 0, 64538, 0, 0, 0);                // Kha Hah
        addLigature(firstElementLigMap, 1582, 1605, 0, 64539, 64684, 0, 0);            // Kha Meem

        addLigature(firstElementLigMap, 1587, 1580, 0, 64540, 64685, 64820, 0);        // Seen Jeem
        addLigature(firstElementLigMap, 1587, 1581, 0, 64541, 64686, 64821, 0);        // Seen Hah
        addLigature(firstElementLigMap, 1587, 1582, 0, 64542, 64687, 64822, 0);        // Seen Kha
        addLigature(firstElementLigMap, 1587, 1605, 0, 64543, 64688, 64743, 0);        // Seen Meem

        addLigature(firstElementLigMap, 1589, 1581, 0, 64544, 64689, 0, 0);            // Sad Hah
        addLigature(firstElementLigMap, 1589, 1605, 0, 64545, 64691, 0, 0);            // Sad Meem

        addLigature(firstElementLigMap, 1590, 1580, 0, 64546, 64692, 0, 0);            // Dad Jeem
        addLigature(firstElementLigMap, 1590, 1581, 0, 64547, 64693, 0, 0);            // Dad Hah
        addLigature(firstElementLigMap, 1590, 1582, 0, 64548, 64694, 0, 0);            // Dad Kha
        addLigature(firstElementLigMap, 1590, 1605, 0, 64549, 64695, 0, 0);            // Dad Meem
        addLigature(firstElementLigMap, 1591, 1581, 0, 64550, 64696, 0, 0);            // TAH HHA
        addLigature(firstElementLigMap, 1591, 1605, 0, 64551, 64819, 64826, 0);        // Tah Meem

        addLigature(firstElementLigMap, 1592, 1605, 0, 64552, 64697, 64827, 0);        // Zah Meem
        addLigature(firstElementLigMap, 1593, 1580, 0, 64553, 64698, 0, 0);            // Ain Jeem
        addLigature(firstElementLigMap, 1593, 1605, 0, 64554, 64699, 0, 0);            // Ain Meem
        addLigature(firstElementLigMap, 1594, 1580, 0, 64555, 64700, 0, 0);            // Ghein Jeem
        addLigature(firstElementLigMap, 1594, 1605, 0, 64556, 64701, 0, 0);            // Ghein Meem

        addLigature(firstElementLigMap, 1601, 1580, 0, 64557, 64702, 0, 0);            // Feh Jeem
        addLigature(firstElementLigMap, 1601, 1581, 0, 64558, 64703, 0, 0);            // Feh Hah
        addLigature(firstElementLigMap, 1601, 1582, 0, 64559, 64704, 0, 0);            // Feh Kha
        addLigature(firstElementLigMap, 1601, 1605, 0, 64560, 64705, 0, 0);            // Feh Meem
        addLigature(firstElementLigMap, 1601, 1609, 0, 64561, 0, 0, 64636);            // FEH ALEF MAKSURA
        addLigature(firstElementLigMap, 1601, 1610, 0, 64562, 0, 0, 64637);            // FEH YEH

        addLigature(firstElementLigMap, 1602, 1581, 0, 64563, 64706, 0, 0);            // Qaf Hah
        addLigature(firstElementLigMap, 1602, 1605, 0, 64564, 64707, 0, 0);            // Qaf Meem
        addLigature(firstElementLigMap, 1602, 1609, 0, 64565, 0, 0, 64638);            // QAF ALEF MAKSURA
        addLigature(firstElementLigMap, 1602, 1610, 0, 64566, 0, 0, 64639);            // QAF YEH

        addLigature(firstElementLigMap, 1603, 1575, 0, 64567, 0, 0, 64640);            // KAF ALEF
        addLigature(firstElementLigMap, 1603, 1580, 0, 64568, 64708, 0, 0);            // KAF JEEM
        addLigature(firstElementLigMap, 1603, 1581, 0, 64569, 64709, 0, 0);            // KAF HHA
        addLigature(firstElementLigMap, 1603, 1582, 0, 64570, 64710, 0, 0);            // KAF KHA
        addLigature(firstElementLigMap, 1603, 1604, 0, 64571, 64711, 64747, 64641);    // KAF LAM
        addLigature(firstElementLigMap, 1603, 1605, 0, 64572, 64712, 64748, 64642);    // Kaf Meem
        addLigature(firstElementLigMap, 1603, 1609, 0, 64573, 0, 0, 64643);            // KAF ALEF MAKSURA
        addLigature(firstElementLigMap, 1603, 1610, 0, 64574, 0, 0, 64644);            // Kaf Yeh

        addLigature(firstElementLigMap, 1604, 1580, 0, 64575, 64713, 0, 0);            // LAM JEEM
        addLigature(firstElementLigMap, 1604, 1581, 0, 64576, 64714, 0, 0);            // LAM HHA
        addLigature(firstElementLigMap, 1604, 1582, 0, 64577, 64715, 0, 0);            // LAM KHA
        addLigature(firstElementLigMap, 1604, 1605, 0, 64578, 64716, 64749, 64645);    // LAM MEEM
        addLigature(firstElementLigMap, 1604, 1609, 0, 64579, 0, 0, 64646);            // LAM ALEF MAKSURA
        addLigature(firstElementLigMap, 1604, 1610, 0, 64580, 0, 0, 64647);            // Lam Yeh

        addLigature(firstElementLigMap, 1605, 1580, 0, 64581, 64718, 0, 0);            // Meem Jeem
        addLigature(firstElementLigMap, 1605, 1581, 0, 64582, 64719, 0, 0);            // Meem Hah
        addLigature(firstElementLigMap, 1605, 1582, 0, 64583, 64720, 0, 0);            // Meem Kha
        addLigature(firstElementLigMap, 1605, 1605, 0, 64584, 64721, 0, 64649);        // Meem Meem
        addLigature(firstElementLigMap, 1605, 1609, 0, 64585, 0, 0, 0);                // Meem Alef Maksura
        addLigature(firstElementLigMap, 1605, 1610, 0, 64586, 0, 0, 0);                // Meem Yeh

        addLigature(firstElementLigMap, 1606, 1580, 0, 64587, 64722, 0, 0);            // Noon Jeem
        addLigature(firstElementLigMap, 1606, 1581, 0, 64588, 64723, 0, 0);            // Noon Hah
        addLigature(firstElementLigMap, 1606, 1582, 0, 64589, 64724, 0, 0);            // Noon Kha
        addLigature(firstElementLigMap, 1606, 1605, 0, 64590, 64725, 64750, 64652);    // Noon Meem
        addLigature(firstElementLigMap, 1606, 1609, 0, 64591, 0, 0, 64654);            // Noon Alef Maksura
        addLigature(firstElementLigMap, 1606, 1610, 0, 64592, 0, 0, 64655);            // Noon Yeh

        addLigature(firstElementLigMap, 1607, 1580, 0, 64593, 64727, 0, 0);            // Heh Jeem
        addLigature(firstElementLigMap, 1607, 1605, 0, 64594, 64728, 0, 0);            // Heh Meem
        addLigature(firstElementLigMap, 1607, 1609, 0, 64595, 0, 0, 0);                // HEH ALEF MAKSURA
        addLigature(firstElementLigMap, 1607, 1610, 0, 64596, 0, 0, 0);                // HEH YEH

        addLigature(firstElementLigMap, 1610, 1580, 0, 64597, 64730, 0, 0);            // Yeh Jeem
        addLigature(firstElementLigMap, 1610, 1581, 0, 64598, 64731, 0, 0);            // Yeh Hah
        addLigature(firstElementLigMap, 1610, 1582, 0, 64599, 64732, 0, 0);            // Yeh Kha
        addLigature(firstElementLigMap, 1610, 1605, 0, 64600, 64733, 64752, 64659);    // Yeh Meem
        addLigature(firstElementLigMap, 1610, 1609, 0, 64601, 0, 0, 64661);            // Yeh Alef Maksura
        addLigature(firstElementLigMap, 1610, 1610, 0, 64602, 0, 0, 64662);            // Yeh Yeh

        addLigature(firstElementLigMap, 1584, 1648, 0, 64603, 0, 0, 0);                // THAL SUPERSCRIPT ALEF
        addLigature(firstElementLigMap, 1585, 1648, 0, 64604, 0, 0, 0);                // REH SUPERSCRIPT ALEF
        addLigature(firstElementLigMap, 1609, 1648, 0, 64605, 0, 0, 64656);            // Alef Maksura Superscript Alef

        // These entries set only the final code; the other three slots stay 0.
        addLigature(firstElementLigMap, 1574, 1585, 0, 0, 0, 0, 64612); // YEH Reh
        addLigature(firstElementLigMap, 1574, 1586, 0, 0, 0, 0, 64613); // YEH Zain
        addLigature(firstElementLigMap, 1574, 1606, 0, 0, 0, 0, 64615); // YEH Noon
        addLigature(firstElementLigMap, 1576, 1585, 0, 0, 0, 0, 64618); // Beh Reh
        addLigature(firstElementLigMap, 1576, 1586, 0, 0, 0, 0, 64619); // Beh Zain
        addLigature(firstElementLigMap, 1576, 1606, 0, 0, 0, 0, 64621); // Beh Noon
        addLigature(firstElementLigMap, 1578, 1585, 0, 0, 0, 0, 64624); // Teh Reh
        addLigature(firstElementLigMap, 1578, 1586, 0, 0, 0, 0, 64625); // Teh Zain
        addLigature(firstElementLigMap, 1578, 1606, 0, 0, 0, 0, 64627); // Teh Noon
        addLigature(firstElementLigMap, 1579, 1585, 0, 0, 0, 0, 64630); // Theh Reh
        addLigature(firstElementLigMap, 1579, 1586, 0, 0, 0, 0, 64631); // Theh Zain
        addLigature(firstElementLigMap, 1579, 1606, 0, 0, 0, 0, 64633); // Theh Noon

        addLigature(firstElementLigMap, 1605, 1575, 0, 0, 0, 0, 64648); // Meem Alef
        addLigature(firstElementLigMap, 1606, 1585, 0, 0, 0, 0, 64650); // Noon Reh
        addLigature(firstElementLigMap, 1606, 1586, 0, 0, 0, 0, 64651); // Noon Zain
        addLigature(firstElementLigMap, 1606, 1606, 0, 0, 0, 0, 64653); // Noon Noon
        addLigature(firstElementLigMap, 1610, 1585, 0, 0, 0, 0, 64657); // Yeh Reh
        addLigature(firstElementLigMap, 1610, 1586, 0, 0, 0, 0, 64658); // Yeh Zain
        addLigature(firstElementLigMap, 1610, 1606, 0, 0, 0, 0, 64660); // Yeh Noon

        // These entries set only initial and/or medial codes, with no isolated or final code.
        addLigature(firstElementLigMap, 1574, 1582, 0, 0, 64665, 0, 0); // Yeh Kha
        addLigature(firstElementLigMap, 1574, 1607, 0, 0, 64667, 64736, 0); //  Yeh Heh
        addLigature(firstElementLigMap, 1576, 1607, 0, 0, 64672, 64738, 0); // Beh Heh
        addLigature(firstElementLigMap, 1578, 1607, 0, 0, 64677, 64740, 0); // Teh Heh
        addLigature(firstElementLigMap, 1589, 1582, 0, 0, 64690, 0, 0); // Sad Kha
        addLigature(firstElementLigMap, 1604, 1607, 0, 0, 64717, 0, 0); // Lam Heh
        addLigature(firstElementLigMap, 1606, 1607, 0, 0, 64726, 64751, 0); // Noon Heh
        addLigature(firstElementLigMap, 1607, 1648, 0, 0, 64729, 0, 0); // Heh Superscript Alef
        addLigature(firstElementLigMap, 1610, 1607, 0, 0, 64734, 64753, 0); // Yeh  Heh
        addLigature(firstElementLigMap, 1579, 1607, 0, 0, 0, 64742, 0); // Theh Heh

        addLigature(firstElementLigMap, 1587, 1607, 0, 0, 64817, 64744, 0); // Seen Heh
        addLigature(firstElementLigMap, 1588, 1605, 0, 64780, 64816, 64745, 64808); // Sheen Meem
        addLigature(firstElementLigMap, 1588, 1607, 0, 0, 64818, 64746, 0); // Sheen Heh

        addLigature(firstElementLigMap, 1591, 1609, 0, 64757, 0, 0, 64785); // Tah Alef Maksura
        addLigature(firstElementLigMap, 1591, 1610, 0, 64758, 0, 0, 64786); // Tah Yeh
        addLigature(firstElementLigMap, 1593, 1609, 0, 64759, 0, 0, 64787); // Ain Alef Maksura
        addLigature(firstElementLigMap, 1593, 1610, 0, 64760, 0, 0, 64788); // Ain Yeh
        addLigature(firstElementLigMap, 1594, 1609, 0, 64761, 0, 0, 64789); // Ghein Alef Maksura
        addLigature(firstElementLigMap, 1594, 1610, 0, 64762, 0, 0, 64790); // Ghein Yeh
        addLigature(firstElementLigMap, 1587, 1609, 0, 64763, 0, 0, 64791); // Seen Alef Maksura
        addLigature(firstElementLigMap, 1587, 1610, 0, 64764, 0, 0, 64792); // Seen Yeh
        addLigature(firstElementLigMap, 1588, 1609, 0, 64765, 0, 0, 64793); // Sheen Alef Maksura
        addLigature(firstElementLigMap, 1588, 1610, 0, 64766, 0, 0, 64794); // Sheen Yeh
        addLigature(firstElementLigMap, 1581, 1609, 0, 64767, 0, 0, 64795); // Hah Alef Maksura
        addLigature(firstElementLigMap, 1581, 1610, 0, 64768, 0, 0, 64796); // Hah Yeh
        addLigature(firstElementLigMap, 1580, 1609, 0, 64769, 0, 0, 64797); // Jeem Alef Maksura
        addLigature(firstElementLigMap, 1580, 1610, 0, 64770, 0, 0, 64798); // Jeem Yeh
        addLigature(firstElementLigMap, 1582, 1609, 0, 64771, 0, 0, 64799); // Kha Alef Maksura
        addLigature(firstElementLigMap, 1582, 1610, 0, 64772, 0, 0, 64800); // Kha Yeh
        addLigature(firstElementLigMap, 1589, 1609, 0, 64773, 0, 0, 64801); // Sad Alef Maksura
        addLigature(firstElementLigMap, 1589, 1610, 0, 64774, 0, 0, 64802); // Sad Yeh
        addLigature(firstElementLigMap, 1590, 1609, 0, 64775, 0, 0, 64803); // Dad Alef Maksura
        addLigature(firstElementLigMap, 1590, 1610, 0, 64776, 0, 0, 64804); // Dad Yeh

        addLigature(firstElementLigMap, 1588, 1580, 0, 64777, 64813, 64823, 64805); // Sheen Jeem
        addLigature(firstElementLigMap, 1588, 1581, 0, 64778, 64814, 64824, 64806); // Sheen Hah
        addLigature(firstElementLigMap, 1588, 1582, 0, 64779, 64815, 64825, 64807); // Sheen Kha
        addLigature(firstElementLigMap, 1588, 1585, 0, 64781, 0, 0, 64809); // Sheen Reh
        addLigature(firstElementLigMap, 1587, 1585, 0, 64782, 0, 0, 64810); // Seen Reh
        addLigature(firstElementLigMap, 1589, 1585, 0, 64783, 0, 0, 64811); // Sad Reh
        addLigature(firstElementLigMap, 1590, 1585, 0, 64784, 0, 0, 64812); // Dad Reh

        addLigature(firstElementLigMap, 1575, 1611, 0, 64829, 0, 0, 64828); // ALEF FATHATAN

        addLigature(firstElementLigMap, 1604, 1570, 0, 65269, 0, 0, 65270); // LAM ALEF WITH MADDA ABOVE
        addLigature(firstElementLigMap, 1604, 1571, 0, 65271, 0, 0, 65272); // LAM ALEF WITH HAMZA ABOVE
        addLigature(firstElementLigMap, 1604, 1573, 0, 65273, 0, 0, 65274); // LAM ALEF WITH HAMZA BELOW
        addLigature(firstElementLigMap, 1604, 1575, 0, 65275, 0, 0, 65276); // LAM ALEF
        // END main ligatures

        // tashkeel (3 chars)
        // SHADDA with DAMMATAN, KASRATAN, FATHA, DAMMA, KASRA, SUPERSCRIPT ALEF
        addLigature(firstElementLigMap, 32, 1617, 1612, 64606, 0, 0, 0); // 3 chars, isol
        // Like the entry above, this starts with 32, the space character. The sequence matched is
        // space, SHADDA (1617), then the mark given as el3. These go through the three-element
        // path, so for each mark only the first added entry counts.
        addLigature(firstElementLigMap, 32, 1617, 1613, 64607, 0, 0, 0); // 3 chars, isol

        // Unlike the two SHADDA entries above, these also give a medial code.
        addLigature(firstElementLigMap, 32, 1617, 1614, 64608, 0, 64754, 0); // 3 chars, isol and medial
        addLigature(firstElementLigMap, 32, 1617, 1615, 64609, 0, 64755, 0); // 3 chars, isol and medial
        addLigature(firstElementLigMap, 32, 1617, 1616, 64610, 0, 64756, 0); // 3 chars, isol and medial

        addLigature(firstElementLigMap, 32, 1617, 1648, 64611, 0, 0, 0); // 3 chars, isol

        // three-element ligatures
        addLigature(firstElementLigMap, 1578, 1580, 1605, 0, 64848, 0, 0); // TEH JEEM MEEM
        // Three-element entries hang off the (el1, el2) node and never change its two-element
        // ligature. So TEH JEEM MEEM above and the two-element TEH JEEM entry share one node
        // without conflict. Example: get(1578).get(1580).thirdElementLigMap.get(1605) gives {0,
        // 64848, 0, 0}.
        addLigature(firstElementLigMap, 1578, 1581, 1580, 0, 64850, 0, 64849); // Teh Hah Jeem
        addLigature(firstElementLigMap, 1578, 1581, 1605, 0, 64851, 0, 0); // Teh Hah Meem
        addLigature(firstElementLigMap, 1578, 1582, 1605, 0, 64852, 0, 0); // Teh Kha Meem
        addLigature(firstElementLigMap, 1578, 1605, 1580, 0, 64853, 0, 0); // Teh Meem Jeem
        addLigature(firstElementLigMap, 1578, 1605, 1581, 0, 64854, 0, 0); // Teh Meem Hah
        addLigature(firstElementLigMap, 1578, 1605, 1582, 0, 64855, 0, 0); // Teh Meem Kha
        addLigature(firstElementLigMap, 1580, 1605, 1581, 0, 64857, 0, 64856); // Jeem Meem Hah
        addLigature(firstElementLigMap, 1581, 1605, 1610, 0, 0, 0, 64858); // Hah Meem Yeh
        addLigature(firstElementLigMap, 1581, 1605, 1609, 0, 0, 0, 64859); // Hah Meem Alef Maksura

        // Seen (3 chars)
        addLigature(firstElementLigMap, 1587, 1581, 1580, 0, 64860, 0, 0); // Seen Hah Jeem
        addLigature(firstElementLigMap, 1587, 1580, 1581, 0, 64861, 0, 0); // Seen Jeem Hah
        addLigature(firstElementLigMap, 1587, 1580, 1609, 0, 0, 0, 64862); // Seen Jeem Alef Maksura
        addLigature(firstElementLigMap, 1587, 1605, 1581, 0, 64864, 0, 64863); // Seen  Meem Hah
        addLigature(firstElementLigMap, 1587, 1605, 1580, 0, 64865, 0, 0); // Seen Meem Jeem
        addLigature(firstElementLigMap, 1587, 1605, 1605, 0, 64867, 0, 64866); // Seen Meem Meem

        // Sad (3 chars)
        addLigature(firstElementLigMap, 1589, 1581, 1581, 0, 64869, 0, 64868); // Sad Hah Hah
        addLigature(firstElementLigMap, 1589, 1605, 1605, 0, 64965, 0, 64870); // Sad Meem Meem

        // Sheen (3 chars)
        addLigature(firstElementLigMap, 1588, 1581, 1605, 0, 64872, 0, 64871); // Sheen Hah Meem
        addLigature(firstElementLigMap, 1588, 1580, 1610, 0, 0, 0, 64873); // Sheen Jeem Yeh
        addLigature(firstElementLigMap, 1588, 1605, 1582, 0, 64875, 0, 64874); // Sheen Meem Kha
        addLigature(firstElementLigMap, 1588, 1605, 1605, 0, 64877, 0, 64876); // Sheen Meem Meem

        // Dad (3 chars)
        addLigature(firstElementLigMap, 1590, 1581, 1609, 0, 0, 0, 64878); // Dad Hah Alef Maksura
        addLigature(firstElementLigMap, 1590, 1582, 1605, 0, 64880, 0, 64879); // Dad Kha Meem

        // Tah (3 chars)
        addLigature(firstElementLigMap, 1591, 1605, 1581, 0, 64882, 0, 64881); // Tah Meem Hah
        addLigature(firstElementLigMap, 1591, 1605, 1605, 0, 64883, 0, 0); // Tah Meem Meem
        addLigature(firstElementLigMap, 1591, 1605, 1610, 0, 0, 0, 64884); // Tah Meem Yeh

        // Ain (3 chars)
        addLigature(firstElementLigMap, 1593, 1580, 1605, 0, 64964, 0, 64885); // Ain Jeem Meem
        addLigature(firstElementLigMap, 1593, 1605, 1605, 0, 64887, 0, 64886); // Ain Meem Meem
        addLigature(firstElementLigMap, 1593, 1605, 1609, 0, 0, 0, 64888); // Ain Meem Alef Maksura

        // Ghain (3 chars)
        addLigature(firstElementLigMap, 1594, 1605, 1605, 0, 0, 0, 64889); // Ghain Meem Meem
        addLigature(firstElementLigMap, 1594, 1605, 1610, 0, 0, 0, 64890); // Ghain Meem Yeh
        addLigature(firstElementLigMap, 1594, 1605, 1609, 0, 0, 0, 64891); // Ghain Meem Alef Maksura

        // Feh and Qaf (3 chars)
        addLigature(firstElementLigMap, 1601, 1582, 1605, 0, 64893, 0, 64892); // Feh Kha Meem
        addLigature(firstElementLigMap, 1602, 1605, 1581, 0, 64948, 0, 64894); // Qaf Meem Hah
        addLigature(firstElementLigMap, 1602, 1605, 1605, 0, 0, 0, 64895); // Qaf Meem Meem

        // Lam (3 chars)
        addLigature(firstElementLigMap, 1604, 1581, 1605, 0, 64949, 0, 64896); // Lam Hah Meem
        addLigature(firstElementLigMap, 1604, 1581, 1610, 0, 0, 0, 64897); // Lam Hah Yeh
        addLigature(firstElementLigMap, 1604, 1581, 1609, 0, 0, 0, 64898); // Lam Hah Alef Maksura
        addLigature(firstElementLigMap, 1604, 1580, 1580, 0, 64899, 0, 64900); // Lam Jeem Jeem
        addLigature(firstElementLigMap, 1604, 1582, 1605, 0, 64902, 0, 64901); // Lam Kha Meem
        addLigature(firstElementLigMap, 1604, 1605, 1581, 0, 64904, 0, 64903); // Lam Meem Hah

        // Meem (3 chars)
        addLigature(firstElementLigMap, 1605, 1581, 1580, 0, 64905, 0, 0); // Meem Hah Jeem
        addLigature(firstElementLigMap, 1605, 1581, 1605, 0, 64906, 0, 0); // Meem Hah Meem
        addLigature(firstElementLigMap, 1605, 1581, 1610, 0, 0, 0, 64907); // Meem Hah Yeh
        addLigature(firstElementLigMap, 1605, 1580, 1581, 0, 64908, 0, 0); // Meem Jeem Hah
        addLigature(firstElementLigMap, 1605, 1580, 1605, 0, 64909, 0, 0); // Meem Jeem Meem
        addLigature(firstElementLigMap, 1605, 1582, 1580, 0, 64910, 0, 0); // Meem Kha Jeem
        addLigature(firstElementLigMap, 1605, 1582, 1605, 0, 64911, 0, 0); // Meem Kha Meem
        addLigature(firstElementLigMap, 1605, 1580, 1582, 0, 64914, 0, 0); // Meem Jeem Kha

        // Heh (3 chars)
        addLigature(firstElementLigMap, 1607, 1605, 1580, 0, 64915, 0, 0); // Heh Meem Jeem
        addLigature(firstElementLigMap, 1607, 1605, 1605, 0, 64916, 0, 0); // Heh Meem Meem

        // Noon (3 chars)
        addLigature(firstElementLigMap, 1606, 1581, 1605, 0, 64917, 0, 0); // Noon Hah Meem
        addLigature(firstElementLigMap, 1606, 1581, 1609, 0, 0, 0, 64918); // Noon Hah Alef Maksura
        addLigature(firstElementLigMap, 1606, 1580, 1605, 0, 64920, 0, 64919); // Noon Jeem Meem
        addLigature(firstElementLigMap, 1606, 1580, 1609, 0, 0, 0, 64921); // Noon Jeem Alef Maksura
        addLigature(firstElementLigMap, 1606, 1605, 1610, 0, 0, 0, 64922); // Noon Meem Yeh
        addLigature(firstElementLigMap, 1606, 1605, 1609, 0, 0, 0, 64923); // Noon Meem Alef Maksura

        // Yeh Meem Meem (3 chars)
        addLigature(firstElementLigMap, 1610, 1605, 1605, 0, 64925, 0, 64924); // Yeh Meem Meem

        // final forms ending with Yeh or Alef Maksura (3 chars)
        addLigature(firstElementLigMap, 1576, 1582, 1610, 0, 0, 0, 64926); // Beh Kha Yeh
        addLigature(firstElementLigMap, 1578, 1580, 1610, 0, 0, 0, 64927); // Teh Jeem Yeh
        addLigature(firstElementLigMap, 1578, 1580, 1609, 0, 0, 0, 64928); // Teh Jeem Alef Maksura
        addLigature(firstElementLigMap, 1578, 1582, 1610, 0, 0, 0, 64929); // Teh Kha Yeh
        addLigature(firstElementLigMap, 1578, 1582, 1609, 0, 0, 0, 64930); // Teh Kha Alef Maksura
        addLigature(firstElementLigMap, 1578, 1605, 1610, 0, 0, 0, 64931); // Teh Meem Yeh
        addLigature(firstElementLigMap, 1578, 1605, 1609, 0, 0, 0, 64932); // Teh Meem Alef Maksura
        addLigature(firstElementLigMap, 1580, 1605, 1610, 0, 0, 0, 64933); // Jeem Meem Yeh
        addLigature(firstElementLigMap, 1580, 1581, 1609, 0, 0, 0, 64934); // Jeem Hah Alef Maksura
        addLigature(firstElementLigMap, 1580, 1605, 1609, 0, 0, 0, 64935); // Jeem Meem Alef Maksura
        addLigature(firstElementLigMap, 1587, 1582, 1609, 0, 0, 0, 64936); // Seen Kha Alef Maksura
        addLigature(firstElementLigMap, 1589, 1581, 1610, 0, 0, 0, 64937); // Sad Hah Yeh
        addLigature(firstElementLigMap, 1588, 1581, 1610, 0, 0, 0, 64938); // Sheen Hah Yeh
        addLigature(firstElementLigMap, 1590, 1581, 1610, 0, 0, 0, 64939); // Dad Hah Yeh
        addLigature(firstElementLigMap, 1604, 1580, 1610, 0, 0, 0, 64940); // Lam Jeem Yeh
        addLigature(firstElementLigMap, 1604, 1605, 1610, 0, 0, 0, 64941); // Lam Meem Yeh
        addLigature(firstElementLigMap, 1610, 1581, 1610, 0, 0, 0, 64942); // Yeh Hah Yeh
        addLigature(firstElementLigMap, 1610, 1580, 1610, 0, 0, 0, 64943); // Yeh Jeem Yeh
        addLigature(firstElementLigMap, 1610, 1605, 1610, 0, 0, 0, 64944); // Yeh Meem Yeh
        addLigature(firstElementLigMap, 1605, 1605, 1610, 0, 0, 0, 64945); // Meem Meem Yeh
        addLigature(firstElementLigMap, 1602, 1605, 1610, 0, 0, 0, 64946); // Qaf Meem Yeh
        addLigature(firstElementLigMap, 1606, 1581, 1610, 0, 0, 0, 64947); // Noon Hah Yeh
        addLigature(firstElementLigMap, 1593, 1605, 1610, 0, 0, 0, 64950); // Ain Meem Yeh
        addLigature(firstElementLigMap, 1603, 1605, 1610, 0, 0, 0, 64951); // Kaf Meem Yeh

        addLigature(firstElementLigMap, 1606, 1580, 1581, 0, 64952, 0, 64957); // Noon Jeem Hah
        addLigature(firstElementLigMap, 1605, 1582, 1610, 0, 0, 0, 64953); // Meem Kha Yeh
        addLigature(firstElementLigMap, 1604, 1580, 1605, 0, 64954, 0, 64956); // Lam Jeem Meem
        addLigature(firstElementLigMap, 1603, 1605, 1605, 0, 64963, 0, 64955); // Kaf Meem Meem
        addLigature(firstElementLigMap, 1580, 1581, 1610, 0, 0, 0, 64958); // Jeem Hah Yeh
        addLigature(firstElementLigMap, 1581, 1580, 1610, 0, 0, 0, 64959); // Hah Jeem Yeh
        addLigature(firstElementLigMap, 1605, 1580, 1610, 0, 0, 0, 64960); // Meem Jeem Yeh
        addLigature(firstElementLigMap, 1601, 1605, 1610, 0, 0, 0, 64961); // Feh Meem Yeh
        addLigature(firstElementLigMap, 1576, 1581, 1610, 0, 0, 0, 64962); // Beh Hah Yeh
        addLigature(firstElementLigMap, 1587, 1582, 1610, 0, 0, 0, 64966); // Seen Kha Yeh
        addLigature(firstElementLigMap, 1606, 1580, 1610, 0, 0, 0, 64967); // Noon Jeem Yeh

        // These three entries set only the isolated code. No two-element entry exists for (1589,
        // 1604) or (1602, 1604). Those pair nodes are created by these calls alone, and their
        // ligature stays at whatever SecondLigElement starts with.
        addLigature(firstElementLigMap, 1589, 1604, 1746, 65008, 0, 0, 0); // SAD LAM YEH BARREE
        addLigature(firstElementLigMap, 1602, 1604, 1746, 65009, 0, 0, 0); // QAF LAM YEH BARREE
        addLigature(firstElementLigMap, 1589, 1604, 1609, 65017, 0, 0, 0); // SAD LAM ALEF MAKSURA
    }


    /**
     * Adds one sequence to the nested maps, creating the first- and second-level entries on
     * demand. el3 of 0 means a two-element ligature, so 0 can never act as a real third element.
     * The four codes are stored in the order isolated, initial, medial, final.
     */
    private void addLigature(HashMap<Integer, HashMap<Integer, SecondLigElement>> firstElementLigMap,
                             int el1, int el2, int el3, int isolCode, int initCode, int medialCode, int finalCode) {

        /* helper function for setting up hashmaps for ligatures */

        HashMap<Integer, SecondLigElement> firstElement = firstElementLigMap.get(el1);
        // The inner map is created the first time el1 is seen. Later calls with the same el1 reuse
        // it, so all pairs sharing a first code sit in one map.
        if (firstElement == null) {
            firstElement = new HashMap<>();
            firstElementLigMap.put(el1, firstElement);
        }

        // The pair node is created the same way. A three-element call creates it even when no
        // two-element ligature for the pair is ever added.
        SecondLigElement secondElement = firstElement.get(el2);
        if (secondElement == null) {
            secondElement = new SecondLigElement();
            firstElement.put(el2, secondElement);
        }

        // Index order follows the parameters: 0 isolated, 1 initial, 2 medial, 3 final.
        int[] codes = {isolCode, initCode, medialCode, finalCode};
        Ligature ligature = new Ligature(codes);

        // This branch leaves secondElement.ligature untouched. So a pair's three-element entries
        // may be added before or after its own two-element entry.
        if (el3 != 0) {
            // only the first added ligature for a three-element sequence is used
            if (!secondElement.thirdElementLigMap.containsKey(el3)) {
                secondElement.thirdElementLigMap.put(el3, ligature);
            }
        } else {
            // For two-element entries the last call for a pair wins, the opposite of the
            // three-element rule above. So the order of repeated pairs in init decides which codes
            // survive.
            secondElement.ligature = ligature;
        }
    }
}
