/*
 * Shows DialogMultipleChoiceList in a plain AppCompat activity and checks what it hands to its
 * listener. The dialog offers a radio choice between "days" and "hours" above a list of values.
 * The listener writes its three arguments into the picked array, and each test then reads that
 * array after clicking a list row.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogMultipleChoiceListTest {

    /**
     * Holds the listener's arguments as strings: the id, then the chosen option, then the picked
     * value.
     */
    private final String[] picked = new String[3];

    private DialogMultipleChoiceList show(int currentOption) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup because the dialog's AppCompat views need an AppCompat
        // theme when they inflate.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        FragmentActivity activity = controller.setup().get();
        // The values "1", "2" and "3" fill the list. With currentOption 1, the first test sees
        // "hours" reported and row 1 checked.
        DialogMultipleChoiceList dialog = DialogMultipleChoiceList.newInstance(
                (id, first, second) -> {
                    picked[0] = String.valueOf(id);
                    picked[1] = first;
                    picked[2] = second;
                },
                3, new ArrayList<>(Arrays.asList("1", "2", "3")), "days", "hours", "2", currentOption);
        dialog.show(activity.getSupportFragmentManager(), "DIALOG");
        // Running the pending transactions makes the dialog exist at once, so getDialog() is not
        // null on return.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static ListView listOf(DialogMultipleChoiceList dialog) {
        // The list is found through the layout: from button1 up to its RadioGroup, up again, then
        // the second child. A change to the dialog's layout breaks this lookup.
        return (ListView) ((android.view.ViewGroup) ((RadioGroup) dialog.getDialog().findViewById(android.R.id.button1).getParent()).getParent()).getChildAt(1);
    }

    @Test
    public void pickingAValueHandsTheShownOptionAndValueToTheListenerAndCloses() {
        DialogMultipleChoiceList dialog = show(1);
        ListView list = listOf(dialog);
        assertEquals(1, list.getCheckedItemPosition());

        // Row 2 holds the value "3", which the listener receives as its third argument.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();

        assertEquals("3", picked[0]);
        assertEquals("hours", picked[1]);
        assertEquals("3", picked[2]);
        // The dialog may be null or just hidden after it closes, and either one passes.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void switchingTheOptionBeforePickingReportsTheNewOption() {
        DialogMultipleChoiceList dialog = show(1);
        ((RadioGroup) dialog.getDialog().findViewById(android.R.id.button1).getParent()).check(android.R.id.button1);
        ListView list = listOf(dialog);

        // Row 0 holds "1", so the listener gets "days" and "1".
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("days", picked[1]);
        assertEquals("1", picked[2]);
    }
}
