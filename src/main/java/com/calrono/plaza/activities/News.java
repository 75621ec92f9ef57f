/*
 * Shows a horizontally scrolling strip of news articles from one of two feeds, chosen with two tab
 * buttons, and loads the first feed on start. Each fetch runs on its own background thread. It
 * clears the strip through the UI thread, downloads and parses HTML with Jsoup, builds one
 * NewsArticle per item and posts each article to the UI thread. There an article is added only if
 * the tab and the latest thread for that feed still match the fetch that made it. The fields tab,
 * ahNews and plazaNews are the shared state that makes older fetches drop their results.
 */
package com.calrono.plaza.activities;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calrono.plaza.R;
import com.calrono.plaza.helpers.LocaleHelper;
import com.calrono.plaza.helpers.NetworkClient;
import com.calrono.plaza.helpers.ThemeHelper;
import com.calrono.plaza.helpers.UrlData;
import com.calrono.plaza.views.NewsArticle;
import com.calrono.plaza.views.NewsScroller;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class News extends ActionBarActivity {

	NewsScroller scroller;
	LinearLayout innerScroller;
	ProgressBar loadingBar;
	
	NetworkClient client;
	/**
	 * Latest fetch thread for each feed; a worker compares Thread.currentThread() with these to
	 * learn whether its results are still wanted.
	 */
	Thread ahNews, plazaNews;
	/**
	 * 0 selects the first feed (retrieveAHNews), 1 the plaza feed; written by the button listeners
	 * and read by the posted runnables.
	 */
	int tab = 0;
	
	ArrayList<NewsArticle> articles = new ArrayList<NewsArticle>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        new LocaleHelper(this).setSavedLocale();
        
        ThemeHelper theme = new ThemeHelper(this);
        theme.setSavedTheme();
        setContentView(R.layout.news);
        theme.setTitle(getString(R.string.mainMenu_newsButton), true);
        
        scroller = new NewsScroller(this);
        
        innerScroller = new LinearLayout(this);
        innerScroller.setOrientation(LinearLayout.HORIZONTAL);
        
        scroller.addView(innerScroller);
        ((LinearLayout) findViewById(R.id.news_layout)).addView(scroller);
        
        loadingBar = (ProgressBar) findViewById(R.id.news_loadingBar);
        loadingBar.setMax(100);
        
        // The first feed is loaded here because tab already starts at 0, so the first button's
        // listener would not fetch it.
        ahNews = new Thread(new Runnable() {
			@Override
			public void run() {
				retrieveAHNews();
			}
		});
        ahNews.start();
        
        addListeners();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            this.finish();
	    }
	 
	    return super.onOptionsItemSelected(item);
	}
	
	
	private void addListeners() {
		// Inactive and active button backgrounds, resolved once from the current theme.
		final int color = getThemeColors(R.attr.colorButtonBG);
		final int colorActive = getThemeColors(R.attr.colorButtonBGDark);
		
		findViewById(R.id.news_ahButton).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the tab already shown does nothing, so repeated touches don't restart a
				// fetch; returning false leaves the event unconsumed.
				if(tab != 0) {
					tab = 0;
					
					// Replacing ahNews before starting makes any earlier fetch of this feed stale,
					// so its pending articles fail the fetch == ahNews check.
					ahNews = new Thread(new Runnable() {
						@Override
						public void run() {
							retrieveAHNews();
						}
					});
					ahNews.start();
					
					findViewById(R.id.news_ahButton).setBackgroundColor(colorActive);
					findViewById(R.id.news_plazaButton).setBackgroundColor(color);
				}
				return false;
			}
		});
		
		findViewById(R.id.news_plazaButton).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(tab != 1) {
					tab = 1;
					
					plazaNews = new Thread(new Runnable() {
						@Override
						public void run() {
							retrievePlazaNews();
						}
					});
					plazaNews.start();

					findViewById(R.id.news_ahButton).setBackgroundColor(color);
					findViewById(R.id.news_plazaButton).setBackgroundColor(colorActive);
				}
				return false;
			}
		});
		
	}

	/**
	 * Runs on a worker thread because the download and image loads block. The progress bar goes to
	 * 5 at start and 50 after the download, and a shown article sets it to 100; a null download
	 * leaves the loading indicator visible.
	 */
	private void retrieveAHNews() {
		final Thread fetch = Thread.currentThread();
		// Only posts the clearing to the UI thread; it runs before the articles this fetch posts
		// later, because posts from one thread are run in order.
		emptyScroller();
		loadingBar.setProgress(5);
		client = new NetworkClient(this);
		String result = client.getUrlSource(UrlData.newsAHURL);
		loadingBar.setProgress(50);
		if(result != null) {
			// A page without a blurb section gives no articles.
			Element section = Jsoup.parse(result).select("section.blurb-section").first();
			Elements blurbs = section != null ? section.children() : new Elements();
			for(final Element el : blurbs) {
				final NewsArticle art = new NewsArticle(this);
				
				Element imgEl = el.select("img").first();
				// Blurbs without an image are skipped entirely.
				if (imgEl != null) {
					// The image is downloaded here on the worker thread, so the UI thread only
					// attaches a finished Drawable.
					Drawable img = NetworkClient.drawableFromUrl(imgEl.absUrl("src"));
					art.setTitle(el.select("header.blurb__header").first().text());
					art.setText(el.select("p.blurb__paragraph").first().text());
					art.setImg(img);
					
					Element urlEl = el.select("a").first();
					if(urlEl != null) {
						String url = urlEl.attr("href");
						
						// A relative href is prefixed with the base URL, so "/a/1" becomes
						// newsAHBaseUrl + "/a/1"; http and https links are kept as they are.
						if(!url.startsWith("http://") && ! url.startsWith("https://")) {
							url = UrlData.newsAHBaseUrl + url;
						}
						art.setLink(url);
					} else {
						art.setLink(null);
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rechecked on the UI thread because the user may have switched tabs
							// while this fetch was running, or started a newer fetch of this feed.
							if(tab == 0 && fetch == ahNews) {
								scroller.addItem();
								innerScroller.addView(art);
								ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(art, "alpha", 0F, 1.0F);
								alphaAnim.setDuration(500);
								alphaAnim.start();
								// The loading indicator is hidden and the bar filled only by the
								// first article that arrives.
								if (findViewById(R.id.news_loading).getVisibility() == View.VISIBLE) {
									findViewById(R.id.news_loading).setVisibility(View.GONE);
									loadingBar.setProgress(100);
								}
							}
						}
					});
					
				}
			}
		}
	}
	
	/**
	 * Needs two login steps that each return 200 before the news page is fetched; any other status
	 * stops silently with the loading indicator still shown. Progress goes 5, 25, 55, 75, then 100
	 * when the first article is shown.
	 */
	private void retrievePlazaNews() {
		final Thread fetch = Thread.currentThread();
		emptyScroller();
		loadingBar.setProgress(5);
		client = new NetworkClient(this);
		int result = client.login();
		if (result == 200) {
			loadingBar.setProgress(25);
			result = client.login2();
			if(result == 200) {
				loadingBar.setProgress(55);
				String html = client.getUrlSource(UrlData.newsPlazaURL);
				loadingBar.setProgress(75);
				if (html != null) {
					Document doc = Jsoup.parse(html);
					// A page without div#newsDisplay gives no articles.
					if(doc.select("div#newsDisplay").first() != null) {
						Elements items = doc.select("div#newsDisplay").first().children();
						for(Element el : items) {
							final NewsArticle art = new NewsArticle(this);

							// Each child's first link supplies both title and target; the
							// description is the text of td.newsShortDesc, or empty if there is
							// none.
							Element mainLink = el.select("a").first();
							String title = mainLink.text();
							String description = el.select("td.newsShortDesc").text();
							String url = mainLink.attr("href");

							if(!url.startsWith("http://") && ! url.startsWith("https://")) {
								url = UrlData.newsPlazaBaseURL + url;
							}

							art.setTitle(title);
							art.setLink(url);
							art.setText(description);
							// Plaza items use the bundled logo instead of downloading an image.
							art.setImg(getResources().getDrawable(R.drawable.plaza_logo));

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(tab == 1 && fetch == plazaNews) {
										scroller.addItem();
										innerScroller.addView(art);
										ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(art, "alpha", 0F, 1.0F);
										alphaAnim.setDuration(500);
										alphaAnim.start();
										if (findViewById(R.id.news_loading).getVisibility() == View.VISIBLE) {
											findViewById(R.id.news_loading).setVisibility(View.GONE);
											loadingBar.setProgress(100);
										}
									}
								}
							});
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the resolved value's raw data, which is the color int when the attribute resolves to
	 * a color; passing true follows references to the final value.
	 */
	private int getThemeColors(int colorID) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = getTheme();
		theme.resolveAttribute(colorID, typedValue, true);
		return typedValue.data;
	}
	
	/**
	 * Resets the strip and shows the loading indicator again, so the first article that arrives
	 * hides it and fills the bar.
	 */
	private void emptyScroller() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				innerScroller.removeAllViews();
				scroller.setMaxItem(0);
				
				findViewById(R.id.news_loading).setVisibility(View.VISIBLE);
			}
		});
	}
}
