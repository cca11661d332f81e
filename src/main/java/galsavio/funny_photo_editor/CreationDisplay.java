package galsavio.funny_photo_editor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import creations.CreationsFragment;
import creations.GifCreationsFragment;

/** The user's saved pictures and GIFs, one page each. */
public class CreationDisplay extends AppCompatActivity {
    private CreationsFragment creationsFragment = new CreationsFragment();
    private GifCreationsFragment gifCreationsFragment = new GifCreationsFragment();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation_display);
        try {
            // After a recreation the pager shows the restored pages, so those are the ones asked on back.
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                if (page instanceof CreationsFragment) creationsFragment = (CreationsFragment) page;
                if (page instanceof GifCreationsFragment) gifCreationsFragment = (GifCreationsFragment) page;
            }
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(creationsFragment, "PICTURES");
            adapter.addFragment(gifCreationsFragment, "GIFS");
            viewPager = findViewById(R.id.creationsViewPager);
            viewPager.setAdapter(adapter);
            TabLayout tabLayout = findViewById(R.id.creationsTabLayout);
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // A page in multi-select only leaves it; the press closes the screen otherwise.
        boolean leave = viewPager != null && viewPager.getCurrentItem() == 1
                ? gifCreationsFragment.handleBackPressed() : creationsFragment.handleBackPressed();
        if (leave) {
            super.onBackPressed();
        }
    }
}
