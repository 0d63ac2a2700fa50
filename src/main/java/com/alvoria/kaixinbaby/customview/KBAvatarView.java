/*
 * Image view that shows a user avatar loaded through Universal Image Loader, with a placeholder
 * chosen by gender and shape while loading or when the URI is empty. setUser builds display
 * options from the avatar type and lets an optional IAvatarDisplay adjust them before the load
 * starts. The view handles its own clicks: a custom handler takes priority, otherwise a set
 * userJson opens that user's home screen.
 */
package com.alvoria.kaixinbaby.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.KBConsts.Gender;
import com.alvoria.kaixinbaby.fragment.KBUserHomeFragment;
import com.alvoria.sdk.utils.KXJson;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.overtake.ui.CircleBitmapDisplayer;

public class KBAvatarView extends ImageView implements OnClickListener{

    /**
     * Called after the view has applied its own placeholder and displayer settings, so an
     * implementation can override them.
     */
    public static interface IAvatarDisplay {
        public void prepareDisplayOption(KBAvatarView avatarView, Builder option);
    }

	public static enum AvatarType {
		RoundRect,
		Circle,
		CircleBaby,
	}
    
    private View.OnClickListener mOnClickListener;
	private Gender mGender;
    
	private boolean mTouchEnable = true;

    public KXJson userJson;
	
    public KBAvatarView(Context context) {
        super(context);
        initialize();
    }
    
    public KBAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public KBAvatarView(Context context, AttributeSet attrs, int defStype) {
        super(context, attrs ,defStype);
        initialize();
    }
    
    private void initialize() {
    	// The view is its own click listener. Calling setOnClickListener from outside would
    	// replace it and lose both the touch gate and the profile fallback, so custom handling
    	// goes through setCustomClickHandler.
    	this.setOnClickListener(this);
    }
    
    // 实现头像的点击事件
    @Override
    public void onClick(View v) {
    	// With touch disabled the click is dropped entirely, including any custom handler.
    	if(!mTouchEnable) {
    		return; 
    	}
        if (mOnClickListener != null){
        	mOnClickListener.onClick(this);  
        }else if (userJson != null){
        	KBUserHomeFragment.show(getContext(), userJson);
        }
    }
    
    public void setCustomClickHandler(OnClickListener clickHandler) {
        this.mOnClickListener = clickHandler;
    }

    public void setTouchEnable(boolean enable) {
        mTouchEnable = enable;  
    }
	
	public Gender getGender() {
		return mGender;
	}
	
	public void setUser(int gender, String uri, AvatarType type) {
	    setUser(gender, uri, type, null, null);
	}
	
	public void setUser(int gender, String uri, AvatarType type, Builder option, IAvatarDisplay avatarDisplay) {
        // Only 0 maps to Male; every other value is treated as Female.
        mGender = gender == 0 ? Gender.Male : Gender.Female;

        if (option == null) {
            option = new Builder();
        }
        // An unrecognized or null type leaves this at 0 and adds no displayer.
        int placeholderID = 0;
		if (type == AvatarType.Circle) {
		    if (mGender == Gender.Male) {
                placeholderID = R.drawable.icon_head_circle_male;
		    } else {
		        placeholderID = R.drawable.icon_head_circle_female;
		    }
		    // Circle and CircleBaby crop the bitmap to a circle; RoundRect sets no displayer, so
		    // any displayer already on a passed-in builder is kept.
		    option.displayer(new CircleBitmapDisplayer());
		} else if (type == AvatarType.RoundRect) {
		    if (mGender == Gender.Male) {
	            placeholderID = R.drawable.icon_head_round_rect_male;
            } else {
                placeholderID = R.drawable.icon_head_round_rect_female;
            }
		} else if (type == AvatarType.CircleBaby) {
            option.displayer(new CircleBitmapDisplayer());
            placeholderID = R.drawable.icon_head_circle_baby;
        }

        option.showImageOnLoading(placeholderID).showImageForEmptyUri(placeholderID);
        
        if (avatarDisplay != null) {
            avatarDisplay.prepareDisplayOption(this, option);
        }
		// The builder is built only after the hook runs, so changes made in the hook take effect.
		ImageLoader.getInstance().displayImage(uri, this, option.build());
	}

}
