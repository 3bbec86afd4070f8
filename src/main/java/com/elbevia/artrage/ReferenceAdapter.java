/*
 * Fills the reference image list: each row shows a layer's preview bitmap fitted into a square of
 * the ref_preview_size dimension, an eye button for visibility and a menu button. Rows are reused
 * when convertView is given and inflated otherwise. Both buttons are tagged with the layer id, so
 * a click handler can tell which layer the button belongs to.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

import java.util.List;

public class ReferenceAdapter extends ArrayAdapter<ReferenceLayer> 
{ 
    private final Context context; 
    public ReferenceAdapter(Context context, List<ReferenceLayer> values) 
    {
            super(context, R.layout.single_ref, values);
            this.context = context; 
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {   	
           View rowView = convertView;
           
           if (rowView == null)
          {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.single_ref, parent, false);
          } 

          int num = getCount();
          // A row outside the adapter's range is returned as-is, without being filled.
          if (rowView != null && position >= 0 && position < num)
          {    

        	  ReferenceLayer ref = getItem(position);
        	  
        	  // Without a preview the box stays a full ref_preview_size square.
        	  float w = context.getResources().getDimension(R.dimen.ref_preview_size);
        	  float h = context.getResources().getDimension(R.dimen.ref_preview_size);
              if (ref.getPreview() != null)
               {	            	   
            	   // Scaling by the longer side makes it equal ref_preview_size and keeps the
            	   // ratio; e.g. a size of 100px and a 400x200 bitmap give s 0.25 and a 100x50
            	   // box. Square bitmaps take the height branch, with the same result.
            	   if (ref.getPreview().getWidth() > ref.getPreview().getHeight())
            	   {
            		   float s = context.getResources().getDimension(R.dimen.ref_preview_size)/ref.getPreview().getWidth();
            		   w = ref.getPreview().getWidth()*s;
            		   h = ref.getPreview().getHeight()*s;
            	   }
            	   else
            	   {
            		   float s = context.getResources().getDimension(R.dimen.ref_preview_size)/ref.getPreview().getHeight();
            		   w = ref.getPreview().getWidth()*s;
            		   h = ref.getPreview().getHeight()*s;
            	   }
               
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) w, (int) h);
                ImageView iv = (ImageView) rowView.findViewById(R.id.ref_preview);
  
                iv.setLayoutParams(lp);
                iv.setImageBitmap(ref.getPreview());
               }
               else
               {
                ImageView iv = (ImageView) rowView.findViewById(R.id.ref_preview);
                iv.setLayoutParams(new LinearLayout.LayoutParams((int) w, (int) h));
                // Clearing the bitmap stops a reused row from showing the previous layer's image.
                iv.setImageBitmap(null);
               }
       	    	
       	    ImageButton visible = (ImageButton) rowView.findViewById(R.id.ref_visible);
       	    // The eye shows on only when opacity is exactly 1.0; any lower value shows it off.
       	    visible.setImageResource(ref.getOpacity() == 1.0f ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
       	    visible.setTag(ref.getId());
       	    
       	    ImageButton remove = (ImageButton) rowView.findViewById(R.id.ref_menu);
       	    remove.setTag(ref.getId());
       	    
          }

          return rowView;
   }   

}
