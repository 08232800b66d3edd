/*
 * Divides points of interest into six overlapping angular sectors around the observer, each 120
 * degrees wide and offset by 60, so every point lands in two neighbouring sectors. Each sector
 * sorts its points by distance and cuts them into ring segments of at most six points. The heading
 * picks the active sector, and the stored distance picks the active segment inside it; that
 * segment's points are what filter and getVisiblePois return. Calls must come in the order
 * setObserver, setPois, setHeading, because sector building measures against the observer and most
 * getters read the sector that setHeading chose.
 */
package at.velrelia.ar.filter;

import android.util.Log;

import at.velrelia.ar.ARGeoObject;
import at.velrelia.ar.DistanceComparator;
import at.velrelia.ar.Observer;
import at.velrelia.ar.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RingSegmentFilter4 implements SegmentedPoiFilter {

Observer observer;
double heading;
/**
 * Target distance from the observer that every sector uses to pick its active segment; set by the
 * constructor and by setDistance.
 */
double distance;
private static final String TAG = "RingSegmentFilter";
private List<ARGeoObject> pois;
private List<Sector> sectors;

private static final int SECTOR_COUNT = 6;
private Sector activeSector;
private Sector headingSector;

/**
 * A segment is closed once it holds more than this, so every closed segment carries six points.
 */
private static final int MAX_POIS_PER_SEGMENT = 5;

private RingSegment activeSegment;
private SegmentsChangedListener segmentsChangedListener;
private double spareDistance;
private RingSegment spareSegment;

public RingSegmentFilter4(double initialDistance) {
	this.distance = initialDistance;
}

/**
 * Rebuilds all sectors from scratch and returns them; setPois stores the result.
 */
private List<Sector> buildSectors(List<ARGeoObject> poisOfMarkers) {
	ArrayList<Sector> sectors2 = new ArrayList<RingSegmentFilter4.Sector>();
	// List position k covers (k-1)*60 to (k+1)*60 degrees: -60..60, 0..120, and so on up to
	// 240..360.
	for (int i = -1; i < (SECTOR_COUNT - 1); i++) {
		sectors2.add(new Sector(i * (360 / SECTOR_COUNT), (i + 2)
				* (360 / SECTOR_COUNT)));
	}
	// Sectors span two sector widths, so each poi belongs to two neighbouring sectors
	for (ARGeoObject current : poisOfMarkers) {
		double angle = current.getInclinationToObserver(observer);
		// For an angle between 0 and 360: 100 gives index 1, so the point goes to 0..120 and
		// 60..180; 350 gives index 5 and lands in 240..360 and, by wrap-around, in -60..60.
		int index = (int) (angle * SECTOR_COUNT / 360);

		sectors2.get(index % SECTOR_COUNT).add(current);
		sectors2.get((index + 1) % SECTOR_COUNT).add(current);
	}
	for (Sector s : sectors2) {
		Log.v(TAG,
				"Creating segments for :" + s.minAngle + " / " + s.maxAngle);
		s.buildSegments();


	}
	for (Sector s : sectors2) {
		Log.i(TAG, "Segments per sector: " + s.segments.size());

	}
	return sectors2;
}
    /**
     * Same construction as buildSectors, but it reads the list already held in pois and stores the
     * result in sectors directly.
     */
    private void updateSectors() {
       
        List<ARGeoObject> poisOfMarkers = pois;
        ArrayList<Sector> sectors2=  new ArrayList<RingSegmentFilter4.Sector>();
        for (int i = -1; i < (SECTOR_COUNT - 1); i++) {
            sectors2.add(new Sector(i * (360 / SECTOR_COUNT), (i + 2)
                    * (360 / SECTOR_COUNT)));
        }
        for (ARGeoObject current : poisOfMarkers) {
            double angle = current.getInclinationToObserver(observer);
            int index = (int) (angle * SECTOR_COUNT / 360);

            sectors2.get(index % SECTOR_COUNT).add(current);
            sectors2.get((index + 1) % SECTOR_COUNT).add(current);
        }
        for (Sector s : sectors2) {
            Log.v(TAG,
                    "Creating segments for :" + s.minAngle + " / " + s.maxAngle);
            s.buildSegments();

          
        }
        for (Sector s : sectors2) {
            Log.i(TAG, "Segments per sector: " + s.segments.size());
           
        }
        sectors = sectors2;

    }
private Sector getCenterSector() {
	// Shift by half a sector so the heading lies near the middle of the chosen sector
	int index = (int) ((heading + (360 / (SECTOR_COUNT * 2)))
	 * SECTOR_COUNT / 360);
	// Heading 100 gives 130 * 6 / 360 = 2, the 60..180 sector; heading 350 gives 6, which wraps to
	// 0, the -60..60 sector.
	return sectors.get(index % SECTOR_COUNT);
}

private Sector getNextSector() {
	// No half-sector shift here: heading 100 gives index 1 and returns position 2 (60..180), while
	// heading 50 gives index 0 and returns position 1 (0..120).
	int index = (int) (heading * SECTOR_COUNT / 360);
	return sectors.get((index + 1) % SECTOR_COUNT);
}

@Override
public void clear() {
}

@Override
public List<ARGeoObject> filter(List<ARGeoObject> allPois) {
	// The argument is ignored; the result comes from the segment chosen through setHeading and
	// setDistance.
	return activeSegment != null ? activeSegment.pois : new ArrayList<ARGeoObject> ();

}

@Override
public int getActiveSegment() {
	return getCenterSector().segments.indexOf(getCenterSector().getActiveSegment());
}

@Override
public float getDistance() {
	return (float) (activeSegment.max + activeSegment.min) / 2;
}

@Override
public double[] getDistances() {

	// Zero followed by the max of each segment in the active sector; activeSector is only set once
	// setHeading has run.
	double[] result = new double[activeSector.segments.size()+1];
	result[0]=0;
	for (int i=1;i<result.length;i++) {
		result[i]=activeSector.segments.get(i-1).max;
	}
	return result;

}

@Override
public double getHeading() {
	return heading;
}

@Override
public double getMaxAlpha() {
	return getCenterSector().maxAngle;
}

@Override
public double getMaxDistance() {
	return activeSegment.max;
}

@Override
public double getMaxDistance(int i) {
	return activeSector.getSegments().get(i).max;
}

@Override
public double getMinAlpha() {
	return getCenterSector().minAngle;
}

@Override
public double getMinDistance() {

	return activeSegment.min;
}

@Override
public double getMinDistance(int i) {

	return activeSector.getSegments().get(i).min;
}

@Override
public double getNearestPoiDistance() {
	return 0.0;
}

@Override
public int getNumSegments() {

	return getCenterSector().segments.size();

}

@Override
public List<ARGeoObject> getVisiblePois() {

	return activeSegment.pois;

}

@Override
public boolean isFocused(ARGeoObject go) {
	return false;
}

@Override
public boolean isVisible(ARGeoObject go) {
	return activeSegment != null ? activeSegment.isInRing(go): false;

}

@Override
public void setActiveSegment(int i) {
	// Clamps indexes past the end to the last segment, then selects by distance. The stored
	// midpoint leads getActiveSegment back to that segment whenever its max exceeds its min.
	RingSegment ring = getCenterSector().segments.get(i >= getCenterSector().segments.size() ? getCenterSector().segments.size() - 1 : i);
	setDistance((ring.min + ring.max)/2);

}

@Override
public void setDistance(double distance) {
	this.distance = distance;
	// Before the first setHeading there is no active sector, so only the distance is stored.
	if (activeSector != null) {
		activeSegment = activeSector.getActiveSegment();
	}
	if (headingSector != null) {
		headingSector.getActiveSegment();
	}

}

@Override
public void setHeading(double heading) {
	this.heading = MathUtils.clampAngle(heading);
	Sector current = getCenterSector();
	// The listener fires only when the heading moves into a different center sector; it receives
	// that sector's segment count and the new active index.
	if (current != activeSector) {

		activeSector = current;
		activeSegment = activeSector.getActiveSegment();
		if (segmentsChangedListener != null) {
			segmentsChangedListener.segmentsChanged(activeSector.segments.size(), getActiveSegment(), true);
		}
	}
	Sector currentHeading = getNextSector();
	if (currentHeading != headingSector) {
		headingSector = currentHeading;
		headingSector.getActiveSegment();

	}
}

@Override
public void setObserver(Observer observer) {
	this.observer = observer;
}


@Override
public void setPois(List<ARGeoObject> arlist) {
	this.pois = arlist;
	if (arlist!=null) {
		// The list is stored as given; each sector collects its own references and sorts them
		// separately.
		sectors = buildSectors(pois);
	}
}

@Override
public void setSegmentsChangedListener(
		SegmentsChangedListener segmentsChangedListener) {
	this.segmentsChangedListener =segmentsChangedListener;

}

public class Sector {
    /**
     * Alias for the enclosing filter. Sectors read its observer, distance and heading as they are
     * at call time, so a later setDistance changes which segment getActiveSegment returns without
     * any rebuild.
     */
    private RingSegmentFilter4 owner = RingSegmentFilter4.this;

    ArrayList<RingSegment> segments = new ArrayList<RingSegment>();
    private ArrayList<ARGeoObject> pois = new ArrayList<ARGeoObject>();
    double minAngle;
    double maxAngle;
    Sector(double minAngle, double maxAngle) {
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

	/**
	 * With 14 sorted points, the segments hold points 0-5, 6-11 and 12-13, spanning 0 to d5, d5 to
	 * d11 and d11 to d13. A sector with no points still yields one empty segment with both bounds
	 * at 0, so segments is never empty after building.
	 */
	final void buildSegments() {
		Collections.sort(pois, new DistanceComparator(owner.observer));
		RingSegment current = new RingSegment(minAngle,maxAngle); 
        float lastDistance =0;
		for (int j = 0; j < pois.size(); j++) {
			ARGeoObject entryJ = pois.get(j);
			float distanceJ = entryJ.getDistanceToObserver(owner.observer.positionInVector());
            // Checked before adding, so a segment is closed only when another point follows; the
            // last segment holds between one and six points.
            if (current.pois.size() > MAX_POIS_PER_SEGMENT) {
                segments.add(current);
                Log.v(TAG, "Finalizing sector " + current.min + " / " + current.max+". "+minAngle+ " / " + maxAngle + " : "+pois.size());
                current = new RingSegment(minAngle,maxAngle);
                // The new segment starts at the previous point's distance, so consecutive bands
                // join without gaps.
                current.setMin(lastDistance);

            }
			current.pois.add(entryJ);
			current.setMax(distanceJ);
            
			lastDistance =distanceJ ;
		}
        Log.v(TAG, "Finalizing sector " + current.min + " / " + current.max+". "+minAngle+ " / " + maxAngle+ " : "+pois.size());
        segments.add(current);
       

	}

    public void add(ARGeoObject current) {
        pois.add(current);

    }

    /**
     * Scans segments in distance order. A sector's farthest point sits exactly at the last max, so
     * its distance matches no half-open band and reaches the fallback.
     */
    public RingSegment getActiveSegment() {

        RingSegment segment=null;
          for (int i =0;i<segments.size();i++) {
              segment = segments.get(i);
              if (segment.within(owner.distance)) {
                  Log.d(TAG, "Current segment: " + minAngle + " / " + maxAngle+ " /" +segment.min+" / " +segment.max+ " - " + owner.heading + " / "+owner.distance);
                  return segment;
              }
          }
          // No match: fall back to the outermost segment
          Log.d(TAG, "Current segment: " + minAngle + " / " + maxAngle+ " /" +segment.min+" / " +segment.max+ " - " + owner.heading + " / "+owner.distance);

          return segment;

    }

    public ArrayList<RingSegment> getSegments() {
        return segments;
    }


}
public static class RingSegment {
    float min;
    float max;
    /**
     * The angle arguments are not stored; min and max start at 0 and are set through setMin and
     * setMax during building.
     */
    public RingSegment(double minAngle, double maxAngle) {
    }

    ArrayList<ARGeoObject> pois = new ArrayList<ARGeoObject>();
    

    final boolean within(double distance) {
        return distance >= min && distance < max;
    }

    public boolean isInRing(ARGeoObject go) {
        return pois.contains(go);
    }

    public void setMax(float distanceJ) {
        this.max = distanceJ;
    }

    public void setMin(float lastDistance) {
        this.min =lastDistance;
    }

  

}


}
