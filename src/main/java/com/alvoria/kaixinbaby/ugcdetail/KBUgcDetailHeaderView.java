/*
 * Builds the header of a post's detail screen: title, description, sender, time, type-specific
 * content, and lists of received gifts and footprints. preShow must run first, because it stores
 * the data wrapper and renders from it when possible. onRefreshData then stores the server JSON,
 * renders the main content if preShow could not, and rebuilds both lists. The gift and poke
 * buttons open ActionView grid popups. Tapping an item closes the popup, puts a locally built
 * entry at the front of the matching list in mData, redraws that list, and posts the choice to
 * "comment/add.json". The share methods read back whatever the header currently shows.
 */
package com.alvoria.kaixinbaby.ugcdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.ImageLoaderMan;
import com.alvoria.kaixinbaby.bizman.ShareMan;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.datamodel.KBUserData;
import com.alvoria.kaixinbaby.fragment.KBUgcDetailFragment;
import com.alvoria.kaixinbaby.gift.KBGiftWidget;
import com.alvoria.kaixinbaby.like.KBLikeWidget;
import com.alvoria.kaixinbaby.richtext.RichTextViewHolder;
import com.alvoria.kaixinbaby.richtext.view.BaseRichTextView;
import com.alvoria.kaixinbaby.richtext.view.LocationView;
import com.alvoria.kaixinbaby.ugcdetail.views.BaseDetailViews;
import com.alvoria.kaixinbaby.ugcdetail.views.DetailViewsFactory;
import com.alvoria.kaixinbaby.util.HashMapWrapper;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.PrepareRequestHandler;
import com.alvoria.kaixinbaby.util.request.SimpleRequestHelper;
import com.alvoria.kaixinbaby.views.base.FixedGridLayout;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.net.HttpMethod;
import com.alvoria.sdk.net.KXDataManager;
import com.alvoria.sdk.net.KXDataRequest;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class KBUgcDetailHeaderView extends LinearLayout implements ShareMan.IShare{


	private TextView mUgcTitleTextView;
	private TextView mSenderNickNameTextView;
	private TextView mPubTimeTextView;
	private TextView mDescriptionTextView;
	private KBAvatarView mSenderLogoAvatarView;
	private View giftAndPokeView;
	private FixedGridLayout mGiftListView;
	private FixedGridLayout mPokeListView;

	/**
	 * Each field is non-null only while its popup is open, and the click handlers use null to
	 * ignore any tap after the first.
	 */
	private PopupWindow mSendGiftPopupWindow;
	private PopupWindow mPokePopupWindow;
	
	private UgcDetailDataInWrapper mDataInWrapper;
	/**
	 * Set by onRefreshData; the click handlers insert new entries straight into its "gift" and
	 * "foot" lists.
	 */
	private KXJson mData;
	/**
	 * Stays null when the factory makes no content view, and getShareBitmap then uses a bundled
	 * icon instead.
	 */
	private BaseDetailViews mContentViews;
	
	private ViewGroup ugcContentViewContainer;
	
	//分享内容接口
	@Override
	public String getShareTitle() {
		
		String shareTitle = null;

			if(mUgcTitleTextView != null) {
				shareTitle = mUgcTitleTextView.getText().toString();
			}
		
		// An empty title falls back to the app name, so sharing always gets some text.
		if(shareTitle == null || shareTitle.length() <= 0) {
			shareTitle = getContext().getString(R.string.app_name);
		}
		return shareTitle;
	}

	@Override
	public String getShareDetail() {
		String shareDetail = null;
		
			if(mDescriptionTextView != null) {
				shareDetail = mDescriptionTextView.getText().toString();
			}

		return shareDetail;
	}

	@Override
	public Bitmap getShareBitmap() {
		
		Bitmap bitmap = null;
		if(mContentViews != null) {
			bitmap = mContentViews.getDetailBitmap();
		} else {
			// The fallback icon is cast to BitmapDrawable so its bitmap can be shared directly.
			BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.icon_home_note);
			bitmap = bd.getBitmap();
		}
		
		return bitmap;
	}

	public KBUgcDetailHeaderView(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(R.layout.ugc_detail_header, this);
		
		//ugcContentViewContainer
		ugcContentViewContainer = (ViewGroup)findViewById(R.id.ly_ugc_detail_ugc_content_container);
		mUgcTitleTextView = (TextView)findViewById(R.id.tv_ugc_detail_title);
		mSenderNickNameTextView = (TextView)findViewById(R.id.tv_ugc_detail_sender_nick_name);
		mPubTimeTextView = (TextView)findViewById(R.id.tv_ugc_detail_pub_ctime);
		mDescriptionTextView = (TextView)findViewById(R.id.tv_ugc_detail_des);
		mSenderLogoAvatarView = (KBAvatarView)findViewById(R.id.logo_ugc_detail_sender_logo);
		
		giftAndPokeView = findViewById(R.id.ly_ugc_detail_ugc_gift_and_poke);
		// The gift and footprint area stays hidden until the first refresh shows it.
		giftAndPokeView.setVisibility(View.GONE);
		
		mGiftListView = (FixedGridLayout)findViewById(R.id.lv_ugc_detail_gift_view);
		mPokeListView = (FixedGridLayout)findViewById(R.id.lv_ugc_detail_foot_print_view);
		
		findViewById(R.id.btn_ugc_detail_send_gift).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fragment's input box is hidden through its static instance before a popup
				// opens over it.
				KBUgcDetailFragment.instance.hideInputBox();
				showSendGiftWindow(v);
			}
		});
		findViewById(R.id.btn_ugc_detail_poke).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KBUgcDetailFragment.instance.hideInputBox();
				showPokeWindow(v);
			}
		});
	}
	
	public void preShow(UgcDetailDataInWrapper dataInWrapper) {
		mDataInWrapper = dataInWrapper;
		showMainContent();
	}

	
	/**
	 * Only the list views are emptied; mData keeps its entries.
	 */
	public void clear() {
		mPokeListView.removeAllViews();
		mGiftListView.removeAllViews();
	}
	
	public void onRefreshData(KXJson data) {
		mData = data;
		
		// Renders here only if preShow could not.
		if(!mDataInWrapper.canPreShow()) {
			// The wrapper gets the "action_info" object from the response, and the following
			// showMainContent call renders from it.
			mDataInWrapper.setRawData(mData.getJsonForKey("action_info"));
			
			showMainContent();
		}
		

		showGiftList();
		showPokeList();
	}
	
	private void showMainContent() {
		// The whole header is hidden while the wrapper still cannot render.
		if(!mDataInWrapper.canPreShow()) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
			KXJson actionJson = mDataInWrapper.getActionJsonData();
			KXJson senderInfo = actionJson.getJsonForKey("sender_info");
			RichTextViewHolder richTextViewHolder = RichTextViewHolder.createFromJSONString(actionJson.getStringForKey("content"));
			richTextViewHolder.renderTextView(mUgcTitleTextView);
			
			RichTextViewHolder descriptionViewHolder = RichTextViewHolder.createFromJSONString(actionJson.getStringForKey("description"));
			// A non-empty "location" object puts a location view at the front of the description's
			// rich text.
			if(actionJson.getJsonForKey("location").count() > 0) {
				BaseRichTextView ltView = new LocationView();
				descriptionViewHolder.getViewList().add(0, ltView);
			}
			descriptionViewHolder.renderTextView(mDescriptionTextView);
			
			mSenderLogoAvatarView.userJson = senderInfo;
			mSenderLogoAvatarView.setUser(senderInfo.getIntForKey("gender"), 
					KXImageManager.getUrlFit(senderInfo.getStringForKey("logo"), 
							KBLocalDisplay.getScaledWidthPixelsByDP(36)), 
							KBAvatarView.AvatarType.RoundRect);
			mSenderNickNameTextView.setText(senderInfo.getStringForKey("nick_name"));
			// The timestamp is in seconds and is multiplied by 1000 into milliseconds, so 1,500
			// becomes 1,500,000.
			mPubTimeTextView.setText(KXTextUtil.formatTimestamp(actionJson.getLongForKey("ctime") * 1000));

			// The container is cleared first so repeated calls replace the content views instead
			// of stacking them.
			ugcContentViewContainer.removeAllViews();
			mContentViews = DetailViewsFactory.createContentView(getContext(), mDataInWrapper);
			if(mContentViews != null) {
				ugcContentViewContainer.addView(mContentViews);
				mContentViews.show(mDataInWrapper);
			}
			
			View milestoneView = DetailViewsFactory.createMileStoneView(getContext(), mDataInWrapper);
			if(milestoneView != null) {
				ugcContentViewContainer.addView(milestoneView);
			}
		}
	}
	
	private void showGiftList() {
		
		// The area is shown on every refresh, even when both lists are empty.
		giftAndPokeView.setVisibility(VISIBLE);
		KXJson giftData = mData.getJsonForKey("gift");
		
		int count = giftData.count();
		// Old items are removed only when new data has entries, so an empty list leaves the
		// current views in place.
		if(count > 0) {
			mGiftListView.removeAllViews();
			for(int i=0;i<count;i++) {
				GiftWithAvatar gaView = new GiftWithAvatar(getContext());
				gaView.show(giftData.getJsonForIndex(i));
				mGiftListView.addView(gaView);
			}
		}
	}
	
	private void showPokeList() {
		KXJson footPrints = mData.getJsonForKey("foot");
		int count = footPrints.count();
		if(count > 0) {
			mPokeListView.removeAllViews();
			for(int i=0;i<count;i++) {
				AvatarWithLikeIcon lIcon = new AvatarWithLikeIcon(getContext());
				lIcon.show(footPrints.getJsonForIndex(i));
				mPokeListView.addView(lIcon);
			}
		}
	}
	
	/**
	 * One gift entry: the sender as a 16dp circular avatar, plus the gift icon found by gift_id in
	 * the gift config.
	 */
	private static class GiftWithAvatar extends RelativeLayout {
		
		private ImageView giftIconImageView;
		private KBAvatarView avatarView;
		

		public GiftWithAvatar(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.item_gift_with_avatar, this);
			giftIconImageView = (ImageView) findViewById(R.id.iv_gift_with_avatar_gift_icon);
			avatarView = (KBAvatarView) findViewById(R.id.logo_gift_with_avatar);
		}
		
		public void show(KXJson data) {

			KXJson userJson = data.getJsonForKey("sender_info");
			avatarView.userJson = userJson;
			avatarView.setUser(userJson.getIntForKey("gender"), 
					KXImageManager.getUrlFit(userJson.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(16)), KBAvatarView.AvatarType.Circle);
			int giftId = data.getJsonForKey("content").getIntForKey("gift_id");
			
			String picUrl = KBGiftWidget.giftConfigByGiftID(giftId).getStringForKey("icon_remote");
			ImageLoader.getInstance().displayImage(picUrl, giftIconImageView, ImageLoaderMan.noSaveOptions);
		}
		
	}
	
	/**
	 * One footprint entry: the sender as a 26dp rounded avatar, plus the icon of the like item
	 * chosen.
	 */
	private static class AvatarWithLikeIcon extends RelativeLayout {

		private ImageView likeIconImageView;
		private KBAvatarView avatarView;

		public AvatarWithLikeIcon(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.item_avatar_with_like, this);
			avatarView = (KBAvatarView) findViewById(R.id.logo_avatar_with_like_icon);
			likeIconImageView = (ImageView) findViewById(R.id.iv_avatar_with_like_icon_like_icon);
		}
		
		public void show(KXJson data) {
		
			KXJson userJson = data.getJsonForKey("sender_info");
			avatarView.userJson = userJson;
			avatarView.setUser(userJson.getIntForKey("gender"), 
					KXImageManager.getUrlFit(userJson.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(26)), KBAvatarView.AvatarType.RoundRect);
			int likeId = data.getJsonForKey("content").getIntForKey("like_id");
			KXJson likeData = KBLikeWidget.getLikeItemById(likeId);
			if(likeData != null) {
				String url = KBLikeWidget.getLikeItemById(likeId).getStringForKey("icon");
				if(url.contains("http://")) {
					ImageLoader.getInstance().displayImage(url, likeIconImageView,ImageLoaderMan.noSaveOptions);
				} else if(url.contains(".png")) {
					int drawableId = getContext().getResources().getIdentifier(url.replace(".png", ""), "drawable", getContext().getPackageName());
					ImageLoader.getInstance().displayImage("drawable://" + drawableId, likeIconImageView,ImageLoaderMan.noSaveOptions);
				} 
			}
		}
	}
	
	private void showSendGiftWindow(View parent) {

		// The gift popup is a 3-row by 5-column grid, sized from those counts.
		ActionView actionV = new ActionView(getContext(), 3, 5);
		KXJson giftData = KBConfigData.getInstance().getGiftData();
		int count = giftData.count();
		
		for(int i=0;i<count;i++) {
			ImageView giftImageView = new ImageView(getContext());
			ImageLoader.getInstance().displayImage(giftData.getJsonForIndex(i).getStringForKey("icon_remote"), giftImageView);
			giftImageView.setClickable(true);
			// Each handler keeps its own gift config entry, so a tap sends that gift.
			giftImageView.setOnClickListener(new SendGiftClickHandler(giftData.getJsonForIndex(i)));
			actionV.addView(giftImageView);
		}
		
		mSendGiftPopupWindow = popupWindow(parent, actionV);
	}
	
	
	private class SendGiftClickHandler implements OnClickListener {
		
		private KXJson mGiftData;

		public SendGiftClickHandler(KXJson giftData) {
			mGiftData = giftData;
		}
		
		@Override
		public void onClick(View v) {
	        // The popup field is cleared right after dismissing, so a quick second tap finds null
	        // and sends nothing.
	        if (mSendGiftPopupWindow != null) {
	        	mSendGiftPopupWindow.dismiss();
	        	mSendGiftPopupWindow = null;
	        	
				// A local entry shaped like a server item, with the current user as sender, makes
				// the new gift show at once.
				Object user = ((KBUserData)KXDataManager.getInstance().getDataForCategory("KBUserData"))
						.getInfoJson().getJsonForKey("user").json;
				HashMapWrapper dataMock = new HashMapWrapper();
				dataMock.put("sender_info", user);
				// The config's "giftid" value is stored under "gift_id", the key GiftWithAvatar
				// reads.
				dataMock.getChild("content").put("gift_id", mGiftData.getIntForKey("giftid"));
				((ArrayList<Object>)mData.getJsonForKey("gift").json).add(0, dataMock.getData());

				// The list is rebuilt from mData, so the new entry appears first.
				showGiftList();
	        	
				SimpleRequestHelper dataProvider = new SimpleRequestHelper(new PrepareRequestHandler()
				{
					@Override
					public void prepareRequest(KXDataRequest request) {
						request.url = "comment/add.json";
						request.httpMethod = HttpMethod.Post;
						request.requestParams.put("action_id", mDataInWrapper.getActionId());
						// Type "1" marks a gift; the poke handler sends "2" with a like_id
						// instead.
						request.requestParams.put("type", "1");
						HashMapWrapper content = new HashMapWrapper();
						content.put("gift_id", mGiftData.getIntForKey("giftid"));
						request.requestParams.put("content", content.toJsonString());
					}

				});
				// The request goes out after the local update, and no response handling is set up
				// here.
				dataProvider.query();
	        }
		}
		
	}
	
	private void showPokeWindow(View parent) {

		// The poke popup is a 2-row by 5-column grid.
		ActionView actionV = new ActionView(getContext(), 2, 5);
		KXJson likeData = KBConfigData.getInstance().getLikeData();
		int count = likeData.count();
		
		for(int i=0;i<count;i++) {
			ImageView likeImageView = new ImageView(getContext());
			String url = likeData.getJsonForIndex(i).getStringForKey("icon");
			// Icons resolve the same way as in AvatarWithLikeIcon, except without the no-save
			// loader options.
			if(url.contains("http://")) {
				ImageLoader.getInstance().displayImage(url, likeImageView);
			} else if(url.contains(".png")) {
				int drawableId = getContext().getResources().getIdentifier(url.replace(".png", ""), "drawable", getContext().getPackageName());
				ImageLoader.getInstance().displayImage("drawable://" + drawableId, likeImageView);
			} 
			likeImageView.setClickable(true);
			likeImageView.setOnClickListener(new PokeClickHandler(likeData.getJsonForIndex(i)));
			actionV.addView(likeImageView);
		}
		
		mPokePopupWindow = popupWindow(parent, actionV);
	}

	
	private class PokeClickHandler implements OnClickListener {

		private KXJson mLikeData;

		public PokeClickHandler(KXJson likeData) {
			mLikeData = likeData;
		}
		
		@Override
		public void onClick(View v) {
	        // This works the same as the gift handler: the first tap dismisses the popup and
	        // clears the field, and later taps do nothing.
	        if (mPokePopupWindow != null) {
	        	mPokePopupWindow.dismiss();
	        	mPokePopupWindow = null;

				Object user = ((KBUserData)KXDataManager.getInstance().getDataForCategory("KBUserData"))
						.getInfoJson().getJsonForKey("user").json;
				HashMapWrapper dataMock = new HashMapWrapper();
				dataMock.put("sender_info", user);
				// The config's "likeid" value is stored under "like_id", the key
				// AvatarWithLikeIcon reads.
				dataMock.getChild("content").put("like_id", mLikeData.getIntForKey("likeid"));
				((ArrayList<Object>)mData.getJsonForKey("foot").json).add(0, dataMock.getData());

				showPokeList();
				
				SimpleRequestHelper dataProvider = new SimpleRequestHelper(new PrepareRequestHandler()
				{
					@Override
					public void prepareRequest(KXDataRequest request) {
						request.url = "comment/add.json";
						request.httpMethod = HttpMethod.Post;
						request.requestParams.put("action_id", mDataInWrapper.getActionId());
						request.requestParams.put("type", "2");
						HashMapWrapper content = new HashMapWrapper();
						content.put("like_id", mLikeData.getIntForKey("likeid"));
						request.requestParams.put("content", content.toJsonString());
					}

				});
				dataProvider.query();
	        }
		}
		
	}
	
	/**
	 * Shows the grid as a popup sized by its own getters and placed relative to the tapped button.
	 */
	private PopupWindow popupWindow(View parent, ActionView content) {

        int[] location = new int[2];
        parent.getLocationOnScreen(location); //获取父控件的x,y
		
		// A negative offset the size of the popup width, less 5dp, puts the popup's right edge 5dp
		// past the button's left edge. For a 235px popup with 5dp equal to 10px, this is -225.
		int xPos = -(content.getLayoutWidth() - KBLocalDisplay.getScaledWidthPixelsByDP(5));
		// Moving up by the button height plus 7dp lifts the popup's top from the button's bottom
		// to 7dp above its top.
		int yPos = -KBLocalDisplay.getScaledWidthPixelsByDP(7) - parent.getHeight();
        final PopupWindow popupWindow = new PopupWindow(content,
        		content.getLayoutWidth(), content.getLayoutHeight());


        // Focusable and outside-touchable, together with a background drawable, let a touch
        // outside the popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(parent, xPos, yPos);
        
		// The caller keeps the returned window in a field, so the item click handler can dismiss
		// it.
		return popupWindow;
	}


}
