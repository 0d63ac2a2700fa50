/*
 * One trunk segment of the tree: a leaf-cluster image and a trunk image, both centered
 * horizontally at the top of this layout, with the trunk image drawn over the leaf image. The
 * style's enum ordinal selects both drawables by name and both heights from the trunk_height and
 * leaf_height arrays, scaled through KBLocalDisplay. KBTreeView positions the segment through its
 * layout, whose height is set to the trunk height.
 */
package com.alvoria.kaixinbaby.home;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.home.KBLeafView.TreeLayout;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;

public class KBTrunkView extends RelativeLayout {
	
	private TrunkStyleType styleType;
	private TreeLayout layout = new TreeLayout();
		
	public TrunkStyleType getStyleType() {
		return styleType;
	}
	public void setStyleType(TrunkStyleType styleType) {
		this.styleType = styleType;
	}
	
	public TreeLayout getLayout() {
		return layout;
	}
	
	public void setLayout(TreeLayout layout) {
		this.layout = layout;
	}
	
	public KBTrunkView(Context context, TrunkStyleType styleType) {
		super(context);
		setStyleType(styleType);
		initialize();
	}
	
	private void initialize() {
		// Drawables are looked up by a name built from the ordinal. For example,
		// TrunkStyleTypePart2 has ordinal 2 and uses bg_tree_trunk_part_2 and entry 2 of each
		// height array, so reordering the enum changes each style's images and heights.
		String trunk_uri = String.format("bg_tree_trunk_part_%d", getStyleType().ordinal());
		int trunk_id = getContext().getResources().getIdentifier(trunk_uri, "drawable", getContext().getPackageName());
		String leaf_uri = String.format("bg_tree_leaf_part_%d", getStyleType().ordinal());
		int leaf_id = getContext().getResources().getIdentifier(leaf_uri, "drawable", getContext().getPackageName());
		int[] height = getContext().getResources().getIntArray(R.array.trunk_height);
		int trunkHeight = height[getStyleType().ordinal()];
		trunkHeight = KBLocalDisplay.getScaledWidthPixelsByDP(trunkHeight);
		int trunkWidth = KBLocalDisplay.getScaledWidthPixelsByDP(KBTreeConstants.TRUNK_WIDTH_DP);
		
		int[] height_leaf = getContext().getResources().getIntArray(R.array.leaf_height);
		int leafHeight = height_leaf[getStyleType().ordinal()];
		leafHeight = KBLocalDisplay.getScaledWidthPixelsByDP(leafHeight);
		
		//Leaf
	    ImageView imageView = new ImageView(getContext());
        LayoutParams layoutParams = new LayoutParams(trunkWidth, leafHeight);
        layoutParams.addRule(CENTER_HORIZONTAL);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(leaf_id);
        addView(imageView);
		
		imageView = new ImageView(getContext());
        layoutParams = new LayoutParams(trunkWidth, trunkHeight);
        layoutParams.addRule(CENTER_HORIZONTAL);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(trunk_id);
        addView(imageView);

        // The layout gets the trunk height, not the leaf image height.
        getLayout().setHeight(trunkHeight);
        getLayout().setWidth(trunkWidth);
	}
	
	public enum TrunkStyleType {
		TrunkStyleTypeTop,				// trunk top view 树顶部
		TrunkStyleTypePart1,			// part1 trunk 
		TrunkStyleTypePart2,			// part2 trunk
		TrunkStyleTypeBottom			// 树底部
	}
	
}
