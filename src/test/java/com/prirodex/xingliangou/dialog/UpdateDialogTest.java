/*
 * Checks that UpdateDialog shows the title and tips it is given, sends each button to its own
 * handler, and hides the cancel button once the dialog is made non-cancelable.
 */
package com.prirodex.xingliangou.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.prirodex.xingliangou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    @Test
    public void dialogShowsItsTextsAndCallsItsHandlers() {
        // Index 0 counts confirm clicks and index 1 cancel clicks; an array lets the anonymous
        // class change them.
        final int[] clicks = new int[2];
        UpdateDialog dialog = new UpdateDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public void onConfirmClick() {
                clicks[0]++;
            }

            @Override
            public void onCancelClick() {
                clicks[1]++;
            }
        };
        dialog.setTitle("New version 7.0");
        dialog.setTips("Faster payments");
        dialog.show();

        assertEquals("New version 7.0", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Faster payments", ((TextView) dialog.findViewById(R.id.tips_tv)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        dialog.findViewById(R.id.cancel_btn).performClick();
        // Each handler ran exactly once, so neither button also triggers the other's handler.
        assertEquals(1, clicks[0]);
        assertEquals(1, clicks[1]);

        dialog.setCancelable(false);
        // The cancel button is expected to be removed from layout with GONE, not just disabled.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel_btn).getVisibility());
    }
}
