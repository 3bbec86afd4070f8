/*
 * Builds a colour picker view that keeps one colour both as a packed RGB int and as an HSL array
 * (hue in degrees 0–360, saturation and luminosity as fractions 0–1). Input comes from seven
 * sliders, a square touched for saturation and luminosity, and a vertical strip touched for hue.
 * Each path edits one form of the colour, recomputes the other through ArtRageUtil, then calls
 * updateSliders, which pushes the result to every slider, the preview swatch and the two selector
 * markers. Placing the markers needs the pixel sizes of the square and the strip, which are zero
 * until layout, so they are re-read during measurement and on refreshes while any is still unset.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

public class PreciseColourPicker extends LinearLayout implements View.OnTouchListener{
	LinearLayout mainPicker;
	ImageView mainSelector;
	LinearLayout colourPreview;
	
	ImageView smallSelector;
	
	CustomSeekBar hueSlider;
	CustomSeekBar hueSliderAlt;
	CustomSeekBar luminositySlider;
	CustomSeekBar saturationSlider;
	CustomSeekBar redSlider;
	CustomSeekBar greenSlider;
	CustomSeekBar blueSlider;
	
	/**
	 * Every method that changes this also recomputes colourHsl from it, or the reverse, so both
	 * describe the same colour after construction.
	 */
	int colour=Color.RED;
	/**
	 * Index 0 is hue in degrees, 1 saturation and 2 luminosity as fractions; the HSL sliders and
	 * touch handlers change single entries in place.
	 */
	float [] colourHsl={0,1,1};
	/**
	 * Half the selector bitmap's width, subtracted from marker positions so a marker is centred on
	 * its point rather than having its corner there.
	 */
	int selectorRadius=0;
	/**
	 * Pixel side of the square picker and, below, pixel height of the hue strip; the 250 defaults
	 * are replaced in setupViews and re-read while any size is zero or less.
	 */
	int mainPickerSize=250;
	int verticalPickerHeight=250;
	
	private enum SliderType{
		RED, GREEN, BLUE, HUE, SATURATION, LUMINOSITY
	}
	
	private FloatArrayListener colourChangedListener;
	
	public PreciseColourPicker(Context context, int initialColor) {
		this(context, null, 0, initialColor);
	}
	public PreciseColourPicker(Context context, AttributeSet attrs){
		
		this(context, attrs, 0, Color.RED);
	}
	public PreciseColourPicker(Context context, AttributeSet attrs, int defStyle){
		this(context, attrs, defStyle, Color.RED);
	}
	public PreciseColourPicker(Context context, AttributeSet attrs, int defStyle, int newColor){
		super(context, attrs, defStyle);
		// colour and colourHsl must be set before setupViews, because its updateSliders call reads
		// them to position every control.
		colour=newColor;
		colourHsl=ArtRageUtil.colorToHsl(newColor);
		// Inflating into this view attaches the layout's children here, which setupViews needs for
		// its findViewById lookups.
		LinearLayout.inflate(context, R.layout.preceise_colour_picker, PreciseColourPicker.this);
		
		setupViews();
		
		
	}
	
	private void setupViews(){
		hueSlider=(CustomSeekBar) findViewById(R.id.preceise_picker_hue_slider);
		hueSliderAlt=(CustomSeekBar) findViewById(R.id.preceise_picker_hue_slider_1);
		luminositySlider=(CustomSeekBar) findViewById(R.id.preceise_picker_luminosity_slider);
		saturationSlider=(CustomSeekBar) findViewById(R.id.preceise_picker_saturation_slider);
		redSlider=(CustomSeekBar) findViewById(R.id.preceise_picker_red_slider);
		greenSlider=(CustomSeekBar) findViewById(R.id.preceise_picker_green_slider);
		blueSlider=(CustomSeekBar) findViewById(R.id.preceise_picker_blue_slider);
		
		colourPreview=(LinearLayout) findViewById(R.id.precise_picker_colour_preview);
		
		mainPicker=(LinearLayout) findViewById(R.id.preceise_colour_picker_main);
		mainSelector=(ImageView) findViewById(R.id.preceise_colour_picker_selector_main);
		
		smallSelector=(ImageView) findViewById(R.id.preceise_colour_picker_selector_small);

		// Views report a width of 0 before their first layout, so this value is provisional; the
		// radius is set again from the selector bitmap further down.
		if (mainSelector!=null){
			selectorRadius=(mainSelector.getWidth()/2);
		}
		if (findViewById(R.id.preceise_colour_picker_main)!=null){
			mainPickerSize=findViewById(R.id.preceise_colour_picker_main).getWidth();
			// Before layout the width is 0, so the overlay bitmap's width is used instead.
			if (mainPickerSize<=0){
				mainPickerSize=BitmapFactory.decodeResource(getResources(), R.drawable.preceise_picker_overlay_189).getWidth();
			}
		}
		if (findViewById(R.id.precise_hue_chooser_layout)!=null){
			verticalPickerHeight=findViewById(R.id.precise_hue_chooser_layout).getHeight();
			if (verticalPickerHeight<=0){
				verticalPickerHeight=BitmapFactory.decodeResource(getResources(), R.drawable.colours90_smaller).getHeight();
			}
		}
		// Taken from the selector bitmap regardless of layout, so the radius is positive from the
		// start.
		selectorRadius=BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour).getWidth()/2;
		
		if (mainPicker!=null){
			mainPicker.setOnTouchListener(this);
		}
		if (findViewById(R.id.precise_hue_chooser)!=null){
			findViewById(R.id.precise_hue_chooser).setOnTouchListener(this);
		}
		
		// Runs before any listener is attached, so these first setProgress calls do not reach
		// onSliderProgressChanged.
		updateSliders(null);
		
		SeekBarListener seekBarListener=new SeekBarListener ()	{
			@Override
			public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
				onSliderProgressChanged(seekBar, progress, fromUser);
				
			}

			@Override
			public void onStartTrackingTouch(CustomSeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(CustomSeekBar seekBar) {
				
			}
		};
		redSlider.setOnSeekBarChangeListener(seekBarListener);
		greenSlider.setOnSeekBarChangeListener(seekBarListener);
		blueSlider.setOnSeekBarChangeListener(seekBarListener);
		
		hueSlider.setOnSeekBarChangeListener(seekBarListener);
		hueSliderAlt.setOnSeekBarChangeListener(seekBarListener);
		luminositySlider.setOnSeekBarChangeListener(seekBarListener);
		saturationSlider.setOnSeekBarChangeListener(seekBarListener);
		
	}
	
	/**
	 * Applies one slider's change. Calls with fromUser false, such as those made by updateSliders,
	 * do nothing, which stops sliders from feeding back into each other. HSL sliders are read as
	 * 0–100 and edit one HSL entry, e.g. hue progress 50 gives 50*3.6 = 180 degrees. RGB sliders
	 * scale 0–100 to 0–255, e.g. 50*2.55 = 127.5, truncated to 127, with the other two channels
	 * taken from the current colour.
	 */
	private void onSliderProgressChanged(CustomSeekBar sourceSeekBar, int progress, boolean fromUser){
		int red;
		int green;
		int blue;
		// The default matters only for an unknown id: the colour stays as it was and updateSliders
		// skips the luminosity slider.
		SliderType sliderType=SliderType.LUMINOSITY;
		if (fromUser){
			red=Color.red(colour);
			green=Color.green(colour);
			blue=Color.blue(colour);
			switch (sourceSeekBar.getId()){
			case R.id.preceise_picker_hue_slider:
				colourHsl[0]=progress*3.6f;
				colour=ArtRageUtil.hslArrayToColor(colourHsl);
				sliderType=SliderType.HUE;
				break;
			case R.id.preceise_picker_hue_slider_1:
				colourHsl[0]=progress*3.6f;
				colour=ArtRageUtil.hslArrayToColor(colourHsl);
				sliderType=SliderType.HUE;
				break;
			case R.id.preceise_picker_luminosity_slider:
				colourHsl[2]=progress/100f;
				colour=ArtRageUtil.hslArrayToColor(colourHsl);
				sliderType=SliderType.LUMINOSITY;
				break;
			case R.id.preceise_picker_red_slider:
				sliderType=SliderType.RED;
				colour=Color.rgb((int)(progress*2.55f), green, blue);
				colourHsl=ArtRageUtil.colorToHsl(colour);
				break;
			case R.id.preceise_picker_saturation_slider:
				colourHsl[1]=progress/100f;
				colour=ArtRageUtil.hslArrayToColor(colourHsl);
				sliderType=SliderType.SATURATION;
				break;
			case R.id.preceise_picker_blue_slider:
				sliderType=SliderType.BLUE;
				colour=Color.rgb(red, green, (int)(progress*2.55f));
				colourHsl=ArtRageUtil.colorToHsl(colour);
				break;
			case R.id.preceise_picker_green_slider:
				sliderType=SliderType.GREEN;
				colour=Color.rgb(red, (int)(progress*2.55f), blue);
				colourHsl=ArtRageUtil.colorToHsl(colour);
				break;
			}
			// Passing the source keeps the slider under the user's finger from being reset to its
			// rounded value.
			updateSliders(sliderType);
		}
		
		
		
	}
	
	/**
	 * Handles both touch areas; returning true keeps the gesture's move events coming to this
	 * listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.preceise_colour_picker_main:
			// Coordinates are clamped to 0..mainPickerSize so drags past the edges pin to the
			// border. E.g. with size 250 a touch at (100, 50) gives luminosity 0.4 and saturation
			// (250-50)/250 = 0.8.
			float effectiveX=Math.max(0, event.getX());
			float effectiveY=Math.max(0, event.getY());
			
			effectiveX=Math.min(mainPickerSize, effectiveX);
			effectiveY=Math.min(mainPickerSize, effectiveY);
			
			// x maps to luminosity, y (inverted) to saturation
			colourHsl[2]=effectiveX/mainPickerSize;
			colourHsl[1]=(mainPickerSize-effectiveY)/mainPickerSize;
			
			ArtRageUtil.logVerbose("onTouch: event.getX()/event.getY(): "+event.getX()+" / "+event.getY());
			ArtRageUtil.logVerbose("onTouch: mainPickerSize: "+mainPickerSize);
			ArtRageUtil.logWarning("onTouch: preceise_colour_picker_main: "+colourHsl[0]+" / "+colourHsl[1]+" / "+colourHsl[2]);
			colour=ArtRageUtil.hslArrayToColor(colourHsl);
			updateSliders(null);
			return true;
		case R.id.precise_hue_chooser:
			// Only y matters on the hue strip; it is clamped to 0..verticalPickerHeight and scaled
			// to degrees, e.g. y 125 of 250 gives 180.
			effectiveY=Math.max(0, event.getY());
			
			effectiveY=Math.min(verticalPickerHeight, effectiveY);
			
			colourHsl[0]=(effectiveY/verticalPickerHeight)*360;
			ArtRageUtil.logVerbose("onTouch: event.getX()/event.getY(): "+event.getX()+" / "+event.getY());
			ArtRageUtil.logVerbose("onTouch: verticalPickerHeight: "+verticalPickerHeight);
			ArtRageUtil.logWarning("onTouch: precise_hue_chooser: "+colourHsl[0]+" / "+colourHsl[1]+" / "+colourHsl[2]);
			colour=ArtRageUtil.hslArrayToColor(colourHsl);
			
			updateSliders(null);
			return true;
		
		default:
			// Other views get false, so the event is not consumed here.
			return false;
		}	
	}
	/**
	 * Below 600 dp of screen height the base layout runs side by side and the second hue slider
	 * and padding replace the first hue slider; otherwise it stacks vertically with the reverse
	 * visibility.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.screenHeightDp<600){
			ArtRageUtil.logWarning("Preceise Picker Screen change Height: -== SMALL ["+newConfig.screenHeightDp+"]");
			((LinearLayout)findViewById(R.id.preceise_colour_picker_base_layout)).setOrientation(LinearLayout.HORIZONTAL);
			if (hueSlider!=null){
				hueSlider.setVisibility(View.GONE);
			}
			if (hueSliderAlt!=null){
				hueSliderAlt.setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.preceise_colour_picker_padding_layout)!=null){
				findViewById(R.id.preceise_colour_picker_padding_layout).setVisibility(View.VISIBLE);
			}
			
		}
		else{
			ArtRageUtil.logWarning("Preceise Picker Screen change Height: -== LARGE ["+newConfig.screenHeightDp+"]");
			((LinearLayout)findViewById(R.id.preceise_colour_picker_base_layout)).setOrientation(LinearLayout.VERTICAL);
			if (hueSlider!=null){
				hueSlider.setVisibility(View.VISIBLE);
			}
			if (hueSliderAlt!=null){
				hueSliderAlt.setVisibility(View.GONE);
			}
			if (findViewById(R.id.preceise_colour_picker_padding_layout)!=null){
				findViewById(R.id.preceise_colour_picker_padding_layout).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Pushes colour and colourHsl out to every control. primarySource names the slider that caused
	 * the change, which is left alone; null updates all of them. Slider values reverse
	 * onSliderProgressChanged's scaling, e.g. hue 180 gives 180/3.6 = 50.
	 */
	private void updateSliders(SliderType primarySource){
		int red=Color.red(colour);
		int green=Color.green(colour);
		int blue=Color.blue(colour);
		if (hueSlider!=null&&primarySource!=SliderType.HUE){
			hueSlider.setProgress((int)(colourHsl[0]/3.6f));
		}
		if (hueSliderAlt!=null&&primarySource!=SliderType.HUE){
			hueSliderAlt.setProgress((int)(colourHsl[0]/3.6f));
		}
		if (luminositySlider!=null&&primarySource!=SliderType.LUMINOSITY){
			luminositySlider.setProgress((int)(colourHsl[2]*100f));
		}
		if (saturationSlider!=null&&primarySource!=SliderType.SATURATION){
			saturationSlider.setProgress((int)(colourHsl[1]*100f));
		}
		if (redSlider!=null&&primarySource!=SliderType.RED){
			redSlider.setProgress((int)(red/2.55f));
		}
		if (greenSlider!=null&&primarySource!=SliderType.GREEN){
			greenSlider.setProgress((int)(green/2.55f));
		}
		if (blueSlider!=null&&primarySource!=SliderType.BLUE){
			blueSlider.setProgress((int)(blue/2.55f));
		}
		if (colourPreview!=null){
			colourPreview.setBackgroundColor(colour);
		}
		
		// The square's background is the current hue at full saturation and half luminosity, the
		// pure hue.
		float [] colourForMainPicker={colourHsl[0], 1f, 0.5f};
		if (mainPicker!=null){
			mainPicker.setBackgroundColor(ArtRageUtil.hslArrayToColor(colourForMainPicker));
		}
		// Sizes stay zero or less until layout, so they are read again from the views on each
		// refresh until all are known.
		if(mainPickerSize<=0||selectorRadius<=0||verticalPickerHeight<=0){
			
			if (mainSelector!=null){
				selectorRadius=(mainSelector.getWidth()/2);
			}
			if (findViewById(R.id.preceise_colour_picker_main)!=null){
				mainPickerSize=findViewById(R.id.preceise_colour_picker_main).getWidth();
			}
			if (findViewById(R.id.precise_hue_chooser_layout)!=null){
				verticalPickerHeight=findViewById(R.id.precise_hue_chooser_layout).getHeight();
			}
		}
		if (mainSelector!=null){
			// x follows luminosity and y the inverse of saturation, matching onTouch; e.g. size
			// 250, radius 10 and luminosity 0.4 give x = 100 - 10 = 90.
			float xOffset=colourHsl[2]*mainPickerSize-selectorRadius;
			float yOffset=mainPickerSize-colourHsl[1]*mainPickerSize-selectorRadius;
			
			mainSelector.setX(xOffset);
			mainSelector.setY(yOffset);
		}
		
		if (smallSelector!=null){
			// The hue marker moves along y only: hue/360 of the strip height, less the radius.
			smallSelector.setY(colourHsl[0]/360f*(float)verticalPickerHeight-selectorRadius);
		}
		
	}
	
	void onHueUpdate(float newHue){
		
	}
	
	/**
	 * Returns the field's array itself rather than a copy.
	 */
	public float [] getColourHSL(){
		return colourHsl;
	}
	
	/**
	 * Sets the colour from outside; null as the source refreshes every slider.
	 */
	public void setColour(int newColourValue){
		colour=newColourValue;
		colourHsl=ArtRageUtil.colorToHsl(newColourValue);
		updateSliders(null);
	}
	
	/**
	 * Re-reads any unset sizes on each measure pass and refreshes all controls so the markers move
	 * once real sizes exist.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ArtRageUtil.logWarning("onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mainPickerSize<=0||selectorRadius<=0||verticalPickerHeight<=0){
			ArtRageUtil.logWarning("onMeasure2");
			if (mainSelector!=null){
				selectorRadius=(mainSelector.getWidth()/2);
			}
			if (findViewById(R.id.preceise_colour_picker_main)!=null){
				mainPickerSize=findViewById(R.id.preceise_colour_picker_main).getWidth();
			}
			if (findViewById(R.id.precise_hue_chooser_layout)!=null){
				verticalPickerHeight=findViewById(R.id.precise_hue_chooser_layout).getHeight();
			}
		}
		updateSliders(null);
	}
	
	public void setOnColourChangedListener(FloatArrayListener listener){
		this.colourChangedListener=listener;
	}
	
	
}
