/*
 * A mutable holder of the address and title that RichLinkViewTwitter shows and hands out.
 */
package com.tm.mms.TeleMessageClientApp.ui.rich_link_preview;

/**
 * What a link preview shows of a page: its address and title.
 */
public class MetaData {
    /**
     * Both fields start as "", so a preview shown before they are set reads as an empty line, not
     * "null".
     */
    private String mUrl = "";
    private String mTitle = "";

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
