/*
 * Runs the camera and crop flows through external activities started from the main activity, and
 * saves bitmaps as JPEG files in the cache. State is kept in static fields, so only one flow can
 * be in progress at a time. capture, captureCrop or crop record which screen asked, in
 * imageManCode, before starting an activity. onCapSucc and onCropSucc then use that code to decide
 * where the result goes: the UGC send screen, a forum listener, or a packet popped back to the
 * baby, user or family fragment.
 */
package com.alvoria.kaixinbaby.bizman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.alvoria.kaixinbaby.activity.KBMainViewActivity;
import com.alvoria.kaixinbaby.common.ActivityRequestCode;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.fragment.KBGuideCreateFamily;
import com.alvoria.kaixinbaby.fragment.KBSetBabyInfoFragment;
import com.alvoria.kaixinbaby.fragment.KBSetUserInfoFragment;
import com.alvoria.kaixinbaby.fragment.KBUgcSendFragment;
import com.alvoria.kaixinbaby.util.IKCacheUtils;
import com.alvoria.kaixinbaby.util.IKCompressImage;
import com.overtake.base.OTFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * 照片管理类
 *
 */
public class KBImageMan {
	
	/**
	 * Receives the bitmap only for ForumCreatePhoto and ForumReplyPhoto captures. It is set to
	 * null after one delivery, so each registration serves a single photo.
	 */
	public static ImageManListener imageManListener;
	/**
	 * Holds an ImageManCode ordinal passed in as manCode. It must be set before the activity
	 * result arrives, because both success handlers route only by this value.
	 */
	private static int imageManCode;
	/**
	 * Camera output path from requestCapture. onCapSucc ignores calls while this is null and
	 * clears it when done.
	 */
	public static String photoFilePath;
	
	/**
	 * Callers pass the ordinals of these constants as manCode, and the handlers compare against
	 * ordinals. Reordering the constants changes what stored codes mean.
	 */
	public enum ImageManCode{
		UgcPhoto,
		BabyInfo,
		UserInfo,
		FamilyCreate,
		ForumCreatePhoto,
		ForumReplyPhoto
	};
	
	//按目标宽度等比缩放后的高度
	public static int scaleHeight(int width, int oldWidth, int oldHeight) {
		// The division is done in float, so oldWidth 0 throws nothing. For example, width 500 with
		// a 1000x800 original gives scale 0.5 and height 400; the int cast truncates.
		float scale = (float) width / oldWidth;
		return (int) (oldHeight * scale);
	}
	
	/**
	 * The camera result comes back through onCapSucc's Capcrop_Uni branch, which starts the crop
	 * while imageManCode stays unchanged.
	 */
	public static void captureCrop(int manCode) {
		imageManCode = manCode;
		requestCapture(ActivityRequestCode.Capcrop_Uni.getValue());
	}
	
	/**
	 * 拍照
	 */
	public static void capture(int manCode) {
		imageManCode = manCode;
		requestCapture(ActivityRequestCode.Cap_Uni.getValue());
	}

