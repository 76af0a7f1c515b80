/*
 * Static defaults for latitude, longitude and zoom, and a shared location that starts null.
 */
package veltato.bashgid.core;

import android.location.Location;

public class LocationHolder {
	public static double CONST_UFA_LATITUDE = 54.726274;
	public static double CONST_UFA_LONGITUDE = 55.947622;
	public static int CONST_UFA_ZOOM = 10;
	
	public static Location location = null;	
}
