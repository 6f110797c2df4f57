package com.calrolin.bdarenaconnector.modules;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.modules.achievements.BDAchievementsFragment;
import com.calrolin.bdarenaconnector.modules.leaderboards.BDLeaderboardsFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeEditProfileFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeFragment;
import com.calrolin.bdarenaconnector.modules.me.BDProfileRegistrationFragment;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.images.ImageCache;
import com.calrolin.bdarenaconnector.ui.images.ImageFetcher;
import com.calrolin.bdarenaconnector.ui.images.ImageManager;
import com.calrolin.bdarenaconnector.utils.BDImageFactory;
import com.calrolin.bdarenaconnector.utils.BDUriHelper;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * This activity is responsible handling all switch tab events and keeps track of what is the
 * current view to handle the onBackPressed appropriately. It also makes sure that the current view
 * is restored when the activity is recreated.
 */
public class BDArenaConsoleActivity extends FragmentActivity implements View.OnClickListener {
    /** Used for logging purposes. */
    public static final String TAG = "BDArenaConsoleActivity";

    /**
     * The API level is cached once and used to pick the image-picker intent and matching result
     * handling.
     */
    public static final int SDK = Build.VERSION.SDK_INT;

    /** Used to check if the current activity is visible to the user. */
    public static boolean isRunning;

    /**
     * Subdirectory name passed to ImageCacheParams for the fetcher's cache.
     */
    public static final String IMAGE_CACHE_DIR = "images";

    public static final String SECTION_ME = "ME";
    public static final String SECTION_LEADERBOARDS = "LEADERBOARDS";
    public static final String SECTION_ACHIEVEMENTS = "ACHIEVEMENTS";

    /** Request codes for the image picker operations. */
    public static final int PICK_FROM_CAMERA = 1, PICK_FROM_FILE = 2;

    public ImageFetcher mImageFetcher;

    private TextView leftBTN;
    private TextView rightBTN;
    private TextView centerTV;

    /** The fragment currently displayed in the content area. */
    private Fragment currentFragment;

    /** Used to display a navigation bar. */
    private RelativeLayout contentFragment;
    private RelativeLayout navBar;
    private LinearLayout tabItemLeft;
    private LinearLayout tabItemCenter;
    private LinearLayout tabItemRight;
    private LinearLayout selectedTabItem;

    public static ProgressDialog progressDialog;

    private int selectionOverlay;


    /**
     * Filled by initTabBar according to the slot rules. A slot that is never assigned keeps the
     * empty string, which matches no SECTION_* constant.
     */
    private String leftSectionTitle = "";
    private String centerSectionTitle = "";
    private String rightSectionTitle = "";

    private LinearLayout tabBar;

    public static int orientation = -1;
    /**
     * Static, so it survives activity recreation within the process, and onCreate reads it to
     * re-highlight the tab. This class only ever assigns "LEFT", "CENTER" or "RIGHT".
     */
    public static String selectedSection = "LEFT";

    private void initTabBar(Bundle savedInstanceState) {
        int counter = 0;

        // Check if the ME tab should be displayed to the user.
        if (BDArenaUISettings.showsMeSection()) {
            counter += 1;
        }

        // Check if the Leaderboards tab should be displayed to the user.
        if (BDArenaUISettings.showsLeaderboardsSection()) {
            counter += 1;
        }

        // Check if the Achievements tab should be displayed to the user.
        if (BDArenaUISettings.showsAchievementsSection()) {
            counter += 1;
        }

        // Make sure that at least one tab is displayed.
        if (counter == 0) {
            // finish() does not leave onCreate, so the remaining setup in onCreate still runs
            // after this.
            Log.e(TAG, "At least one tab must be enabled");
            this.finish();
        } else {
            // The tab count decides the layout. One tab hides the bar, two tabs hide the centre
            // slot and split the bar evenly, and three tabs keep the weights from the XML layout.
            // Case 2 falls through into the empty default, so nothing else runs for it.
            switch (counter) {
                case 1:
                    // Don't display the tab bar if only one tab is available.
                    contentFragment.setPadding(0, 0, 0, 0);
                    tabBar.setVisibility(View.GONE);
                    break;
                case 2:
                    // If two tabs should be displayed, modify their weight appropriately.
                    tabBar.setVisibility(View.VISIBLE);
                    tabItemCenter.setVisibility(View.GONE);

                    // Update the weight of the left tab item.
                    tabItemLeft.setVisibility(View.VISIBLE);
                    // Width 0 with weight 3 on both visible items gives each half of the bar. The
                    // weight only has to be equal on both sides, not 3.
                    LinearLayout.LayoutParams leftTabLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3);
                    tabItemLeft.setLayoutParams(leftTabLayoutParams);

                    // Update the weight of the right tab item.
                    tabItemRight.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams rightTabLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3);
                    tabItemRight.setLayoutParams(rightTabLayoutParams);
                // With three tabs the switch does nothing and the left, centre and right items
                // keep their layout-file parameters.
                default:
            }

