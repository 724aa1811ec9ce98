/*
 * Builds the settings screen once per fragment instance: the first onCreateView inflates the
 * layout and hands it, with the host activity and the connected user, to a ConfigurationLayout
 * kept in a static field so other code can reach it.
 */
package com.ixmetec.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmetec.R;
import com.ixmetec.layout.ConfigurationLayout;
import com.ixmetec.model.User;

public class ConfigurationFragment extends Fragment {
    private View rootView;

    public static ConfigurationLayout configLayout;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, so the layout and its user snapshot are built only
        // once.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_config, container, false);
            configLayout = new ConfigurationLayout(getActivity(), rootView, User.getConnectedUser(getContext()));
        }
        return rootView;
    }
}
