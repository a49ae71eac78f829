/*
 * Contract shared by the keystore encryptors. init prepares the keystore and ciphers, and
 * EncryptorAboveVersionM's save and get depend on it having run. The save method encrypts a string
 * into shared preferences, the get method returns it decrypted or null, and clean removes the
 * stored value and key.
 */
package com.draratia.iveco.easyguide.Service.Keystore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface KeyStoreEncryptor {
    // Initiate the keystore/cypher stuff.
    void init(boolean isBatteryLow) throws Exception;
    /**
     * Exceptions from keystore, cipher and encoding steps reach the caller unchanged.
     */
    void saveSharedPreferencesKeyInKeystore(String key) throws UnrecoverableEntryException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, KeyStoreException, IOException, CertificateException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException;
    String getSharedPreferencesKeyFromKeyStore() throws UnrecoverableEntryException, NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException, IOException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
    /**
     * clean declares no checked exceptions, so each implementation must handle keystore errors
     * itself, as EncryptorAboveVersionM does by reporting them.
     */
    void clean();

}
