/*
 * Shows a parameter's name as a label in a settings row. The label is created once, always passes
 * the check, and reports the name as its value.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Имя параметра в строке окна настроек
 */
public class SettingsParameterName implements ParameterControl {

    private final String name;
    private TextView control;

    public SettingsParameterName(String name) {
        this.name = name;
    }

    @Override
    public View getControl(Context context) {
        // Built lazily once; later calls return the same label.
        if (control == null) {
            control = new TextView(context);
            control.setText(name);
        }
        return control;
    }

    @Override
    public boolean check() {
        return true;
    }

    @Override
    public String getValue() {
        // The value of a label is its name.
        return name;
    }
}
