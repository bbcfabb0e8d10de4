/*
 * Edits a free-form parameter value in a settings row. The field is created lazily, switches to a
 * number keyboard for the Integer type, and check validates its trimmed text by the parameter
 * type.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.Utils;

/**
 * Значение параметра в строке окна настроек: поле ввода, числовое для Integer
 */
public class SettingsParameterValue implements ParameterControl {

    private final String name;
    private final String value;
    private final String type;
    private EditText control;

    public SettingsParameterValue(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    @Override
    public View getControl(Context context) {
        if (control == null) {
            control = new EditText(context);
            control.setSingleLine(true);
            // The parameter name is set as the view tag.
            control.setTag(name);
            // Only the exact type string "Integer" gets a number-only input type.
            if ("Integer".equals(type)) {
                control.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            control.setText(value);
        }
        return control;
    }

    /**
     * @return true, если значение подходит к типу параметра
     */
    @Override
    public boolean check() {
        String text = getValue();
        // Integer text passes when Utils.tryParseInt gives zero or more, address text must be host
        // and port separated by a colon, and every other type passes.
        switch (type) {
            case "Integer":
                return Utils.tryParseInt(text) >= 0;
            case DeviceParameters.TYPE_PARAM_ADDRESS:
                return Utils.isInetAddress(text, ":");
            default:
                return true;
        }
    }

    @Override
    public String getValue() {
        // The text is trimmed, so surrounding spaces never reach check or the saved value.
        return control == null ? value : control.getText().toString().trim();
    }
}
