package com.lanterex.commerce.Class;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The menu grid: R.id.gridview in the home layout (HomeActivity.setupGrid) and the icon grid built in code (MenuView).
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Measures every row at full height, so the ScrollView the grid sits in scrolls all the tiles. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
