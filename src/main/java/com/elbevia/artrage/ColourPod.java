/*
 * Draws a colour swatch ("pod") and, when open, a quarter-circle colour picker around it, then
 * turns touches on them into colour and metallic settings. redraw renders everything from the
 * shared state (colourHSL, metallicPercent, isOpen, pickerType, usingTrace) into two bitmaps,
 * which the pod and outer ImageViews display. onTouch sorts each press by its distance from the
 * bottom-right corner into a pod tap, a metallic-ring drag, a central-area drag or an outer-arc
 * drag. Drags rewrite colourHSL and move the selector views. Release reports the colour to
 * mainView's activity callback or the metallic value to the engine. bind must run first: touch,
 * trace and edge methods do nothing while mainView is null.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elbevia.artrage.oils.R;

import java.util.Date;

/**
 * All parts are concentric quarter discs sharing the bottom-right corner: pod, then metallic ring,
 * then central picker, then outer arc. Drawing offsets and touch radii are therefore computed as
 * outerSize minus a polar offset from that corner.
 */
public class ColourPod extends FrameLayout implements View.OnTouchListener
{
	private ImageView outerView;
	private ImageView podView;
	/**
	 * Static, so every instance shares it, and each constructor resets it to 12.
	 */
	private static int pickerType = 12; // 10-15 select the outer arc picker layout, 16 the tint/tone picker
	
	// touch mode enums
	private static int touchMode = 0, TM_IDLE = 0, TM_HUE_DRAG = 1, TM_COLOUR_DRAG = 2, TM_METALLIC_DRAG = 3, TM_POD_CLICK = 4;
	
	/**
	 * Used with maskPaint (DST_IN) to clip the square central picker to its quarter-disc shape;
	 * the other alpha masks work the same way.
	 */
	Bitmap mainAlphaMask;
	Bitmap metallicAlphaMask;
	Bitmap metallicBitmap;
	private Bitmap metallicBackground;
	private Path metallicPath;
	RectF metallicArcRect;
	
	private Bitmap podBitmap;
	private Bitmap outerBitmap;
	
	/**
	 * These canvases wrap outerBitmap and podBitmap for the widget's lifetime, so redraw paints
	 * straight into the bitmaps the views show.
	 */
	private Canvas outerCanvas;
	private Canvas podCanvas;
	
	private Bitmap mainOverlay;
	private Bitmap outerLshBitmap;
	Bitmap podAlphaMask;
	Paint maskPaint;
	/**
	 * Range 0 to 100. A touch sets it from the ring angle, and release sends it to the engine
	 * divided by 100.
	 */
	private int metallicPercent = 30;
	private Paint textPaint;
	private Paint metallicShadePaint;
	
	private int podSize;
	private int outerSize;
	
	private static boolean usingTrace = false;
	/**
	 * The constructor replaces this with half the selector drawable's width, so a selector view is
	 * centred on its computed point.
	 */
	private int selectorOffset = -7;
	
	float spareAngle = 0;
	/**
	 * Index 0 is hue in degrees (0 to 360), index 1 saturation (0 to 1), index 2 lightness (0 to
	 * 1), as the touch handlers write them.
	 */
	float[] colourHSL = new float[]{0, 0, 0};
	
	/**
	 * Radii in pixels: centralBorder is where the central picker's usable band starts. Both values
	 * are overwritten from dimension resources in the constructor.
	 */
	float centralBorder = 96, outerArcBorder = 214;
	/**
	 * Set on a pod press; release compares against it to accept taps shorter than 250 ms.
	 */
	private long touchDownTime;
	
	boolean isOpen = true;
	
