/*
 * Builds and fills a banner row for one app promoter, showing an icon, title, ad words, size, a
 * status label and an action button. createView inflates the layout and looks up each child view
 * by id. bindPromoter then fills whichever of those views were found, skipping any that are null,
 * and expects params in the order image fetcher, Integer index, ExchangeDataService. Whether the
 * app is installed, the landing type and the url scheme decide the button text and the FitType
 * reported to the optional AdapterListener. Two listeners send taps on the button and on the whole
 * row to ExchangeActions.
 */
package com.umeng.newxp.view.handler.holder;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.common.ufp.Log;
import com.umeng.common.ufp.PackageInstalledChecker;
import com.umeng.common.ufp.util.SizeFormatter;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.common.ExchangeConstants;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter.AdapterListener;
import com.umeng.newxp.controller.XpListenersCenter.FitType;
import com.umeng.newxp.res.DrawableIds;
import com.umeng.newxp.res.ResourceIds;
import com.umeng.newxp.res.StringIds;
import com.umeng.newxp.view.handler.ewall.IDMapper;
import com.umeng.newxp.view.handler.ewall.utils.ImageFetcher;

public class BannerAppHolder extends BaseHolder {

    private Button actionButton;
    private TextView titleText, priceText, sizeText, adWordsText;
    private ImageView iconView, newTipView;
    Context context;

    protected BannerAppHolder() {

    }

    /**
     * Optional; when set it is told which FitType each bound row was given, and when null no
     * callbacks are made.
     */
    AdapterListener listener;

    @Override
    protected View createView(final Context context) {
        this.context = context;
        this.rootView = View.inflate(context, IDMapper.layout_umeng_xp_hl_template_banner_app(context), null);
        iconView = (ImageView) rootView.findViewById(ResourceIds.iconId(context));
        priceText = (TextView) rootView.findViewById(ResourceIds.priceId(context));
        titleText = (TextView) rootView.findViewById(ResourceIds.titleId(context));
        adWordsText = (TextView) rootView.findViewById(ResourceIds.adWordsId(context));
        sizeText = (TextView) rootView.findViewById(ResourceIds.sizeId(context));
        actionButton = (Button) rootView.findViewById(ResourceIds.actionButtonId(context));
        // Any exception from this lookup leaves newTipView null; bindPromoter checks for null
        // before using it, so layouts without a new-tip badge still bind.
        try {
            newTipView = (ImageView) rootView.findViewById(ResourceIds.newTipId(context));
        } catch (Exception e) {
            newTipView = null;
        }
        if (Log.LOG) {
            Log.c(ExchangeConstants.LOG_TAG, "New tip Imageview is " + (newTipView == null ? "null" : "not null"));
        }
        // The tag lets callers get this holder back from a recycled row view through getTag.
        rootView.setTag(this);
        return this.rootView;
    }

    @Override
    public <T extends Promoter> void bindPromoter(T p, Object... params) {
        ImageFetcher imageFetcher = (ImageFetcher) params[0];
        int index = (Integer) params[1];
        ExchangeDataService dataService = (ExchangeDataService) params[2];

        // The default icon is set first so the previous promoter's icon is replaced before loading
        // starts. loadImage then shows a memory-cached icon at once or starts a background load,
        // and it returns without changing the view if p.icon is null.
        if (iconView != null) {
            iconView.setImageDrawable(context.getResources().getDrawable(DrawableIds.defaultIcon(context)));
            imageFetcher.loadImage(p.icon, iconView);
        }

        if (priceText != null) {
            if (PackageInstalledChecker.isInstalled(p.app_package_name, context)) {
                priceText.setText(StringIds.openText(context));
            } else

            {
                // Landing types 2, 3 and 4 are treated as browse targets, both here and for the
                // action button below.
                if (p.landing_type == 3 || p.landing_type == 2 || p.landing_type == 4) {
                    priceText.setText(StringIds.browseText(context));
                } else {
                    priceText.setText(StringIds.downloadText(context));
                }
            }

            // A non-empty price replaces the download or browse label, but only for apps that are
            // not installed; an installed app keeps the open text.
            if (!PackageInstalledChecker.isInstalled(p.app_package_name, context) && p.price != null && !"".equals(p.price)) {
                priceText.setText(p.price);
            }
        }

        if (titleText != null)
            titleText.setText(p.title);
        if (adWordsText != null)
            adWordsText.setText(p.ad_words);

        // ExchangeConstants.show_size is a global switch; when it is off, the size view is removed
        // from the layout rather than left blank.
        if (ExchangeConstants.show_size) {
            if (sizeText != null)
                sizeText.setText(SizeFormatter.format(context, p.size));
        } else {
            if (sizeText != null)
                sizeText.setVisibility(View.GONE);
        }

        if (adWordsText != null) {
            adWordsText.setText(p.ad_words);
        }

        InstallClickListener installClk = new InstallClickListener(this, p, index, dataService);

        if (actionButton != null) {
            if (PackageInstalledChecker.isInstalled(p.app_package_name, context)) {
                actionButton.setText(StringIds.openText(context));
                if (listener != null)
                    listener.onFitType(rootView, p, FitType.OPEN);
            } else {
                if (p.landing_type == 3 || p.landing_type == 2 || p.landing_type == 4) {
                    // Browser
                    int browseTextId = StringIds.browseText(context);
                    // Tel
                    String urlScheme = Uri.parse(p.url).getScheme();
                    // A url whose scheme matches TEL, compared case-insensitively, gets the call
                    // text and FitType.PHONE instead of the browse text.
                    if (urlScheme != null && urlScheme.equalsIgnoreCase(Promoter.Scheme.TEL.toString())) {
                        actionButton.setText(StringIds.callText(context));
                        if (listener != null)
                            listener.onFitType(rootView, p, FitType.PHONE);
                    } else {
                        actionButton.setText(browseTextId);
                        if (listener != null)
                            listener.onFitType(rootView, p, FitType.BROWSE);
                    }
                } else {
                    actionButton.setText(StringIds.downloadText(context));
                    if (listener != null)
                        listener.onFitType(rootView, p, FitType.DOWNLOAD);
                }
            }

            // FitType.NEW is reported in addition to the FitType chosen above, so one bind can
            // produce two listener calls. The badge and these callbacks run only when actionButton
            // exists.
            if (p.new_tip == 1) {
                if (listener != null)
                    listener.onFitType(rootView, p, FitType.NEW);
                if (newTipView != null) {
                    newTipView.setVisibility(View.VISIBLE);
                }
            } else {
                if (newTipView != null) {
                    newTipView.setVisibility(View.GONE);
                }
            }

            actionButton.setOnClickListener(installClk);
        }
        rootView.setOnClickListener(new DetailClickListener(this, p, index, dataService));
    }
}
