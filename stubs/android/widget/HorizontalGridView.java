package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the TV firmware's HorizontalGridView (a grid of N rows that scrolls sideways), which
 * the SDK lacks. This one is a plain GridView holding the same items: as many columns as fit the
 * width, each as wide as a row is high, that is the row height set, or else the grid's height
 * shared among its rows; with neither known GridView's own column width applies.
 */
public class HorizontalGridView extends HorizontalAbsListView {
    private int mNumRows = 1;
    private int mRowHeight;

    public HorizontalGridView(Context context) {
        super(context);
        setNumColumns(AUTO_FIT);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(AUTO_FIT);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setNumColumns(AUTO_FIT);
    }

    public void setNumRows(int numRows) {
        mNumRows = numRows;
        requestLayout();
    }

    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cell = mRowHeight;
        if (cell <= 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            cell = (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()
                    - getVerticalSpacing() * (mNumRows - 1)) / mNumRows;
        }
        if (cell > 0 && cell != getRequestedColumnWidth()) {
            setColumnWidth(cell);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
