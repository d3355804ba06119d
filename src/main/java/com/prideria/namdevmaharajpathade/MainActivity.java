/*
 * Builds the drawer screen and turns each drawer choice into a new MusicPlayerFragment. The chosen
 * item sets the static category title, the new fragment replaces whatever the container holds, and
 * then the drawer closes. Only on a first launch is the audio item selected by hand.
 */
package com.prideria.namdevmaharajpathade;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * The launcher activity: hosts MusicPlayerFragment beside a drawer that picks its category.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // After recreation the fragment manager restores the existing fragment, so selecting again
        // would replace it and lose its state.
        if (savedInstanceState == null) {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.audio_kirtan));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The fragment compares the video title with ==, so it must be this very literal.
        MusicPlayerFragment.categoryTitle = item.getItemId() == R.id.video_kirtan ? " व्हिडिओ कीर्तन " : " ऑडिओ कीर्तन ";
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MusicPlayerFragment())
                .commit();
        drawerLayout.closeDrawer(navigationView);
        // Returning true lets the drawer mark the item as selected.
        return true;
    }
}
