/*
 * Builds and fills one waterfall cell showing a UMEWallPromoter's image, price and monthly sales
 * count. createView wraps the inflated layout in a new FrameLayout root and caches the child
 * views, which bindPromoter fills later. bindPromoter expects params in the order image fetcher,
 * Integer index, ExchangeDataService, and it logs an error for any other promoter type.
 */
package com.umeng.newxp.view.handler.holder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.ExchangeConstants;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.handler.ewall.IDMapper;
import com.umeng.newxp.view.handler.ewall.RecyclingImageView;
import com.umeng.newxp.view.handler.ewall.UMEWallPromoter;
import com.umeng.newxp.view.handler.ewall.utils.ImageFetcher;

public class WaterfallHolder extends BaseHolder {

    public RecyclingImageView iconView;
    TextView priceView, salesView;
    Context context;

    protected WaterfallHolder() {
    }

    @Override
    protected View createView(Context context) {
        this.context = context;
        rootView = new FrameLayout(this.context);
        FrameLayout extra = (FrameLayout) rootView;
        // Passing the FrameLayout as the root attaches the inflated layout to it. The children are
        // then looked up through the returned view.
        View view = View.inflate(context, IDMapper.layout_umeng_xp_hl_template_waterfall(context), extra);

        iconView = (RecyclingImageView) view.findViewById(IDMapper.umeng_xp_ew_item_imv(context));
        iconView.setAutoFitHeight(true);
        priceView = (TextView) view.findViewById(IDMapper.umeng_xp_ew_item_price(context));
        salesView = (TextView) view.findViewById(IDMapper.umeng_xp_ew_item_sells(context));

        rootView.setTag(this);
        return rootView;
    }

    @Override
    public <T extends Promoter> void bindPromoter(T promoter, Object... params) {
        // T promoter 是一般化的广告内容存放类，可以处理任何形式的广告，这里T
        // 得到的参数是UMEWallPromoter的广告类。
        if (promoter instanceof UMEWallPromoter) {
            UMEWallPromoter p = (UMEWallPromoter) promoter;
            ImageFetcher fetcher = (ImageFetcher) params[0];
            int index = (Integer) params[1];
            ExchangeDataService dataService = (ExchangeDataService) params[2];

            iconView.setTag(p.img);

            double price = 0;
            // A positive promoterPrice takes priority; otherwise the plain price is used, even
            // when it is zero or negative.
            if (p.promoterPrice > 0) {
                price = p.promoterPrice;
            } else {
                price = p.price;
            }

            String priceTx = "";

            // Prices above 100000 are shown in units of 10000 with one decimal. For example,
            // 250000 gives (int)250.0 = 250, then 250.0/10 = 25.0, so the text is "25.0万". Smaller
            // positive prices are printed as a double, and non-positive ones show "0.0".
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

            // Sales above 10000 are shown in units of 10000. For example, 25000 becomes 25000/1000
            // = 25, then 25/10 = 2.5, giving "月销2.5万笔". Smaller counts are printed as they are.
            if (p.sell > 10000) {
                float temp = p.sell / 1000;
                priceTx = temp / 10 + "万";
                salesView.setText("月销" + priceTx + "笔");
            } else
                salesView.setText("月销" + p.sell + "笔");
            // Clearing the old bitmap keeps a reused cell from showing the previous item while the
            // fetcher loads p.img.
            iconView.setImageBitmap(null);
            rootView.setOnClickListener(new WaterfallClickListener(this, index, dataService, p));
            iconView.setTag(p.img);
            fetcher.loadImage(p.img, iconView);
        } else {
            Log.e(ExchangeConstants.LOG_TAG, "the promoter is not waterflow`s promoter.");
        }
    }

}
