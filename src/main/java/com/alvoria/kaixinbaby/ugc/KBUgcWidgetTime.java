/*
 * Lets the user choose a date for the post, shown in timeTextView and kept in calendar. onInit
 * creates the calendar at the current time and opens a DatePickerDialog on tap. onEnter may
 * replace the date with a set_ctime value from the entry data, and then redraws the label.
 * getValue returns that moment as Unix seconds in a map under the ctime key.
 */
package com.alvoria.kaixinbaby.ugc;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.util.KBUtils;
import com.alvoria.sdk.utils.KXJson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class KBUgcWidgetTime extends KBUgcWidget {
	private TextView timeTextView;
	private Calendar calendar;
	/**
	 * Date string taken from bootinfo and parsed as yyyy-MM-dd.
	 */
	private String setTimeString;
	
	public KBUgcWidgetTime(Context context) {
		super(context);
	}

	public KBUgcWidgetTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBUgcWidgetTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	int getContainerId() {
		return R.layout.ugc_widget_time;
	}
	
	@Override
	public void onEnter(Object object) {
		// Only a HashMap holding a userinfo map with a bootinfo KXJson changes the date; any other
		// argument just redraws the label.
		if (object != null && object instanceof HashMap<?, ?>) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String, Object>)object;
			if (data.containsKey("userinfo")) {
				HashMap<String, Object> userInfo = (HashMap<String, Object>)data.get("userinfo");
				KXJson bootjson = (KXJson)userInfo.get("bootinfo");
				if (bootjson != null) {
					if (bootjson.getStringForKey("set_ctime") != null) {
						setTimeString = bootjson.getStringForKey("set_ctime");
					}
					
					// A parsed date sets the calendar to midnight of that day in the default time
					// zone; an unparsable string is logged and the calendar keeps its value.
					if (setTimeString != null && setTimeString.length() > 0) {
						DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Date date = dateformat.parse(setTimeString);
							calendar.setTime(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					// The widget is hidden whenever bootinfo is present, whether or not a date was
					// parsed.
					this.setVisibility(View.INVISIBLE);
				}
			}

		}
		// calendar is created in onInit, which must have run before this point.
		onDateSet();
	}

	@Override
	protected void onInit() {
		timeTextView = (TextView)findViewById(R.id.home_text_time);
		
		calendar = Calendar.getInstance();
    	View button = findViewById(R.id.ugc_widget_time_container);
    	button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KBUgcWidgetMan.getInstance().onFocus(KBUgcWidgetTime.this);

				DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						// Only year, month and day change; the calendar keeps its time of day.
						calendar.set(year, monthOfYear, dayOfMonth);
						KBUgcWidgetTime.this.onDateSet();
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
	}
	
	private void onDateSet() {
		String currString = KBUtils.getDateString(calendar);
		timeTextView.setText(currString);
	}

	@Override
	public Object getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Milliseconds are divided by 1000 and the fraction dropped, so 86400999 ms gives "86400".
		map.put("ctime", String.valueOf(calendar.getTimeInMillis() / 1000));
		return map;
	}

	@Override
	public String getKey() {
		return SUBMIT_KEY_CONTENT;
	}
	
}
