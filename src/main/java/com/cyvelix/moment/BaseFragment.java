/*
 * Empty subclass of the support Fragment that CartoonListFragment extends.
 */
package com.cyvelix.moment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
