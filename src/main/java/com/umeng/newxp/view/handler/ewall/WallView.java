/*
 * Builds the title bar and body of the wall screen inside a given root view, picking layouts and
 * indicator colors by WallStyle. Only ELECTRICITY_WALL gets a search field, whose views are wired
 * to this package's listeners. Those listeners call back into search, setSearchMode and
 * onBackPressed. The keyboard state reported by the root layout decides whether a search or a back
 * press hides the keyboard first. setService must be called before search.
 */
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.umeng.newxp.LayoutStyle;
import com.umeng.newxp.ViewConfig;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.UMWall;

public class WallView {

    FragmentActivity activity;

    static final String TAG = UMWall.class.getCanonicalName();

    /**
     * Holds the last state reported by KeyboardStateListener, and stays 0 until a state is
     * reported. search and onBackPressed compare it with KEYBOARD_SHOWN.
     */
    int keyboardState;

    private UMWall.ServiceZygote service;

    WallStyle wallStyle;

    View rootView;
    ViewGroup titleContainer;
    ViewGroup contentContainer;
    View backButton;
    View logoLayout;
    View searchLayout;
    EditText searchEdit;
    View titleSearchButton;
    InputMethodManager inputMethodManager;
    /**
     * Created only by initSearch, so it is null for styles other than ELECTRICITY_WALL;
     * onBackPressed checks for that.
     */
    SearchHelper searchHelper;

    /**
     * Looks up the title and content containers once; buildTitle and buildBody refill them.
     */
    public WallView(View rootView, FragmentActivity activity, WallStyle wallStyle) {
        this.rootView = rootView;
        this.activity = activity;
        this.wallStyle = wallStyle;
        titleContainer = (ViewGroup)rootView.findViewById(IDMapper.umeng_xp_ew_title_layout(activity));
        contentContainer = (ViewGroup)rootView.findViewById(IDMapper.umeng_xp_content(activity));
    }

    public View buildTitle() {
        titleContainer.removeAllViews();
        switch (wallStyle) {
            case ELECTRICITY_WALL:
                // The search views exist only in this title layout, so initSearch has to run after
                // the inflate.
                View.inflate(activity, IDMapper.layout_umeng_xp_hl_title_tb(activity), titleContainer);
                initSearch();
                break;
            default:
                View.inflate(activity, IDMapper.layout_umeng_xp_hl_title_default(activity), titleContainer);
                backButton = rootView.findViewById(IDMapper.umeng_xp_ew_title_back(activity));
                backButton.setOnClickListener(new WallBackListener(this));
                break;
        }
        return rootView;
    }

    public void setService(UMWall.ServiceZygote service) {
        this.service = service;
    }

    private void initSearch() {

        // Every lookup goes through rootView, whichever container holds the view. The cast below
        // requires rootView to be a KeyboardListenRelativeLayout.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        searchEdit = (EditText) rootView.findViewById(IDMapper.umeng_xp_ew_search_edit(activity));
        searchLayout = rootView.findViewById(IDMapper.umeng_xp_ew_layout_search(activity));
        ImageButton voiceButton = (ImageButton) rootView.findViewById(IDMapper.umeng_xp_ew_voice_search(activity));
        logoLayout = rootView.findViewById(IDMapper.umeng_xp_ew_layout_logo(activity));
        backButton = rootView.findViewById(IDMapper.umeng_xp_ew_title_back(activity));
        backButton.setOnClickListener(new WallCancelListener(this));
        ((KeyboardListenRelativeLayout)rootView).setOnKeyboardStateChangedListener(new KeyboardStateListener(this));
        titleSearchButton = rootView.findViewById(IDMapper.umeng_xp_ew_title_search(activity));

        searchHelper = new SearchHelper(activity);

        if (titleSearchButton != null) {
            titleSearchButton.setOnClickListener(new SearchTitleClickListener(this));

            // The voice button's icon and action follow voice availability. The voice icon starts
            // voice search; the delete icon clears the field and goes back.
            boolean voiceMode = searchHelper.isVoiceAvailable();

            if (voiceMode) {
                voiceButton.setImageResource(IDMapper.drawable_umeng_xp_ew_voice_search(activity));
            } else {
                voiceButton.setImageResource(IDMapper.drawable_umeng_xp_ew_title_delete(activity));
            }

            voiceButton.setOnClickListener(new VoiceButtonClickListener(this, voiceMode));
        }

        if(searchEdit!=null){
            // The field takes plain text and its action key is GO, which
            // SearchEditorActionListener accepts along with SEARCH and IME_NULL.
            searchEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
            searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        }

    }

