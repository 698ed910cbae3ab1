/*
 * Draws each cell of a month grid from the shared Roster.DayInfo list. The fragment hands the grid
 * a DayAdapter, and for every cell the adapter finds the entry with the same year, month and day
 * of month. With calendarType "accom" a cell shows the camp and room under the date. Any other
 * type, including null, shows the work status code and, for Pink, Yellow or Blue, that colour as
 * background. A flight icon marks days with at least one flight. Cells read calendarType each time
 * they are drawn, so a change shows on the next redraw.
 */
package com.weltanix.inflight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * Month calendar whose days are drawn from Roster.DayInfo: in type "roster" the work status code
 * on its colour, in type "accom" the camp and room; days with flights show the flight icon.
 */
public class CaldroidCustomFragment extends CaldroidFragment {

	/**
	 * Null until SetCalendarType is called; null or any value other than "accom" draws the roster
	 * view.
	 */
	private String calendarType;

	public void SetCalendarType(String type) {
		calendarType = type;
	}

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		// The fragment's extraData map is passed through to the adapter unchanged.
		return new DayAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}

	/**
	 * Linear scan of the whole list for every cell drawn. The first match wins, so a date listed
	 * twice shows only its first entry.
	 */
	private static DateRosterFlight getDayInfo(DateTime day) {
		// With no roster loaded, every cell falls back to the plain day number on white.
		if (Roster.DayInfo == null) return null;
		for (DateRosterFlight info : Roster.DayInfo) {
			if (info.TheDate.getYear() == day.getYear() && info.TheDate.getMonthOfYear() == day.getMonth()
					&& info.TheDate.getDayOfMonth() == day.getDay()) {
				return info;
			}
		}
		return null;
	}

	private class DayAdapter extends CaldroidGridAdapter {

		DayAdapter(Context context, int month, int year, Map<String, Object> caldroidData,
				Map<String, Object> extraData) {
			super(context, month, year, caldroidData, extraData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell still holds its old text, icon and colour, which is why each of them
			// is set again below.
			View cell = convertView;
			if (cell == null) {
				cell = LayoutInflater.from(context).inflate(R.layout.day_item, parent, false);
			}
			TextView txtDate = (TextView) cell.findViewById(R.id.txtDayDate);
			ImageView imgIcon = (ImageView) cell.findViewById(R.id.imgDayIcon);
			View rlDay = cell.findViewById(R.id.rlDay);

			DateTime day = datetimeList.get(position);
			String text = String.valueOf(day.getDay());
			int background = Color.WHITE;
			// Cleared first so a recycled cell that once showed a flight does not keep the icon.
			imgIcon.setImageDrawable(null);
			// Days from the neighbouring months that pad the grid are drawn grey.
			txtDate.setTextColor(day.getMonth() == month ? Color.BLACK : Color.GRAY);

			DateRosterFlight info = getDayInfo(day);
			if (info != null) {
				RosterDay rd = info.TheRosterDay;
				// A day with flights but no roster day gets only the icon.
				if (rd != null && "accom".equals(calendarType)) {
					// cleanNullString turns null or the text "null" into empty, so a day with no
					// camp still adds its blank lines.
					text += "\n" + Common.cleanNullString(rd.CampName) + "\n" + Common.cleanNullString(rd.RoomName);
				} else if (rd != null) {
					text += "\n" + Common.cleanNullString(rd.WorkStatusCode);
					// Any other colour name, or null, leaves the cell white.
					if ("Pink".equals(rd.WorkStatusColour)) background = context.getResources().getColor(R.color.pink);
					if ("Yellow".equals(rd.WorkStatusColour)) background = context.getResources().getColor(R.color.yellow);
					if ("Blue".equals(rd.WorkStatusColour)) background = context.getResources().getColor(R.color.blue);
				}
				if (info.TheFlights != null && !info.TheFlights.isEmpty()) {
					imgIcon.setImageResource(R.drawable.flight_black32);
				}
			}
			txtDate.setText(text);
			rlDay.setBackgroundColor(background);
			return cell;
		}
	}
}
