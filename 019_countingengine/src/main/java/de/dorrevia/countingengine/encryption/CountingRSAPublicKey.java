/*
 * Exposes one fixed RSA public key through the standard RSAPublicKey interface, so it can be
 * passed anywhere the JDK expects a public key. Every getter returns a static constant, so all
 * instances report the same modulus, exponent and encoded bytes.
 */
package de.dorrevia.countingengine.encryption;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class CountingRSAPublicKey implements RSAPublicKey {

  private static final byte[] KEY = new byte[] {
            0
    };

  /**
   * Parsed once from its decimal string when the class loads; getModulus hands back this same
   * immutable BigInteger.
   */
  private static final BigInteger MODULUS = new BigInteger("24565531623657442109348402492856156611859885760428690939830667171370037960031294235482413439786141660082394215292844549507990167937378255980986960444909013877491529452786357744300870038808050123649440827858978247559565644528862259263829737598094840034835341549209117971701471940938779785971475650918289393466089778943458468428904882747868346563532615477053357909826300612615337505866804531882972846030301669736226630839696674715651850037583892583081364443401572983647413130244588380444495400517806547572516998999737197384150284546616292615358938122747348559899523342671526339263761886809795524343328043043772351046147");

  private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

  @Override
  public BigInteger getModulus() {
    return MODULUS;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getFormat() {
    return "X.509";
  }

  @Override
  public byte[] getEncoded() {
    // Returns the shared static array itself, so a caller writing into it changes what every later
    // call returns.
    return KEY;
  }

  @Override
  public BigInteger getPublicExponent() {
    return PUBLIC_EXPONENT;
  }

}
