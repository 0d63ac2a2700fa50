/*
 * Builds the moderation and sharing action sheet for a forum topic, and supplies small display
 * helpers for topic badges and photo heights. showOperate reads flags from the topic JSON
 * (section_role, is_top, edit_info.recommend, has_fav, is_sender) to decide which entries appear.
 * Each entry calls doOperate, doFav or doShare. doOperate and doFav send a request through
 * KBForumTopicOperateData and, on success, toast through mContext and notify operateListener. Both
 * fields live on one lazily created instance, so showOperate must have run before a request
 * returns, and each later call replaces the activity that pending callbacks toast on.
 */
package com.alvoria.kaixinbaby.forum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.view.Gravity;
import android.view.View;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.datamodel.KBForumTopicOperateData;
import com.alvoria.kaixinbaby.fragment.KBForumTopicDetailFragment;
import com.alvoria.kaixinbaby.fragment.ShareFragment;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.kaixinbaby.util.request.AfterRequestHandler;
import com.alvoria.kaixinbaby.views.base.ActionSheet;
import com.alvoria.sdk.utils.FancyDialog;
import com.alvoria.sdk.utils.KXJson;
import com.overtake.base.OTFragmentActivity;

public class KBForumMan {
	/**
	 * The single shared object, created on the first getInstance call.
	 */
	private static KBForumMan instance;
	/**
	 * Optional; when set, it is told the type of each operate or favourite request that succeeds.
	 */
	public ForumManOperateListener operateListener;
	
	/**
	 * Assigned only by showOperate and read later by the request callbacks in doOperate and doFav
	 * to show their toasts.
	 */
	private OTFragmentActivity mContext;
	
	public static KBForumMan getInstance() {
		if (instance == null) {
			instance = new KBForumMan();
		}
		return instance;
	}

	// 计算topic标签的图标id
	public static int calTopicBanner(KXJson data) {
		// Stays -1 (no badge) when neither flag equals 1. Example: recommend=1 with is_top=0 gives
		// the jing icon, and both equal to 1 gives the combined jingding icon.
		int resId = -1;
		int isElite = data.getJsonForKey("edit_info").getIntForKey("recommend");// 是否推荐(加精)
		int isTop = data.getIntForKey("is_top");// 是否置顶
		if (isElite == 1 && isTop == 1) {
			resId = R.drawable.icon_bbs_section_topic_jingding;
		} else if (isElite == 1) {
			resId = R.drawable.icon_bbs_section_topic_jing;
		} else if (isTop == 1) {
			resId = R.drawable.icon_bbs_section_topic_ding;
		}

		return resId;
	}
	
	/**
	 * Scales the photo's stored height by the same factor that maps its stored width onto maxWidth
	 * dp converted to pixels, keeping the aspect ratio.
	 */
	public static int calPhotoHeight(int maxWidth, KXJson photo) {
		int scaledWidth = KBLocalDisplay.getScaledWidthPixelsByDP(maxWidth);
		int width = photo.getIntForKey("width");
		int height = photo.getIntForKey("height");
		// A missing or zero width would make the ratio infinite, so the stored height is returned
		// unscaled.
		if (width == 0) {
			return height;
		}
		
		float ratio = (float) scaledWidth / (float) width;
		// Example: 600 px target, photo 300x200 gives ratio 2.0 and height 400; the int cast
		// truncates, so ratio 0.5 on height 301 gives 150.
		return (int) ((float) height * ratio);
	}

