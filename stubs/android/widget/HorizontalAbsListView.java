package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the TV firmware's HorizontalAbsListView, which the SDK lacks. It is a plain
 * GridView whose own scroll callbacks are handed on to a HorizontalAbsListView.OnScrollListener.
 */
public abstract class HorizontalAbsListView extends GridView {

    /** Scroll states are those of AbsListView.OnScrollListener. */
    public interface OnScrollListener {
        void onScrollStateChanged(HorizontalAbsListView view, int scrollState);

        void onScroll(HorizontalAbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount);
    }

    public HorizontalAbsListView(Context context) {
        super(context);
    }

    public HorizontalAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalAbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(final OnScrollListener l) {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                l.onScrollStateChanged(HorizontalAbsListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                l.onScroll(HorizontalAbsListView.this, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
    }
}