            LinearLayout.LayoutParams layoutParams;

            // Resolve the ME tab item layout based on the number of tab items.
            if (BDArenaUISettings.showsMeSection()) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView meIcon = new ImageView(BDArenaConsoleActivity.this);
                meIcon.setLayoutParams(layoutParams);
                meIcon.setImageResource(getResources().getIdentifier("bdarenaconnector_bar_icon_me", "drawable", getPackageName()));

                // With a single tab the bar is hidden, so the icon is built but never attached,
                // and no section title is recorded.
                if (counter > 1) {
                    tabItemLeft.addView(meIcon);
                    leftSectionTitle = SECTION_ME;
                }

                // On recreation the fragment manager restores the previous fragment itself.
                // Replacing it here would discard that state, so the default tab is only installed
                // on a fresh start.
                if (savedInstanceState == null) {
                    // Add the Me Fragment to the activity by default.
                    switchTab(new BDMeFragment());
                }
            }

            // Resolve the Leaderboards tab item layout based on the number of tab items.
            if (BDArenaUISettings.showsLeaderboardsSection()) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView leaderboardsIcon = new ImageView(BDArenaConsoleActivity.this);
                leaderboardsIcon.setLayoutParams(layoutParams);
                leaderboardsIcon.setImageResource(getResources().getIdentifier("bdarenaconnector_bar_icon_leaderboards", "drawable", getPackageName()));

                if (counter == 1) {
                    if (savedInstanceState == null) {
                        switchTab(new BDLeaderboardsFragment());
                    }
                } else if (counter == 2) {
                    // Slot rule: Me, when shown, always takes the left slot. Leaderboards then
                    // goes right with two tabs and centre with three. Without Me it takes the left
                    // slot and becomes the default content.
                    if (BDArenaUISettings.showsMeSection()) {
                        tabItemRight.addView(leaderboardsIcon);
                        rightSectionTitle = SECTION_LEADERBOARDS;
                    } else {
                        tabItemLeft.addView(leaderboardsIcon);
                        leftSectionTitle = SECTION_LEADERBOARDS;
                        if (savedInstanceState == null) {
                            switchTab(new BDLeaderboardsFragment());
                        }
                    }
                } else if (counter == 3) {
                    tabItemCenter.addView(leaderboardsIcon);
                    centerSectionTitle = SECTION_LEADERBOARDS;
                }
            }

            // Resolve the Achievements tab item layout based on the number of tab items.
            if (BDArenaUISettings.showsAchievementsSection()) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView achievementsIcon = new ImageView(BDArenaConsoleActivity.this);
                achievementsIcon.setLayoutParams(layoutParams);
                achievementsIcon.setImageResource(getResources().getIdentifier("bdarenaconnector_bar_icon_achievements", "drawable", getPackageName()));

                if (counter == 1) {
                    if (savedInstanceState == null) {
                        // Add the Achievements Fragment to the activity by default.
                        switchTab(new BDAchievementsFragment());
                    }
                } else if (counter > 1) {
                    // Achievements always takes the right slot whenever more than one tab is
                    // shown. This is why leaderboards is pushed to the right only when
                    // achievements is off.
                    tabItemRight.addView(achievementsIcon);
                    rightSectionTitle = SECTION_ACHIEVEMENTS;
                }
            }
        }
    }

    /**
     * Processes click events associated with the tab items in the tab bar.
     *
     * @param view    The clicked tab item.
     * @param section The section that the user have clicked.
     */
    private void onTabItemClicked(View view, final String section) {
        // Set the previously selected tab item to transparent.
        selectedTabItem.setBackgroundResource(android.R.color.transparent);

        // Set the currently selected tab item to white transparent.
        view.setBackgroundColor(selectionOverlay);

        // Keep track of the currently selected tab item.
        selectedTabItem = (LinearLayout) view;

        Fragment newFragment = null;
        // The section strings come from initTabBar and must equal the SECTION_* constants to
        // produce a fragment.
        if (section.equals(SECTION_ME)) {
            newFragment = new BDMeFragment();
        } else if (section.equals(SECTION_LEADERBOARDS)) {
            newFragment = new BDLeaderboardsFragment();
        } else if (section.equals(SECTION_ACHIEVEMENTS)) {
            newFragment = new BDAchievementsFragment();
        }

        // Switch to the clicked tab.
        if (newFragment != null) {
            switchTab(newFragment);
        }
    }

    /**
     * Executes the process of actually swapping the visible module.
     *
     * @param newFragment Resolved module.
     */
    private void switchTab(Fragment newFragment) {
        // Only the three section fragments change the background. Any other fragment type keeps
        // the current one.
        if (newFragment instanceof BDMeFragment) {
            updateBackground(SECTION_ME);
        } else if (newFragment instanceof BDLeaderboardsFragment) {
            updateBackground(SECTION_LEADERBOARDS);
        } else if (newFragment instanceof BDAchievementsFragment) {
            updateBackground(SECTION_ACHIEVEMENTS);
        }

        // Replace the old fragment with the new one.
        int contentFragmentId = getResources().getIdentifier("content_fragment", "id", getPackageName());
        // commit() is asynchronous. The new fragment is attached later, but currentFragment points
        // to it immediately.
        getSupportFragmentManager().beginTransaction().replace(contentFragmentId, newFragment).commit();

        // Set the currentFragment to the new fragment so that we can be save the current state in case the phone is rotated.
        currentFragment = newFragment;
    }

    /**
     * Updates the background of the content area for a specific section based on the developers preferences.
     *
     * @param section The section that should be updated.
     */
    private void updateBackground(String section) {
        // This local view shadows the contentFragment field. Both are looked up by the same
        // "content_fragment" id.
        int contentFragmentId = getResources().getIdentifier("content_fragment", "id", getPackageName());
        View contentFragment = findViewById(contentFragmentId);

        // Precedence for each section: a Drawable set in the UI settings wins, then a resource id
        // other than -1, then the shared default background resource.
        if (section.equals(SECTION_ME)) {
            // Check if the background is a Drawable object.
            if (BDArenaUISettings.getMeBackgroundDrawable() != null) {
                contentFragment.setBackgroundDrawable(BDArenaUISettings.getMeBackgroundDrawable());
            } else {
                // Check if the background is a resource file.
                if (BDArenaUISettings.getMeBackgroundResource() != -1) {
                    contentFragment.setBackgroundResource(BDArenaUISettings.getMeBackgroundResource());
                } else {
                    // Use the default background.
                    contentFragment.setBackgroundResource(BDArenaUISettings.getBackgroundResource());
                }
            }
        } else if (section.equals(SECTION_LEADERBOARDS)) {
            // Check if the background is a Drawable object.
            if (BDArenaUISettings.getLeaderboardBackgroundDrawable() != null) {
                contentFragment.setBackgroundDrawable(BDArenaUISettings.getLeaderboardBackgroundDrawable());
            } else {
                // Check if the background is a resource file.
                if (BDArenaUISettings.getLeaderboardsBackgroundResource() != -1) {
                    contentFragment.setBackgroundResource(BDArenaUISettings.getLeaderboardsBackgroundResource());
                } else {
                    // Use the default background.
                    contentFragment.setBackgroundResource(BDArenaUISettings.getBackgroundResource());
                }
            }
        } else if (section.equals(SECTION_ACHIEVEMENTS)) {
            // Check if the background is a Drawable object.
            if (BDArenaUISettings.getAchievementBackgroundDrawable() != null) {
                contentFragment.setBackgroundDrawable(BDArenaUISettings.getAchievementBackgroundDrawable());
            } else {
                // Check if the background is a resource file.
                if (BDArenaUISettings.getAchievementsBackgroundResource() != -1) {
                    contentFragment.setBackgroundResource(BDArenaUISettings.getAchievementsBackgroundResource());
                } else {
                    // Use the default background.
                    contentFragment.setBackgroundResource(BDArenaUISettings.getBackgroundResource());
                }
            }
        }
    }

    /**
     * Starts looking for available actions to manage images (i.e. open the camera, photo gallery, remove the image,
     * etc...).
     */
    @SuppressLint("InlinedApi")
    public void chooseImage() {
        int takePicStringId = getResources().getIdentifier("change_pic_action_sheet_item_take_picture", "string", getPackageName());
        int choosePicStringId = getResources().getIdentifier("change_pic_action_sheet_item_choose_picture", "string", getPackageName());
        int deletePicStringId = getResources().getIdentifier("change_pic_action_sheet_item_delete_picture", "string", getPackageName());

        // The order of this array fixes the indexes used in onClick below: 0 takes a picture, 1
        // chooses one and 2 deletes it.
        String[] items = new String[]{getString(takePicStringId), getString(choosePicStringId), getString(deletePicStringId)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Image");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            /**
             * Manages the action items.
             * @param dialog
             *      The action sheet window.
             * @param item
             *      The item that was selected.
             */
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // Open the device camera.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The same path is rebuilt in onActivityResult to read the capture back, so the
                    // two file names must stay identical. The camera app gets it as a content Uri.
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp_avatar_arena.jpg");
                    Uri uri = FileProvider.getUriForFile(BDArenaConsoleActivity.this, getPackageName() + ".bdarenaconnector.fileprovider", file);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // If no camera app handles the intent, nothing is launched and the alive
                    // thread is left running. The dialog closes either way.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // Disable the alive thread while the camera is visible to the user.
                        BDArenaConnector.getInstance().disableAliveThread();
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    }
                    dialog.cancel();
                } else if (item == 1) {
                    // Open the photo gallery of the device.
                    // Check which SDK version the user is using.
                    if (SDK < Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Disable the alive thread while the gallery is visible to the user.
                        BDArenaConnector.getInstance().disableAliveThread();
                        startActivityForResult(intent, PICK_FROM_FILE);
                    } else {
                        // Special implementation for KITKAT.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        // Disable the alive thread while the gallery is visible to the user.
                        BDArenaConnector.getInstance().disableAliveThread();
                        startActivityForResult(intent, PICK_FROM_FILE);
                    }
                } else if (item == 2) {
                    // Deleting stores an empty array rather than null, which keeps it distinct
                    // from getImageBytes returning null for a null bitmap. The avatar view itself
                    // is not changed here.
                    byte[] data = new byte[0];
                    if (currentFragment instanceof BDMeEditProfileFragment) {
                        ((BDMeEditProfileFragment) currentFragment).setLastBytesSaved(data);
                    } else if (currentFragment instanceof BDProfileRegistrationFragment) {
                        ((BDProfileRegistrationFragment) currentFragment).setLastBytesSaved(data);
                    }
                }
            }
        });

        /** Displays the window. */
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public TextView getCenterTV() {
        return centerTV;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * A null bitmap yields null. PNG is lossless, so the quality value of 100 is ignored by
     * compress.
     */
    public byte[] getImageBytes(Bitmap imageTest) {
        byte[] data = null;
        if (imageTest != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            imageTest.compress(Bitmap.CompressFormat.PNG, 100, out);
            data = out.toByteArray();
        }
        return data;
    }

    public TextView getLeftBTN() {
        return leftBTN;
    }

    public TextView getRightBTN() {
        return rightBTN;
    }

    public void loadPhoto(Bitmap thumb, BDCircleImageView v) {
        int photoWidthId = getResources().getIdentifier("photo_width", "dimen", getPackageName());
        int photoWidth = (int) BDUtils.convertDpToPixel(getResources().getDimension(photoWidthId), this);
        int photoHeightId = getResources().getIdentifier("photo_height", "dimen", getPackageName());
        int photoHeight = (int) BDUtils.convertDpToPixel(getResources().getDimension(photoHeightId), this);

        // The encoded bytes are handed to the current profile fragment before the view is updated.
        // Any other fragment type only gets the image shown.
        byte[] data = getImageBytes(thumb);

        if (currentFragment instanceof BDMeEditProfileFragment) {
            ((BDMeEditProfileFragment) currentFragment).setLastBytesSaved(data);
        } else if (currentFragment instanceof BDProfileRegistrationFragment) {
            ((BDProfileRegistrationFragment) currentFragment).setLastBytesSaved(data);
        }

        v.setImageFromPath(thumb, photoWidth, photoHeight);
    }

    /**
     * Results are ignored unless they are RESULT_OK and the current fragment is the edit-profile
     * or registration screen. Any request code other than PICK_FROM_FILE is treated as a camera
     * capture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only handle successful results.
        if (resultCode == RESULT_OK) {
            BDCircleImageView photoImg = null;
            if (currentFragment instanceof BDMeEditProfileFragment) {
                photoImg = ((BDMeEditProfileFragment) currentFragment).getPhotoImage();
            } else if (currentFragment instanceof BDProfileRegistrationFragment) {
                photoImg = ((BDProfileRegistrationFragment) currentFragment).getPhotoImage();
            } else {
                return;
            }
            // Check which request we're responding to.
            if (requestCode == PICK_FROM_FILE) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                Uri uri = data.getData();

                Bitmap thumb = null;
                if (SDK < Build.VERSION_CODES.KITKAT) {
                    String path = BDUriHelper.getPath(this, uri);

                    // On IOException thumb stays null, so the photo view is left unchanged.
                    try {
                        thumb = BDImageFactory.getInstance().loadThumb(path, 2);
                    } catch (IOException e) {
                    }
                } else {
                    thumb = BDImageFactory.getInstance().getCorrectlyOrientedImage(this, uri);
                }

                // Make sure the image is not null before loading it to the ImageView.
                if (thumb != null) {
                    loadPhoto(thumb, photoImg);
                }
            } else {
                // Reads back the file that the camera intent was told to write in chooseImage.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp_avatar_arena.jpg");
                Uri uri = Uri.fromFile(file);
                Bitmap thumb = BDImageFactory.getInstance().getCorrectlyOrientedImage(this, uri);
                // Make sure the image is not null before loading it to the ImageView.
                if (thumb != null) {
                    loadPhoto(thumb, photoImg);
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // From the registration or edit-profile screens, back returns to the Me screen instead of
        // leaving the activity.
        if (currentFragment instanceof BDProfileRegistrationFragment
                || currentFragment instanceof BDMeEditProfileFragment) {
            currentFragment = new BDMeFragment();
            switchTab(currentFragment);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Identity comparison works because this listener is registered only on the three tab
        // items.
        if (view == tabItemLeft) {
            selectedSection = "LEFT";
            onTabItemClicked(view, leftSectionTitle);
        } else if (view == tabItemCenter) {
            selectedSection = "CENTER";
            onTabItemClicked(view, centerSectionTitle);
        } else if (view == tabItemRight) {
            selectedSection = "RIGHT";
            onTabItemClicked(view, rightSectionTitle);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Use full screen mode with no actionbar. */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int consoleActivityLayoutId = getResources().getIdentifier("bdarenaconnector_console_activity_layout", "layout", getPackageName());
        setContentView(consoleActivityLayoutId);

        // Initialize the components of the activity.
        int contentFragmentId = getResources().getIdentifier("content_fragment", "id", getPackageName());
        contentFragment = (RelativeLayout) findViewById(contentFragmentId);

        int navBarId = getResources().getIdentifier("nav_bar", "id", getPackageName());
        navBar = (RelativeLayout) findViewById(navBarId);
        // Both bar backgrounds set from the resource are replaced further down by the base colour.
        navBar.setBackgroundResource(BDArenaUISettings.getBackgroundResource());

        int leftBTNId = getResources().getIdentifier("left_btn", "id", getPackageName());
        leftBTN = (TextView) findViewById(leftBTNId);
        leftBTN.setTypeface(BDArenaUISettings.getNormalTypeface());

        int rightBTNId = getResources().getIdentifier("right_btn", "id", getPackageName());
        rightBTN = (TextView) findViewById(rightBTNId);
        rightBTN.setTypeface(BDArenaUISettings.getNormalTypeface());

        int centerTVId = getResources().getIdentifier("center_tv", "id", getPackageName());
        centerTV = (TextView) findViewById(centerTVId);
        centerTV.setTypeface(BDArenaUISettings.getBoldTypeface());

        int tabBarId = getResources().getIdentifier("tab_bar", "id", getPackageName());
        tabBar = (LinearLayout) findViewById(tabBarId);
        tabBar.setBackgroundResource(BDArenaUISettings.getBackgroundResource());

        int tabItemLeftId = getResources().getIdentifier("tab_item_left", "id", getPackageName());
        tabItemLeft = (LinearLayout) findViewById(tabItemLeftId);
        tabItemLeft.setOnClickListener(this);

        int tabItemCenterId = getResources().getIdentifier("tab_item_center", "id", getPackageName());
        tabItemCenter = (LinearLayout) findViewById(tabItemCenterId);
        tabItemCenter.setOnClickListener(this);

        int tabItemRightId = getResources().getIdentifier("tab_item_right", "id", getPackageName());
        tabItemRight = (LinearLayout) findViewById(tabItemRightId);
        tabItemRight.setOnClickListener(this);

        // 0x33 alpha is 51 of 255, which is white at about 20% opacity, drawn over the bar colour
        // to mark the selected tab.
        selectionOverlay = Color.parseColor("#33ffffff");

        // Because selectedSection only ever holds one of these three values here, one branch
        // always assigns selectedTabItem before it is used below.
        if (selectedSection.equals("LEFT")) {
            selectedTabItem = tabItemLeft;
        } else if (selectedSection.equals("CENTER")) {
            selectedTabItem = tabItemCenter;
        } else if (selectedSection.equals("RIGHT")) {
            selectedTabItem = tabItemRight;
        }

        // Highlight the selected tab to indicate that it's selected.
        selectedTabItem.setBackgroundColor(selectionOverlay);

        // Create the image manager.
        ImageManager.createImageManager(this);
        ImageManager.createMemoryCache(this, getSupportFragmentManager(), 0.15f);

        int imageId;
        // -1 is the "not configured" marker used throughout BDArenaUISettings, here falling back
        // to the bundled default avatar drawable.
        if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
            imageId = BDArenaUISettings.getDefaultAvatarImageResource();
        } else {
            imageId = getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", getPackageName());
        }
        ImageManager.getInstance().setLoadingImage(imageId);

        /**
         * Image Fetcher Implementation
         */
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        // The fetcher's target size is 40 dp converted to pixels for this device.
        int imageSize = (int) BDUtils.convertDpToPixel(40, this);
        mImageFetcher = new ImageFetcher(this, imageSize);
        mImageFetcher.setLoadingImage(imageId);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        // -1 means no base colour was set. As an ARGB int, -1 is also opaque white, so that exact
        // colour cannot be chosen this way and falls back to the colour resource.
        if (BDArenaUISettings.getBaseColor() != -1) {
            navBar.setBackgroundColor(BDArenaUISettings.getBaseColor());
            tabBar.setBackgroundColor(BDArenaUISettings.getBaseColor());
        } else  {
            navBar.setBackgroundColor(getResources().getColor(BDArenaUISettings.getBaseColorResource()));
            tabBar.setBackgroundColor(getResources().getColor(BDArenaUISettings.getBaseColorResource()));
        }

        // Must run after every view lookup above, because it sets padding, visibility and icons on
        // those views and may call switchTab.
        initTabBar(savedInstanceState);

        // Restoring happens after initTabBar, which skipped switchTab for a saved state.
        // currentFragment is therefore taken back from the fragment manager instead.
        if (savedInstanceState != null) {
            // The key must match the one used in onSaveInstanceState.
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            if (currentFragment instanceof BDLeaderboardsFragment) {
                updateBackground(SECTION_LEADERBOARDS);
            } else if (currentFragment instanceof BDAchievementsFragment) {
                updateBackground(SECTION_ACHIEVEMENTS);
            } else {
                // Any other restored fragment, including the edit-profile and registration
                // screens, is shown under the left tab with the Me background.
                selectedTabItem = tabItemLeft;
                updateBackground(SECTION_ME);
            }
        }

        // Static and recreated on every onCreate. Neither the back key nor an outside touch
        // dismisses it, so whoever shows it must dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        int waitStringId = getResources().getIdentifier("wait", "string", getPackageName());
        progressDialog.setMessage(getResources().getString(waitStringId));

        // Runs after initTabBar so the section titles are already set. performClick goes through
        // onClick, which updates selectedSection, the highlight and the fragment. Index 0 leaves
        // the left tab as chosen above.
        if (savedInstanceState == null) {
            switch (BDArenaUISettings.getTabBarDefaultSelectedIndex()) {
                case 1:
                    tabItemCenter.performClick();
                    break;
                case 2:
                    tabItemRight.performClick();
                    break;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep track of the current fragment so that we can launch it instead if the activity is
        // cleared from memory.
        getSupportFragmentManager().putFragment(outState, "currentFragment", currentFragment);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isRunning = false;
    }

    public void setCurrentFragment(Fragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Shows an alert dialog that contains useful information for the user.
     *
     * @param title   The dialog title.
     * @param message The dialog body text.
     */
    public void showAlertDialog(String title, String message) {
        int closeStringId = getResources().getIdentifier("close", "string", getPackageName());
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getString(closeStringId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }
}
