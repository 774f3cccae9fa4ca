package de.rallerel.novoetv.mbl.tv.channels;

import androidx.fragment.app.Fragment;

// SKELETON: replaced by the TV playback work
public class LandscapeProgramsFragment extends Fragment {
    public void reloadLandscapeCurrentProgram() {
    }

    public void closeSliderUpPanel() {
    }
}
