/*
 * Builds its children in code: a tint, then a panel holding a bar (back button and query field)
 * over the suggestion list; the panel, added later, lies above the tint. showSearch and
 * closeSearch toggle the panel and keyboard, flip searchOpen so that repeated calls do nothing,
 * and notify the SearchViewListener; the tint is left as setTintViewVisible last set it. Each edit
 * runs the adapter's filter with this view as listener, and onFilterComplete shows the list only
 * when rows came back; the search action submits the query.
 */
package com.lorlalor.radyokulesi.view.search;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;

/**
 * Search overlay: a bar with a back button and the query field, the adapter's suggestions below it,
 * and a tint over the content behind. Typing runs the adapter's filter; the view itself stays
 * visible and only its parts are shown and hidden.
 */
public class RKMaterialSearchView extends FrameLayout implements Filter.FilterListener {

    /**
     * The return value of onQueryTextChange is ignored by this view.
     */
    public interface OnQueryTextListener {
        /**
         * Returning false closes the search; true keeps it open.
         */
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final View tintView;
    private final LinearLayout searchPanel;
    private final EditText queryText;
    private final ListView suggestionList;
    private ListAdapter adapter;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    /**
     * Set only by showSearch and closeSearch.
     */
    private boolean searchOpen;

    public RKMaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintView = new View(context);
        // ARGB color: alpha 0x99 (153 of 255, about 60%) over black.
        tintView.setBackgroundColor(0x99000000);
        tintView.setVisibility(GONE);
        tintView.setOnClickListener(v -> closeSearch());
        addView(tintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        searchPanel = new LinearLayout(context);
        searchPanel.setOrientation(LinearLayout.VERTICAL);
        searchPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.app_background_window));
        searchPanel.setElevation(AppUtils.dpToPixels(context, 4));
        // Clickable so that taps on the panel are consumed and do not reach the tint below, whose
        // click would close the search.
        searchPanel.setClickable(true);
        searchPanel.setVisibility(GONE);
        addView(searchPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Bar and back button are 56 dp, converted to pixels for the screen density.
        searchPanel.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(context, 56)));

        ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(R.drawable.abc_ic_ab_back_material);
        backButton.setBackground(null);
        backButton.setContentDescription(context.getString(R.string.close));
        backButton.setOnClickListener(v -> closeSearch());
        int buttonSize = AppUtils.dpToPixels(context, 56);
        bar.addView(backButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

        queryText = new EditText(context);
        queryText.setBackground(null);
        queryText.setSingleLine(true);
        queryText.setInputType(InputType.TYPE_CLASS_TEXT);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the clearing in closeSearch, which refilters with
                // an empty query.
                onQueryChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        queryText.setOnEditorActionListener(this::onEditorAction);
        // Zero width with weight 1 gives the field all the width left after the back button.
        bar.addView(queryText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        suggestionList = new ListView(context);
        // Hidden until a filter completes with at least one row.
        suggestionList.setVisibility(GONE);
        searchPanel.addView(suggestionList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Submits for any action id or key event and returns true, consuming it.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        submitQuery();
        return true;
    }

    /**
     * The filter gets the query as a String, which is what the adapters' filters read it as.
     */
    private void onQueryChanged(CharSequence query) {
        // With an adapter that is not Filterable nothing is filtered, and the list's visibility is
        // left unchanged.
        if (adapter instanceof Filterable) {
            ((Filterable) adapter).getFilter().filter(query.toString(), this);
        }
        if (queryTextListener != null) {
            queryTextListener.onQueryTextChange(query.toString());
        }
    }

    /**
     * An empty query is ignored. The listener decides whether the search stays open.
     */
    private void submitQuery() {
        CharSequence query = queryText.getText();
        // A query of only spaces counts as empty: the trimmed length of "  " is 0.
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            // With no listener, or one returning false, the search closes after a submit.
            if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query.toString())) {
                closeSearch();
            }
        }
    }

    @Override
    public void onFilterComplete(int count) {
        suggestionList.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        suggestionList.setAdapter(adapter);
        // Suggestions for a query typed before the adapter came are filtered now.
        if (adapter != null && queryText.length() > 0) {
            onQueryChanged(queryText.getText());
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestionList.setOnItemClickListener(listener);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setTintViewVisible(boolean visible) {
        tintView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setHint(CharSequence hint) {
        queryText.setHint(hint);
    }

    /**
     * Keeps the bar below the status bar and the suggestions above the keyboard.
     */
    public void applyInsets(Insets insets) {
        // The padding insets every child, tint and panel alike.
        setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    /**
     * The first row of the current suggestions, or null when there is none.
     */
    public Object getFirstSuggestionIfExists() {
        // Reads the adapter, not the list, so it returns a row even while the list is hidden.
        if (adapter != null && adapter.getCount() > 0) {
            return adapter.getItem(0);
        }
        return null;
    }

    public void showSearch() {
        // Repeated calls neither refocus nor notify the listener again.
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        searchPanel.setVisibility(VISIBLE);
        // Focus comes first so that the keyboard attaches to the query field.
        queryText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(queryText, InputMethodManager.SHOW_IMPLICIT);
        }
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    /**
     * Clears the query, hides the keyboard and the panel, then tells the listener.
     */
    public void closeSearch() {
        if (!searchOpen) {
            return;
        }
        // Cleared before the text is reset, so the onQueryTextChange with an empty string that
        // setText(null) triggers already sees isSearchOpen() as false.
        searchOpen = false;
        queryText.setText(null);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
        }
        queryText.clearFocus();
        suggestionList.setVisibility(GONE);
        searchPanel.setVisibility(GONE);
        // The listener hears of the close last, after the panel and list are hidden.
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }
}
