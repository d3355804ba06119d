/*
 * Robolectric tests of the kirtan player as a user drives it through MainActivity. They cover list
 * taps, the Pause, p and n buttons, the end of playback, the seek bar, audio focus, a stream that
 * fails, the network error dialog and leaving the screen. Before each test every song URL is
 * registered with ShadowMediaPlayer as a two-minute stream, so real players prepare and play. The
 * fragment's static player is read by reflection. The clock is stepped by hand because the
 * progress loop keeps the main looper busy while a kirtan plays. A shadow of the banner's base
 * view records pause, resume and destroy in order.
 */
package com.prideria.namdevmaharajpathade;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = MusicPlayerFragmentTest.ShadowBannerAd.class)
public class MusicPlayerFragmentTest {
    /**
     * Two minutes in milliseconds: each registered stream lasts this long, so the total time reads
     * 02:00, and moving the clock by this much finishes a kirtan.
     */
    private static final int LENGTH = 120000;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MusicPlayerFragment fragment;

    /** Records what reaches the banner ad, which shows nothing here. */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class ShadowBannerAd extends ShadowViewGroup {
        /**
         * Static, so it collects calls from every banner, old fragment's and new, in one ordered
         * list; tests clear it before the part they check.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void pause() {
            calls.add("pause");
        }

        @Implementation
        protected void resume() {
            calls.add("resume");
        }

        @Implementation
        protected void destroy() {
            calls.add("destroy");
        }
    }

    @Before
    public void launch() {
        // A throwaway fragment supplies the URLs. Each gets media info with this length and no
        // preparation delay before the activity starts, since ShadowMediaPlayer does not accept an
        // unregistered source.
        for (String url : new MusicPlayerFragment().songUrls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (MusicPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static MediaPlayer player() {
        // Read afresh on each call, so callers can tell when a new player has replaced the old
        // one.
        return ReflectionHelpers.getStaticField(MusicPlayerFragment.class, "mediaPlayer");
    }

    /**
     * Moves the clock 10 ms a step, for at most 10 s, and runs one task that is due. Idling would
     * not end: the progress loop reposts itself at once while a kirtan plays.
     */
    private static void stepUntil(String what, BooleanSupplier done) {
        // Fails after 1000 steps, that is 10 s of clock, with the message naming what never
        // happened.
        for (int steps = 0; !done.getAsBoolean(); steps++) {
            assertTrue(what, steps < 1000);
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            if (!shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
    }

    private static MediaPlayer stepUntilANewPlayerPlays() {
        MediaPlayer old = player();
        // Identity tells a freshly created player from the old one, which may already be playing.
        stepUntil("a new kirtan plays", () -> player() != old && player().isPlaying());
        return player();
    }

    /**
     * Clicks through the list itself with no row view, passing the position as both position and
     * id.
     */
    private void tap(int position) {
        ((ListView) activity.findViewById(R.id.listAbhang)).performItemClick(null, position, position);
    }

    private MediaPlayer play(int position) {
        tap(position);
        return stepUntilANewPlayerPlays();
    }

    private void assertPlays(int index, MediaPlayer player) {
        // Source, playing state and shown name must all agree on the same index.
        assertEquals(DataSource.toDataSource(fragment.songUrls[index]), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(fragment.songNames[index], text(R.id.textview));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Compares the resource the background was made from, so the play and stop icons can be
        // told apart.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void stepUntilSnackbar(String message) {
        // The snackbar text view exists only while a snackbar shows, so the null check comes
        // first.
        stepUntil(message, () -> activity.findViewById(R.id.snackbar_text) != null && text(R.id.snackbar_text).equals(message));
    }

    private AudioManager audioManager() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void tappingAKirtanPlaysIt() {
        tap(2);
        assertEquals(fragment.songNames[2], text(R.id.textview));
        assertTrue(activity.findViewById(R.id.p).isEnabled());
        assertTrue(activity.findViewById(R.id.Pause).isEnabled());
        assertTrue(activity.findViewById(R.id.n).isEnabled());
        // The loading dialog shows at the tap, before the player is ready, and must be gone once
        // it plays.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        assertPlays(2, stepUntilANewPlayerPlays());
        // 120000 ms is 120 s, which is 2 min 0 s, shown as 02:00.
        assertEquals("02:00", text(R.id.total_time));
        assertEquals(R.drawable.stop, background(R.id.Pause));
        assertFalse(progress.isShowing());

        // Two taps within the second: the last kirtan loads once, and no dialog stays.
        tap(4);
        Dialog first = ShadowDialog.getLatestDialog();
        tap(5);
        MediaPlayer player = stepUntilANewPlayerPlays();
        assertPlays(5, player);
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Waits 1.5 s past the load so that a delayed load left over from the first tap would have
        // had time to replace the player.
        long later = SystemClock.uptimeMillis() + 1500;
        stepUntil("a second and a half", () -> SystemClock.uptimeMillis() >= later);
        assertSame(player, player());
    }

    @Test
    public void thePauseButtonPausesAndResumes() {
        MediaPlayer player = play(0);
        click(R.id.Pause);
        assertFalse(player.isPlaying());
        assertEquals("Pausing sound", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play, background(R.id.Pause));
        // With playback paused, idle() returns, which it would not do while the progress loop
        // reposts itself.
        shadowOf(getMainLooper()).idle();

        click(R.id.Pause);
        assertTrue(player.isPlaying());
        assertEquals("Playing sound", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.stop, background(R.id.Pause));
        // Resuming must restart the progress updates, not only the sound.
        stepUntil("the progress restarts", () -> ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void nextAndPreviousPlayTheNeighboursButStopAtTheEnds() {
        MediaPlayer first = play(0);
        click(R.id.p);
        // At the first kirtan, p shows a snackbar and leaves the same player playing.
        stepUntilSnackbar("This is First Song");
        assertSame(first, player());
        assertPlays(0, first);

        click(R.id.n);
        assertPlays(1, stepUntilANewPlayerPlays());
        // Moving on releases the old player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        click(R.id.p);
        assertPlays(0, stepUntilANewPlayerPlays());

        MediaPlayer last = play(9);
        click(R.id.n);
        stepUntilSnackbar("This is Last Song");
        assertSame(last, player());
        assertPlays(9, last);
    }

    @Test
    public void aFinishedKirtanIsFollowedByTheNextAndTheLastByTheFirst() {
        play(8);
        // A full length of clock lets ShadowMediaPlayer finish the kirtan. The completion must
        // start index 9, and after that, as the list ends, index 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LENGTH));
        assertPlays(9, stepUntilANewPlayerPlays());
        ShadowSystemClock.advanceBy(Duration.ofMillis(LENGTH));
        assertPlays(0, stepUntilANewPlayerPlays());
    }

    @Test
    public void theSeekBarShowsProgressAndBufferingAndIgnoresTouches() {
        MediaPlayer player = play(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        stepUntil("the elapsed time shows", () -> text(R.id.remaining_time).equals("00:30"));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // 30 s of 120 s is a quarter, shown as 25 on a bar scaled to 100.
        assertEquals(25, seekBar.getProgress());

        // The player's buffering listener is taken from its private field and called as if the
        // stream reported 40 % buffered; the bar shows this as secondary progress.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, 40);
        assertEquals(40, seekBar.getSecondaryProgress());

        long now = SystemClock.uptimeMillis();
        // A tap at the right end would move an ordinary seek bar near its maximum, so progress
        // staying at 25 shows the touch was ignored.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, 1, 0));
        assertEquals(25, seekBar.getProgress());
    }

    @Test
    public void losingAudioFocusPausesAndGainingItStartsAgain() {
        MediaPlayer player = play(0);
        // The fragment's focus listener is taken from the last request ShadowAudioManager
        // recorded.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager()).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // Not against the user's pause; a kirtan picked after it plays on.
        click(R.id.Pause);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
        player = play(1);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aStreamThatCannotBeOpenedAsksToCheckTheConnection() {
        // As on a phone: a new player has a duration, and prepare() without a source throws.
        DataSource none = DataSource.toDataSource("none");
        // Every new player starts with this zero-length source set, so it has a duration before
        // the real source arrives.
        ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes calls in the wrong state act as a device's player would, instead of
            // the shadow's default.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            shadow.doSetDataSource(none);
        });
        // Only kirtan 3's source throws, so the toast can come only from the fragment's failure
        // path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fragment.songUrls[3]), new IOException("unreachable"));
        tap(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        stepUntil("a toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Please Check Your Internet Connection!", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
        assertFalse(progress.isShowing());
    }

    @Test
    public void theNetworkErrorDialogShowsItsTitleInTheAccentColourAndOkOpensMainActivity() {
        // Called directly: no failing stream is needed to show the dialog.
        fragment.showNetworkError();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The custom title view carries the accent colour as a plain ColorDrawable background.
        ColorDrawable title = (ColorDrawable) shadowOf(dialog).getCustomTitleView().getBackground();
        assertEquals(activity.getResources().getColor(R.color.colorAccent), title.getColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // OK starts MainActivity again, which shows up as the activity's next started intent.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheScreenReachesTheAdGivesUpAudioFocusAndStopsPlayback() {
        ShadowBannerAd.calls.clear();
        // Pausing and resuming the activity must reach the banner through the fragment, in that
        // order.
        controller.pause().resume();
        assertEquals(List.of("pause", "resume"), ShadowBannerAd.calls);

        MediaPlayer player = play(0);
        ShadowBannerAd.calls.clear();
        // Choosing a drawer item replaces this fragment, just as leaving the screen would remove
        // it.
        activity.navigationView.getMenu().performIdentifierAction(R.id.audio_kirtan, 0);
        stepUntil("the fragment goes", () -> !fragment.isAdded());
        assertFalse(player.isPlaying());
        // The fragment is itself the focus listener, and it is the one given up.
        assertSame(fragment, shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
        // The old fragment's banner pauses and goes; the new one's resumes.
        assertEquals(List.of("pause", "destroy", "resume"), ShadowBannerAd.calls);
    }
}
