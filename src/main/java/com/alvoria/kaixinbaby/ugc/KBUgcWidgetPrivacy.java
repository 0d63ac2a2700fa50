/*
 * Shows the current post visibility setting as an icon and label, and lets the user change it
 * through a pop-up panel owned by KBUgcWidgetMan. onInit loads the saved value from SharedDataUtil
 * (Public when none is stored) and draws it. The back button and onSiblingShow call togglePrivacy,
 * which on opening fills the panel with the two other choices through drawPrivacyUp and slides it
 * in. Choosing a row calls setPrivacy, which saves the value, closes the panel and redraws the
 * label, and getValue reports the value as a decimal string for submission.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.UGCPrivacy;
import com.alvoria.kaixinbaby.util.KBPreference;
import com.alvoria.sdk.sharedata.SharedDataUtil;
import com.alvoria.sdk.ui.InOutAnimation;

/**
 * 可见范围Widget
 * 
 *
 */
public class KBUgcWidgetPrivacy extends KBUgcWidget {
    /**
     * Its selected state mirrors isShowing, so it marks whether the panel is open.
     */
    private ImageButton upDownButton;
	private ImageView imageView;
	private TextView textView;
	
	/**
	 * True while the selection panel is open; it is flipped only in togglePrivacy.
	 */
	private boolean isShowing;
	
	/**
	 * One of the UGCPrivacy constants, kept in step with the saved preference by setPrivacy.
	 */
	private int privacy;
	
	/**
	 * Slides the single given view vertically by the negated bottom margin from its layout params,
	 * which must be margin params or the cast fails; the out direction also fades the view.
	 */
	public static class PrivacyInOutAnimation extends InOutAnimation {

		public PrivacyInOutAnimation(Direction dir, long duration, View view) {
			super(dir, duration, new View[] { view });
		}

		@Override
		protected void addInAnimation(View[] views) {
			View v = views[0];
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			// Moving in, the view starts offset by -bottomMargin on the y axis and ends at its
			// laid-out position.
			TranslateAnimation ta = new TranslateAnimation(0, 0, -lp.bottomMargin, 0);
			addAnimation(ta);			
		}

