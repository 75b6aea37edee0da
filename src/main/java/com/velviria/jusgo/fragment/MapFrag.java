/*
 * An empty support-library Fragment that adds nothing to its base class.
 */
package com.velviria.jusgo.fragment;

import android.support.v4.app.Fragment;

public class MapFrag extends Fragment {
}
