/*
 * Signs a zip archive with the private key and certificate chain that a KeyStoreManager has
 * loaded, and writes the signed copy to a separate target file.
 */
package org.talend.signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.talend.signature.keystore.KeyStoreManager;

public class TalendZipSigner {

    private final KeyStoreManager keyStoreManager;

    public TalendZipSigner(KeyStoreManager keyStoreManager) {
        this.keyStoreManager = keyStoreManager;
    }

    /** Writes a signed copy of the source zip at the target. */
    public void sign(File source, File target) throws IOException {
        // A new JarSigner is built from the manager's key entry on each call, and the builder's
        // defaults choose the digest and signature algorithms.
        JarSigner signer = new JarSigner.Builder(keyStoreManager.getPrivateKeyEntry()).build();
        // The source zip and the target stream are closed whether signing succeeds or throws.
        try (ZipFile zip = new ZipFile(source); OutputStream out = new FileOutputStream(target)) {
            signer.sign(zip, out);
        }
    }
}
