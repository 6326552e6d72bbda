/*
 * Tests --getPublicKeyMd5 by working out the expected printed lines on their own from the
 * certificate stored in each signed file's META-INF/TEST.RSA. The v1 line hashes the RSA modulus,
 * and the v2 line hashes a length-prefixed certificate sequence; the output is searched for each
 * line.
 */
package com.telnenor.zip;

import static com.telnenor.zip.ZipTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --getPublicKeyMd5 on signed.apk (v1 and v2, by apksigner), signed.jar (jarsigner) and an
 * unsigned zip; both were signed with one RSA key, whose certificate is read here from the files.
 */
class GetPublicKeyMd5Test {
    @TempDir
    File dir;

    /**
     * Reads a file from the test classpath; turning its URI into a File only works while resources
     * are plain files, not entries in a jar.
     */
    static File resource(String name) throws Exception {
        return new File(GetPublicKeyMd5Test.class.getResource("/" + name).toURI());
    }

    static X509Certificate certificate(File signed) throws Exception {
        // TEST.RSA is a PKCS#7 block, and generateCertificates returns its certificates, of which
        // the first is taken.
        try (ZipFile z = new ZipFile(signed); InputStream in = z.getInputStream(z.getEntry("META-INF/TEST.RSA"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificates(in).iterator().next();
        }
    }

    static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    static String modulusMd5(X509Certificate cert) throws Exception {
        // Hashes the modulus's decimal digits as text, not its bytes: a modulus of 15 would hash
        // the two characters "15".
        return md5(((RSAPublicKey) cert.getPublicKey()).getModulus().toString().getBytes());
    }

    @Test
    void printsTheV1AndV2CertificateMd5s() throws Exception {
        X509Certificate cert = certificate(resource("signed.apk"));
        // The certificate's DER encoding, as the v2 block holds it.
        byte[] der = cert.getEncoded();
        // The v2 signer's certificate sequence: each certificate behind its little-endian length.
        byte[] sequence = ByteBuffer.allocate(4 + der.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(der.length).put(der).array();
        Result r = run("--getPublicKeyMd5", resource("signed.apk").getPath());
        assertEquals(0, r.exit(), r.out());
        // Ends with "\n", so the digest must be the whole value printed on that line.
        assertTrue(r.out().contains("MD5:" + modulusMd5(cert) + "\n"), r.out());
        assertTrue(r.out().contains("V2Cert:" + md5(sequence) + "\n"), r.out());
    }

    @Test
    void skipsV2ForAJarSignedByJarsigner() throws Exception {
        Result r = run("--getPublicKeyMd5", resource("signed.jar").getPath());
        assertEquals(0, r.exit(), r.out());
        assertTrue(r.out().contains("MD5:" + modulusMd5(certificate(resource("signed.jar")))), r.out());
        // jarsigner writes only the v1 signature, so the command must report that it skipped v2
        // and still exit zero.
        assertTrue(r.out().contains("Not found v2 sign, skip..."), r.out());
        assertFalse(r.out().contains("V2Cert:"), r.out());
    }

    @Test
    void failsOnAnUnsignedZip() throws Exception {
        // One stored entry and no META-INF, so there is no certificate to read.
        File plain = zip(new File(dir, "plain.zip"), "classes.dex", S, "dex");
        Result r = run("--getPublicKeyMd5", plain.getPath());
        assertNotEquals(0, r.exit());
        assertTrue(r.out().contains("Error: Can not get cert md5 from zipFile:"), r.out());
    }
}
