/*
 * Shows one badge's detail page from the KXJson handed in through show: its icon, name, earning
 * condition and reward. The icon is the full-colour one when the badge's flag is "1" and the grey
 * one otherwise.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.base.OTFragmentActivity;

public class KBInsigniaDetailFragment extends IKFragment {

    /**
     * The badge JSON becomes this fragment's input data, which initialize reads back as mDataIn.
     */
    public static void show(OTFragmentActivity parent, KXJson badeData) {
        parent.pushFragmentToPushStack(KBInsigniaDetailFragment.class, badeData, true);
    }

    @Override
    protected void initialize(ViewGroup contentView) {
        setTitle(getString(R.string.title_insignia_detail));
        // Assumes the input is the KXJson passed by show; any other input type makes this cast
        // throw.
        KXJson badgeJson = (KXJson) mDataIn;
        enableDefaultBackStackButton();
        ImageView insigniaImageView = (ImageView) contentView.findViewById(R.id.insignia_detail_imageview);
        TextView insigniaNameTextView = (TextView) contentView.findViewById(R.id.signia_detail_name);
        TextView insigniaCondTextView = (TextView) contentView.findViewById(R.id.signia_detail_cond);
        TextView insigniaAwardTextView = (TextView) contentView.findViewById(R.id.signia_detail_award);
        if (badgeJson.getStringForKey("flag").equals("1")) {
            ImageLoader.getInstance().displayImage(badgeJson.getStringForKey("icon_super"), insigniaImageView);
        } else {
            ImageLoader.getInstance().displayImage(badgeJson.getStringForKey("icon_super_gray"), insigniaImageView);
        }
        insigniaNameTextView.setText(badgeJson.getStringForKey("badge_name"));
        // The description is placed into the insignia_des format string.
        insigniaCondTextView.setText(String.format(getString(R.string.insignia_des), badgeJson.getStringForKey("description")));
        insigniaAwardTextView.setText(badgeJson.getStringForKey("reward"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_insignia_detail;
    }
}
