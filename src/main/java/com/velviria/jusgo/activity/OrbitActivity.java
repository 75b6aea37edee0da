/*
 * Empty activity that only inherits behaviour from BaseActivity.
 */
package com.velviria.jusgo.activity;

public class OrbitActivity extends BaseActivity {

}
