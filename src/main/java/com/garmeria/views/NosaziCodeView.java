/*
 * Lays out seven equal-width numeric EditTexts in one row and reads them back as a single
 * dash-joined code. All the fields share one editor listener, so pressing search in any field
 * sends the whole code to the NosaziListener set through setNosaziListener.
 */
package com.garmeria.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The renewal-code input: seven number fields, read as one code with the fields joined by dashes
 * (district first). The keyboard's search action hands the code to the listener.
 */
public class NosaziCodeView extends LinearLayout {

    private static final int FIELD_COUNT = 7;

    public interface NosaziListener {
        void OnSearch(String code);
    }

    /**
     * The constructor fills these in order, and index 0 holds the first part of the code.
     */
    private final EditText[] fields = new EditText[FIELD_COUNT];
    private NosaziListener nosaziListener;

    public NosaziCodeView(Context context) {
        this(context, null);
    }

    public NosaziCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Returning true marks the action as handled. For any other action, or when no listener is
        // set, it returns false and the keyboard's default handling stays.
        TextView.OnEditorActionListener search = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && nosaziListener != null) {
                    nosaziListener.OnSearch(getNosaziCode());
                    return true;
                }
                return false;
            }
        };
        for (int i = 0; i < FIELD_COUNT; i++) {
            fields[i] = new EditText(context);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            fields[i].setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            fields[i].setOnEditorActionListener(search);
            // A width of 0 with weight 1 splits the row evenly among the seven fields.
            addView(fields[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setTextBackgrounds(int resId) {
        for (EditText field : fields) {
            field.setBackgroundResource(resId);
        }
    }

    public void setNosaziListener(NosaziListener listener) {
        this.nosaziListener = listener;
    }

    /**
     * Fields 2, 13, 45, 12, 3, 0, 0 give "2-13-45-12-3-0-0". Blank fields still get their dash, so
     * seven blank fields give "------", and trim drops any spaces around each part.
     */
    public String getNosaziCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < FIELD_COUNT; i++) {
            if (i > 0) {
                code.append('-');
            }
            code.append(fields[i].getText().toString().trim());
        }
        return code.toString();
    }
}
