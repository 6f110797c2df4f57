/*
 * Supplies one WebcamsDetailFragment per webcam in a Meteo object. Each page's fragment is kept in
 * an array sized to the webcam count, so clearFragments and pauseFragments can reach the live
 * pages. getItem builds a fragment that carries the webcam map's "url" value under "webcam_url".
 * instantiateItem overwrites the slot with whatever the base class returns, which may be a
 * fragment restored from saved state.
 */
package com.calterel.android.calterel.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.calterel.android.calterel.fragment.WebcamsDetailFragment;
import com.calterel.android.calterel.model.Meteo;

import java.util.Map;

public class WebcamsDetailPagerAdapter extends FragmentStatePagerAdapter {
    private Meteo meteoInfo;
    private Fragment[] pageFragments;

    public WebcamsDetailPagerAdapter(FragmentManager fragmentManager, Meteo meteoInfo) {
        super(fragmentManager);
        this.meteoInfo = meteoInfo;
        // The loop writes null into each slot, which a new array already holds.
        this.pageFragments = new Fragment[meteoInfo.getWebcams().size()];
        int i = 0;
        while (true) {
            Fragment[] fragmentArr = this.pageFragments;
            if (i >= fragmentArr.length) {
                return;
            }
            fragmentArr[i] = null;
            i++;
        }
    }

    public void clearFragments() {
        int i = 0;
        while (true) {
            Fragment[] fragmentArr = this.pageFragments;
            if (i >= fragmentArr.length) {
                return;
            }
            Fragment fragment = fragmentArr[i];
            if (fragment != null) {
                // Each fragment is removed through its own FragmentManager; a fragment with no
                // manager is only dropped from the array.
                FragmentManager fragmentMgr = fragment.getFragmentManager();
                if (fragmentMgr != null) {
                    FragmentTransaction ft = fragmentMgr.beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
            }
            this.pageFragments[i] = null;
            i++;
        }
    }

    @Override
    public int getCount() {
        return this.pageFragments.length;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment[] fragmentArr = this.pageFragments;
        // A cached fragment is returned as it is, so its arguments are set only when it is first
        // built.
        if (fragmentArr[i] != null) {
            return fragmentArr[i];
        }
        WebcamsDetailFragment wf = new WebcamsDetailFragment();
        Bundle args = new Bundle();
        String webcamUrl = (String) ((Map) this.meteoInfo.getWebcams().get(i)).get("url");
        args.putString("webcam_url", webcamUrl);
        wf.setArguments(args);
        this.pageFragments[i] = wf;
        return wf;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        // Recording the returned fragment keeps the array in step with what the pager shows,
        // including fragments the base class restored instead of getItem building them.
        Fragment fragment = (Fragment) super.instantiateItem(container, i);
        this.pageFragments[i] = fragment;
        return fragment;
    }

    public void pauseFragments() {
        int i = 0;
        while (true) {
            Fragment[] fragmentArr = this.pageFragments;
            if (i < fragmentArr.length) {
                if (fragmentArr[i] != null) {
                    // onPause is called directly on each cached fragment, outside the normal
                    // lifecycle.
                    fragmentArr[i].onPause();
                }
                i++;
            } else {
                return;
            }
        }
    }
}
