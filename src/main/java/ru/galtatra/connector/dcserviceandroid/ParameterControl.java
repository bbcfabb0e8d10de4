/*
 * Supplies a View for a given context, a boolean check and a string value.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;
import android.view.View;

public interface ParameterControl {
    View getControl(Context context);
    boolean check();
    String getValue();
}
