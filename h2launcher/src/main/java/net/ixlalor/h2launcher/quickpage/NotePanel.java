/*
 * Shows one quick-page note as a card, with a dialog for writing it and a calendar reminder
 * attached through date and time pickers. The constructor inflates the card and the edit dialog
 * and wires their listeners. An empty card opens the editor when tapped, while a card with text
 * shows its date stamp and reminder button instead. Done passes non-empty text and any pending
 * reminder time and id to QuickPageBaseActivity.addNote, then resets them to -1. addReminder
 * writes a calendar event and alert on the TaskWorker thread and posts view updates back to the UI
 * thread. Card height stays under quick_page_item_max_size because the layout is measured after
 * each attach or resize.
 */
package net.ixlalor.h2launcher.quickpage;

import net.ixlalor.h2launcher.LauncherSettings;
import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * Each instance owns its card views, its edit dialog and both picker dialogs, and it shares the
 * reminder fields between the UI thread and TaskWorker tasks.
 */
public class NotePanel extends QuickPageItem {

    private final String LOG_TAG = NotePanel.class.getSimpleName();

    private Context mContext;
    private String mNoteText;
    private RelativeLayout mParentView;
    private RelativeLayout mNoteContainer;
    private TextView mNoteField;
    private ScrollView mNoteFieldContainer;
    private TextView mTimeStamp;
    private TextView mReminderButton;
    private TextView mReminderIcon;
    /**
     * These editor views come from the dialog layout, are assigned once in the constructor and are
     * reused every time the dialog opens.
     */
    private final Button mReminderButtonInputField;
    private final EditText mEditText;
    private final Button mDoneButton;
    /**
     * Fixed card height in pixels, or -1 when the card wraps its content; onItemResizeFinished and
     * verifyItemSize overwrite it with real heights.
     */
    private int mSize;
    /**
     * Set when the size is fixed or when the wrapped content had to be clipped to mMaxHeight.
     */
    private boolean mContentScrolls;
    private int mMaxHeight;
    /**
     * Height the card needs to show its whole text, capped at mMaxHeight; it stays 0 until
     * verifyItemSize's layout callback has run.
     */
    private int mOriginalHeight;
    /**
     * True only once a saved note owns a calendar event; a reminder set while composing a new note
     * leaves it false, which the dialog's cancel listener relies on.
     */
    private boolean mHasAddedReminder;
    /**
     * Calendar event id, or -1 when there is none; it is replaced by the id parsed from the
     * inserted event's URI.
     */
    private long mReminderId = -1;
    /**
     * Reminder start in epoch milliseconds, or -1 when there is none.
     */
    private long mReminderTime;
    private Dialog mDialog;
    private NoteClickListener mClickListener;
    /**
     * Holds the permission state seen at the last tap, which onPermissionsChanged compares against
     * the current state.
     */
    private boolean mHasCalendarPermission;
    /**
     * Set when a calendar permission request is outstanding; cleared when the picker is opened
     * after a grant, or when the edit dialog closes.
     */
    private boolean mWaitingForPermission;
    /**
     * These picker dialogs are kept so onNewIntent can dismiss them and onResume can keep the
     * keyboard hidden while they show.
     */
    private Dialog mDatePickerDialog;
    private Dialog mTimePickerDialog;

