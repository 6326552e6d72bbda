/*
 * Command-line dispatcher: the first argument selects one operation and the remaining arguments
 * are positional paths or options. Each operation chains helper calls and exits with -1 as soon as
 * one returns false. The generation modes unzip the source APK into a folder beside it, named
 * after the file without its extension, then rezip it into the destination and run a self check.
 * The merge and folder modes first read the base zip's entry order, and for folder zipping its
 * store-method list, then build the output, and the key mode prints certificate MD5s. Any
 * exception is printed and also exits -1, so exit 0 is reached only after a completed operation.
 */
package com.telnenor.zip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class mainFunction {

    /**
     * 主入口,参数规则:
     * java -jar xxx.jar --xxxx
     */
    public static void main(String[] args) {
        // System.exit does not return, so later code can rely on args[0] existing.
        if(args.length < 1) {
            System.out.println("Error: invalid parameters");
            System.exit(-1);
        }

        String cmdArg = args[0];
        try {
            if (cmdArg.equals("--genMiniApk")) { // generate mini apk
                if(args.length != 3) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }
                String srcApkPath = args[1];
                String dstApkPath = args[2];

                File fp = new File(srcApkPath);
                String dir = fp.getAbsoluteFile().getParent();
                String name = fp.getName();
                // lastIndexOf gives -1 for a name without a dot, and substring then throws; the
                // outer catch turns that into exit -1.
                String baseName = name.substring(0, name.lastIndexOf('.'));

                String unzipPath = dir + File.separator + baseName;
                // Empty extra-prefix list here, whereas the TSA mode takes its prefixes from
                // args[4].
                String[] extraPrefixes = new String[0];
                // The same list is passed to doUnZipIt and then to doZipIt, so doZipIt sees
                // whatever the unzip step left in it.
                ArrayList<metaData> extracted = new ArrayList<>();
                if (false == unzipHelper.doUnZipIt(srcApkPath, unzipPath, extracted, extraPrefixes)) {
                    System.exit(-1);
                }
                if (false == zipHelper.doZipIt(unzipPath, dstApkPath, extracted)) {
                    System.exit(-1);
                }
                // The last argument selects the check variant: 0 here, 1 in the TSA mode.
                if (false == selfChecker.miniApksafeCheck(srcApkPath, dstApkPath, 0)) {
                    System.exit(-1);
                }
            } else if (cmdArg.equals("--genMiniApkWithTsa")) { // generate mini apk with tsa
                int argLength = args.length;

                if(argLength != 5 && argLength != 4) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }

                String srcApkPath = args[1];
                String dstApkPath = args[2];
                // args[3] is the TSA file handed to doZipIt; args[4] is optional.
                String tsaFile = args[3];
                String extra_arg = "";

                if(argLength == 5) {
                    extra_arg = args[4];
                }

                File fp = new File(srcApkPath);
                String dir = fp.getAbsoluteFile().getParent();
                String name = fp.getName();
                String baseName = name.substring(0, name.lastIndexOf('.'));

                String unzipPath = dir + File.separator + baseName;
                ArrayList<metaData> extracted = new ArrayList<>();
                // Prefixes in args[4] are separated by a literal "|||"; e.g. "lib/|||assets/"
                // gives two prefixes, while an absent fifth argument yields one empty string.
                String[] extraPrefixes = extra_arg.split("\\|\\|\\|");

                if (false == unzipHelper.doUnZipIt(srcApkPath, unzipPath, extracted, extraPrefixes)) {
                    System.exit(-1);
                }
                if (false == zipHelper.doZipIt(unzipPath, dstApkPath, extracted, tsaFile)) {
                    System.out.println("doZipIt error");
                    System.exit(-1);
                }
                if (false == selfChecker.miniApksafeCheck(srcApkPath, dstApkPath, 1)) {
                    System.out.println("self check error,origin apk may be have txa!");
                    System.exit(-1);
                }
            } else if  (cmdArg.equals("--mergeApk")) { // merge apk
                if(args.length != 4) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }

                String baseZipPath = args[1];
                String libStoreZipPath = args[2];
                String outPath = args[3];
                // The list passed to collectOrgZipOrder is then handed to mergeZipBySort, so the
                // order step must succeed first.
                ArrayList<String> fileOrderList = new ArrayList<>();

                if(false == zipMethods.collectOrgZipOrder(baseZipPath, fileOrderList)) {
                    System.exit(-1);
                }
                if (false == mergeApks.mergeZipBySort(baseZipPath, libStoreZipPath, outPath, fileOrderList)) {
                    System.exit(-1);
                }
                // The output is checked against the base zip, not the library zip.
                if (false == selfChecker.doTestEntry(baseZipPath, outPath)) {
                    System.exit(-1);
                }
            } else if (cmdArg.equals("--zipFolder")) { // zip source folder
                if(args.length != 4) {
                    System.out.print("Error: invalid parameters");
                    System.exit(-1);
                }

                String baseZipPath = args[1];
                String targetFile = args[2];
                String sourceFolder = args[3];
                // Both the store-method list and the entry order come from the base zip and drive
                // zipWithOrder.
                ArrayList<String> arr_dont_zip_it = new ArrayList<>();
                ArrayList<String> fileOrderList = new ArrayList<>();

                if(false == zipMethods.doGetStoreMethod(baseZipPath, arr_dont_zip_it)) {
                    System.exit(-1);
                }
                if(false == zipMethods.collectOrgZipOrder(baseZipPath, fileOrderList)) {
                    System.exit(-1);
                }
                boolean ret = true;
                // zipWithOrder's outcome is judged only by exceptions: any exception is printed
                // and mapped to the same -1 exit.
                try {
                    zipHelper.zipWithOrder(targetFile,sourceFolder, arr_dont_zip_it, fileOrderList);
                } catch (Exception e) {
                    ret = false;
                    e.printStackTrace();
                }
                if(false == ret) {
                    System.exit(-1);
                }
                if(false == selfChecker.doTestEntry(baseZipPath, targetFile)) {
                    System.exit(-1);
                }
            } else if (cmdArg.equals("--zipPacker")) {
                if(args.length != 3) {
                    System.out.print("Error: invalid parameters");
                    System.exit(-1);
                }

                String inputZipFile = args[1];
                String outZipFile = args[2];

                if(resortZip.runResortZipFile(inputZipFile, outZipFile) == false) {
                    System.exit(-1);
                }
            } else if (cmdArg.equals("--getPublicKeyMd5")) { // get certificate md5
                if(args.length != 2) {
                    System.out.print("Error: invalid parameters");
                    System.exit(-1);
                }

                String zipFile = args[1];
                List<String> md5List = new ArrayList<>();

                String md5Str;
                if(CertTools.getCertMd5sFromZip(zipFile, md5List) == false) {
                    System.out.println("Error: Can not get cert md5 from zipFile:" + zipFile);
                    System.exit(-1);
                }
                // getCertMd5sFromZip returned true, so the list holds at least one entry; only the
                // first is printed.
                md5Str = md5List.get(0);
                System.out.println("MD5:" + md5Str.trim());

                List<String> v2Md5List = new ArrayList<>();
                // A zip without a v2 signing block still returns true, with an empty list.
                if(CertTools.getV2CertMd5sFromZip(zipFile,v2Md5List) == false) {
                    System.out.println("Error: Can not Get cert md5 from zipFile: " + zipFile);
                    System.exit(-1);
                }
               // The V2Cert line appears only when exactly one v2 signer was hashed; none or
               // several print nothing.
               if(v2Md5List.size() == 1) {
                   md5Str = v2Md5List.get(0);
                   System.out.println("V2Cert:" + md5Str.trim());
               }
            } else if (cmdArg.equals("--mergeFile")) { // merge file to orig zip
                if(args.length != 5) {
                    System.out.println("Error: invalid parameters");
                    System.exit(-1);
                }

                String baseZipPath = args[1];
                String libZipPath = args[2];
                String outPath = args[3];
                String arr_unzip_list_str = args[4];
                // Entry names are separated by "*", escaped because split takes a regex; e.g.
                // "a.so*b.so" gives two names.
                String[] arr_unzip_list = arr_unzip_list_str.split("\\*");
                ArrayList<String> unzipList = new ArrayList<>(Arrays.asList(arr_unzip_list));

                if (false == mergeApks.mergeFileToOrigZip(baseZipPath,libZipPath,outPath,unzipList)) {
                    System.exit(-1);
                }
            }else {
                System.out.println("Error: invalid parameters");
                System.exit(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

        // Reached only when no step failed, since every failure path exits earlier with -1.
        System.exit(0);
    }
}
