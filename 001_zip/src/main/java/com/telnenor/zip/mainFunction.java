/*
 * Command-line entry that picks one of four archive jobs by its first argument and exits with 0 on
 * success or -1 on a wrong argument count, an unknown command, a failed step or any thrown
 * exception. --genMiniApk extracts a filtered subset of the old APK into a folder named after it,
 * beside it. It then rezips that folder into the new path, deleting the folder's files as they are
 * written, and checks the result. --genMiniApkWithTsa does the same and adds one fixed extra
 * entry. --mergeApk overlays one archive on another, and --zipFolder zips a folder using a
 * reference archive's STORED names.
 */
package com.telnenor.zip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class mainFunction {
    public static void main(String[] args){
        if(args.length < 1) {
            System.out.println("Error: invalid parameters");
            System.exit(-1);
        }
        String command = args[0];
        int curIndex = 1;
        try {
            // args[0] is the command, so --genMiniApk needs exactly two operands: the old APK path
            // and the new APK path.
            if (command.equals("--genMiniApk")) {
                if(args.length != 3) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }
                String old_apkPath = args[curIndex++];
                String new_apkPath = args[curIndex];
                File old_apkFile = new File(old_apkPath);
                // The absolute form gives a bare file name its folder, the current one.
                String old_apkPath_UnzipPath = old_apkFile.getAbsoluteFile().getParent();
                String old_ApkName = old_apkFile.getName();
                // Strips only the last extension, e.g. "app.v2.apk" gives "app.v2"; a name with no
                // dot makes lastIndexOf return -1, substring throws, and the catch below exits
                // with -1.
                old_ApkName = old_ApkName.substring(0,old_ApkName.lastIndexOf('.'));
                // E.g. old APK "/data/app.apk" is extracted into "/data/app".
                old_apkPath_UnzipPath = old_apkPath_UnzipPath + File.separator + old_ApkName;

                // The extraction fills this with the names of STORED entries, so the rezip keeps
                // exactly those entries uncompressed.
                List<String> notCompressMethodEntries = new ArrayList<String>();
                if(!unzipHelper.doUnZipIt(old_apkPath,old_apkPath_UnzipPath,notCompressMethodEntries)){
                    System.exit(-1);
                }
                if(!zipHelper.doZipIt(old_apkPath_UnzipPath,new_apkPath,notCompressMethodEntries)){
                    System.exit(-1);
                }

                // An expected count of 0 means the new archive may add no name beyond the old
                // one's non-META-INF names.
                if(!selfChecker.miniApksafeCheck(old_apkPath,new_apkPath,0)){
                    System.exit(-1);
                }

            }else if(command.equals("--genMiniApkWithTsa")){
                // Three operands: old APK, new APK, and the file stored under the fixed extra
                // entry name.
                if(args.length != 4) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }
                String old_apkPath = args[curIndex++];
                String new_apkPath = args[curIndex++];
                String tsa_file = args[curIndex];
                File old_apkFile = new File(old_apkPath);
                String old_apkPath_UnzipPath = old_apkFile.getAbsoluteFile().getParent();
                String old_ApkName = old_apkFile.getName();
                old_ApkName = old_ApkName.substring(0,old_ApkName.lastIndexOf('.'));
                old_apkPath_UnzipPath = old_apkPath_UnzipPath + File.separator + old_ApkName;

                List<String> notCompressMethodEntries = new ArrayList<String>();
                if(!unzipHelper.doUnZipIt(old_apkPath,old_apkPath_UnzipPath,notCompressMethodEntries)){
                    System.exit(-1);
                }
                if(!zipHelper.doZipIt(old_apkPath_UnzipPath,new_apkPath,notCompressMethodEntries,tsa_file)){
                    System.exit(-1);
                }

                // Exactly one new name is expected here: the fixed entry that zipHelper adds from
                // the extra file.
                if(!selfChecker.miniApksafeCheck(old_apkPath,new_apkPath,1)){
                    System.exit(-1);
                }

            }else if(command.equals("--mergeApk")){
                if(args.length != 4) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }
                String old_apkPath = args[curIndex++];
                String new_apkPath = args[curIndex++];
                String merge_apkPath = args[curIndex];
                // Base entries that the update also has are left out, and all of the update's
                // entries are appended after the base's.
                if(!mergeApks.mergeZip(old_apkPath,new_apkPath,merge_apkPath)){
                    System.exit(-1);
                }

                // Then every non-META-INF entry of the old APK must appear in the merged file with
                // the same compression method.
                if(!selfChecker.doTestEntry(old_apkPath,merge_apkPath)){
                    System.exit(-1);
                }

            }else if(command.equals("--zipFolder")) {
                if(args.length != 4){
                    System.out.print("Error: invalid parameters");
                    System.exit(-1);
                }
                String old_apkPath = args[curIndex++];
                String folderPath = args[curIndex++];
                String new_apkPath = args[curIndex];

                List<String> notCompressMethodEntries = new ArrayList<String>();
                // No extraction here: the STORED names come straight from the reference archive,
                // and the folder is emptied as it is zipped.
                if(!zipMethods.doGetStoreMethod(old_apkPath,notCompressMethodEntries)){
                    System.exit(-1);
                }

                if(!zipHelper.doZipIt(folderPath,new_apkPath,notCompressMethodEntries)){
                    System.exit(-1);
                }
            }else{
                System.out.println("Error: invalid parameters");
                System.exit(-1);
            }
            // Reached only when the chosen job passed all its steps; every failure path exits
            // earlier with -1.
            System.exit(0);
        }
        catch (Exception e){
            e.printStackTrace();
            System.exit(-1);
        }

    }
}
