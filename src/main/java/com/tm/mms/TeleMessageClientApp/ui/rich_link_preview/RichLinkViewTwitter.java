/*
 * A TextView that shows a link preview as "title\naddress". setLink downloads the page on a new
 * thread, takes its <title> with a regex, and posts the result to the main thread, which shows it
 * and calls the listener. mRequests numbers every link set, either by setLink or by
 * setLinkFromMeta, and a download only shows its result if no later link was set in the meantime.
 * This matters when a recycled view is given a new message before the old page arrives.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A link's preview under a message: the page's title and address, read from the page.
 */
public class RichLinkViewTwitter extends TextView {
    /**
     * Group 1 is the text between the tags, and the opening tag may carry attributes. A title that
     * holds another tag has a '<' inside it and does not match, so the address is used as the
     * title instead.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
    private MetaData mMetaData = new MetaData();
    /** Counts the links set; a page that arrives after another link was set is not shown. */
    private int mRequests;

    public RichLinkViewTwitter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetaData getMetaData() {
        return mMetaData;
    }

    public void setLinkFromMeta(MetaData metaData) {
        // Bumping the count here makes any download started earlier stale, so shown metadata is
        // never overwritten by an older request.
        mRequests++;
        mMetaData = metaData;
        setText(metaData.getTitle() + "\n" + metaData.getUrl());
    }

    /** The preview's colours: those of a sent bubble or of a received one. */
    public void setBackground(boolean sentFromMe) {
        setBackgroundResource(sentFromMe ? R.drawable.blue_bubble : R.drawable.white_bubble);
        setTextColor(getResources().getColor(sentFromMe ? R.color.text_sent : R.color.text_in));
    }

    /** Reads the page's title off the main thread; the listener's onSuccess comes on the main thread. */
    public void setLink(final String url, final ViewListener listener) {
        // The number is taken on the calling thread, and the check below compares it on the main
        // thread. Both run where the view's fields are used.
        final int request = ++mRequests;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url.startsWith("http") ? url : "http://" + url).openConnection();
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);
                    String page;
                    try (InputStream in = con.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                        // The "\A" delimiter makes the whole stream one token, so the page is read
                        // in full. An empty body gives "".
                        page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                    } finally {
                        // The connection is released whether or not reading failed, before the
                        // page is parsed.
                        con.disconnect();
                    }
                    Matcher m = TITLE.matcher(page);
                    final MetaData metaData = new MetaData();
                    metaData.setUrl(url.replace("http://", "").replace("https://", ""));
                    // A page with no title shows the address as given by the caller as its title.
                    metaData.setTitle(m.find() ? m.group(1).trim() : url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A later setLink or setLinkFromMeta has changed mRequests, so this
                            // page belongs to a link the view no longer shows.
                            if (request != mRequests) {
                                return;
                            }
                            setLinkFromMeta(metaData);
                            listener.onSuccess(true);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, such as a bad address, a timeout or an I/O error, is reported
                    // here on the worker thread, not the main thread. Nothing is shown in that
                    // case.
                    listener.onError(e);
                }
            }
        }).start();
    }
}
