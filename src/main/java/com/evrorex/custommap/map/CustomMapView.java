/*
 * Draws the booths of an ExhibitionConfig on a scaling layout, as filled, outlined polygons with a
 * text label inside. onDraw calls drawExhibitors, which turns the view's edges into map units and
 * calls drawExhibitorPoly3 for every exhibitor; drawExhibitorPoly and drawExhibitorPoly2 are other
 * label styles with the same fill logic. The constructor and setConfig build a fill paint and two
 * shades for each colour in the config's normalColor1 array, indexed by booth type minus one.
 * Booth paths are kept in map units and scaled by the shared matrix, and setScale and setConfig
 * only store state and invalidate.
 */
package com.evrorex.custommap.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.qozix.tileview.widgets.ScalingLayout;

import java.util.ArrayList;

@SuppressWarnings({ "deprecation", "unchecked" })
@SuppressLint("ViewConstructor")
public class CustomMapView extends ScalingLayout {

	// Factor from map units to view pixels; booth paths, bounds and containment tests are all
	// multiplied by it.
	private float					scale					= 1;
	private float					mapScale				= 1;
	private ExhibitionConfig		config					= new ExhibitionConfig(new ArrayList<Exhibitor>(), 1, new Point(0, 0));

	private Paint					borderPaint				= new Paint();
	private Paint					selectedPaint			= new Paint();
	private TextPaint				textPaint				= new TextPaint();
	private TextPaint				markPaint				= new TextPaint();

	// One fill paint per colour in the config's normalColor1, at index booth type minus one;
	// lighterColor and darkerColor hold shades at the same indices.
	private ArrayList<Paint>		paints					= new ArrayList<Paint>();

	// Static, so every instance shares one transparent background drawable.
	private static ColorDrawable	backgroundDrawable		= new ColorDrawable(Color.TRANSPARENT);

	boolean							drawing					= false;

	// Scratch objects reused for each booth: boundsF holds the booth box in map units, bounds
	// holds the same box in pixels, path holds the scaled copy of the booth path, and matrix holds
	// the scale that produces it.
	private Rect					bounds					= new Rect();
	private Rect					textBounds				= new Rect();
	private Rect					markBounds				= new Rect();
	private Matrix					matrix					= new Matrix();
	private Path					path					= new Path();
	private RectF					boundsF					= new RectF();

	private int						lighterColor[];
	private int						darkerColor[];

	// Takes the config and scale, then prepares the border, selection, text and mark paints, plus
	// one fill paint and two shades for each booth colour.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomMapView(Context context, ExhibitionConfig config, int scale) {
		super(context);

		this.scale = scale;
		this.config = config;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from Honeycomb on, hence the version check.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		ViewCompat.setBackground(this, backgroundDrawable);
		
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(config.getBoxColor());

		selectedPaint.setStyle(Paint.Style.STROKE);
		// Translucent red outline: alpha 0x78 is 120 of 255.
		selectedPaint.setARGB(0x78, 0xff, 0x00, 0x00);
		selectedPaint.setStrokeWidth(6);
		selectedPaint.setAntiAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

		textPaint.setColor(config.getTextColor());
		textPaint.setAntiAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

		// Translucent black for the bookmark and visited marks.
		markPaint.setColor(0x44000000);
		markPaint.setTextSize(100);

		lighterColor = new int[config.getNormalColor1().length];
		darkerColor = new int[config.getNormalColor1().length];

		mapScale = config.getScale();

		for (int idx = 0; idx < config.getNormalColor1().length; idx++) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			int boothColor1 = config.getNormalColor1()[idx];
			paint.setColor(boothColor1);
			paint.setDither(true);

			paints.add(paint);

