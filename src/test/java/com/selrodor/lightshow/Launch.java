package com.selrodor.lightshow;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.selrodor.live.CUEActivity;
import com.selrodor.realityofwrestling.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start here, hosted by Robolectric: the splash with the real CUELiveApp, then the screen
 * it opens. Run by the README's start command; it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        CUEActivity main = Robolectric.buildActivity(CUEActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        Menu menu = ((NavigationView) main.findViewById(R.id.cue_navigation_view)).getMenu();
        System.out.println("Drawer:");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());
        }
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.cue_fragment)
                .getChildFragmentManager().findFragmentById(R.id.cue_fragment_container);
        System.out.println("Screen: " + content.getClass().getSimpleName());
    }
}
