/*
 * Draws a pie chart from a float array, giving each value a random colour, and builds a colour
 * legend inside the layout R.id.key of the activity registered through setCallback. onDraw turns
 * values into angles, draws the arcs, keeps each slice as a TaggedValue keyed by its colour's hex
 * string and captures the result as a bitmap. A touch-down reads that bitmap's pixel, matches its
 * colour to a slice, highlights the slice and shows a toast with its value; touch-up clears the
 * highlight. setData and setCallback must both be called before the first draw with data, since
 * onDraw casts the listener to Sorgulama.
 */
package com.lanterex.commerce;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.data.TaggedValue;

import java.util.Random;

public class PieChartView extends View {
  public interface SliceListener  {
	}
	
	public float[] values;
	public TaggedValue[] slices;
	public Bitmap chartBitmap;
	public RectF bounds;
	public Paint paint;
	public SliceListener listener;
	public String[] labels;
	public int[] colors;
	public int selectedIndex = -1;

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * labels must have at least as many entries as values, since onDraw reads labels[i] for each
	 * value.
	 */
	public void setData(float[] values, String[] labels){
		this.values = values;
	    this.labels = labels;
		colors = new int[values.length];
		for(int i=0;i<this.values.length;i++){
			Random rnd = new Random();
			colors[i] = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
		}
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(values != null){

			// The chart is a square based only on the width: a 500-pixel-wide view gives bounds
			// from 50 to 450 on both axes.
			int padding = 50;
			int width = getWidth()- padding;
			float left = padding;
			float top = padding;
			float right = width;
			float bottom = width;
			bounds = new RectF(left,top,right,bottom);

			float[] angles = new float[values.length];
			float total = getTotal();
			for(int i=0; i<values.length; i++) {
				// Each slice's angle is its share of 360 degrees; values {1, 3} give 90 and 270.
				angles[i] = (values[i]/total)*360;
			}

			float startFrom = 0;
			slices = new TaggedValue[values.length];

			left = bounds.left;
			top = bounds.top;
			right = bounds.right;
			bottom = bounds.bottom;
		
			for(int i=0; i<values.length; i++) {
				paint.setColor(colors[i]);
				int alpha = 255;
				if(selectedIndex > -1 && selectedIndex == i){
					alpha = 150;
				}
				paint.setAlpha(alpha);
				canvas.drawArc(bounds, startFrom, angles[i], true, paint);
				startFrom += angles[i];
				// The hex string of a colour from Color.rgb always has 8 digits starting with "ff"
				// for full alpha, e.g. red gives "ffff0000".
				slices[i] = new TaggedValue(Integer.toHexString(colors[i]),values[i],labels[i]);
			};

			this.buildDrawingCache(true);
			// The cached bitmap is what touch handling samples, so slice detection follows what
			// was last drawn.
			chartBitmap = this.getDrawingCache(true);
			Sorgulama activity = ((Sorgulama)listener);
			LinearLayout layout = (LinearLayout)activity.findViewById(R.id.key);
			if(layout.getChildCount() > 0) {
			    layout.removeAllViews();
			}
			
			for(int i=0; i<slices.length; i++){
				TaggedValue value = slices[i];
				LayoutInflater inflater = LayoutInflater.from(activity);
		        LinearLayout item = (LinearLayout)inflater.inflate(R.layout.key_item, null);
		        LinearLayout colorView = (LinearLayout)item.findViewById(R.id.color);
		        // Prefixing "#" to the 8-digit hex gives an ARGB string that Color.parseColor
		        // accepts, so the legend square matches the slice colour.
		        colorView.setBackgroundColor(Color.parseColor("#"+value.label));
		        TextView valueView = (TextView)item.findViewById(R.id.value);
		        valueView.setText(String.format("%15.2f",value.weight)+" - "+value.unit);
		        layout.addView(item, i);
			}
		}
	}

	private float getTotal(){
		float total = 0;
		for(float val : values)
			total+=val;
		return total;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()== MotionEvent.ACTION_DOWN) {
			int x= (int) Math.floor(event.getX());
			int y= (int) Math.floor(event.getY());
			if(chartBitmap != null){
				int px = chartBitmap.getPixel(x, y);
				String color = Integer.toHexString(px);
				setAlphaIndex(color);
			}
			invalidate();
		}
		if(event.getAction()== MotionEvent.ACTION_UP) {
			selectedIndex = -1;
			invalidate();
		}
		return true;
	}

	// Selects the slice whose colour matches the touched pixel and shows its value
	private void setAlphaIndex(String color){
		for(int i=0; i<colors.length; i++){
			// Only an exact ARGB match selects a slice, so blended pixels along slice edges select
			// nothing.
			if(color.equals(Integer.toHexString(colors[i]))){
				selectedIndex = i;
				TaggedValue slice = slices[i];
				Sorgulama activity = (Sorgulama) listener;
				Toast.makeText(activity, slice.weight+" "+slice.unit, Toast.LENGTH_LONG).show();
				return;
			}
		}
	}

	public void setCallback(SliceListener listener) {
		this.listener = listener;
	}
}
