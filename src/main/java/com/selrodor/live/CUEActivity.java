/*
 * Hosts the CUE fragment behind a navigation drawer whose colors, texts and extra entries come
 * from CUE data. onCreate first builds the drawer with no data, using resource defaults, then
 * observes the view model's CUEData and rebuilds the drawer for each non-null value; it also tells
 * the test idling resource when one exists. Choosing a built-in entry records the target and
 * closes the drawer, and the fragment swap happens in onDrawerClosed. Client entries open a web
 * fragment right away. Back presses close the drawer first, then go to the fragments, and a
 * critical memory trim can clear Fresco's memory caches.
 */
package com.selrodor.live;

import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.test.espresso.IdlingResource;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUEHelpFragment;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEWebFragment;
import com.selrodor.live.idling.CUEDataIdlingResource;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEMenuItem;
import com.selrodor.live.utils.ImageUtils;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.LottieUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.photo.ResourceUtils;
import com.selrodor.live.utils.resources.ThemeColorUtils;
import com.selrodor.live.view.MenuItemUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.google.android.material.navigation.NavigationView;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Activity hosting the CUE fragment and the navigation drawer.
 */
@Keep
public class CUEActivity extends AppCompatActivity
        implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener,
        LifecycleObserver {
    /**
     * An extra field which indicates the API key from client.
     * The value of this field must be String type.
     */
    public static final String EXTRA_CUE_API_KEY = "arg:api_key";

    /**
     * An extra field which instructs this activity enables navigation menu.
     * The value of this field must be Boolean type.
     */
    public static final String EXTRA_CUE_ENABLE_NAVIGATION_MENU = "arg:enable_navigation_menu";

    /**
     * An extra field which holds a trigger.
     */
    public static final String EXTRA_CUE_TRIGGER = "arg:trigger";

    /**
     * An extra field which instructs to ignore the trivia winner prize.
     */
    public static final String EXTRA_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";


    /**
     * An extra field which instructs to ignore the trivia loser prize.
     */
    public static final String EXTRA_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";

    private static final String TAG = "CUEMainActivity";

    /**
     * Fragment declared in the layout; it is looked up in onCreate and is the target of every
     * fragment switch.
     */
    private CUEFragment mCUEFragment;
    private DrawerLayout mDrawerLayout;
    /**
     * Set by onNavigationItemSelected when the choice differs from the current position.
     * onDrawerClosed acts only while it is true and then clears it, so closing the drawer without
     * a new choice keeps the current fragment.
     */
    private boolean mSwitchLayout = false;
    /**
     * Id of the selected menu entry, starting at the live light show entry; onDrawerClosed maps
     * the built-in ids to fragments.
     */
    private int mCurrentNavPosition = R.id.nav_live;
    /**
     * Last data passed to initNavigationDrawer, null until data arrives; onNavigationItemSelected
     * reads it to map custom item ids back to their URL and title.
     */
    private CUEData mCueData;

    /**
     * Created only when the test configuration enables idling resources, otherwise null; every use
     * checks for null.
     */
    private final CUEDataIdlingResource mDataIdlingResource;
    private final Observer<CUEData> mDataObserver;

    /**
     * The data observer is built once and kept in a field, so the same instance is passed to the
     * view model's LiveData.
     */
    public CUEActivity() {
        mDataIdlingResource = CUETestConfig.idlingResourceEnabled.get()
                ? new CUEDataIdlingResource() : null;
        mDataObserver = data -> handleCueData(data);
    }

    /**
     * Callback for an asynchronously loaded custom menu icon. A null drawable leaves the
     * placeholder icon, and the change is posted with runOnUiThread so it lands on the main thread
     * whatever thread the loader calls back on. It returns null to fit the Kotlin Unit-returning
     * function type.
     */
    private kotlin.Unit applyMenuIcon(MenuItem item, Drawable drawable) {
        if (drawable != null) {
            runOnUiThread(() -> item.setIcon(drawable));
        }
        return null;
    }

    /**
     * True only when the launching intent carries the enable-navigation-menu extra set to true;
     * missing extras or a missing key give false.
     */
    private boolean hasNavigationMenu() {
        Bundle bundle = getIntent().getExtras();
        return bundle != null && bundle.getBoolean(EXTRA_CUE_ENABLE_NAVIGATION_MENU, false);
    }

    /**
     * Rebuilds the whole drawer from the given data, or from resources when it is null. It runs
     * once from onCreate with null and again for each non-null data update.
     */
    private void initNavigationDrawer(CUEData cueData) {
        mCueData = cueData;
        mDrawerLayout = findViewById(R.id.cue_drawer_layout);
        mDrawerLayout.addDrawerListener(this);

        NavigationView navigationView = findViewById(R.id.cue_navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Disable view states (colors and icons) to use a custom tinted icon
        navigationView.setItemIconTintList(null);

        // Lock the navigation drawer closed unless the navigation menu is enabled
        if (!hasNavigationMenu()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The theme color comes from the data, which is null on the first build, and it tints the
        // header, its Lottie animation and the color layer of each built-in menu icon.
        int headerColor = ThemeColorUtils.getThemeColor(this, cueData);

        // Set color to header
        final View header = findViewById(R.id.cue_navigation_header);
        if (header != null) {
            header.setBackgroundColor(headerColor);
        }

        LottieAnimationView animation = findViewById(R.id.cue_navigation_animation);
        LottieUtils.setColor(animation, headerColor);

        // Load image to header
        final ImageView imageView = findViewById(R.id.cue_navigation_image);
        // A non-empty client image URL wins; null data or a null or empty URL falls back to the
        // bundled header drawable.
        String clientImageUrl = cueData != null ? cueData.getClientImageUrl() : null;
        if (!TextUtils.isEmpty(clientImageUrl)) {
            ImageUtils.loadImage(imageView, clientImageUrl);
        } else {
            // Fallback image resource
            if (imageView != null) {
                imageView.setImageResource(R.drawable.cue_header);
            }
        }

        // Add menu items
        Menu menu = navigationView.getMenu();
        // Clearing before inflating stops repeated rebuilds from duplicating the built-in entries
        // or keeping earlier custom entries.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_drawer_view, menu);

        String[] defaultMenuTexts = getResources().getStringArray(R.array.cue_menu);
        // With no data, the resource texts are used. With data, each null entry in its text array
        // falls back to the resource text at the same index, so both arrays are read by menu
        // position.
        String[] menuTexts = cueData != null ? cueData.getMenuTexts() : defaultMenuTexts;

        // At this point only the inflated built-in items exist, so the loop titles and tints just
        // those.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuTexts[i] != null) {
                menuItem.setTitle(menuTexts[i]);
            } else {
                // Fallback text resource
                menuItem.setTitle(defaultMenuTexts[i]);
            }

            // Set the color of the menu item
            LayerDrawable layerDrawable = (LayerDrawable) menuItem.getIcon();
            // The casts require each built-in icon to be a LayerDrawable with a ColorDrawable
            // layer under cue_menu_color; any other icon drawable throws ClassCastException here.
            ColorDrawable colorDrawable =
                    (ColorDrawable) layerDrawable.findDrawableByLayerId(R.id.cue_menu_color);
            colorDrawable.setColor(headerColor);
        }

        // Hide the microphone screen if this option is disabled
        if (!getResources().getBoolean(R.bool.cue_show_microphone_screen)) {
            // The entry is hidden rather than removed, so it keeps its id and its position in the
            // menu.
            menu.findItem(R.id.nav_demo).setVisible(false);
        }

        // Add the client's custom menu items
        CUEMenuItem[] clientMenu = cueData != null ? cueData.getCustomMenu() : null;
        if (clientMenu != null) {
            // Custom items get ids 1, 2, … N in array order, and onNavigationItemSelected turns
            // them back into array indexes by subtracting one. For example, the third client item
            // gets id 3 and maps to index 2.
            int itemId = 1; // Initial custom item id
            for (CUEMenuItem clientMenuItem : clientMenu) {
                // Generate menu item ids
                MenuItem item = menu.add(R.id.navigation_group, itemId, menu.size(),
                        clientMenuItem.getTitle());
                // Placeholder icon, shown until an icon from a non-empty URL finishes loading.
                item.setIcon(R.drawable.cue_menu_live);

                String iconUrl = clientMenuItem.getIcon();
                if (!TextUtils.isEmpty(iconUrl)) {
                    ResourceUtils.loadDrawable(this, iconUrl, drawable -> {
                        return applyMenuIcon(item, drawable);
                    });
                }

                itemId++;
            }
        }
        // Styling runs after the custom items are added, so built-in and custom entries are styled
        // alike.
        for (int i = 0; i < menu.size(); i++) {
            MenuItemUtils.styleMenuItem(this, menu.getItem(i), 6);
        }
    }

    /**
     * Null emissions are ignored, so the drawer keeps its last content until real data arrives.
     */
    private void handleCueData(CUEData data) {
        if (data != null) {
            onCueData(data);
        }
    }

    /**
     * The idling resource is notified only after the drawer is rebuilt, so a test waiting on it
     * sees the finished drawer.
     */
    private void onCueData(CUEData data) {
        initNavigationDrawer(data);

        if (mDataIdlingResource != null) {
            mDataIdlingResource.onDataLoaded(data);
        }
    }

    /**
     * Idling resource that tracks loading of the CUE data, or null when it is disabled.
     */
    public IdlingResource getDataIdlingResource() {
        return mDataIdlingResource;
    }

    @Override
    public void onBackPressed() {
        // An open drawer only closes. Otherwise the fragments get the back press through
        // SupportFragmentUtils, and the activity's default back action runs only when none of them
        // handles it.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (!SupportFragmentUtils.handleBackPress(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initNavigationDrawer, which looks up the drawer,
        // navigation view and header views by id.
        setContentView(R.layout.cue_activity_main);

        // Set up the drawer before any CUE data is available
        initNavigationDrawer(null);

        // Force to use portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // mDrawerLayout is already set at this point, because initNavigationDrawer ran above.
        mCUEFragment = (CUEFragment) getSupportFragmentManager().findFragmentById(R.id.cue_fragment);

        // The observer is tied to this activity's lifecycle, and each non-null CUEData rebuilds
        // the drawer.
        LiveDataUtils.reObserve(ViewModelProviders.of(this).get(CUEDataViewModel.class).getCueData(),
                this, mDataObserver);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing the drawer with no pending change of selection does nothing.
        if (!mSwitchLayout) {
            return;
        }

        // Custom ids (1..N) match none of these branches, so the web fragment already switched in
        // onNavigationItemSelected stays in place.
        if (mCurrentNavPosition == R.id.nav_live) {
            mCUEFragment.switchFragment(CUELightShowFragment.newInstance());
        } else if (mCurrentNavPosition == R.id.nav_demo) {
            mCUEFragment.switchFragment(CUEDemoListFragment.newInstance());
        } else if (mCurrentNavPosition == R.id.nav_help) {
            mCUEFragment.switchFragment(CUEHelpFragment.newInstance());
        } else if (mCurrentNavPosition == R.id.nav_info) {
            mCUEFragment.switchFragment(CUEInfoFragment.newInstance());
        }
        mSwitchLayout = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The finally block closes the drawer even if the lookup below throws; that close later
        // triggers onDrawerClosed.
        try {
            final int itemId = item.getItemId();

            CUEMenuItem[] menuItems = mCueData != null ? mCueData.getCustomMenu() : null;
            // An id from 1 to the number of custom items indexes the array at id minus one. For
            // example, with three items, id 2 opens the second item's URL under its title.
            if (menuItems != null && itemId <= menuItems.length) {
                // Custom menu items have the ids 1 ... N
                String title = menuItems[itemId - 1].getTitle();
                String url = menuItems[itemId - 1].getUrl();

                mCUEFragment.switchFragment(CUEWebFragment.newInstance(url, title));
            }

            item.setChecked(true);

            // A switch is pending only when the choice differs from the current one; choosing the
            // same built-in entry again just closes the drawer.
            mSwitchLayout = mCurrentNavPosition != item.getItemId();
            mCurrentNavPosition = item.getItemId();
        } finally {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the drawer; any other item goes to the default handler.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(Gravity.START);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Caches are cleared only when the trim level is running-critical, the resource flag
        // allows it and Fresco has been initialized. The last check keeps the code from reaching
        // for an image pipeline that does not exist yet.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL &&
                getResources().getBoolean(R.bool.cue_clean_fresco_cache_on_low_memory) &&
                Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearMemoryCaches();
        }
    }
}
