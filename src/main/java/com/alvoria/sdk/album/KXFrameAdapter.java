/*
 * Feeds a grid or list of frame thumbnails for a frame picker. SelectFrameAdpter builds one row
 * per KXSelectFrame through SelectFrameViewTag.newView, which inflates the row layout and stores a
 * tag holding its image views and the selected frame. showFrameItem loads the thumbnail with
 * Universal Image Loader and shows the selection mark only on the item equal to the selected
 * frame.
 */
package com.alvoria.sdk.album;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class KXFrameAdapter {
    public static class SelectFrameViewTag  {
        Activity mContext;
        View view;
        ImageView mFrameView;
        ImageView mSelectView;
        KXSelectFrame mSelectedFrame;
        /**
         * Finds the thumbnail and selection-mark views once, so showFrameItem does no view
         * lookups.
         */
        public SelectFrameViewTag(Activity context, View view, KXSelectItem<KXSelectFrame> callback, KXSelectFrame selectedFrame) {
            mContext = context;
            this.view = view;
            
            mFrameView = (ImageView) view.findViewById(R.id.iv_photo);
            mSelectView = (ImageView) view.findViewById(R.id.iv_select_btn);
            
            mSelectedFrame = selectedFrame;
        }
        
        public void showFrameItem(KXSelectFrame item) {
            ImageLoader.getInstance().displayImage(item.mThumbUrl, mFrameView);
            // Uses KXSelectFrame.equals, so the selected frame passed in must not be null.
            if (mSelectedFrame.equals(item)) {
                mSelectView.setVisibility(View.VISIBLE);
            } else
                mSelectView.setVisibility(View.GONE);
        }
        
        public static View newView(final Activity context, KXSelectItem<KXSelectFrame> callback, final KXSelectFrame selectedFrame) {
            // Inflated with no parent; the layout's own root parameters are not applied.
            View newView = context.getLayoutInflater().inflate(R.layout.album_selectframe_item, null);
            newView.setTag(new SelectFrameViewTag(context, newView, callback, selectedFrame));
            return newView;
        }
    }
    
    /**
     * The adapter holds the frame list and the current selection, and the tags read that selection
     * when rows are built.
     */
    public static class SelectFrameAdpter extends BaseAdapter {
        Activity mContext;
        List<KXSelectFrame> mFrameList;
        KXSelectFrame mSelectedFrame;
        KXSelectItem<KXSelectFrame> mCallback;
        public SelectFrameAdpter(Activity context,
                List<KXSelectFrame> imageIdList, KXSelectFrame selectedFrame) {
            mContext = context;
            mFrameList = imageIdList;
            mSelectedFrame = selectedFrame;
        }

        @Override
        public int getCount() {
            return mFrameList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFrameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable if the list is reordered.
            return position;
        }
        
        /**
         * Only replaces the field; rows already on screen change only when they are rebuilt, for
         * example after notifyDataSetChanged.
         */
        public void setSelect(KXSelectFrame selectedFrame) {
            mSelectedFrame = selectedFrame;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call rather than reusing convertView, so each row is
            // built with the current mSelectedFrame.
            View view = SelectFrameViewTag.newView(mContext, mCallback, mSelectedFrame);
            SelectFrameViewTag tag = (SelectFrameViewTag) view.getTag();
            KXSelectFrame item = mFrameList.get(position);
            tag.showFrameItem(item);
            return view;
        }
    }
}
