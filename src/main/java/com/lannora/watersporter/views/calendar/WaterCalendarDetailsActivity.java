package com.lannora.watersporter.views.calendar;

import android.os.Bundle;

import com.lannora.watersporter.LannoraActivity;

/**
 * Started from the calendar with "eventId" and "week" extras; neither is read here.
 */
public class WaterCalendarDetailsActivity extends LannoraActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
