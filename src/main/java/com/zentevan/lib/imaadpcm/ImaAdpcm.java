/*
 * IMA ADPCM decoder for one continuous stream: two samples a byte, low nibble first, predictor
 * and step index starting at 0.
 */
package com.zentevan.lib.imaadpcm;

import java.io.IOException;
import java.io.InputStream;

public class ImaAdpcm {
    static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    /** Decodes up to length bytes of the stream into 16-bit little-endian PCM. */
    public static byte[] convertAdpcmToWav(InputStream is, int length) throws IOException {
        byte[] in = new byte[Math.max(length, 0)];
        int got = 0, n;
        while (got < in.length && (n = is.read(in, got, in.length - got)) > 0) {
            got += n;
        }
        byte[] out = new byte[got * 4];
        int predictor = 0, index = 0, o = 0;
        for (int i = 0; i < got * 2; i++) {
            int nibble = (i % 2 == 0) ? in[i / 2] & 0x0f : (in[i / 2] >> 4) & 0x0f;
            int step = STEP_TABLE[index];
            int diff = step >> 3;
            if ((nibble & 4) != 0) diff += step;
            if ((nibble & 2) != 0) diff += step >> 1;
            if ((nibble & 1) != 0) diff += step >> 2;
            predictor += (nibble & 8) != 0 ? -diff : diff;
            predictor = Math.max(-32768, Math.min(32767, predictor));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[nibble]));
            out[o++] = (byte) predictor;
            out[o++] = (byte) (predictor >> 8);
        }
        return out;
    }
}
