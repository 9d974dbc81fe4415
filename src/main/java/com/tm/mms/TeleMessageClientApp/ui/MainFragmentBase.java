/*
 * Gives main-screen fragments a search field inside the support action bar. handleMenuSearch
 * toggles it: opening inflates the search bar, attaches the shared text watcher and shows the
 * keyboard, and a later call either empties the text or, when asked to cancel, restores the action
 * bar and hides the keyboard. Each edit is normalized and handed to the subclass's handleSearch,
 * and cancelQuery and clearSearchAction are also left to subclasses. mSearchAction must be set
 * before either the watcher or the toggle runs.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

/**
 * Base fragment for the main screen tabs, with a search bar in the action bar.
 */
public abstract class MainFragmentBase extends Fragment {
  protected String searchString = "";
  protected MenuItem mSearchAction;
  protected boolean isSearchOpened = false;


  protected EditText edtSeach;
  protected TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

      String search = s.toString();
      // Doubles each single quote before trimming and lowercasing, so " It's" becomes "it''s".
      if (search.contains("'"))
        search = search.replace("'", "''");

      search = search.trim().toLowerCase();

      // An empty query shows the close icon at half alpha and disables the menu item, while any
      // text shows the full icon, enabled; empty queries still reach handleSearch.
      if (search.length() == 0) {
        mSearchAction.setIcon(null);
        // mutate() keeps the alpha change on this drawable instead of on every user of the same
        // resource.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_search).mutate();
        drawable.setAlpha(128);
        mSearchAction.setIcon(drawable);
        mSearchAction.setEnabled(false);
      }
      else  {
        mSearchAction.setIcon(null);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_search);
        mSearchAction.setIcon(drawable);
        mSearchAction.setEnabled(true);
      }
      handleSearch(search);
    }
  };



protected  abstract void  handleSearch(String search);

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    // For this request code the hosting activity is finished and the app relaunched from its
    // launch intent with an onReturnFromSettingsKey extra; the result reaches the conversation
    // page through MainActivityBase.onActivityResult.
    if(requestCode == 500){
      getActivity().finish();
      Intent i = getContext().
              getPackageManager()
              .getLaunchIntentForPackage(getContext().getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      i.putExtra("onReturnFromSettingsKey", true);
      startActivity(i);
      return;

    }
  }

protected void handleMenuSearch(boolean canelSearch) {
  final ActionBar action = (((ActivityBase) getActivity()).getSupportActionBar()); //get the actionbar


  if (isSearchOpened) { //test if the search is open

    // Cancel closes the search; without it, an open search only has its text emptied, which runs
    // the watcher with an empty query.
    if (canelSearch) {
      //end of customization of actionbar used for search
      if (FlavorConfig.instance().supportCustomActionbar()){
        action.setCustomView(R.layout.clalit_action);
        action.setDisplayShowTitleEnabled(false);
      }else {
        action.setDisplayShowCustomEnabled(false);
        action.setDisplayShowTitleEnabled(true);
      }
      edtSeach.clearFocus();
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
              Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(edtSeach.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      mSearchAction.setIcon(getResources().getDrawable(R.drawable.ic_search));
      cancelQuery();
      isSearchOpened = false;
      getActivity().invalidateOptionsMenu();
    }else {
      edtSeach.setText("");
    }
    // Both the close and the clear paths reset the stored query and let the subclass clear its
    // search action.
    searchString = "";
    clearSearchAction();
  } else { //open the search entry

    action.setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
    action.setCustomView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_bar, null), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));//add the custom view
    action.setDisplayShowTitleEnabled(false); //hide the title
    edtSeach = (EditText) action.getCustomView().findViewById(R.id.edtSearch); //the text editor
    Drawable drawable = getResources().getDrawable(R.drawable.ic_close_search).mutate();
    drawable.setAlpha(128);
    mSearchAction.setIcon(drawable);
    mSearchAction.setEnabled(false);
    //this is a listener to do a search when the text changes
    edtSeach.removeTextChangedListener(textWatcher);
    // Removing the watcher first keeps at most one copy of it on the field.
    edtSeach.addTextChangedListener(textWatcher);


    edtSeach.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes the keyboard's search key; results already update on every edit.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          return true;
        }
        return false;
      }
    });

    edtSeach.requestFocus();
    InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.showSoftInput(edtSeach, InputMethodManager.SHOW_IMPLICIT);

    // The flag is set after setup, and the following invalidateOptionsMenu lets the menu rebuild
    // for the new state.
    isSearchOpened = true;
    getActivity().invalidateOptionsMenu();
  }

  ((ActivityBase)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(isSearchOpened);

}

  abstract protected void cancelQuery();

  abstract protected void clearSearchAction();
}
