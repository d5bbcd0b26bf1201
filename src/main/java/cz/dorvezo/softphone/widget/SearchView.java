/*
 * A horizontal layout holding one single-line EditText that fills the row. Every edit reaches the
 * SearchViewListener as the full text after the change, and the back key, caught before the input
 * method sees it, goes to the BackPressListener. startInput focuses the field and opens the
 * keyboard; clear empties the text, which itself reports an empty string to the listener, and
 * closes the keyboard.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;

/** A search field shown over the home toolbar; reports each text change to its listener. */
public class SearchView extends LinearLayout {

    public interface SearchViewListener {
        void onSearchTextChanged(String text);
    }

    public interface BackPressListener {
        void onBackPressed();
    }

    private final EditText mInput;
    private SearchViewListener mListener;
    private BackPressListener mBackPressListener;

    public SearchView(Context context) {
        super(context);
        mInput = new EditText(context);
        mInput.setHint(R.string.search_hint);
        mInput.setSingleLine(true);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null until setSearchViewListener is called; edits before that are not reported.
                if (mListener != null) {
                    mListener.onSearchTextChanged(s.toString());
                }
            }
        });
        // Width zero with weight 1 lets the field take the whole width of the row.
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setSearchViewListener(SearchViewListener listener) {
        mListener = listener;
    }

    public void setBackPressListener(BackPressListener listener) {
        mBackPressListener = listener;
    }

    /** Back while typing closes the search instead of only hiding the keyboard. */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Both the down and the up event are consumed, so neither reaches the keyboard; the
        // listener fires once, on release. Without a listener back behaves as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mBackPressListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mBackPressListener.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void startInput() {
        mInput.requestFocus();
        getContext().getSystemService(InputMethodManager.class).showSoftInput(mInput, 0);
    }

    public void clear() {
        mInput.setText("");
        getContext().getSystemService(InputMethodManager.class).hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
