/*
 * Lets the user tag a post with a milestone, either a preset picked from a paged grid or free
 * text, and reports the choice for submission. The in-widget button toggles a slide-up panel held
 * by KBUgcWidgetMan. The panel's pager, grids and custom-text controls are looked up and wired on
 * the first toggle only. Picking a cell or submitting custom text updates the label and icon, then
 * toggles the panel again. getValue later returns idSel and textInput: a preset clears the text,
 * and custom text sets the id to 0. Opening the panel reports focus to the manager, and
 * onSiblingShow closes the panel if it is open.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.kaixinbaby.views.base.DotView;
import com.alvoria.sdk.ui.InOutAnimation;
import com.alvoria.sdk.ui.InOutRelativeLayout;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class KBUgcWidgetMilestone extends KBUgcWidget {

    /**
     * Cells per grid page; with the 3 columns set in getPageViewContent this gives 4 rows per
     * page. Online milestones are split into pages of this size.
     */
    public static int NUM_PER_PAGE = 12;

    private ImageView milestoneImage;
    private TextView milestoneTextView;

    private EditText customText = null;
    private Button customButton;

    /**
     * Selected preset milestone id, sent as "milestone" by getValue; 0 when nothing is picked or
     * when custom text was submitted.
     */
    private int idSel = 0;
    /**
     * Custom milestone text, sent as "custom_milestone"; picking a preset resets it to "" so the
     * id alone carries that choice.
     */
    private String textInput = "";

    private DotView dotView;
    private ViewPager viewPager;
    private MilestonePagerAdapter pagerAdapter;

    /**
     * Whether the panel was last toggled open; every toggleMilestone call flips it, so each call
     * reverses the one before.
     */
    private boolean isShowing;

    public KBUgcWidgetMilestone(Context context) {
        super(context);
    }

    public KBUgcWidgetMilestone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KBUgcWidgetMilestone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    int getContainerId() {
        return R.layout.ugc_widget_milestone;
    }

    @Override
    public void onEnter(Object object) {
        // Only a map holding userinfo with a bootinfo entry preselects a milestone; any other
        // input returns early and leaves the widget visible.
        if (object == null || !(object instanceof HashMap))
            return;

        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) object;
        if (!data.containsKey("userinfo"))
            return;

        @SuppressWarnings("unchecked")
        KXJson bootJson = ((HashMap<String, KXJson>) data.get("userinfo")).get("bootinfo");
        if (bootJson == null)
            return;

        // Preselects the id from boot info without touching the label or icon, which keep their
        // current state.
        idSel = bootJson.getJsonForKey("milestone").getIntForKey("id");

        // hide the widget
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void onInit() {
        milestoneTextView = (TextView) findViewById(R.id.home_text_milestone);
        milestoneTextView.setText(R.string.ugcpub_holder_milestone);
        milestoneImage = (ImageView) findViewById(R.id.icon_milestone);

        // No preset chosen, matching the placeholder label set above.
        idSel = 0;

        // reg action
        View view = findViewById(R.id.home_ugc_button_milestone);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMilestone();
            }
        });

    }

    @Override
    protected void onSiblingShow() {
        // hide the milestone panel when another widget shows
        if (isShowing) {
            // Closing reuses the toggle, so isShowing flips back to false and the out animation
            // plays.
            toggleMilestone();
        }
    }

    private void toggleMilestone() {
        // The panel lives in the layout held by KBUgcWidgetMan, not inside this widget, so its
        // views are looked up there.
        InOutRelativeLayout milestoneLayout = KBUgcWidgetMan.getInstance().getMilestoneLayout();

        // One-time setup: a null viewPager marks the panel as not yet wired. The milestone config
        // is read and the grids built only on the first toggle, so later config changes are not
        // picked up.
        if (viewPager == null) {
            viewPager = (ViewPager) milestoneLayout.findViewById(R.id.home_ugc_bottom_milestone_up_pager);
            dotView = (DotView) milestoneLayout.findViewById(R.id.home_ugc_bottom_milestone_up_dotview);

            customText = (EditText) milestoneLayout.findViewById(R.id.home_ugc_edittext_custom);
            customButton = (Button) milestoneLayout.findViewById(R.id.home_ugc_button_custom);
            customButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCustomSubmit();
                }
            });

            // one grid page per NUM_PER_PAGE milestones
            pagerAdapter = new MilestonePagerAdapter(getPageViewContent());
            // One dot per page; the listener below moves the selected dot as pages change.
            dotView.init(pagerAdapter.getCount());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    dotView.setSelected(arg0);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            viewPager.setCurrentItem(0);

        }

        MilestoneAnimation milestoneAnimation;
        // Closing plays a 200 ms slide down with fade; opening plays a 100 ms slide up.
        if (isShowing) {
            milestoneAnimation = new MilestoneAnimation(InOutAnimation.Direction.OUT,
                    200, milestoneLayout);
        } else {
            milestoneAnimation = new MilestoneAnimation(InOutAnimation.Direction.IN,
                    100, milestoneLayout);
        }

        milestoneLayout.startAnimation(milestoneAnimation);

        // The flag flips after the animation starts, and only the opening direction reports focus
        // to the manager.
        isShowing = !isShowing;
        if (isShowing) {
            KBUgcWidgetMan.getInstance().onFocus(this);
        }
    }

    /**
     * Builds one GridView per page of online milestones from the "milestone" config. Returns an
     * empty list when the config is missing or empty, which leaves the pager with no pages.
     */
    private ArrayList<View> getPageViewContent() {
        ArrayList<View> list = new ArrayList<View>();
        final KXJson json = KBConfigData.getData("milestone");
        if (json != null && json.count() > 0) {
            // get online json array list
            ArrayList<KXJson> displayList = new ArrayList<KXJson>();
            for (int i = 0; i < json.count(); i++) {
                KXJson dataJson = json.getJsonForIndex(i);
                // Only entries whose online field is 1 are shown, in config order.
                if (dataJson.getIntForKey("online") == 1) {
                    displayList.add(dataJson);
                }
            }

            // cell's content
            int pages = (int) Math.ceil(displayList.size() / (double) NUM_PER_PAGE);
            int start = 0;
            for (int i = 0; i < pages; i++) {
                ArrayList<KXJson> pagArrayList = new ArrayList<KXJson>();
                for (int j = start; j < NUM_PER_PAGE + start && j < (displayList.size()); j++) {
                    pagArrayList.add(displayList.get(j));
                }
                final GridView gridView = new GridView(getContext());
                gridView.setNumColumns(3);
                gridView.setVerticalFadingEdgeEnabled(false);
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setSelector(R.drawable.list_selector_no_pressed);
                gridView.setAdapter(new CellAdapter(getContext(), pagArrayList));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                gridView.setLayoutParams(layoutParams);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (id >= 0) {
                            // The item is read from this page's own adapter, so position counts
                            // from the start of the page, not of the whole list.
                            KXJson itemJson = (KXJson) gridView.getAdapter().getItem(position);
                            onItemSel(itemJson);
                        }
                    }

                });

                list.add(gridView);
                start += NUM_PER_PAGE;
            }
        }

        return list;
    }

    private void onItemSel(KXJson json) {

        String nameString = json.getStringForKey("name");
        idSel = json.getIntForKey("id");
        // Label is the selected-prefix string followed by the milestone name.
        String text = String.format(Locale.CHINESE, "%s%s",
                getContext().getString(R.string.ugcpub_holder_milestone_sel), nameString);

        // Choosing a preset discards any custom text so getValue reports only the id.
        textInput = "";
        milestoneTextView.setText(text);
        milestoneTextView.setSelected(true);
        milestoneImage.setImageResource(R.drawable.icon_ugc_widget_milestone_sel);

        // Toggles the panel, whose grid was just tapped, so it closes.
        toggleMilestone();
    }

    private void onCustomSubmit() {
        // Non-empty custom text replaces any preset by setting idSel to 0. Empty input clears the
        // selection back to the placeholder label and plain icon.
        if (customText != null && customText.getText().length() > 0) {
            textInput = customText.getText().toString();
            idSel = 0;
            String text = String.format("%s%s",
                    getContext().getString(R.string.ugcpub_holder_milestone_sel), textInput);
            milestoneTextView.setText(text);
            milestoneTextView.setSelected(true);
            milestoneImage.setImageResource(R.drawable.icon_ugc_widget_milestone_sel);
        } else {
            textInput = "";
            milestoneTextView.setText(R.string.ugcpub_holder_milestone);
            milestoneTextView.setSelected(false);
            milestoneImage.setImageResource(R.drawable.icon_ugc_widget_milestone);
        }

        // hide the milestone panel
        toggleMilestone();
        // close the soft keyboard
        KBUgcSendFragment.INSTANCE.hideKeyboardForCurrentFocus();
    }

    // ---------------------- MilestonePagerAdapter ----------------------
    private static class MilestonePagerAdapter extends PagerAdapter {
        /**
         * Prebuilt page views kept for the adapter's lifetime. instantiateItem and destroyItem
         * only attach and detach them, and each page's key object is its view, which
         * isViewFromObject compares by identity.
         */
        private ArrayList<View> mViewList;

        public MilestonePagerAdapter(ArrayList<View> views) {
            mViewList = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    public static class CellAdapter extends BaseAdapter {
        private ArrayList<KXJson> list;
        private Context context;

        public CellAdapter(Context context, ArrayList<KXJson> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0; the click handler looks the item up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on each call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.ugc_widget_milestone_grid, null);
            KXJson json = (KXJson) getItem(position);

            TextView tv = (TextView) layout.findViewById(R.id.home_ugc_text_milestone_grid);
            tv.setText(json.getStringForKey("name"));
            ImageView iv = (ImageView) layout.findViewById(R.id.home_ugc_icon_milestone_grid);
            String url = json.getStringForKey("url");
            if (url.contains("http://") || url.contains("https://")) {
                ImageLoader.getInstance().displayImage(url, iv);
            } else if (url.contains("@2x")) {
                int drawableId = context.getResources().getIdentifier(
                        url.replace("@2x.png", ""), "drawable",
                        context.getPackageName());
                ImageLoader.getInstance().displayImage("drawable://" + drawableId, iv);
            }

            return layout;
        }

    }

    // ---------------------- MilestoneAnimation ----------------------
    static class MilestoneAnimation extends InOutAnimation {

        public MilestoneAnimation(Direction direction, long durationMillis, View view) {
            super(direction, durationMillis, new View[]{view});
        }

        @Override
        protected void addInAnimation(View[] view) {
            // Slides up from 100 px below into place; this constructor takes absolute pixel
            // offsets.
            TranslateAnimation ta = new TranslateAnimation(0, 0, 100, 0);
            addAnimation(ta);
        }

        @Override
        protected void addOutAnimation(View[] view) {
            TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 100);
            // Fades to 20% opacity while sliding 100 px down.
            AlphaAnimation aa = new AlphaAnimation(1, 0.2f);
            addAnimation(aa);
            addAnimation(ta);
        }
    }


    @Override
    public Object getValue() {
        // Both keys are always present: a preset gives its id with empty text, and custom text
        // gives id 0 with the text.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("milestone", idSel);
        hashMap.put("custom_milestone", textInput);
        return hashMap;
    }

    @Override
    public String getKey() {
        return SUBMIT_KEY_CONTENT;
    }
}
