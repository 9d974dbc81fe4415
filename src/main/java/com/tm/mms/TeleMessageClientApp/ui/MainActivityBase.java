/*
 * Hosts the main screen: a view pager of up to two pages, with conversations at index 0 and call
 * history at index 1. The tab strip is shown only when the flavor config allows two pages.
 * onCreate applies a theme looked up by name, builds the tabs and pager, and wires a floating
 * button whose click goes to whichever page is current. onResume restyles the selected tab,
 * refreshes the missed-call badge and acts once on launch intent extras, and EventBus
 * subscriptions live between onResume and onPause. Back presses, activity results and new intents
 * reach the conversation page through the adapter's cache of live fragments.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.ObserverEvent;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen with tabs for the existing conversations and the calls history.
 */
public class MainActivityBase extends ActivityBase implements ShowSnakeBarInterface{
  /**
   * Pager index of each page; the adapter's getItem maps index 0 to the conversation list and
   * every other index to call history.
   */
  public static int CONVERSATION_FRAGMENT_IND = 0;//existing conversations
  public static int CALLS_FRAGMENT_IND = 1;//Calls history
  View floatingActionButtonContainer;
  private CoordinatorLayout mainLayoutl;
  private ViewPager viewPager;
  /**
   * Set in onCreate to 1 when the enterprise number promotion is off, else 2. With 1 no tabs are
   * created, so setBadged and the tab styling in onResume skip their work.
   */
  private int numOfPages = 2;
  private TabLayout tabLayout;
  private MainActivityPagerAdapter mainActivityPagerAdapter;
  private AppBarLayout appBarLayout;
  private final String TAG = "MainActivity";
  private boolean appBarStatus = true;
  private FloatingActionButtonController mFloatingActionButtonController;
  private String[] pageTitle;
  protected ImageButton button;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String skinStyle = PrefManager.getSkinPref(getApplicationContext());
    String appName = CommonUtils.getAppType(getBaseContext());
    // Builds a style name from the skin and app type, e.g. skin S and app type A give
    // "AndroidTheme.S.A"; getIdentifier returns 0 when no such style exists.
    int resID = getResources().getIdentifier("AndroidTheme." + skinStyle + "." + appName, "style", getPackageName());
    Log.d(TAG, "skinStyle: " + skinStyle);
    Log.d(TAG, " resID: " + resID);
    // Must run before setContentView so the views inflated below take this theme.
    setTheme(resID);//change the theme of the App here
    // Any exception from handleActionBar is printed and ignored, so the layout is still set up.
    try {
      handleActionBar();
    }catch (Exception e){
      e.printStackTrace();
    }
    setContentView(R.layout.main_activity_layout);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setNestedScrollingEnabled(true);
    setSupportActionBar(toolbar);
    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    pageTitle = new String[]{getString(R.string.chats_tab_title), getString(R.string.calls_tab_title)};

    if (!FlavorConfig.instance().isShowEnterpriseNumberPromotion()) {
      numOfPages = 1;
    }else
      numOfPages = 2;

