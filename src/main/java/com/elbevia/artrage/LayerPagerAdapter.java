/*
 * Supplies ViewPager pages from a list of integers. A page is inflated from its integer when a
 * layout resource with that number as its name exists; otherwise an empty LinearLayout is used.
 * Each page view is itself the page object: it is added to the pager when created and removed when
 * destroyed. A ChangeListener can be stored through setListener.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class LayerPagerAdapter extends PagerAdapter {

    private List<Integer> items;
    private Context context;
    private LayoutInflater inflater;
    public ChangeListener listener;

    public LayerPagerAdapter(Context context, List<Integer> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if (items != null)
            return items.size();
        else
            return 0;


    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object is the view, so identity is enough. Inflated layouts need a LinearLayout
        // root for this cast and the one in destroyItem.
        return view == ((LinearLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The lookup checks by name, and getIdentifier returns 0 when none exists, leaving the
        // empty LinearLayout. Inflation then uses the integer itself as the resource id.
        String name = String.valueOf(items.get(position));
        int layoutId = context.getResources().getIdentifier(name, "layout",
                context.getPackageName());

        View dummy = new LinearLayout(context);
        if (layoutId != 0) {
            dummy = inflater.inflate(items.get(position),
                    container, false);
        }


        ((ViewPager) container).addView(dummy);
        return dummy;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ((ViewPager) container).removeView((LinearLayout) object);

    }


}
