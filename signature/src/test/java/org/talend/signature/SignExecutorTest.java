/*
 * Tests signing at two levels. First, SignExecutor must stop with a failure when there is no
 * session id and leave the job zip untouched. Second, TalendZipSigner must produce a zip whose
 * entries verify as signed. A temporary directory holds the zips and the generated key store, and
 * the executor's private fields are filled by reflection through set.
 */
package org.talend.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.signature.keystore.KeyStoreManager;

class SignExecutorTest {

    @TempDir
    Path dir;

    /**
     * Writes a zip with a single entry, job/run.sh, into the temp directory, so both tests sign or
     * guard the same content.
     */
    private File zip(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("job/run.sh"));
            out.write("echo run".getBytes());
        }
        return file;
    }

    @Test
    void signFailsWithoutSessionIdAndLeavesArtifact() throws Exception {
        // The bytes are read before execute runs, so the last assertion can show that the failed
        // run left the artifact unchanged. The file name matches the finalName property set below,
        // with a .zip suffix.
        byte[] before = Files.readAllBytes(zip("job_0.1.zip").toPath());
        Model model = new Model();
        model.setBuild(new Build());
        // The build directory points at the temp directory where the zip was written.
        model.getBuild().setDirectory(dir.toString());
        model.getProperties().setProperty("talend.job.id", "_j1");
        model.getProperties().setProperty("talend.job.finalName", "job_0.1");
        // This bare session comes from a default execution request, and with it the test expects
        // the session id check to fail.
        MavenSession session = new MavenSession(null, null, new DefaultMavenExecutionRequest(),
                new DefaultMavenExecutionResult());
        session.setCurrentProject(new MavenProject(model));
        SignExecutor executor = new SignExecutor();
        set(executor, "session", session);
        set(executor, "licensePath", dir.resolve("none.p12").toString());

        // The session id failure is expected even though licensePath names a key store file that
        // was never created.
        MojoFailureException e = assertThrows(MojoFailureException.class, executor::execute);
        assertEquals("Check session id failed.", e.getMessage());
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("job_0.1.zip")));
    }

    /**
     * Only fields declared on the target's own class are found; a field inherited from a
     * superclass makes getDeclaredField throw.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void signerWritesVerifiedZipWithKeyStore() throws Exception {
        String keyStore = dir.resolve("keys.p12").toString();
        // Uses the running JDK's keytool to generate an EC key pair with a self-signed certificate
        // under the alias job. It uses the store password that KeyStoreManager opens with, and
        // PKCS12 also applies that password to the key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "job", "-dname", "CN=job", "-storetype", "PKCS12", "-keystore", keyStore,
                "-storepass", KeyStoreManager.KEY_STORE_PASSWORD).inheritIO().start();
        // An exit code of 0 means keytool wrote the store.
        assertEquals(0, keytool.waitFor());
        File signed = dir.resolve("signed.zip").toFile();

        new TalendZipSigner(new KeyStoreManager(keyStore)).sign(zip("job.zip"), signed);

        // Opening the file with verify set to true makes JarFile check signatures as entries are
        // read.
        try (JarFile jar = new JarFile(signed, true)) {
            boolean found = false;
            for (JarEntry entry : Collections.list(jar.entries())) {
                // An entry's code signers are known only after its content has been read to the
                // end, so each entry is drained first.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.getName().equals("job/run.sh")) {
                    // Non-null signers show that the signature covers run.sh.
                    assertNotNull(entry.getCodeSigners());
                    found = true;
                }
            }
            // Fails if run.sh is missing from the signed copy.
            assertTrue(found);
        }
        // A signed zip is not a PKCS12 store, so loading it as one must throw.
        assertThrows(Exception.class, () -> new KeyStoreManager(signed.getPath()));
    }
}
