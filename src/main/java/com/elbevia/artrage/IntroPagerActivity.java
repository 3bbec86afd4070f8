/*
 * Shows a four-page intro in a PagerWithIndicator built in code, with pages in the order tools,
 * colour, images, menu. The pager receives a listener whose onChange closes the activity. Clicks
 * on the page layout advance one page.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.List;

public class IntroPagerActivity extends Activity {

	private ChangeListener finishListener;	
	PagerWithIndicator pager;
	List<Integer> pageLayouts = new ArrayList<Integer>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these adds is the page order.
        pageLayouts.add( R.layout.intro_fragment_tools_view );
        pageLayouts.add( R.layout.intro_fragment_colour_view );
        pageLayouts.add( R.layout.intro_fragment_images_view );
        pageLayouts.add( R.layout.intro_fragment_menu_view );        
        
    	// Finishes the activity whenever the pager calls onChange.
    	finishListener =  new ChangeListener() {
  			
			@Override
			public void onChange() {
				finish();
			}
    	};
    	
    	pager = new PagerWithIndicator(this, pageLayouts, finishListener);
        setContentView(pager);
        
        
    }

	/**
	 * Only a view with id intro_page_layout moves to the next page, and the pager is checked for
	 * null first.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.intro_page_layout:
				if (pager != null) 
				{
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				}
			break;
			
		default:
			break;		
		}		
	}
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Key releases go straight to Activity, so keys keep their default behaviour.
		return super.onKeyUp(keyCode, event);		
	}
	
}
