/*
 * Builds one name/value control row for every annotated parameter marked to be shown, keeps the
 * rows by parameter name and by display order, and reads the edited values back. The constructor
 * reflects over the fields of DeviceParameters and ServiceParameters and takes current values from
 * a ServiceParameters instance loaded by AndroidUtils.readConfig. For enum and on/off types it
 * picks a list control, and a free value control otherwise. fillLayout puts the rows into a layout
 * in order, and invalidate, which the owning activity also calls, re-applies visibility from the
 * chosen connection type. getCurrentSettings returns the values keyed by parameter name, or null
 * when the IP address is invalid.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.galtatra.parameters.AnnoParameters;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.util.AndroidUtils;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

public class SettingsParameterControlManager {

	private static final String LOG_TAG = SettingsParameterControlManager.class.getSimpleName();
	private static Log logger = Log.getInstance();
	/**
	 * Keyed by annotation name in insertion order, so getCurrentSettings emits parameters in
	 * field-scan order.
	 */
	Map<String, ParameterControlSet> ParameterSetByName;
	/**
	 * Rows are grouped by their annotation order; the TreeMap iterates groups in the key's natural
	 * order, and each list keeps scan order within its group.
	 */
	TreeMap<AnnoParameters.PARAM_ORDER, ArrayList<ParameterControlSet> > ViewOrder;
	private Activity Context;

	SettingsParameterControlManager(Activity context)
	{
		ParameterSetByName = new LinkedHashMap<>(32);
		ViewOrder = new TreeMap<>();
		Context = context;
		ServiceParameters serviceParameters = new ServiceParameters();
		AndroidUtils.readConfig(serviceParameters);
		Class[] systemClass = {DeviceParameters.class, ServiceParameters.class};
		for (Class cls: systemClass)
		{
			for (Field f: cls.getDeclaredFields()) {
				if (f.isAnnotationPresent(AnnoParameters.class)) {
					AnnoParameters myAnno = f.getAnnotation(AnnoParameters.class);
					if (myAnno != null) {
						try
						{
							if (myAnno.show())
							{
								f.setAccessible(true);
								String Name = myAnno.name();
								String Value;

								ParameterControlSet set = new ParameterControlSet();
								set.NameControl = new SettingsParameterName(Name);
								// A null field value throws here; the catch below then skips just
								// this field and logs it, as it does for any other per-field
								// failure.
								Value = convertParamValueBasedOnFieldType(f.get(serviceParameters).toString(), myAnno.type());
								if (myAnno.type().equals(DeviceParameters.TYPE_PARAM_ENUM) || myAnno.type().equals(DeviceParameters.TYPE_PARAM_ON_OFF))
								{
									// Enum and on/off parameters with no enum mapped in
									// getEnumByAnnoName get no row at all.
									if (getEnumByAnnoName(Name) == null) continue;
									set.ValueControl = new SettingsParameterList(Name, Value, getEnumByAnnoName(Name).getEnumConstants());
								}
								else
								{
									set.ValueControl = new SettingsParameterValue(Name, Value, myAnno.type());
								}
								ParameterSetByName.put(Name, set);

								ArrayList<ParameterControlSet> orderedList = ViewOrder.get(myAnno.order());
								if (orderedList != null)
								{
									orderedList.add(set);
								}
								else
								{
									orderedList = new ArrayList<>();
									orderedList.add(set);
									ViewOrder.put(myAnno.order(), orderedList);
								}
							}
						}
						catch (Throwable e)
						{
							logger.e(e.getMessage());
							logger.e(getClass().getName(), e);
						}
					}
				}
			}
		}
	}

	private void setConnectionFieldsVisibility()
	{
		try
		{
			ParameterControlSet set = ParameterSetByName.get(DeviceParameters.PARAM_CONNECTION);

			if (set != null)
			{
				// Missing rows for the IP address or Bluetooth name throw here and are logged by
				// the catch; an unknown connection value leaves the earlier flags as they were.
				String value = set.ValueControl.getValue();

				if (value.equals(DeviceParameters.Connection.IP.toString()))
				{
					ParameterSetByName.get(DeviceParameters.PARAM_IPADDRESS).Visible = true;
					ParameterSetByName.get(DeviceParameters.PARAM_BT_NAME).Visible = false;
				}
				else if (value.equals(DeviceParameters.Connection.COM.toString()))
				{
					ParameterSetByName.get(DeviceParameters.PARAM_IPADDRESS).Visible = false;
					ParameterSetByName.get(DeviceParameters.PARAM_BT_NAME).Visible = false;
				}
				else if (value.equals(DeviceParameters.Connection.BT.toString()))
				{
					ParameterSetByName.get(DeviceParameters.PARAM_IPADDRESS).Visible = false;
					ParameterSetByName.get(DeviceParameters.PARAM_BT_NAME).Visible = true;
				}
				else
				{
					logger.e("Unknown connection type! " + value);
				}
			}
		}
		catch (Throwable e)
		{
			logger.e("Unknown parameter!");
		}

		// Flags are applied to every row even when the connection lookup failed.
		for ( Map.Entry<String, ParameterControlSet> controlSetEntry : ParameterSetByName.entrySet()) {
			ParameterControlSet set = controlSetEntry.getValue();
			set.setControlVisibility();
		}
	}

	public void fillLayout(LinearLayout l)
	{
		LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);
		l.removeAllViews();

		for (Map.Entry<AnnoParameters.PARAM_ORDER, ArrayList<ParameterControlSet>> orderedView : ViewOrder.entrySet() ) {
			ArrayList<ParameterControlSet> list = orderedView.getValue();
			for (ParameterControlSet set : list) {
				l.addView(set.getControl(), paramsTextView);
			}
		}

		// Visibility is applied after the rows are added, so the connection type already selected
		// takes effect on first display.
		invalidate();
	}

	public void invalidate()
	{
		setConnectionFieldsVisibility();
	}

	public Map<String, String> getCurrentSettings()
	{
		Map<String, String> settings = new LinkedHashMap<>(32);

		for ( Map.Entry<String, ParameterControlSet> controlSetEntry : ParameterSetByName.entrySet()) {

			ParameterControlSet set = controlSetEntry.getValue();

			// an invalid IP address rejects the whole settings set
			if (set.NameControl.getValue().equals(DeviceParameters.PARAM_IPADDRESS) && !Utils.isInetAddress(set.ValueControl.getValue(), ":"))
			{
				settings.clear();
				return null;
			}
			settings.put(set.NameControl.getValue(), set.ValueControl.getValue());
		}
		return settings;
	}

	private String convertParamValueBasedOnFieldType(String paramValue, String valueType)
	{
		String value;

		switch (valueType)
		{
			case DeviceParameters.TYPE_PARAM_ADDRESS:
				value = paramValue.substring(1);
				break;
			case DeviceParameters.TYPE_PARAM_YES_NO:
				// Any case of "true" gives "Yes" and every other text gives "No"; ON_OFF below
				// maps the same way to "ON" or "OFF".
				value = (paramValue.equalsIgnoreCase("true") ? "Yes" : "No");
				break;
			case DeviceParameters.TYPE_PARAM_ON_OFF:
				value = (paramValue.equalsIgnoreCase("true") ? "ON" : "OFF");
				break;
			default:
				value = paramValue;
		}
		return value;
	}

	/**
	 * Returns null for names with no mapping, which makes the constructor skip that parameter.
	 */
	private Class<? extends Enum> getEnumByAnnoName(String annoName)
	{
		Class<? extends Enum> enumClass = null;
		switch (annoName)
		{
			case ServiceParameters.PARAM_LOG_TYPE:
				enumClass = Log.LogLevel.class;
				break;
			case DeviceParameters.PARAM_IS_MODE_CDC:
			case DeviceParameters.PARAM_TRIPLEACK:
				enumClass = DeviceParameters.OnOff.class;
				break;
			case DeviceParameters.PARAM_CONNECTION:
				enumClass = DeviceParameters.Connection.class;
				break;
		}
		return enumClass;
	}

	private class ParameterControlSet
	{
		/**
		 * Cleared by setConnectionFieldsVisibility for the connection-dependent rows; every other
		 * row stays visible.
		 */
		boolean Visible = true;
		LinearLayout Control = null;
		ParameterControl NameControl;
		ParameterControl ValueControl;

		private void setControlVisibility()
		{
			NameControl.getControl(Context).setVisibility(Visible ? View.VISIBLE : View.GONE);
			ValueControl.getControl(Context).setVisibility(Visible ? View.VISIBLE : View.GONE);
		}

		/**
		 * When no row is stored, wraps the name control and value control side by side in a new
		 * horizontal row, weighting the name 1.5 and the value 1.0, after applying the current
		 * visibility flag to both.
		 */
		View getControl()
		{
			if (Control != null)
			{
				setControlVisibility();
				return Control;
			}
			LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);
			LinearLayout.LayoutParams paramsEditView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			LinearLayout tr = new LinearLayout(Context);
			tr.setOrientation(LinearLayout.HORIZONTAL);

			setControlVisibility();

			tr.addView(NameControl.getControl(Context), paramsTextView);
			tr.addView(ValueControl.getControl(Context), paramsEditView);
			return tr;
		}
	}

}
