/*
 * Inflates a landscape bar with the current program's name and time, read from the current user,
 * plus a guide button that toggles the activity's slider_programs_fragment view. Opening the
 * slider asks TvActivity's programs fragment, if there is one, to refresh its current program. The
 * slider is hidden again when this fragment's view is destroyed.
 */
package de.rallerel.novoetv.mbl.tv.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.models.Program;

/**
 * Landscape: the current program over the video and a button that slides up the panel with the
 * guide (slider_programs_fragment).
 */
public class LandscapeProgramsFragment extends Fragment {
    /**
     * Null before onCreateView and after onDestroyView; reloadLandscapeCurrentProgram does nothing
     * while it is null.
     */
    View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_landscape_programs, container, false);
        mView.findViewById(R.id.landscape_guide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View slider = getActivity().findViewById(R.id.slider_programs_fragment);
                if (slider.getVisibility() == View.VISIBLE) {
                    closeSliderUpPanel();
                } else {
                    slider.setVisibility(View.VISIBLE);
                    ProgramsFragment programsFragment = ((TvActivity) getActivity()).getProgramsFragment();
                    if (programsFragment != null) programsFragment.autoRefreshCurrentProgram();
                }
            }
        });
        reloadLandscapeCurrentProgram();
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Hides the slider so it does not stay open after this view is gone.
        closeSliderUpPanel();
        mView = null;
        super.onDestroyView();
    }

    public void reloadLandscapeCurrentProgram() {
        if (mView == null) return;
        // With no current program, both texts are set to empty.
        Program program = ((Moovi) getActivity().getApplication()).getCurrentUser().currentProgram;
        ((TextView) mView.findViewById(R.id.landscape_program_name)).setText(program == null ? "" : program.name);
        ((TextView) mView.findViewById(R.id.landscape_program_time)).setText(program == null ? ""
                : Moovi.getTime(program.timeStart) + " – " + Moovi.getTime(program.timeEnd));
    }

    public void closeSliderUpPanel() {
        getActivity().findViewById(R.id.slider_programs_fragment).setVisibility(View.GONE);
    }
}
