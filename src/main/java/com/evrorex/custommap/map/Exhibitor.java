package com.evrorex.custommap.map;

import android.graphics.Path;
import android.graphics.PointF;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;

import java.util.ArrayList;

/**
 * One booth of the floor plan, made from a story of the exhibitor feed. The booth outline comes in
 * raw plan units; the points and path are in map pixels (raw units divided by the exhibition scale),
 * while left/top/right/bottom stay in raw units.
 */
public class Exhibitor {

	/** Start size of the booth text; CustomMapView shrinks it until the text fits and keeps the result here. */
	private static final int DEFAULT_TEXT_SIZE = 50;

	private final int index;
	private final FeedStoryModel story;
	private final Modules module;
	private final String booth;
	private final String company;
	private final int boothType;
	private final boolean featured;
	private boolean bookmarked;
	private boolean visited;
	private boolean selected;
	private int calculatedTextSize = DEFAULT_TEXT_SIZE;

	private final ArrayList<PointF> points = new ArrayList<PointF>();
	private final Path path = new Path();
	private float left;
	private float top;
	private float right;
	private float bottom;

	/**
	 * @param rawPoints the outline in raw plan units, at least three corners for a drawable booth
	 * @param scale     raw units per map pixel
	 */
	public Exhibitor(int index, FeedStoryModel story, Modules module, String booth, String company, int boothType, boolean featured,
			ArrayList<PointF> rawPoints, float scale) {
		this.index = index;
		this.story = story;
		this.module = module;
		this.booth = booth == null ? "" : booth;
		this.company = company == null ? "" : company;
		this.boothType = boothType;
		this.featured = featured;

		float divisor = scale == 0 ? 1 : scale;
		for (int i = 0; i < rawPoints.size(); i++) {
			PointF raw = rawPoints.get(i);
			PointF point = new PointF(raw.x / divisor, raw.y / divisor);
			points.add(point);
			if (i == 0) {
				path.moveTo(point.x, point.y);
				left = right = raw.x;
				top = bottom = raw.y;
			} else {
				path.lineTo(point.x, point.y);
				left = Math.min(left, raw.x);
				right = Math.max(right, raw.x);
				top = Math.min(top, raw.y);
				bottom = Math.max(bottom, raw.y);
			}
		}
		path.close();
	}

	public int getIndex() {
		return index;
	}

	public FeedStoryModel getStory() {
		return story;
	}

	public Modules getModule() {
		return module;
	}

	public String getBooth() {
		return booth;
	}

	public String getCompany() {
		return company;
	}

	/** 1-based index into the exhibition's booth colours. */
	public int getBoothType() {
		return boothType;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getCalculatedTextSize() {
		return calculatedTextSize;
	}

	public void setCalculatedTextSize(int calculatedTextSize) {
		this.calculatedTextSize = calculatedTextSize;
	}

	/** Corners in map pixels. */
	public ArrayList<PointF> getPoints() {
		return points;
	}

	/** Outline in map pixels. */
	public Path getPath() {
		return path;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}
}
