/*
 * Binds a list of PresetPreview items to rows of the gallerylistline layout, showing each item's
 * name and its preview bitmap as the row background. The base ArrayAdapter holds the list and
 * knows the R.id.name view. getView does the binding itself, reusing convertView when one is given
 * and substituting a plain white placeholder when an item has no preview.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.List;

public class GalleryAdapter extends ArrayAdapter<PresetPreview> {
    private Context context;
    public boolean showThumbnails = false;

    public GalleryAdapter(Context mcontext, List<PresetPreview> attributes) {
        super(mcontext, R.layout.gallerylistline, R.id.name, attributes);
        context = mcontext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // The placeholder is this fraction of the item-width dimension wide and the full dimension
        // tall, so a 200 px dimension gives a 140 x 200 white bitmap.
        float aspectRatio = 0.7f;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gallerylistline, parent, false);
        }
        // A position outside 0..getCount()-1 gets an empty View instead of a read past the end of
        // the list.
        if(getCount() > 0 && position >= 0  && position < getCount()){
            final PresetPreview attr = getItem(position);

            if (null != view && null != attr) {

                TextView title = (TextView) view.findViewById(R.id.name);
                if (null != title) {
                    title.setText(attr.getName());
                }
                LinearLayout icon = (LinearLayout) view.findViewById(R.id.preview);
                
                // The preview is set as the layout's background, so it stretches to the view's
                // bounds rather than keeping its own aspect.
                if (null != attr.getPreview() && null!= icon) {
                    icon.setBackgroundDrawable(new BitmapDrawable(attr.getPreview()));
                }
                else
                {
                    Bitmap bitmap = Bitmap.createBitmap((int)(context.getResources().
                    		getDimension(R.dimen.penup_gallery_item_width) * aspectRatio), 
                    		(int)context.getResources().
                    		getDimension(R.dimen.penup_gallery_item_width), Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap starts fully transparent, so it is filled white to
                    // read as a blank page.
                    bitmap.eraseColor(Color.WHITE);

                    icon.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        }
        else {
            view = new View(context);
        }

        return view;
    }
}
