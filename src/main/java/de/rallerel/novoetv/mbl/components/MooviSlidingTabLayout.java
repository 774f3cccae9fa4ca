/*
 * Keeps a LinearLayout as the scroll view's single child, holding one inflated TextView per
 * adapter page. setViewPager rebuilds those tabs, and markTab recolours them and centres the
 * chosen one. The page listener is attached only when a different pager is passed in, so calling
 * setViewPager again with the same pager rebuilds the tabs without adding a second listener. The
 * gradients are rechecked after every scroll and every layout pass.
 */
package de.rallerel.novoetv.mbl.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.rallerel.novoetv.mbl.R;

/**
 * A scrollable strip of tabs over a ViewPager: one tab per page, titled from the adapter's page
 * titles. A tap selects the page, a page change marks its tab and scrolls it into view. The edge
 * gradient views show only where the strip can still scroll.
 */
public class MooviSlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout strip;
    private ViewPager viewPager;
    private View leftGradient;
    private View rightGradient;

    public MooviSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setViewPager(ViewPager pager) {
        // Prevents stacking page-change listeners when the same pager is set again. The listener
        // of a previously set pager is not removed here.
        if (viewPager != pager) {
            viewPager = pager;
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    markTab(position);
                }
            });
        }
        // Old tabs are dropped so a repeated call does not append a second set.
        strip.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.sliding_tab_item, strip, false);
            tab.setText(pager.getAdapter().getPageTitle(i));
            // A final copy is needed so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab);
        }
        markTab(pager.getCurrentItem());
    }

    public void setCurrentTab(int position) {
        // With no pager set yet, only the tab highlight changes.
        if (viewPager != null) viewPager.setCurrentItem(position);
        markTab(position);
    }

    public void setGradientViews(View left, View right) {
        leftGradient = left;
        rightGradient = right;
        updateGradients();
    }

    private void markTab(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setBackgroundResource(i == position ? R.drawable.round_program_item_selected : R.drawable.round_program_item);
        }
        // getChildAt gives null for a position outside the strip, such as -1, so only the
        // backgrounds are reset and nothing scrolls.
        final View tab = strip.getChildAt(position);
        // Posted to run after layout, when the tab's left edge and the widths are known.
        if (tab != null) post(new Runnable() {
            @Override
            public void run() {
                // Centres the tab. For example, a view 400 wide with a tab at left 500 and width
                // 100 scrolls to 500 - 150 = 350. HorizontalScrollView clamps values past either
                // end.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }

    private void updateGradients() {
        // -1 asks about room toward the start and 1 toward the end, so each gradient shows only
        // while there is content beyond that edge.
        if (leftGradient != null) leftGradient.setVisibility(canScrollHorizontally(-1) ? VISIBLE : GONE);
        if (rightGradient != null) rightGradient.setVisibility(canScrollHorizontally(1) ? VISIBLE : GONE);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateGradients();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateGradients();
    }
}