	private static void requestCapture(int reqcode) {
		try {
			// A new random path is created on every request, so an earlier unhandled path is
			// dropped.
			photoFilePath = getRandomPathInCache();
			File photofile = new File(photoFilePath);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photofile));
			KBMainViewActivity.INSTANCE.startActivityForResult(intent, reqcode);
		} catch (Exception e) {
			// Failures are only printed. The caller gets no signal, and photoFilePath stays set.
			e.printStackTrace();
		}
	}

	/*************************** crop ***************************/
	/**
	 * 裁剪照片
	 */
	public static boolean crop(Bitmap bitmap, int manCode) {
		try{
			// The bitmap is shrunk to width 1000 and saved at quality 100 so the crop activity can
			// read it through a file Uri. If the save returns null, new File(null) throws, and the
			// method returns false.
			File imgfile = new File(compressAndSave(bitmap, 1000, 100));
			Uri uri = Uri.fromFile(imgfile);
			KBImageMan.crop(uri, manCode);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static boolean crop(Uri uri, int manCode) {
		try {
			imageManCode = manCode;
			requestCrop(uri, ActivityRequestCode.Crop_Uni.getValue());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void onCapSucc(int eventId) {
		if (null != photoFilePath) {
			// eventId is the request code of the finished camera request.
			if (eventId == ActivityRequestCode.Capcrop_Uni.getValue()) {
				Uri uri = Uri.fromFile(new File(photoFilePath));
				// imageManCode is left as captureCrop set it, so onCropSucc can route the cropped
				// image.
				KBImageMan.requestCrop(uri, ActivityRequestCode.Crop_Uni.getValue());
			} else if (eventId == ActivityRequestCode.Cap_Uni.getValue()) {
				if (imageManCode == ImageManCode.UgcPhoto.ordinal()) {
					HashMap<String, Object> paramap = new HashMap<String, Object>();
					// Pending UGC info is passed along if present and then cleared, so it is used
					// by one send only.
					if (KBHomeMan.getInstance().ugcSendInfo != null)
						paramap.put("userinfo", KBHomeMan.getInstance().ugcSendInfo);
					paramap.put("photo_camera", photoFilePath);
					KBUgcSendFragment.showUgcSend(UGCType.photo, paramap);
					KBHomeMan.getInstance().ugcSendInfo = null;
				} else if (imageManCode == ImageManCode.ForumCreatePhoto.ordinal()) {
					// Both forum codes load a fitted bitmap from the file. If the load fails or no
					// listener is set, nothing is delivered.
					Bitmap bitmap = IKCompressImage.loadFitImage(photoFilePath);
					if (bitmap != null && imageManListener != null) {
						imageManListener.onCapSucc(bitmap);
						imageManListener = null;
					}
				} else if (imageManCode == ImageManCode.ForumReplyPhoto.ordinal()) {
					Bitmap bitmap = IKCompressImage.loadFitImage(photoFilePath);
					if (bitmap != null && imageManListener != null) {
						imageManListener.onCapSucc(bitmap);
						imageManListener = null;
					}
				}
			}
			// The path is cleared for every eventId and code, so a repeated call for the same
			// capture does nothing.
			photoFilePath = null;
		}
	}

	/**
	 * eventId is not read. Only BabyInfo, UserInfo and FamilyCreate produce output; each one saves
	 * the bitmap and pops to its fragment with the file path as data and the code. A null bitmap
	 * or a failed save (null path) does nothing.
	 */
	public static void onCropSucc(final Bitmap bitmap, int eventId) {
		if (imageManCode == ImageManCode.BabyInfo.ordinal()) {
			if (bitmap != null) {
				String iconPic = compressAndSave(bitmap, 1000, 100);
				if (iconPic == null)
					return;
				OTFragmentActivity.CommunicationPacket arg = new OTFragmentActivity.CommunicationPacket();
				arg.cls = KBSetBabyInfoFragment.class;
				arg.data = iconPic;
				arg.code = ImageManCode.BabyInfo.ordinal();
				KBMainViewActivity.INSTANCE.popToFragment(arg);
			}
		} else if (imageManCode == ImageManCode.UserInfo.ordinal()) {
			if (bitmap != null) {
				String iconPic = compressAndSave(bitmap, 1000, 100);
				if (iconPic == null)
					return;
				OTFragmentActivity.CommunicationPacket arg = new OTFragmentActivity.CommunicationPacket();
				arg.cls = KBSetUserInfoFragment.class;
				arg.data = iconPic;
				arg.code = ImageManCode.UserInfo.ordinal();
				KBMainViewActivity.INSTANCE.popToFragment(arg);
			}
		} else if (imageManCode == ImageManCode.FamilyCreate.ordinal()) {
			if (bitmap != null) {
				String iconPic = compressAndSave(bitmap, 1000, 100);
				if (iconPic == null)
					return;
				OTFragmentActivity.CommunicationPacket arg = new OTFragmentActivity.CommunicationPacket();
				arg.cls = KBGuideCreateFamily.class;
				arg.data = iconPic;
				arg.code = ImageManCode.FamilyCreate.ordinal();
				KBMainViewActivity.INSTANCE.popToFragment(arg);
			}
		}
	}

	/**
	 * 获取裁剪后的图片
	 */
	private static void requestCrop(Uri uri, int requestCode) {
		// The crop is a 1:1 square with 96x96 output, and return-data asks for the cropped bitmap
		// in the result itself.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", true);
		KBMainViewActivity.INSTANCE.startActivityForResult(intent, requestCode);
	}
	/*************************** save ***************************/
	public static String compressAndSave(String path, int targetWidth, int quality) {
		// 压缩图片
		Bitmap bitmap = IKCompressImage.compressImage(path, targetWidth);
		return save(bitmap, quality);
	}
	
	public static String compressAndSave(Bitmap bitmap, int targetWidth, int quality) {
		// 压缩图片
		bitmap = IKCompressImage.compressImage(bitmap, targetWidth);
		return save(bitmap, quality);
	}
	
	/**
	 * Writes a JPEG at the given quality (0–100) to a new random cache path and returns that path.
	 * It recycles the bitmap, so callers must not use it afterwards. Any exception, including one
	 * from a null bitmap, gives null.
	 */
	public static String save(Bitmap bitmap, int quality){
		String tmpFile = getRandomPathInCache();
		try {
			File file = new File(tmpFile);
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
			fOut.close();
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return tmpFile;
	}
	
	/*************************** cache ***************************/
	public static String getRandomPathInCache(){
		String cachePath = IKCacheUtils.getCacheDirectory();
		// Builds the cache directory plus "/kaixinbaby/" plus a random UUID and ".jpg". Nothing
		// here creates the directory, so if it is missing, save's FileOutputStream throws and save
		// returns null.
		return cachePath + "/" + "kaixinbaby" + "/" + UUID.randomUUID() + ".jpg";
	}
	/************************* save to album************************/
	static public boolean saveBitMapToAlbum(Context context, Bitmap bm) {
		// insertImage returns the new content Uri as a string, or null on failure. The title and
		// description are left empty.
		String url = MediaStore.Images.Media.insertImage(
		 context.getContentResolver(),  
		 bm,
		 "",
		 "");
		return url != null;
	}
	
	public static interface  ImageManListener{
		void onCapSucc(Bitmap bitmap);
		void onCropSucc();
	}
}
