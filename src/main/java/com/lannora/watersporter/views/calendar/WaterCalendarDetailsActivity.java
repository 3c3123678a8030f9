package com.lannora.watersporter.views.calendar;

import android.os.Bundle;
import android.widget.TextView;

import com.lannora.baseobjects.Event;
import com.lannora.watersporter.LannoraActivity;
import com.lannora.watersporter.R;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Started from the calendar with "eventId" and "week" extras; shows the event whose id came in
 * "eventId", read from the Event table the calendar stores its events in.
 */
public class WaterCalendarDetailsActivity extends LannoraActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = 3;
		setContentView(R.layout.a_watercalendardetail);
		try {
			ArrayList<Event> events = new Event().getFromDb(this, "Id = ?", new String[] {getIntent().getStringExtra("eventId")});
			if (events != null) {
				Event event = events.get(0);
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				((TextView) findViewById(R.id.lblTitle)).setText(event.Title);
				((TextView) findViewById(R.id.lblDate)).setText(format.format(event.StartDateTime) + " - " + format.format(event.EndDateTime));
				((TextView) findViewById(R.id.lblMessage)).setText(event.Description);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
