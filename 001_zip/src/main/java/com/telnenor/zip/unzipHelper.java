/*
 * Extracts selected files from an archive into a folder and reports how each one was stored. Only
 * non-directory entries whose normalized name starts with a fixed prefix, or with a caller's extra
 * prefix, are written; all others are skipped. Each written STORED entry's name goes to the given
 * list, and the metaData variant also records every written name with its method so zipHelper can
 * rezip with the same methods. An entry that would land outside the extraction folder stops the
 * whole run with an exception.
 */
package com.telnenor.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class unzipHelper {

    /**
     * Case-sensitive prefixes: "classes" matches "classes.dex" and "classes2.dex", and also any
     * other name that begins with those letters.
     */
    static List<String> filterList = new ArrayList<String>();
    static {
        filterList.add("AndroidManifest.xml");
        filterList.add("classes");
        filterList.add("lib/");
        filterList.add("assets/bin/Data/Managed/");
        filterList.add("resources.arsc");
    }
    public static boolean unzipFilter(String filename){
        boolean m_result = false;
        for (String item : filterList){
            if(filename.startsWith(item)){
                m_result = true;
                break;
            }
        }
        return  m_result;
    }
    /**
     * Also lets through the names that start with a non-empty item of extraPrefixes.
     */
    public static boolean unzipFilter(String filename, String[] extraPrefixes){
        for (String item : extraPrefixes){
            // Empty items are skipped because every name starts with "", and a single empty item
            // would otherwise let every file through.
            if(!item.isEmpty() && filename.startsWith(item)){
                return true;
            }
        }
        return unzipFilter(filename);
    }
    public static void unZipIt(String apkFile, String exstractPath,List<String> list) throws Exception {
        // No extra prefixes, and the per-entry metaData goes to a list that is then discarded.
        unZipIt(apkFile, exstractPath, list, new String[0], new ArrayList<metaData>());
    }
    /**
     * As above, with the extra prefixes of unzipFilter, and a metaData appended to extracted for
     * each extracted entry.
     */
    public static void unZipIt(String apkFile, String exstractPath, List<String> list, String[] extraPrefixes, List<metaData> extracted) throws Exception {

        File exstractFolder = new File(exstractPath);
        if(!exstractFolder.exists()){
            exstractFolder.mkdirs();
        }

        // The trailing separator keeps the prefix check exact: without it, root "/out/app" would
        // also accept "/out/app2/x".
        String extractRoot = exstractFolder.getCanonicalPath();
        if(!extractRoot.endsWith(File.separator)){
            extractRoot = extractRoot + File.separator;
        }

        byte[] buf = new byte[4096];
        ZipFile zipFile = new ZipFile(apkFile);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            // getName has already turned backslashes into "/", so a name such as "..\x" is checked
            // as "../x".
            File curFile = new File(exstractPath + File.separator + zn);

            // Directory entries are never created themselves; folders come only from mkdirs for a
            // file's parent, so an empty directory is not reproduced.
            if (!e.isDirectory()){
                if(!unzipFilter(zn, extraPrefixes)){
                    continue;
                }

                // E.g. "../evil" under root "/out/app/" resolves to "/out/evil", so the archive is
                // closed and the whole extraction aborts.
                if(!curFile.getCanonicalPath().startsWith(extractRoot)){
                    zipFile.close();
                    throw new Exception("Entry is outside of the extraction folder: " + zn);
                }

                // These normalized names match the "/"-joined relative paths that zipHelper builds
                // from the folder, so the rezip can store the same entries uncompressed.
                if(e.getMethod() == ZipEntry.STORED){
                    list.add(zn);
                }
                extracted.add(new metaData(zn, e.getMethod()));
                File folder = new File(curFile.getParent());
                folder.mkdirs();
                int len;
                try (FileOutputStream out = new FileOutputStream(curFile);
                     InputStream in = zipFile.getInputStream(e)) {
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception ex) {
                    // The archive has to be closed by hand here because it is outside the
                    // try-with-resources, which has already closed both streams by the time this
                    // catch runs.
                    zipFile.close();
                    throw ex;
                }
            }
        }
        zipFile.close();
    }
    public static boolean doUnZipIt(String old_apkPath,String exstractPath,List<String> list){
        boolean result = true;
        try {
            unZipIt(old_apkPath,exstractPath,list);
        }
        catch (Exception e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    /**
     * The STORED list is dropped here; callers read each entry's method from extracted instead.
     */
    public static boolean doUnZipIt(String old_apkPath, String exstractPath, ArrayList<metaData> extracted, String[] extraPrefixes){
        boolean result = true;
        try {
            unZipIt(old_apkPath, exstractPath, new ArrayList<String>(), extraPrefixes, extracted);
        }
        catch (Exception e){
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public static void main(String[] args) throws Exception {

    }
}
