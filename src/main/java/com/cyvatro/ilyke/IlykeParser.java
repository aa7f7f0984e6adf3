/*
 * Scrapes a paged listing: page n is fetched from the base URL with n+1 appended, and each post on
 * it becomes an IlykeImage. For every post a second task follows the post's chain of subpages,
 * collecting one image URL per page into the post's child images, and stores the list in a disk
 * cache keyed by the subpage URL. The constructor opens the cache and starts page 0 at once. The
 * downloading flag allows only one page task at a time: set in onPreExecute, cleared in
 * onPostExecute, where the page's posts are appended to the list the adapter shares. setUrl
 * switches to a new base URL and restarts the page count.
 */
package com.cyvatro.ilyke;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ListView;

import com.cyvatro.ilyke.data.IlykeImage;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.jakewharton.disklrucache.DiskLruCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IlykeParser {
	private ListView listView;
	private String parserUrl;
	private IlykeImageAdapter listAdapter;
	private Context mContext;
	private ArrayList<IlykeImage> images;
	/**
	 * True from a page task's onPreExecute until its onPostExecute; downloadNextPage does nothing
	 * while it is set.
	 */
	private boolean downloading = false;
	/**
	 * Index of the last page requested; it starts at -1 so the first increment asks for page 0.
	 */
	private int pageNumber;
	/**
	 * When false, downloadNextPage never starts a task, so only a page started another way is
	 * loaded.
	 */
	private boolean paged = true;
	private PageDownloader pageDownloader;
    private MainActivity mainActivity;
    private DiskLruCache diskLruCache;

	public String getUrl() {
		return parserUrl;
	}

	public IlykeParser(MainActivity activity, String url, boolean paged) {
        this.mainActivity = activity;
        this.mContext = activity;
        pageNumber = -1;
        parserUrl = url;
        setImages(new ArrayList<IlykeImage>());
        this.paged = paged;
        try {
            // The subpage cache keeps one value per entry, up to 100 MiB; if opening it fails, the
            // field stays null and subpages are walked without it.
            diskLruCache = DiskLruCache.open(getDiskCacheDir(activity, "subPages"), 1, 1, 100L * 1024L * 1024L);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The task's onPostExecute uses listAdapter, so setListAdapter has to be called before
        // that first page finishes.
        downloadNextPage();
	}

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Uses the external cache directory when storage is mounted, otherwise the app's internal
        // cache directory.
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir().getPath(): context.getCacheDir().getPath();
        File cacheDir = new File(cachePath + File.separator + uniqueName);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    public String calculateCacheKey(String url) {
        // Keeps only lowercase letters, digits, '_' and '-', cut to at most 63 characters, so
        // "A/b" gives "ab"; an empty result is refused by DiskLruCache.
        String tempKey = url.toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "");
        return tempKey.substring(0, Math.min(tempKey.length(), 63));
    }

    public void downloadNextPage() {
		if (!downloading && paged) {
			pageNumber++;
			updateImages(pageNumber);
		}
	}

    private void loadAds() {
        // The interstitial loads on pages 3, 6, 9 and so on; page 0 is excluded by the first test
        // although 0 % 3 is 0.
        if (pageNumber > 1 && pageNumber % 3 == 0) {
            mainActivity.getInterstitial().loadAd(new AdRequest.Builder().build());
        }
        mainActivity.getAdView().loadAd(new AdRequest.Builder().build());
    }

	private void reset() {
		pageNumber = -1;
		// Cleared here because a cancelled AsyncTask runs onCancelled instead of onPostExecute, so
		// the flag would otherwise stay set.
		downloading = false;
        ImageLoader.getInstance().stop();
		if (pageDownloader != null) {
			pageDownloader.cancel(true);
		}
	}

	public void setUrl(String url) {
		if (!parserUrl.equals(url)) {
			parserUrl = url;
			reset();
			// reset does not empty the image list, so a new page is fetched here only when nothing
			// has been loaded yet.
			if (getImages().size() == 0) {
                downloadNextPage();
			}
		}
	}

	/**
	 * Does not check the downloading flag; the field is simply pointed at the new task.
	 */
	public void updateImages(int i) {
		pageDownloader = new PageDownloader();
		pageDownloader.execute(i);
	}
	
	private class PageDownloader extends AsyncTask<Integer, Integer, String> {
		private long time;
		private int pageNo;
		private ArrayList<IlykeImage> pageImages = new ArrayList<IlykeImage>();
		
		@Override
		protected String doInBackground(Integer... args) {
			//Download the page
			pageNo = args[0];
			downloadPage();
			return null;
		}

		private void downloadPage() {
			Document doc = null;
			Elements posts;
			// Page index 0 requests the base URL with "1" appended.
			String  downloadUrl = getUrl()
					+ Integer.toString(pageNo+1);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean wifiDlEnabled = settings.getBoolean("pref_preload_wifi", true);
            boolean mobileDlEnabled = settings.getBoolean("pref_preload_3g", true);

            ConnectivityManager connMgr = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			try {
                // In Jsoup a timeout of 0 means wait with no time limit.
                doc = Jsoup.connect(downloadUrl).timeout(0).get();
			} catch (IOException e) {
				e.printStackTrace();
				// pageImages stays empty, so onPostExecute still runs, clears the flag and adds
				// nothing.
				return;
			}

			posts = doc.select(".post-box-big");
			for (Element e : posts) {
				final String title = e.select(".post-box-big-link").first().text();
				final String desc = e.select(".the_content").first().text();
				final String imageUrl = e.select("img").first().attr("src");
				final String subPageUrl = e.select(".post-box-big-link").first().attr("href");

				IlykeImage ilykeImage = new IlykeImage(title, imageUrl, desc);

				// Kept apart until onPostExecute, which adds them to the shared list on the UI
				// thread just before the adapter is told to refresh.
				pageImages.add(ilykeImage);
                // Each post gets its own subpage task; its child images are filled in later, after
                // the post is already in the list.
                SubPageDownloader spDownloader = new SubPageDownloader();
                spDownloader.setImage(ilykeImage);
                spDownloader.execute(subPageUrl);

                //Only preload the image if preloading is enabled for the currently connected network
                if ((wifiDlEnabled && wifi != null && wifi.isConnected()) || (mobileDlEnabled && mobile != null && mobile.isConnected())) {
                    // The preload request is handed to the UI thread and does not wait for it.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.getInstance().loadImage(imageUrl, null);
                        }
                    });
                }
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Time elapsed since onPreExecute, sent as the page download timing.
			time = System.currentTimeMillis() - time;
			EasyTracker.getTracker().sendTiming("network", time, "DownloadPage", Integer.toString(pageNo));
            loadAds();
			downloading = false;
			// The shared list is changed only here, on the UI thread, just before the adapter is
			// notified.
			getImages().addAll(pageImages);
			listAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			time = System.currentTimeMillis();
			downloading = true;
		}
	}

    private class SubPageDownloader extends AsyncTask<String, Integer, List<String>> {
        private IlykeImage image;
        private String subPageUrl;

        @Override
        protected List<String> doInBackground(String... args) {
            List<String> result = new ArrayList<String>();
            subPageUrl = args[0];
            // Worked key: a URL "Post/12" gives "post12", the same key used when writing in
            // onPostExecute.
            String cacheKey = calculateCacheKey(subPageUrl);
            //If the cached page exists, use it
            try {
                DiskLruCache.Snapshot snapshot = diskLruCache == null ? null : diskLruCache.get(cacheKey);
                if (snapshot != null) {
                    String cached = snapshot.getString(0);
                    if (cached != null && cached.length() > 0) {
                        // Cached entries use the comma-joined form written in onPostExecute; a
                        // stored empty string falls through and the pages are downloaded again.
                        return Arrays.asList(cached.split(","));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            //Download the pages
            Document subDoc;
            Elements subImgs;
            // The href from the listing is put after the fixed site root to form an absolute URL.
            String nextPageUrl = "http://www.ilyke.net/" + subPageUrl;
            // For a chain A to B to C where C has no next link, result holds the first images of A
            // and B; C adds nothing.
            while(nextPageUrl.length() > 0) {
                try {
                    subDoc = Jsoup.connect(nextPageUrl).timeout(0).get();
                    subImgs = subDoc.select(".the_content img");
                    if (subImgs.isEmpty() || subDoc.select("#next_article_top").isEmpty()) {
                        break;
                    } else {
                        // Only the first image inside a page's content is kept.
                        result.add(subImgs.first().attr("src"));
                        nextPageUrl = subDoc.select("#next_article_top").first().attr("href");
                    }
                } catch (IOException e) {
                    // The walk stops at an IO error; cancelled, it shows and caches nothing.
                    e.printStackTrace();
                    cancel(false);
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> results) {
            for (String s : results) {
                // A child image takes the parent's title and an empty description.
                image.getChildImages().add(new IlykeImage(image.getTitle(), s, ""));
                ImageLoader.getInstance().loadImage(s, null);
            }
            //Write the found image urls to the disk cache
            String cacheKey = calculateCacheKey(subPageUrl);
            if (diskLruCache != null) try {
                DiskLruCache.Editor editor = diskLruCache.edit(cacheKey);
                // The URLs are joined with commas, so a list with no URLs is stored as an empty
                // string.
                editor.set(0, TextUtils.join(",", results));
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Refresh the list if the adapter shows a different list than this parser's images
            if (listAdapter.getImageList() != images) {
                listAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(results);
        }

        public void setImage(IlykeImage image) {
            this.image = image;
        }
    }

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public IlykeImageAdapter getListAdapter() {
		return listAdapter;
	}

	public void setListAdapter(IlykeImageAdapter listAdapter) {
		this.listAdapter = listAdapter;
		// The adapter receives this same list object, so images appended after a page finishes
		// appear once the adapter is notified.
		this.listAdapter.setImageList(getImages());
	}

	public ArrayList<IlykeImage> getImages() {
		return images;
	}

	public void setImages(ArrayList<IlykeImage> images) {
		this.images = images;
	}
}
