// Stand-in for the AMap SDK's settings, which can't be had here: see README.
package com.amap.api.maps;

public class MapsInitializer {
	/** The folder of the offline map packages. */
	public static String sdcardDir;
}
