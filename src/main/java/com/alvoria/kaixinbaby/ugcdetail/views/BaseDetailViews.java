/*
 * Common base for the post detail header views. It keeps the post data passed at construction for
 * subclasses, and each subclass must render that data in show() and supply an image for the post
 * in getDetailBitmap().
 */
package com.alvoria.kaixinbaby.ugcdetail.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.ugcdetail.UgcDetailDataInWrapper;

/**
 * 宝贝动态详情页的View
 */
public abstract class BaseDetailViews extends RelativeLayout {

    /**
     * Set only by the data constructor; the attribute-set constructor leaves it null.
     */
    protected UgcDetailDataInWrapper mDataInWrapper;

    /**
     * 构造宝贝动态详情页的View
     *
     * @param context
     * @param dataInWrapper
     */
    public BaseDetailViews(Context context, UgcDetailDataInWrapper dataInWrapper) {
        super(context);
        mDataInWrapper = dataInWrapper;
    }

    public BaseDetailViews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * 展示数据
     *
     * @param dataInWrapper
     */
    public abstract void show(UgcDetailDataInWrapper dataInWrapper);


    /**
     * 获取内容的图片
     *
     * @return
     */
    public abstract Bitmap getDetailBitmap();

}
