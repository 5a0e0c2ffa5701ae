/*
 * Streams 44.1 kHz mono 16-bit microphone audio either straight to the speaker for live monitoring
 * or through a raw PCM file on external storage. syncPlayRecording starts one worker that reads
 * microphone buffers and writes each one at once into an AudioTrack. stopPlaying clears the
 * volatile isPlaying flag that this worker polls, then waits up to a second for it to exit.
 * startRecording/stopRecording and startPlaying follow the same flag-and-thread pattern against
 * the file. Every path reads and writes through the one shared audioData array.
 */
package com.qj.camera;

import static android.content.ContentValues.TAG;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioPlay {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum record buffer in bytes for these settings. It serves as the AudioRecord size, the
     * AudioTrack size and the size of each chunk that is read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    /**
     * Headerless PCM, so it plays back correctly only with the same rate, channel count and
     * encoding.
     */
    private static final String OUTPUT_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recorded_audio.pcm";

    private AudioTrack audioTrack;
    private AudioRecord audioRecord;
    private boolean isRecording = false;
    /**
     * Polled by worker threads while another thread sets it, so each write is seen by the loop's
     * next check.
     */
    private volatile boolean isPlaying = false;
    private Thread recordingThread;
    private Thread playingThread;

    /**
     * One scratch buffer for every worker; each loop fills it, then writes out exactly the count
     * just read.
     */
    private byte[] audioData = new byte[BUFFER_SIZE];

    /**
     * The recorder is started before the thread, so the worker's first read already finds an
     * active recorder.
     */
    private void startRecording() {
        // 创建一个 AudioRecord 实例
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
        audioRecord.startRecording();
        isRecording = true;

        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream outputStream = new FileOutputStream(OUTPUT_FILE_PATH);
                    while (isRecording) {
                        int read = audioRecord.read(audioData, 0, BUFFER_SIZE);
                        outputStream.write(audioData, 0, read);
                    }
                    // Reached only after isRecording is cleared and the read in progress returns.
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        recordingThread.start();
    }

    /**
     * Joining before stop and release keeps the worker from reading a recorder that has already
     * been released.
     */
    private void stopRecording() {
        if (audioRecord != null) {
            isRecording = false;
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void startPlaying() {
        // 创建一个 AudioTrack 实例
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
        audioTrack.play();
        isPlaying = true;

        playingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInputStream inputStream = new FileInputStream(OUTPUT_FILE_PATH);
                    while (isPlaying) {
                        int read = inputStream.read(audioData);
                        // End of file ends playback even while isPlaying is still true.
                        if (read == -1) {
                            break; // 播放完成
                        }
                        audioTrack.write(audioData, 0, read);
                    }
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        playingThread.start();
    }

    /**
     * Only clears the flag and waits; the syncPlayRecording worker releases its own track and
     * recorder after its loop ends.
     */
    public void stopPlaying() {
        Log.d(TAG, "stopPlaying: ");
        if (audioTrack != null && isPlaying) {
            isPlaying = false;
            try {
                // Waits up to one second, after which this returns even if the thread is still
                // running.
                playingThread.join(TimeUnit.SECONDS.toMillis(1));
            } catch (InterruptedException e) {
                Log.d(TAG, "stopPlaying: err");
            }
        }
    }
    public boolean isPlaying() {
        return isPlaying;
    }
    /**
     * The track is created and started on the caller's thread, while the recorder lives only
     * inside the worker. Output lags input by about one buffer: at 44100 Hz with 2 bytes per
     * sample, a 3528-byte buffer holds 1764 samples, about 40 ms.
     */
    public void syncPlayRecording() {
        Log.d(TAG, "syncPlayRecording: ");
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
        audioTrack.play();
        isPlaying = true;
        // 创建并启动同步录音和播放线程
        playingThread = new Thread(new Runnable() {
            // This worker's own track; a later call replaces the field, not this.
            private final AudioTrack track = audioTrack;

            public void run() {
                // 初始化录音器
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
                // 开始录音
                audioRecord.startRecording();
                // 同步录音和播放的循环
                while (isPlaying) {
                    // Blocks until the recorder delivers data, so this loop is paced by the
                    // microphone rather than spinning.
                    int read = audioRecord.read(audioData, 0, BUFFER_SIZE);
                    // 立即将录音数据写入播放器
                    track.write(audioData, 0, read);
                }
                // Cleanup runs on the worker after the loop, so audioTrack may become null some
                // time after stopPlaying returns; a newer worker's track is left to that worker.
                track.stop();
                track.release();
                audioRecord.stop();
                audioRecord.release();
                if (audioTrack == track)
                    audioTrack = null;
            }
        });
        playingThread.start();
    }

}
