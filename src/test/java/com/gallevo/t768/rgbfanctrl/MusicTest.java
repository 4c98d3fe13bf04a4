/*
 * Robolectric tests of the music picker, music playback on the control screen, and the light level
 * driven by the playing music or by the microphone. Before each test, phone builds a Music folder
 * with two one-byte songs and a Live sub-folder holding a text file. Shadow media info and artist
 * metadata are registered against each file's URI, grants storage permission and opens the screen.
 * A picker round trip needs this order: tap the music button, pause and stop the screen, build
 * PlayaudioActivity from the intent it started, act in the picker, hand the result back, then
 * restart and resume the screen. Levels are then fed through the shadow Visualizer or the shadow
 * AudioRecord, and the "06" commands the controller receives are checked.
 */
package com.gallevo.t768.rgbfanctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevo.t768.device.T768Controller;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/** Pick music, light that follows the music, and the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ActivityController is kept so tests can pause, stop, restart, resume or destroy the same
     * screen they read from.
     */
    private final T768Controller controller = new T768Controller("1", "T768", 1);
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    private final File live = new File(music, "Live");
    private ActivityController<RGBFanCtrl> control;
    private RGBFanCtrl screen;

    /** The phone's media: a Music folder with two songs by an artist and a sub-folder with a text file. */
    @Before
    public void phone() throws Exception {
        // The file contents do not matter: the shadows give each song its 60000 ms duration, no
        // preparation delay and its artist, keyed by a DataSource built from the same file URI the
        // app uses.
        live.mkdirs();
        Files.write(new File(live, "notes.txt").toPath(), new byte[1]);
        for (String song : new String[]{"a.mp3", "b.mp3"}) {
            File file = new File(music, song);
            Files.write(file.toPath(), new byte[1]);
            DataSource source = DataSource.toDataSource(app, Uri.fromFile(file));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gallevo Band");
        }
        // Granted before the screen opens, so the picker can list the folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        control = TestHost.openControlScreen(controller);
        screen = control.get();
    }

    @After
    public void stop() throws Exception {
        TestHost.close(controller, screen);
    }

    /** Taps the music button and opens the picker it started, as Android does. */
    private PlayaudioActivity openPicker() throws InterruptedException {
        // The screen starts the picker for a result with request code 87, but Robolectric does not
        // launch it. The test pauses and stops the screen as Android would, then builds the picker
        // from that intent and waits until its list has an adapter.
        screen.findViewById(R.id.RGB_ctr_btn_music).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(PlayaudioActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(87, started.requestCode);
        control.pause().stop();
        PlayaudioActivity picker = Robolectric.buildActivity(PlayaudioActivity.class, started.intent).setup().get();
        TestHost.await("the music list", () -> ((ListView) picker.findViewById(R.id.playaudio_list)).getAdapter() != null);
        return picker;
    }

    /**
     * Titles are read from the rendered rows into a sorted set, so the order of the rows does not
     * matter and repeated names count once.
     */
    private static Set<String> titles(ListView list) {
        Set<String> titles = new TreeSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.music_list_adap_text_title)).getText().toString());
        }
        return titles;
    }

    private static int position(ListView list, String title) {
        // Finds the row by the file name at the end of its item map's "songpath". Throws
        // AssertionError when no row matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (new File((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("songpath")).getName().equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    private static void tap(ListView list, String title) {
        int i = position(list, title);
        // Row i is passed with both position i and id i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Hands the picker's result back to the screen, then restarts it: the order the code expects. */
    private void backFrom(PlayaudioActivity picker) {
        // getNextStartedActivity takes the intent recorded when the picker was started, so
        // receiveResult can deliver the picker's result under request code 87.
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        control.restart().resume();
    }

    /** Plays the whole Music folder through the picker's "play all". */
    private void playAll() throws InterruptedException {
        // "Play all" must return the folder path, not a single song.
        PlayaudioActivity picker = openPicker();
        picker.findViewById(R.id.playaudio_btn_allplay).performClick();
        assertEquals(music.getPath(), shadowOf(picker).getResultIntent().getStringExtra("songpath"));
        backFrom(picker);
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.RGB_ctr_text_music_title)).getText().toString();
    }

    private void waveform(byte level) {
        // Every sample of the captured waveform is set to level. Only triggering a capture
        // delivers it to the screen's listener, which needs mVisualizer to exist, so music must be
        // playing.
        ShadowVisualizer visualizer = shadowOf(screen.mVisualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, level);
                return 0;
            }
        });
        visualizer.triggerDataCapture();
    }

    private static void micSamples(short... samples) {
        // Each read fills the whole buffer with the next sample value and reports size samples
        // read. Once the list runs out, Math.min keeps repeating the last value. The one-element
        // array lets the anonymous class advance the index.
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, samples[Math.min(next[0]++, samples.length - 1)]);
                return size;
            }
        });
    }

    /**
     * The top level lists the Live folder and both songs. Tapping a song finishes the picker with
     * result code 87, the same as the request code, and that song's path.
     */
    @Test
    public void pickingASongReturnsItsPath() throws Exception {
        PlayaudioActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.playaudio_list);
        assertEquals(Set.of("Live", "a.mp3", "b.mp3"), titles(list));
        tap(list, "a.mp3");
        assertTrue(picker.isFinishing());
        assertEquals(87, shadowOf(picker).getResultCode());
        assertEquals(new File(music, "a.mp3").getPath(), shadowOf(picker).getResultIntent().getStringExtra("songpath"));
    }

    /**
     * Opening Live replaces the list, so the view is looked up again. "Play all" in a folder
     * without mp3 files and a tap on the text file each show a toast, and neither closes the
     * picker.
     */
    @Test
    public void pickerOpensFoldersAndRefusesWhatItCannotPlay() throws Exception {
        PlayaudioActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.playaudio_list);
        tap(list, "Live");
        list = picker.findViewById(R.id.playaudio_list);
        assertEquals(Set.of("notes.txt"), titles(list));
        picker.findViewById(R.id.playaudio_btn_allplay).performClick();
        assertEquals("此列表無mp3檔案", ShadowToast.getTextOfLatestToast());
        tap(list, "notes.txt");
        assertEquals("The Application does not support this file format", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void pickerRefusesAFileItCannotReadAndPlaysASongWithoutArtist() throws Exception {
        // broken.mp3 makes the metadata retriever throw and is refused. untagged.mp3 has no
        // metadata registered at all and is still returned.
        File broken = new File(music, "broken.mp3");
        File untagged = new File(music, "untagged.mp3");
        Files.write(broken.toPath(), new byte[1]);
        Files.write(untagged.toPath(), new byte[1]);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(broken)),
                new IllegalArgumentException("setDataSource failed"));
        PlayaudioActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.playaudio_list);
        tap(list, "broken.mp3");
        assertEquals("The Application does not support this file format", ShadowToast.getTextOfLatestToast());
        tap(list, "untagged.mp3");
        assertEquals(untagged.getPath(), shadowOf(picker).getResultIntent().getStringExtra("songpath"));
    }

    @Test
    public void aFolderShowsItsPictureWhateverFilesFollowIt() throws Exception {
        Files.write(new File(live, "cover.jpg").toPath(), new byte[1]);
        // Numbered text files are added until cover.jpg is no longer the last entry listFiles
        // returns. That order depends on the file system, so the row must find the picture
        // wherever it stands among the files.
        for (int i = 0; live.listFiles()[live.listFiles().length - 1].getName().endsWith(".jpg"); i++) {
            Files.write(new File(live, i + ".txt").toPath(), new byte[1]);
        }
        PlayaudioActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.playaudio_list);
        View row = list.getAdapter().getView(position(list, "Live"), null, list);
        assertTrue(((ImageView) row.findViewById(R.id.music_list_adap_img)).getBackground() instanceof BitmapDrawable);
    }

    /**
     * The first song can be either one, so only the change is checked. An all-zero waveform gives
     * level 50. Next moves to the other song and before comes back. Stop sends "06 @@" and drops
     * the player.
     */
    @Test
    public void musicPlaysAndItsWaveformDrivesTheLight() throws Exception {
        playAll();
        assertTrue(screen.mpObject.isPlaying());
        String first = title();
        assertTrue(Set.of("a.mp3", "b.mp3").contains(first));
        waveform((byte) 0);
        TestHost.awaitMessage(controller, "06 50");

        screen.findViewById(R.id.RGB_ctr_btn_music_next).performClick();
        assertNotEquals(first, title());
        screen.findViewById(R.id.RGB_ctr_btn_music_before).performClick();
        assertEquals(first, title());
        screen.findViewById(R.id.RGB_ctr_btn_music_stop).performClick();
        TestHost.awaitMessage(controller, "06 @@");
        assertNull(screen.mpObject);
    }

    /**
     * Byte -128 gives "06 0" and 127 gives "06 100", unpadded, while 0 gave 50 above. Before on
     * the first song and next on the last each leave the title as it is, so the list does not
     * wrap.
     */
    @Test
    public void waveformLevelEndsAndSongListEnds() throws Exception {
        playAll();
        waveform((byte) -128);
        TestHost.awaitMessage(controller, "06 0");
        waveform((byte) 127);
        TestHost.awaitMessage(controller, "06 100");

        String first = title();
        screen.findViewById(R.id.RGB_ctr_btn_music_before).performClick();
        assertEquals(first, title());
        screen.findViewById(R.id.RGB_ctr_btn_music_next).performClick();
        String last = title();
        screen.findViewById(R.id.RGB_ctr_btn_music_next).performClick();
        assertEquals(last, title());
        assertNotEquals(first, last);
    }

    @Test
    public void comingBackToTheScreenKeepsOnePlayer() throws Exception {
        control.pause().stop().restart().resume();
        assertNull(screen.mpObject);
        playAll();
        MediaPlayer first = screen.mpObject;
        control.pause().stop().restart().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(screen.mpObject.isPlaying());
    }

    @Test
    public void leavingTheScreenReleasesThePlayerAndStopsTheMic() throws Exception {
        playAll();
        MediaPlayer player = screen.mpObject;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        micSamples((short) 16384);
        screen.findViewById(R.id.RGB_ctr_btn_mic).performClick();
        TestHost.awaitMessage(controller, "06 50");
        // Destroying must release the player at once. The count taken after 400 ms must not grow
        // over the next 700 ms, which shows the microphone loop stopped sending.
        control.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        Thread.sleep(400);
        int sent = controller.received().size();
        Thread.sleep(700);
        assertEquals(sent, controller.received().size());
    }

    /**
     * Turning the microphone on removes the visualizer, and samples of 16384 give 50. A second tap
     * sends "06 @@" and puts the music back in charge: a full-scale waveform then gives 100.
     */
    @Test
    public void micSendsItsLevelAndTappedAgainGoesBackToTheMusic() throws Exception {
        playAll();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        micSamples((short) 16384);
        screen.findViewById(R.id.RGB_ctr_btn_mic).performClick();
        assertNull(screen.mVisualizer);
        TestHost.awaitMessage(controller, "06 50");

        screen.findViewById(R.id.RGB_ctr_btn_mic).performClick();
        TestHost.awaitMessage(controller, "06 @@");
        waveform((byte) 127);
        TestHost.awaitMessage(controller, "06 100");
    }

    /**
     * No music plays here. Levels are scaled from the size of each sample: 3276 gives 09 because
     * 3276 / 32768 × 100 is just under 10 and the fraction is dropped, -32768 gives 100 and 0
     * gives "00". The last tap turns the microphone off before teardown.
     */
    @Test
    public void micLevelIsTwoDigitsFromTheSampleSize() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        micSamples((short) 3276, (short) -32768, (short) 0);
        screen.findViewById(R.id.RGB_ctr_btn_mic).performClick();
        TestHost.awaitMessage(controller, "06 00");
        assertEquals(List.of("06 09", "06 100", "06 00"), controller.received().subList(0, 3));
        screen.findViewById(R.id.RGB_ctr_btn_mic).performClick();
    }

    @Test
    public void micWithoutPermissionAsksAndARefusalIsToldToTheUser() throws Exception {
        // Robolectric only records the request, so the test answers it itself with a denial under
        // the recorded request code.
        screen.findViewById(R.id.RGB_ctr_btn_mic).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("無法開啟", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.received().isEmpty());
    }
}
