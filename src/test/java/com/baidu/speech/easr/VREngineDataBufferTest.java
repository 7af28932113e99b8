/*
 * Pins down VREngineDataBuffer, a fixed-capacity buffer of shorts, by writing counted sequences
 * and checking the sizes and the values read back. The cases cover wrap-around, overflow, full
 * reads, skipping a quiet lead, and restart.
 */
package com.baidu.speech.easr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VREngineDataBufferTest {

    private static short[] count(int from, int n) {
        short[] data = new short[n];
        for (int i = 0; i < n; i++) {
            data[i] = (short) (from + i);
        }
        return data;
    }

    @Test
    public void writeWrapsAndOverflowKeepsTheNewest() {
        VREngineDataBuffer buffer = new VREngineDataBuffer(10);
        assertEquals(6, buffer.writeShort(count(1, 6), 6));
        short[] out = new short[10];
        assertEquals(4, buffer.readShort(out, 4));
        // Reading 4 leaves 5 and 6. The next six values run past the array's end, which sets
        // overflow, yet all of 5 to 12 are read back.
        buffer.writeShort(count(7, 6), 6);
        assertTrue(buffer.overflow);
        assertEquals(8, buffer.readShort(out, 10));
        assertEquals(5, out[0]);
        assertEquals(12, out[7]);

        // Fifteen values written into ten slots keep only the newest ten: 105 to 114.
        buffer.writeShort(count(100, 15), 15);
        assertEquals(10, buffer.getCurSize());
        buffer.readShort(out, 10);
        assertEquals(105, out[0]);
        assertEquals(114, out[9]);
    }

    @Test
    public void readFullShortTakesNothingUntilEnoughIsThere() {
        VREngineDataBuffer buffer = new VREngineDataBuffer(100);
        buffer.writeShort(count(1, 5), 5);
        short[] out = new short[8];
        // With 5 held and 8 requested, readFullShort returns 0 and consumes nothing; after 3 more
        // are written it takes all 8.
        assertEquals(0, buffer.readFullShort(out, 8));
        assertEquals(5, buffer.getCurSize());
        buffer.writeShort(count(6, 3), 3);
        assertEquals(8, buffer.readFullShort(out, 8));
        assertEquals(8, out[7]);
        assertEquals(0, buffer.getCurSize());
    }

    @Test
    public void readBufferSkipsAQuietLead() {
        VREngineDataBuffer buffer = new VREngineDataBuffer(1000);
        short[] data = new short[200];
        for (int i = 80; i < 200; i++) {
            data[i] = 60;
        }
        buffer.writeShort(data, 200);
        short[] out = new short[200];
        // 80 zero samples then 120 samples of 60: only the 120 come back, and input that is all
        // zero returns 0.
        assertEquals(120, buffer.readBuffer(out, 0, 200));
        buffer.writeShort(new short[900], 900);
        assertEquals(0, buffer.readBuffer(out, 0, 200));
    }

    @Test
    public void restartKeepsTheNewestSamplesAtTheStart() {
        VREngineDataBuffer buffer = new VREngineDataBuffer(20000);
        buffer.writeShort(count(1, 10000), 10000);
        buffer.readShort(new short[6000], 6000);
        // After 10000 written and 6000 read, restart leaves the newest 7200 written samples, 2801
        // to 10000, which include 3200 already read, and clears overflow.
        buffer.restart();
        assertEquals(7200, buffer.getCurSize());
        assertFalse(buffer.overflow);
        short[] out = new short[7200];
        assertEquals(7200, buffer.readShort(out, 7200));
        for (int i = 0; i < 7200; i++) {
            assertEquals(2801 + i, out[i]);
        }
    }
}
