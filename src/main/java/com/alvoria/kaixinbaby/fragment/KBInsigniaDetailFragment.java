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
     * The badge JSON travels as the fragment's input data and is read back from mDataIn in
     * initialize.
     */
    public static void show(OTFragmentActivity parent, KXJson badeData) {
        parent.pushFragmentToPushStack(KBInsigniaDetailFragment.class, badeData, true);
    }

    @Override
    protected void initialize(ViewGroup contentView) {
        setTitle(getString(R.string.title_insignia_detail));
        KXJson mJson = (KXJson) mDataIn;
        enableDefaultBackStackButton();
        ImageView mInsigniaImageView = (ImageView) contentView.findViewById(R.id.insignia_detail_imageview);
        TextView mInsigniaNameTextView = (TextView) contentView.findViewById(R.id.signia_detail_name);
        TextView mInsigniaCondTextView = (TextView) contentView.findViewById(R.id.signia_detail_cond);
        TextView mInsigniaAwardTextView = (TextView) contentView.findViewById(R.id.signia_detail_award);
        // A flag of "1" loads the full-colour icon. Any other value loads the gray one.
        if (mJson.getStringForKey("flag").equals("1")) {
            ImageLoader.getInstance().displayImage(mJson.getStringForKey("icon_super"), mInsigniaImageView);
        } else {
            ImageLoader.getInstance().displayImage(mJson.getStringForKey("icon_super_gray"), mInsigniaImageView);
        }
        mInsigniaNameTextView.setText(mJson.getStringForKey("badge_name"));
        // The description is inserted into the insignia_des format string.
        mInsigniaCondTextView.setText(String.format(getString(R.string.insignia_des), mJson.getStringForKey("description")));
        mInsigniaAwardTextView.setText(mJson.getStringForKey("reward"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_insignia_detail;
    }
}
