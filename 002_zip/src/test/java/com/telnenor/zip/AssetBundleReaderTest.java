package com.telnenor.zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

class AssetBundleReaderTest {
    /** A UnityFS header whose fields end at byte 49, then the blocks info of 10 bytes. */
    static byte[] unityFs(int formatVersion) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("UnityFS\0".getBytes());
        out.writeInt(formatVersion);
        out.write("5.x.x\0".getBytes());
        out.write("2019.4.1f1\0".getBytes());
        out.writeLong(1000);
        out.writeInt(10);
        out.writeInt(20);
        out.writeInt(0);
        out.write(new byte[64]);
        return bytes.toByteArray();
    }

    static int headerLen(byte[] data) throws Exception {
        return new AssetBundleReader(new ByteArrayInputStream(data)).getHeaderLen();
    }

    @Test
    void headerLenCoversTheHeaderAlignmentAndBlocksInfo() throws Exception {
        assertEquals(49 + 10, headerLen(unityFs(6)));
        // From version 7 the blocks info starts on a 16-byte boundary: 49 is padded to 64.
        assertEquals(64 + 10, headerLen(unityFs(7)));
        assertEquals(0, headerLen("UnityWeb\0 not a UnityFS stream".getBytes()));
    }
}
