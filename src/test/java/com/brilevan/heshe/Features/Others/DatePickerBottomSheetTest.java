/*
 * Opens the date-of-birth bottom sheet from the profile wizard's date field. It checks the year
 * picker, month paging and which day cells accept taps. Allowed birthdays run from just after 61
 * years ago up to exactly 18 years ago. So in the two edge months, only days on one side of
 * today's day of month are pickable. open() and day() are static so that the wizard's own test
 * reuses them.
 */
package com.brilevan.heshe.Features.Others;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilevan.heshe.Features.Profile.GetProfileDetailFromUserWhenResgister.AddProfileDetailsActivity;
import com.brilevan.heshe.R;
import com.brilevan.heshe.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The date-of-birth sheet, opened from the profile wizard's date field. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerBottomSheetTest {

    private EditText dobField;
    private DatePickerBottomSheet sheet;

    @Before
    public void setUp() {
        TestSupport.resetBackend();
        String uid = TestSupport.signUp("Ann").getUid();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddProfileDetailsActivity.class)
                .putExtra("USER_ID", uid);
        AddProfileDetailsActivity activity =
                Robolectric.buildActivity(AddProfileDetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        dobField = activity.findViewById(R.id.dob_edit_text);
        // Each test starts with the sheet already open on its first month.
        sheet = open(dobField);
    }

    @Test
    public void yearPickerChangesTheYearAndSelectReturnsTheDate() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        click(R.id.year_picker_button);
        assertEquals(View.VISIBLE, sheet.requireView().findViewById(R.id.year_picker_container).getVisibility());
        NumberPicker years = sheet.requireView().findViewById(R.id.year_picker);
        // With the current year Y, the year list runs from Y−61 to Y−18.
        assertEquals(year - 61, years.getMinValue());
        assertEquals(year - 18, years.getMaxValue());
        years.setValue(year - 30);
        click(R.id.confirm_year_button);
        assertEquals(View.VISIBLE, sheet.requireView().findViewById(R.id.calendar_container).getVisibility());
        TextView shown = sheet.requireView().findViewById(R.id.month_year_text);
        // Confirming the year switches back to the calendar and ends the month label with the
        // chosen year.
        assertTrue(shown.getText().toString().endsWith(", " + (year - 30)));

        day(sheet, 15).performClick();
        click(R.id.select_button);
        TestSupport.idle();

        // born keeps today's month, because adding −18 years changes only the year; the expected
        // date is day 15 of the shown month in year Y−30.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -18);
        born.set(Calendar.YEAR, year - 30);
        born.set(Calendar.DAY_OF_MONTH, 15);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(born.getTime()),
                dobField.getText().toString());
        // Select closes the sheet once a valid day is picked.
        assertFalse(sheet.isAdded());
    }

    /** Days giving an age under 18 or over 60 cannot be tapped, and Select then does nothing. */
    @Test
    public void onlyAgesFrom18To60CanBePicked() {
        // The month after the opening month is all too young, so no day there may be tapped.
        click(R.id.next_month);
        assertPickable(false);
        day(sheet, 1).performClick();
        click(R.id.select_button);
        TestSupport.idle();
        // The sheet stays open and the field stays empty, so the refused tap and Select had no
        // effect.
        assertTrue(sheet.isAdded());
        assertEquals("", dobField.getText().toString());

        click(R.id.prev_month);
        Calendar eighteen = Calendar.getInstance();
        eighteen.add(Calendar.YEAR, -18);
        int today = eighteen.get(Calendar.DAY_OF_MONTH);
        // Today's day of month, 18 years back, is the last pickable day, since that person turns
        // 18 today.
        assertTrue(day(sheet, today).hasOnClickListeners());
        // The next day exists only when today is not the last day of that month.
        if (today < eighteen.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            assertFalse(day(sheet, today + 1).hasOnClickListeners());
        }

        click(R.id.year_picker_button);
        NumberPicker years = sheet.requireView().findViewById(R.id.year_picker);
        // The minimum year is Y−61; one month before today's month every day is too old, and one
        // month after it every day is allowed.
        years.setValue(years.getMinValue());
        click(R.id.confirm_year_button);
        click(R.id.prev_month);
        assertPickable(false);
        click(R.id.next_month);
        click(R.id.next_month);
        assertPickable(true);
    }

    /** A 60-year-old can pick a birthday later than today's date in the year 61 years back, not 61 years back to the day. */
    @Test
    public void sixtyYearOldsBeforeTheir61stBirthdayCanPick() {
        Calendar sixtyOne = Calendar.getInstance();
        sixtyOne.add(Calendar.YEAR, -61);
        click(R.id.year_picker_button);
        ((NumberPicker) sheet.requireView().findViewById(R.id.year_picker)).setValue(sixtyOne.get(Calendar.YEAR));
        click(R.id.confirm_year_button);
        TextView shown = sheet.requireView().findViewById(R.id.month_year_text);
        assertTrue(shown.getText().toString().endsWith(", " + sixtyOne.get(Calendar.YEAR)));
        int today = sixtyOne.get(Calendar.DAY_OF_MONTH);
        // Exactly 61 years ago today is refused, since that person is already 61, while the next
        // day gives an age of 60.
        assertFalse(day(sheet, today).hasOnClickListeners());
        if (today < sixtyOne.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            assertTrue(day(sheet, today + 1).hasOnClickListeners());
        }
        click(R.id.next_month);
        assertPickable(true);
    }

    private void assertPickable(boolean pickable) {
        ViewGroup grid = sheet.requireView().findViewById(R.id.calendar_grid);
        // Cells before index 7 are skipped and blank cells are ignored, so only the month's day
        // numbers are checked, and a failure names the day.
        for (int i = 7; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            if (cell.getText().length() > 0) {
                assertEquals("day " + cell.getText(), pickable, cell.hasOnClickListeners());
            }
        }
    }

    private void click(int id) {
        sheet.requireView().findViewById(id).performClick();
    }

    /** Taps the date field, as the user does, and returns the sheet it shows. */
    public static DatePickerBottomSheet open(EditText dobField) {
        dobField.performClick();
        TestSupport.idle();
        AddProfileDetailsActivity activity = (AddProfileDetailsActivity) dobField.getContext();
        // The sheet is shown from the fragment inside fragment_container, so it is found in that
        // fragment's child manager under the tag datePicker.
        return (DatePickerBottomSheet) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager()
                .findFragmentByTag("datePicker");
    }

    /** The grid cell of this day of the shown month. */
    public static TextView day(DatePickerBottomSheet sheet, int day) {
        ViewGroup grid = sheet.requireView().findViewById(R.id.calendar_grid);
        // Returns the first cell from index 7 on whose text equals the day number; no match fails
        // the test.
        for (int i = 7; i < grid.getChildCount(); i++) {
            TextView cell = (TextView) grid.getChildAt(i);
            if (String.valueOf(day).contentEquals(cell.getText())) {
                return cell;
            }
        }
        throw new AssertionError("No day " + day);
    }
}
