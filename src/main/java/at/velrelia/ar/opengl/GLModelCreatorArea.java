package at.velrelia.ar.opengl;

import at.velrelia.ar.impl.ARGeoPoint;

import java.util.ArrayList;

/**
 * Class to create vertices for areas. Collect all single geopoints and combines them in an array.
 * 
 * 
 */
public final class GLModelCreatorArea {

    /**
     * Creates model for areas.
     * 
     * @param geoPoints
     *            the geopoints defining the area.
     * @return array with flattened points.
     */
    public static float[] createModel(final ArrayList<ARGeoPoint> geoPoints)  {
        // Three floats per point, in list order. An empty list gives an empty array.
        float[] model = new float[geoPoints.size() * 3];
    
        int index = 0;
        for (ARGeoPoint geoPoint : geoPoints) {
            double[] UTMcoords = geoPoint.getUTMCoords();
    
            // GL x = UTM[0], GL y = UTM[2], GL z = -UTM[1]
            model[index++] = (float) UTMcoords[0];
            model[index++] = (float) UTMcoords[2];
            // Negated so the second UTM coordinate grows along GL's -z, the direction the
            // renderer's camera looks.
            model[index++] = (float) UTMcoords[1] * (-1f);
        }
        
        return model;
    }

}