    // Each tab uses a custom view holding its title and a badge container, which setBadged and the
    // tab listener later look up by id.
    if (numOfPages > 1) {
      for (int i = 0; i < numOfPages; i++) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(R.layout.badged_tab);
        TextView tabTextView = ((TextView) tab.getCustomView().findViewById(R.id.tab_text));
        tabTextView.setText(pageTitle[i]);
        tabLayout.addTab(tab);
      }
      tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }else{
      // Single page: the strip is hidden and no tabs are added.
      tabLayout.setVisibility(View.GONE);
    }

    mainLayoutl = (CoordinatorLayout) findViewById(R.id.main_layout);
    appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
    viewPager = (ViewPager) findViewById(R.id.pager);
    // The adapter takes numOfPages as its page count, so with one page only the conversation list
    // exists.
    mainActivityPagerAdapter = new MainActivityPagerAdapter(getSupportFragmentManager(), numOfPages, this);
    viewPager.setAdapter(mainActivityPagerAdapter);
    // Extends the tab-sync listener so a swipe also moves the tab indicator; arriving at page 1
    // first clears any conversation selection.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
        @Override
        public void onPageSelected(int position) {
            if(position == 1){
                exitSelection();
            }
          super.onPageSelected(position);

        }
      });

    // Tab taps move the pager; with the page listener above, tabs and pages stay in step both
    // ways.
    tabLayout.setOnTabSelectedListener(onTabSelectedListener(viewPager));
    button = (ImageButton) findViewById(R.id.floating_action_button);

    // Delegates to the current page, which must implement ImainFragments, then clears any
    // selection in the conversation list.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ImainFragments) mainActivityPagerAdapter.getFragment(viewPager.getCurrentItem())).actionButtonClicked(MainActivityBase.this);
        exitSelection();
      }
    });

    getSupportActionBar().setTitle(FlavorConfig.instance().getAppName(this));
    floatingActionButtonContainer = findViewById(R.id.floating_action_button_container);
    mFloatingActionButtonController =
            new FloatingActionButtonController(this, floatingActionButtonContainer, button);
    // When sending is not allowed the button area starts hidden; onResume and the tab listener
    // apply the same rule again.
    if(!FlavorConfig.instance().isAllowSending())
      floatingActionButtonContainer.setVisibility(View.INVISIBLE);
    turnOffToolbarScrolling(MainActivity.CONVERSATION_FRAGMENT_IND);//turn scroll off as the tab will always be "Chats"
  }

  /**
   * Returns true only when the conversation page exists and has at least one checked conversation,
   * after unchecking them; onBackPressed uses the result to decide whether the press was consumed.
   */
  protected boolean exitSelection() {
    ConversationListActivity fragment = getConversationFragment();
    if(fragment != null && fragment.mListAdapter != null
            && fragment.mListAdapter.getSelectedConversationList().size() > 0){
      fragment.uncheckItems();
      return true;
    }
    return false;
  }

  @Override
  protected void setBlendedColor(int color) {
    tabLayout.setBackgroundColor(color);
    super.setBlendedColor(color);
  }

  @Override
  public void onBackPressed() {
    // With a selection, the first back press only clears it and the next one leaves the activity.
    boolean consumed = exitSelection();
    if(!consumed)
      super.onBackPressed();
  }

  /**
   * Reads page 0 from the adapter's live cache; null when it was never instantiated, was destroyed
   * or collected, or is not a ConversationListActivity.
   */
  protected ConversationListActivity getConversationFragment() {
    Fragment fragment = mainActivityPagerAdapter.getFragment(0);
    if(fragment instanceof ConversationListActivity){
      return (ConversationListActivity) fragment;
    }
    return null;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Icon and description follow the current page: the message icon on page 0, the dialer icon on
    // any other page.
    button.setImageResource(viewPager.getCurrentItem() == 0 ? R.drawable.icon_message_transparent_background : R.drawable.icon_dailer_transparent_background);
    button.setContentDescription(getString(viewPager.getCurrentItem() == 0 ? R.string.new_message_button_content_description : R.string.action_menu_dialpad_button));
    Fragment currentPage = mainActivityPagerAdapter.getFragment(viewPager.getCurrentItem());
    if (currentPage != null)
      ((ImainFragments) currentPage).updateToolbarBehaviour();

    // Paired with the unregister in onPause, so the event handlers below run only while the
    // activity is resumed.
    EventBus.getDefault().register(this);
    if (numOfPages > 1) {
      TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
      TextView tabTextView = ((TextView) tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView().findViewById(R.id.tab_text));
      tabTextView.setTypeface(null, Typeface.BOLD);
      tabTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
      // The badge gets 0, which hides it, when there is no enterprise number or sending is not
      // allowed; otherwise it gets the count of missed calls not yet viewed, e.g. 3 shows "3" on
      // the calls tab.
      int missedCounter = (!CommonUtils.hasEnterpriseNumber(this) || !FlavorConfig.instance().isAllowSending()) ? 0 : WebRtcHelper.getCountNotViewsMissCalls(this);
      setBadged(1, missedCounter);
    }

    Intent intent = getIntent();

    if (intent != null) {
      // Any positive "history" value opens the calls page and takes precedence over open_compose.
      int tab = intent.getIntExtra("history", 0);
      boolean openCompose = intent.getBooleanExtra("open_compose", false);
      boolean used = intent.getBooleanExtra("used", false);
      if (tab > 0) {
        viewPager.setCurrentItem(1);
        // once: a later resume keeps the page the user chose
        intent.removeExtra("history");
      }else if(openCompose && !used && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0){
        // Open the compose screen of the conversation, only once per intent
        long id = intent.getLongExtra("id", 0);
        // The mark is stored on the intent itself, which onNewIntent replaces, so a new launch can
        // open compose again.
        intent.putExtra("used", true);
        // Loads the conversation by the id extra (0 when absent) and passes its first recipient's
        // number to the flavor config to build the compose intent.
        Conversation conv = Conversation.get(TeleMessageApp.getTeleMessageAppContext(), id, true);
        Intent newIntent = FlavorConfig.instance().createIntentFromMessagingNotification(this, conv.getRecipients().get(0).getNumber(), id);
        // Starts it in a new task, reuses an instance already on top, and clears activities above
        // an existing one.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
      }
    }

    // Applied after the intent handling, so the floating button stays hidden whenever sending is
    // not allowed.
    if(!FlavorConfig.instance().isAllowSending())
      button.setVisibility(View.INVISIBLE);
  }

  /**
   * change the badge count of the tab (missed Calls, And new Message)
   * @param index - tab index
   * @param quantity - number that will be shown on the badge
   */
  public void setBadged(int index, int quantity) {
    // With one page no tabs were created, so there is nothing to badge.
    if (numOfPages == 1)
      return;
    TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
    TabLayout.Tab tab = tabs.getTabAt(index);
    View badgeCotainer = tab.getCustomView().findViewById(R.id.badgeCotainer);
    // A zero or negative count hides the badge container; the count text is set only when the
    // badge view exists.
    if(quantity > 0){
      TextView badge = ((TextView) tab.getCustomView().findViewById(R.id.badge));
      if(badge != null)
              badge.setText("" + quantity);
      badgeCotainer.setVisibility(View.VISIBLE);
    }else {
      badgeCotainer.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);

  }

  private TabLayout.OnTabSelectedListener onTabSelectedListener(final ViewPager viewPager) {
    return new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {

        // Button visibility by case: the calls tab with sending allowed and voice calls on is
        // visible; the calls tab with voice calls off while the promotion is shown is hidden; any
        // other case is visible only when sending is allowed. E.g. sending allowed, voice off,
        // promotion on, tab 1 gives hidden.
        if(FlavorConfig.instance().isAllowSending() &&
                CommonUtils.getVoiceCallFlag(MainActivityBase.this)
                && tab.getPosition() == 1) {
          floatingActionButtonContainer.setVisibility(View.VISIBLE);
        }else if(!CommonUtils.getVoiceCallFlag(MainActivityBase.this)
                && FlavorConfig.instance().isShowEnterpriseNumberPromotion() && tab.getPosition() == 1){
          floatingActionButtonContainer.setVisibility(View.INVISIBLE);
        }else if(FlavorConfig.instance().isAllowSending()) {
                floatingActionButtonContainer.setVisibility(View.VISIBLE);
        } else
        floatingActionButtonContainer.setVisibility(View.INVISIBLE);
        viewPager.setCurrentItem(tab.getPosition());
        button.setImageResource(tab.getPosition() == 0 ? R.drawable.icon_message_transparent_background : R.drawable.icon_dailer_transparent_background);
        button.setContentDescription(getString(tab.getPosition() == 0 ? R.string.new_message_button_content_description : R.string.action_menu_dialpad_button));
        // Re-expands the app bar so the toolbar is not left scrolled away on the newly shown page.
        appBarLayout.setExpanded(true, true);

        TextView tabTextView = ((TextView) tab.getCustomView().findViewById(R.id.tab_text));
        tabTextView.setTypeface(null, Typeface.BOLD);
        tabTextView.setTextColor(ContextCompat.getColor(MainActivityBase.this, android.R.color.black));
        View badgeContainer = tab.getCustomView().findViewById(R.id.badgeCotainer);
        // A visible badge gets the dark background while its tab is selected; onTabUnselected
        // switches it to grey.
        if(badgeContainer.getVisibility() == View.VISIBLE){
          badgeContainer.setBackgroundResource(R.drawable.notifications_background_black);
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        TextView tabTextView = ((TextView) tab.getCustomView().findViewById(R.id.tab_text));
        tabTextView.setTypeface(null, Typeface.NORMAL);
        tabTextView.setTextColor(ContextCompat.getColor(MainActivityBase.this, R.color.un_selected_tab));
        // Whichever tab loses selection, the calls-tab badge at index 1 is cleared, so the
        // missed-call count disappears once the user switches tabs.
        setBadged(1,0);
        View badgeContainer = tab.getCustomView().findViewById(R.id.badgeCotainer);
        if(badgeContainer.getVisibility() == View.VISIBLE){
          badgeContainer.setBackgroundResource(R.drawable.notifications_background_grey);
        }
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    };
  }


  @Override
  protected void setStarredMessageTitle() {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes results on to the conversation page, when it is live, where MainFragmentBase handles
    // its own request code.
    Fragment conversationsPage = mainActivityPagerAdapter.getFragment(0);
    if (conversationsPage != null)
      conversationsPage.onActivityResult(requestCode, resultCode, data);

  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Stores the new intent so the onResume that follows reads its extras instead of the old ones.
    setIntent(intent);
    if (mainActivityPagerAdapter != null && mainActivityPagerAdapter.getFragment(0) != null) {
      // Casts page 0 to ConversationListActivity whenever it is live.
      ConversationListActivity conversationfmt = (ConversationListActivity) mainActivityPagerAdapter.getFragment(0);
      conversationfmt.privateOnStart();
    }
  }

  @Override
  public void handleBackgroundEvent(int status, Bundle bundle) {
    WebRtcHelper.handleBackgroundEvent(this, mainActivityPagerAdapter, status, bundle, TAG);
  }

  /**
   * Acts only when the given page is current; a scroll flag value of 0 keeps the toolbar from
   * scrolling away.
   */
  public void turnOffToolbarScrolling(int insdex) {
    if (viewPager.getCurrentItem() == insdex) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar_layout);
      AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
      p.setScrollFlags(0);
      toolbar.setLayoutParams(p);
    }
  }

  /**
   * Same current-page check; replacing the flags with the value 5 undoes turnOffToolbarScrolling.
   */
  public void turnOnToolbarScrolling(int index) {
    if (viewPager.getCurrentItem() == index) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar_layout);
      AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
      p.setScrollFlags(5);
      toolbar.setLayoutParams(p);
    }
  }

  @Override
  public void showSnackBar() {
    WebRtcHelper.showSnackBar(mainLayoutl, mainActivityPagerAdapter);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);
  }


  /**
   * Delivered on the main thread because the handler touches views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(SnackBarEvent event) {
    WebRtcHelper.showSnackBarPermissions(this, mainLayoutl);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(BadgeEvent event) {
    // The unread thread count goes on the conversations tab at index 0; setBadged ignores it when
    // there is a single page.
    setBadged(0, event.getUnreadThreads());
  }

  @Override
  public int getBackgroundId() {
    return R.drawable.star_messages_background;
  }

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onMessageEvent(ObserverEvent event) {
  }

  @Override
  public boolean registerBackgroundEvent() {
    return true;
  }

}
