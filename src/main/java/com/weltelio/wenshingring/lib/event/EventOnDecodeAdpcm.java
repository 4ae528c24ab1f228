/*
 * Pairs an ADPCM file with a WAV file, both fixed at construction and read back through getters.
 */
package com.weltelio.wenshingring.lib.event;

import java.io.File;

public class EventOnDecodeAdpcm {
    File Adpcm;
    public File getAdpcm() {
        return Adpcm;
    }

    public File getWav() {
        return Wav;
    }

    File Wav;
    public EventOnDecodeAdpcm(File Adpcm , File Wav){
        this.Adpcm = Adpcm;
        this.Wav = Wav;
    }
}
