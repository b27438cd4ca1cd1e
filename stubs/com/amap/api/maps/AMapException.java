// Stand-in for the AMap SDK's exception, which can't be had here: see README.
package com.amap.api.maps;

public class AMapException extends Exception {
}
