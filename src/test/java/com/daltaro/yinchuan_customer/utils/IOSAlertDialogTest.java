/*
 * Exercises IOSAlertDialog directly on a bare Robolectric activity. The default style, STYLE_EDIT
 * and STYLE_HINT are checked for which views they show or hide. Each button is checked to report
 * its WHICH_ constant to one shared listener. That listener records every which value into clicks,
 * so the assertions compare call order as well as values. Dismissal after a click is the default,
 * and setAfterClickIsDissmissDialog(false) keeps the dialog open.
 */
package com.daltaro.yinchuan_customer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.daltaro.yinchuan_customer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOSAlertDialogTest {
    /**
     * setup() drives the activity through its creation lifecycle, so the dialogs get a live window
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Appends only the which argument and ignores the dialog.
     */
    private final DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

    private int visibility(IOSAlertDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void stylesShowTheirParts() {
        // The default constructor gives a message with two buttons: the text view is shown, the
        // edit field is gone, the two-button row is shown and the one-button row is gone.
        IOSAlertDialog dialog = new IOSAlertDialog(activity);
        dialog.setTitle("标题");
        dialog.setMessage("内容");
        assertEquals("标题", ((TextView) dialog.findViewById(R.id.title_ios_dialog)).getText().toString());
        assertEquals("内容", ((TextView) dialog.findViewById(R.id.tv_ios_dialog)).getText().toString());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.tv_ios_dialog));
        assertEquals(View.GONE, visibility(dialog, R.id.et_ios_dialog));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.two_button));
        assertEquals(View.GONE, visibility(dialog, R.id.one_button));

        // The edit style swaps the message for an editable field but keeps two buttons, and
        // getEditText returns the text that was set.
        IOSAlertDialog edit = new IOSAlertDialog(activity, IOSAlertDialog.STYLE_EDIT);
        edit.setEditText("输入");
        assertEquals("输入", edit.getEditText());
        assertEquals(View.GONE, visibility(edit, R.id.tv_ios_dialog));
        assertEquals(View.VISIBLE, visibility(edit, R.id.et_ios_dialog));
        assertEquals(View.VISIBLE, visibility(edit, R.id.two_button));

        // The hint style shows the message with only the single OK row.
        IOSAlertDialog hint = new IOSAlertDialog(activity, IOSAlertDialog.STYLE_HINT);
        assertEquals(View.VISIBLE, visibility(hint, R.id.tv_ios_dialog));
        assertEquals(View.GONE, visibility(hint, R.id.et_ios_dialog));
        assertEquals(View.GONE, visibility(hint, R.id.two_button));
        assertEquals(View.VISIBLE, visibility(hint, R.id.one_button));
    }

    @Test
    public void buttonsCallTheirListenersAndDismiss() {
        int[] buttons = {R.id.positive_ios_dialog, R.id.negative_ios_dialog, R.id.ok_ios_dialog};
        // Each pass builds a fresh dialog and clicks one button, so clicks ends up holding one
        // entry per pass, in the order of buttons.
        for (int button : buttons) {
            IOSAlertDialog dialog = new IOSAlertDialog(activity);
            dialog.setPositiveButton("立即更新", listener);
            dialog.setNegativeButton("以后再说", listener);
            // All three listeners are set, but only one button is clicked, so the recorded which
            // value shows which button answered.
            dialog.setOKButton("知道了", listener);
            dialog.show();
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of(IOSAlertDialog.WHICH_POSITIVE, IOSAlertDialog.WHICH_NEGATIVE, IOSAlertDialog.WHICH_OK),
                clicks);
    }

    @Test
    public void staysOpenWhenAskedNotToDismiss() {
        IOSAlertDialog dialog = new IOSAlertDialog(activity, IOSAlertDialog.STYLE_HINT);
        dialog.setOKButton("知道了", listener);
        dialog.setAfterClickIsDissmissDialog(false);
        dialog.show();
        dialog.findViewById(R.id.ok_ios_dialog).performClick();
        // The listener still ran once, but the dialog stays shown.
        assertTrue(dialog.isShowing());
        assertEquals(List.of(IOSAlertDialog.WHICH_OK), clicks);
    }
}
