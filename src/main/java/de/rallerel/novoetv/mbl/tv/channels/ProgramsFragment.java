package de.rallerel.novoetv.mbl.tv.channels;

import androidx.fragment.app.Fragment;

// SKELETON: replaced by the TV playback work
public class ProgramsFragment extends Fragment {
    public void setupBundleProperties() {
    }

    public void reloadViewPager() {
    }

    public void notifyAllDataChange() {
    }

    public void autoRefreshCurrentProgram() {
    }
}
