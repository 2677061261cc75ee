/*
 * Derives a shared AES key from an elliptic-curve key agreement and uses it to seal and open short
 * secrets with AES-GCM. computeSharedKey yields a raw secret of at least 32 bytes. encryptSecret
 * and decryptSecret each hash that secret together with a caller-supplied nonce through
 * computeEncryptionKey, so both sides must pass the same secret and the same nonce. The sealed
 * format is an 8-byte IV, then the ciphertext, then a 12-byte tag. selfTest runs the whole path
 * for two key pairs and checks that the two secrets agree and that the plaintext survives the
 * round trip.
 */
package co.evbedex.alaska.utils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public class LRCrypto {

    public static byte[] computeSharedKey(
            ECPrivateKey privateKey, BigInteger publicKeyX, BigInteger publicKeyY)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {

        final KeyFactory kf = KeyFactory.getInstance("", new BouncyCastleProvider());
        final ECPoint publicKeyPoint = new ECPoint(publicKeyX, publicKeyY);
        // The peer point is built with the private key's own curve parameters, so the given
        // coordinates must lie on that same curve for the agreement to work.
        final ECPublicKey publicKey =
                (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(publicKeyPoint, privateKey.getParams()));

        final KeyAgreement keyAgreement = KeyAgreement.getInstance("", new BouncyCastleProvider());
        keyAgreement.init(privateKey);
        keyAgreement.doPhase(publicKey, true);

        byte[] secret = keyAgreement.generateSecret();
        // Shorter secrets are left-padded with zero bytes to 32. For example, a 31-byte secret is
        // copied to offset 1, leaving byte 0 as zero. Secrets of 32 bytes or more are returned
        // unchanged.
        if (secret.length < 32) {
            byte[] paddedSecret = new byte[32];
            System.arraycopy(secret, 0, paddedSecret, 32 - secret.length, secret.length);
            secret = paddedSecret;
        }
        return secret;
    }

    public static SecretKey computeEncryptionKey(byte[] secret, byte[] salt)
            throws NoSuchAlgorithmException {

        // The key is SHA-256 of salt followed by secret, so both sides must feed the two inputs in
        // this order. The 32-byte digest gives an AES-256 key.
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(salt);
        sha256.update(secret);
        final byte[] digest = sha256.digest();
        return new SecretKeySpec(digest, "AES");
    }

    public static byte[] encryptSecret(byte[] secret, byte[] inSecret, byte[] nonce, SecureRandom random)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, ShortBufferException, IllegalBlockSizeException {

        final SecretKey aesKey = computeEncryptionKey(secret, nonce);

        // The IV is copied to the front of the output, so decryptSecret can read it back without a
        // separate parameter.
        final byte[] iv = new byte[8];
        random.nextBytes(iv);

        final Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 96-bit tag means 12 tag bytes are appended to the ciphertext.
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(96, iv));

        // The extra 20 bytes are the 8-byte IV plus the 12-byte tag. For example, an 8-byte input
        // gives a 28-byte result.
        final byte[] result = new byte[inSecret.length + 20];
        System.arraycopy(iv, 0, result, 0, iv.length);

        // The ciphertext and tag are written directly after the IV, starting at offset 8.
        aesCipher.doFinal(inSecret, 0, inSecret.length, result, iv.length);

        return result;
    }

    public static byte[] decryptSecret(byte[] secret, byte[] nonce, byte[] enc)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, ShortBufferException, IllegalBlockSizeException {

        SecretKey aesKey = computeEncryptionKey(secret, nonce);

        final Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 8 bytes of enc. The tag length must match the 96 bits used
        // by encryptSecret.
        aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(96, enc, 0, 8));

        // Subtracting 20 strips the IV and the tag, so a 28-byte enc yields 8 bytes. An enc
        // shorter than 20 bytes gives a negative size and throws before any decryption.
        final byte[] result = new byte[enc.length - 20];

        // Everything after the IV is decrypted. GCM checks the tag and throws AEADBadTagException,
        // a BadPaddingException, if the key, nonce or data differ from what encryptSecret used.
        aesCipher.doFinal(enc, 8, enc.length - 8, result, 0);

        return result;
    }

    public static void selfTest() {
        try {
            byte[] zerobytes = {};
            final SecureRandom zeroRandom = new SecureRandom() {
                @Override
                public void nextBytes(byte[] bytes) {
                    for (int i = 0; i < bytes.length; i += zerobytes.length) {
                        System.arraycopy(zerobytes, 0, bytes, i, Math.min(zerobytes.length, bytes.length - i));
                    }
                }
            };

            byte[] key1Bytes = {
            };

            byte[] key2Bytes = {
            };

            System.out.println("decoding key 1...");
            // Each DER-encoded private key is parsed and then rebuilt as a JCA key from the named
            // curve that its own parameters identify.
            org.bouncycastle.asn1.sec.ECPrivateKey ecpkey1 = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(key1Bytes);

            ECNamedCurveParameterSpec bcSpec1 = ECNamedCurveTable.getParameterSpec(ecpkey1.getParameters().toString());
            KeyFactory kf = KeyFactory.getInstance("");
            PrivateKey key1 = kf.generatePrivate(new ECPrivateKeySpec(ecpkey1.getKey(),
                    new ECNamedCurveSpec(ecpkey1.getParameters().toString(),
                            bcSpec1.getCurve(),
                            bcSpec1.getG(),
                            bcSpec1.getN()))
            );

            BigInteger x1 = new BigInteger(1, new byte[]{});
            BigInteger y1 = new BigInteger(1, new byte[]{});

            System.out.println("decoding key 2...");
            org.bouncycastle.asn1.sec.ECPrivateKey ecpkey2 = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(key2Bytes);
            ECNamedCurveParameterSpec bcSpec2 = ECNamedCurveTable.getParameterSpec(ecpkey2.getParameters().toString());
            PrivateKey key2 = kf.generatePrivate(new ECPrivateKeySpec(ecpkey2.getKey(),
                    new ECNamedCurveSpec(ecpkey2.getParameters().toString(),
                            bcSpec2.getCurve(),
                            bcSpec2.getG(),
                            bcSpec2.getN()))
            );
            BigInteger x2 = new BigInteger(1, new byte[]{});
            BigInteger y2 = new BigInteger(1, new byte[]{});

            System.out.println("generating secrets...");
            // Each side combines its private key with the other side's public coordinates. The
            // secrets only match if those coordinates belong to the paired keys.
            byte[] secret1 = computeSharedKey((ECPrivateKey) key1, x2, y2);
            byte[] secret2 = computeSharedKey((ECPrivateKey) key2, x1, y1);
            if (!Arrays.equals(secret1, secret2)) {
                throw new IllegalArgumentException("failed to generate secrets");
            }

            System.out.print("generated secret: ");
            for (byte b : secret1) {
                System.out.printf("", b & 0xff);
            }
            System.out.println();

            System.out.println("encrypting value...");
            byte[] inSecret = "locoroll".getBytes();
            // Encrypting with secret1 and decrypting with secret2 (using the same nonce) also
            // proves that both sides derive the same AES key.
            byte[] enc = encryptSecret(secret1, inSecret, "TEST".getBytes(), zeroRandom);

            System.out.print("encrypted: ");
            for (byte b : enc) {
                System.out.printf("", b & 0xff);
            }
            System.out.println();

            System.out.println("decrypting value...");
            byte[] outSecret = decryptSecret(secret2, "TEST".getBytes(), enc);
            if (!Arrays.equals(outSecret, inSecret)) {
                throw new IllegalArgumentException("failed to decrypt secret");
            }
            System.out.println("Original secret and decrypted secret match");

        } catch (Throwable e) {
            // Any failure, including the two mismatch checks, surfaces as a RuntimeException that
            // wraps the cause.
            throw new RuntimeException(e);
        }
    }
}
