/*
 * Rewrites a zip so that its entries appear in ascending name order, handing each entry to
 * mergeApks.copyEntry. The entries are gathered by mergeApks.entriesByName and sorted with a
 * TreeMap.
 */
package com.telnenor.zip;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class resortZip {
    /**
     * Writes every entry of inputZip to outZip in name order, each keeping its data and method.
     */
    public static boolean runResortZipFile(String inputZip, String outZip) {
        // Stays true unless an exception is caught.
        boolean result = true;
        try (ZipFile zipFile = new ZipFile(inputZip);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outZip))) {
            // TreeMap orders names by String.compareTo, e.g. "AndroidManifest.xml" before
            // "META-INF/..." before "classes.dex", since uppercase letters sort first.
            Map<String, ZipEntry> sorted = new TreeMap<String, ZipEntry>(mergeApks.entriesByName(zipFile));
            // Level 9 only affects entries that the stream deflates.
            out.setLevel(Deflater.BEST_COMPRESSION);
            byte[] buf = new byte[4096];
            for (Map.Entry<String, ZipEntry> item : sorted.entrySet()) {
                mergeApks.copyEntry(zipFile, item.getValue(), item.getKey(), out, buf);
            }
        }
        catch (Exception e){
            // Any failure in opening, reading or writing ends the copy and reports false instead
            // of throwing.
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
