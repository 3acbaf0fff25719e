/*
 * Holds a map's exhibitors with its scale, offset and colours, and finds the exhibitor whose
 * outline contains a point.
 */
package com.evrorex.custommap.map;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Region;

import java.util.Iterator;
import java.util.List;

public class ExhibitionConfig {

  private float               scale             = 1;
  private Point               offset            = new Point(0,0);
  /**
   * One colour per booth type, at index type minus one; CustomMapView uses the last three slots
   * for featured, bookmarked and visited booths and needs at least one entry.
   */
  private int[]               normalColor1      = new int[0];
  private int[]               normalColor2      = new int[0];
  private int                 textColor         = Color.WHITE;
  private int                 boxColor          = Color.GRAY;

  private List<Exhibitor>     exhibitors;

  public ExhibitionConfig(List<Exhibitor> exhibitors, float scale, Point offset) {
    this.exhibitors = exhibitors;
    
    this.scale = scale;
    this.offset = offset;
  }

  public int[] getNormalColor1() {
	return normalColor1;
	}

  public void setNormalColor1(int[] normalColor1) {
	  this.normalColor1 = normalColor1;
	}

  public int[] getNormalColor2() {
	return normalColor2;
	}

  public void setNormalColor2(int[] normalColor2) {
	  this.normalColor2 = normalColor2;
	}

  public List<Exhibitor> getExhibitors() {
    return this.exhibitors;
  }
  
  public float getScale() {
    return this.scale;
  }
  
  public Point getOffset() {
    return this.offset;
  }
  
  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }
  
  public void setBoxColor(int boxColor) {
    this.boxColor = boxColor;
  }
  
  public int getTextColor() {
    return this.textColor;
  }
  
  public int getBoxColor() {
    return this.boxColor;
  }
  
  /**
   * Returns the first exhibitor in list order whose path region contains the point, or null when
   * none does. The paths are the unscaled ones that CustomMapView multiplies by its scale, so x
   * and y are map units.
   */
  public Exhibitor locate(int x, int y) {
    Exhibitor found = null;
    // Region.setPath keeps only the part of the path inside this clip, so booth outlines must lie
    // within ±99999 to be matched.
    Region clip = new Region(-99999, -99999, 99999, 99999);

    Iterator<Exhibitor> iterator = exhibitors.iterator();
    while (iterator.hasNext()) {
      Exhibitor exhibitor = iterator.next();
      
      Region r = new Region();
      r.setPath(exhibitor.getPath(), clip);
      
      if (r.contains(x, y)) {
        found = exhibitor;
        break;
      }
    }
    
    return found;
  }

}
