package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request encryption the app uses (EncryptHttpUtils / EncryptUtils / AESUtils):
 * AES-128, AES/ECB/PKCS5Padding, key = UTF-8 bytes of the key text, UTF-8 plain text,
 * Base64 cipher text (decoding accepts standard Base64 with or without line breaks).
 */
public final class Crypto {
    public static final String KEY = "YOUR_ENCRYPT_KEY";
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    private Crypto() {
    }

    public static String encrypt(String plain) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decrypt(String base64) throws Exception {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
