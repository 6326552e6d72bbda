/*
 * Reads facts from an existing archive without extracting it: the normalized names of its STORED
 * file entries, used to rezip a folder with the same methods, and all of its entry names in
 * archive order. The "do" and "collect" wrappers return false after printing the trace instead of
 * throwing.
 */
package com.telnenor.zip;

import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class zipMethods {
    public static void collectStoreMethod(ZipFile zipFile,List<String> list) throws Exception{
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String zn = utils.getName(e);
            if(!e.isDirectory()){
                // Directory entries are skipped even when STORED, since only files are rezipped.
                if(e.getMethod() == ZipEntry.STORED){
                    list.add(zn);
                }
            }
        }
    }
    public static void getStoreMethod(String srcFile,List<String> list) throws Exception{
        ZipFile zipFile = new ZipFile(srcFile);
        collectStoreMethod(zipFile,list);
        zipFile.close();
    }
    public static boolean doGetStoreMethod(String srcFile,List<String> result){
        boolean mResult = true;
        try {
            getStoreMethod(srcFile,result);
        }
        catch (Exception e){
            mResult = false;
            e.printStackTrace();
        }
        return mResult;
    }
    /**
     * Appends the archive's entry names in the archive's own order.
     */
    public static boolean collectOrgZipOrder(String zipPath, List<String> list){
        boolean mResult = true;
        try {
            mergeApks.getFilesUpate(zipPath, list);
        }
        catch (Exception e){
            mResult = false;
            e.printStackTrace();
        }
        return mResult;
    }
}
