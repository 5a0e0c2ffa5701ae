/*
 * Checks how the camera screen switches the audio input property and how AudioPlay loops recorded
 * sound into a track. The launch tests read the property through Device and the hdmidata
 * preferences. The loopback tests drive Robolectric's record and track shadows with a fake
 * microphone source and a listener on written data, and read AudioPlay's private fields by
 * reflection.
 */
package com.qj.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioInputTest {

    /**
     * Each test starts from cleared properties with the input set to mic, so the value the screen
     * saves is known.
     */
    @Before
    public void setUp() {
        Device.clearProperties();
        Device.setprop(Device.INPUT, "mic");
    }

    @After
    public void tearDown() {
        // Loopback workers would otherwise keep running into the next test.
        Device.stopLoopbacks();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("hdmidata", 0);
    }

    @Test
    public void launchSavesTheInputOnceAndSwitchesToHdmi() {
        MainActivity first = Device.launchWithHdmiCamera().get();
        // The saved value ends in a newline, unlike Device.getprop, which trims its result.
        assertEquals("mic\n", prefs(first).getString("Audiodef", null));
        assertTrue(prefs(first).getBoolean("Audioset", false));
        assertEquals("hdmi_in", Device.getprop(Device.INPUT));

        // A second launch, with the input already hdmi_in, must leave the first saved value in
        // place.
        MainActivity second = Device.launch().get();
        assertEquals("mic\n", prefs(second).getString("Audiodef", null));
    }

    @Test
    public void leavingRestoresTheInputAndComingBackSwitchesItAgain() {
        ActivityController<MainActivity> controller = Device.launchWithHdmiCamera();
        // Stopping writes the saved input back and clears Audioset; restarting sets both again.
        controller.pause().stop();
        assertEquals("mic", Device.getprop(Device.INPUT));
        assertFalse(prefs(controller.get()).getBoolean("Audioset", true));

        controller.restart().resume();
        assertEquals("hdmi_in", Device.getprop(Device.INPUT));
        assertTrue(prefs(controller.get()).getBoolean("Audioset", false));
        controller.pause().stop();
        assertEquals("mic", Device.getprop(Device.INPUT));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void loopbackPlaysTheMicrophoneUntilStopped() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // a microphone blocks until the buffer's time (16-bit mono at 44100 Hz) is recorded
                sleep(size * 1000L / (2 * 44100) + 1);
                // For a 4096-byte read, the sleep above is 4096000 / 88200 = 46 ms plus 1, so 47
                // ms. Each byte then holds its index, so a chunk played from offset 0 can be
                // checked byte for byte.
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (byte) i;
                }
                return size;
            }
        });
        // The listener runs on the loopback worker while the test thread polls, so the list must
        // allow concurrent use.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            AudioPlay audioPlay = new AudioPlay();
            audioPlay.syncPlayRecording();
            // Polls up to 500 times at 10 ms, which is 5 seconds, for the first chunk; get(0)
            // below fails the test if none came.
            for (int i = 0; i < 500 && played.isEmpty(); i++) {
                sleep(10);
            }
            byte[] chunk = played.get(0);
            byte[] expected = new byte[chunk.length];
            for (int i = 0; i < expected.length; i++) {
                expected[i] = (byte) i;
            }
            assertTrue(chunk.length > 0);
            assertArrayEquals(expected, chunk);

            audioPlay.stopPlaying();
            assertFalse(audioPlay.isPlaying());
            // These hold right after stopPlaying returns, so stopPlaying must wait for the worker
            // and drop the track.
            assertFalse(ReflectionHelpers.<Thread>getField(audioPlay, "playingThread").isAlive());
            assertNull(ReflectionHelpers.getField(audioPlay, "audioTrack"));
        } finally {
            // The listener list is static, so the listener is removed even when an assertion
            // fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void aStalledWorkerReleasesOnlyItsOwnTrackWhenLoopbackRestarts() throws InterruptedException {
        // reading tells the test that the worker is inside a read, and stall holds it there.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch stall = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // the input gives nothing until the test lets it go
                reading.countDown();
                try {
                    stall.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        AudioPlay audioPlay = new AudioPlay();
        audioPlay.syncPlayRecording();
        Thread firstWorker = ReflectionHelpers.getField(audioPlay, "playingThread");
        AudioTrack firstTrack = ReflectionHelpers.getField(audioPlay, "audioTrack");
        // Stopping only after the worker is blocked makes the restart below create a second track
        // while the first worker still holds its own.
        reading.await();
        audioPlay.stopPlaying();
        audioPlay.syncPlayRecording();
        AudioTrack secondTrack = ReflectionHelpers.getField(audioPlay, "audioTrack");

        // Once freed, the first worker finishes its read with the second track already in the
        // field.
        stall.countDown();
        audioPlay.stopPlaying();
        firstWorker.join(5000);
        assertFalse(firstWorker.isAlive());
        // Both tracks end released, and the field is null after the last stop.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstTrack.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, secondTrack.getState());
        assertNull(ReflectionHelpers.getField(audioPlay, "audioTrack"));
    }
}