	/**
	 * Attached only to closing fades in togglePanel. Fill-after leaves the outer view at zero
	 * alpha but still VISIBLE, so GONE is set at the end to take it out of layout and touch
	 * handling.
	 */
	Animation.AnimationListener fadeListener = new Animation.AnimationListener()
	{
		
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			outerView.setVisibility(View.GONE);
			hideTintPicker();
		}
	};

	ArtEngineBridge engine;
	
	/**
	 * Last point handled by the update methods. ACTION_DOWN resets both to -1 so the first point
	 * of a gesture is not skipped as a repeat.
	 */
	int lastX = -1, lastY = -1;
	private boolean inputEnabled = true;
	/**
	 * edgePadding and topPodsHeight are read lazily in hideIfNearEdge; a value of zero or less
	 * means not yet read.
	 */
	boolean hiddenAtEdge = false;
	int edgePadding = -1;
	int topPodsHeight = -1;

	MainView mainView;
	Context context;;
	/**
	 * Order matters: dimensions are read and the layout inflated before findViewById. initialise
	 * runs last because it needs the views, the starting lime-green colour and selectorOffset.
	 */
	public ColourPod(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		pickerType = 12;	//TODO hard coded
		centralBorder = getResources().getDimension(R.dimen.colour_pod_central_border);
		outerArcBorder = getResources().getDimension(R.dimen.colour_pod_outer_arc_border);
		
		this.context = context;
		
		FrameLayout.inflate(context, R.layout.colour_pod, this);

		outerView = (ImageView)findViewById(R.id.colour_pod_outer_view);
		podView = (ImageView)findViewById(R.id.colour_pod_view);
		colourHSL = ArtRageUtil.colorToHsl(getResources().getColor(R.color.lime_green));
		
		// The drawable is decoded only to read its width; half of it centres the selector views.
		selectorOffset = BitmapFactory.decodeResource(getResources(), R.drawable.selected_colour).getWidth() / 2;
		
		initialise();
	}
	

	public ColourPod(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ColourPod(Context context)
	{
		this(context, null);
	}

	/**
	 * Until this runs, onTouch, setTraceMode and hideIfNearEdge return early. The engine is needed
	 * to leave trace mode and to store the metallic value on release.
	 */
	void bind(MainView mainView, ArtEngineBridge engine)
	{
		this.mainView = mainView;
		this.engine = engine;
	}
	
	//#region PRIVATE METHODS (drawing etc.)
	private void redraw(boolean reset, boolean selectOnly)
	{
		// Rebuilds the pod and outer bitmaps from current state. reset also moves the selector
		// views to match colourHSL. selectOnly skips clearing and redrawing the arc and central
		// picker, painting only the metallic ring and pod over the previous full render.
		if(pickerType != 16) hideTintPicker();

		podBitmap.eraseColor(Color.TRANSPARENT);
        outerCanvas.drawARGB(0, 0, 0, 0);
        podCanvas.drawARGB(0, 0, 0, 0);
        if(!selectOnly) outerBitmap.eraseColor(Color.TRANSPARENT);
		
		// The central overlay's width is the side of the central picker square. It is drawn at
		// outer width minus this value, so its bottom-right corner meets the outer bitmap's.
		int width = mainOverlay.getWidth();

		// The tint/tone picker replaces the arc only when open and type 16. false means its colour
		// is not pushed here.
		if(isOpen && pickerType == 16)
		{
			showTintPicker(false);
		}
		else
		{
			hideTintPicker();
		}

		if(isOpen)
		{
			// Full redraws only: background, then the outer arc for the picker type, then the
			// central picker on top.
			if(pickerType != 16 && !selectOnly)
			{
		        Paint maskPaint1;
		        
		        if(pickerType != 16)
		        {
		        	outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_pod_bkg), 0, 0, null);
		        }
		        
		        maskPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG); 
		        maskPaint1.setStyle(Paint.Style.FILL); 
		        // setFlags replaces the whole flag set, so after this line the paint carries
		        // dithering only.
		        maskPaint1.setFlags(Paint.DITHER_FLAG);
		        
				switch(pickerType)
				{
					// Types 10, 13, 14 and 15 share this pattern. A SweepGradient is centred on
					// the bitmap's bottom-right corner, and its 0.5 and 0.75 stops fall at 180°
					// (left) and 270° (up), the quarter the arc occupies. The filled wedge is then
					// clipped by the outer alpha mask through DST_IN, and the overlay is drawn on
					// top.
					case 10:
						// draw the outer gradient arc with edges masked
						Bitmap arcB = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
						Canvas arcC = new Canvas(arcB);
						
				        int mainColours[] = new int[2];
				        mainColours[0] = ArtRageUtil.hslToColor(colourHSL[0],0,colourHSL[2]);
				        mainColours[1] = ArtRageUtil.hslToColor(colourHSL[0]/360f,1,colourHSL[2]);
				        
				        maskPaint1.setShader(new SweepGradient(outerLshBitmap.getWidth(),outerLshBitmap.getWidth(), mainColours, new float[]{0.5f, 0.75f}));
						arcC.drawArc(new RectF(MainActivity.displayScale * -40,MainActivity.displayScale * -40,outerLshBitmap.getWidth() *2.5f, outerLshBitmap.getWidth() *2.5f), 90 * MainActivity.displayScale, 180 * MainActivity.displayScale, true, maskPaint1);
						
						arcC.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_alpha_mask), 0,0,maskPaint);
						outerCanvas.drawBitmap(arcB, 0,0, null);
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_overlay),0, 0, null);
						break;

					// HSL layout: the arc is a flat fill of the current hue at full saturation and
					// 0.5 lightness, clipped the same way.
					case 11:
						Bitmap arcB1 = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
						Canvas arcC1 = new Canvas(arcB1);
								
						// HSL mode, draw HSL picker first with edges masked
						arcB1.eraseColor(ArtRageUtil.hslArrayToColor(new float[]{colourHSL[0], 1, 0.5f}));
						arcC1.drawBitmap(arcB1,0,0,null);

						arcC1.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_alpha_mask), 0,0,maskPaint);
						outerCanvas.drawBitmap(arcB1, 0,0, null);
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_hsl_overlay),0, 0, null);
						break;
					// Type 12 uses the prebuilt outer bitmap unchanged; only the central picker
					// below depends on colour.
					case 12:
						outerCanvas.drawBitmap(outerLshBitmap, 0,0, null);
						break;
					// The RGB layouts use fixed black-to-blue, black-to-green and black-to-red
					// gradients, independent of the current colour.
					case 13:
						Bitmap arcB3 = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
						Canvas arcC3 = new Canvas(arcB3);

						// draw the outer gradient arc with edges masked
				        int mainColours3[] = new int[2];
				        mainColours3[0] = Color.BLACK;
						mainColours3[1] = Color.BLUE;
				        
				        maskPaint1.setShader(new SweepGradient(outerLshBitmap.getWidth(),outerLshBitmap.getWidth(), mainColours3, new float[]{0.5f, 0.75f}));
						arcC3.drawArc(new RectF(MainActivity.displayScale * -40,MainActivity.displayScale * -40,outerLshBitmap.getWidth() *2.5f, outerLshBitmap.getWidth() *2.5f), 90 * MainActivity.displayScale, 180 * MainActivity.displayScale, true, maskPaint1);
						
						arcC3.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_alpha_mask), 0,0,maskPaint);
						outerCanvas.drawBitmap(arcB3, 0,0, null);
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_overlay),0, 0, null);
						break;
						
					case 14:
						Bitmap arcB4 = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
						Canvas arcC4 = new Canvas(arcB4);
								
						int mainColours4[] = new int[2];
				        mainColours4[0] = Color.BLACK;
						mainColours4[1] = Color.GREEN;
				        
				        maskPaint1.setShader(new SweepGradient(outerLshBitmap.getWidth(),outerLshBitmap.getWidth(), mainColours4, new float[]{0.5f, 0.75f}));
						arcC4.drawArc(new RectF(MainActivity.displayScale * -40,MainActivity.displayScale * -40,outerLshBitmap.getWidth() *2.5f, outerLshBitmap.getWidth() *2.5f), 90 * MainActivity.displayScale, 180 * MainActivity.displayScale, true, maskPaint1);
						
						arcC4.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_alpha_mask), 0,0,maskPaint);
						outerCanvas.drawBitmap(arcB4, 0,0, null);
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_overlay),0, 0, null);
						break;
						
					case 15:
						Bitmap arcB5 = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
						Canvas arcC5 = new Canvas(arcB5);	
						
				        int mainColours5[] = new int[2];
				        mainColours5[0] = Color.BLACK;
						mainColours5[1] = Color.RED;
				        
				        maskPaint1.setShader(new SweepGradient(outerLshBitmap.getWidth(),outerLshBitmap.getWidth(), mainColours5, new float[]{0.5f, 0.75f}));
						arcC5.drawArc(new RectF(MainActivity.displayScale * -40,MainActivity.displayScale * -40,outerLshBitmap.getWidth() *2.5f, outerLshBitmap.getWidth() *2.5f), 90 * MainActivity.displayScale, 180 * MainActivity.displayScale, true, maskPaint1);
						
						arcC5.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_alpha_mask), 0,0,maskPaint);
						outerCanvas.drawBitmap(arcB5, 0,0, null);
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_overlay),0, 0, null);
						break;	
				}	
				
				// now overlay the central selector dropper
				switch(pickerType)
				{
					case 10:
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_main_hls),outerLshBitmap.getWidth() - width,outerLshBitmap.getWidth() - width,null);
						break;
					case 11:
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_main_hsl),outerLshBitmap.getWidth() - width,outerLshBitmap.getWidth() - width,null);
						break;
					// Fills a square with the current hue at full saturation and 0.5 lightness,
					// clips it with mainAlphaMask, adds the shading overlay, then places it in the
					// corner.
					case 12:
						// set up bitmaps
						Bitmap mainb = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
						Bitmap mainbC = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
						Canvas mainBCanvas = new Canvas(mainb);
						
						// make backdrop from picker colour and draw the overlay
						mainb.eraseColor(Color.TRANSPARENT);
						mainbC.eraseColor(Color.TRANSPARENT);
						mainbC.eraseColor(ArtRageUtil.hslArrayToColor(new float[]{colourHSL[0], 1, 0.5f}));
						mainBCanvas.drawBitmap(mainbC,0,0,null);
						mainBCanvas.drawBitmap(mainAlphaMask, 0,0,maskPaint);
						mainBCanvas.drawBitmap(mainOverlay, 0, 0, null);
						
						// then finally draw the whole thing to the outer canvas
						outerCanvas.drawBitmap(mainb, outerSize - width, outerSize - width, null);
						break;
					case 13:
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_main_rgb),outerLshBitmap.getWidth() - width,outerLshBitmap.getWidth() - width,null);
						break;
					case 14:
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_main_rbg),outerLshBitmap.getWidth() - width,outerLshBitmap.getWidth() - width,null);
						break;
					case 15:
						outerCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_main_bgr),outerLshBitmap.getWidth() - width,outerLshBitmap.getWidth() - width,null);
						break;	
				}
			}
			
			// do the metallic drawing
			metallicBitmap.eraseColor(Color.TRANSPARENT);
			Canvas metallicCanvas = new Canvas(metallicBitmap);
			metallicCanvas.drawBitmap(metallicBackground, 0, 0, null);
			
			// The rect is twice the background's size from the origin, so its centre is the
			// background's bottom-right corner. The sweep is percent × 3.6 / 4, so 100% fills the
			// 90° quarter and 30% gives 27°, running from the left edge toward the top.
			metallicCanvas.drawArc(metallicArcRect, -180, (metallicPercent * 3.6f)/4f, true, metallicShadePaint);
			// The label follows metallicPath, the same quarter arc, offset from it by 1.4 medium
			// text sizes.
			metallicCanvas.drawTextOnPath(getResources().getString(R.string.metallic) + " " + metallicPercent + "%", metallicPath, 0, getResources().getDimension(R.dimen.medium_textsize) * 1.4f, textPaint);
			metallicCanvas.drawBitmap(metallicAlphaMask, 0,0,maskPaint);
			outerCanvas.drawBitmap(metallicBitmap, outerSize - metallicBitmap.getWidth(), outerSize - metallicBitmap.getWidth(), null);
		}

		// The pod is rebuilt on every call, open or closed: the current colour is filled, clipped
		// by the pod mask, and the pod overlay added.
		Bitmap hlsB = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
		Bitmap hlsC = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
		Canvas hlsCanvas = new Canvas(hlsB);
		
		hlsC.eraseColor(ArtRageUtil.hslArrayToColor(colourHSL));
		hlsB.eraseColor(Color.TRANSPARENT);
		hlsCanvas.drawBitmap(hlsC,0, 0, null);
		hlsCanvas.drawBitmap(podAlphaMask, 0,0,maskPaint);
		hlsCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_pod_overlay), 0, 0, null);

		podCanvas.drawBitmap(hlsB, 0, 0, null);
		
		// In trace mode the selectors are hidden and a translucent white veil with the trace icon
		// covers the pod. The icon is placed at the pod centre minus a third of its size.
		if(usingTrace)
		{
			findViewById(R.id.hue_selector1).setVisibility(View.GONE);
			findViewById(R.id.ls_selector1).setVisibility(View.GONE);
			
			// cover the pod with a translucent layer
			Bitmap transparency = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
			Bitmap hlsC1 = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
			Canvas hlsCanvas1 = new Canvas(transparency);
			
			transparency.eraseColor(Color.TRANSPARENT);
			hlsC1.eraseColor(0xe4ffffff);
			hlsCanvas1.drawBitmap(hlsC1,0, 0, null);
			hlsCanvas1.drawBitmap(podAlphaMask, 0,0,maskPaint);
			hlsCanvas1.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.ic_trace_transparent), podSize/2 - BitmapFactory.decodeResource(getResources(),R.drawable.ic_trace_transparent).getWidth()/3,podSize/2 - BitmapFactory.decodeResource(getResources(),R.drawable.ic_trace_transparent).getHeight()/3, null);
			
			podCanvas.drawBitmap(transparency, 0, 0, null);

			// cover the main picker and the outer arc with the trace notice
			if(isOpen && pickerType != 16)
			{
				Path arcP = new Path();
				arcP.addArc(new RectF(0,0,width * 2,width * 2), -180, 90);
				Bitmap arcB = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
				Bitmap arcB1 = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
				Canvas arcCanvas = new Canvas(arcB);
				
				arcB.eraseColor(Color.TRANSPARENT);
				arcB1.eraseColor(0xe4ffffff);
				arcCanvas.drawBitmap(arcB1,0, 0, null);
				arcCanvas.drawBitmap(mainAlphaMask, 0,0,maskPaint);
				
				arcCanvas.drawTextOnPath(getResources().getString(R.string.using_trace_color), arcP, 0, 50 * MainActivity.displayScale, textPaint);

				float oldSpacing = 0;
				// From API 26 the second line is drawn with 1.5× letter spacing. The old value is
				// restored afterwards, because textPaint also draws the metallic label.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					oldSpacing = textPaint.getLetterSpacing();
					textPaint.setLetterSpacing(1.5f * oldSpacing);
				}

				arcCanvas.drawTextOnPath(getResources().getString(R.string.using_trace_colour2), arcP, 0, 50 * MainActivity.displayScale + getResources().getDimension(R.dimen.medium_textsize), textPaint);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					textPaint.setLetterSpacing(oldSpacing);
				}
				
				outerCanvas.drawBitmap(arcB, outerSize - width, outerSize - width, null);
				
				//draw alpha masked mask
				Bitmap bitmap = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
				Bitmap bitmapC = Bitmap.createBitmap(outerLshBitmap.getWidth(), outerLshBitmap.getWidth(), Bitmap.Config.ARGB_8888);
				
				bitmap.eraseColor(Color.TRANSPARENT);
				bitmapC.eraseColor(0xe4ffffff);
				
				Canvas bitmapCanvas = new Canvas(bitmap);
				bitmapCanvas.drawBitmap(bitmapC,0,0,null);
		        
				bitmapCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_alpha_mask), 0,0,maskPaint);
				bitmapCanvas.drawBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.colour_picker_outer_overlay),0, 0, null);
				
				outerCanvas.drawBitmap(bitmap, 0,0,null);
			}
		}
		else
		{
			// Outside trace mode the selectors return, but only while an arc picker is open.
			if(isOpen && pickerType != 16)
			{
				findViewById(R.id.hue_selector1).setVisibility(View.VISIBLE);
				findViewById(R.id.ls_selector1).setVisibility(View.VISIBLE);
			}
		}
		
		// Type 16 hides the selectors even after togglePanel has just made them visible.
		if (pickerType == 16) {
			findViewById(R.id.hue_selector1).setVisibility(View.GONE);
			findViewById(R.id.ls_selector1).setVisibility(View.GONE);
		}
		
		podView.setImageBitmap(podBitmap);
		outerView.setImageBitmap(outerBitmap);
		// Without reset the selectors stay where the drag left them. In trace mode they are hidden
		// anyway.
		if(reset && !usingTrace) positionHueSelector();
	}
	
	private void positionHueSelector()
	{
		// Converts colourHSL into positions for both selectors. Type 16 has none.
		if(pickerType == 16) return;
		
		float a = 0, r =	centralBorder;
		switch(pickerType)
		{
			case 10:
				a = (float)((1 - colourHSL[1]) * Math.PI / 2);
				break;
			case 11:
				a = (float)((1 - colourHSL[2]) * Math.PI / 2);
				break;
			case 12:
				// compute angle
				a = (float) ((360 - colourHSL[0]) / 4f / 360f * 2 * Math.PI);
				break;
			case 13:
				a = (float) (((float)(256 - Color.blue(ArtRageUtil.hslArrayToColor(colourHSL)))) / 4f / 255f * 2 * Math.PI);
				break;
			case 14:
				a = (float) (((float)(256 - Color.green(ArtRageUtil.hslArrayToColor(colourHSL)))) / 4f / 255f * 2 * Math.PI);
				break;
			case 15:
				a = (float) (((float)(256 - Color.red(ArtRageUtil.hslArrayToColor(colourHSL)))) / 4f / 255f * 2 * Math.PI);
				break;
		}
		
		// The outer selector sits at a fixed radius of 230 × displayScale from the corner.
		float x = outerSize - (float)Math.sin(a) * 230 * MainActivity.displayScale;
		float y = outerSize - (float)Math.cos(a) * 230 * MainActivity.displayScale;
		
		findViewById(R.id.hue_selector1).setX(x-selectorOffset);
		findViewById(R.id.hue_selector1).setY(y-selectorOffset);
		
		// do the LS bit
		float width = mainOverlay.getWidth();
		// Usable radial span of the central band. With an overlay 300 px wide and centralBorder 96
		// this is 203, so saturation 0.5 in type 12 lands at radius 197.5.
		width -= centralBorder;
		width -= 1;

		switch(pickerType)
		{
			case 10:
				positionLsSelector(colourHSL[0]/360f, colourHSL[2] * width + centralBorder);
				break;
				
			case 11:
				positionLsSelector(colourHSL[0]/360f, colourHSL[1] * width + centralBorder);
				break;
				
			// In type 12 lightness gives the angle fraction and saturation the radius, the inverse
			// of updateFromSelectPoint.
			case 12:
				positionLsSelector(colourHSL[2], colourHSL[1] * width + centralBorder);
				break;

			case 13:
				positionLsSelector(((float)Color.red(ArtRageUtil.hslArrayToColor(colourHSL)))/256f, ((float)Color.green(ArtRageUtil.hslArrayToColor(colourHSL)))/256f * width + centralBorder);
				break;
			case 14:
				positionLsSelector(((float)Color.red(ArtRageUtil.hslArrayToColor(colourHSL)))/256f, ((float)Color.blue(ArtRageUtil.hslArrayToColor(colourHSL)))/256f * width + centralBorder);
				break;
			case 15:
				positionLsSelector(((float)Color.blue(ArtRageUtil.hslArrayToColor(colourHSL)))/256f, ((float)Color.green(ArtRageUtil.hslArrayToColor(colourHSL)))/256f * width + centralBorder);
				break;
		}
	}
	
	private void initialise()
	{
		// find view references and do attaching
				
		outerSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_alpha_mask).getWidth();
		podSize = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_overlay).getWidth();
				
		// make bitmaps
		outerBitmap = Bitmap.createBitmap(outerSize, outerSize, Bitmap.Config.ARGB_8888);
        podBitmap = Bitmap.createBitmap(podSize, podSize, Bitmap.Config.ARGB_8888);
       
        // make canvases
        podCanvas = new Canvas(podBitmap);
        outerCanvas = new Canvas(outerBitmap);
        
		// attach the touch listener
		if(findViewById(R.id.colour_pod_image_view_base) != null)
		{
			findViewById(R.id.colour_pod_image_view_base).setOnTouchListener(this);
		}
        
		// create any bitmaps or other objects we need to render
        podAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_alpha_mask);
        mainAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_main_alpha_mask);
        metallicAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_metallic_alpha_mask);
        
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
        maskPaint.setColor(Color.BLACK);
        // DST_IN keeps the destination only where the mask has alpha, scaling its alpha by the
        // mask's. Every "draw mask with maskPaint" step relies on this to cut shapes.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        metallicBackground = BitmapFactory.decodeResource(getResources(), R.drawable.colour_pod_metallic_bkg);
        metallicPath = new Path();
        // Twice the background's size from the origin centres the arc on its bottom-right corner.
        // The path runs 90° from the left edge to the top.
        metallicArcRect = new RectF(0,0,metallicBackground.getWidth() * 2, metallicBackground.getHeight() * 2);
        metallicPath.addArc(metallicArcRect, -180, 90);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE); 
        textPaint.setColor(getResources().getColor(R.color.text_dark));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Below API 26 the label is widened with text scale. From API 26 letter spacing is used
        // instead, which redraw temporarily widens.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			textPaint.setTextScaleX(1.2f);
		} else {
        	textPaint.setLetterSpacing(0.15f);
		}
        metallicBitmap = Bitmap.createBitmap(metallicBackground.getWidth(), metallicBackground.getWidth(), Bitmap.Config.ARGB_8888);
        metallicShadePaint = new Paint();
        metallicShadePaint.setAntiAlias(true);
        metallicShadePaint.setColor(0x44000000);
        metallicShadePaint.setStyle(Paint.Style.FILL);        
                
        mainOverlay = BitmapFactory.decodeResource(getResources(),R.drawable.colour_pod_main_overlay);
        outerLshBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colour_picker_outer_lsh);
        
        // On low-resolution screens the widget starts closed through togglePanel rather than with
        // a first redraw.
        if(MainActivity.lowResScreen)
        {
        	togglePanel(true);
        }
        else
        {
        	redraw(true,false);
        }
        
        if(findViewById(R.id.tint_tone_picker) != null)
		{
			((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(ArtRageUtil.hslArrayToColor(colourHSL));
			((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setOnColourChangedListener(new FloatArrayListener() {
				@Override
				public void onXValues(float[] hsl) {
					// X changes update and redraw only. Y changes also report RGB through
					// mainView's callback, so bind must have run by then. Starting an interaction
					// leaves trace mode and notifies the engine.
					colourHSL = hsl;
					redraw(false, false);
				}
				
				@Override
				public void onYValues(float[] hsl) {
					colourHSL = hsl;
					redraw(false, false);
					int colour = ArtRageUtil.hslArrayToColor(hsl);

					mainView.mActivityCallback
							.colourChanged(Color.red(colour), Color.green(colour), Color.blue(colour));
				}

				@Override
				public void onStart() {
					ColourPod.this.setTraceMode(false, true);
				}
			});
		}
	}

	public void togglePanel(boolean forceClosed)
	{
		// bail if we're already closed and have been asked to close
		if(forceClosed && !isOpen) return;
		
		isOpen = !isOpen;
		if(forceClosed) isOpen = false;
		// 300 ms alpha fade, held after it ends. Only closing fades get fadeListener, which sets
		// the outer view GONE afterwards.
		Animation animation = new AlphaAnimation(isOpen ? 0 : 1, isOpen ? 1 : 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		if(!isOpen) animation.setAnimationListener(fadeListener);
		
		if(outerView != null)
		{
			// The view is made VISIBLE first so an opening fade is seen after an earlier GONE.
			outerView.setVisibility(View.VISIBLE);
			outerView.startAnimation(animation);
			
			if(pickerType == 16) findViewById(R.id.tint_tone_picker).setVisibility(isOpen ? View.VISIBLE : View.GONE);
		}
		
		findViewById(R.id.hue_selector1).setVisibility(isOpen ? View.VISIBLE : View.GONE);
		findViewById(R.id.ls_selector1).setVisibility(isOpen ? View.VISIBLE : View.GONE);

        // Only opening redraws. Closing leaves the bitmaps as they were under the fade.
        if(isOpen) redraw(false, false);

	}
	
	private void updateFromSelectPoint(int x, int y)
	{
		// x and y are relative to the central overlay's top-left. The offsets measure from its
		// bottom-right corner, so the polar angle and radius share the corner with the rest of the
		// picker.
		if(lastX != x || lastY != y)
		{
			float width = mainOverlay.getWidth();
			width -= centralBorder;
			width -= 1;
				
			float offset1 = (float) ((mainOverlay.getWidth() - x - 1));
			float offset2 = (float) (mainOverlay.getHeight() - y - 1);
			
			// The angle becomes a fraction of a quarter turn from horizontal, clamped just inside
			// 0 and 1. Equal offsets give atan2 = π/4, so θ = 0.5.
			float theta = (float) Math.max(0.00001f, Math.min(0.999999f, Math.atan2(offset2,offset1) / Math.PI * 2));
			// Radius past centralBorder as a fraction of the band, clamped to 0.99.
			float dist = Math.max(0.00001f,Math.min(0.99f,((float)Math.sqrt(offset1*offset1 + offset2*offset2) - centralBorder) / width));
		
			switch(pickerType)
			{
				case 10:
					colourHSL[0] = 360*theta;
					colourHSL[2] = dist;
					break;
					
				case 11:
					colourHSL[0] = 360*theta;
					colourHSL[1] = dist;
					break;
					
				case 12:
					colourHSL[1] = dist;
					colourHSL[2] = theta;
					break;
					
				// The RGB layouts scale by 256. The clamps keep θ·256 at 255.99 or less, so the
				// cast never exceeds 255.
				case 13:
					colourHSL = ArtRageUtil.colorToHsl(Color.rgb((int)(theta*256), (int)(dist*256), Color.blue(ArtRageUtil.hslArrayToColor(colourHSL))));
					break;
				case 14:
					colourHSL = ArtRageUtil.colorToHsl(Color.rgb((int)(theta*256), Color.green(ArtRageUtil.hslArrayToColor(colourHSL)), (int)(dist*256)));
					break;
				case 15:
					colourHSL = ArtRageUtil.colorToHsl(Color.rgb(Color.red(ArtRageUtil.hslArrayToColor(colourHSL)), (int)(dist*256), (int)(theta*256)));
					break;
			}

			// The selector moves to the clamped point, so it stays inside the band when the finger
			// leaves it.
			positionLsSelector(theta, dist * width + centralBorder);
		}
		
		lastX = x;
		lastY = y;
	}
	
	private void positionLsSelector(float theta, float dist)
	{
		// theta is a quarter-turn fraction from horizontal, and dist a pixel radius from the outer
		// bitmap's corner, which the central picker shares.
		findViewById(R.id.ls_selector1).setX(outerSize - (float)Math.cos((float)(theta * Math.PI / 2)) * dist - selectorOffset);
		findViewById(R.id.ls_selector1).setY(outerSize - (float)Math.sin((float)(theta * Math.PI / 2)) * dist - selectorOffset);
	}
	
	private void updateFromHuePoint(int x, int y)
	{
		// only do this if a pod has been touched and it's xy values are different to last time
		
		// make sure the touch is new
		if(lastX != x || lastY != y)
		{
			// x and y are in outer view coordinates, measured from its bottom-right corner. Only
			// the angle matters here, and the touch radius is ignored.
			float offset1 = (float) ((outerSize - x - 1));
			float offset2 = (float) (outerSize - y - 1);
			float theta = Math.max(0.00001f,Math.min(0.999999f,(float) (Math.atan2(offset2,offset1) / Math.PI * 2)));
		
			switch(pickerType)
			{
			case 10:
				colourHSL[1] = theta;
				break;
				
			case 11:
				colourHSL[2] = theta;
				break;
				
			// Hue spans roughly 0.0036° to 359.9996° because of the θ clamps.
			case 12:
				colourHSL[0] = 360*theta;
				break;
			// RGB layouts replace one channel of the current colour and convert back to HSL, so
			// the other two channels survive the round trip.
			case 13:
				int holder4 = ArtRageUtil.hslArrayToColor(colourHSL);
				colourHSL = ArtRageUtil.colorToHsl(Color.rgb(Color.red(holder4), Color.green(holder4), (int)(theta * 256)));
				break;
			case 14:
				int holder5 = ArtRageUtil.hslArrayToColor(colourHSL);
				colourHSL = ArtRageUtil.colorToHsl(Color.rgb(Color.red(holder5), (int)(theta * 256), Color.blue(holder5)));
				break;
			case 15:
				int holder6 = ArtRageUtil.hslArrayToColor(colourHSL);
				colourHSL = ArtRageUtil.colorToHsl(Color.rgb((int)(theta * 256), Color.green(holder6), Color.blue(holder6)));
				break;
			}

			setOuterArcSelectionCircle(theta);
		}
		
		lastX = x;
		lastY = y;
	}
	
	private void setOuterArcSelectionCircle(float theta)
	{
		// Integer arithmetic puts this midway through the arc band: (outerSize − overlay width) /
		// 2 is truncated, so 461 and 300 give 461 − 80 = 381.
		float dist = outerSize - (outerSize - mainOverlay.getWidth()) / 2;
		findViewById(R.id.hue_selector1).setX(outerSize - (float)Math.cos((float)(theta * Math.PI / 2)) * dist - MainActivity.displayScale * 7);
		findViewById(R.id.hue_selector1).setY(outerSize - (float)Math.sin((float)(theta * Math.PI / 2)) * dist - 7 * MainActivity.displayScale);
	}
	
		
	void hideTintPicker()
	{
		// The tint/tone picker is optional in the layout, so every access is null-checked.
		if(findViewById(R.id.tint_tone_picker) != null) findViewById(R.id.tint_tone_picker).setVisibility(View.GONE);
	}
	
	void showTintPicker(boolean set)
	{
		if(findViewById(R.id.tint_tone_picker) != null)
		{
			// set pushes the current colour before showing.
			if(set) ((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(colourHSL);
			findViewById(R.id.tint_tone_picker).setVisibility(View.VISIBLE);
		}

	}
	
	//#endregion
	
	//#region EVENT HANDLERS
	void togglePrecisePicker()
	{		
		// The precise picker lives in mainView's full layout, outside this widget. Hidden means
		// open it seeded with the colour; shown means apply its colour and close it.
		if(mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout) != null)
		{
			if(mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout).getVisibility() == View.GONE)
			{
				showPrecisePicker();
			}
			else
			{
				applyPrecisePicker();
			}
		}

	}
	
	void applyPrecisePicker()
	{
		if(mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout) != null)
		{
			// If the layout exists but the picker view does not, the current colour is still
			// redrawn and reported unchanged.
			PreciseColourPicker pcp = (PreciseColourPicker) mainView.fullLayout.findViewById(R.id.precise_color_picker);
			if(pcp != null) colourHSL = pcp.getColourHSL();
			redraw(true, false);
			
			// Keeps the tint/tone picker in step when it is the active picker.
			if(pickerType == 16 && findViewById(R.id.tint_tone_picker) != null) {
				((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(ArtRageUtil.hslArrayToColor(colourHSL));
			}

			int colour = ArtRageUtil.hslArrayToColor(colourHSL);
			mainView.mActivityCallback
					.colourChanged(Color.red(colour), Color.green(colour), Color.blue(colour));
			mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout).setVisibility(View.GONE);
		}
	}
	
	void showPrecisePicker()
	{
		if(mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout) != null)
		{
			PreciseColourPicker pcp = (PreciseColourPicker) mainView.fullLayout.findViewById(R.id.precise_color_picker);
			// Seeds the precise picker with the current colour before showing it.
			if(pcp != null) pcp.setColour(ArtRageUtil.hslArrayToColor(colourHSL));
			mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout).setVisibility(View.VISIBLE);
		}

	}
		
	public void setInputEnabled(boolean input_enabled)
	{
		// While false, onTouch consumes every event without acting.
		this.inputEnabled = input_enabled;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(inputEnabled == false || mainView == null) return true;
		
		// work out if we're in POD or OUTER bitmap
		int canvasX = 0, canvasY = 0;
		// Flipping the coordinates gives distances left of and above the corner. The corner is the
		// outer bitmap's when open, the pod's when closed, or this view's when closed in type 16.
		canvasX = (int)(outerSize - event.getX());
		canvasY = (int)(outerSize - event.getY());
		
		if(isOpen == false)
		{
			if (pickerType == 16) {
				canvasX = (int)(v.getWidth() - event.getX());
				canvasY = (int)(v.getWidth() - event.getY());
			} else {
				canvasX = (int)(podSize - event.getX());
				canvasY = (int)(podSize - event.getY());
			}
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Point result = new Point();
			ArtRageUtil.display.getSize(result);
			
			// A negative distance means the press is right of or below the corner, outside the
			// quarter disc.
			if(canvasX < 0 || canvasY < 0)
			{
				touchMode = TM_IDLE;
				return false;
			}
			
			lastX = lastY = -1;
			// The press is classified by radius, innermost first. For example, a d between the pod
			// width and the metallic bitmap width starts a metallic drag.
			int d = (int)Math.sqrt(canvasX * canvasX + canvasY * canvasY);
			if(d < podSize)
			{
				touchMode = TM_POD_CLICK;
				touchDownTime = (new Date()).getTime();
				ArtRageUtil.logError("POD_CLICK");
			}
			else if(d < metallicBitmap.getWidth())
			{
				touchMode = TM_METALLIC_DRAG;
				ArtRageUtil.logWarning("METALLIC_DRAG");
			}
			else if(pickerType != 16)
			{
				if(d < mainOverlay.getWidth())
				{
					touchMode = TM_COLOUR_DRAG;
					ArtRageUtil.logError("COLOUR_DRAG");
				}
				else if(d < outerSize)
				{
					touchMode = TM_HUE_DRAG;
					ArtRageUtil.logError("HUE_DRAG");
				}
				else
				{
					touchMode = TM_IDLE;
					ArtRageUtil.logError("IDLE");
					// A press beyond the outer arc is passed to the default handling.
					return super.onTouchEvent(event);
				}
			}
			else
			{
				return false;
			}
		}
		
		int colour = ArtRageUtil.hslArrayToColor(colourHSL);
		
		if(isOpen)
		{
			// Moves act only while open. Case 1 is hue drag, 2 colour drag and 3 metallic drag,
			// matching the TM_ constants. Trace mode ignores colour drags.
			switch(touchMode)
			{
				case 1:
					if(!usingTrace){
						updateFromHuePoint((int)event.getX(), (int)event.getY());
						colour = ArtRageUtil.hslArrayToColor(colourHSL);
						mainView.setColourPreview((int)event.getRawX(), (int)event.getRawY(),	colour, (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS));
					}

					break;
				case 2:
					if(!usingTrace) {
						// Shifts into central overlay coordinates, whose corner sits outerSize
						// minus its width in from the outer bitmap's top-left.
						int offset = outerSize - mainOverlay.getWidth();
						updateFromSelectPoint((int) event.getX() - offset, (int) event.getY() - offset);
						colour = ArtRageUtil.hslArrayToColor(colourHSL);
						mainView.setColourPreview((int)event.getRawX(), (int)event.getRawY(),	colour, event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS);
					}
					break;
				case 3:
					// Uses the same quarter-turn fraction as the pickers: equal canvasX and
					// canvasY give 50%. The selectOnly redraw repaints just the ring and pod on
					// each move.
					metallicPercent = (int)((Math.max(0,Math.min(1,(float) (Math.atan2(canvasY, canvasX) / Math.PI * 2))))*100);
					redraw(false, true);
					break;
			}
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			mainView.hideColourPreview();
			
			// In trace mode a drag released inside the band between the metallic background's
			// width and the outer arc's width leaves trace mode.
			if(usingTrace && (touchMode == TM_HUE_DRAG || touchMode == TM_COLOUR_DRAG))
			{
				// check the correct radius
				double d = Math.sqrt(canvasX * canvasX + canvasY * canvasY);
				if(d > metallicBackground.getWidth() && d < outerLshBitmap.getWidth())
				{
					// we were using the update trace to change it
					setTraceMode(false, true);
				}
			}
			else if(!usingTrace && (touchMode == TM_HUE_DRAG || touchMode == TM_COLOUR_DRAG) )
			{
				mainView.mActivityCallback.colourChanged(Color.red(colour), Color.green(colour), Color.blue(colour));
				// colorToHSV overwrites all three entries, so only the value component reaches
				// mainView.light. The seed values from mainView do not matter.
				float[] hsv = new float[]{mainView.hue, mainView.saturation, mainView.light};
				Color.colorToHSV(colour, hsv);
				mainView.light = hsv[2];
			}
			else if(touchMode == TM_POD_CLICK)
			{
				// A pod tap toggles the panel only if the release is still inside the pod and
				// under 250 ms after the press. Any open pop-up other than the samples one is
				// closed.
				if(Math.sqrt(canvasX * canvasX + canvasY * canvasY) < podSize)
				{
					Date d = new Date();
					if(d.getTime() - touchDownTime < 250)
					{
						togglePanel(false);
						if(mainView.currentlyOpenPopUpId != R.id.ic_samples)
						{
							mainView.closePopUp(false, false);
						}
					}
				}
			}
			else if(touchMode == TM_METALLIC_DRAG)
			{
				// The metallic value is stored in the engine only on release; moves just redraw.
				engine.setBackboneDataFloat(3001000325L, metallicPercent / 100f);
			}
			
			touchMode = TM_IDLE;
		}
			
		if(isOpen)
		{
			// While open, every event is consumed, and release triggers one full redraw after the
			// selectOnly redraws. While closed, only pod taps are consumed.
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) redraw(false,false);
			return true;
		}
		else
		{
			if(touchMode != TM_POD_CLICK) return super.onTouchEvent(event);
			else return true;
		}
	}
	
	//#endregion
	
	public void setColourHSL(float[] hsl)
	{
		// The caller's array becomes the live state, so later drags write into it. The tint/tone
		// picker is synced, and the selectors are repositioned.
		colourHSL = hsl;
		
		if(findViewById(R.id.tint_tone_picker) != null)
		{
			((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setColour(hsl);
		}

		
		redraw(true, false);
	}

	public void setColourRgb(int r, int g, int b)
	{
		// Unlike setColourHSL, this does not update the tint/tone picker.
		colourHSL = ArtRageUtil.colorToHsl(Color.rgb(r,g,b));
		redraw(true, false);
	}
	
	public void setMetallicPercent(int percent)
	{
		// Only redraws; the engine is not told, and the value is not range-checked.
		metallicPercent = percent;
		redraw(false, false);
	}

	public void setTraceMode(boolean enabled, boolean callBridge)
	{
		if(mainView == null) return;
		// usingTrace is cleared before the reload, so the redraws inside setMetallicPercent and
		// setColourRgb already paint without the veil. The metallic value and colour are read back
		// from the engine.
		usingTrace  = enabled;
		
		if(!enabled)
		{
			setMetallicPercent((int)(engine.getBackboneDataFloat(3) * 100));
			long[] col = engine.getBackboneDataColourArray(1);
			setColourRgb((int)col[0],(int)col[1],(int)col[2]);
		}
			
			
		if(findViewById(R.id.tint_tone_picker) != null)
		{
			((TintToneColourPicker)findViewById(R.id.tint_tone_picker)).setUsesTrace(usingTrace);
		}
		
		redraw(false, false);
		// The bridge message is optional, so callers reacting to the engine itself can skip it.
		if(callBridge)
		{
			engine.setBackboneMessageBool(3001000167L,false);
		}
	}
	
	public void hideIfNearEdge(float x, float y)
	{
		if(mainView == null) return;
		if(hiddenAtEdge == false)
		{
			// Hides the widget when (x, y) comes near the display's bottom-right corner. The limit
			// is the widget width when open, or the pod width when closed, plus padding. The top
			// pods' height is added unless auto-save is enabled: a width of 460 with padding 16
			// and auto-save gives 476.
			if(topPodsHeight <= 0) topPodsHeight = mainView.fullLayout.findViewById(R.id.top_pods).getHeight();
			
			Point result = new Point();
			result = mainView.getDisplaySize();
			
			int canvasX = (int)(result.x - x);
			int canvasY = (int)(result.y - y);
			int d = (int)Math.sqrt(canvasX * canvasX + canvasY * canvasY);
			
			if(edgePadding <= 0) edgePadding = (int) getResources().getDimension(R.dimen.normal_padding);
			if((isOpen && d < getWidth() + edgePadding + (ArtRageUtil.autoSaveEnabled ? 0 : topPodsHeight)) ||
				(!isOpen && d < podView.getWidth() + edgePadding + (ArtRageUtil.autoSaveEnabled ? 0 : topPodsHeight)))
			{
				hiddenAtEdge = true;
			
				// The fade holds the views at zero alpha but leaves them VISIBLE. hiddenAtEdge
				// stops it repeating until restoreFromEdge.
				Animation animation = new AlphaAnimation(1, 0);
				animation.setFillAfter(true);
				animation.setDuration(300);
				
				if(isOpen)
				{
					outerView.setVisibility(View.VISIBLE);
					outerView.startAnimation(animation);
					
					if(pickerType == 16) findViewById(R.id.tint_tone_picker).setVisibility(View.GONE);
				}

				podView.setVisibility(View.VISIBLE);
				podView.startAnimation(animation);
				
				findViewById(R.id.hue_selector1).setVisibility(View.GONE);
				findViewById(R.id.ls_selector1).setVisibility(View.GONE);
			}	
		}
	}
	
	public void restoreFromEdge()
	{
		// Fades back only what hideIfNearEdge faded. The selectors stay hidden for type 16, and
		// the flag is cleared either way.
		if(hiddenAtEdge == true)
		{
			
			Animation animation = new AlphaAnimation(0, 1);
			animation.setFillAfter(true);
			animation.setDuration(300);
			
			if(isOpen)
			{
				outerView.setVisibility(View.VISIBLE);
				outerView.startAnimation(animation);
				
				if(pickerType == 16) findViewById(R.id.tint_tone_picker).setVisibility(View.VISIBLE);
			}

			podView.setVisibility(View.VISIBLE);
			podView.startAnimation(animation);
			
			if(pickerType != 16){
				findViewById(R.id.hue_selector1).setVisibility(View.VISIBLE);
				findViewById(R.id.ls_selector1).setVisibility(View.VISIBLE);
			}
		
		}
		hiddenAtEdge = false;
	}
}
