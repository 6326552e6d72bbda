/*
 * Extracts certificate fingerprints from an APK-style zip as lowercase hex MD5 strings, in two
 * ways. getCertMd5sFromZip reads every META-INF .rsa/.dsa/.ec entry as PKCS#7, takes the first
 * certificate's public-key modulus text and hashes it. getV2CertMd5sFromZip locates the
 * end-of-central-directory record near the file end and follows its central directory offset back
 * to the signing block. It then walks the block's length-prefixed pairs, where processV2Block and
 * parseSignV2Block hash the raw certificates sequence of each v2 signer. Both entry points clear
 * the caller's list first and fill it as their output, with bytesToInt and subBytes doing the byte
 * slicing.
 */
package com.telnenor.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sun.security.pkcs.PKCS7;

public class CertTools {
    /**
     * ID of the v2 scheme pair inside the signing block, compared against a little-endian 4-byte
     * value.
     */
    public static final int APK_SIGNATURE_SCHEME_V2_BLOCK_ID = 1896449818;

    /**
     * Relies on the key's toString text: the first line containing "modulus" is stripped of that
     * word and of colons and then trimmed; the result stays empty if no line matches, and only
     * certs[0] is used.
     */
    public static String getPublicKeyModulus(InputStream inputStream) throws IOException {
        PKCS7 p7 = new PKCS7(inputStream);
        X509Certificate[] certs = p7.getCertificates();
        String publicmodulus = "";
        String[] publicValue = certs[0].getPublicKey().toString().split("\n");
        int l = publicValue.length;
        for (int i = 0; i < l; i++) {
            if (publicValue[i].contains("modulus")) {
                publicmodulus = publicValue[i].replace("modulus", "").replace(":", "").trim();
                break;
            }
        }
        return publicmodulus;
    }

    public static String getMd5Bytes(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder builder = new StringBuilder();
        MessageDigest md5_instance = MessageDigest.getInstance("MD5");
        md5_instance.reset();
        md5_instance.update(bytes);
        byte[] byteArray = md5_instance.digest();
        for (byte b : byteArray) {
            // Pads single-digit hex values with a leading zero so each byte contributes exactly
            // two characters, giving a 32-character digest string.
            if (Integer.toHexString(b & 255).length() == 1) {
                builder.append("0").append(Integer.toHexString(b & 255));
            } else {
                builder.append(Integer.toHexString(b & 255));
            }
        }
        return builder.toString();
    }

    public static String getMd5Str(String string) throws NoSuchAlgorithmException {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        return getMd5Bytes(bytes);
    }