		@Override
		protected void addOutAnimation(View[] views) {
			View v = views[0];
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -lp.bottomMargin);
			// The fade ends at 0.2 alpha rather than zero.
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.2f);			
			addAnimation(aa);
			addAnimation(ta);
		}
	}


	/**
	 * ICON资源ID
	 */
	static private int [] iconId = { R.drawable.icon_ugc_widget_privacy_private_normal, 
		R.drawable.icon_ugc_widget_privacy_friend_normal, R.drawable.icon_ugc_widget_privacy_public_normal }; 
	
	/**
	 * label资源ID
	 */
	static private int [] textId = { R.string.ugcpub_privacy_private, R.string.ugcpub_privacy_friend, 
		R.string.ugcpub_privacy_public }; 
	
	
	public KBUgcWidgetPrivacy(Context context) {
		super(context);
	}

	public KBUgcWidgetPrivacy(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBUgcWidgetPrivacy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	int getContainerId() {
		return R.layout.ugc_widget_privacy;
	}


	@Override
    void onInit() {

    	textView = (TextView) findViewById(R.id.home_text_privacy);
    	imageView = (ImageView) findViewById(R.id.home_icon_privacy);
    	upDownButton = (ImageButton) findViewById(R.id.home_button_privacy_updown);
    	
    	// Falls back to Public when no choice has been saved yet.
    	privacy = SharedDataUtil.getInstance().getInt(KBPreference.KEY_UGC_PRIVACY, UGCPrivacy.Public);
    	drawPrivacy(privacy);
    	// The panel starts closed, so the first tap on the back button opens it.
    	isShowing = false;
    	
    	View backButton = findViewById(R.id.home_button_privacy_back);
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				togglePrivacy();
			}
		});
	}

	/**
	 * Draws the selected-style icon together with its label; a value outside the three constants
	 * leaves both views as they were.
	 */
	private void drawPrivacy(int privacy) {
		switch (privacy) {
		case UGCPrivacy.Private:
			textView.setText(R.string.ugcpub_privacy_private);
			imageView.setImageResource(R.drawable.icon_ugc_widget_privacy_private_sel);
			break;
		case UGCPrivacy.Friend:
			textView.setText(R.string.ugcpub_privacy_friend);
			imageView.setImageResource(R.drawable.icon_ugc_widget_privacy_friend_sel);
			break;
		case UGCPrivacy.Public:
			textView.setText(R.string.ugcpub_privacy_public);
			imageView.setImageResource(R.drawable.icon_ugc_widget_privacy_public_sel);
			break;
		default:
			break;
		}
	}


	@Override
	protected void onSiblingShow() {
		// Closes this panel when another widget comes forward; it does nothing if the panel is
		// already closed.
		if (isShowing) {
			togglePrivacy();
		}
	}
	
	private void togglePrivacy() {
		
		PrivacyInOutAnimation animation;
		// Closing runs over 200 ms; opening first refills the rows and then runs over 100 ms.
		if (isShowing) {
			animation = new PrivacyInOutAnimation(InOutAnimation.Direction.OUT, 200, KBUgcWidgetMan.getInstance().getPrivacySelLayout());	
		} else {
			drawPrivacyUp();
			animation = new PrivacyInOutAnimation(InOutAnimation.Direction.IN, 100, KBUgcWidgetMan.getInstance().getPrivacySelLayout());
		}
		KBUgcWidgetMan.getInstance().getPrivacySelLayout().startAnimation(animation);
		
		isShowing = !isShowing;
		upDownButton.setSelected(isShowing);
		
		// Only opening notifies the manager's onFocus; closing does not.
		if (isShowing) {
			KBUgcWidgetMan.getInstance().onFocus(this);
		}
	}


	/**
	 * Rows of the shared panel, looked up and given click listeners on the first opening only;
	 * later openings change only their tags, icons and labels.
	 */
	LinearLayout topLinearLayout = null;
	LinearLayout bottomLinearLayout = null;
	
	/**
	 * Fills the two panel rows with the choices other than the current one, and each row's tag
	 * holds its UGCPrivacy value as a string. For example, Private gives Friend on top and Public
	 * below, and Public gives Private and Friend. Friend, or any other value, keeps the defaults
	 * Private and Public. Index 0, 1 and 2 of iconId and textId are paired with Private, Friend
	 * and Public.
	 */
	private void drawPrivacyUp() {
		int topIconId = iconId[0];
		int topTextId = textId[0];
		int bottomIconId = iconId[2];
		int bottomTextId = textId[2];
		
		ViewGroup viewGroup = KBUgcWidgetMan.getInstance().getPrivacySelLayout();
		// Consumes every touch that reaches the panel itself, so taps on its background do not
		// pass on to the views under it.
		viewGroup.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		if (topLinearLayout == null) {
			topLinearLayout = (LinearLayout) viewGroup.findViewById(R.id.home_ugc_bottom_privacy_up_top);
			topLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag set below decides which value a tap stores, so one listener serves
					// whatever choice the row shows.
					setPrivacy(Integer.parseInt((String)v.getTag()));
				}
			});
		}

		if (bottomLinearLayout == null) {
			bottomLinearLayout =  (LinearLayout) viewGroup.findViewById(R.id.home_ugc_bottom_privacy_up_bottom);
			bottomLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setPrivacy(Integer.parseInt((String)v.getTag()));
				}
			});
		}

		// Default tags, overwritten below when the current value is Private or Public.
		topLinearLayout.setTag(String.valueOf(UGCPrivacy.Private));
		bottomLinearLayout.setTag(String.valueOf(UGCPrivacy.Public));

		if (privacy == UGCPrivacy.Private) {
			topIconId = iconId[1];
			topTextId = textId[1];
			topLinearLayout.setTag(String.valueOf(UGCPrivacy.Friend));
			
			bottomIconId = iconId[2];
			bottomTextId = textId[2];
			bottomLinearLayout.setTag(String.valueOf(UGCPrivacy.Public));

		} else if (privacy == UGCPrivacy.Public) {
			topIconId = iconId[0];
			topTextId = textId[0];
			topLinearLayout.setTag(String.valueOf(UGCPrivacy.Private));
			
			
			bottomIconId = iconId[1];
			bottomTextId = textId[1];
			bottomLinearLayout.setTag(String.valueOf(UGCPrivacy.Friend));
		}
		
		
		ImageView imageViewTop = (ImageView) viewGroup.findViewById(R.id.home_icon_privacy_up_top);
		imageViewTop.setImageResource(topIconId);
		ImageView imageViewBottom = (ImageView) viewGroup.findViewById(R.id.home_icon_privacy_up_bottom);
		imageViewBottom.setImageResource(bottomIconId);
		TextView textViewTop = (TextView) viewGroup.findViewById(R.id.home_text_privacy_up_top);
		textViewTop.setText(topTextId);
		TextView textViewBottom = (TextView) viewGroup.findViewById(R.id.home_text_privacy_up_bottom);
		textViewBottom.setText(bottomTextId);

	}
	
	/**
	 * Saves the choice synchronously with commit. It then calls togglePrivacy, which closes the
	 * panel when a row was tapped while it was open, and redraws the label.
	 */
	private void setPrivacy(int privacy) {
		this.privacy = privacy;
		SharedDataUtil.getInstance().getSharedDataEditor()
                .putInt(KBPreference.KEY_UGC_PRIVACY, privacy)
                .commit();
    	togglePrivacy();
    	drawPrivacy(privacy);
	}

	@Override
	public Object getValue() {
		// Submitted as a decimal string, so a stored value of 2 becomes "2".
		return String.valueOf(privacy);
	}

	@Override
	public String getKey() {
		return SUBMIT_KEY_PRIVACY;
	}

	
}
