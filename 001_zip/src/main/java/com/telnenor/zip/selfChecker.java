/*
 * Checks produced archives, always ignoring names under META-INF/ case-insensitively. doTestEntry
 * requires every entry of the first archive to exist in the second with the same compression
 * method. Names ending in __acignore.acc only need to exist. miniApksafeCheck replays the name
 * selection of mergeZip without writing anything, counts how many names the second archive would
 * add to the first, and compares that count with the expected value.
 */
package com.telnenor.zip;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class selfChecker {
    /**
     * Static and never cleared, so names recorded by an earlier testEntryMethod call in the same
     * process still count as present.
     */
    static Map<String, Integer> methods = new HashMap<String, Integer>();

    /**
     * Records the second archive's methods, then walks the first and stops at the first name that
     * is missing from the second or has a different method, printing that name.
     */
    public static boolean testEntryMethod(String apk, String jar) throws Exception {
        ZipFile zipFile_Apk = new ZipFile(apk);
        ZipFile zipFile_Jar = new ZipFile(jar);
        boolean success = true;
        Enumeration<? extends ZipEntry> entries = zipFile_Jar.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            Integer m = e.getMethod();
            String zn_L = zn.toLowerCase();
            if (!zn_L.startsWith("meta-inf/")) {
                methods.put(zn, m);
            }
        }
        zipFile_Jar.close();


        entries = zipFile_Apk.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            int m = e.getMethod();
            String zn_L = zn.toLowerCase();
            if (zn_L.startsWith("meta-inf/")) {
                continue;
            }
            if (!methods.containsKey(zn)) {
                System.out.println("Error " + zn);
                success = false;
                break;
            }

            // A name ending in __acignore.acc passes with any method once it exists in the second
            // archive.
            if (methods.get(zn).intValue() != m && !zn.endsWith("__acignore.acc")) {
                System.out.println("Error " + zn);
                success = false;
                break;
            }
        }
        zipFile_Apk.close();
        return success;
    }

    public static boolean doTestEntry(String curApk, String newApk) {
        int ret = 1;
        try {
            ret = testEntryMethod(curApk, newApk) ? 1 : 0;
        } catch (Exception e) {
            ret = 0;
            e.printStackTrace();
        }
        return ret == 1;
    }

    public static void simulateMergeProcess(String apkPath, List<String> list, List<String> ignore) throws Exception {
        ZipFile zipFile = new ZipFile(apkPath);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            if(zn.toLowerCase().startsWith("meta-inf/")){
                continue;
            }
            if (!ignore.contains(zn)) {
                list.add(zn);
            }
        }
        zipFile.close();

    }

    /**
     * Simulates the names of mergeZip: the original's non-META-INF names that are not in the mini
     * archive, then all of the mini archive's non-META-INF names; original {a, b} with mini {b, c}
     * gives [a, b, c], size 3.
     */
    public static int getEntryCnt(String orig_apkPath, String miniApkPath) throws Exception {
        List<String> ignore = new ArrayList<String>();
        List<String> whole_files = new ArrayList<String>();
        mergeApks.getFilesUpate(miniApkPath, ignore);
        simulateMergeProcess(orig_apkPath, whole_files, ignore);
        // Cleared so the mini pass keeps every name, as the merge does.
        ignore.clear();
        simulateMergeProcess(miniApkPath, whole_files, ignore);
        return whole_files.size();
    }
    public static int getEntryCnt(String zipFilePath) throws Exception {
        ZipFile zipFile = new ZipFile(zipFilePath);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        int cnt = 0;
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            if(!zn.toLowerCase().startsWith("meta-inf/")){
                cnt++;
            }
        }
        zipFile.close();
        return cnt;
    }
    public static boolean miniApksafeCheck(String orig_apkPath,String miniApkPath,int expectNewFileCnt){
        int ret = 1;
        try {
            int old_cnt = getEntryCnt(orig_apkPath);
            int new_cnt = getEntryCnt(orig_apkPath,miniApkPath);
            // With original {a, b} and mini {b, c}: 3 - 2 = 1 new name, so the check passes only
            // when the expected count is 1.
            ret = (new_cnt-old_cnt) == expectNewFileCnt ? 1 : 0;
        } catch (Exception e) {
            ret = 0;
            e.printStackTrace();
        }
        return ret == 1;
    }

}