    /**
     * true shows the logo and hides the search field. false does the reverse, focuses the field
     * and posts ShowKeyboardTask 300 ms later on the calling thread's looper.
     */
    void setSearchMode(boolean searchMode) {
        if (searchMode) {
            logoLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        } else {
            logoLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
            new Handler().postDelayed(new ShowKeyboardTask(this), 300);
        }
    }

    public void search(String keyword) {

        // The keyword fills the first two category arguments, and the category asks for TB_ITEM
        // views in a WATERFALL layout.
        AdCategory category = new AdCategory(keyword, keyword, -1, ViewConfig.TB_ITEM, LayoutStyle.WATERFALL);

        ExchangeDataService dataService = service.fork(2, category);

        searchHelper.search(keyword, activity.getSupportFragmentManager(), dataService);

        setSearchMode(true);

        // Hides the keyboard only when the last reported state is KEYBOARD_SHOWN.
        if (keyboardState == KeyboardListenRelativeLayout.KEYBOARD_SHOWN) {
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), 0);
        }
        searchEdit.setText("");
    }

    /**
     * In order: a KEYBOARD_SHOWN state closes search, then existing results are cleared, and
     * otherwise the activity finishes.
     */
    public void onBackPressed() {
        if (keyboardState == KeyboardListenRelativeLayout.KEYBOARD_SHOWN) {
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().peekDecorView().getWindowToken(), 0);
            setSearchMode(true);
            if (searchHelper != null) {
                searchHelper.reset();
            }
        } else if (searchHelper != null && searchHelper.hasResults()) {
            setSearchMode(true);
            if (searchHelper != null) {
                searchHelper.reset();
            }
        } else {
            activity.finish();
        }
    }

    /**
     * Fills the content container by style, then styles the page indicator, which every body
     * layout has to contain.
     */
    public View buildBody() {
        contentContainer.removeAllViews();
        switch (wallStyle) {
            case ELECTRICITY_WALL:
                View.inflate(activity, IDMapper.layout_umeng_xp_hl_body_tb(activity), contentContainer);
                // initSearch runs again after the body inflates. It looks the search views up
                // afresh and replaces their listeners and the SearchHelper.
                initSearch();
                break;
            default:
                View.inflate(activity, IDMapper.layout_umeng_xp_hl_body_default(activity), contentContainer);
                break;
        }
        TabPageIndicator indicator = (TabPageIndicator) contentContainer.findViewById(IDMapper.umeng_xp_ew_pageIndicator(activity));
        styleIndicator(indicator);
        return rootView;
    }

    private void styleIndicator(TabPageIndicator indicator) {
        // One array holds mixed values: slot 0 is a drawable resource id for tab backgrounds, slot
        // 1 the text color and slot 2 the selected text color.
        int[] colorRes = null;
        switch (wallStyle) {
            case ELECTRICITY_WALL:
                colorRes = new int[3];
                colorRes[0] = IDMapper.drawable_umeng_xp_hl_indicator_tb(activity);
                colorRes[1] = Color.rgb(203, 203, 203);
                colorRes[2] = Color.WHITE;
                break;
            default:
                colorRes = new int[3];
                colorRes[0] = IDMapper.drawable_umeng_xp_hl_indicator_default(activity);
                colorRes[1] = Color.DKGRAY;
                colorRes[2] = Color.BLACK;
                break;
        }

        indicator.setTabBackground(colorRes[0]);
        indicator.setTextColor(colorRes[1]);
        indicator.setColorSelected(colorRes[2]);
    }

    /**
     * ELECTRICITY_WALL has its own branches, and HANDLER_LIST takes every default branch.
     */
    public enum WallStyle {
        HANDLER_LIST, ELECTRICITY_WALL
    }
}
