/*
 * These tests run part two's commands in a child JVM against the fixture apk and check the
 * archives they write, now including entry order, which part one did not test. Extra arguments
 * cover the tsa file, its extra name prefixes, and the names to take from a second zip. Refused
 * inputs must end with a non-zero exit code, and some also with a given message.
 */
package com.telnenor.zip;

import static com.telnenor.zip.ZipTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part two's zip commands, run through part two's mainFunction. */
class PartTwoCommandsTest {
    /**
     * A fresh folder for each test, so outputs such as mini.apk never clash.
     */
    @TempDir
    File dir;

    /** apk()'s names in its order, less the signature files that the merges drop. */
    static final List<String> UNSIGNED_ORDER = List.of("AndroidManifest.xml", "classes.dex", "classes2.dex",
            "lib/arm64-v8a/libx.so", "assets/bin/Data/Managed/a.dll", "resources.arsc", "res/raw/a.txt",
            "assets/other.txt");

    String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Each call rewrites the same tsa.bin with the text "tsa".
     */
    File tsa() throws Exception {
        File tsa = new File(dir, "tsa.bin");
        Files.writeString(tsa.toPath(), "tsa");
        return tsa;
    }

    @Test
    void genMiniApkKeepsOnlyTheCodePartsWithTheirMethods() throws Exception {
        Result r = run("--genMiniApk", apk(dir).getPath(), path("mini.apk"));
        assertEquals(0, r.exit(), r.out());
        // The same six names and methods as part one's mini apk.
        assertEquals(CODE_PARTS, methods(new File(dir, "mini.apk")));
    }

    @Test
    void genMiniApkWithTsaAddsTheTsaFileOnceOnly() throws Exception {
        Result r = run("--genMiniApkWithTsa", apk(dir).getPath(), path("mini.apk"), tsa().getPath());
        assertEquals(0, r.exit(), r.out());
        Map<String, Integer> expected = new HashMap<>(CODE_PARTS);
        expected.put("assets/_t_sec.txa", D);
        // The tsa file is added as a deflated entry and nothing else is added.
        assertEquals(expected, methods(new File(dir, "mini.apk")));
        assertEquals("tsa", read(new File(dir, "mini.apk"), "assets/_t_sec.txa"));

        // An input that already holds assets/_t_sec.txa, so adding it again must be refused.
        File withTxa = zip(new File(dir, "txa.apk"), "classes.dex", S, "dex", "assets/_t_sec.txa", D, "old");
        r = run("--genMiniApkWithTsa", withTxa.getPath(), path("mini2.apk"), tsa().getPath());
        assertNotEquals(0, r.exit());
        // The refusal must also print this exact message.
        assertTrue(r.out().contains("self check error,origin apk may be have txa!"), r.out());
    }

    @Test
    void genMiniApkWithTsaTakesTheExtraPrefixes() throws Exception {
        // The fifth argument lists name prefixes split by "|||": "assets/other.txt" matches itself
        // and "res/raw/" matches res/raw/a.txt.
        Result r = run("--genMiniApkWithTsa", apk(dir).getPath(), path("mini.apk"), tsa().getPath(),
                "assets/other.txt|||res/raw/");
        assertEquals(0, r.exit(), r.out());
        Map<String, Integer> expected = new HashMap<>(CODE_PARTS);
        expected.put("assets/_t_sec.txa", D);
        expected.put("assets/other.txt", D);
        expected.put("res/raw/a.txt", S);
        assertEquals(expected, methods(new File(dir, "mini.apk")));
    }

    @Test
    void mergeApkKeepsTheOriginalOrderWithTheUpdatesData() throws Exception {
        // The update lists its entries in a different order and carries a signature file of its
        // own.
        File update = zip(new File(dir, "update.zip"), "lib/x86/liby.so", D, "y", "classes.dex", S, "new dex",
                "META-INF/NEW.SF", D, "sf");
        Result r = run("--mergeApk", apk(dir).getPath(), update.getPath(), path("merged.apk"));
        assertEquals(0, r.exit(), r.out());
        File merged = new File(dir, "merged.apk");
        List<String> expected = new ArrayList<>(UNSIGNED_ORDER);
        expected.add("lib/x86/liby.so");
        // The apk's order is kept, the new liby.so goes at the end, and META-INF/NEW.SF is left
        // out like the apk's own signature files.
        assertEquals(expected, new ArrayList<>(methods(merged).keySet()));
        assertEquals("new dex", read(merged, "classes.dex"));
        // The replaced classes.dex is still stored.
        assertEquals(S, methods(merged).get("classes.dex"));
    }

