/*
 * Loads a PKCS12 key store that is protected by a fixed password and keeps the first private key
 * entry found in alias order. TalendZipSigner uses this entry to sign zips.
 */
package org.talend.signature.keystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;

public class KeyStoreManager {

    /**
     * The same password opens both the store and the key entry; the test also passes it to keytool
     * when it generates a store.
     */
    public static final String KEY_STORE_PASSWORD = "signature";

    private final KeyStore.PrivateKeyEntry privateKeyEntry;

    /** Opens the PKCS12 key store at the path and takes its first private key entry. */
    public KeyStoreManager(String keyStorePath) throws GeneralSecurityException, IOException {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            // If the password is wrong or the file is not a readable PKCS12 store, load throws an
            // IOException.
            keyStore.load(in, password);
        }
        // Aliases that hold only certificates or secret keys are skipped. When a store holds
        // several private keys, the enumeration order decides which one is kept.
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
                return;
            }
        }
        // This line is reached only when no alias holds a private key, so construction fails
        // instead of leaving the entry unset.
        throw new KeyStoreException("No private key entry in " + keyStorePath);
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
        return privateKeyEntry;
    }
}
