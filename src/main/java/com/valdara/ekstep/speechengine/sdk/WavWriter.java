/*
 * Writes a 16-bit mono PCM WAV file. The constructor writes a 44-byte header with zero sizes.
 * writeSamples stages samples little-endian in a 16 KB buffer and flushes it to the channel when
 * full. finish writes what remains, patches the two size fields and closes the file, so it must be
 * called last.
 */
package com.valdara.ekstep.speechengine.sdk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

final class WavWriter {

    private RandomAccessFile file;
    private FileChannel channel;
    private int dataSize;
    private ByteBuffer buffer;

    public WavWriter(String wavFileName, int sampleRate) throws FileNotFoundException, IOException {
        file = new RandomAccessFile(wavFileName, "rw");
        channel = file.getChannel();
        buffer = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
        buffer.clear();
        buffer.putInt(0x46464952); // "RIFF"
        buffer.putInt(0); // RIFF chunk size (filled in on finish)
        buffer.putInt(0x45564157); // "WAVE"
        buffer.putInt(0x20746d66); // "fmt "
        buffer.putInt(0x10); // Subchunk1Size
        buffer.putShort((short) 0x01); // PCM
        buffer.putShort((short) 1); // mono
        buffer.putInt(sampleRate); // sample rate
        // Two bytes per mono 16-bit sample, so 8000 Hz gives 16000 bytes per second.
        buffer.putInt(sampleRate << 1); // byte rate
        buffer.putShort((short) 2); // block align
        buffer.putShort((short) 16); // bps
        buffer.putInt(0x61746164); // "data"
        buffer.putInt(0); // data size
        buffer.flip();
        channel.write(buffer);
        buffer.clear();
        dataSize = 0;
    }

    public void writeSamples(short[] data, int readLen) throws IOException {
        int offset = 0;
        while (0 < readLen) {
            // A full buffer is flushed before more samples go in; a partly filled one waits for
            // finish.
            if (!buffer.hasRemaining()) {
                buffer.flip();
                channel.write(buffer);
                buffer.clear();
            }
            int writableLen;
            // Copies as many samples as fit; for example, 512 samples into 16384 free bytes go in
            // one pass.
            while (0 < (writableLen = Math.min(buffer.remaining() / 2, readLen))) {
                for (int i = 0; i < writableLen; i++) {
                    buffer.putShort(data[offset++]);
                }
                readLen -= writableLen;
                dataSize += writableLen * 2;
            }
        }
    }

    public void finish() throws IOException {
        buffer.flip();
        file.write(buffer.array(), 0, buffer.remaining());
        file.seek(4); // Write size to RIFF header
        // The RIFF size counts 36 header bytes plus the data, so 1024 samples give 2084;
        // reverseBytes turns writeInt's big-endian output into little-endian.
        file.writeInt(Integer.reverseBytes(36 + dataSize));
        file.seek(40); // Write size to Subchunk2Size field
        file.writeInt(Integer.reverseBytes(dataSize));
        file.close();
        channel = null;
        file = null;
    }
}
