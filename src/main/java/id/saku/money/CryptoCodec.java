/*
 * Defines a byte-array sealing contract: encrypt turns plaintext into a sealed blob, and decrypt
 * turns such a blob back into the plaintext. Both declare the checked exceptions of keystore
 * access and cipher use, so every caller must handle or rethrow them.
 */
package id.saku.money;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface CryptoCodec {
    /**
     * In the keystore implementation, a blob that was altered or sealed under another key fails
     * with BadPaddingException.
     */
    byte[] decrypt(byte[] sealed) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    byte[] encrypt(byte[] plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
