/*
 * A Maven goal, bound to the package phase, that replaces a job's zip artifact with a signed copy.
 * It first checks an encrypted session timestamp taken from the system properties, and it fails
 * the build if that timestamp is missing, unreadable or more than a day old. Projects without the
 * job id property are skipped. For the others, the zip named after the job's final name in the
 * build directory is signed into a new side file, which is then moved over the original.
 */
package org.talend.signature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.talend.daikon.security.CryptoHelper;
import org.talend.signature.keystore.KeyStoreManager;

@Mojo(name = "sign", defaultPhase = LifecyclePhase.PACKAGE)
public class SignExecutor extends AbstractMojo {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which is one day and still fits in int
     * arithmetic; it is the largest age a session timestamp may have.
     */
    private static final long MAX_THRESHOLD = 1000 * 60 * 60 * 24;

    /**
     * Put between the final job name and ".zip" to name the temporary signed file, for example
     * "job_sign_.zip".
     */
    String signingFileSuffix = "_sign_";

    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;

    /**
     * Path handed to KeyStoreManager to load the signing keys; if loading throws, the build fails.
     */
    @Parameter(required = true, property = "license.path")
    private String licensePath;

    public void execute() throws MojoExecutionException, MojoFailureException {
        // check session id
        if (!checkSessionId()) {
            throw new MojoFailureException("Check session id failed.");
        }

        getLog().info("Start to sign the job artifact");

        MavenProject project = session.getCurrentProject();
        String jobId = project.getProperties().getProperty("talend.job.id");
        // only sign job artifact
        if (jobId == null) {
            getLog().info("Skipping non-job artifact to sign");
            return;
        }
        String targetFolder = project.getBuild().getDirectory();
        String finalJobName = project.getProperties().getProperty("talend.job.finalName");
        // The artifact is expected at "<build dir>/<talend.job.finalName>.zip"; if the final name
        // property is absent, string concatenation gives "null.zip" and the existence check below
        // fails the build.
        String artifactName = finalJobName + ".zip";
        String artifactLocation = targetFolder + "/" + artifactName;
        File artifactFile = new File(artifactLocation);
        if (!artifactFile.exists()) {
            throw new MojoFailureException("Artifact [" + artifactLocation + "] does not exist!");
        }
        File signingFile = getAvailableFile(finalJobName);
        getLog().info(String.format("Start to sign artifact, the source file is %s and target file is %s", artifactFile.getName(),
                signingFile.getName()));
        KeyStoreManager keyStoreManager;
        try {
            keyStoreManager = new KeyStoreManager(licensePath);
        } catch (Exception e1) {
            // The cause is not attached, so only this message reaches the build output.
            throw new MojoFailureException("Load key store failed.");
        }
        TalendZipSigner signer = new TalendZipSigner(keyStoreManager);
        try {
            // The replace step runs only if signing returns normally; an exception from either
            // step is logged and rethrown as an execution failure.
            signer.sign(artifactFile, signingFile);
            // replace the unsigned file to signed file
            replaceUnsignedFile(artifactFile, signingFile);
        } catch (Exception e) {
            getLog().error(e);
            throw new MojoExecutionException("Sign artifact failed", e);
        } finally {
            // clear the temp files
            // After a successful move nothing is left at signingFile. This only removes a signed
            // copy left by a failed sign or move.
            if (signingFile.exists()) {
                signingFile.delete();
            }
        }
    }

    /**
     * The original is deleted first because Files.move does not replace an existing target. The
     * move copies across filesystems and throws if it fails, so the build fails too.
     */
    private void replaceUnsignedFile(File unsignedFile, File signedFile) throws IOException {
        if (unsignedFile.exists()) {
            unsignedFile.delete();
        }
        Files.move(signedFile.toPath(), unsignedFile.toPath());
    }

    /**
     * Returns a name that does not exist yet, relative to the working directory because no folder
     * is given: first "<name>_sign_.zip", then "<name>_sign_0.zip", "<name>_sign_1.zip" and so on.
     */
    private File getAvailableFile(String finalJobName) {
        String signedFileName = finalJobName + signingFileSuffix + ".zip";
        File file = new File(signedFileName);
        if (!file.exists()) {
            return file;
        }
        int num = 0;
        while (file.exists()) {
            signedFileName = finalJobName + signingFileSuffix + (num++) + ".zip";
            file = new File(signedFileName);
        }
        return file;
    }

    /**
     * True only if "session.id" decrypts to a 6-character prefix followed by a millisecond
     * timestamp no older than MAX_THRESHOLD. For example, request time 1,000 and current time
     * 86,401,000 give an age of 86,400,000, which passes, and one millisecond later it fails. A
     * future timestamp gives a negative age and also passes.
     */
    private boolean checkSessionId() {
        boolean checkResult = false;
        String sessionId = session.getSystemProperties().getProperty("session.id");
        if (sessionId != null) {
            CryptoHelper cryptoHelper = new CryptoHelper(
                    "<crypto-passphrase>");
            String value = cryptoHelper.decrypt(sessionId);
            try {
                // the decrypted value carries the request time in millis after a 6 character prefix
                long requestTime = Long.parseLong(value.substring(6, value.length()));
                if (System.currentTimeMillis() - requestTime <= MAX_THRESHOLD) {
                    checkResult = true;
                }
            } catch (NumberFormatException ex) {
                getLog().error("Parse session id failed, the session id is:" + sessionId);
            }
        }
        // Runs on every failure path, so a parse failure is logged twice.
        if (!checkResult) {
            getLog().error("Check session id failed, the session id is:" + (sessionId == null ? "" : sessionId));
        }
        return checkResult;
    }

}
