/*
 * Abstract base for tree leaves: a RelativeLayout that holds a subclass-built containerLayout, an
 * alignment, an index and a TreeLayout box. setData stores the data, removes the children and
 * calls rebuild. Subclasses override rebuild; the base version only sets the width and draws the
 * background. fixBottom fills the time, like and comment row from containerLayout, so a subclass
 * must inflate that container first. The corner badge is built on its own by
 * createMilestoneBadgeView, and getLeafLayout takes a snapshot of the leaf's position.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.customview.KBAvatarView;
import com.alvoria.kaixinbaby.datamodel.KBConfigData;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;
import com.alvoria.sdk.image.KXImageManager;
import com.alvoria.sdk.utils.KXJson;
import com.alvoria.sdk.utils.KXTextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class KBLeafView extends RelativeLayout {
	/**
	 * Filled by subclasses. fixBottom and the subclass lookups read views from it, and onDestroy
	 * sets it to null.
	 */
	protected ViewGroup containerLayout;
	
	public enum AlignType implements Cloneable {Left, Right, Middle};
	private AlignType alignType;
	private int index;
	/**
	 * Starts as an empty box and is replaced through setLayout. getLeafLayout clones it rather
	 * than sharing it.
	 */
	private TreeLayout layout = new TreeLayout();
	private KXJson mData;
	protected TextView ctimeTextView;
	protected TextView heartTextView;
	protected TextView commentTextView;
	private String reuseIdentify;
	private int ugcType ;
	public View milestoneBadgeView ;
    
	/**
	 * Resets milestoneBadgeView and returns the new badge, or null when nothing applies. A Middle
	 * leaf gets an image from action.milestone.url or, when is_custom_milestone is 1, from the
	 * configured custom icon. Other alignments get the sender's avatar when sender_info has a
	 * logo.
	 */
	public View createMilestoneBadgeView(KXJson data)
	{
		KXJson action = data.getJsonForKey("action");
		milestoneBadgeView = null;
		if (null != action)
		{
			String url = "";
			ImageView milestoneImageView = null;
			//有右上角里程碑
			if (alignType == AlignType.Middle)
			{
	    		KXJson milestone = action.getJsonForKey("milestone");

				if (null != milestone && milestone.haveStringValueForKey("url")) {
					url = milestone.getStringForKey("url");
					milestoneImageView = new ImageView(getContext());
					milestoneBadgeView = milestoneImageView;
				}
				else if (action.getIntForKey("is_custom_milestone")==1)
				{
					url = KBConfigData.getInstance().getConfigData()
							.getStringForKey("custom_milestone_icon");
					milestoneImageView = new ImageView(getContext());
					milestoneBadgeView = milestoneImageView;
				}
	    		
				if(milestoneImageView != null){
					if (url.contains("http://") || url.contains("https://")) {
						ImageLoader.getInstance().displayImage(url, milestoneImageView);
					}
					else if (url.contains("@2x")) {
						int drawableId = getContext().getResources().getIdentifier(url.replace("@2x.png", ""), "drawable", getContext().getPackageName());
						ImageLoader.getInstance().displayImage("drawable://" + drawableId, milestoneImageView);
					}
					else {
						int drawableId = getContext().getResources().getIdentifier(url.replace(".png", ""), "drawable", getContext().getPackageName());
						ImageLoader.getInstance().displayImage("drawable://" + drawableId, milestoneImageView);
					}
				}

			}
			//没有右上角里程碑
			else
			{
				KXJson senderinfo = action.getJsonForKey("sender_info");
				if (null != senderinfo && senderinfo.haveStringValueForKey("logo")) {

					// The avatar is inflated from head_milestone and its logo is requested at 20dp
					// scaled to pixels.
					RelativeLayout headView = (RelativeLayout) inflate(getContext(), R.layout.head_milestone, null);
		        	
		    		KBAvatarView avatarView = (KBAvatarView) headView.findViewById(R.id.head_milestone);
		    		
					avatarView.setUser(senderinfo.getIntForKey("gender"), 
							KXImageManager.getUrlFit(senderinfo.getStringForKey("logo"), KBLocalDisplay.getScaledWidthPixelsByDP(20)), KBAvatarView.AvatarType.Circle);
					
	    			// The listener's body is empty, so taps on this avatar perform no action here.
	    			avatarView.setCustomClickHandler(new OnClickListener() {
						public void onClick(View v) {
						}
					});
	    			milestoneBadgeView = headView;
				}

			}
		}
		return milestoneBadgeView;
	}
	public String getReuseIdentify() {
		return reuseIdentify;
	}
	public void setReuseIdentify(String reuseIdentify) {
		this.reuseIdentify = reuseIdentify;
	}
	public int getUgcType() {
		return ugcType;
	}
	public void setUgcType(int ugcType) {
		this.ugcType = ugcType;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int idx) {
		this.index = idx;
	}
	
	public AlignType getAlignType() {
		return alignType;
	}

	public void setAlignType(AlignType alignType) {
		this.alignType = alignType;
	}
	
	public TreeLayout getLayout() {
		return layout;
	}

	public void setLayout(TreeLayout layout) {
		this.layout = layout;
	}
	
	/**
	 * The TreeLayout is cloned, so later changes to this leaf's box do not alter the returned
	 * snapshot. The alignment and index are copied as they are now.
	 */
	public LeafLayout getLeafLayout() {
		LeafLayout ll = new LeafLayout();
		ll.setAlignType(this.getAlignType());
		ll.setTreeLayout((TreeLayout) this.getLayout().clone());
		ll.setIndex(this.getIndex());
		return ll;
	}
	
	/**
	 * Holds a box's position and size. Bottom and right are derived, for example top 100 with
	 * height 50 gives a bottom of 150.
	 */
	public static class TreeLayout implements Cloneable {
		private int height;
		private int width;
		private int top;
		private int left;

		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getTop() {
			return top;
		}
		public void setTop(int top) {
			this.top = top;
		}
		public int getLeft() {
			return left;
		}
		public void setLeft(int left) {
			this.left = left;
		}
		
		public int getBottom() {
			return this.top + this.height;
		}
		
		public int getRight() {
			return this.left + this.width;
		}
		
		@Override
		public Object clone() {  
		   Object o = null;
		   try    {  
		     o = super.clone();//Object 中的clone()识别出你要复制的是哪一个对象。
		   }  catch (CloneNotSupportedException e){   
		     e.printStackTrace();  
		     }   
		     return o;   
		}
		
		/**
		 * Carries only the width and height; top and left are not applied to the params.
		 */
		public LayoutParams convertToLayoutParams() {
			return new RelativeLayout.LayoutParams(getWidth(), getHeight());
		}
	}
	
	public static class LeafLayout {
		private int index;
		private AlignType alignType;
		private TreeLayout treeLayout;
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public AlignType getAlignType() {
			return alignType;
		}
		public void setAlignType(AlignType alignType) {
			this.alignType = alignType;
		}
		public TreeLayout getTreeLayout() {
			return treeLayout;
		}
		public void setTreeLayout(TreeLayout treeLayout) {
			this.treeLayout = treeLayout;
		}		
	}
	
    public KBLeafView(Context context) {
        super(context);
    }

    /**
     * Order matters: mData is stored even if rebuild returns early, and clear runs first so that
     * rebuild starts with no children.
     */
    public void setData(KXJson data) {
    	this.mData = data;
    	
    	clear();
    	
    	rebuild(data);
    }
    
    public KXJson getData() {
    	return this.mData;
    }
    
    /**
     * removeAllViewsInLayout removes the children without requesting a new layout pass.
     */
    protected void clear() {
        removeAllViewsInLayout();
    }
    
    /**
     * When a current baby exists, the time shows the baby's age at ctime_str. An empty age string
     * falls back to the raw ctime_str. The like and comment counts are only written when they are
     * present in the action.
     */
    protected void fixBottom(KXJson action) {
    	
    	ctimeTextView = (TextView) containerLayout.findViewById(R.id.leaf_ctime_text);
    	heartTextView = (TextView) containerLayout.findViewById(R.id.leaf_heart_text);
    	commentTextView = (TextView) containerLayout.findViewById(R.id.leaf_comment_text);
    	
		if (null != KBGlobalVars.getInstance().getCurrentBaby() && KBGlobalVars.getInstance().getCurrentBaby().count() > 0) {
			String date = KXTextUtil.getAgeStringAtDate(KBGlobalVars.getInstance().getCurrentBaby().getStringForKey("birthday"), action.getStringForKey("ctime_str"));
			if(date != null && date.length()==0){
				date = action.getStringForKey("ctime_str");
			}			
			ctimeTextView.setText(date);
		} else {
    		ctimeTextView.setText(action.getStringForKey("ctime_str"));
		}
	    	
    	if (action.haveStringValueForKey("like_num")) {
    		heartTextView.setText(action.getStringForKey("like_num"));
    	}
    	if (action.haveStringValueForKey("comment_num")) {
        	commentTextView.setText(action.getStringForKey("comment_num"));
    	}
    }
    
    /**
     * Middle leaves get LEAF_FULL_WIDTH and all other alignments get LEAF_HALF_WIDTH, and then the
     * subclass background is drawn.
     */
    protected void rebuild(KXJson data) {
    	layout.setWidth(KBTreeConstants.LEAF_FULL_WIDTH);
    	if (getAlignType() != AlignType.Middle) {
    		layout.setWidth(KBTreeConstants.LEAF_HALF_WIDTH);
    	}    	
    	drawBackground(data);
    }
    
    public void onDestroy() {
    	clear();
    	setBackgroundDrawable(null);
    	containerLayout = null;
    	ctimeTextView = null;
    	commentTextView = null;
    }
    
	protected abstract void drawBackground(KXJson data);
}
