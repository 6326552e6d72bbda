/*
 * These tests run part one's four commands in a child JVM through ZipTestSupport.run against a
 * ten-entry fixture apk, then open the archives the commands wrote to check entry names, methods
 * and contents. Every test builds its inputs in its own temporary folder, so no test sees
 * another's output. A command's success is judged by exit code zero, and a refused input by any
 * non-zero code.
 */
package com.telnenor.zip;

import static com.telnenor.zip.ZipTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part one's four commands, run through part one's mainFunction. */
class PartOneCommandsTest {
    /**
     * JUnit makes a new empty folder for each test, so apk(dir) writes a fresh app.apk every time.
     */
    @TempDir
    File dir;

    String path(String name) {
        return new File(dir, name).getPath();
    }

    @Test
    void genMiniApkKeepsOnlyTheCodePartsWithTheirMethods() throws Exception {
        // Arguments are the input apk and then the output path.
        Result r = run("--genMiniApk", apk(dir).getPath(), path("mini.apk"));
        assertEquals(0, r.exit(), r.out());
        // Map equality ignores order but needs the same names and methods, so any leaked res,
        // assets/other.txt or META-INF entry fails here.
        assertEquals(CODE_PARTS, methods(new File(dir, "mini.apk")));
        assertEquals("dex1", read(new File(dir, "mini.apk"), "classes.dex"));
    }

    @Test
    void genMiniApkWithTsaAddsTheTsaFileAndNeedsItToExist() throws Exception {
        File tsa = new File(dir, "tsa.bin");
        Files.writeString(tsa.toPath(), "tsa");
        // The fourth argument is the file whose bytes become the added entry.
        Result r = run("--genMiniApkWithTsa", apk(dir).getPath(), path("mini.apk"), tsa.getPath());
        assertEquals(0, r.exit(), r.out());
        Map<String, Integer> mini = methods(new File(dir, "mini.apk"));
        // CODE_PARTS has six names, so the mini apk must hold seven.
        assertEquals(CODE_PARTS.size() + 1, mini.size());
        assertEquals("tsa", read(new File(dir, "mini.apk"), "assets/_t_sec.txa"));

        // The same call with a path that does not exist must fail.
        r = run("--genMiniApkWithTsa", apk(dir).getPath(), path("mini2.apk"), path("missing.bin"));
        assertNotEquals(0, r.exit());
    }

    @Test
    void mergeApkLetsTheUpdateWinAndDropsSignatures() throws Exception {
        // The update replaces classes.dex and adds a name the apk lacks.
        File update = zip(new File(dir, "update.zip"), "classes.dex", S, "new dex", "lib/x86/liby.so", D, "y");
        Result r = run("--mergeApk", apk(dir).getPath(), update.getPath(), path("merged.apk"));
        assertEquals(0, r.exit(), r.out());
        File merged = new File(dir, "merged.apk");
        Map<String, Integer> m = methods(merged);
        assertEquals("new dex", read(merged, "classes.dex"));
        assertEquals(S, m.get("classes.dex"));
        assertEquals(D, m.get("lib/x86/liby.so"));
        assertEquals(S, m.get("res/raw/a.txt"));
        assertFalse(m.containsKey("META-INF/MANIFEST.MF"));
        assertFalse(m.containsKey("META-INF/CERT.RSA"));
        // The apk's ten entries less its two META-INF files leave eight, and the new
        // lib/x86/liby.so makes nine.
        assertEquals(9, m.size());
    }

    @Test
    void zipFolderStoresWhatTheArchiveStored() throws Exception {
        folder(new File(dir, "f"), "classes.dex", "res/raw/a.txt", "assets/other.txt");
        // Part one takes the folder before the output path.
        Result r = run("--zipFolder", apk(dir).getPath(), path("f"), path("out.zip"));
        assertEquals(0, r.exit(), r.out());
        // Each folder file takes the method of the apk entry with its name, so assets/other.txt is
        // deflated while the other two are stored.
        assertEquals(Map.of("classes.dex", S, "res/raw/a.txt", S, "assets/other.txt", D),
                methods(new File(dir, "out.zip")));
    }

    @Test
    void genMiniApkRefusesAnEntryOutsideTheExtractionFolder() throws Exception {
        // The two ".." segments climb out of lib and then out of the extraction folder.
        File evil = zip(new File(dir, "evil.apk"), "lib/../../escaped.so", S, "x");
        assertNotEquals(0, run("--genMiniApk", evil.getPath(), path("mini.apk")).exit());
        // The escaped file must not appear in the temporary folder either.
        assertFalse(new File(dir, "escaped.so").exists());
    }

    @Test
    void wrongArgumentCountExitsNonZero() throws Exception {
        // Only one of the two paths is passed.
        assertNotEquals(0, run("--genMiniApk", apk(dir).getPath()).exit());
    }
}
