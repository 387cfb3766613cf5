/*
 * Encrypts request values in ECB mode with PKCS5 padding, ready to send as form text.
 */
package brameza.commerce.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    // DES with the 8-byte key, the result as Base64 text.
    public static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "DES"));
        // NO_WRAP gives one line with no newline, so the value fits a form field.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
