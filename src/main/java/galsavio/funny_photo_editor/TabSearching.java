package galsavio.funny_photo_editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import galsavio.funny_photo_editor.crop_image.CropImage;
import galsavio.funny_photo_editor.crop_image.CropImageView;
import galsavio.funny_photo_editor.marshmallow.MyMarshmallow;

import com.google.android.material.tabs.TabLayout;

/**
 * Hosts three tabs (gallery, Instagram and Google search) that all share one mode taken from the
 * launching intent. It passes that mode to every tab through a single "fromEnum" bundle and also
 * receives the crop result started by the gallery tab. In FUNNY_FRAMES mode it returns the cropped
 * image URI to its caller; in any other mode it opens MainActivity with that URI. It also forwards
 * a camera permission grant to the gallery tab, and it saves and restores the selected tab
 * position.
 */
public class TabSearching extends AppCompatActivity {
    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static String positionKey = "POSITION";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Overwritten in onCreate by the "AwesomeEnum" extra, so the default holds only until then.
     */
    private StorageUtils.EditorFeature mode = StorageUtils.EditorFeature.FUNNY_EDITOR;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Funny Photo Editor");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.app_theme_color));
    }

    /**
     * Must run after mode is read in onCreate, because the shared bundle captures the mode when it
     * is built here.
     */
    private void setupViewPager(ViewPager viewPager) {
        try {
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            Bundle bundle = new Bundle();
            // One bundle instance becomes the arguments of all three fragments, so each tab reads
            // the same "fromEnum" mode.
            bundle.putSerializable("fromEnum", mode);

            FolderGalleryFragment folderGalleryFragment = new FolderGalleryFragment();
            folderGalleryFragment.setArguments(bundle);
            adapter.addFragment(folderGalleryFragment, "GALLERY");


            InstagramFragment instagramFragment = new InstagramFragment();
            instagramFragment.setArguments(bundle);
            adapter.addFragment(instagramFragment, "INSTAGRAM");


            GoogleImageSearchFragment googleImageSearchFragment = new GoogleImageSearchFragment();
            googleImageSearchFragment.setArguments(bundle);
            adapter.addFragment(googleImageSearchFragment, "GOOGLE");

            viewPager.setAdapter(adapter);
            // A limit of 2 with three pages keeps every tab alive whichever tab is shown, so a
            // FolderGalleryFragment is still present when the camera permission result arrives.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 203 is the request code this activity checks for crop results; the gallery tab starts
        // the crop on this activity, so the result lands here and not in the fragment.
        if (resultCode == RESULT_OK && requestCode == 203) {
            CropImageView.CropResult data = CropImage.getActivityResult(intent);
            if (data != null) {
                // In frames mode the caller wants the cropped URI back, so the result is set and
                // the activity finishes.
                if (mode == StorageUtils.EditorFeature.FUNNY_FRAMES) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("img_uri", data.getUri().toString());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    return;
                }
                // In other modes the cropped image opens in MainActivity with isFrom 1, and this
                // activity stays on the back stack.
                Intent editorIntent = new Intent(this, MainActivity.class);
                editorIntent.putExtra("img_uri", data.getUri().toString());
                editorIntent.putExtra("isFrom", 1);
                startActivity(editorIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery tab's camera button asked for the camera: once allowed, the camera opens.
        MyMarshmallow.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new MyMarshmallow.PermissionResultListener() {
            @Override
            public void onWriteAllowed() {
            }

            @Override
            public void onReadAllowed() {
            }

            @Override
            public void onCameraAllowed() {
                // Each FolderGalleryFragment currently held by the fragment manager is told to
                // open the camera.
                for (Fragment page : getSupportFragmentManager().getFragments()) {
                    if (page instanceof FolderGalleryFragment) ((FolderGalleryFragment) page).openCamera();
                }
            }

            @Override
            public void onPermissionAllowed(MyMarshmallow.Permission permission) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.searching);
        // A null or missing extra leaves mode null, and that null is what the tabs then receive.
        mode = (StorageUtils.EditorFeature) getIntent().getSerializableExtra("AwesomeEnum");
        try {
            viewPager = findViewById(R.id.pager);
            setupViewPager(this.viewPager);
            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(this.viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The toolbar is installed after the default action bar is hidden and the layout is set,
        // so the toolbar becomes the support action bar that setupToolbar styles.
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // viewPager is assigned in onCreate, which runs before this restore.
        this.viewPager.setCurrentItem(bundle.getInt(positionKey));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The tab layout's selection is saved, since it mirrors the pager page through
        // setupWithViewPager.
        bundle.putInt(positionKey, this.tabLayout.getSelectedTabPosition());
    }
}
