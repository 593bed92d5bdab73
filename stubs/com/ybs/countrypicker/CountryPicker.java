// Stand-in for CountryPicker (com.ybs.countrypicker), written from the app's call sites.
package com.ybs.countrypicker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A dialog listing the countries of Locale.getISOCountries() by display name, with a search field.
 * Choosing one calls the listener with its name and ISO code; there is no dial code table ("")
 * and no flag art (0).
 */
public class CountryPicker extends DialogFragment {
    private static final String TITLE = "dialogTitle";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, dialogTitle);
        picker.setArguments(arguments);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<Country> all = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            all.add(new Country(new Locale("", code).getDisplayCountry(), code));
        }
        Collections.sort(all, (a, b) -> a.name.compareToIgnoreCase(b.name));

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, 0);

        TextView title = new TextView(getContext());
        title.setText(getArguments() == null ? "" : getArguments().getString(TITLE));
        title.setTextSize(20);
        root.addView(title);

        EditText search = new EditText(getContext());
        search.setHint("Search");
        search.setSingleLine(true);
        root.addView(search);

        final ArrayAdapter<Country> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(all));
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Country country = adapter.getItem(position);
            if (listener != null && country != null) listener.onSelectCountry(country.name, country.code, "", 0);
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (400 * getResources().getDisplayMetrics().density)));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim().toLowerCase(Locale.getDefault());
                adapter.clear();
                for (Country country : all) {
                    if (country.name.toLowerCase(Locale.getDefault()).contains(query)) adapter.add(country);
                }
            }
        });
        return root;
    }

    private static final class Country {
        final String name;
        final String code;

        Country(String name, String code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