			// Doubling and halving give the two gradient ends; see shade for the capping.
			lighterColor[idx] = shade(boothColor1, 2f);
			darkerColor[idx] = shade(boothColor1, .5f);
		}
	}

	@Override
	public float getScale() {
		return scale;
	}

	// Overrides the layout's scale with this view's own field and only invalidates, so the new
	// factor takes effect in the next onDraw.
	@Override
	public void setScale(float scale) {
		this.scale = scale;
		redraw();
	}

	@Override
	@SuppressLint("WrongCall")
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Booths are painted after super.onDraw, over anything it draws.
		drawExhibitors(canvas);
	}

	// Returns 90% of the largest factor by which the measured text can grow and still fit the box,
	// or 0 when the text measures empty; textBounds is overwritten as a side effect. For a 200 by
	// 50 box and text of 100 by 20, the result is min(2, 2.5) times 0.9, which is 1.8. With
	// vertical set, the box's sides are swapped first.
	private float getExpansionRatio(String text, TextPaint textPaint, int left, int top, int right, int bottom, boolean vertical, Rect textBounds) {
		float ratio = 0;

		textPaint.getTextBounds(text, 0, text.length(), textBounds);

		float width1 = right - left;
		float height1 = bottom - top;
		float width2 = textBounds.width();
		float height2 = textBounds.height();

		// vertical text swaps the box sides
		if (vertical) {
			width1 = bottom - top;
			height1 = right - left;
			width2 = textBounds.width();
			height2 = textBounds.height();
		}

		if (width2 > 0 && height2 > 0)
			ratio = Math.min(width1 / width2, height1 / height2) * .9f;

		return ratio;
	}

	private void drawExhibitors(Canvas canvas) {
		if (canvas != null) {

			int scrollOffsetX = 0;
			int scrollOffsetY = 0;

			// With zero offsets the visible area is the view's edges, in its parent's coordinates,
			// divided by scale; a view spanning 0 to 1000 pixels at scale 2 covers map units 0 to
			// 500, which is then compared with the unscaled booth bounds.
			int left = Math.round((getLeft() + scrollOffsetX) / scale);
			int right = Math.round((getRight() + scrollOffsetX) / scale);
			int top = Math.round((getTop() + scrollOffsetY) / scale);
			int bottom = Math.round((getBottom() + scrollOffsetY) / scale);

			RectF outerBounds = new RectF(left, top, right, bottom);

			textPaint.setTypeface(Typeface.DEFAULT);
			markPaint.setTypeface(Typeface.DEFAULT_BOLD);

			// Set once per draw and applied to every booth path by transform.
			matrix.setScale(scale, scale);

			for (Exhibitor exhibitor : config.getExhibitors()) {
				// A throwable from one booth is caught and dropped so the remaining booths are
				// still drawn.
				try {
					drawExhibitorPoly3(canvas, exhibitor, outerBounds);
				} catch (Throwable t) {
					
				}
			}
		}
	}

	/**
	 * True when all four corners of the rectangle lie inside the exhibitor's
	 * polygon.
	 */
	private boolean pathContainsBounds(Exhibitor exhibitor, RectF bounds) {
		// The rectangle is in scaled coordinates, because pathContainsPoint multiplies the polygon
		// corners by scale but not the test point.
		return (pathContainsPoint(exhibitor.getPoints(), new PointF(bounds.left, bounds.top))
				&& pathContainsPoint(exhibitor.getPoints(), new PointF(bounds.left, bounds.bottom))
				&& pathContainsPoint(exhibitor.getPoints(), new PointF(bounds.right, bounds.top)) && pathContainsPoint(exhibitor.getPoints(),
				new PointF(bounds.right, bounds.bottom)));
	}

	/**
	 * Even-odd ray casting test of a point against the polygon, with the
	 * polygon corners scaled by the current scale.
	 */
	public boolean pathContainsPoint(ArrayList<PointF> points, PointF test) {
		boolean result = false;

		// j trails i, so each pass tests the edge from point j to point i, starting with the
		// closing edge from the last point back to the first; an empty list leaves the result
		// false.
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			// An edge counts when it straddles the test y and its crossing x lies right of the
			// test point; horizontal edges never straddle, so their zero denominator is never
			// used. For the square (0,0),(10,0),(10,10),(0,10) at scale 1 and point (5,5), only
			// the right edge counts because 5 < 10, and that single flip gives true.
			if ((points.get(i).y * scale > test.y) != (points.get(j).y * scale > test.y)
					&& (test.x < (points.get(j).x * scale - points.get(i).x * scale) * (test.y - points.get(i).y * scale)
							/ (points.get(j).y * scale - points.get(i).y * scale) + points.get(i).x * scale)) {
				if (result == false)
					result = true;
				else
					result = false;
			}
		}

		return result;
	}

	// Fills the booth with a diagonal gradient and writes the company name word by word. Each
	// line's padded box is moved down until its corners lie inside the polygon, then later words
	// are appended while the widened box stays within the booth's bounds.
	private void drawExhibitorPoly2(Canvas canvas, Exhibitor exhibitor, RectF outerBounds) {
		exhibitor.getPath().computeBounds(boundsF, true);
		if (RectF.intersects(boundsF, outerBounds)) {
			exhibitor.getPath().transform(matrix, path);

			bounds.left = Math.round(boundsF.left * scale);
			bounds.top = Math.round(boundsF.top * scale);
			bounds.right = Math.round(boundsF.right * scale);
			bounds.bottom = Math.round(boundsF.bottom * scale);

			// Visited overrides bookmarked, which overrides featured; drawExhibitorPoly3 explains
			// the slot numbers.
			int boothType = exhibitor.getBoothType();
			if (exhibitor.isFeatured())
				boothType = config.getNormalColor1().length - 2;
			if (exhibitor.isBookmarked())
				boothType = config.getNormalColor1().length - 1;
			if (exhibitor.isVisited())
				boothType = config.getNormalColor1().length;

			if ((boothType < 1) || (boothType > config.getNormalColor1().length))
				boothType = 1;

			Paint paint = paints.get(boothType - 1);
			if (paint != null) {
				int boothColor1 = config.getNormalColor1()[boothType - 1];

				paint.setColor(boothColor1);
				// The gradient runs from the lighter to the darker shade along the booth's pixel
				// diagonal and mirrors beyond it.
				paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, lighterColor[boothType - 1],
						darkerColor[boothType - 1], Shader.TileMode.MIRROR));

				canvas.drawPath(path, paint);
				canvas.drawPath(path, exhibitor.isSelected() ? selectedPaint : borderPaint);
				
				textPaint.setColor(Color.RED);
				textPaint.setTextSize(50);
				
				String contents = exhibitor.getCompany();
				int padding=20;
				int height;
				String[] words = new String[1];
				
				//if the exhibitor has spaces, split it up
				if(contents.contains(" ")){
					words=contents.split(" ");
				}else{
					words[0] = contents;
				}
				
				//line height plus padding
				Paint.FontMetrics fm= textPaint.getFontMetrics();
				// Line height from ascent to descent plus the 20 padding; it also serves as the
				// running offset of the current line below the booth top.
				height=(int) (fm.descent-fm.ascent) + padding;
				
				//the coordinates
				float cornerX=boundsF.left;
				float cornerY=boundsF.top;
				
				float startX;
				float startY;
				
				//lay out the words of the exhibitor's name line by line
				for(int i=0; i!=words.length; i++){
					
					String newName = words[i];

					Rect rect2 = new Rect();
					textPaint.getTextBounds(newName, 0, newName.length(),rect2);

					// Shifting left by padding plus one centres the padded box, which is the text
					// width plus 2 * padding + 2 wide, on the booth's centre.
					startX=(boundsF.width()/2-rect2.width()/2)+cornerX - padding - 1;
					startY=cornerY+height;

					RectF f = new RectF(startX, startY, startX + rect2.width()+2*padding+2, startY + rect2.height());
					
					//make sure the box will fit at this point
					while(!pathContainsBounds(exhibitor, f)){
						
						height +=(int) (fm.descent-fm.ascent);
						f.offset(0, height);
						f = new RectF(f.left, f.top+height, f.right, f.bottom+height);
						
						//stop once the booth height is exceeded
						if(height>=boundsF.height()){
							break;
						}
					}
					
					//append following words while the widened box still fits
					int idx=1;
					while(true){
						// No words left: advance i past the idx - 1 words already joined, and the
						// loop's own increment then moves to the next unused word.
						if(words.length<i+idx+1){
							i+=idx-1;
							break;
						}
						textPaint.getTextBounds(words[i+idx], 0, words[i+idx].length(),rect2);
						f.set(f.left, f.top, f.right + rect2.width()+2*padding, f.bottom);
						f.offset(-(rect2.width()/2-20), 0);
						
						//it doesnt fit, keep the words added so far
						if(!boundsF.contains(f)){
							i+=idx-1;
							break;
						}
						newName +=" "+words[i+idx];
						idx++;
					}
					
					//the height is less than the height of the booth
					if(height<boundsF.height()){
						
						textPaint.getTextBounds(newName, 0, newName.length(),rect2);
						
						startX=boundsF.width()/2-rect2.width()/2+cornerX;
						
						// White fill first, then a black 4-pixel stroke over it, gives outlined
						// text.
						textPaint.setColor(Color.WHITE);
						canvas.drawText(newName, startX, height+cornerY,textPaint);		
						
						textPaint.setColor(Color.BLACK);
						textPaint.setStyle(Paint.Style.STROKE);
						textPaint.setStrokeWidth(4);
						canvas.drawText(newName, startX, height+cornerY,textPaint);
					}else{
						break;
					}
					
					
					// The next line starts one line height lower, this time without the padding.
					height +=(int) (fm.descent-fm.ascent);
					
					
				}
				
				

			}
		}
	}

	
	
	
	// Label style used by drawExhibitors. After culling, filling and outlining, it fits the text
	// "booth - company" into the booth with StaticLayout, wrapping to the booth width and
	// shrinking the size until the wrapped height fits.
	private void drawExhibitorPoly3(Canvas canvas, Exhibitor exhibitor, RectF outerBounds) {
		// boundsF is in map units, as is outerBounds, so booths outside the visible area are
		// skipped before any drawing.
		exhibitor.getPath().computeBounds(boundsF, true);
		if (RectF.intersects(boundsF, outerBounds)) {
			exhibitor.getPath().transform(matrix, path);

			bounds.left = Math.round(boundsF.left * scale);
			bounds.top = Math.round(boundsF.top * scale);
			bounds.right = Math.round(boundsF.right * scale);
			bounds.bottom = Math.round(boundsF.bottom * scale);

			// Visited wins over bookmarked, which wins over featured, and each takes one of the
			// last three colour slots; with 5 colours they give types 3, 4 and 5. Any type outside
			// 1 to the colour count falls back to 1, including a featured type of 0 or less when
			// there are fewer than 3 colours. An empty colour array makes the paint lookup throw,
			// which drawExhibitors catches.
			int boothType = exhibitor.getBoothType();
			if (exhibitor.isFeatured())
				boothType = config.getNormalColor1().length - 2;
			if (exhibitor.isBookmarked())
				boothType = config.getNormalColor1().length - 1;
			if (exhibitor.isVisited())
				boothType = config.getNormalColor1().length;

			if ((boothType < 1) || (boothType > config.getNormalColor1().length))
				boothType = 1;

			Paint paint = paints.get(boothType - 1);
			if (paint != null) {
				int boothColor1 = config.getNormalColor1()[boothType - 1];

				paint.setColor(boothColor1);

				canvas.drawPath(path, paint);
				canvas.drawPath(path, exhibitor.isSelected() ? selectedPaint : borderPaint);
				
				StaticLayout staticLayoutText = null;
				StaticLayout staticLayoutStrokeText = null;
				String text;
				
				boolean finishedComputingFont = false;
				// The size found is stored on the exhibitor, so later draws start from it and
				// normally fit on the first pass.
				int textSize = exhibitor.getCalculatedTextSize();
				
				// shrink the text until it fits the booth height
				while(!finishedComputingFont && textSize > 1) {
					text = exhibitor.getBooth() + " - " + exhibitor.getCompany();
					
					textPaint.setTextSize(textSize);
					textPaint.setColor(Color.WHITE);
					textPaint.setStyle(Paint.Style.FILL);
					textPaint.setAntiAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
					
					TextPaint textPaintStroke = new TextPaint();
					textPaintStroke.setTextSize(textSize);
					textPaintStroke.setColor(Color.BLACK);
					textPaintStroke.setStyle(Paint.Style.STROKE);
					textPaintStroke.setAntiAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
					// Outline width is 2% of the size, for example 1 unit at size 50.
					textPaintStroke.setStrokeWidth(textSize * .02f);
					
					// Both layouts wrap to the booth width in map units, truncated to an integer,
					// and centre each line, so the stroke layout lines up with the fill layout.
					staticLayoutText = new StaticLayout(text, textPaint, (int) boundsF.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
					staticLayoutStrokeText = new StaticLayout(text, textPaintStroke, (int) boundsF.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
					
					float heightToCheck = boundsF.height() - 5;
					if (heightToCheck <= 5)
						heightToCheck = boundsF.height();
					
					if (staticLayoutText.getHeight() < heightToCheck) {
						finishedComputingFont = true;
					}
				
					if (!finishedComputingFont)
						textSize--;
					
					exhibitor.setCalculatedTextSize(textSize);
				}
				
				// now lets draw the text!
				if(staticLayoutText != null && staticLayoutStrokeText != null) {
					Rect lineBounds = new Rect();
					
					staticLayoutText.getLineBounds(0, lineBounds);
					
					float textHeight = lineBounds.height();
					int numberOfTextLines = staticLayoutText.getLineCount();
					
					// Centres the block vertically using the first line's height for every line;
					// three 12-unit lines centred at y = 100 start at y = 82.
					float textYCoordinate = boundsF.centerY() - ( (numberOfTextLines * textHeight) / 2.0f);
					float textXCoordinate = boundsF.left;

					// The text is laid out in unscaled map units like the booth, so it is drawn
					// scaled as the path is. Save and restore keep the scale and translate from
					// carrying over to the next booth.
					canvas.save();
					{
						// Scale comes before translate, so the map-unit offset is multiplied by
						// scale just like the booth path.
						canvas.scale(scale, scale);
						canvas.translate(textXCoordinate, textYCoordinate);
						staticLayoutText.draw(canvas);
						// The stroke layout is drawn last so the black outline sits over the white
						// fill.
						staticLayoutStrokeText.draw(canvas);
					}
					canvas.restore();
				}
			}
		}
	}
	
	
	// Single-line label style. The company name is sized from its fit ratio measured at size 50,
	// and the booth number replaces it when that ratio is under 0.1. A star or check mark is drawn
	// behind the label for bookmarked or visited booths.
	private void drawExhibitorPoly(Canvas canvas, Exhibitor exhibitor, RectF outerBounds) {
		exhibitor.getPath().computeBounds(boundsF, true);
		if (RectF.intersects(boundsF, outerBounds)) {
			exhibitor.getPath().transform(matrix, path);

			bounds.left = Math.round(boundsF.left * scale);
			bounds.top = Math.round(boundsF.top * scale);
			bounds.right = Math.round(boundsF.right * scale);
			bounds.bottom = Math.round(boundsF.bottom * scale);

			int boothType = exhibitor.getBoothType();
			if (exhibitor.isFeatured())
				boothType = config.getNormalColor1().length - 2;
			if (exhibitor.isBookmarked())
				boothType = config.getNormalColor1().length - 1;
			if (exhibitor.isVisited())
				boothType = config.getNormalColor1().length;

			if ((boothType < 1) || (boothType > config.getNormalColor1().length))
				boothType = 1;

			Paint paint = paints.get(boothType - 1);
			if (paint != null) {
				int boothColor1 = config.getNormalColor1()[boothType - 1];

				paint.setColor(boothColor1);
				paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, lighterColor[boothType - 1],
						darkerColor[boothType - 1], Shader.TileMode.MIRROR));

				canvas.drawPath(path, paint);
				canvas.drawPath(path, exhibitor.isSelected() ? selectedPaint : borderPaint);

				boolean vertical = false;
					textPaint.setTextSize(50);

					String text = exhibitor.getCompany();

					float ratio = getExpansionRatio(text, textPaint, bounds.left, bounds.top,
							bounds.right, bounds.bottom, vertical, textBounds);

					// is not even big enough for the title, use the booth
					// number
					// then!
					if (ratio > 0 && (100 * ratio) < 10) {
						text = exhibitor.getBooth();
						textPaint.setTypeface(Typeface.DEFAULT_BOLD);

						float boothRatio = getExpansionRatio(text, textPaint, bounds.left, bounds.top, bounds.right, bounds.bottom, vertical, textBounds);
						if (boothRatio > 0)
							ratio = boothRatio;
					}

					if (ratio > 0) {
						if (exhibitor.getPoints().size() == 0) {
							// Booths without polygon points get 90% of the sizes given to polygon
							// booths; with ratio 0.6 a polygon booth gets text size 60 and mark
							// size 120.
							textPaint.setTextSize(90 * ratio);
							markPaint.setTextSize(180 * ratio);
						} else {
							textPaint.setTextSize(100 * ratio);
							markPaint.setTextSize(200 * ratio);
						}

						// The mark is drawn before the label, so the label paints over it.
						if (exhibitor.isBookmarked()) {
							// star (bookmarked)
							drawMark(canvas, markPaint, bounds, markBounds, "\u2605"); // bookmark
						} else if (exhibitor.isVisited()) {
							// checkmark symbol (visited)
							drawMark(canvas, markPaint, bounds, markBounds, "\u2713"); // visited
						}

						textPaint.getTextBounds(text, 0, text.length(), textBounds);
						int width = textBounds.width();
						int height = textBounds.height();

						int x = bounds.left + ((bounds.right - bounds.left - width) / 2);
						int y = bounds.top + ((bounds.bottom - bounds.top + height) / 2);

						// Text is drawn only when its centred origin is positive and it is more
						// than 9 pixels in either dimension.
						if (x > 0 && y > 0 && (width > 9 || height > 9)) {
							if (vertical) {
								canvas.save();
								canvas.rotate(-90, bounds.left + ((bounds.right - bounds.left) / 2), bounds.top + ((bounds.bottom - bounds.top) / 2));
							}

							canvas.drawText(text, x, y, textPaint);
							// The second pass draws a black 8-pixel outline over the filled text.
							textPaint.setStyle(Paint.Style.STROKE);
							textPaint.setStrokeWidth(8);
							textPaint.setColor(Color.BLACK);
							canvas.drawText(text, x, y, textPaint);
							
							if (vertical) {
								canvas.restore();
							}
						}
					}
			}
		}
	}

	// Centres markText in bounds, measuring it with the markPaint field and drawing it with the
	// paint argument. For bounds 0 to 100 on both axes and a 40 by 30 glyph, x is 30 and the
	// baseline y is 65, half the glyph height below the centre.
	public void drawMark(Canvas canvas, Paint paint, Rect bounds, Rect markBounds, String markText) {
		markPaint.getTextBounds(markText, 0, markText.length(), markBounds);
		int width = markBounds.width();
		int height = markBounds.height();

		int x = bounds.left + ((bounds.right - bounds.left - width) / 2);
		int y = bounds.top + ((bounds.bottom - bounds.top + height) / 2);

		canvas.drawText(markText, x, y, paint);
	}

	public void setConfig(ExhibitionConfig config) {
		this.config = config;

		// Paints and shades follow the new config's colours, as in the constructor.
		borderPaint.setColor(config.getBoxColor());
		textPaint.setColor(config.getTextColor());
		lighterColor = new int[config.getNormalColor1().length];
		darkerColor = new int[config.getNormalColor1().length];
		mapScale = config.getScale();
		// Cleared before refilling so each index still matches the new colour array and the shade
		// arrays.
		paints.clear();
		for (int idx = 0; idx < config.getNormalColor1().length; idx++) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(config.getNormalColor1()[idx]);
			paint.setDither(true);
			paints.add(paint);
			lighterColor[idx] = shade(config.getNormalColor1()[idx], 2f);
			darkerColor[idx] = shade(config.getNormalColor1()[idx], .5f);
		}

		redraw();
	}

	public void redraw() {
		invalidate();
	}

	// Scales each RGB channel by fraction, caps it at 255 and drops the input alpha for full
	// opacity; (100, 150, 200) with 2 gives (200, 255, 255), and with 0.5 gives (50, 75, 100).
	public int shade(int baseColor, float fraction) {
		float r = Color.red(baseColor) / (1.0f * 0xff);
		float g = Color.green(baseColor) / (1.0f * 0xff);
		float b = Color.blue(baseColor) / (1.0f * 0xff);

		r = Math.min(Math.round(r * fraction * 0xff), 0xff);
		g = Math.min(Math.round(g * fraction * 0xff), 0xff);
		b = Math.min(Math.round(b * fraction * 0xff), 0xff);

		return Color.argb(0xff, (int) r, (int) g, (int) b);
	}

}
