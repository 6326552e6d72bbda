/*
 * Zips a folder tree into an archive, naming each entry by its "/"-joined path relative to the
 * folder. Each file is deleted once written and each folder after its children, so the source
 * folder is used up. Names in the given list are written STORED, with CRC and sizes computed from
 * the file beforehand; all other entries are deflated at best compression. The variants that take
 * an extra file check that it exists, then append it under one fixed entry name after the tree.
 * zipWithOrder writes chosen files first so they lead the archive, then sweeps up the rest of the
 * folder.
 */
package com.telnenor.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class zipHelper {
    /**
     * Returns false after printing the trace if zipping throws; source files already written by
     * then have been deleted.
     */
    public static boolean doZipIt(String targetFilesPath, String newApk,List<String> list){
        int result = 1;
        try {
            zipIt(targetFilesPath,newApk,list);
        }catch (Exception e){
            result = 0;
            e.printStackTrace();
        }
        return result == 1;
    }
    public static boolean doZipIt(String targetFilesPath, String newApk,List<String> list,String tsa_file){
        File f = new File(tsa_file);
        // Fails before touching the folder or the output when the extra file is missing or is a
        // directory.
        if(!f.isFile()){

            System.out.println(tsa_file + "not exists");
            return false;
        }
        int result = 1;
        try {
            zipIt(targetFilesPath,newApk,list,tsa_file);
        }catch (Exception e){
            result = 0;
            e.printStackTrace();
        }
        return result == 1;
    }
    /**
     * The metaData forms zip as the ones above, with STORED for the entries that were STORED.
     */
    public static boolean doZipIt(String targetFilesPath, String newApk, ArrayList<metaData> extracted){
        return doZipIt(targetFilesPath, newApk, storedNames(extracted));
    }
    public static boolean doZipIt(String targetFilesPath, String newApk, ArrayList<metaData> extracted, String tsa_file){
        return doZipIt(targetFilesPath, newApk, storedNames(extracted), tsa_file);
    }
    /**
     * Keeps the extraction order of the STORED names.
     */
    static List<String> storedNames(List<metaData> extracted){
        List<String> list = new ArrayList<String>();
        for (metaData item : extracted){
            if(item.method == ZipEntry.STORED){
                list.add(item.name);
            }
        }
        return list;
    }
    public static void zipIt(String targetFilesPath, String newApk,List<String> list) throws Exception {
        File f = new File(newApk);
        if(f.exists()){
            f.delete();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newApk))) {
            zip(out, new File(targetFilesPath),list);
        }
    }
    public static void zipIt(String targetFilesPath, String newApk,List<String> list,String tsa_file) throws Exception {
        File f = new File(newApk);
        if(f.exists()){
            f.delete();
        }

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newApk))) {
            zip(out, new File(targetFilesPath),list);
            // Written after the tree, so the extra entry is the archive's last entry.
            addNewFile(out,tsa_file);
        }
    }
    public static void addNewFile(ZipOutputStream zout,String filename) throws Exception{
        File f = new File(filename);

        // The entry name is fixed whatever the source file is called.
        ZipEntry entry = new ZipEntry("assets/_t_sec.txa");
        // Deflated at the stream's current level, which zip has already set to best compression.
        zout.putNextEntry(entry);
        FileInputStream in = new FileInputStream(f);
        int len;
        byte[] buf = new byte[4096];
        while ((len = in.read(buf)) > 0) {
            zout.write(buf, 0, len);
        }
        in.close();

    }
    /**
     * The compression level applies to DEFLATED entries only.
     */
    public static void zip(ZipOutputStream out, File f,List<String> list) throws Exception {
        out.setLevel(Deflater.BEST_COMPRESSION);
        zip(out, f, "", list);
    }

    public static void zip(ZipOutputStream out, File f, String base,List<String> list)
            throws Exception {
        byte[] buf = new byte[4096];
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            // The root call passes an empty base, so names start below the folder: root/lib/a.so
            // becomes "lib/a.so".
            base = base.length() == 0 ? "" : base + "/";
            // listFiles gives no fixed order, so the entry order follows whatever the file system
            // returns.
            for (int i = 0; i < fl.length; i++) {
                zip(out, fl[i], base + fl[i].getName(),list);
            }
            // Runs after the children are deleted, so the folder is empty unless a child delete
            // failed.
            f.delete();
        }else{
            ZipEntry entry = new ZipEntry(base);
            // An exact match on the "/"-joined name; a STORED entry needs its CRC and both sizes
            // before putNextEntry, and the compressed size equals the file length.
            if(list.contains(base)){
                entry.setMethod(ZipEntry.STORED);
                entry.setCrc(utils.getFileCrc(f));
                entry.setSize(utils.getFileSize(f));
                entry.setCompressedSize(utils.getFileSize(f));
            }
            out.putNextEntry(entry);
            FileInputStream in = new FileInputStream(f);
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            // Deleting each written file is what keeps a later sweep from writing it twice.
            f.delete();
        }

    }

    /**
     * Writes the folder's files to targetFile: first those named in order, in that order, then the
     * rest; as with zip, each file is deleted once written.
     */
    public static void zipWithOrder(String targetFile, String folder, List<String> storedNames, List<String> order) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetFile))) {
            out.setLevel(Deflater.BEST_COMPRESSION);
            String root = new File(folder).getCanonicalPath() + File.separator;
            // Files named in order are written and deleted first, so the sweep below no longer
            // finds them.
            for (String name : order) {
                File f = new File(folder, name);
                // Like unZipIt, leaves alone a name such as "../x" that resolves outside the folder.
                if (f.isFile() && f.getCanonicalPath().startsWith(root)) {
                    zip(out, f, name, storedNames);
                }
            }
            // Sweeps the remaining files, then deletes the emptied folder itself.
            zip(out, new File(folder), storedNames);
        }
    }
}
