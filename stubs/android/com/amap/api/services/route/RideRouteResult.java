// Stand-in for the AMap search SDK's RideRouteResult (never produced here).
package com.amap.api.services.route;

public class RideRouteResult {
}
