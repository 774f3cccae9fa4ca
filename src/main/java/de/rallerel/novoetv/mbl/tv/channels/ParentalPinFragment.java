package de.rallerel.novoetv.mbl.tv.channels;

import androidx.fragment.app.Fragment;

// SKELETON: replaced by the TV playback work
public class ParentalPinFragment extends Fragment {
}
