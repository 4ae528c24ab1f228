/*
 * The 48-byte header of an IMA ADPCM file: RIFF/WAVE, a 20-byte fmt chunk (format 0x11) and the
 * data chunk's header.
 */
package com.zentevan.lib.imaadpcm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MyAdpcm {
    public static final int HEADER_SIZE = 48;
    private final byte[] header = new byte[HEADER_SIZE];

    public MyAdpcm(InputStream is) throws IOException {
        new DataInputStream(is).readFully(header);
    }

    public byte[] getCHANNEL() {
        return Arrays.copyOfRange(header, 22, 24);
    }

    public byte[] getSAMPLE_RATE() {
        return Arrays.copyOfRange(header, 24, 28);
    }
}
