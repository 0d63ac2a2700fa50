/*
 * Lays out adapter items as leaves along a vertical tree. Ordinary items alternate between a left
 * and a right column, and milestone and check-in items are centered. Trunk segments stack down the
 * middle, with a header view on top and a ground image below. The adapter calls onRefresh to
 * rebuild everything and onLoadMore to add appended items; both first compute item positions in
 * calLayouts, and leaves and trunks are created later from those stored positions. onScroll keeps
 * attached only the leaves within one viewport height of the scroll offset, recycles the rest
 * through a per-type pool, and grows the trunk down to the lowest attached leaf.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.KBHomeMan;
import com.alvoria.kaixinbaby.common.KBGlobalVars;
import com.alvoria.kaixinbaby.common.UGCType;
import com.alvoria.kaixinbaby.home.KBLeafView.AlignType;
import com.alvoria.kaixinbaby.home.KBLeafView.TreeLayout;
import com.alvoria.kaixinbaby.home.KBTreeAdapter.TreeDataSetObserver;
import com.alvoria.kaixinbaby.home.KBTrunkView.TrunkStyleType;
import com.alvoria.sdk.utils.KXJson;

import java.util.ArrayList;
import java.util.LinkedList;

public class KBTreeView extends AdapterView<KBTreeAdapter> implements TreeDataSetObserver{
	
	private KBTreeAdapter mTreeAdapter;
	/**
	 * Running bottom of the left column (and mRightY of the right one), which calLayouts uses to
	 * choose the next item's column and top; onRefresh resets both to the same start value.
	 */
	private int mLeftY;
	private int mRightY;
	/**
	 * Number of items leaves may be created for; onScroll never attaches a leaf at or beyond this
	 * index.
	 */
	private int mLeafCount;
	private static int TREE_LEAF_TYPE_CACHE_COUNT;
	/**
	 * How far above or below the scroll offset a leaf may sit and stay attached, 1.5 frame
	 * heights; it is static, so every instance's initialize assigns it again.
	 */
	private static double TREE_VIEWPORT_HEIGHT;
	private KBTreeTopView mTopView;
	/**
	 * Detached leaves kept for reuse, matched by reuse identifier in createLeaf and capped per
	 * identifier in moveLeafToReuse.
	 */
	private ArrayList<KBLeafView> mReusableLeafViews;
	/**
	 * Attached leaves ordered by index, so the first and last are the ends that onScroll trims or
	 * extends.
	 */
	private ArrayList<KBLeafView> mVisibleLeafViews;
	/**
	 * Stored position of each item, where list index equals adapter position; calLayouts only
	 * appends, so an item keeps its position until onRefresh clears the list.
	 */
	private ArrayList<KBLeafView.LeafLayout> mExistLayouts;
	/**
	 * Trunk segments from top to bottom; once onRefresh adds the bottom-style segment it stays
	 * last, and new parts are inserted before it.
	 */
	private LinkedList<KBTrunkView> mExistTrunkViews;
	private ImageView mBottomView;
	/**
	 * Height reported by onMeasure: the lowest leaf bottom plus the ground height, or at least one
	 * frame height.
	 */
	private int mTreeHeight;
	
	public KBTreeView(Context context) {
		super(context);
		initialize();
	}
	
	public KBTreeView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		initialize();
	}
	
	private void initialize() {
		mReusableLeafViews = new ArrayList<KBLeafView>();
		mVisibleLeafViews = new ArrayList<KBLeafView>();
		mExistTrunkViews = new LinkedList<KBTrunkView>();
		mExistLayouts = new ArrayList<KBLeafView.LeafLayout>();
		TREE_VIEWPORT_HEIGHT = KBTreeConstants.TREE_FRAME_HEIGHT * 1.5;
		TREE_LEAF_TYPE_CACHE_COUNT = KBTreeConstants.TREE_LEAF_TYPE_CACHE_COUNT;
		mTreeHeight = 0;
		mLeafCount = 0;
		mLeftY = 0;
		mRightY = 0;
		mTopView = (KBTreeTopView) inflate(getContext(), R.layout.tree_top, null);
	}
	
	@Override
	public KBTreeAdapter getAdapter() {
		return mTreeAdapter;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width follows the parent, but height ignores the spec and uses the computed tree height,
		// so a scrolling parent can scroll over the whole tree.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, mTreeHeight);
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Positions no child itself; every child is measured and laid out by hand right after it
		// is added.
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setAdapter(KBTreeAdapter adapter) {
		this.mTreeAdapter = adapter;
		// Registers this view so the adapter's data changes arrive as onRefresh and onLoadMore.
		this.mTreeAdapter.setDataSetObserver(this);
	}

	@Override
	public void setSelection(int position) {
		
	}

	@Override
	public void onLoadMore() {
		// Lays out the new items before mLeafCount grows; onScroll bounds its index by mLeafCount,
		// so new leaves appear on the next scroll. The tree is taller now, so it is measured again.
		calLayouts();
		mLeafCount = mTreeAdapter.getCount();
		requestLayout();
		invalidate();
	}
	
	@Override
	public void onRefresh() {
		// Drops every leaf, cached or attached, and every stored position and trunk, so the tree
		// is rebuilt from item zero.
		mVisibleLeafViews.clear();
		mReusableLeafViews.clear();
		mExistLayouts.clear();
		mExistTrunkViews.clear();
		removeAllViewsInLayout();
		// Both columns start level, so the first ordinary item goes to the right column.
		mLeftY = mRightY = KBTreeConstants.TREE_TRUNK_TOP_OFFSET + KBTreeConstants.LEAF_SLOT_OFFSET_Y;
		mTreeHeight = 0;
		// Positions must exist before any leaf is added, because addLeafView reads them by index.
		calLayouts();
		refreshTopView();
		// trunk
		// addTopTrunkView
		addTrunkView(TrunkStyleType.TrunkStyleTypeTop);
		// addBottomTrunkView
		addTrunkView(TrunkStyleType.TrunkStyleTypeBottom);
		// addFillPartTrunkView - only when leaf is empty
		if (mTreeAdapter.getCount() == 0) {
			addTrunkView(TrunkStyleType.TrunkStyleTypePart1);
		}
		// setBottomView
		setBottomView();
		// preload trunks(part1,part2)
		mLeafCount = mTreeAdapter.getCount();
		// Adds at most one trunk part per item, alternating Part1 and Part2 and each inserted
		// above the bottom segment. It stops once a part ends below the viewport height; onScroll
		// adds more later.
		for (int i = 0; i < mLeafCount; i++) {
			TrunkStyleType styleType;
			if (i % 2 == 0) {
				styleType = TrunkStyleType.TrunkStyleTypePart1;
			} else {
				styleType = TrunkStyleType.TrunkStyleTypePart2;
			}
			KBTrunkView trunkView = addTrunkView(styleType);
			if (trunkView.getLayout().getBottom() > TREE_VIEWPORT_HEIGHT) {
				break;
			}
		}
		// preload leafs
		for (int i = 0; i < mLeafCount; i++) {
			// Leaves are attached from the top in index order until one ends below the first
			// viewport height.
			KBLeafView leafView = addLeafView(i);
			if (leafView != null) {
				mVisibleLeafViews.add(leafView);
			}
			if (leafView.getLayout().getBottom() > TREE_VIEWPORT_HEIGHT) {
				break;
			}
		}
		// requestLayout
		requestLayout();
		invalidate();
	}
	
	/**
	 * calculate the next layout
	 */
	private void calLayouts() {
		// Lays out only the items past the positions already stored, continuing from the current
		// column heights, so appended items follow on below the existing ones.
		int cnt = mTreeAdapter.getCount();
		int start = mExistLayouts.size();
		int maxBottom = 0;
		for (KBLeafView.LeafLayout existLayout : mExistLayouts) {
			maxBottom = Math.max(maxBottom, existLayout.getTreeLayout().getBottom());
		}
		KXJson data;
		for (int position = start; position < cnt; position++) {
			data = (KXJson) mTreeAdapter.getItem(position);
			AlignType alignType;
			// Milestones and check-ins span both columns. Other items go to the column whose
			// running bottom is smaller, and a tie goes right.
			if (isMileStone(data) || isCheckIn(data)) {
				alignType = AlignType.Middle;
			} else if (mRightY > mLeftY) {
				alignType = AlignType.Left;
			} else {
				alignType = AlignType.Right;
			}
			Point size = KBLeafFactory.measureSize(data, alignType, getContext());
			int width = size.x;
			int height = size.y;
			int left = 0, top = 0;
			// 依赖当前走势确定的layout
			if (alignType == AlignType.Left) {
				// Centered in the left half. Example with LEAF_SLOT_OFFSET_Y of 20 and columns at
				// 120 left and 160 right: the left is shorter, so top becomes 140. A 60-tall leaf
				// then sets mLeftY to 200 and mRightY to min(200,160)+20 = 180.
				left = (KBTreeConstants.TREE_FRAME_WIDTH/2 - width) / 2;
				top = mLeftY;
				if (mLeftY < mRightY) {
					top += KBTreeConstants.LEAF_SLOT_OFFSET_Y;
				}
				mLeftY = top + height;
				mRightY = Math.min(mLeftY, mRightY) + KBTreeConstants.LEAF_SLOT_OFFSET_Y;
			} else if (alignType == AlignType.Middle) {
				left = (KBTreeConstants.TREE_FRAME_WIDTH - width) / 2;
				if (isCheckIn(data)) {
					// Starts below both columns. Check-ins start right there, milestones one
					// offset lower, and both columns then resume one offset below the item.
					top = Math.max(mLeftY, mRightY);
				} else {
					top = Math.max(mLeftY, mRightY) + KBTreeConstants.LEAF_SLOT_OFFSET_Y;
				}
				mLeftY = mRightY = top + height + KBTreeConstants.LEAF_SLOT_OFFSET_Y;
			} else if (alignType == AlignType.Right) {
				// Centered in the right half. Example with offset 20, both columns at 100 and a
				// 60-tall leaf: top stays 100, mRightY becomes 160 and mLeftY becomes
				// min(100,160)+20 = 120, so the next ordinary item goes left.
				left = KBTreeConstants.TREE_FRAME_WIDTH/2 + (KBTreeConstants.TREE_FRAME_WIDTH/2 - width) / 2;
				top = mRightY;
				if (mRightY < mLeftY) {
					top += KBTreeConstants.LEAF_SLOT_OFFSET_Y;
				}
				mRightY = top + height;
				mLeftY = Math.min(mLeftY, mRightY) + KBTreeConstants.LEAF_SLOT_OFFSET_Y;
			}
			
			// 构造leaflayout
			TreeLayout treeLayout = new KBLeafView.TreeLayout();
			treeLayout.setLeft(left);
			treeLayout.setTop(top);
			treeLayout.setHeight(height);
			treeLayout.setWidth(width);
			KBLeafView.LeafLayout layout = new KBLeafView.LeafLayout();
			layout.setTreeLayout(treeLayout);
			layout.setAlignType(alignType);
			layout.setIndex(position);
			mExistLayouts.add(layout);
			// Takes the lowest bottom of all items laid out so far.
			maxBottom = Math.max(maxBottom, treeLayout.getBottom());
			mTreeHeight = maxBottom;
		}
		// Short trees still fill one frame height; taller ones get extra room for the ground
		// image.
		if (mTreeHeight < KBTreeConstants.TREE_FRAME_HEIGHT) {
			mTreeHeight = KBTreeConstants.TREE_FRAME_HEIGHT;
		} else {
			mTreeHeight += KBTreeConstants.TREE_BOTTOM_HEIGHT;
		}
	}
	
	/**
	 * True when the item's action type equals UGCType.checkIn; an item without an action is not a
	 * check-in.
	 */
	private boolean isCheckIn(KXJson data) {
		KXJson action = data.getJsonForKey("action");
		if (action == null)
			return false;
		return UGCType.checkIn == action.getIntForKey("type");
	}
	
	/**
	 * An item is a milestone when its action holds a milestone object with a string id, or has
	 * is_custom_milestone set to 1.
	 */
	private boolean isMileStone(KXJson data) {
		KXJson action = data.getJsonForKey("action");
		if (action == null)
			return false;		
		KXJson milestone = action.getJsonForKey("milestone");
		if ((milestone != null && milestone.haveStringValueForKey("id")) ||
			action.getIntForKey("is_custom_milestone") == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * add a leaf
	 */
	private KBLeafView addLeafView(int position) {
		// Builds or reuses a leaf for the item, places it at its stored position and attaches it
		// along with any badge; the caller records it in mVisibleLeafViews.
		final KXJson data = (KXJson) mTreeAdapter.getItem(position);
		KBLeafView.LeafLayout leafLayout = mExistLayouts.get(position);
		KBLeafView.TreeLayout treeLayout = leafLayout.getTreeLayout();
		KBLeafView view = createLeaf(data, leafLayout);
	    // Index -1 appends the leaf after the trunks, which go in at index 0, so leaves draw over
	    // the trunk.
	    addViewInLayout(view, -1, treeLayout.convertToLayoutParams());
	    // OR-ing the size with EXACTLY forms the measure spec, fixing the leaf at its computed
	    // size.
	    view.measure(treeLayout.getWidth() | MeasureSpec.EXACTLY, treeLayout.getHeight() | MeasureSpec.EXACTLY);
		view.layout(treeLayout.getLeft(), treeLayout.getTop(), treeLayout.getRight(), treeLayout.getBottom());
		addMileStoneIcon(view,data);
	    view.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				KBHomeMan.getInstance().onLeafClick((KBLeafView)v);
			}
	    });
	    return view;
	}
	
	private void addMileStoneIcon(KBLeafView view,KXJson data){
		// Check-ins never get a badge. Centered items get the larger TREE_MILESTONE_SIZE, others
		// the normal size.
		if(!isCheckIn(data)){
			View icon = view.createMilestoneBadgeView(data);
			if(icon!=null){
				int size = KBTreeConstants.TREE_MILESTONE_NORMAL_SIZE;
				if(view.getAlignType().equals(AlignType.Middle))
					size = KBTreeConstants.TREE_MILESTONE_SIZE;
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
				 // The badge is a sibling of the leaf inside this view, so onScroll removes it
				 // separately when the leaf is recycled.
				 addViewInLayout(icon, -1, layoutParams);
				icon.measure(MeasureSpec.EXACTLY | size, MeasureSpec.EXACTLY| size);
				// The badge is centered on the frame, not on the leaf. An ordinary leaf's badge
				// sits TREE_MILESTONE_OFFSET_Y below the leaf top; a centered leaf's badge sits
				// directly above the leaf.
				int top = view.getLayout().getTop() + KBTreeConstants.TREE_MILESTONE_OFFSET_Y;
				int left = (KBTreeConstants.TREE_FRAME_WIDTH - size)/2;
				if(view.getAlignType().equals(AlignType.Middle))
					top = view.getLayout().getTop() - size;
				icon.layout(left, top, left+size, top+size);
			}
		}
	}
	
	/**
	 * add a trunk
	 * - 并计算好大小和位置；
	 */
	private KBTrunkView addTrunkView(TrunkStyleType styleType) {
		KBTrunkView newTrunkView = new KBTrunkView(getContext(),styleType);
		KBTrunkView lastTrunkView = null;
		if (mExistTrunkViews.size() > 0) {
			lastTrunkView = mExistTrunkViews.getLast();
		}
		// Top goes at the fixed offset, and Bottom goes right under the current last segment. Any
		// other style takes the Bottom segment's top, and Bottom moves down to start at the new
		// part's bottom, so it stays last.
		if (styleType == TrunkStyleType.TrunkStyleTypeTop ) {
			newTrunkView.getLayout().setTop(KBTreeConstants.TREE_TRUNK_TOP_OFFSET);
			mExistTrunkViews.addLast(newTrunkView);
		} else if (styleType == TrunkStyleType.TrunkStyleTypeBottom ) {
			if (lastTrunkView!=null) {
				newTrunkView.getLayout().setTop(lastTrunkView.getLayout().getBottom());
			}
			mExistTrunkViews.addLast(newTrunkView);
		} else if (lastTrunkView.getStyleType() == TrunkStyleType.TrunkStyleTypeBottom) {
			// 摘掉bottom之前的一个
			newTrunkView.getLayout().setTop(lastTrunkView.getLayout().getTop());
			lastTrunkView.getLayout().setTop(newTrunkView.getLayout().getBottom());
			lastTrunkView.layout(lastTrunkView.getLayout().getLeft(), lastTrunkView.getLayout().getTop(), lastTrunkView.getLayout().getRight(), lastTrunkView.getLayout().getBottom());
			mExistTrunkViews.add(mExistTrunkViews.size()-1, newTrunkView);
		} else {
			// Reached when the last segment is not Bottom; the part is placed directly under it.
			newTrunkView.getLayout().setTop(lastTrunkView.getLayout().getBottom());
		}
		TreeLayout layout = newTrunkView.getLayout();
		// Centered on the frame, then shifted left by TREE_TRUNL_LEFT_OFFSET.
		layout.setLeft((KBTreeConstants.TREE_FRAME_WIDTH - layout.getWidth()) / 2 - KBTreeConstants.TREE_TRUNL_LEFT_OFFSET);
		// Index 0 keeps trunks behind the leaves, badges and ground image, which are appended at
		// the end.
		addViewInLayout(newTrunkView, 0, layout.convertToLayoutParams());
		newTrunkView.measure(layout.getWidth() | MeasureSpec.EXACTLY, layout.getHeight() | MeasureSpec.EXACTLY);
		newTrunkView.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
		// A new part can push the bottom segment down, so the ground image is moved to follow it.
		if (mBottomView != null) {
			// layout bottomview if exist;
			layoutBottom();
		}
		return newTrunkView;
		
	}
	
	public void refreshTopView() { 
		// Header data comes from getTopData, which subclasses override; a null result leaves the
		// header's existing data in place.
		KXJson json = getTopData();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(KBTreeConstants.TREE_FRAME_WIDTH, KBTreeConstants.TREE_TOP_HEIGHT);
		// One inflated header is reused across refreshes; onRefresh detaches it first through
		// removeAllViewsInLayout, so it is attached again here.
		addViewInLayout(mTopView, 0, layoutParams);
		if (json != null) {
			mTopView.setTopViewData(json);
		}
		mTopView.measure(KBTreeConstants.TREE_FRAME_WIDTH | MeasureSpec.EXACTLY, KBTreeConstants.TREE_TOP_HEIGHT | MeasureSpec.EXACTLY);
		mTopView.layout(0, KBTreeConstants.TREE_TOP_OFFSET,KBTreeConstants.TREE_FRAME_WIDTH, KBTreeConstants.TREE_TOP_OFFSET + KBTreeConstants.TREE_TOP_HEIGHT);
	}
	
	protected KXJson getTopData(){
		return  KBGlobalVars.getInstance().getPackage();
	}

	private void setBottomView() {
		// A new ground image, drawn with bg_earth, is created on every refresh.
		mBottomView = new ImageView(getContext());
		mBottomView.setBackgroundResource(R.drawable.bg_earth);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(KBTreeConstants.TREE_FRAME_WIDTH, KBTreeConstants.TREE_BOTTOM_HEIGHT);
		addViewInLayout(mBottomView, -1, layoutParams);
		mBottomView.measure(KBTreeConstants.TREE_FRAME_WIDTH | MeasureSpec.EXACTLY, KBTreeConstants.TREE_BOTTOM_HEIGHT | MeasureSpec.EXACTLY);
		layoutBottom();
	}
	
	private void layoutBottom() {
		KBTrunkView lastTrunkView = mExistTrunkViews.getLast();
		int bottom = lastTrunkView.getLayout().getBottom();
		// Spans TREE_BOTTOM_HEIGHT below the last trunk's bottom, starting 5 pixels higher so it
		// overlaps the trunk. For example, a trunk ending at 900 with a ground height of 100 gives
		// 895 to 1000. It needs at least one trunk segment, since getLast throws on an empty list.
		mBottomView.layout(0, bottom-5, KBTreeConstants.TREE_FRAME_WIDTH, KBTreeConstants.TREE_BOTTOM_HEIGHT + bottom);
	}
	
	public KBTreeTopView getTopView(){
		return mTopView;
	}
	
	/**
	 * return leaf（convertView）
	 */
	private KBLeafView createLeaf(KXJson data, KBLeafView.LeafLayout leafLayout) {
		// type
		int ugcType = 1;
		KXJson action = data.getJsonForKey("action");
		if (action != null) {
			// Items without an action keep the default type of 1.
			ugcType = action.getIntForKey("type");
		}
		KBLeafView leafView = null;
		// The pool key joins the action type and the alignment ordinal, so a reused leaf always
		// had the same type and alignment.
		String reuseIdentify = String.format("widget-%d-%d", ugcType, leafLayout.getAlignType().ordinal());
		
		// 查看缓存中有没有对应的reuseIdentify
		for (KBLeafView aLeafView : mReusableLeafViews) {
			// The first match wins and is taken out of the pool. Without a match, the factory
			// builds a new leaf and tags it with the key.
			if (aLeafView.getReuseIdentify().equals(reuseIdentify)) {
				leafView = aLeafView;
				break;
			}
		}
		if (leafView != null) {
			mReusableLeafViews.remove(leafView);
		} else {
			leafView = KBLeafFactory.createLeafView(data,leafLayout, getContext());
			leafView.setReuseIdentify(reuseIdentify);
		}
		// Reused or new, the leaf is rebound to this item's position, index, alignment and data.
		leafView.setLayout(leafLayout.getTreeLayout());
		leafView.setIndex(leafLayout.getIndex());
		leafView.setAlignType(leafLayout.getAlignType());
		leafView.setData(data);
		return leafView;
    }
	
	/**
	 * if an old leaf's state is changed
	 */
	public void reloadLeaf(String actionId) {
		// Checks only attached leaves; each one whose action uid matches gets setData called again
		// with its own data object.
		for (int i = 0; i < mVisibleLeafViews.size(); i++) {
			KBLeafView leafView = mVisibleLeafViews.get(i);
			KXJson json = leafView.getData();
			if (json.getJsonForKey("action").getStringForKey("uid").equals(actionId)) {
				leafView.setData(json);
			}
		}
	}
	
	/**
	 * update visible leafs and trunks for the given scroll offset
	 */
	public void onScroll(int x, int y, int oldX, int oldY) {
		// Does nothing with no attached leaves, such as before the first refresh or for an empty
		// adapter.
		if (mVisibleLeafViews.size() != 0) {
			// 1. top end: recycle the first leaf when it is far above the viewport, otherwise prepend the previous one
			KBLeafView leafView = mVisibleLeafViews.get(0);
			// Example with a viewport height of 1200 and y of 3000: a first leaf ending above 1800
			// is detached.
			if (leafView.getLayout().getBottom() < y - TREE_VIEWPORT_HEIGHT){
				// keep at least two visible leafs
				if (mVisibleLeafViews.size()>2) {
					mVisibleLeafViews.remove(leafView);
					moveLeafToReuse(leafView);
		            removeViewInLayout(leafView);
		            if(leafView.milestoneBadgeView!=null){
		            	removeViewInLayout(leafView.milestoneBadgeView);
		            }
				}
				
			} else if(leafView.getLayout().getBottom() >= y - TREE_VIEWPORT_HEIGHT) {
				// Otherwise, the item just above is attached if its bottom is still within range;
				// at most one leaf is added at the top per call.
				int topIndex = leafView.getIndex()-1;
				if (topIndex>=0 && !isVisibleLeaf(topIndex)) {
					KBLeafView.LeafLayout leafLayout = mExistLayouts.get(topIndex);
					if (leafLayout.getTreeLayout().getBottom() >= y - TREE_VIEWPORT_HEIGHT) {
						KBLeafView newLeafView = addLeafView(topIndex);
						mVisibleLeafViews.add(0,newLeafView);
					}
				}
			}
			
			// 2. bottom end: recycle the last leaf when it is far below the viewport, otherwise append the following ones
			leafView = mVisibleLeafViews.get(mVisibleLeafViews.size()-1);
			if(leafView.getLayout().getTop() > TREE_VIEWPORT_HEIGHT+y) {
				// keep at least two visible leafs
				if (mVisibleLeafViews.size()>2) {
					mVisibleLeafViews.remove(leafView);
					moveLeafToReuse(leafView);
					removeViewInLayout(leafView);
		            if(leafView.milestoneBadgeView!=null){
		            	removeViewInLayout(leafView.milestoneBadgeView);
		            }
				}

			} else if(leafView.getLayout().getTop() <= TREE_VIEWPORT_HEIGHT+y) {
				// Steps on from the newest leaf, attaching following items while their top lies
				// within TREE_VIEWPORT_HEIGHT below y. It stops at mLeafCount or at an item
				// already attached.
				for (int bottomIndex = leafView.getIndex()+1; bottomIndex<=mLeafCount-1 && !isVisibleLeaf(bottomIndex); bottomIndex = leafView.getIndex()+1) {
					KBLeafView.LeafLayout leafLayout = mExistLayouts.get(bottomIndex);
					if (leafLayout.getTreeLayout().getTop() <= TREE_VIEWPORT_HEIGHT+y) {
						leafView = addLeafView(bottomIndex);
						mVisibleLeafViews.add(leafView);
					} else {
						break;
					}
				}
			}
			
			// trunk view 
			// 更新下面的trunk view
			KBTrunkView lastTrunkView = null;
			leafView = mVisibleLeafViews.get(mVisibleLeafViews.size()-1);
			if (mExistTrunkViews.size()>0) {
				lastTrunkView = mExistTrunkViews.getLast();
			}
			// Extends the trunk until its last segment ends below the lowest attached leaf. Each
			// part goes in before the bottom segment, which then moves down, so the loop ends once
			// enough height has been added.
			while (lastTrunkView!=null && leafView.getLayout().getBottom() > lastTrunkView.getLayout().getBottom()) {
				int lastTwoIndex = mExistTrunkViews.indexOf(lastTrunkView);
				// The style alternates against the segment just above the last one: Part1 is
				// followed by Part2, and anything else by Part1.
				KBTrunkView lastTwoView = mExistTrunkViews.get(lastTwoIndex - 1);
				if (lastTwoView != null) {
					TrunkStyleType styleType = TrunkStyleType.TrunkStyleTypePart1;
					if (lastTwoView.getStyleType() == TrunkStyleType.TrunkStyleTypePart1) {
						styleType = TrunkStyleType.TrunkStyleTypePart2;
					}
					addTrunkView(styleType);
				}
				lastTrunkView = mExistTrunkViews.getLast();
			}
			invalidate();
		}
	}
	
	/**
	 * judge if the leaf is in visiable
	 */
	private boolean isVisibleLeaf(int position) {
		boolean isIn = false;
		// Linear scan comparing adapter indexes.
		for (KBLeafView leafView : mVisibleLeafViews) {
			if (leafView.getIndex() == position) {
				isIn = true;
				break;
			}
		}
		return isIn;
	}
	
	/**
	 * move useless leaf to reuse cache
	 */
	private void moveLeafToReuse(KBLeafView leafView) {
		String identity = leafView.getReuseIdentify();
		int typeCnt = 0;
		for (KBLeafView aLeafView : mReusableLeafViews) {
			if (aLeafView.getReuseIdentify().equals(identity)) {
				typeCnt++;
			}
		}
		// Keeps at most TREE_LEAF_TYPE_CACHE_COUNT leaves per key. With a cap of 2 and two
		// matching leaves already cached, a third is destroyed instead.
		if (typeCnt < TREE_LEAF_TYPE_CACHE_COUNT) {
			mReusableLeafViews.add(leafView);
		} else {
			leafView.onDestroy();
		}
	}
	
}
