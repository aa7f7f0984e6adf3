/*
 * Shows a list of posts fed by an IlykeParser, with one IlykeImageAdapter shared between the
 * listing and a single post's gallery. Which of the two is on screen is decided by reference
 * identity: the listing shows while the adapter holds the parser's own image list. Tapping a row
 * swaps in that post's child images, and Back swaps the parser's list back in before it lets the
 * activity close. Reaching the last row while the listing shows asks the parser for the next page.
 * The ad view and interstitial are created here and handed out through getters.
 */
package com.cyvatro.ilyke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvatro.ilyke.data.IlykeImage;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Shows the site's listing, loading the next page when the list is scrolled to its end; a tapped
 * post shows its gallery in the same list until Back.
 */
public class MainActivity extends Activity {
    private AdView adView;
    private InterstitialAd interstitial;
    private IlykeImageAdapter adapter;
    private IlykeParser parser;
    /**
     * List size at the last next-page request, starting at 0, so an empty list never asks; e.g.
     * with 3 rows it becomes 3, and no further request is made until the list grows past 3 rows.
     */
    private int requestedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ImageLoader is a process-wide singleton, configured here with defaults before the layout
        // and adapter are built.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        setContentView(R.layout.main);
        ListView listView = findViewById(R.id.list);
        adView = findViewById(R.id.adView);
        interstitial = new InterstitialAd(this);
        adapter = new IlykeImageAdapter(this);
        parser = new IlykeParser(this, "http://www.ilyke.net/page/", true);
        // The parser gets both the adapter and the list view, and the same adapter is set on the
        // list just below, so pages the parser adds reach these rows.
        parser.setListAdapter(adapter);
        parser.setListView(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only opens a gallery while the listing shows; a tap on a gallery image
                // does nothing.
                if (showsListing()) {
                    showImages(((IlykeImage) adapter.getItem(position)).getChildImages());
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks once per list size, so a page that fails is not asked for again at every layout.
                if (totalItemCount > requestedAt && firstVisibleItem + visibleItemCount >= totalItemCount
                        && showsListing()) {
                    requestedAt = totalItemCount;
                    parser.downloadNextPage();
                }
            }
        });
    }

    private boolean showsListing() {
        // Compares references, not contents: this is true only while the adapter holds the very
        // list object getImages returns, as onBackPressed restores it through showImages.
        return adapter.getImageList() == parser.getImages();
    }

    private void showImages(List<IlykeImage> images) {
        adapter.setImageList(images);
        // Without this notification the ListView keeps drawing the rows of the list it held
        // before.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves an open gallery; only from the listing does it fall through to the
        // default and finish the activity.
        if (!showsListing()) {
            showImages(parser.getImages());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is the id that onOptionsItemSelected matches to open the settings screen.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public AdView getAdView() {
        return adView;
    }

    public InterstitialAd getInterstitial() {
        return interstitial;
    }
}
