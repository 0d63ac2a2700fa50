/*
 * Builds and fills one grid cell showing a UMEWallPromoter's image, title and price. createView
 * inflates the layout and caches the child views. bindPromoter must come after it, because it
 * writes to those cached views, and it expects params in the order image fetcher, Integer index,
 * ExchangeDataService. Promoters of any other type are ignored.
 */
package com.umeng.newxp.view.handler.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.ewall.IDMapper;
import com.umeng.newxp.view.handler.ewall.UMEWallPromoter;
import com.umeng.newxp.view.handler.ewall.utils.ImageFetcher;

public class GridItemHolder extends BaseHolder {

    ImageView iconView;
    TextView titleView, priceView;
    Context context;

    protected GridItemHolder() {
    }

    @Override
    protected View createView(final Context context) {
        this.context = context;
        this.rootView = View.inflate(context, IDMapper.layout_umeng_xp_hl_template_item_gaigai(context), null);

        iconView = (ImageView) rootView.findViewById(IDMapper.umeng_xp_ew_item_imv(context));
        titleView = (TextView) rootView.findViewById(IDMapper.umeng_xp_ew_item_describle(context));
        priceView = (TextView) rootView.findViewById(IDMapper.umeng_xp_ew_item_price(context));

        rootView.setTag(this);
        return this.rootView;
    }

    @Override
    public <T extends Promoter> void bindPromoter(T promoter, Object... params) {
        if (promoter instanceof UMEWallPromoter) {
            UMEWallPromoter p = (UMEWallPromoter) promoter;
            ImageFetcher fetcher = (ImageFetcher) params[0];
            int index = (Integer) params[1];
            ExchangeDataService dataService = (ExchangeDataService) params[2];
            iconView.setTag(p.img);

            // A positive promoterPrice takes priority; otherwise the plain price is used, even
            // when it is zero or negative.
            double price = 0;
            if (p.promoterPrice > 0) {
                price = p.promoterPrice;
            } else {
                price = p.price;
            }

            String priceTx = "";

            // Prices above 100000 are shown in units of 10000 with one decimal. For example,
            // 123456 gives (int)123.456 = 123, then 123.0/10 = 12.3, so the text is "12.3万".
            // Otherwise the double is printed as it is, and a non-positive price shows "0.0".
            if (price > 100000.0) {
                float tmpprice = (int) (price / 1000.0f);
                priceTx = tmpprice / 10 + "万";
                priceView.setText(priceTx);
            } else {
                if (price > 0) {
                    priceTx += price;
                } else {
                    priceTx += 0.0;
                }
                priceView.setText(priceTx);
            }

            rootView.setOnClickListener(new GridItemClickListener(this, index, dataService, p));

            titleView.setText(p.title);

            // Clearing first hides a reused cell's old bitmap. Replacing its drawable also stops
            // any older load task from attaching its result to this view.
            iconView.setImageBitmap(null);
            iconView.setTag(p.img);
            fetcher.loadImage(p.img, iconView);
        }
    }
}
