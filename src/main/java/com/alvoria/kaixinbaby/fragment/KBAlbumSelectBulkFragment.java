/*
 * Lists the device's image albums from MediaStore, one row per bucket with a cover image, the
 * bucket name and its image count, and opens the photo picker for the tapped bucket. initialize
 * runs one grouped query and hands the cursor to BulkCursorAdapter, which looks up column indexes
 * once and binds each row, storing the bucket id in the row's ViewHolder. onItemClick reads that
 * id back and pushes KBAlbumSelectPhotosFragment with it, the caller's listener and mCode. The
 * fragment owns the cursor and closes it in onDestroy.
 */
package com.alvoria.kaixinbaby.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;

public class KBAlbumSelectBulkFragment extends IKFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Options for cover images: nothing is kept in the memory or disk cache, images are scaled
	 * exactly to the view, and they are decoded as RGB_565, which uses two bytes per pixel instead
	 * of four.
	 */
	public static DisplayImageOptions noSaveOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(false)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
	
	/**
	 * Callback the picker's caller supplies through mDataIn; onAlbumSel is called here when an
	 * album is tapped, and KBAlbumSelectPhotosFragment calls onPhotoSel with the list of chosen
	 * file paths.
	 */
	public interface PhotoSelectionListener {
		public void onPhotoSel(Object obj);
		public void onAlbumSel(Object obj);
	}

    /**
     * 相册内图片数量列别名
     */
    private static final String CALLS_COUNT = "calls_count";
    /**
     * 列表视图
     */
    private ListView listView;
	/**
	 * 游标
	 */
	private Cursor cursor;
	@Override
	protected void initialize(ViewGroup contentView) {
		contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setTitle(getString(R.string.ugcpub_sel_photos));
		enableDefaultBackStackButton();
        /** 相册名称 */
        final String BUCKET_DISPLAY_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        // In a grouped row, DATA holds the path of one image from that bucket, which serves as the
        // cover, and COUNT(*) gives how many images the bucket holds.
        final String[] projection = new String[]{
        MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,"COUNT(*) AS calls_count"};
        // The provider wraps the selection in parentheses, so this text turns into WHERE (1=1)
        // GROUP BY (bucket_id).
        final String selection = "1=1) GROUP BY (bucket_id";//按相册分组
        cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection, null, null);
        // A null cursor shows the empty-state label; the adapter below still takes the null cursor
        // and then shows no rows.
        if(cursor == null){
        	TextView upload_photo_bulk_empty = (TextView) contentView.findViewById(R.id.upload_photo_bulk_empty);
        	upload_photo_bulk_empty.setVisibility(View.VISIBLE);
        }
        // from and to are empty because bindView fills every view itself.
        final BulkCursorAdapter bulkCursorAdapter = new BulkCursorAdapter(getContext(), R.layout.album_selectbluk_item, cursor,
                new String[]{}, new int[]{});
        
        listView= (ListView) contentView.findViewById(R.id.list_view);
        listView.setAdapter(bulkCursorAdapter);
        listView.setOnItemClickListener(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(cursor!=null&&!cursor.isClosed()){
			cursor.close();
			cursor = null;
		}
	}
	@Override
	protected int getLayoutId() {
		return R.layout.album_selectbluk;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	   // newView attaches the holder and bindView sets its bucket id, so the tapped row carries
	   // the bucket to open.
	   ViewHolder holder = (ViewHolder) view.getTag();
       String bulkeId = holder.bulketId;//获取相册ID
       HashMap<String,Object>data = new HashMap<String,Object>();
       // The keys "bulketid" and "listener" are the ones KBAlbumSelectPhotosFragment.initialize
       // reads; mCode is passed on and decides what that fragment does with the chosen photos.
       data.put("bulketid", bulkeId);
       if(this.mDataIn!=null &&(this.mDataIn instanceof PhotoSelectionListener)){
    	   ((PhotoSelectionListener) this.mDataIn).onAlbumSel(null);
    	   data.put("listener", this.mDataIn);
       }
   	   this.pushFragmentToPushStack(KBAlbumSelectPhotosFragment.class, data, true, mCode);
	}
	private class BulkCursorAdapter extends SimpleCursorAdapter{

		private int mIndexBucketId ;
		private int mIndexDisplayName;
		private int mIndexCount;
		private int mIndexData;
		public BulkCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			// With a null cursor the indexes stay 0, and bindView is not reached because there are
			// no rows.
			if(c!=null){
			mIndexDisplayName = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			mIndexCount = c.getColumnIndex(CALLS_COUNT);
	        mIndexBucketId = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
	        mIndexData = c.getColumnIndex(MediaStore.Images.Media.DATA);
			}
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder caches the two child views so that binding a recycled row needs no
			// lookups.
			View view = super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();
			
			vh.iv = (ImageView) view.findViewById(R.id.bulk_pic_list_item_img);
			vh.tv = (TextView) view.findViewById(R.id.bulk_pic_list_item_title);
			view.setTag(vh);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
			String url = "file://" + cursor.getString(mIndexData);//大图路径
			ImageLoader.getInstance().displayImage(url, vh.iv, noSaveOptions);
			// For example, a bucket named Camera with 12 images renders as bold "Camera" followed
			// by grey "(12)".
			String cname = "<b>" + cursor.getString(mIndexDisplayName) + "</b>";
			cname += " <font color=\"#888888\">(" + cursor.getString(mIndexCount) + ")</font>";
			vh.tv.setText(Html.fromHtml(cname));
			vh.bulketId = cursor.getString(mIndexBucketId);
			// With empty from/to mappings the superclass binds nothing more.
			super.bindView(view, context, cursor);
		}
	}
	private class ViewHolder {
		ImageView iv;
		TextView tv;
		String bulketId;
	}
}
