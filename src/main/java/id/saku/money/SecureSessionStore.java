package id.saku.money;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import f8.Charsets;
import f8.StringsKt;

import g5.Intrinsics;

import q4.Result;
import q4.ResultKt;

import r4.ArraysKt;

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

/**
 * Singleton that keeps the access and refresh tokens as one encrypted entry in
 * "saku_secure_session" preferences, using an AES-GCM key held in the Android keystore.
 */
public final class SecureSessionStore {
    public static final SecureSessionStore INSTANCE = new SecureSessionStore();

    private SecureSessionStore() {
    }

    /**
     * Returns null when nothing is stored. Any failure in decoding, decrypting or splitting is
     * caught here, and the entry is then cleared, so a bad value is dropped instead of failing on
     * every call.
     */
    public final SessionTokens load(Context context) {
        Object result;
        Intrinsics.e(context, "context");
        try {
            Result.Companion companion = Result.h;
            String string = context.getSharedPreferences("saku_secure_session", 0).getString("tokens", null);
            if (string == null) {
                return null;
            }
            // The limit of 2 splits only at the first newline, so any later newline stays in the
            // second part.
            List parts = StringsKt.s0(decrypt(string), new String[]{"\n"}, false, 2, 2, null);
            boolean anyBlank = false;
            for (Object part : parts) {
                if (StringsKt.U((String) part)) {
                    anyBlank = true;
                    break;
                }
            }
            // Text without a newline gives one part and is rejected. Blank parts are rejected for
            // the same reason save rejects blank tokens.
            if (parts.size() != 2 || anyBlank) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            result = Result.b(new SessionTokens((String) parts.get(0), (String) parts.get(1)));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.h;
            result = Result.b(ResultKt.a(th));
        }
        // A null throwable means success. On failure we fall through to the clear below.
        if (Result.d(result) == null) {
            return (SessionTokens) result;
        }
        // Stored data that can't be read back is dropped.
        INSTANCE.clear2(context);
        return null;
    }

    public final void save(Context context, SessionTokens tokens) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, UnrecoverableKeyException {
        Intrinsics.e(context, "context");
        Intrinsics.e(tokens, "tokens");
        // Blank tokens are refused because load would reject them anyway. A newline inside the
        // access token would move the split point on load.
        if (StringsKt.U(tokens.getAccessToken()) || StringsKt.U(tokens.getRefreshToken())) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // apply() writes in the background and reports no failure, unlike the commit() calls in
        // NotificationCapture.
        context.getSharedPreferences("saku_secure_session", 0).edit().putString("tokens", encrypt(tokens.getAccessToken() + "\n" + tokens.getRefreshToken())).apply();
    }

    /**
     * This clears the whole preferences file, not only the "tokens" entry.
     */
    public final void clear2(Context context) {
        Intrinsics.e(context, "context");
        context.getSharedPreferences("saku_secure_session", 0).edit().clear().apply();
    }

    private final String encrypt(String plain) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnrecoverableKeyException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies its own. decrypt assumes that IV is 12 bytes
        // long.
        cipher.init(1, getOrCreateKey());
        byte[] iv = cipher.getIV();
        Intrinsics.d(iv, "getIV(...)");
        byte[] bytes = plain.getBytes(Charsets.b);
        Intrinsics.d(bytes, "getBytes(...)");
        // The output includes the GCM tag, so a 30-byte plaintext gives 46 bytes here.
        byte[] cipherBytes = cipher.doFinal(bytes);
        Intrinsics.d(cipherBytes, "doFinal(...)");
        // The IV is stored in front of the ciphertext.
        String encoded = Base64.encodeToString(ArraysKt.m(iv, cipherBytes), 2);
        Intrinsics.d(encoded, "encodeToString(...)");
        return encoded;
    }

    private final String decrypt(String encoded) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException, UnrecoverableKeyException {
        // Flag 2 must match the flag used in encrypt, or the bytes decode differently.
        byte[] decoded = Base64.decode(encoded, 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = INSTANCE.getOrCreateKey();
        Intrinsics.b(decoded);
        // Layout is the 12-byte IV, then ciphertext plus tag. For example 12 + 46 = 58 bytes,
        // which is 80 Base64 characters. Data shorter than 12 bytes throws, and load catches it.
        byte[] iv = ArraysKt.j(decoded, 0, 12);
        cipher.init(2, key, new GCMParameterSpec(128, iv));
        byte[] plainBytes = cipher.doFinal(ArraysKt.j(decoded, 12, decoded.length));
        Intrinsics.d(plainBytes, "doFinal(...)");
        return new String(plainBytes, Charsets.b);
    }

    private final SecretKey getOrCreateKey() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException,
            UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before any lookup.
        keyStore.load(null);
        Key key = keyStore.getKey("saku_session_key", null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 allows both encryption and decryption. If this alias is later replaced, stored
        // tokens no longer decrypt and load clears them.
        keyGenerator.init(new KeyGenParameterSpec.Builder("saku_session_key", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        SecretKey generatedKey = keyGenerator.generateKey();
        Intrinsics.d(generatedKey, "run(...)");
        return generatedKey;
    }
}
