/*
 * Walks the parental-control PIN flow on its own screen. Turning it on takes the same four digits
 * typed twice: a mismatch shows an error and stores nothing. Once a PIN is stored, the 18+ channel
 * (id 5) is removed from the user's list. Turning it off needs the stored PIN: a wrong one keeps
 * control on, the right one turns it off and brings channel 5 back. The type helper opens the PIN
 * entry when needed and waits long enough for each entry to be cleared before the next one.
 */
package de.rallerel.novoetv.mbl.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.rallerel.novoetv.mbl.R;
import de.rallerel.novoetv.mbl.components.Moovi;
import de.rallerel.novoetv.mbl.start.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuParentalActivityTest {

    @Test
    public void parentalControlTurnsOnWithAPinTypedTwiceAndOffWithTheSamePin() {
        final AppDriver driver = new AppDriver();
        driver.login("demo", "1234");
        final Moovi app = driver.app();
        assertNotNull(app.getCurrentUser().getChannelById(5));

        MenuParentalActivity parental = driver.launch(MenuParentalActivity.class, new Intent());
        TextView hint = parental.findViewById(R.id.hint);

        // on: a second entry that differs says so and nothing is stored
        type(driver, parental, "1234");
        // After the first entry, the header asks for the PIN to be confirmed.
        assertEquals(parental.getString(R.string.parental_off_confirm_pin), ((TextView) parental.findViewById(R.id.pin_header_text)).getText().toString());
        type(driver, parental, "4321");
        assertEquals(parental.getString(R.string.parental_confirm_not_match), hint.getText().toString());
        // A mismatched confirmation leaves parental control off.
        assertFalse(app.hasParentalControl());

        // The flow starts over: the first entry is taken as a new PIN and the second confirms it.
        type(driver, parental, "1234");
        type(driver, parental, "1234");
        assertEquals(parental.getString(R.string.parental_enabled), hint.getText().toString());
        // The PIN is stored as plain text under the parental PIN key.
        assertEquals("1234", app.sharedCache.getString(Moovi.mooviParentalPin, ""));
        // Rebuilding the list without 18+ channels happens later, so the test waits for channel 5
        // to go.
        driver.waitUntil("the list without 18+ channels", () -> app.getCurrentUser().getChannelById(5) == null);
        // While control is on, the button offers to turn it off.
        assertEquals(parental.getString(R.string.disable), ((TextView) parental.findViewById(R.id.button_enable)).getText().toString());

        // off: a wrong PIN keeps it on, the stored one turns it off
        type(driver, parental, "0000");
        // A PIN other than 1234 shows the disable error.
        assertEquals(parental.getString(R.string.parental_disable_error), hint.getText().toString());
        assertTrue(app.hasParentalControl());
        type(driver, parental, "1234");
        assertEquals(parental.getString(R.string.parental_disabled), hint.getText().toString());
        assertFalse(app.hasParentalControl());
        driver.waitUntil("the full list", () -> app.getCurrentUser().getChannelById(5) != null);
    }

    /** Opens the PIN entry when it is closed and types four digits, as the keypad does. */
    private static void type(AppDriver driver, MenuParentalActivity parental, String pin) {
        if (parental.findViewById(R.id.pin_container).getVisibility() != View.VISIBLE) {
            parental.findViewById(R.id.button_enable).performClick();
        }
        ((EditText) parental.findViewById(R.id.parental_pin)).setText(pin);
        // the entry is cleared half a second later
        driver.settle(700);
    }
}
