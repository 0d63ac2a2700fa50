/*
 * Lays out its children as a grid of equal cells, filling each row left to right before starting
 * the next. The constructor converts the design-unit spacing and cell sizes into pixels. The two
 * size getters then report the grid's total size, so a caller can size a popup to fit it.
 */
package com.alvoria.kaixinbaby.ugcdetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;

public class ActionView extends ViewGroup {
    
    /**
     * Every spacing and size field below starts in design units and is overwritten with scaled
     * pixels in the constructor.
     */
    private int paddingTop = 10;
    private int paddingLeft = 10;
    
    private int offsetX = 15;
    private int offsetY = 15;
    
    private int imgSizeX = 30;
    private int imgSizeY = 30;
    
    private int paddingRight = 15;
    private int row = 15;
    private int column = 15;

    public ActionView(Context context, int row, int column) {
        super(context);
        
        // The rows and columns passed in replace the defaults of 15 and drive both the layout and
        // the size getters.
        this.row = row;
        this.column = column;
        
        paddingTop = KBLocalDisplay.getScaledWidthPixelsByDesignDP(paddingTop);
        paddingLeft = KBLocalDisplay.getScaledWidthPixelsByDesignDP(paddingLeft);
        paddingRight = KBLocalDisplay.getScaledWidthPixelsByDesignDP(paddingRight);
        
        offsetX = KBLocalDisplay.getScaledWidthPixelsByDesignDP(offsetX);
        offsetY = KBLocalDisplay.getScaledWidthPixelsByDesignDP(offsetY);
        
        imgSizeX = KBLocalDisplay.getScaledWidthPixelsByDesignDP(imgSizeX);
        imgSizeY = KBLocalDisplay.getScaledWidthPixelsByDesignDP(imgSizeY);
        
        setBackgroundResource(R.drawable.bg_ugc_act_popup);
        setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
        setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Each child gets the fixed cell size whatever it measured, so the grid depends only on
        // its index.
        for(int i = 0; i < count; i++) {
            View v = getChildAt(i);
            
            int w = imgSizeX;
            int h = imgSizeY;
            
            // For child 7 with 5 columns, indexX is 7 % 5 = 2 and indexY is 7 / 5 = 1, placing it
            // in the third cell of the second row.
            int indexX = i % column;
            int indexY = (int) Math.floor(i / column);
            
            int x = paddingLeft + (offsetX + w) * indexX;
            int y = paddingTop + (offsetY + h) * indexY;
            
            v.layout(x, y, x + w, y + h);
        }
    }
    
    public int getLayoutHeight() {
        // With 3 rows and the design values, this is 10*2 + 3*30 + 15*2 = 140 design units, which
        // is then scaled.
        return paddingTop * 2 + row * imgSizeY + offsetY * (row - 1);
    }
    
    
    public int getLayoutWidth() {
        // With 5 columns and the design values, this is 15 + 10 + 5*30 + 15*4 = 235 design units.
        return paddingRight + paddingLeft + column * imgSizeX + offsetX * (column - 1);
    }

}
