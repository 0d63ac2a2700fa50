/*
 * Chooses and builds the views for the top of a post detail page. createContentView maps the
 * post's action type to one of four detail view subclasses and returns null for any other type, so
 * callers must handle a missing view. createMileStoneView builds an optional header with a
 * milestone icon and name. It takes them from the action's "milestone" object or, for a custom
 * milestone, from the action's "custom_milestone" text and an icon set in the app configuration.
 */
package com.alvoria.kaixinbaby.ugcdetail.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 宝贝动态详情页的生产工厂，主要是更具ACTION的类型判断出聚体的View
 */
public class DetailViewsFactory {
    /**
     * 创建宝贝动态的内容View
     *
     * @param context
     * @param dataInWrapper
     * @return
     */
    public static BaseDetailViews createContentView(Context context, UgcDetailDataInWrapper dataInWrapper) {

        //图片详情
        return dataInWrapper.getActionType() == UGCType.photo ? new PhotoDetailViews(context, dataInWrapper) :
                //音频详情
                dataInWrapper.getActionType() == UGCType.audio ? new AudioDetailView(context, dataInWrapper) :
                        //专辑详情
                        dataInWrapper.getActionType() == UGCType.album ? new AlbumDetailView(context, dataInWrapper) :
                                //视频详情
                                dataInWrapper.getActionType() == UGCType.video ? new VideoDetailView(context, dataInWrapper) :
                                        null;
    }


    /**
     * 在顶部添加的milestone icon和描述信息
     *
     * @param context
     * @param dataInWrapper
     * @return
     */
    public static View createMileStoneView(Context context, UgcDetailDataInWrapper dataInWrapper) {
        KXJson actionJsonData = dataInWrapper.getActionJsonData();
        // Without action data there is no milestone header, and null is returned.
        if (null != actionJsonData) {
            KXJson mileStoneKxJson = actionJsonData.getJsonForKey("milestone");
            View view = null;
            // A header is built only when the milestone object has entries or the custom flag is
            // non-zero; otherwise view stays null and is returned as null.
            if ((mileStoneKxJson != null && mileStoneKxJson.count() != 0) ||
                    actionJsonData.getIntForKey("is_custom_milestone") != 0) {

                String nameString;
                String urlString;


                // A non-empty milestone object wins over the custom milestone even when the custom
                // flag is also set.
                if (mileStoneKxJson != null && mileStoneKxJson.count() > 0) {
                    nameString = mileStoneKxJson.getStringForKey("name");
                    urlString = mileStoneKxJson.getStringForKey("url");
                } else {
                    nameString = actionJsonData.getStringForKey("custom_milestone");
                    // A custom milestone has no icon of its own, so the icon comes from the global
                    // configuration data.
                    urlString = KBConfigData.getInstance().getConfigData().
                            getStringForKey("custom_milestone_icon");
                }

                // The view is inflated without a parent, so the caller chooses where to add it.
                view = LayoutInflater.from(context).inflate(R.layout.ugc_detail_milestone, null);

                ImageView iconImageView = (ImageView) view.findViewById(R.id.iv_ugc_detail_milestone);
                TextView milestoneText = (TextView) view.findViewById(R.id.tv_ugc_detail_milestone);

                // A null icon URL leaves the icon empty, but the name is still set below.
                if (urlString != null) {
                    // Remote URLs go straight to the image loader; any other string is treated as
                    // the file name of a drawable resource.
                    if (urlString.contains("http://") || urlString.contains("https://")) {
                        ImageLoader.getInstance().displayImage(urlString, iconImageView);
                    } else if (urlString.contains("@2x")) {
                        int drawableId = context.getResources().getIdentifier(urlString.replace("@2x.png", ""), "drawable", context.getPackageName());
                        ImageLoader.getInstance().displayImage("drawable://" + drawableId, iconImageView);
                    } else {
                        // Strips ".png" the same way, e.g. "ms_walk.png" becomes "ms_walk".
                        int drawableId = context.getResources().getIdentifier(urlString.replace(".png", ""), "drawable", context.getPackageName());
                        ImageLoader.getInstance().displayImage("drawable://" + drawableId, iconImageView);
                    }
                }
                milestoneText.setText(nameString);
            }
            return view;
        }
        return null;
    }
}
