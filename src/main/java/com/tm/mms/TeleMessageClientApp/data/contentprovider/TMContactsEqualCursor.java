/*
 * Scans the wrapped cursor once at construction and stores the underlying positions of matching
 * rows in mRows. Every move then maps a filtered position onto an underlying one, so callers see a
 * smaller cursor with the matches in their original order.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows a cursor to the rows whose column at columnIndex holds one of the given numbers, compared
 * as phone numbers (a LIKE on the number's tail finds candidates; this keeps the real matches).
 */
public class TMContactsEqualCursor extends CursorWrapper {
    /**
     * Underlying row positions of the matches, in ascending order; an index into this list is the
     * position callers see.
     */
    private final List<Integer> mRows = new ArrayList<>();
    /**
     * The filtered position: -1 before the first row and mRows.size() after the last.
     */
    private int mPosition = -1;

    public TMContactsEqualCursor(Cursor cursor, String[] numbers, int columnIndex) {
        super(cursor);
        // The scan leaves the wrapped cursor at its end, so callers must move this wrapper before
        // reading. The break adds a row that matches several numbers only once.
        if (cursor.moveToFirst()) {
            do {
                String value = cursor.getString(columnIndex);
                for (String number : numbers) {
                    if (value != null && PhoneNumberUtils.compare(value, number)) {
                        mRows.add(cursor.getPosition());
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        if (position < 0 || position >= mRows.size()) {
            // Out-of-range targets clamp to -1 or size and leave the wrapped cursor where it is.
            // For example, with 3 matches, moveToNext from 2 asks for 3, sets mPosition to 3, and
            // isAfterLast becomes true.
            mPosition = position < 0 ? -1 : mRows.size();
            return false;
        }
        mPosition = position;
        return super.moveToPosition(mRows.get(position));
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mRows.size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0 && !mRows.isEmpty();
    }

    @Override
    public boolean isLast() {
        return mPosition == mRows.size() - 1 && !mRows.isEmpty();
    }

    @Override
    public boolean isBeforeFirst() {
        return mPosition < 0;
    }

    @Override
    public boolean isAfterLast() {
        return mPosition >= mRows.size();
    }
}
