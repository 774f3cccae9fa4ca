/*
 * Turns parental control on or off through a four-digit PIN screen. Tapping the button swaps it
 * for the PIN row and keypad, and each edit of mParentalPin is copied into mPin, lights the digit
 * dots and, at four characters, runs checkPin. With control on, one entry matching
 * mooviApp.parentalPin turns it off; with control off, a first entry is held in
 * parentalPinCandidate and a matching second entry is stored as the PIN. Success reloads the
 * user's channel list, and every finished attempt returns to the button view.
 */
package de.rallerel.novoetv.mbl.tv;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;

import java.util.Timer;
import java.util.TimerTask;

public class MenuParentalActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {
    Button mButton;
    TextView mHintText;
    EditText mParentalPin;
    TextView mPinHeader;
    RelativeLayout mPinContainer;
    String mPin = "";
    /**
     * First entry of the enable flow, empty while none is held; checkPin only runs at four or more
     * characters, so a held candidate is never empty.
     */
    String parentalPinCandidate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_parental);

        mButton = findViewById(R.id.button_enable);
        mHintText = findViewById(R.id.hint);
        mPinHeader = findViewById(R.id.pin_header_text);
        mPinContainer = findViewById(R.id.pin_container);
        mParentalPin = findViewById(R.id.parental_pin);
        mParentalPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText editText = (EditText) v;
                    // With the cursor at the end, new digits append rather than land mid-entry.
                    editText.setSelection(editText.getText().length());
                }
            }
        });
        mParentalPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field from clearPinDialog also lands here with an empty string,
                // which resets mPin and dims the dots without calling checkPin.
                mPin = s.toString();
                Log.d("MOOVI", "mPin = " + mPin);
                fillPinDialog(mPin.length());
                // A longer string, such as a paste, is compared whole.
                if (mPin.length() >= 4) {
                    checkPin();
                }
            }
        });
        mPinContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyPad();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHintText.setText(getString(R.string.parental_hint));
        // Dropping the candidate makes an enable flow left unfinished restart from the first
        // entry.
        parentalPinCandidate = "";
        mButton.setOnClickListener(this);
        showButton();
        initDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearVolleyQueue();
    }

    /**
     * Resets to the idle layout, with the icon and button label showing whether control is
     * currently on.
     */
    private void showButton() {
        mPin = "";
        fillPinDialog(0);
        ((ImageView) findViewById(R.id.parental_icon)).setImageResource(mooviApp.hasParentalControl() ? R.drawable.menu_parental_selected : R.drawable.menu_parental);
        mButton.setText(getString(mooviApp.hasParentalControl() ? R.string.disable : R.string.enable));
        mButton.setVisibility(View.VISIBLE);
        mPinContainer.setVisibility(View.GONE);
        hideKeyPad();
    }

    @Override
    public void onClick(View view) {
        // Acts only while the PIN row is hidden, so taps during an entry do nothing.
        if (mPinContainer.getVisibility() == View.GONE) {
            mPinContainer.setVisibility(View.VISIBLE);
            mButton.setVisibility(View.GONE);
            if (mooviApp.hasParentalControl()) {
                mHintText.setText(getString(R.string.parental_on_enter_hint));
                mPinHeader.setText(getString(R.string.parental_on_enter_pin));
            } else {
                mHintText.setText(getString(R.string.parental_off_enter_hint));
                mPinHeader.setText(getString(R.string.parental_off_enter_pin));
            }
            showKeyPad();
        }
    }

    /**
     * Example with control off: typing 1234 stores the candidate and clears the field; 1234 again
     * stores it and shows parental_enabled, while 1243 shows parental_confirm_not_match and drops
     * the candidate.
     */
    private void checkPin() {
        if (mooviApp.hasParentalControl()) {
            if (mPin.equals(mooviApp.parentalPin)) {
                // Storing an empty PIN is what switches control off.
                mooviApp.storeParentalPinInCache("");
                mHintText.setText(R.string.parental_disabled);
                mooviApp.getCurrentUser().reloadChannelsList(this, null, true);
            } else {
                mHintText.setText(R.string.parental_disable_error);
            }
            mPin = "";
            clearPinDialog();
            showButton();
            mPinContainer.requestFocus();
        } else {
            if (parentalPinCandidate.equals("")) {
                parentalPinCandidate = mPin;
                mPin = "";
                clearPinDialog();
                // Only in landscape is the keypad hidden between the two entries; tapping the PIN
                // row shows it again.
                if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                    hideKeyPad();
                }
                mHintText.setText(getString(R.string.parental_off_confirm_hint));
                mPinHeader.setText(getString(R.string.parental_off_confirm_pin));
            } else {
                if (mPin.equals(parentalPinCandidate)) {
                    mooviApp.storeParentalPinInCache(parentalPinCandidate);
                    mHintText.setText(R.string.parental_enabled);
                    mooviApp.getCurrentUser().reloadChannelsList(this, null, true);
                } else {
                    mHintText.setText(R.string.parental_confirm_not_match);
                }
                parentalPinCandidate = "";
                clearPinDialog();
                showButton();
            }
        }
    }

    /**
     * Digits are found by resource name, pin_digit_1 to pin_digit_4. For length 2, digits 1 and 2
     * get alpha 1.0 and digits 3 and 4 get 0.3.
     */
    private void fillPinDialog(int length) {
        for (int i=1; i<=4; i++) {
            findViewById(getResources().getIdentifier("pin_digit_"+i, "id", getPackageName())).setAlpha(i<=length ? 1.0f : 0.3f);
        }
    }

    private void clearPinDialog() {
        // The one-shot Timer cancels itself to end its thread, and the view updates go through
        // runOnUiThread because TimerTask runs on the Timer thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                MenuParentalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fillPinDialog(0);
                            mParentalPin.setText("");
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        }, 500);
    }

    private void showKeyPad() {
        // toggleSoftInput flips the keyboard state; focusing mParentalPin first makes it receive
        // the typed digits.
        mParentalPin.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true marks every key event passed to this listener as consumed.
        return true;
    }

    @Override
    public String getActivityMenuId() {
        return "menu_parental";
    }
}
