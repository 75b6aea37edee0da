// Stand-in for the AMap search SDK's DriveRouteResult (never produced here).
package com.amap.api.services.route;

public class DriveRouteResult {
}
