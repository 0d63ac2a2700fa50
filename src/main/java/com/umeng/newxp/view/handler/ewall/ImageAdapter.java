/*
 * Adapts a list of promoters to wall item views, building each row with the holder class
 * EWallViewFactory picks for the current category's layout style. A category must be set before
 * getView runs, since the holder class is read from it. When setItemHeight changes the height, the
 * adapter resizes the icons of waterfall holders and tells the image fetcher the new image size.
 * addPromoters appends later pages or replaces the contents on refresh.
 */
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout.LayoutParams;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.AdCategory;
import com.umeng.newxp.common.PromoterMerger;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.ewall.utils.ImageFetcher;
import com.umeng.newxp.view.handler.holder.BaseHolder;
import com.umeng.newxp.view.handler.holder.WaterfallHolder;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private AdCategory category;
    private final Context context;
    private ExchangeDataService exchangeDataService;
    /**
     * 0 means no height has been chosen, so recycled waterfall icons are left at whatever params
     * they already have.
     */
    private int itemHeight = 0;
    private LayoutParams layoutParams;
    private final ImageFetcher imageFetcher;
    private List<Promoter> promoters;

    public ImageAdapter(Context context, List<Promoter> promoters, ImageFetcher imageFetcher) {
        this .context = context;
        this .promoters = promoters;
        // Until setItemHeight is called, new waterfall icons fill their cell in both directions.
        this .layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this .imageFetcher = imageFetcher;
    }

    @Override
    public int getCount() {
        return this .promoters == null ? 0 : this .promoters.size();
    }

    @Override
    public Object getItem(int position) {
        return this .promoters == null ? null : this .promoters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while items are appended; a replacing
        // addPromoters can give an id a different item.
        return (long) position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        BaseHolder baseHolder;
        if (view == null) {
            baseHolder = BaseHolder.createHolder(EWallViewFactory.getHolderClass(this .category.layoutStyle, this .category.viewConfig), this .context);
            view = baseHolder.rootView;
            if (baseHolder instanceof WaterfallHolder) {
                ((WaterfallHolder) baseHolder).iconView.setLayoutParams(this .layoutParams);
            }
        } else {
            // Recycling relies on each row's tag holding the holder that built it.
            baseHolder = (BaseHolder) view.getTag();
        }
        // Once a height is set, a waterfall icon whose height differs gets the current params. This casts
        // the holder to WaterfallHolder.
        if (this .itemHeight > 0 && baseHolder instanceof WaterfallHolder && ((WaterfallHolder) baseHolder).iconView.getLayoutParams().height != this .itemHeight) {
            ((WaterfallHolder) baseHolder).iconView.setLayoutParams(this .layoutParams);
        }
        // The same holder instance is rebound for each position it is recycled into.
        baseHolder.bindPromoter(this .promoters.get(position), this .imageFetcher, position,  this . exchangeDataService);
        return view;
    }

    public void addPromoters(List<Promoter> list, boolean clear) {
        if (clear) {
            // On clear a fresh list is created, so the list passed to the constructor is no longer
            // touched by later adds.
            this .promoters = null;
        }

        if (this .promoters == null) {
            this .promoters = new ArrayList();
        }

        if (list != null) {
            // Only what PromoterMerger.filterDuplicates returns for the current list and the
            // incoming page is appended. A null page just ensures the list exists.
            this .promoters.addAll(PromoterMerger.filterDuplicates(this .promoters, list));
        }

    }

    public void setItemHeight(int height) {
        // An unchanged height is ignored, which avoids a redraw.
        if (height != this .itemHeight) {
            this .itemHeight = height;
            // For example, setItemHeight(300) gives params MATCH_PARENT by 300. After
            // notifyDataSetChanged, getView gives those params to any recycled waterfall icon
            // whose height is not 300.
            this .layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, this .itemHeight);
            this .imageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

    }

    public int getItemHeight() {
        return this .itemHeight;
    }

    public void setCategory(AdCategory adCategory) {
        this .category = adCategory;
    }

    public void setExchangeDataService(ExchangeDataService exchangeDataService) {
        this .exchangeDataService = exchangeDataService;
    }

}
