/*
 * Stores an access token and a refresh token as one AES-GCM encrypted string in a private
 * SharedPreferences file, with the key kept in the Android Keystore under a fixed alias. save
 * joins the tokens with a newline, and encrypt prefixes the fresh IV and Base64-encodes the
 * result. load reverses this through decrypt and splits on the first newline. getOrCreateKey
 * serves both directions and creates the key on first use. Any failure while loading wipes the
 * file, so callers get either two non-blank tokens or null.
 */
package id.saku.money;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.ArraysKt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureSessionStore {
    public static final SecureSessionStore INSTANCE = new SecureSessionStore();

    private SecureSessionStore() {
    }

    public final SessionTokens load(Context context) {
        SessionTokens result;
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // A missing entry returns null without touching the file.
            String stored = context.getSharedPreferences("saku_secure_session", Context.MODE_PRIVATE).getString("tokens", null);
            if (stored == null) {
                return null;
            }
            // Limit 2 splits on the first newline only: "abc\ndef" gives ["abc", "def"], while
            // text with no newline gives one part and fails the size check below.
            List parts = StringsKt.split(decrypt(stored), new String[]{"\n"}, false, 2);
            boolean anyBlank = false;
            for (Object part : parts) {
                if (StringsKt.isBlank((String) part)) {
                    anyBlank = true;
                    break;
                }
            }
            // Blank parts are refused as well, matching save, which never writes blank tokens.
            if (parts.size() != 2 || anyBlank) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            result = new SessionTokens((String) parts.get(0), (String) parts.get(1));
        } catch (Throwable th) {
            // Stored data that can't be read back is dropped.
            INSTANCE.clear(context);
            return null;
        }
        return result;
    }

    public final void save(Context context, SessionTokens tokens) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, UnrecoverableKeyException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tokens, "tokens");
        // Blank tokens would fail load's check, so they are refused before anything is written.
        if (StringsKt.isBlank(tokens.getAccessToken()) || StringsKt.isBlank(tokens.getRefreshToken())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // apply queues the write asynchronously, so a failed write is not reported to the caller.
        context.getSharedPreferences("saku_secure_session", Context.MODE_PRIVATE).edit().putString("tokens", encrypt(tokens.getAccessToken() + "\n" + tokens.getRefreshToken())).apply();
    }

    public final void clear(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Clears every key in this preferences file, not only the tokens entry.
        context.getSharedPreferences("saku_secure_session", Context.MODE_PRIVATE).edit().clear().apply();
    }

    private final String encrypt(String plain) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnrecoverableKeyException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Init without parameters lets the provider pick a fresh random IV for each call, which is
        // read back below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = cipher.getIV();
        Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
        byte[] bytes = plain.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        // For GCM, doFinal returns the ciphertext with the 128-bit authentication tag appended.
        byte[] cipherBytes = cipher.doFinal(bytes);
        Intrinsics.checkNotNullExpressionValue(cipherBytes, "doFinal(...)");
        // The IV is stored in front of the ciphertext.
        String encoded = Base64.encodeToString(ArraysKt.plus(iv, cipherBytes), Base64.NO_WRAP);
        Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
        return encoded;
    }

    private final String decrypt(String encoded) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnrecoverableKeyException {
        // NO_WRAP must match the flag used in encrypt, or the bytes decode differently.
        byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = INSTANCE.getOrCreateKey();
        Intrinsics.checkNotNull(decoded);
        // The first 12 bytes are the IV, matching the 12-byte IV that GCM generates in encrypt.
        byte[] iv = ArraysKt.copyOfRange(decoded, 0, 12);
        // The 128-bit tag length matches encrypt's default. Altered data or a different key makes
        // doFinal throw, and load catches it.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Example: a 5-byte plaintext is stored as 12 + 5 + 16 = 33 bytes, and bytes 12 to 32 go
        // to doFinal.
        byte[] plainBytes = cipher.doFinal(ArraysKt.copyOfRange(decoded, 12, decoded.length));
        Intrinsics.checkNotNullExpressionValue(plainBytes, "doFinal(...)");
        return new String(plainBytes, Charsets.UTF_8);
    }

    private final SecretKey getOrCreateKey() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException,
            UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore has no file or password, but load(null) must still be called before
        // use.
        keyStore.load(null);
        Key key = keyStore.getKey("saku_session_key", null);
        // A non-secret key under the alias counts as absent, so a new key is generated below.
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        // The spec allows only encryption and decryption in GCM with no padding, matching the
        // transformation both cipher calls request.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // If this alias is later replaced, stored tokens no longer decrypt and load clears them.
        keyGenerator.init(new KeyGenParameterSpec.Builder("saku_session_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        // Generating inside the keystore also stores the key under the alias, so later calls find
        // it instead of making a new one.
        SecretKey generatedKey = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generatedKey, "run(...)");
        return generatedKey;
    }
}
