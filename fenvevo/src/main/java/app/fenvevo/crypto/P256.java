/*
 * Signs, verifies and derives shared secrets over P-256 through the standard JCA providers, with
 * keys passed as DER bytes. Incoming keys go through publicKey or privateKey, where checkCurve
 * turns away any other curve. sign and verify convert between the provider's DER signatures and a
 * fixed 64-byte r||s form using fromDer and toDer. Nothing is kept between calls.
 */
package app.fenvevo.crypto;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/// Stateless NIST P-256 wire operations.
public final class P256 {

    private P256() { /* utility class */ }

    /**
     * The named-curve spec makes the provider use secp256r1, so the resulting keys pass checkCurve
     * in the other methods.
     */
    public static KeyPair generate() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /// Parses X.509 `SubjectPublicKeyInfo` DER. Only the named curve
    /// is accepted, and the input must equal the key's own encoding,
    /// so one key has exactly one accepted byte form.
    public static PublicKey publicKey(byte[] spki) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        checkCurve(key);
        // Input that parses but differs from the provider's own re-encoding of the key is refused
        // here.
        if (!java.util.Arrays.equals(spki, key.getEncoded())) {
            throw new InvalidKeyException("non-canonical P-256 public key");
        }
        return key;
    }

    /// PKCS#8 `PrivateKeyInfo` DER, named-curve-checked.
    public static PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        checkCurve(key);
        return key;
    }

    /// Compares the full curve parameters with secp256r1, not just
    /// the field size.
    private static void checkCurve(Key key) throws GeneralSecurityException {
        if (!(key instanceof ECKey ec)) throw new InvalidKeyException("expected a P-256 key");
        // The reference parameters come from the provider's named curve, not from constants
        // written out in this class.
        AlgorithmParameters algorithm = AlgorithmParameters.getInstance("EC");
        algorithm.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = algorithm.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ec.getParams();
        // Curve equality covers the field and coefficients; generator, order and cofactor are
        // compared one by one after it.
        if (!expected.getCurve().equals(actual.getCurve())
                || !expected.getGenerator().equals(actual.getGenerator())
                || !expected.getOrder().equals(actual.getOrder())
                || expected.getCofactor() != actual.getCofactor()) {
            throw new InvalidKeyException("expected the named P-256 curve");
        }
    }

    /// Returns the 64-byte `r||s` signature form.
    public static byte[] sign(byte[] pkcs8, byte[] message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey(pkcs8));
        signature.update(message);
        // The provider returns DER, so fromDer turns it into the fixed-width r||s form.
        return fromDer(signature.sign());
    }

    /// Any malformed key or signature is rejected by returning false.
    public static boolean verify(byte[] spki, byte[] message, byte[] proof) {
        // Checking the length first lets toDer assume two 32-byte halves.
        if (proof.length != 64) return false;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey(spki));
            signature.update(message);
            return signature.verify(toDer(proof));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    public static byte[] agree(PrivateKey privateKey, byte[] peerSpki) throws GeneralSecurityException {
        checkCurve(privateKey);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey(peerSpki), true);
        byte[] secret = agreement.generateSecret();
        // ECDH on P-256 gives a 32-byte secret, so any other length is refused instead of being
        // returned.
        if (secret.length != 32) throw new InvalidKeyException("P-256 agreement must produce 32 bytes");
        return secret;
    }

    /// Encodes a 64-byte `r||s` signature as a DER ECDSA sequence.
    private static byte[] toDer(byte[] raw) {
        // The signum-1 constructor reads each half as unsigned. toByteArray then gives the minimal
        // two's-complement form: 33 bytes when the top bit is set, since 0x80… gains a 0x00
        // prefix, and fewer bytes when leading bytes are zero.
        byte[] r = new BigInteger(1, java.util.Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, java.util.Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        // The total is at most 6 + 33 + 33 = 72 bytes, so the content length of 70 or less fits in
        // a single short-form length byte.
        der[1] = (byte) (der.length - 2);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }

    /// Strictly decodes a DER ECDSA sequence into 64-byte `r||s`.
    private static byte[] fromDer(byte[] der) throws SignatureException {
        // Eight bytes is the smallest sequence, holding two one-byte integers, and 72 the largest,
        // holding two 33-byte integers; the length byte must cover exactly the rest.
        if (der.length < 8 || der.length > 72 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2) {
            throw new SignatureException("invalid ECDSA signature sequence");
        }
        byte[] raw = new byte[64];
        int pos = 2;
        for (int i = 0; i < 2; i++) {
            if (pos + 2 > der.length || der[pos++] != 0x02) throw new SignatureException("invalid ECDSA integer");
            int length = der[pos++] & 0xff;
            // Rejects empty, overlong, negative and zero-padded integers; a leading 0x00 is
            // allowed only before a byte whose top bit is set.
            if (length < 1 || length > 33 || pos + length > der.length
                    || der[pos] < 0 || (length > 1 && der[pos] == 0 && der[pos + 1] >= 0)) {
                throw new SignatureException("non-canonical ECDSA integer");
            }
            if (length == 33 && der[pos] != 0) throw new SignatureException("oversized ECDSA integer");
            // A 33-byte integer drops its 0x00 pad, and each value is right-aligned in its 32-byte
            // slot, so a 31-byte r is copied to offset 1 and byte 0 stays zero.
            int skip = length == 33 ? 1 : 0;
            System.arraycopy(der, pos + skip, raw, i * 32 + 32 - (length - skip), length - skip);
            pos += length;
        }
        if (pos != der.length) throw new SignatureException("trailing ECDSA bytes");
        return raw;
    }
}
