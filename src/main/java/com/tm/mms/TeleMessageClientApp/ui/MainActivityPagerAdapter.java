/*
 * Supplies the main pager's pages: the conversation list at index 0 and WebRtcHelper's
 * call-history fragment at any other index, up to the count given at construction.
 * FragmentPagerAdapter may reuse fragments it restored itself without calling getItem, so each
 * fragment returned by instantiateItem is recorded under its position as a weak reference.
 * getFragment reads that record.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.lang.ref.WeakReference;

/**
 * Adapter for the MainActivity pager.
 */
public class MainActivityPagerAdapter extends FragmentPagerAdapter {
  int numOfTabs;
  Context context;
  private final SparseArray<WeakReference<Fragment>> instantiatedFragments = new SparseArray<WeakReference<Fragment>>();

  /**
   * Leaves numOfTabs at 0 and context null, so getCount reports no pages.
   */
  public MainActivityPagerAdapter(FragmentManager fm) {
    super(fm);


  }

  public MainActivityPagerAdapter(FragmentManager fm, int numOfTabs, Context context) {
    super(fm);
    this.numOfTabs = numOfTabs;
    this.context = context;
  }

  @Override
  public Fragment getItem(int index) {
    if (index == 0)
      return ConversationListActivity.getInstance();
    else
      return WebRtcHelper.getCallHistoryFragment(context);
  }

  @Override
  public int getCount() {
    return numOfTabs;
  }

  @Override
  public Object instantiateItem(ViewGroup container, final int position) {
    final Fragment fragment = (Fragment) super.instantiateItem(container, position);
    instantiatedFragments.put(position, new WeakReference<Fragment>(fragment));
    return fragment;
  }

  @Override
  public void destroyItem(final ViewGroup container, final int position, final Object object) {
    // Dropped here so getFragment returns null for a page whose fragment was torn down.
    instantiatedFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  @Nullable
  public Fragment getFragment(final int position) {
    final WeakReference<Fragment> wr = instantiatedFragments.get(position);
    if (wr != null) {
      return wr.get();
    } else {
      return null;
    }
  }

}
