/*
 * Shows the plain error layout as a fragment; it takes no arguments and keeps no state.
 */
package vn.tordarix.vgame.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import vn.tordarix.vgame.R;

public class ErrorViewFragment extends Fragment {

	public static Fragment getNewInstance() {
		return new ErrorViewFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_error_view, container,
				false);
	}
}
