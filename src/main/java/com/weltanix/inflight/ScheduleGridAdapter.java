package com.weltanix.inflight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ScheduleGridAdapter extends BaseAdapter {
	
	private Context context;
	private List<ScheduleItem> gridItems;
	
	public ScheduleGridAdapter(Context context, List<ScheduleItem> gridItems) {
		this.context = context;
		this.gridItems = gridItems;
	}

	@Override
	public int getCount() {
		return gridItems.size();
	}

	@Override
	public Object getItem(int position) {
		return gridItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled view is cleared and filled like a new one, so it keeps nothing of the day it
		// showed before.
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.day_item, null);
		}
		View gridView = convertView;
		ScheduleItem item;
		
		item = gridItems.get(position);
		gridView.setTag(item);
		
		TextView txtDate = (TextView) gridView.findViewById(R.id.txtDayDate);
		txtDate.setText("");
		txtDate.setTextColor(Color.BLACK);
		// check there is a record for the date
		if (item.date != null) {
			

			// Date.getDate is the day of the month. getMonth is zero-based, hence the +1
			// below; for example, January is 0 and is passed as 1.
			String date = item.date.getDate() + "";
			// add month to first of month
			if (item.date.getDate() == 1) {
				date += " " + Common.getMonthName(item.date.getMonth() + 1);
			}
			
			// weekends red
			if (item.date.getDay() == 6 || item.date.getDay() == 0) {
				txtDate.setTextColor(context.getResources().getColor(R.color.red));
			}
				
			txtDate.setText(date);
		}

		
		// set the roster or travel icon
		ImageView imgIcon = (ImageView) gridView.findViewById(R.id.imgDayIcon);
		RelativeLayout rlayoutDay = (RelativeLayout) gridView.findViewById(R.id.rlDay);
		imgIcon.setImageDrawable(null);
		rlayoutDay.setBackgroundColor(Color.TRANSPARENT);
		
		// roster icon depends on whether a camp is set
		if (item.type.equals("Roster")) {
			if (item.camp != null && !item.camp.equals("")) {
				imgIcon.setImageResource(R.drawable.home_grey32);
			} else {
				imgIcon.setImageResource(R.drawable.accom_black32);	
			}		
		} else if (item.type.equals("Travel")) {
			imgIcon.setImageResource(R.drawable.flight_black32);
		}
		
		// change row colours to match roster code
		if (item.workCodeColour.equals("Pink")){
			rlayoutDay.setBackgroundColor(context.getResources().getColor(R.color.pink));
		}
		
		if (item.workCodeColour.equals("Yellow")){
			rlayoutDay.setBackgroundColor(context.getResources().getColor(R.color.yellow));
		}
		
		if (item.workCodeColour.equals("Blue")){
			rlayoutDay.setBackgroundColor(context.getResources().getColor(R.color.blue));
		}
		
		
		return convertView;
	}

		
}
