/*
 * Shows a parameter with fixed choices as a spinner in the settings screen and reports changes.
 * The view is built once on first request and preselects the entry whose text equals the stored
 * value. Each selection sends a local broadcast naming the parameter, and receivers then read the
 * current choice through getValue.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Значение параметра из списка (перечисление, ON/OFF) в строке окна настроек; смена значения
 * рассылается локально как value_update_spinner с именем параметра в "Parameter"
 */
public class SettingsParameterList implements ParameterControl {

    private final String name;
    private final String value;
    /**
     * The choices are shown and compared through their toString text.
     */
    private final Object[] values;
    private Spinner control;

    public SettingsParameterList(String name, String value, Object[] values) {
        this.name = name;
        this.value = value;
        this.values = values;
    }

    @Override
    public View getControl(final Context context) {
        // The spinner is built only once; later calls return the same view, even with another
        // context.
        if (control == null) {
            control = new Spinner(context);
            // The parameter name is set as the view tag.
            control.setTag(name);
            ArrayAdapter<Object> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            control.setAdapter(adapter);
            // When no entry matches, the spinner keeps its default selection; when several match,
            // the last one stays selected.
            for (int i = 0; i < values.length; i++) {
                if (values[i].toString().equals(value)) {
                    control.setSelection(i);
                }
            }
            control.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The broadcast carries only the parameter name; the new value has to be read
                    // through getValue.
                    Intent intent = new Intent(context.getString(R.string.value_update_spinner));
                    intent.putExtra("Parameter", name);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // the value stays
                }
            });
        }
        return control;
    }

    @Override
    public boolean check() {
        // Every choice in the list is accepted.
        return true;
    }

    @Override
    public String getValue() {
        // Before the spinner exists, or with nothing selected, the stored value is returned.
        return control == null || control.getSelectedItem() == null ? value : control.getSelectedItem().toString();
    }
}