	/**
	 * Section managers get toggles for top, elite and favourite, plus delete, share and sink.
	 * Other users get a confirmed delete if they sent the topic, otherwise a favourite toggle and
	 * report. Both kinds of user get share.
	 */
	public void showOperate(final KXJson json, final OTFragmentActivity context,
			final KBForumTopicDetailFragment fragment) {
		// Kept so the callbacks of doOperate and doFav, which run after the request returns, can
		// toast on this activity.
		mContext = context;
		
		int role = json.getIntForKey("section_role");
		if (role == KBForumConsts.SectionRoleManager) {
			// 版主
			ActionSheet popWindow = new ActionSheet(mContext);
			// Each toggle offers only the opposite of the topic's current state, e.g. is_top=1
			// shows only the remove-top action.
			if (json.getIntForKey("is_top") == 1) {
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_deletetop), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOperate(json, KBForumConsts.OperateType.DeleteTop, context.getString(R.string.forum_topic_detail_operate_deletetop));
					}
				});
			} else {
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_maketop), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOperate(json, KBForumConsts.OperateType.MakeTop, context.getString(R.string.forum_topic_detail_operate_maketop));
					}
				});
			}
			int recommend = json.getJsonForKey("edit_info").getIntForKey("recommend");// 是否推荐(加精)
			if (recommend == 1) {
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_deleteelite), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOperate(json, KBForumConsts.OperateType.DeleteElite, context.getString(R.string.forum_topic_detail_operate_deleteelite));
					}
				});
			} else {
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makeelite), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doOperate(json, KBForumConsts.OperateType.MakeElite, context.getString(R.string.forum_topic_detail_operate_makeelite));
					}
				});
			}
			// 是否收藏
			if (json.getIntForKey("has_fav") == 1) {
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_deletefav), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doFav(json, KBForumConsts.FavOperateType.CancelFav, context.getString(R.string.forum_topic_detail_operate_deletefav));
					}
				});
			} else {//如果已收藏则不显示收藏
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makefav), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doFav(json, KBForumConsts.FavOperateType.MakeFav, context.getString(R.string.forum_topic_detail_operate_makefav));
					}
				});
			}
			// Managers delete straight away, with no confirmation dialog, unlike the sender branch
			// below.
			popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makedelete), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOperate(json, KBForumConsts.OperateType.MakeDelete, context.getString(R.string.forum_topic_detail_operate_makedelete));
				}
			});
			popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_share), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doShare(json, context, fragment);
				}
			});
			popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makesink), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doOperate(json, KBForumConsts.OperateType.MakeSink, context.getString(R.string.forum_topic_detail_operate_makesink));
				}
			});
			
			popWindow.show();

		} else {

			int isSender = json.getIntForKey("is_sender");
			final ActionSheet popWindow = new ActionSheet(mContext);

			// Senders get only delete and share; favourite and report are offered only to users
			// who are neither manager nor sender.
			if (isSender == 1) {
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makedelete), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the yes button sends MakeDelete; the no button just dismisses the
						// dialog.
						FancyDialog.Builder builder = new FancyDialog.Builder(context);
						FancyDialog.Builder fancyBuilder = builder
								.setType(FancyDialog.FancyDialogType.NOTICE)
								.setTitle(context.getString(R.string.forum_topic_detail_operate_delete_alert))
								.setYesBtnWord(context.getString(R.string.ok));
						fancyBuilder.setYesBtnListener(new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doOperate(json, KBForumConsts.OperateType.MakeDelete, context.getString(R.string.forum_topic_detail_operate_makedelete));
							}
						});
						fancyBuilder.setNoBtnWord(
								R.string.cancel).setNoBtnListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						Dialog dlg = fancyBuilder.create();
						dlg.show();
					}
				});
				
			} else {
				
				// 是否收藏
				if (json.getIntForKey("has_fav") == 1) {
					popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_deletefav), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doFav(json, KBForumConsts.FavOperateType.CancelFav, context.getString(R.string.forum_topic_detail_operate_deletefav));
						}
					});
				} else {
					//如果已收藏则不显示收藏
					popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makefav), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doFav(json, KBForumConsts.FavOperateType.MakeFav, context.getString(R.string.forum_topic_detail_operate_makefav));
						}
					});
				}
				popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_makereport),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doOperate(json, KBForumConsts.OperateType.MakeReport, context.getString(R.string.forum_topic_detail_operate_makereport));
							}
						});
			}
			popWindow.addAction(context.getString(R.string.forum_topic_detail_operate_share),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doShare(json, context, fragment);
						}
					});
			popWindow.show();
		}
	}

	/**
	 * The action code sent is the enum's ordinal, so reordering the FavOperateType constants
	 * changes the value the server receives.
	 */
	private void doFav(final KXJson json, final KBForumConsts.FavOperateType operateType, final String word) {
		AfterRequestHandler handler = new AfterRequestHandler() {
			@Override
			public void afterRequest(Boolean success, KXJson rawData) {
				// Boolean.TRUE.equals also treats a null success as failure; failures are silent,
				// with no toast and no listener call.
				if (!Boolean.TRUE.equals(success)) {
					return;
				}
				// The toast text is the action label followed by the success string, centred and
				// shifted 50 px down.
				mContext.showToast(word + mContext.getString(R.string.forum_topic_detail_operate_succ)).setGravity(Gravity.CENTER, 0, 50);

				if (operateListener != null) {
					operateListener.onFavOperateSucc(operateType);
				}
			}
		};

		KBForumTopicOperateData.fav(json.getStringForKey("topic_id"),
				json.getStringForKey("sect_id"),
				String.valueOf(operateType.ordinal()),
				handler);
	}

	/**
	 * Takes title, description and image from the detail fragment and opens ShareFragment with
	 * them and the official website string.
	 */
	public void doShare(final KXJson json, final OTFragmentActivity context,
			final KBForumTopicDetailFragment fragment) {
		String title = fragment.getShareTitle();
		String desc = fragment.getShareDesc();
		
		Bitmap bitmap = fragment.getShareBitmap();
		// A missing or zero-width bitmap is replaced by the launcher icon.
		if (bitmap == null || bitmap.getWidth() <= 0) {
			BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(
					R.drawable.ic_launcher);
			bitmap = bd.getBitmap();
		}else if (bitmap.getWidth() > 200) {
			// extractThumbnail centre-crops and scales to a 200 px wide image whose height
			// KBImageMan.scaleHeight computes from the original size; images 200 px wide or less
			// are shared unchanged.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200,
					KBImageMan.scaleHeight(200, bitmap.getWidth(), bitmap.getHeight()));
		}
		
		ShareFragment.show(context, title, desc,
				bitmap, context.getString(R.string.official_websiet));

	}

	/**
	 * Unlike doFav, this sends operateType.getValue() rather than the ordinal; on success it
	 * reports to onOperateSucc instead of onFavOperateSucc.
	 */
	public void doOperate(final KXJson json,final KBForumConsts.OperateType operateType, final String word) {
		
		AfterRequestHandler handler = new AfterRequestHandler() {
			@Override
			public void afterRequest(Boolean success, KXJson rawData) {
				if (!Boolean.TRUE.equals(success)) {
					return;
				}
				mContext.showToast(word + mContext.getString(R.string.forum_topic_detail_operate_succ)).setGravity(Gravity.CENTER, 0, 50);
				
				if (operateListener != null) {
					operateListener.onOperateSucc(operateType);
				}
			}
		};
		KBForumTopicOperateData.operate(json.getStringForKey("topic_id"), json.getStringForKey("sect_id"), String.valueOf(operateType.getValue()), handler);
	}
	
	/**
	 * onOperateSucc covers the top, elite, delete, report and sink actions, and onFavOperateSucc
	 * covers the favourite toggles.
	 */
	public interface ForumManOperateListener{
		public void onOperateSucc(KBForumConsts.OperateType operateType);
		public void onFavOperateSucc(KBForumConsts.FavOperateType operateType);
	}
}