    @Test
    void zipFolderFollowsTheOriginalsOrderAndMethods() throws Exception {
        // The folder's files are written in reverse, plus one name the apk lacks, so an output
        // that follows the apk's order proves the command sorts.
        List<String> shuffled = new ArrayList<>(UNSIGNED_ORDER);
        java.util.Collections.reverse(shuffled);
        shuffled.add("extra.txt");
        folder(new File(dir, "f"), shuffled.toArray(new String[0]));
        // Part two takes the output path before the folder, the reverse of part one.
        Result r = run("--zipFolder", apk(dir).getPath(), path("out.apk"), path("f"));
        assertEquals(0, r.exit(), r.out());
        Map<String, Integer> out = methods(new File(dir, "out.apk"));
        List<String> expected = new ArrayList<>(UNSIGNED_ORDER);
        expected.add("extra.txt");
        // The apk's eight names come first in its order, then extra.txt.
        assertEquals(expected, new ArrayList<>(out.keySet()));
        Map<String, Integer> original = methods(apk(dir));
        for (String name : UNSIGNED_ORDER) {
            assertEquals(original.get(name), out.get(name), name);
        }
        // A file with no match in the apk is deflated.
        assertEquals(D, out.get("extra.txt"));

        // Folder g lacks AndroidManifest.xml, the first name in the apk's order, and zipping it
        // must fail.
        folder(new File(dir, "g"), UNSIGNED_ORDER.subList(1, UNSIGNED_ORDER.size()).toArray(new String[0]));
        assertNotEquals(0, run("--zipFolder", apk(dir).getPath(), path("out2.apk"), path("g")).exit());
    }

    @Test
    void zipPackerSortsTheEntriesByName() throws Exception {
        File in = apk(dir);
        Result r = run("--zipPacker", in.getPath(), path("sorted.zip"));
        assertEquals(0, r.exit(), r.out());
        File sorted = new File(dir, "sorted.zip");
        Map<String, Integer> original = methods(in);
        List<String> names = new ArrayList<>(original.keySet());
        // Collections.sort uses the same String order as TreeMap, so the lists must agree.
        java.util.Collections.sort(names);
        assertEquals(names, new ArrayList<>(methods(sorted).keySet()));
        // Same names with the same methods, so sorting changed no method.
        assertEquals(original, methods(sorted));
        for (String name : names) {
            // Each entry's contents must match byte for byte after being decoded as text.
            assertEquals(read(in, name), read(sorted, name));
        }
    }

    @Test
    void mergeFileTakesOnlyTheNamedFilesOfLib() throws Exception {
        // assets/z.txt is in lib but not named, so it must not be merged.
        File lib = zip(new File(dir, "lib.zip"), "lib/x86/liby.so", D, "y", "classes.dex", S, "new dex",
                "lib/arm64-v8a/libx.so", S, "new so", "assets/z.txt", D, "z");
        // The fourth argument names the files to take from lib, split by "*".
        Result r = run("--mergeFile", apk(dir).getPath(), lib.getPath(), path("out.apk"),
                "lib/arm64-v8a/libx.so*classes.dex*lib/x86/liby.so");
        assertEquals(0, r.exit(), r.out());
        File out = new File(dir, "out.apk");
        List<String> expected = new ArrayList<>(UNSIGNED_ORDER);
        expected.add("lib/x86/liby.so");
        assertEquals(expected, new ArrayList<>(methods(out).keySet()));
        assertEquals("new dex", read(out, "classes.dex"));
        assertEquals("new so", read(out, "lib/arm64-v8a/libx.so"));
        // An entry not named keeps the apk's data.
        assertEquals("manifest", read(out, "AndroidManifest.xml"));

        // Without the list of names the command must fail.
        assertNotEquals(0, run("--mergeFile", apk(dir).getPath(), lib.getPath(), path("out2.apk")).exit());
    }
}