    /**
     * A null note gives an empty, new card; size is a pixel height or -1 to wrap; modified is the
     * time shown as the date stamp.
     */
    public NotePanel(Context context, String note, long reminderTime,
                     long reminderId, long modified, int size, int id, boolean fromDb) {
        mContext = context;
        mId = id;
        mSize = size;
        mReminderId = reminderId;
        // With a null note the text becomes empty and the reminder time -1, and mHasAddedReminder
        // keeps its default false.
        if (note != null) {
            mNoteText = note;

            // A reminderTime of 0 or less is stored as -1, and the note then counts as having no
            // reminder.
            if (reminderTime > 0) {
                mReminderTime = reminderTime;
                mHasAddedReminder = true;
            } else {
                mReminderTime = -1;
                mHasAddedReminder = false;
            }
        } else {
            mNoteText = "";
            mReminderTime = -1;
        }

        mParentView = (RelativeLayout)View.inflate(mContext, R.layout.note_panel_container, null);
        mNoteContainer = (RelativeLayout)mParentView.findViewById(R.id.note_container);
        mTimeStamp = (TextView)mNoteContainer.findViewById(R.id.note_timestamp);
        mTimeStamp.setText(getFormattedTime(modified));
        mReminderButton = (TextView)mNoteContainer.findViewById(R.id.set_reminder);
        mReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is re-read on each tap. Without it, a request goes out with code 200,
                // and onPermissionsChanged opens the picker once the grant arrives. The argument
                // false marks an existing note.
                mHasCalendarPermission = PermissionUtils.hasGrantedPermission(mContext, Manifest.permission.WRITE_CALENDAR);
                if (mHasCalendarPermission)
                    showDateSelectionDialog(false);
                else {
                    PermissionUtils.requestPermission((QuickPageBaseActivity) mContext, Manifest.permission.WRITE_CALENDAR, 200);
                    mWaitingForPermission = true;
                }
            }
        });
        mReminderIcon = (TextView)mNoteContainer.findViewById(R.id.reminder_icon);
        mNoteFieldContainer = (ScrollView)mNoteContainer.findViewById(R.id.note_field_container);
        mNoteField = (TextView)mNoteFieldContainer.findViewById(R.id.note_field);
        mNoteField.setHint(R.string.note_panel_empty);

        // construct dialog for editing notes
        final LinearLayout inputFieldLayout = (LinearLayout)View.inflate(mContext, R.layout.note_input, null);
        mReminderButtonInputField = (Button)inputFieldLayout.findViewById(R.id.set_reminder);
        mEditText = (EditText)inputFieldLayout.findViewById(R.id.note_content);
        mDoneButton = (Button)inputFieldLayout.findViewById(R.id.done_button);
        mDialog = new Dialog(mContext, R.style.QuickPageDialogStyle);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(inputFieldLayout);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.d(LOG_TAG, "edit dialog canceled");
                // if cancelled the dialog, cancel the reminder created for this note panel
                if (!mHasAddedReminder && mReminderId >= 0) {
                    // This matches only a reminder made while composing an unsaved note, where the
                    // event id is set but mHasAddedReminder is still false. Cancelling deletes
                    // that event; an existing note's saved reminder is left alone.
                    cancelReminder(mReminderId);
                    mReminderTime = mReminderId = -1;
                    mHasAddedReminder = false;
                    updateReminderVisibility();
                }
            }
        });
        // mContext must be a QuickPageBaseActivity, or this cast throws during construction.
        final QuickPageBaseActivity quickPage = (QuickPageBaseActivity)mContext;

        // set listener to pop up editable dialog
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown first and then filled with the card's current text, after
                // which the keyboard is forced up when the editor gains focus.
                mDialog.show();
                mEditText.setText(mNoteField.getText());
                mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && mDialog.getWindow() != null)
                            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
                mEditText.requestFocus();
                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text disables the reminder button at half opacity and relabels
                        // Done as Cancel; any text reverses both.
                        if (s.length() == 0) {
                            mReminderButtonInputField.setAlpha(0.5f);
                            mReminderButtonInputField.setEnabled(false);
                            mDoneButton.setText(R.string.action_cancel);
                        } else {
                            mReminderButtonInputField.setAlpha(1f);
                            mReminderButtonInputField.setEnabled(true);
                            mDoneButton.setText(R.string.action_done);
                        }
                    }
                });
                // The dialog opens in its empty state, with a Cancel label and a disabled reminder
                // button. This matches the text copied in, because only an empty card keeps this
                // click listener.
                mDoneButton.setText(R.string.action_cancel);
                mDoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only non-empty text is saved. The pending reminder is copied out and the
                        // fields reset to -1 before addNote, so the event now belongs to the note
                        // that addNote creates.
                        if (mEditText.getText().length() != 0) {
                            long timestamp = mReminderTime;
                            long id = mReminderId;
                            mReminderTime = mReminderId = -1;
                            quickPage.addNote(mEditText.getText().toString(), timestamp, id);
                        }
                        // dismiss() does not fire the OnCancelListener above; only back-press or
                        // an outside-touch cancel deletes an unsaved reminder.
                        mEditText.setText("");
                        mDialog.dismiss();
                        mWaitingForPermission = false;
                    }
                });
                mReminderButtonInputField.setAlpha(0.5f);
                mReminderButtonInputField.setEnabled(false);
                mReminderButtonInputField.setAllCaps(true);
                mReminderButtonInputField.setText(R.string.note_panel_reminder);
                mReminderButtonInputField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The argument true marks a new memo, so addReminder titles the event from
                        // the editor text and shows the time only on this button.
                        mHasCalendarPermission = PermissionUtils.hasGrantedPermission(mContext, Manifest.permission.WRITE_CALENDAR);
                        if (mHasCalendarPermission)
                            showDateSelectionDialog(true);
                        else {
                            PermissionUtils.requestPermission((QuickPageBaseActivity) mContext, Manifest.permission.WRITE_CALENDAR,
                                    200);
                            mWaitingForPermission = true;
                        }
                    }
                });
            }
        };
        mNoteContainer.setOnClickListener(clickListener);
        mNoteField.setOnClickListener(clickListener);


        // The card starts in its empty state, with the stamp, the reminder button and the icon
        // hidden and the whole card opening the editor.
        mTimeStamp.setVisibility(View.GONE);
        mReminderButton.setVisibility(View.GONE);
        mReminderIcon.setVisibility(View.GONE);

        if (!mNoteText.isEmpty()) {
            // if there are content added
            mNoteField.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.note_panel_text_size));
            mNoteField.setPadding(0, (int)mContext.getResources().getDimension(R.dimen.note_panel_note_content_margin_top), 0, 0);
            // Once the note has text the card stops acting as a tap-to-edit placeholder: the hint
            // drawable and both click listeners are removed, and the stamp and reminder button
            // appear.
            mNoteField.setCompoundDrawables(null, null, null, null);
            mNoteField.setOnClickListener(null);
            mNoteContainer.setOnClickListener(null);
            mTimeStamp.setVisibility(View.VISIBLE);
            mReminderButton.setVisibility(View.VISIBLE);
        }
        mNoteField.setText(mNoteText);

        // to retrieve max size from resource
        mMaxHeight = mContext.getResources().getDimensionPixelSize(R.dimen.quick_page_item_max_size);

        // a note with a fixed size (not -1) scrolls its content
        mContentScrolls = mSize != -1;

        // control the visibility of reminder icon
        updateReminderVisibility();
    }

    @Override
    public int getViewType() {
        return LauncherSettings.QuickPage.NOTE;
    }

    @Override
    public int getIndex() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.note_panel);
    }

    @Override
    public String getContent() {
        return mNoteText.isEmpty() ? "" : mNoteText;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public boolean hasScrollableContent() {
        return mContentScrolls;
    }

    @Override
    public boolean isEmpty() {
        // onPermissionsChanged uses this to tell a new memo from a saved note.
        return mNoteText.isEmpty();
    }

    @Override
    public View getParent() {
        return mParentView;
    }

    @Override
    public View getView() {
        return mNoteContainer;
    }

    @Override
    public View getEmptyView() {
        // There is no separate empty view, because the card itself draws its empty state.
        return null;
    }


    @Override
    public int getMinHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.note_panel_minimum_size);
    }

    @Override
    public int getMaxHeight() {
        // Returns the full-text height measured by verifyItemSize, not the current card height.
        return mOriginalHeight;
    }

    @Override
    public int getStandardHeight(int itemHeightGoal) {
        // The requested goal height is used unchanged.
        return itemHeightGoal;
    }

    @Override
    public void onItemViewAttached() {
        // The parent is the host container holding this card's root; nothing happens while the
        // card is detached.
        ViewGroup parent = (ViewGroup)mParentView.getParent();
        if (parent != null) {
            // A fixed size is applied as is. The value -1 resets the card to WRAP_CONTENT, so the
            // next layout measures its natural height, which verifyItemSize then caps.
            if (mSize != -1) {
                parent.getLayoutParams().height = mSize;
                parent.requestLayout();
            } else {
                // reset to wrap content and then check its size
                parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                parent.requestLayout();
            }
            verifyItemSize();
        }
    }

    @Override
    public void onItemResizeProgress(int height) {
        // Intermediate heights are ignored; only the final height is kept, in
        // onItemResizeFinished.
        return;
    }

    @Override
    public void onItemResizeFinished() {
        // The measured root height becomes the fixed size, so after any user resize mSize is no
        // longer -1. verifyItemSize checks the cap on the next layout, while the size change is
        // reported right away.
        mSize = mParentView.getMeasuredHeight();
        verifyItemSize();
        notifyItemSizeChanged();
    }

    @Override
    public void onUiComponentChanged() {
        return;
    }

    @Override
    public void onContainerVisibilityChanged(boolean visible) {
        return;
    }

    @Override
    public void onPermissionsChanged() {
        // The picker opens only while a request from this panel is pending and the permission
        // state differs from the one seen at tap time, for example false then and granted now. The
        // note counts as new when the editor is open and the saved text is empty.
        if (mHasCalendarPermission != PermissionUtils.hasGrantedPermission(mContext, Manifest.permission.WRITE_CALENDAR)
                && mWaitingForPermission) {
            boolean isNewMemo = mDialog.isShowing() && isEmpty();
            showDateSelectionDialog(isNewMemo);
            mWaitingForPermission = false;
        }
    }

    @Override
    public void onRemove() {
        Logger.d(LOG_TAG, "NotePanel removed, content:%s", mNoteText);
        // Removing a saved note deletes its calendar event; an unsaved reminder is handled by the
        // edit dialog's cancel listener.
        if (mHasAddedReminder && mReminderId >= 0)
            cancelReminder(mReminderId);
    }

    @Override
    public void onNewIntent() {
        // A new intent closes every open dialog, and clearing mWaitingForPermission keeps a later
        // grant from reopening the picker.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mWaitingForPermission = false;
        }
        if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
            mDatePickerDialog.dismiss();
        }
        if (mTimePickerDialog != null && mTimePickerDialog.isShowing()) {
            mTimePickerDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // keep the soft keyboard hidden while a date or time picker is showing
        if (mDatePickerDialog != null && mDatePickerDialog.isShowing())
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        if (mTimePickerDialog != null && mTimePickerDialog.isShowing())
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void verifyItemSize() {
        // Precondition: the root must already be attached to a parent, since the listener is
        // registered on the parent's tree observer.
        final ViewGroup parent = (ViewGroup)mParentView.getParent();
        // wait until the wrap content is finished, this is not necessary for resized notes but
        // is necessary for new created notes as they do not have a fixed size before
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // the size of parent is measured wrap_content, get the height
                // check if the measuredHeight is larger than the maximum height, if yes, make it scrollable
                if (parent.getHeight() > mMaxHeight) {
                    // Example: with a 600 px maximum, a wrapped height of 750 px is pinned to 600,
                    // stored as the fixed size, marked scrollable and reported.
                    parent.getLayoutParams().height = mMaxHeight;
                    parent.requestLayout();
                    mSize = mMaxHeight;
                    mContentScrolls = true;
                    notifyItemSizeChanged();
                }
                // Full-text height is the card height minus the scroll container plus the text
                // view inside it. For example, 500 - 300 + 420 = 620, which the next line then
                // caps to mMaxHeight.
                mOriginalHeight = parent.getHeight() - mNoteFieldContainer.getHeight() + mNoteField.getHeight();
                // making sure not over max height
                mOriginalHeight = Math.min(mOriginalHeight, mMaxHeight);
                // remove the global listener after waiting for the current view becomes wrap content
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Depending on whether there is current reminder(s) for the note, choose to show reminder
     * icon or show set-reminder button
     */
    void updateReminderVisibility() {
        if (mHasAddedReminder) {
            // The icon reuses the reminder-button flow, so tapping it picks a new time and
            // replaces the existing event.
            mReminderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHasCalendarPermission = PermissionUtils.hasGrantedPermission(mContext, Manifest.permission.WRITE_CALENDAR);
                    if (mHasCalendarPermission)
                        showDateSelectionDialog(false);
                    else {
                        PermissionUtils.requestPermission((QuickPageBaseActivity) mContext, Manifest.permission.WRITE_CALENDAR,
                                200);
                        mWaitingForPermission = true;
                    }
                }
            });
            mReminderButton.setVisibility(View.GONE);
            mReminderIcon.setVisibility(View.VISIBLE);
            // The label is an abbreviated span relative to now; with no positive time the icon
            // keeps its previous text.
            if (mReminderTime > 0) {
                String time = DateUtils.getRelativeTimeSpanString(mReminderTime,
                        System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL).toString();
                mReminderIcon.setText(time);
            }
        } else {
            // The set-reminder button is shown only for notes that have text.
            mReminderButton.setVisibility(mNoteText.isEmpty() ? View.GONE : View.VISIBLE);

            // set empty text here to ensure that in case previously there is reminder
            // but calendar event is deleted
            mReminderIcon.setVisibility(View.GONE);
            mReminderIcon.setText("");
        }
    }

    /**
     * Get formatted time to show in time stamp
     * @return local date representation
     */
    private String getFormattedTime(long time) {
        // Uses the device's medium date format for its locale, which drops the time of day.
        return DateFormat.getMediumDateFormat(mContext).format(time);
    }

    /**
     * Construct date selection dialog
     */
    private void showDateSelectionDialog(final boolean isNewMemo) {
        // The keyboard is hidden so the pickers are not covered. c starts at the current time,
        // which is used both as the picker defaults and to hold the chosen moment.
        final InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        final Calendar c = Calendar.getInstance();
        // After either picker closes, whether a value was chosen or not, the card's reminder views
        // are refreshed.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateReminderVisibility();
            }
        };
        // Cancelling a picker brings the keyboard back for the editor.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                imm.showSoftInput(mEditText, 0);
            }
        };
        // A chosen date opens the time picker, pre-set to the current hour and minute in the
        // device's 12- or 24-hour style.
        mDatePickerDialog = new DatePickerDialog(mContext, R.style.QuickPageNoteCalendarDialogStyle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                mTimePickerDialog = new TimePickerDialog(mContext, R.style.QuickPageNoteCalendarDialogStyle, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                        // Calendar.set keeps the current seconds and milliseconds, so the event
                        // starts within that minute rather than exactly on it.
                        c.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                        mReminderButtonInputField.setEnabled(false);
                        // For an existing note the previous event is deleted before the new one is
                        // written.
                        if (!isNewMemo && mReminderId >= 0)
                            cancelReminder(mReminderId);
                        addReminder(c, isNewMemo);
                        imm.showSoftInput(mEditText, 0);

                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(mContext));
                mTimePickerDialog.setOnCancelListener(cancelListener);
                mTimePickerDialog.setOnDismissListener(listener);
                mTimePickerDialog.show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog.setOnCancelListener(cancelListener);
        mDatePickerDialog.setOnDismissListener(listener);
        mDatePickerDialog.show();
    }

    /**
     * Add reminder using Calendar service, in the first calendar with owner access.
     * @param calendar time calendar
     * @param isNewMemo indicating if adding a reminder to a new memo
     */
    private void addReminder(final Calendar calendar, final boolean isNewMemo) {
        // A new memo takes its event title from the editor, since mNoteText is still empty.
        // mReminderTime is set at once on the calling thread, before the background insert runs.
        final String title = isNewMemo ? mEditText.getText().toString() : mNoteText;
        mReminderTime = calendar.getTimeInMillis();
        // Calendar provider calls run on TaskWorker's background thread, while toasts and view
        // changes are posted back with postUI.
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                // The permission is checked again here because it can be revoked between the tap
                // and this task running.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    mHasAddedReminder = false;
                    Logger.w(LOG_TAG, "Calendar permission not granted for adding Calendar event");
                    return;
                }
                final String[] calendarsProjection = new String[]{ CalendarContract.Calendars
                        ._ID, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL};
                // The query selects calendars with owner access, and only the first row's id is
                // used.
                Cursor managedCursor = mContext.getContentResolver().query(CalendarContract.Calendars
                                .CONTENT_URI, calendarsProjection,
                        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + "=" + CalendarContract.Calendars
                                .CAL_ACCESS_OWNER, null, null);

                final Uri event;

                // look for a calendar with owner access
                if (managedCursor != null && managedCursor.moveToFirst()) {
                    // if found calendar for the reminder, insert the event
                    int calendarId;
                    // The cursor is closed in finally, even when the column lookup throws.
                    try {
                        int idColumnIndex = managedCursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
                        calendarId = managedCursor.getInt(idColumnIndex);
                    } finally {
                        managedCursor.close();
                    }
                    ContentResolver cr = mContext.getContentResolver();
                    // create an event content value
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.DTSTART, calendar.getTimeInMillis());
                    // The event lasts one minute: it ends 60 * 1000 ms after the start.
                    values.put(CalendarContract.Events.DTEND, calendar.getTimeInMillis() + 60 * 1000);
                    values.put(CalendarContract.Events.TITLE, title);
                    values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                    values.put(CalendarContract.Events
                            .EVENT_TIMEZONE, TimeZone.getDefault().getID());
                    // HAS_ALARM marks the event for alerts; the matching reminder row is inserted
                    // once the event id is known.
                    values.put(CalendarContract.Events.HAS_ALARM, 1);
                    event = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    if (event == null) {
                        TaskWorker.get().postUI(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
                            }
                        });
                        mHasAddedReminder = false;
                    } else {
                        // The event id is the URI's last path segment; for example, .../events/42
                        // gives 42.
                        mReminderId = Long.parseLong(event.getLastPathSegment());
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put(CalendarContract.Reminders.EVENT_ID, mReminderId);
                        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        // The alert is set 0 minutes before the start, so it fires at the chosen
                        // time.
                        reminderValues.put(CalendarContract.Reminders.MINUTES, 0);
                        final Uri result = cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                        TaskWorker.get().postUI(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
                                    mHasAddedReminder = false;
                                } else {
                                    Toast.makeText(mContext, R.string.note_panel_reminder_set, Toast.LENGTH_SHORT).show();
                                    // A new memo only shows the time on the editor button, and the
                                    // id and time wait for Done to pass them to addNote. An
                                    // existing note marks the reminder added, refreshes its card
                                    // and reports the content change.
                                    if (isNewMemo) {
                                        String time = DateUtils.getRelativeTimeSpanString(mReminderTime,
                                                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL).toString();
                                        mReminderButtonInputField.setAllCaps(false);
                                        mReminderButtonInputField.setText(time);
                                    } else {
                                        mHasAddedReminder = true;
                                        updateReminderVisibility();
                                        notifyItemContentChanged();
                                    }
                                }
                            }
                        });
                        // Existing notes store the new time and id through LauncherModel at once,
                        // from the worker thread, without waiting for the UI post.
                        if (!isNewMemo) {
                            LauncherModel.addNoteReminder(mContext, mId, mReminderTime, mReminderId);
                        }
                    }
                } else {
                    // Reached when the cursor is null or no owner-access calendar exists; no event
                    // is created.
                    if (managedCursor != null)
                        managedCursor.close();
                    TaskWorker.get().postUI(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.note_panel_reminder_no_calendar, Toast.LENGTH_SHORT).show();
                        }
                    });
                    mHasAddedReminder = false;
                }
            }
        });
    }

    /**
     * Cancel the reminder / calendar event
     * @param eventId id of event that is to be cancelled
     */
    private void cancelReminder(final long eventId) {
        // The delete runs on the worker thread after the same permission check as addReminder.
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    mHasAddedReminder = false;
                    Logger.w(LOG_TAG, "Permission not granted for removing Calendar event");
                    return;
                }
                ContentResolver cr = mContext.getContentResolver();
                Uri deleteUri;
                // withAppendedId builds the event URI from its id; delete returns the number of
                // rows removed, which is logged.
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events
                        .CONTENT_URI, eventId);
                if (deleteUri != null) {
                    int result = cr.delete(deleteUri, null, null);
                    Logger.d(LOG_TAG, "cancel reminder id:%d result:%d", eventId, result);
                }
            }
        });
    }

    /**
     * After Done this reads -1, because the pending value was handed to addNote.
     */
    long getReminderTime() {
        return mReminderTime;
    }

    long getReminderId() {
        return mReminderId;
    }

    public interface NoteClickListener {

        void onNoteClick();
    }
}
