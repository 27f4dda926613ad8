/*
 * Encrypts and decrypts strings with AES-CBC. The key is rebuilt on each call from the package
 * name and the data directory. encrypt puts a fresh 16-byte IV in front of the ciphertext and
 * Base64-encodes the result, and decrypt splits that same layout apart. Any failure in either
 * method comes out as an IllegalStateException.
 */
package crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the tokens the app keeps: AES/CBC under a key made from the app's package and install
 * path, with a random IV put before the text; the result is Base64 text.
 */
public class TokenCipher {

    public TokenCipher(Context context) {
    }

    /**
     * The key is the first 16 bytes of SHA-256 over "package:dataDir", so it is a 128-bit AES key.
     * Decryption only works with the same package name and data directory as encryption.
     */
    private static SecretKeySpec key(Context context) throws Exception {
        byte[] seed = (context.getPackageName() + ":" + context.getApplicationInfo().dataDir).getBytes(StandardCharsets.UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static String encrypt(Context context, String text) {
        try {
            byte[] iv = new byte[16];
            // A new IV on each call makes the same text encrypt differently every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Output layout is IV (16 bytes) then ciphertext. A 5-byte text pads to 16 bytes,
            // giving 32 bytes, which is 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Callers see a single unchecked exception type for any cipher or encoding failure.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(Context context, String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is read back from the first 16 bytes. Input shorter than that throws and is
            // wrapped below.
            cipher.init(Cipher.DECRYPT_MODE, key(context), new IvParameterSpec(in, 0, 16));
            // The rest after the IV is the ciphertext. A wrong key or damaged text fails here and
            // is wrapped as IllegalStateException.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
