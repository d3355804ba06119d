/*
 * Robolectric tests that launch MainActivity as the launcher does and check what the user sees. On
 * start there is the audio category with ten kirtans, inactive player buttons and a banner that is
 * loading. The nav icon opens the drawer, and choosing video kirtans hides the list and player
 * while audio shows them again. Each test gets its own activity from the field initialiser, which
 * builds it and runs it through setup.
 */
package com.prideria.namdevmaharajpathade;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Started as a phone's launcher starts the app: by the launch intent that the manifest declares. */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
            .getPackageManager().getLaunchIntentForPackage("com.prideria.namdevmaharajpathade")).setup().get();

    private String title() {
        return ((TextView) activity.findViewById(R.id.Activity_title)).getText().toString();
    }

    @Test
    public void launchShowsTheFragment() {
        // Proves that the manifest's launch intent resolves to this activity.
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals(" ऑडिओ कीर्तन ", title());
        ListView list = activity.findViewById(R.id.listAbhang);
        assertEquals(10, list.getAdapter().getCount());
        // The p, Pause and n buttons stay disabled until a kirtan is tapped.
        assertFalse(activity.findViewById(R.id.p).isEnabled());
        assertFalse(activity.findViewById(R.id.Pause).isEnabled());
        assertFalse(activity.findViewById(R.id.n).isEnabled());
        // A non-null status shows MobileAds was initialised during launch.
        assertNotNull(MobileAds.getInitializationStatus());
        assertTrue(((AdView) activity.findViewById(R.id.ad_view)).isLoading());
    }

    @Test
    public void theNavIconOpensTheDrawer() {
        activity.findViewById(R.id.navIcon).performClick();
        View decor = activity.getWindow().getDecorView();
        // The drawer slides open only as the clock moves and frames are drawn. Forty 20 ms steps
        // give it 800 ms of time and drawing to settle open.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(new Canvas());
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.navigationView));
    }

    @Test
    public void videoKirtansHideTheListAndThePlayerAndAudioKirtansShowThem() {
        activity.navigationView.getMenu().performIdentifierAction(R.id.video_kirtan, 0);
        // Runs the fragment transaction that the selection committed, so the new fragment's views
        // are in place before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(" व्हिडिओ कीर्तन ", title());
        assertEquals(View.GONE, activity.findViewById(R.id.listAbhang).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MusicView).getVisibility());

        // Going back to audio checks that the views return instead of staying hidden from the
        // video fragment.
        activity.navigationView.getMenu().performIdentifierAction(R.id.audio_kirtan, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(" ऑडिओ कीर्तन ", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listAbhang).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MusicView).getVisibility());
    }
}
