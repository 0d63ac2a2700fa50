/*
 * Shows an audio post as a player widget built in code and added to the layout's player holder.
 * show() gives the player the MP3 URL and play time from the post's "sound" entry. The image
 * reported for the post is always a fixed audio icon from resources, not anything taken from the
 * post.
 */
package com.alvoria.kaixinbaby.ugcdetail.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.ugc.KBAudioPlayViewInPicLong;
import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;
import com.alvoria.sdk.utils.KXJson;

/**
 * 音频内容View
 */
public class AudioDetailView extends BaseDetailViews {


    private KBAudioPlayViewInPicLong mAudioPlayView;


    public AudioDetailView(Context context, UgcDetailDataInWrapper dataInWrapper) {
        super(context, dataInWrapper);
        // Inflating with this view as root attaches the layout's children here, which is why
        // findViewById below can find the player holder.
        inflate(context, R.layout.ugc_detail_header_audio, this);

        mAudioPlayView = new KBAudioPlayViewInPicLong(context);
        // The player fills the holder's width and takes the height its content needs.
        RelativeLayout.LayoutParams lypLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAudioPlayView.setLayoutParams(lypLayoutParams);
        ((ViewGroup) findViewById(R.id.ly_player_holder)).addView(mAudioPlayView);
    }

    @Override
    public void show(UgcDetailDataInWrapper dataInWrapper) {
        // Unlike the other detail views, this reads the sound data from the passed wrapper rather
        // than the stored one.
        KXJson soundData = dataInWrapper.getUgcJsonData().getJsonForKey("sound");
        mAudioPlayView.setUp(soundData.getStringForKey("url_mp3"), soundData.getIntForKey("play_time"));
    }

    /**
     * 获取内容的图片（音频图标）
     *
     * @return
     */
    @Override
    public Bitmap getDetailBitmap() {
        // The cast requires the icon resource to be a bitmap image.
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_home_audio);
        return drawable.getBitmap();
    }

}
