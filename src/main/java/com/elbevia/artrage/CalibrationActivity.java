/*
 * Runs a touch calibration in which the user draws on a blank canvas and each move event records
 * pressure, size and tool-major readings into sorted lists. After 20 moves, the reading with
 * strictly the most distinct values becomes the input mode, and later strokes are widened by where
 * the current reading falls between the low and high averages of its samples. A repeating timer,
 * started on each touch down, turns accumulated pressed time into progress. Past six seconds it
 * sets calibrationDone and runs the calculating animation, after which processResults shows either
 * a failure dialog or a save dialog. Saving writes an offset and amplitude into a numbered slot in
 * ArtRageUtil.preferences and finishes with RESULT_OK, while onTouch, the timer task and
 * resetCalibration synchronize on the activity around the shared lists and counters.
 */
package com.elbevia.artrage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CalibrationActivity extends Activity implements View.OnTouchListener{

	/**
	 * White RGB_565 bitmap shown in the canvas view. It stays null until the layout poll in
	 * onCreate or resetCalibration finds the view at a usable size, and every move draws into it.
	 */
	Bitmap canvasBitmap;
	/**
	 * processResults rejects the calibration unless the chosen reading produced more than this
	 * many distinct values.
	 */
	final private int sampleThreshold = 16;
	/**
	 * Pressed milliseconds needed to finish; the timer task divides pressedDuration by it for
	 * progress and ends calibration once pressedDuration exceeds it.
	 */
	final private int calibrationDuration = 6000;
	SeekBar calibrationProgress;
	TextView progressPercent;
    /**
     * Kept in ascending order by the add*Sample methods so lowAverage and highAverage can read the
     * extremes by index; duplicate readings are kept.
     */
    ArrayList<Float> pressureSamples = new ArrayList<Float>();
    ArrayList<Float> sizeSamples  = new ArrayList<Float>();
	ArrayList<Float> toolMajorSamples = new ArrayList<Float>();
    Paint strokePaint = new Paint();
	/**
	 * -1000 means no previous point; the move handler only draws a segment when both coordinates
	 * are above -100.
	 */
	private float lastX = -1000, lastY = -1000;
	Path strokePath = new Path();
    /**
     * -1 while the reading is undecided, then 0 for pressure, 1 for size, 2 for tool major; saved
     * as TOUCH_CALIBRATION_TYPE.
     */
    int inputMode = -1;
    long lastTouchTime = -1;
	/**
	 * Start of the time slice not yet added to pressedDuration, set on down and again after each
	 * move.
	 */
	long touchStartTime = -1;
	/**
	 * Move events since the last reset; 20 or more allows a mode choice, more than 20 lets the
	 * width follow the reading, and 600 counts as full strength for the bar colour.
	 */
	int eventCount = 0;
	/**
	 * Widths scaled by MainActivity.displayScale: the minimum is the grey width before a mode is
	 * chosen, the maximum multiplies the normalised reading.
	 */
	int minStrokeWidth = (int)(7 * MainActivity.displayScale);
	int maxStrokeWidth = (int)(35 * MainActivity.displayScale);
    Timer touchTimer = null;
    TimerTask touchTimerTask;
    /**
     * Total milliseconds the finger has been down, summed from down-to-move, move-to-move and
     * last-move-to-up slices.
     */
    int pressedDuration = 0;
	/**
	 * Volatile because the timer thread sets it while onTouch reads it on the UI thread; once
	 * true, touches are ignored until resetCalibration clears it.
	 */
	volatile boolean calibrationDone = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ArtRageUtil.logWarning("ON CREATE");
		super.onCreate(savedInstanceState);
		OrientationHelper.applyOrientation(this);

		setContentView(R.layout.calibration_new);
		
		
		
		// The up arrow shown here is routed to onBackPressed by onOptionsItemSelected.
		if ( getActionBar() != null ) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			View homeIcon = findViewById(android.R.id.home);
			if ( homeIcon != null ) {
				homeIcon.setPadding(0, 0, (int)getResources().getDimension(R.dimen.seekbar_padding), 0);
			}
		}
		
		//initialize touch paint
		strokePaint.setStrokeWidth(minStrokeWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.LTGRAY);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		
		// The activity itself handles every touch on the canvas through onTouch.
		findViewById(R.id.callibration_canvas).setOnTouchListener(this);
		
		//initially has zero width and height, but it will be updated: 
		findViewById(R.id.callibration_canvas).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);


		
		ArtRageUtil.logWarning(findViewById(R.id.callibration_canvas).getWidth() + "/" + findViewById(R.id.callibration_canvas).getHeight());

        // poll until the canvas view has been laid out, then create its bitmap
        final Timer timer = new Timer();
        final Handler handler = new Handler();
        // After 100 ms and then every 30 ms the size check is posted to the main thread, because
        // the timer thread may not touch views; the first pass that sees at least 10 by 10 pixels
        // cancels the timer so no further checks are scheduled.
        timer.schedule(new TimerTask() 
        {         
            @Override
            public void run() 
            {
                handler.post(new Runnable() 
                {
                    public void run() 
                    {   
                    	ArtRageUtil.logVerbose(findViewById(R.id.callibration_canvas).getWidth() + "/" + findViewById(R.id.callibration_canvas).getHeight());
                    	if ( findViewById(R.id.callibration_canvas).getWidth() >= 10 && findViewById(R.id.callibration_canvas).getHeight() >= 10 ) {
                    		timer.cancel();
                        	canvasBitmap = Bitmap.createBitmap(    findViewById(R.id.callibration_canvas).getWidth(),
                        			 							   findViewById(R.id.callibration_canvas).getHeight(),
                        			 							   Bitmap.Config.RGB_565 );
                        	// RGB_565 has no alpha channel, so the canvas starts as opaque white.
                        	canvasBitmap.eraseColor(0xffffffff);
                        	
                            ((ImageView)findViewById(R.id.callibration_canvas)).setImageBitmap(canvasBitmap);
                            // A canvas wider than tall counts as landscape, and the overlay is
                            // turned 90 degrees to match.
                            if ( canvasBitmap.getWidth() > canvasBitmap.getHeight() ) { //landscape
                        		findViewById(R.id.callibration_canvas_overlay).setRotation(90);
                        	}
                    	}
                    	
                    }
                });
            }
        }, 100, 30);
		
		
	}
	
	@Override
	public void onPause() {
		ArtRageUtil.logWarning("ON PAUSE");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		ArtRageUtil.logWarning("ON STOP");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ArtRageUtil.logWarning("ON DESTROY");
		super.onDestroy();
	}	
	
	@Override
	public void onResume() {
		ArtRageUtil.logWarning("ON RESUME");
		// Every return to the foreground clears samples, progress and canvas, so a calibration
		// interrupted by a pause starts over.
		resetCalibration();
		super.onResume();
	}

	

    /**
     * Starts AboutTouchPressureActivity without finishing this one.
     */
    private void openAbout() {
        Intent aboutIntent = new Intent(this, AboutTouchPressureActivity.class);
        startActivity(aboutIntent);
    }

	/**
	 * Draws the finger's path, records samples and tracks pressed time, locked against the timer
	 * task and resetCalibration. It always returns true so the view keeps delivering the rest of
	 * the gesture.
	 */
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		//this is where we will draw on the screen and check out the pressure values
		
			if ( calibrationDone ) {
				// Once calibration has ended, events are consumed but ignored.
				return true;
			}
		
			switch ( event.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN: {
				
				strokePath = new Path();
				
				strokePath.moveTo (event.getX(), event.getY());
				
				lastX = event.getX();
				lastY = event.getY();
				// Opens the first time slice of this touch; move and up handlers add the elapsed
				// milliseconds to pressedDuration.
				touchStartTime = new Date().getTime();

                // Views are looked up lazily, and the bar is disabled so the user cannot drag it.
                if ( calibrationProgress == null ) {
                    calibrationProgress = (SeekBar) findViewById( R.id.touch_calibration_progress );
                    calibrationProgress.setEnabled(false);
                }
				if ( progressPercent == null ) {
					progressPercent = (TextView)findViewById( R.id.touch_calibration_progress_percent );
				}

                // A fresh timer per touch; the up handler cancels it, so progress ticks only while
                // a finger is down.
                touchTimer = new Timer();
                touchTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                      // Runs on the timer thread, so it takes the same lock as onTouch before
                      // reading the lists and counters.
                      synchronized ( CalibrationActivity.this ) {
						if ( calibrationDone ) {
							return;
						}
						
						final int distinctValues;
						// Before a mode is chosen distinctValues is 0, which keeps strength at 0
						// and the bar red.
						switch ( inputMode ) {
							case 0: {
								distinctValues = countDistinctValues(pressureSamples);
								break;
							}
							case 1: {
								distinctValues = countDistinctValues(sizeSamples);
								break;
							}
							case 2: {
								distinctValues = countDistinctValues(toolMajorSamples);
								break;
							}
							default: {
								distinctValues = 0;
								break;
							}
						}
						ArtRageUtil.logDebug( "Max Values: " + distinctValues );

                        // Example: 3000 pressed milliseconds give progress 0.5, and the bar
                        // animates to 50.
                        final float progress = pressedDuration / (float)calibrationDuration;
						// Strength is the weaker of event volume and value variety: 300 events
						// with 70 distinct values give min(0.5, 1.0) = 0.5.
						final float strength = Math.min( eventCount / 600f, distinctValues / 70f );
                        // View changes are posted to the UI thread using final copies of progress
                        // and strength taken under the lock.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator animator = ObjectAnimator.ofInt(calibrationProgress, "progress", ((int)(progress * 100)));
                                animator.setDuration( 200 );
                                animator.setInterpolator( new DecelerateInterpolator() );
                                animator.start();

                                // The label is capped at 100 while the animator receives the
                                // uncapped value.
                                progressPercent.setText(Math.min( 100, (int)(progress * 100 ) ) + "%");

								//START->red->yellow->green
								int red = Math.max( 0, Math.min( 255, strength < .5 ? 255 : (int)(255 - ( strength - .5f ) * 2 * 255 ) ) );
								// Red holds 255 up to strength 0.5 then falls; green rises to 255
								// by 0.5. Example: strength 0.75 gives red 127 and green 255,
								// while 0.25 gives red 255 and green 127.
								int green = Math.max( 0, Math.min( 255, strength > .5 ? 255: (int)(strength * 2 * 255) ) );
								// Tints only the progressshape layer of the bar's LayerDrawable,
								// which is cast to a ClipDrawable.
								ClipDrawable layerDrawable = (ClipDrawable)((LayerDrawable)calibrationProgress.getProgressDrawable()).findDrawableByLayerId( R.id.progressshape);
								layerDrawable.setColorFilter( Color.rgb(red, green, 0), PorterDuff.Mode.SRC_IN );
                            }
                        });
						
                        // pressedDuration grows only on move and up events, so the end is seen on
                        // the first tick after one of those pushes it past 6000 ms.
                        if ( pressedDuration > calibrationDuration ) {
                            touchTimer.cancel();
							calibrationDone = true;
                            // Its animation listener later calls processResults.
                            startCalculatingAnimation();
                        }
                      }
                    }
                };

                // Ticks at once and then every 100 ms until cancelled.
                touchTimer.schedule(touchTimerTask, 0, 100);

			} break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
            {
				ArtRageUtil.logWarning("--------------");
                // touchTimer is null after a reset until the next down creates one.
                if ( touchTimer != null ) {
                    touchTimer.cancel();
                }
				// Adds the slice since the last down or move: a move at 1000 ms followed by up at
				// 1040 ms adds 40.
				pressedDuration += (int)( new Date().getTime() - touchStartTime );
			} break;

			case MotionEvent.ACTION_MOVE: {
                // Until a mode is chosen all three readings are sampled so they can be compared;
                // afterwards only the chosen list grows.
                if ( inputMode < 0 ) {
                    addPressureSample( event.getPressure() );
                    addSizeSample( event.getSize() );
                    addToolMajorSample( event.getToolMajor() );
                }
                else {
                    switch ( inputMode ) {
                        case 0: {
                            addPressureSample( event.getPressure() );
                            break;
                        }
                        case 1: {
                            addSizeSample( event.getSize() );
                            break;
                        }
                        case 2: {
                            addToolMajorSample( event.getToolMajor() );
                            break;
                        }
                    }
                }

				// Time between successive moves counts as pressed time, and the slice restarts
				// here.
				pressedDuration += (int)( new Date().getTime() - touchStartTime );
				touchStartTime = new Date().getTime();

				eventCount++;

                // Draws straight into the bitmap shown by the canvas view.
                Canvas canvas = new Canvas( canvasBitmap );
                // Skips drawing while lastX or lastY still holds the -1000 sentinel.
                if ( lastX > -100 && lastY > -100 ) {
					// 0.5 remains only while no mode is chosen, and then the mode -1 branch sets
					// the fixed grey width anyway.
					float value = .5f;

					strokePath = new Path();
					strokePath.moveTo( lastX, lastY );
					// The control point equals the start, so the segment is a straight line from
					// the last point to this one.
					strokePath.quadTo (lastX, lastY, event.getX(), event.getY());

                    if ( inputMode < 0 ) {
                        int pressureCount = countDistinctValues(pressureSamples);
                        int  sizeCount = countDistinctValues(sizeSamples);
                        int toolMajCount = countDistinctValues(toolMajorSamples);

                        int max = Math.max(pressureCount, Math.max(sizeCount, toolMajCount));
                        // A mode is picked after 20 moves once some reading has more than 3
                        // distinct values, and only if one count is strictly greater than both
                        // others; ties leave -1 and the check repeats on the next move. Example:
                        // pressure 12, size 4, tool major 4 picks pressure.
                        if ( eventCount >= 20 && max > 3 ) {
                            if (pressureCount > sizeCount && pressureCount > toolMajCount ) {
                                inputMode = 0;
                                // Black strokes show the user that a reading has been chosen.
                                strokePaint.setColor(Color.BLACK);
                                ArtRageUtil.logWarning("USE PRESSURE");
                            } else if (sizeCount > pressureCount && sizeCount > toolMajCount) {
                                inputMode = 1;
                                strokePaint.setColor(Color.BLACK);
                                ArtRageUtil.logWarning("USE SIZE");
                            } else if (toolMajCount > pressureCount && toolMajCount > sizeCount) {
                                inputMode = 2;
                                strokePaint.setColor(Color.BLACK);
                                ArtRageUtil.logWarning("USE TOOL MAJOR");
                            }
                        }
                    }


					switch ( inputMode ) {
                        case -1: {
                            strokePaint.setColor( Color.LTGRAY );
                            strokePaint.setStrokeWidth( minStrokeWidth );
                            break;
                        }
						case 0: {
                            // Normalises the reading between the low and high averages of its
                            // sorted samples: with low 0.2 and high 0.8, a pressure of 0.5 gives
                            // (0.5 - 0.2) / 0.6 = 0.5.
                            value = ( event.getPressure() - lowAverage(pressureSamples) ) / ( highAverage(pressureSamples) - lowAverage(pressureSamples) );
							break;
						}
						case 1: {
                            value = ( event.getSize() - lowAverage(sizeSamples) ) / ( highAverage(sizeSamples) - lowAverage(sizeSamples) );
							
							break;
						}
						case 2: {
                            value = ( event.getToolMajor() - lowAverage(toolMajorSamples) ) / ( highAverage(toolMajorSamples) - lowAverage(toolMajorSamples) );
							break;
						}
					}

					// Example: value 0.5 with maxStrokeWidth 35 at display scale 1 gives 17.5
					// pixels.
					float calculatedStrokeWidth = value * maxStrokeWidth;

                    // The width follows the reading only after more than 20 moves with a mode set;
                    // otherwise the previous width is kept.
                    if ( eventCount > 20 && inputMode != -1 ) {
                        strokePaint.setStrokeWidth(calculatedStrokeWidth);
                    }
					canvas.drawPath( strokePath, strokePaint );
				}
                // This point becomes the start of the next segment.
                lastX = event.getX();
                lastY = event.getY();
                ((ImageView)v).setImageBitmap( canvasBitmap );
			} break;
		
		
		}

		
		return true;
		
	}
	
	
	/**
	 * Called from the timer thread once enough time is pressed; posts to the UI thread to stop the
	 * touch timer and show the calculating indicator with its animation.
	 */
	private void startCalculatingAnimation() {
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				touchTimer.cancel();
				calibrationDone = true;

				Animation calculatingCalibrationAnim = AnimationUtils.loadAnimation( CalibrationActivity.this, R.anim.calculating_calibration_anim );
				calculatingCalibrationAnim.setAnimationListener( calculatingAnimationListener );
				findViewById( R.id.is_calculating ).setVisibility( View.VISIBLE  );
				findViewById( R.id.is_calculating ).startAnimation(calculatingCalibrationAnim);
			}
		});
	}
	
	/**
	 * When the calculating animation ends, a new timer waits one second, hides the indicator and
	 * then evaluates the samples.
	 */
	Animation.AnimationListener calculatingAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
					
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			onCalibrationAnimationEnd();
			Timer timer = new Timer();
			timer.schedule( new TimerTask() {

				@Override
				public void run() {
					//hide the calculating indicator
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							findViewById( R.id.is_calculating ).setVisibility( View.GONE  );
						}
					});

					// processResults runs on that timer's thread and posts its own dialogs to the
					// UI thread.
					processResults();

				}
				
			}, 1000);
		}
	};


	
	
	private void onCalibrationAnimationEnd() {
		
		
	}


	/**
	 * Failure dialog built on the UI thread and not cancelled by touching outside. Try again
	 * resets in place, while Back to settings finishes with RESULT_CANCELED and an intent carrying
	 * REQUEST_CODE 10.
	 */
	private void showDidntWorkDialog() {
		runOnUiThread( new Runnable(){
            @Override
            public void run() {
                final AlertDialog.Builder helpDialog = new AlertDialog.Builder(CalibrationActivity.this);
                helpDialog.setTitle(R.string.preset_not_created);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View messageLayout = inflater.inflate(R.layout.calibration_didnt_work_layout, new LinearLayout(CalibrationActivity.this));
                helpDialog.setView(messageLayout);
                helpDialog.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        resetCalibration();
                    }
                });
                helpDialog.setNegativeButton(R.string.back_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent data = new Intent(CalibrationActivity.this, AboutTouchPressureActivity.class);
                        data.putExtra("REQUEST_CODE", 10);
                        setResult(Activity.RESULT_CANCELED, data);
                        CalibrationActivity.this.finish();
                    }
                });
                final AlertDialog dialog = helpDialog.create();
                // Showing is skipped while the activity is finishing.
                if (!CalibrationActivity.this.isFinishing())
                    dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        // The listener consumes every key, and only Back acts, by finishing the
                        // activity.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            CalibrationActivity.this.finish();
                            setResult(Activity.RESULT_CANCELED);
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
            }
        });
	}


	/**
	 * Returns counters, flags, progress bar, label, canvas, stroke paint, mode and all three
	 * sample lists to their starting state. Synchronized so a timer task or onTouch never sees the
	 * lists half cleared.
	 */
	private synchronized void resetCalibration() {

        touchTimer = null;
        touchTimerTask = null;
        pressedDuration = 0;
		eventCount = 0;
		calibrationDone = false;

        if ( calibrationProgress == null ) {
            calibrationProgress = (SeekBar)findViewById( R.id.touch_calibration_progress );
            calibrationProgress.setEnabled(false);
        }
        // Setting 1 and then 0 guarantees the value changes, so the bar redraws at zero even if it
        // already read 0.
        calibrationProgress.setProgress(1);
        calibrationProgress.setProgress(0);
		if ( progressPercent == null ) {
			progressPercent = (TextView)findViewById( R.id.touch_calibration_progress_percent );
		}
		progressPercent.setText( "0%" );
		if ( findViewById(R.id.callibration_canvas) != null ) {
			// Reuses an existing bitmap; otherwise one is made only if the view already has a
			// size, leaving early calls to the layout poll in onCreate.
			if ( canvasBitmap != null ) {
				canvasBitmap.eraseColor( 0xffffffff );
			} else if ( findViewById(R.id.callibration_canvas).getWidth() > 0 
					&& findViewById(R.id.callibration_canvas).getHeight() > 0 ) {
				canvasBitmap = Bitmap.createBitmap( findViewById(R.id.callibration_canvas).getWidth(),
						findViewById(R.id.callibration_canvas).getHeight(),
						Bitmap.Config.RGB_565 );
				canvasBitmap.eraseColor( 0xffffffff );
			}
			((ImageView)findViewById(R.id.callibration_canvas)).setImageBitmap( canvasBitmap );
		}

        strokePaint.setStrokeWidth( minStrokeWidth );
        strokePaint.setColor( Color.LTGRAY );

        inputMode = -1;
		pressureSamples.clear();
		sizeSamples.clear();
		toolMajorSamples.clear();

		findViewById( R.id.is_calculating ).setVisibility( View.GONE  );
		findViewById( R.id.tycho ).setVisibility( View.GONE  );
	}

	
	/**
	 * Inserts before the first larger value, which keeps the list ascending and places equal
	 * values after existing ones; each call scans linearly.
	 */
	private void addPressureSample( float newSample ) {
		for ( int i = 0; i < pressureSamples.size(); i++ ) {
			if ( newSample < pressureSamples.get(i) ) {
				pressureSamples.add(i, newSample);
				return;
			}
		}
		pressureSamples.add(newSample);
	}
	/**
	 * Same ordered insertion as addPressureSample, for size readings.
	 */
	private void addSizeSample( float newSample ) {
		for ( int i = 0; i < sizeSamples.size(); i++ ) {
			if ( newSample < sizeSamples.get(i) ) {
				sizeSamples.add(i, newSample);
				return;
			}
		}
		sizeSamples.add(newSample);
	}
	
	/**
	 * Same ordered insertion as addPressureSample, for tool-major readings.
	 */
	private void addToolMajorSample( float newSample ) {
		for ( int i = 0; i < toolMajorSamples.size(); i++ ) {
			if ( newSample < toolMajorSamples.get(i) ) {
				toolMajorSamples.add(i, newSample);
				return;
			}
		}
		toolMajorSamples.add(newSample);
	}
	
	/**
	 * Picks the sample list of the current mode and fails with the dialog when the mode is unset
	 * or the list has too few distinct values. Otherwise it turns the low and high averages into
	 * an offset and amplitude for the save dialog.
	 */
	private void processResults() {
		final int distinctVals;
		switch ( inputMode ) {
			case 0: {
				distinctVals = countDistinctValues(pressureSamples);
				logDistinctValues( pressureSamples );
				break;
			}
			case 1: {
				distinctVals = countDistinctValues(sizeSamples);
				logDistinctValues( sizeSamples );
				break;
			}
			case 2: {
				distinctVals = countDistinctValues(toolMajorSamples);
				logDistinctValues( toolMajorSamples );
				break;
			}
			default: {
				distinctVals = 0;
				break;
			}
		}
		ArtRageUtil.logWarning( "Max Values: " + distinctVals );
		ArtRageUtil.logWarning( "count: " + eventCount );
		
		// Example: 16 distinct values fail and 17 pass.
		if ( distinctVals <= sampleThreshold || inputMode < 0 || inputMode > 2 ) {
			showDidntWorkDialog();
			return;
		}
		
		
		// These defaults never reach the save dialog, since an invalid mode returns above.
		float lowValue = 0, highValue = 1;
		switch ( inputMode ) {
			case 0: {
				lowValue = lowAverage(pressureSamples);
				highValue = highAverage(pressureSamples);
				break;
			}
			case 1: {
				lowValue = lowAverage(sizeSamples);
				highValue = highAverage(sizeSamples);
				break;
			}
			case 2: {
				lowValue = lowAverage(toolMajorSamples);
				highValue = highAverage(toolMajorSamples);
				break;
			}
		}

		ArtRageUtil.logWarning( "light: " + lowValue );
		ArtRageUtil.logWarning( "heavy: " + highValue );

		if ( touchTimer != null ) {
			touchTimer.cancel();
		}

		final float lightVal = lowValue;
		final float heavyVal = highValue;
		// Fewer than 80 distinct values still allow saving, but the save dialog shows its warning
		// text.
		final boolean amountOfValues = distinctVals < 80;

		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Offset is the light value and amplitude the span: light 0.1 and heavy 0.7 give
				// offset 0.1 and amplitude 0.6. The name field starts empty.
				showSaveDialog( lightVal, (heavyVal-lightVal), amountOfValues, "" );
			}
		});
	}


    /**
     * Asks for a name. OK saves at once, or for a stored name asks whether to rename or overwrite;
     * Cancel and Back finish with RESULT_CANCELED. Edits that leave the trimmed name empty disable
     * OK, and Enter in the field clicks it.
     */
    private void showSaveDialog( final float offset, final float amplitude, final boolean showWarning, String customName ) {
        if ( touchTimer != null ) {
            touchTimer.cancel();
        }
        ArtRageUtil.logWarning( "---saveValues---" );

        AlertDialog.Builder saveDialog = new AlertDialog.Builder( CalibrationActivity.this  );
        saveDialog.setTitle( R.string.save_calibration );

		LinearLayout mainLayout = (LinearLayout)LayoutInflater.from(CalibrationActivity.this).inflate(
				R.layout.save_calibration_layout, new LinearLayout(CalibrationActivity.this), false
		);

		if ( showWarning ) {
			mainLayout.findViewById(R.id.save_calibration_warning).setVisibility(View.VISIBLE);
		}
		final EditText nameEdit = (EditText)mainLayout.findViewById(R.id.save_calibration_edit_text);
		if ( customName.compareToIgnoreCase("") != 0 ) {
			nameEdit.setText( customName );
		}
		// Places the cursor after any prefilled name.
		nameEdit.setSelection(nameEdit.getText().length());

		saveDialog.setView( mainLayout );
        saveDialog.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {

                final String name = nameEdit.getText().toString();
                // Names compare ignoring case, so a differently cased stored name still asks to
                // rename or overwrite.
                if ( calibrationNameExists(name) ) {
                    ArtRageUtil.logWarning("exists");
					
					AlertDialog.Builder duplicateDialogBuilder = new AlertDialog.Builder( CalibrationActivity.this );
					duplicateDialogBuilder.setTitle( R.string.rename_painting );
					duplicateDialogBuilder.setMessage( R.string.duplicate_item_message );
					duplicateDialogBuilder.setPositiveButton( R.string.rename, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reopens the save dialog with the typed name filled in for editing.
							showSaveDialog( offset, amplitude, showWarning, name );
						}
					});
					duplicateDialogBuilder.setNegativeButton( R.string.overwrite, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// saveCalibration finds the existing slot for this name and writes
							// over it.
							saveCalibration( offset, amplitude, name );
						}
					});
					
					AlertDialog duplicateDialog = duplicateDialogBuilder.create();
					duplicateDialog.setCanceledOnTouchOutside(true);
					if (!CalibrationActivity.this.isFinishing())
						duplicateDialog.show();
					
                } else {
                    saveCalibration( offset, amplitude, name );
                }
            }
        });
        saveDialog.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                setResult( Activity.RESULT_CANCELED );
                finish();
            }
        });

        final AlertDialog dialog = saveDialog.create();
        if ( !isFinishing() ) {
            dialog.show();
        }
        dialog.setCanceledOnTouchOutside( false );
        dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event ) {
                // Back finishes like Cancel; other keys fall through to the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    setResult( Activity.RESULT_CANCELED );
                    finish();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        nameEdit.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Enter submits only with a non-blank name, hiding the soft keyboard before
                // clicking OK.
                if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) &&
                        ( keyCode == KeyEvent.KEYCODE_ENTER ) &&
                        nameEdit.getText().toString().trim().length() > 0 ) {

                    InputMethodManager in = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
        nameEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start,
									   int before, int count ) {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start,
                                           int count, int after ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {
                String actualString = nameEdit.getText().toString();
                actualString = actualString.trim(); // Remove spaces, etc
                // getButton returns null while the dialog has not been shown, hence the check.
                if ( dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null ) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                            actualString.length() > 0 );
                }
            }
        });

    }
	
	/**
	 * A name that already exists reuses its slot index. A new name takes slot
	 * NUMBER_SAVED_CALIBRATIONS.
	 */
	private void saveCalibration( float offset, float amplitude, String title )  {

		// Example: with 3 saved slots a new name goes to slot 3 and the count becomes 4, while
		// overwriting slot 1 keeps the count at 3.
		int number;
        if ( calibrationNameExists( title ) ) {
            number = indexOfCalibrationName( title );
        } else {
            // The slots 0 .. NUMBER_SAVED_CALIBRATIONS-1 are taken, so the count is the next slot.
            number = ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
        }
        if ( number != -1 ) {
			SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
			
			String name;
			// An empty title is stored as the calibration string resource.
			if ( title.compareTo("") == 0 ) {
				name = getResources().getString(R.string.calibration);
			} else {
				name = title;
			}
			// The save time is also stored as SELECTED_CALIBRATION, which identifies this slot as
			// the chosen one.
			long time = (new Date()).getTime();
			
			editor.putString( "SAVED_CALIBRATION_TITLE_" + number, name );
			editor.putFloat( "SAVED_CALIBRATION_OFFSET_" + number, offset );
			editor.putFloat( "SAVED_CALIBRATION_AMPLITUDE_" + number, amplitude );
			editor.putLong( "SAVED_CALIBRATION_TIME_" + number,  time);
			
			// Overwriting a slot below the count keeps the slots after it.
			editor.putInt( "NUMBER_SAVED_CALIBRATIONS", Math.max( number + 1, ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0) ) );
			editor.putLong( "SELECTED_CALIBRATION", time );
	
			// The active calibration keys are written as well, and commit writes synchronously
			// before the activity finishes with RESULT_OK.
			editor.putBoolean( "TOUCH_CALIBRATION_DONE", true );
			editor.putFloat( "TOUCH_CALIBRATION_OFFSET", offset );
			editor.putFloat( "TOUCH_CALIBRATION_AMPLITUDE", amplitude );
			editor.putInt( "TOUCH_CALIBRATION_TYPE", inputMode );
			

			editor.commit();

			setResult(Activity.RESULT_OK);
			finish();
        } else {
        	ArtRageUtil.logWarning("SAVING CALIBRATION DIDNT WORK. number == -1");
        }
	}


    /**
     * Scans the titles of slots below NUMBER_SAVED_CALIBRATIONS, ignoring case.
     */
    private boolean calibrationNameExists( String name ) {
        int count = ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
        for ( int i=0; i<count; i++ ) {
            String otherName = ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_" + i, "");
            if ( otherName.compareToIgnoreCase( name ) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as calibrationNameExists, but returns the first matching slot or -1.
     */
    private int indexOfCalibrationName( String name ) {
        int count = ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
        for ( int i=0; i<count; i++ ) {
			String otherName = ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_" + i, "");
            if ( otherName.compareToIgnoreCase( name ) == 0) {
               return i;
            }
        }
        return -1;
    }
	
	/**
	 * Builds a list of unseen values using contains, which compares with Float.equals, so only
	 * exactly equal readings merge. Called on every move before a mode is chosen and on every
	 * timer tick.
	 */
	private int countDistinctValues( ArrayList<Float> values ) {
		ArrayList<Float> distinctValues = new ArrayList<Float>();
		for ( int i = 0; i < values.size(); i++ ) {
			if ( !distinctValues.contains( values.get(i) ) ) {
				distinctValues.add( values.get(i) );
			}
		}
		
		return distinctValues.size();
	}
	
	/**
	 * Logs each distinct value once, in the list's ascending order.
	 */
	private void logDistinctValues( ArrayList<Float> values ) {
		ArrayList<Float> distinctValues = new ArrayList<Float>();
		for ( int i = 0; i < values.size(); i++ ) {
			if ( !distinctValues.contains( values.get(i) ) ) {
				distinctValues.add( values.get(i) );
				ArtRageUtil.logVerbose( "" + values.get(i) );
			}
		}
	}
	

	/**
	 * Reads the smallest samples of the sorted list. Above 100 samples it averages indices 4 to 8,
	 * skipping the lowest four; with 16 to 100 it averages the lowest three; with 15 or fewer it
	 * returns 0.
	 */
	private float lowAverage( List<Float> values ) {
		
		if ( values.size() > 100 ) {
			return ( values.get( 4 )
					+ values.get( 5 )
					+ values.get( 6 )
					+ values.get( 7 )
					+ values.get( 8 ) ) / 5f;
		} else if ( values.size() > 15 ) {
			return ( values.get( 0 )
					+ values.get( 1 )
					+ values.get( 2 ) ) / 3f;
		} else {
			return 0;
		}
	}
	
	/**
	 * Mirrors lowAverage at the top: above 100 samples it averages size-7 to size-3, so 120
	 * samples use indices 113 to 117, skipping the top two. With 16 to 100 it averages the top
	 * three, otherwise it returns 1.
	 */
	private float highAverage( List<Float> values ) {

		if ( values.size() > 100 ) {
			return ( values.get( values.size()-3 )
					+ values.get( values.size()-4 )
					+ values.get( values.size()-5 )
					+ values.get( values.size()-6 )
					+ values.get( values.size()-7 ) ) / 5f;
		} else if ( values.size() > 15 ) {

			return ( values.get( values.size() - 1 )
					+ values.get( values.size() - 2 )
					+ values.get( values.size() - 3 ) ) / 3f;
		} else {
			return 1;
		}
	}

    /**
     * The action bar's up arrow behaves like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles clicks passed in by view; only the info button does anything, opening the about
     * screen.
     */
    public void onClick( View view ) {
        int id = view.getId();
        if ( id == R.id.calibration_info_button ) {
            openAbout();
        }
    }
}
