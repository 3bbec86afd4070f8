/*
 * Wraps an IntroViewPager of the given page layouts with a row of dot indicators, one per real
 * page. A blank page is appended after the real ones; swiping onto it calls the listener's
 * onChange instead of updating the dots, and clicking the intro page layout advances one page. The
 * dots are rebuilt from scratch on each other page change and on setCurrentItem.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.List;

public class PagerWithIndicator extends FrameLayout {
    private Context context;
    private LayerPagerAdapter pagerAdapter;
    private IntroViewPager pager;
    List<Integer> pageIds = new ArrayList<Integer>();
    LinearLayout indicatorContainer;

    public PagerWithIndicator(Context context, AttributeSet attrs, int defStyle, List<Integer> layoutIdList, final ChangeListener listener) {
        super(context, attrs, defStyle);

        // Without a listener the constructor returns before inflating, leaving an empty frame with
        // pager unset.
        if (listener == null)
            return;

        this.context = context;

        inflate(context, R.layout.pager_with_indicator_layout, this);

        // The caller's list is used directly, so the blank page added below is appended to it as
        // well.
        pageIds = layoutIdList;

        // add blank layout to end of pager so empty last page isn't shown
        pageIds.add(0);

        pagerAdapter = new LayerPagerAdapter(this.context, pageIds);

        pagerAdapter.setListener(listener);

        pager = (IntroViewPager) findViewById(R.id.intro_pager);

        if (pager == null) {
            listener.onChange();
        }

        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                if (position == pageIds.size()-1) {// last page
                    if (listener != null)
                        listener.onChange();
                } else
                    updateIndicators();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        indicatorContainer = (LinearLayout)findViewById(R.id.page_indicator_dot_container);

        updateIndicators();
    }

    private void updateIndicators() {
        if (indicatorContainer != null) {
            indicatorContainer.removeAllViews();

            // The last entry is the blank page and gets no dot; the current page's dot is green
            // and the others white.
            for (int i=0 ; i<pageIds.size()-1 ; i++) {
                ImageView dotImg = new ImageView(context);
                dotImg.setBackgroundResource((i==pager.getCurrentItem())?R.drawable.indicator_dot_green:R.drawable.indicator_dot_white);
                indicatorContainer.addView(dotImg);
            }
        }
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.intro_page_layout:
                if (pager != null)
                    pager.setCurrentItem(pager.getCurrentItem()+1);
                break;
        }
    }

    public void setPageLayoutList(List<Integer> layoutIdList) {
    }

    public PagerWithIndicator(Context context, List<Integer> layoutIdList, final ChangeListener listener) {
        this(context, null, 0, layoutIdList, listener);
    }

    public void setCurrentItem(int currentItem) {
        pager.setCurrentItem(currentItem);
        updateIndicators();
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }
}