    public static boolean getCertMd5sFromZip(String zipFile, List<String> md5Lists) throws IOException, NoSuchAlgorithmException {
        InputStream inputStream;
        md5Lists.clear();
        ZipFile file = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = file.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String fileName = utils.getName(entry);
            // Matching is case-insensitive on the whole path, so META-INF/CERT.RSA and
            // meta-inf/cert.rsa both count.
            if (fileName.toLowerCase().startsWith("meta-inf") && (fileName.toLowerCase().endsWith(".rsa") || fileName.toLowerCase().endsWith(".dsa") || fileName.toLowerCase().endsWith(".ec"))) {
                inputStream = file.getInputStream(entry);
                String publicModulus = getPublicKeyModulus(inputStream);
                inputStream.close();
                md5Lists.add(getMd5Str(publicModulus));
            }
        }
        file.close();
        // False when no signature entry was found, which the caller treats as an error.
        return md5Lists.size() > 0;
    }

    /**
     * Each byte is masked to 0..255 before shifting; e.g. bytes 01 02 read little-endian give 513,
     * and big-endian give 258.
     */
    public static int bytesToInt(byte[] bytes, int startOffset, int length, boolean bLittleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int partValue = bytes[startOffset + i] & 255;
            if (bLittleEndian) {
                partValue <<= i * 8;
            } else {
                partValue <<= ((length - 1) - i) * 8;
            }
            value += partValue;
        }
        return value;
    }

    /**
     * Copies length bytes starting at start into a new array; a range past the end of srcBytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] subBytes(byte[] srcBytes, int start, int length) {
        byte[] dstBytes = new byte[length];
        for (int i = start; i < start + length; i++) {
            dstBytes[i - start] = srcBytes[i];
        }
        return dstBytes;
    }

    private static boolean parseSignV2Block(byte[] signV2Block, int size, List<String> md5Lists) {
        // skip the block id, then read the length of the signer sequence
        int idx = 4;
        int signerSequenceLen = bytesToInt(signV2Block, idx, 4, true);
        idx += 4;
        while (idx < signerSequenceLen) {
            int signerLen = bytesToInt(signV2Block, idx, 4, true);
            idx += 4;
            // end marks where the next signer starts, so idx jumps past any signer fields that
            // follow the certificates.
            int end = idx + signerLen;
            int signedDataLen = bytesToInt(signV2Block, idx, 4, true);
            idx += 4;
            byte[] signedData = subBytes(signV2Block, idx, signedDataLen);
            // signed data: digests sequence, then certificates sequence
            int digestsLen = bytesToInt(signedData, 0, 4, true);
            // Certificates start after the 4-byte digests length, the digests, and their own
            // 4-byte length prefix; e.g. digestsLen 40 puts that prefix at 44 and the data at 48.
            byte[] certificates = subBytes(signedData, 4 + digestsLen + 4, bytesToInt(signedData, 4 + digestsLen, 4, true));
            try {
                md5Lists.add(getMd5Bytes(certificates));
                idx = end;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static boolean processV2Block(byte[] signV2Block, int size, List<String> md5Lists) {
        int idx = 0;
        // Walks length-prefixed pairs: an 8-byte length, then that many bytes beginning with a
        // 4-byte ID; pairs with other IDs are skipped by advancing past them.
        while (idx < size) {
            int signLen = bytesToInt(signV2Block, idx, 8, true);
            int idx2 = idx + 8;
            int signAlgorithmID = bytesToInt(signV2Block, idx2, 4, true);
            // A v2 pair is passed from its ID onward, which matches the layout parseSignV2Block
            // expects.
            if (signAlgorithmID == APK_SIGNATURE_SCHEME_V2_BLOCK_ID && !parseSignV2Block(subBytes(signV2Block, idx2, signLen), signLen, md5Lists)) {
                System.out.println("ParseSignV2Block failed.");
                return false;
            }
            idx = idx2 + signLen;
        }
        return true;
    }

    public static boolean getV2CertMd5sFromZip(String zipFile, List<String> md5Lists) throws IOException {
        md5Lists.clear();
        File file = new File(zipFile);
        long fileLen = file.length();
        if (fileLen > Integer.MAX_VALUE) {
            System.out.println("Error: file too big");
            return false;
        }
        int fileLen2 = (int) fileLen;
        RandomAccessFile randFile = new RandomAccessFile(file, "r");
        // Only the last 4096 bytes, or the whole file if it is smaller, are searched for the end
        // record.
        int startOff = fileLen2 - 4096;
        int buffLen = 4096;
        if (startOff < 0) {
            startOff = 0;
            buffLen = fileLen2;
        }
        byte[] buffUint8 = new byte[4096];
        randFile.seek(startOff);
        int readSize = randFile.read(buffUint8, 0, buffLen);
        if (readSize != buffLen) {
            System.out.println("Error: read err");
            randFile.close();
            return false;
        }
        // Scans backwards from the last position where four bytes fit, so the match nearest the
        // file end wins; index 0 is never tested.
        int idx = readSize - 4;
        int cdeHeaderOff = -1;
        while (true) {
            if (idx <= 0) {
                break;
            } else if (buffUint8[idx] != 80 || buffUint8[idx + 1] != 75 || buffUint8[idx + 2] != 5 || buffUint8[idx + 3] != 6) {
                idx--;
            } else {
                cdeHeaderOff = idx;
                break;
            }
        }
        if (cdeHeaderOff < 0) {
            System.out.println("Error: not fount central directory end..");
            randFile.close();
            return false;
        }
        // Offset 16 of the end record holds the little-endian start offset of the central
        // directory.
        int cdOffset = bytesToInt(buffUint8, cdeHeaderOff + 16, 4, true);
        // The signing block ends just before the central directory with an 8-byte size and a
        // 16-byte magic, so these 24 bytes are read from cdOffset - 24.
        int beginV2Offset = cdOffset - 24;
        randFile.seek(beginV2Offset);
        randFile.read(buffUint8, 0, 24);
        int signBlockLen = bytesToInt(buffUint8, 0, 8, true);
        if (!Arrays.equals(subBytes(buffUint8, 8, 16), "APK Sig Block 42".getBytes())) {
            System.out.println("Not found v2 sign, skip...");
            randFile.close();
            // A missing signing block is not an error: the method returns true with an empty list.
            return true;
        }
        // The size excludes the block's leading 8-byte size field, so the block starts at cdOffset
        // - size - 8; its content, read from 8 bytes later, runs up to the central directory,
        // including the trailing size and magic.
        int v2Offset = (cdOffset - signBlockLen) - 8;
        byte[] signBlockUint8 = new byte[signBlockLen];
        randFile.seek(v2Offset + 8);
        int readSize2 = randFile.read(signBlockUint8, 0, signBlockLen);
        if (readSize2 != signBlockLen) {
            randFile.close();
            return false;
        }
        boolean retProcessV2Block = processV2Block(signBlockUint8, signBlockLen, md5Lists);
        randFile.close();
        return retProcessV2Block;
    }
}
