/*
 * Tests SignatureGenerator and CryptoHelper against one RSA key pair that is made once for the
 * whole class. The generator helper wraps a private key, or null, in an IKeyInfo, so each test
 * builds a generator around the shared private key or around no key at all. The encrypt helper
 * produces ciphertext with the matching public key and PKCS#1 v1.5 padding, which decrypt must
 * undo. The checks are: signatures verify as SHA256withRSA, ciphertext of several blocks decrypts
 * in order, failures surface as AccessEnablerException, and the Base64 helpers round-trip and give
 * null on bad input.
 */
package com.jalvilix.androidsdk.data.adobepass.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.adobe.adobepass.accessenabler.api.AccessEnablerException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignatureGeneratorTest {

    /**
     * Set once before any test runs, so every test signs, encrypts and decrypts with this same
     * pair.
     */
    private static KeyPair keys;

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus makes every ciphertext block exactly 256 bytes, which is the block
        // size that decryptsBlocksInOrder relies on.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    private static SignatureGenerator generator(final PrivateKey key) {
        return new SignatureGenerator(new IKeyInfo() {
            public PrivateKey getPrivateKey() { return key; }
            // isValid follows whether the key is null, so generator(null) yields key info that
            // reports itself invalid.
            public boolean isValid() { return key != null; }
        });
    }

    private static byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        // The text is encoded as UTF-8, so the é in sécret checks that decrypt turns its bytes
        // back into the same characters.
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** sign gives a SHA256withRSA signature the public key verifies; decrypt reverses RSA encryption. */
    @Test
    public void signsAndDecryptsWithPrivateKey() throws Exception {
        SignatureGenerator generator = generator(keys.getPrivate());

        String signature = generator.sign("GET requestor=r1");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        // The verifier is fed the same plain ASCII string that was signed, so the default charset
        // of getBytes makes no difference here.
        verifier.update("GET requestor=r1".getBytes());
        // sign returns Base64 text, so it is decoded before verification.
        assertTrue(verifier.verify(CryptoHelper.decodeBase64(signature)));

        assertEquals("sécret", generator.decrypt(CryptoHelper.encodeBase64(encrypt("sécret"))));
    }

    /** Ciphertext longer than one 256-byte block is decrypted block by block and joined. */
    @Test
    public void decryptsBlocksInOrder() throws Exception {
        byte[] first = encrypt("first,");
        byte[] second = encrypt("second");
        // Each part is 256 bytes, so both is 512 bytes; decrypt must split at 256, decrypt each
        // half and join the results in order.
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        assertEquals("first,second", generator(keys.getPrivate()).decrypt(CryptoHelper.encodeBase64(both)));
    }

    @Test
    public void failuresThrowAccessEnablerException() throws Exception {
        assertThrows(AccessEnablerException.class, () -> generator(null).sign("data"));
        // Zero raised to any power stays zero, so this 256-byte block can never unpad as PKCS#1;
        // the cipher error must arrive wrapped in AccessEnablerException.
        assertThrows(AccessEnablerException.class, () -> generator(keys.getPrivate()).decrypt(CryptoHelper.encodeBase64(new byte[256])));
    }

    @Test
    public void base64RoundTrips() {
        byte[] data = new byte[100];
        // i * 7 wraps when cast to byte, so negative bytes are covered too; for example, i = 20
        // gives 140, which becomes -116.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        assertArrayEquals(data, CryptoHelper.decodeBase64(CryptoHelper.encodeBase64(data)));
        assertNull(CryptoHelper.encodeBase64(null));
        // A single Base64 character cannot form a whole byte, and the test expects null rather
        // than an exception.
        assertNull(CryptoHelper.decodeBase64("A"));
    }
}
