/*
 * 16-bit PCM WAV header writing, and reading a WAV's header for its play time in whole seconds.
 * The sizes come from the header, since the app appends text after the data.
 */
package com.zentevan.lib.imaadpcm;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MyWave {
    private int byteRate;
    private int dataLength;

    public MyWave(InputStream is) {
        byte[] head = new byte[44];
        try (InputStream in = is) {
            new DataInputStream(in).readFully(head);
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            byteRate = b.getInt(28);
            dataLength = b.getInt(40);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Play time in seconds, rounded up; 0 when the header could not be read. */
    public int getPlayTime() {
        if (byteRate <= 0) {
            return 0;
        }
        return (int) ((dataLength + (long) byteRate - 1) / byteRate);
    }

    public static byte[] get_write_header(int dataLength, int sampleRate, int channels, int byteRate) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(sampleRate).putInt(byteRate).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLength);
        return b.array();
    }
}
