/*
 * Computes a file's CRC-32 and size for STORED entries, and normalizes entry names to single
 * forward slashes.
 */
package com.telnenor.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

public class utils {
    public static long getFileCrc(File file) throws Exception{

        FileInputStream ifs = new FileInputStream(file);
        InputStream inputStream = new BufferedInputStream(ifs);
        CRC32 crc32 = new CRC32();

        // Reads one byte at a time through the buffer; read() returns -1 only at the end of the
        // file, so every byte is counted.
        for(int data = 0; (data = inputStream.read()) != -1;){
            crc32.update(data);
        }

        ifs.close();
        inputStream.close();

        return crc32.getValue();
    }

    public static long getFileSize(File file){
        return file.length();
    }

    public static String getName(String entryName) {
        // Each run of backslashes becomes one "/", then runs of "/" collapse into one: "a\\b//c"
        // gives "a/b/c".
        return entryName.replaceAll("\\\\+", "/").replaceAll("/+", "/");
    }
    public static String getName(ZipEntry zipEntry) {

        return getName(zipEntry.getName());
    }
    public static void main(String[] args){
        String name = "mtp\\\\\\\\\\/oa\\com\\\\\\\\km";
        System.out.println(getName(name));
    }
}
