/*
 * Encrypts text with AES in CBC mode under a key and IV fixed at construction. Because the cipher
 * is requested without padding, encrypt pads the input with spaces to a multiple of 16 bytes
 * itself. toHexString turns the resulting bytes into lowercase hex.
 */
package app.data;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
    public Cipher cipher;
    public SecretKeySpec keySpec;
    public IvParameterSpec ivSpec;

    public AesCipher() {
        try {
            // If this transformation is unavailable, cipher stays null, and encrypt then fails
            // inside its try block and rethrows.
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (GeneralSecurityException e) {
            Log.d("TAG", e.getMessage());
        }
        ivSpec = new IvParameterSpec("fe14539876543210".getBytes());
        keySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
    }

    public byte[] encrypt(String text) throws Exception
    {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, this.ivSpec);
            int origLen = text.getBytes().length;
            // This is the remainder of the byte length. For example, 20 bytes gives 4, so 12
            // spaces are added and 32 bytes are encrypted. An exact multiple such as 16 still gets
            // 16 more spaces.
            int numOfPages = origLen % 16;
            int replicaLen = 16 - numOfPages;
            for (int i = 0; i < replicaLen; i++) {
                text = text + " ";
            }
            byte[] encrypted = this.cipher.doFinal(text.getBytes());
            return encrypted;
        } catch (Exception e) {
            Log.d("TAG", e.getMessage());
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public static String toHexString(byte[] buf)
    {
        if (buf == null)
            return null;
        String result = "";
        for (int i = 0; i < buf.length; ++i) {
            // Masking with 0xFF stops sign extension, and the leading zero keeps two digits per
            // byte: -1 gives "ff" and 10 gives "0a". A null array returns null.
            result += ((buf[i] & 0xFF) < 0x10 ? "0" : "") +
                    Integer.toHexString(buf[i] & 0xFF);
        }
        return result;
    }
}
