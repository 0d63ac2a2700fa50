/*
 * Maps a wall LayoutStyle to the container view and the item holder class that display promoters.
 * GRID and WATERFALL both build a PullToRefreshGridView, each configured with the attributes of
 * its root element from a different template layout. Any other style inflates the list template.
 * findAttributeSet pulls those attributes from the compiled layout XML, and createView releases
 * the parser once the grid view has consumed them.
 */
package com.umeng.newxp.view.handler.ewall;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import com.umeng.newxp.LayoutStyle;
import com.umeng.newxp.ViewConfig;
import com.umeng.newxp.view.handler.holder.BaseHolder;
import com.umeng.newxp.view.handler.holder.GridViewHolder;
import com.umeng.newxp.view.handler.holder.ImageListHolder;
import com.umeng.newxp.view.handler.holder.ListHolder;
import com.umeng.newxp.view.handler.holder.WaterfallHolder;
import com.umeng.newxp.view.widget.PullToRefreshGridView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class EWallViewFactory {
    private static final String TAG = EWallViewFactory.class.getName();

    public static View createView(Context context, LayoutStyle layoutStyle) {
        View view;
        AttributeSet attributeSet = null;
        switch (layoutStyle) {
            case GRID:
                // The string must equal the root tag name in the layout XML exactly, or
                // findAttributeSet returns null.
                attributeSet = findAttributeSet(context, "com.umeng.newxp.view.widget.PullToRefreshGridView", IDMapper.layout_umeng_xp_hl_template_grid_app(context));
                view = new PullToRefreshGridView(context, attributeSet);
                break;
            case WATERFALL:
                attributeSet = findAttributeSet(context, "com.umeng.newxp.view.widget.PullToRefreshGridView", IDMapper.layout_umeng_xp_hl_template_grid_waterflow(context));
                view = new PullToRefreshGridView(context, attributeSet);
                break;
            default:
                // IMGLIST and every other non-grid style share the list template here, although
                // getHolderClass gives IMGLIST its own holder.
                view = View.inflate(context, IDMapper

                        .layout_umeng_xp_hl_template_list(context), null);
                break;
        }
        // The grid view has read its attributes, so the parser behind them can be closed.
        if (attributeSet instanceof XmlResourceParser)
            ((XmlResourceParser) attributeSet).close();
        return view;
    }

    public static Class<? extends BaseHolder> getHolderClass(LayoutStyle layoutStyle, ViewConfig viewConfig) {
        Class cls;
        // The holder chosen here must match the views built by createView for the same style,
        // because ImageAdapter builds its rows from this class.
        switch (layoutStyle) {
            case GRID:
                cls = GridViewHolder.class;
                break;
            case WATERFALL:
                cls = WaterfallHolder.class;
                break;
            case IMGLIST:
                cls = ImageListHolder.class;
                break;
            default:
                cls = ListHolder.class;
                break;
        }
        return cls;
    }

    /**
     * Scans for the first START_TAG with a matching name and stops at END_DOCUMENT. A
     * parse error or no match logs, closes the parser and returns null. On a match the parser stays
     * open because the returned set reads from it; createView closes it once the view is built.
     */
    public static AttributeSet findAttributeSet(Context context, String rootName, int layoutId) {
        int eventType;
        XmlResourceParser parser = context.getResources().getXml(layoutId);
        try {
            do {
                eventType = parser.next();
                // This matches the element's tag name, so the root of the template layout is found
                // on the first START_TAG.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals(rootName)) {
                    return Xml.asAttributeSet(parser);
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        parser.close();
        Log.e(TAG, "can`t get waterfall style attributes.please make sure the layout resource has added.");
        return null;
    }
}
