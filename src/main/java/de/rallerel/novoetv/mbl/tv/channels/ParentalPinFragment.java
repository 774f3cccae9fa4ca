package de.rallerel.novoetv.mbl.tv.channels;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;

/**
 * The PIN entry over the player for an 18+ channel, checked at 4 digits. With parental control on
 * the parental PIN is right; with it off no PIN is set, so any 4 digits confirm the age. A right
 * PIN is remembered in Moovi.lastPinOk and starts the playback.
 */
public class ParentalPinFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parental_pin, container, false);
        final TextView hint = view.findViewById(R.id.pin_hint);
        final EditText input = view.findViewById(R.id.pin_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() < 4) return;
                TvActivity activity = (TvActivity) getActivity();
                Moovi app = (Moovi) activity.getApplication();
                if (!app.hasParentalControl() || s.toString().equals(app.parentalPin)) {
                    Moovi.lastPinOk = true;
                    activity.hideParentalPin();
                    activity.getVlcPlayer().reloadPlayback();
                } else {
                    hint.setText(R.string.parental_disable_error);
                    input.setText("");
                }
            }
        });
        return view;
    }
}
