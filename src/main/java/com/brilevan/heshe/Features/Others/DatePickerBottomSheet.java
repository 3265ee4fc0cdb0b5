package com.brilevan.heshe.Features.Others;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brilevan.heshe.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom sheet for picking a birth date. Only days that put the age between MIN_AGE and MAX_AGE
 * can be tapped, and the result reaches the listener as a dd/MM/yyyy string.
 */
public class DatePickerBottomSheet extends BottomSheetDialogFragment {
    private Calendar currentDate;
    private TextView monthYearText;
    private GridLayout calendarGrid;
    /**
     * Optional. With no listener set, Select does nothing and the sheet stays open.
     */
    private OnDateSelectedListener dateSelectedListener;
    private Calendar selectedDate = null;
    private TextView selectedDayView = null;
    private LinearLayout calendarContainer;
    private LinearLayout yearPickerContainer;
    private NumberPicker yearPicker;
    private enum ViewMode { CALENDAR, YEAR_PICKER }
    /**
     * Tracks which container is visible. toggleYearPicker and the confirm button must change this
     * together with the visibility.
     */
    private ViewMode currentMode = ViewMode.CALENDAR;

    // Age restrictions
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 60;

    // Single interface for date selection callback
    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.dateSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_picker_bottom_sheet, container, false);

        // Start from today until the initial date is set below
        currentDate = Calendar.getInstance();

        // Initialize UI components
        monthYearText = view.findViewById(R.id.month_year_text);
        calendarGrid = view.findViewById(R.id.calendar_grid);
        calendarContainer = view.findViewById(R.id.calendar_container);
        yearPickerContainer = view.findViewById(R.id.year_picker_container);
        yearPicker = view.findViewById(R.id.year_picker);

        // Setup year picker with age restrictions
        setupYearPicker();

        // One column per weekday. Headers take row 0 and day cells flow into the rows after it.
        calendarGrid.setColumnCount(7);
        calendarGrid.setUseDefaultMargins(false);

        // Set up close button
        view.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());

        // Navigation buttons
        view.findViewById(R.id.prev_month).setOnClickListener(v -> changeMonth(-1));
        view.findViewById(R.id.next_month).setOnClickListener(v -> changeMonth(1));

        // Year picker click listener
        monthYearText.setOnClickListener(v -> toggleYearPicker());

        // Year picker button
        MaterialButton yearPickerButton = view.findViewById(R.id.year_picker_button);
        if (yearPickerButton != null) {
            yearPickerButton.setOnClickListener(v -> toggleYearPicker());
        }

        // Confirm year button
        Button confirmYearButton = view.findViewById(R.id.confirm_year_button);
        confirmYearButton.setOnClickListener(v -> {
            // Update the current date with selected year
            int selectedYear = yearPicker.getValue();
            currentDate.set(Calendar.YEAR, selectedYear);

            // Update calendar and switch back to calendar view
            updateCalendar();
            yearPickerContainer.setVisibility(View.GONE);
            calendarContainer.setVisibility(View.VISIBLE);
            currentMode = ViewMode.CALENDAR;
        });

        // Select button
        view.findViewById(R.id.select_button).setOnClickListener(v -> {
            // Tapping Select with no day picked, no listener, or an out-of-range age keeps the
            // sheet open without feedback.
            if (selectedDate != null && dateSelectedListener != null && isAgeWithinRange(selectedDate)) {
                // Format the date as DD/MM/YYYY
                SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String selectedDateStr = fullDateFormat.format(selectedDate.getTime());

                // Send full date to the listener
                dateSelectedListener.onDateSelected(selectedDateStr);
                dismiss();
            }
        });

        // Set the initial date to maximum allowed (18 years ago)
        Calendar maxAllowedDate = Calendar.getInstance();
        maxAllowedDate.add(Calendar.YEAR, -MIN_AGE);
        currentDate = (Calendar) maxAllowedDate.clone();

        // Update the calendar display
        updateCalendar();

        return view;
    }

    private void setupYearPicker() {
        // Get current year
        Calendar currentCal = Calendar.getInstance();
        int currentYear = currentCal.get(Calendar.YEAR);

        // Calculate min and max years based on age restrictions
        int maxYear = currentYear - MIN_AGE; // Youngest person (18 years old)
        int minYear = currentYear - MAX_AGE - 1; // Oldest person (60, turning 61 later this year)

        // Configure the year picker
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(currentDate.get(Calendar.YEAR));

        // Stop the wheel from wrapping around
        yearPicker.setWrapSelectorWheel(false);

        // Set value change listener
        yearPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Scrolling changes currentDate's year right away, but the grid is only redrawn on
            // confirm or toggle.
            currentDate.set(Calendar.YEAR, newVal);
        });
    }

    /**
     * Leaving the year view through the toggle applies the picked year, just like the confirm
     * button.
     */
    private void toggleYearPicker() {
        if (currentMode == ViewMode.CALENDAR) {
            // Switch to year picker
            calendarContainer.setVisibility(View.GONE);
            yearPickerContainer.setVisibility(View.VISIBLE);
            currentMode = ViewMode.YEAR_PICKER;

            // Set current year in picker
            yearPicker.setValue(currentDate.get(Calendar.YEAR));
        } else {
            // Switch back to calendar
            int selectedYear = yearPicker.getValue();
            currentDate.set(Calendar.YEAR, selectedYear);
            updateCalendar();

            yearPickerContainer.setVisibility(View.GONE);
            calendarContainer.setVisibility(View.VISIBLE);
            currentMode = ViewMode.CALENDAR;
        }
    }

    /**
     * Rebuilds the whole grid from currentDate: the header row, blank cells before day 1, then
     * each day, with days outside the age range greyed out.
     */
    private void updateCalendar() {
        // Update month and year display
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM, yyyy", Locale.getDefault());
        monthYearText.setText(sdf.format(currentDate.getTime()));

        // Clear existing calendar
        calendarGrid.removeAllViews();

        // Add day headers
        String[] weekDays = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
        // Width / 8 leaves slack beyond seven columns. For example, a 1080 px screen gives 135 px
        // cells and 945 px of columns. Headers and days share this size so they line up.
        int cellSize = getResources().getDisplayMetrics().widthPixels / 8;

        for (int i = 0; i < weekDays.length; i++) {
            TextView header = new TextView(requireContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellSize;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.rowSpec = GridLayout.spec(0);
            params.columnSpec = GridLayout.spec(i);
            header.setLayoutParams(params);
            header.setText(weekDays[i]);
            header.setGravity(Gravity.CENTER);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            header.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey));
            calendarGrid.addView(header);
        }

        // Get first day of month
        Calendar calendar = (Calendar) currentDate.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday, so this is the number of blanks in a Sunday-first row. A
        // month starting on Wednesday (4) gets 3 blanks.
        int firstDayOfMonth = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Add empty cells
        for (int i = 0; i < firstDayOfMonth; i++) {
            addCalendarDay("", false);
        }

        // Add days with age restrictions
        Calendar minAgeDate = Calendar.getInstance();
        minAgeDate.add(Calendar.YEAR, -MIN_AGE); // Cannot select dates after this (going younger than 18)

        Calendar maxAgeDate = Calendar.getInstance();
        maxAgeDate.add(Calendar.YEAR, -(MAX_AGE + 1)); // Cannot select this date or before (61 or older)

        for (int day = 1; day <= daysInMonth; day++) {
            final int currentDay = day;
            TextView dayView = addCalendarDay(String.valueOf(day), true);

            // Create the date to check
            Calendar checkDate = (Calendar) currentDate.clone();
            checkDate.set(Calendar.DAY_OF_MONTH, currentDay);

            // Check if date is within age restrictions
            if (checkDate.after(minAgeDate) || !checkDate.after(maxAgeDate)) {
                // Outside age range - disable selection
                dayView.setClickable(false);
                dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey));
            } else {
                // Within age range - check if it's the selected day
                if (selectedDate != null && isSameDay(checkDate, selectedDate)) {
                    dayView.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.day_selected_background));
                    dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                    // After a month or year change, this restores the highlight and points
                    // selectedDayView at a view in the rebuilt grid. The next tap can then clear
                    // the right cell.
                    selectedDayView = dayView;
                }

                // Set click listener
                dayView.setOnClickListener(v -> {
                    // Update selected day visuals
                    if (selectedDayView != null) {
                        // Puts back the default look from addCalendarDay.
                        selectedDayView.setBackground(null);
                        selectedDayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                    }

                    selectedDayView = dayView;
                    // currentDate still holds this grid's month, because any navigation rebuilds
                    // the grid and its listeners.
                    selectedDate = (Calendar) currentDate.clone();
                    selectedDate.set(Calendar.DAY_OF_MONTH, currentDay);

                    dayView.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.day_selected_background));
                    dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                });
            }
        }
    }

    private TextView addCalendarDay(String text, boolean isSelectable) {
        TextView dayView = new TextView(requireContext());
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();

        // Set cell size to create a square container
        int cellSize = getResources().getDisplayMetrics().widthPixels / 8;
        params.width = cellSize;
        params.height = cellSize;

        dayView.setGravity(Gravity.CENTER);
        dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Padding is in raw pixels, not dp.
        dayView.setPadding(6, 6, 6, 6);
        dayView.setLayoutParams(params);
        dayView.setText(text);

        if (isSelectable) {
            dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
            dayView.setClickable(true);
            dayView.setFocusable(true);
        } else {
            dayView.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey));
        }

        calendarGrid.addView(dayView);
        return dayView;
    }

    private void changeMonth(int monthOffset) {
        // Calendar.add carries across years, so January with -1 gives December of the year before.
        // Navigation is not bounded; days outside the range are only greyed.
        currentDate.add(Calendar.MONTH, monthOffset);
        updateCalendar();
    }

    /**
     * Compares the calendar date only and ignores the time of day.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Counts the whole years completed as of today. Example: today 10 March 2025 and birth 11
     * March 2007 gives 18, minus 1 for the birthday not yet reached, so 17, which is rejected.
     */
    private boolean isAgeWithinRange(Calendar birthDate) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        // Adjust age if birthday hasn't occurred yet this year
        if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH) &&
                        today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        // Both ends are inclusive, so a 60-year-old passes until the 61st birthday.
        return age >= MIN_AGE && age <= MAX_AGE;
    }
}
