package com.velviria.jusgo.view;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
