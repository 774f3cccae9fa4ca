package de.rallerel.novoetv.mbl.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

// SKELETON: replaced by the search / watch list work
public class MooviSlidingTabLayout extends HorizontalScrollView {
    public MooviSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
    }

    public void setCurrentTab(int position) {
    }

    public void setGradientViews(View left, View right) {
    }
}
