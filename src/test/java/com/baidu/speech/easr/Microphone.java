/*
 * Feeds a fixed PCM buffer to Robolectric's AudioRecord through one shared source. play installs
 * the source, while tone and speechThenSilence build the samples. Each read copies the next bytes
 * at a single position counter and then sleeps to pace the stream.
 */
package com.baidu.speech.easr;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone: Robolectric's AudioRecord source plays the given 16-bit PCM at four times real
 * time, then silence.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private final int sampleRate;
    private int position;

    private Microphone(byte[] pcm, int sampleRate) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
    }

    public static void play(byte[] pcm, int sampleRate) {
        ShadowAudioRecord.setSource(new Microphone(pcm, sampleRate));
    }

    /** Little-endian PCM: ms of a 440 Hz tone of the given amplitude (0 for silence). */
    public static byte[] tone(int ms, int amplitude, int sampleRate) {
        // Each sample takes two bytes: 1500 ms at 16000 Hz is 24000 samples, or 48000 bytes.
        // Integer division drops any fraction of a sample.
        byte[] out = new byte[sampleRate * ms / 1000 * 2];
        for (int i = 0; i < out.length / 2; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / sampleRate));
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    public static byte[] speechThenSilence(int speechMs, int silenceMs, int sampleRate) {
        byte[] speech = tone(speechMs, 8000, sampleRate);
        // Only the silence's length is used, because the new array's tail is already zero.
        byte[] out = new byte[speech.length + tone(silenceMs, 0, sampleRate).length];
        System.arraycopy(speech, 0, out, 0, speech.length);
        return out;
    }

    /**
     * Synchronized because two recorders can read the one source at once, as in SpeechTest, in
     * which case they split the stream between them through the shared position.
     */
    @Override
    public synchronized int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++) {
            // Past the end it keeps returning zero bytes and the full size, never -1, so the
            // recorder sees endless silence rather than the end of the stream.
            audioData[offset + i] = position < pcm.length ? pcm[position] : 0;
            position++;
        }
        try {
            // The sleep is a quarter of the chunk's real duration: 640 bytes at 16000 Hz is 20 ms,
            // so the read sleeps 5 ms, and it always sleeps at least 1 ms.
            Thread.sleep(Math.max(1, size * 1000L / (sampleRate * 2) / 4));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
