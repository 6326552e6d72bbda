/*
 * Builds a merged archive from a base and an update and drops signature files (.rsa, .mf, .sf
 * under META-INF/) from both. mergeZip writes the base's entries that the update lacks, then all
 * of the update's entries, so replaced entries move to the end. The sorted variants walk a name
 * list in the base's order and take each name from the update when it is in the taken set,
 * appending the update's other taken names afterwards. Every copy rebuilds the entry under its
 * normalized name and keeps its compression method.
 */
package com.telnenor.zip;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class mergeApks {
    /**
     * Case-insensitive: "META-INF/CERT.RSA" is dropped, while "META-INF/services/x" and "lib/a.sf"
     * are kept.
     */
    public static boolean isNeedFile(String file){
        String filename = file.toLowerCase();
        if(filename.startsWith("meta-inf/")){
            if(filename.endsWith(".rsa") || filename.endsWith(".mf") || filename.endsWith(".sf")){
                return false;
            }
            return true;
        }else{
            return true;
        }
    }
    /**
     * ignore holds normalized names, and the name is normalized before both the filter and the
     * lookup, so a base entry "a\b" is skipped when the update has "a/b".
     */
    public static void addZipFilesToExistsingZip(String src, ZipOutputStream out, List<String> ignore) throws Exception {

        byte[] buf = new byte[4096];
        try (ZipFile zipFile = new ZipFile(src)) {

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String zn = utils.getName(e);
                if (isNeedFile(zn) && !ignore.contains(zn)) {
                    copyEntry(zipFile, e, zn, out, buf);
                }
            }
        }
    }
    /**
     * Writes entry e of zipFile to out as zn, keeping its method.
     */
    public static void copyEntry(ZipFile zipFile, ZipEntry e, String zn, ZipOutputStream out, byte[] buf) throws Exception {
        ZipEntry en = new ZipEntry(zn);
        en.setMethod(e.getMethod());
        // ZipOutputStream needs size, compressed size and CRC before writing a STORED entry; for
        // DEFLATED entries the stream computes these itself as the bytes are written.
        if (e.getMethod() == ZipEntry.STORED) {
            en.setTime(e.getTime());
            en.setSize(e.getSize());
            en.setCompressedSize(e.getCompressedSize());
            en.setCrc(e.getCrc());
        }
        out.putNextEntry(en);
        int len;
        InputStream in = zipFile.getInputStream(e);
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }
    /**
     * The entries of zipFile by their utils.getName form, in the archive's order.
     */
    public static Map<String, ZipEntry> entriesByName(ZipFile zipFile) {
        Map<String, ZipEntry> map = new LinkedHashMap<String, ZipEntry>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // putIfAbsent keeps the first entry when two raw names normalize alike, e.g. "a//b"
            // and then "a/b".
            map.putIfAbsent(utils.getName(e), e);
        }
        return map;
    }
    /**
     * Writes the base's entries in order, each name in taken from the update (in the base entry's
     * place, or after the base's entries in the update's order when the base lacks it); signature
     * files are dropped as in mergeZip.
     */
    public static void addFilesBySort(String basePath, String updatePath, String outPath, List<String> order, List<String> taken) throws Exception {
        try (ZipFile base = new ZipFile(basePath); ZipFile update = new ZipFile(updatePath);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outPath))) {
            Map<String, ZipEntry> baseEntries = entriesByName(base);
            Map<String, ZipEntry> updateEntries = entriesByName(update);
            // Only taken names can replace a base entry or be appended; every other update entry
            // is ignored.
            updateEntries.keySet().retainAll(new HashSet<String>(taken));
            Set<String> names = new LinkedHashSet<String>(order);
            // The set keeps order's sequence without repeats and appends the missing taken names:
            // order [a, b] with taken [b, c] gives [a, b, c], and b and c come from the update.
            names.addAll(updateEntries.keySet());
            out.setLevel(Deflater.BEST_COMPRESSION);
            byte[] buf = new byte[4096];
            for (String zn : names) {
                if (!isNeedFile(zn)) {
                    continue;
                }
                // An update entry wins even when the base has the same name, and it keeps the
                // update's compression method.
                if (updateEntries.containsKey(zn)) {
                    copyEntry(update, updateEntries.get(zn), zn, out, buf);
                } else {
                    copyEntry(base, baseEntries.get(zn), zn, out, buf);
                }
            }
        }
    }
    /**
     * Appends every normalized name in archive order, META-INF included, with repeats when two raw
     * names normalize alike.
     */
    public static void getFilesUpate(String src,List<String> list) throws Exception{
        ZipFile zipFile = new ZipFile(src);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            list.add(zn);
        }
        zipFile.close();
    }
    /**
     * Arguments in order: base archive, update archive, output path.
     */
    public static void addFilesToExistingZip(String zipFile, String newzipFile,
                                             String newName) throws Exception {
        List<String> updateNames = new ArrayList<String>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newName))) {
            out.setLevel(Deflater.BEST_COMPRESSION);
            // The update's names are collected first so the base pass skips every name the update
            // will supply.
            getFilesUpate(newzipFile,updateNames);
            addZipFilesToExistsingZip(zipFile, out,updateNames);
            // Emptied so the update pass writes all of its non-signature entries.
            updateNames.clear();
            addZipFilesToExistsingZip(newzipFile, out,updateNames);
        }
    }
    /**
     * Returns false after printing the stack trace when reading an input or writing the output
     * throws.
     */
    public static boolean mergeZip(String old_apkPath,String Update_ApkPath,String new_apkPath){
        boolean result = true;
        try {
            addFilesToExistingZip(old_apkPath, Update_ApkPath, new_apkPath);
        }
        catch (Exception e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The merge of mergeZip, written in the base's order (order), then the update's new names.
     */
    public static boolean mergeZipBySort(String old_apkPath, String Update_ApkPath, String new_apkPath, List<String> order){
        List<String> updateNames = new ArrayList<String>();
        // Every update name is taken, so a base name that the update also has is replaced in place
        // instead of moved to the end as in mergeZip; && skips writing when listing fails.
        return zipMethods.collectOrgZipOrder(Update_ApkPath, updateNames)
                && doAddFilesBySort(old_apkPath, Update_ApkPath, new_apkPath, order, updateNames);
    }
    /**
     * The base in its own order, with only the entries named in names taken from lib.
     */
    public static boolean mergeFileToOrigZip(String old_apkPath, String lib_Path, String new_apkPath, ArrayList<String> names){
        List<String> order = new ArrayList<String>();
        // The base's own order is used, so only the listed names come from lib, and listed names
        // the base lacks go at the end.
        return zipMethods.collectOrgZipOrder(old_apkPath, order)
                && doAddFilesBySort(old_apkPath, lib_Path, new_apkPath, order, names);
    }
    /**
     * Turns any exception from addFilesBySort into false after printing its trace.
     */
    static boolean doAddFilesBySort(String basePath, String updatePath, String outPath, List<String> order, List<String> taken){
        boolean result = true;
        try {
            addFilesBySort(basePath, updatePath, outPath, order, taken);
        }
        catch (Exception e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
