/*
 * Helpers that write small zips with chosen methods, read them back, and run the program's main
 * class the way a user would, in a separate process. zip and folder make inputs, run executes a
 * command, and methods and read inspect what the command wrote.
 */
package com.telnenor.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Writes and reads the small zips of the tests, and runs a mainFunction as a user does. */
public class ZipTestSupport {
    /**
     * ZipEntry's codes for the two methods: 0 for stored, 8 for deflated.
     */
    public static final int S = ZipEntry.STORED;
    public static final int D = ZipEntry.DEFLATED;

    /**
     * The exit code, together with the child's standard output and standard error merged into one
     * text.
     */
    public record Result(int exit, String out) {}

    /** Runs com.telnenor.zip.mainFunction of the test classpath in a child JVM. */
    public static Result run(String... args) throws Exception {
        // Five fixed slots come before the command's own arguments.
        String[] cmd = new String[5 + args.length];
        // Uses the same Java runtime as the test itself.
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        // Lets code on the classpath reach the JDK-internal sun.security.pkcs package, which the
        // module system does not export by default.
        cmd[1] = "--add-exports=java.base/sun.security.pkcs=ALL-UNNAMED";
        cmd[2] = "-cp";
        // The test classpath holds both the main classes and the test resources.
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "com.telnenor.zip.mainFunction";
        System.arraycopy(args, 0, cmd, 5, args.length);
        // Merging standard error into standard output means a single stream carries all the
        // output, so no second pipe can fill up and stall the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading to the end before waitFor lets the child finish writing; waiting first could
        // block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }

    /** entries: name, method, text; repeated. */
    public static File zip(File file, Object... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Reads the arguments as triples, so their count must be a multiple of three.
            for (int i = 0; i < entries.length; i += 3) {
                byte[] data = ((String) entries[i + 2]).getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry((String) entries[i]);
                e.setMethod((Integer) entries[i + 1]);
                // ZipOutputStream needs the size and CRC of a stored entry before putNextEntry and
                // throws ZipException without them; deflated entries get theirs computed.
                if (e.getMethod() == S) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setCrc(crc.getValue());
                    e.setSize(data.length);
                }
                out.putNextEntry(e);
                out.write(data);
            }
        }
        return file;
    }

    /** An apk with every kind of entry that the commands tell apart. */
    public static File apk(File dir) throws Exception {
        // Ten entries mixing both methods, so a command that keeps each method can be told apart
        // from one that resets them.
        return zip(new File(dir, "app.apk"),
                "AndroidManifest.xml", D, "manifest",
                "classes.dex", S, "dex1",
                "classes2.dex", D, "dex2",
                "lib/arm64-v8a/libx.so", S, "so",
                "assets/bin/Data/Managed/a.dll", D, "dll",
                "resources.arsc", S, "arsc",
                "res/raw/a.txt", S, "raw",
                "assets/other.txt", D, "other",
                "META-INF/MANIFEST.MF", D, "mf",
                "META-INF/CERT.RSA", D, "rsa");
    }

    /** What a mini apk of apk() holds. */
    public static final Map<String, Integer> CODE_PARTS = Map.of(
            "AndroidManifest.xml", D, "classes.dex", S, "classes2.dex", D, "lib/arm64-v8a/libx.so", S,
            "assets/bin/Data/Managed/a.dll", D, "resources.arsc", S);

    /** Entry names with their methods, in the archive's order. */
    public static Map<String, Integer> methods(File zip) throws Exception {
        // LinkedHashMap keeps the order in which ZipFile lists the entries, which the order checks
        // rely on.
        Map<String, Integer> map = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> map.put(e.getName(), e.getMethod()));
        }
        return map;
    }

    public static String read(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            // A missing name gives a null entry, and getInputStream then throws
            // NullPointerException.
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes the named files under dir. */
    public static File folder(File dir, String... names) throws Exception {
        for (String name : names) {
            File f = new File(dir, name);
            // Creates folders such as res/raw first; each file's text is its own name, e.g.
            // "classes.dex".
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), name);
        }
        return dir;
    }
}
