/*
 * Shows the settings screen. Once the activity exists, it fills the version label with the app's
 * version name and makes the version row start a Umeng update check. onActivityCreated reads its
 * children from the view inflated in onCreateView.
 */
package com.cyvelix.moment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvelix.moment.util.Util;
import com.umeng.update.UmengUpdateAgent;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_setting, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView tvVersion = (TextView)getView().findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.text_setting_current_version, Util.getAppVersionName()));
        getView().findViewById(R.id.layout_menu_version).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_menu_version:
            // The update check runs against the hosting activity, and this fragment does nothing
            // with its result.
            UmengUpdateAgent.update(getActivity());
            break;
        default:
            break;
        }
    }
}
