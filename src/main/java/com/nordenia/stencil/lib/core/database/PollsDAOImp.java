/*
 * Finds the next poll a subscriber should answer and decides whether a poll's access lists admit
 * the current account. findPolls selects polls that are active now and not yet recorded as read
 * for this subscriber in the polls_readed table, earliest start first. It passes each poll through
 * assetHasValidACLOrClearances, then loads that poll's options from polls_options and returns the
 * first poll it builds. The access check combines an ACL of subscriber-account GUIDs with realm
 * and ring clearances matched against the supplied clearance levels. A null result means no poll
 * qualified.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollsDAOImp implements PollsDAO {

	private static final Logger LOG = LoggerFactory.getLogger(PollsDAOImp.class);

	private SQLiteDatabase db;

	public PollsDAOImp(final SQLiteDatabase aDb) {
		db = aDb;
	}

	@Override
	public Poll findPolls(final String asubscriberId, final ClearanceLevelVOList clearanceLevels) {

		LOG.trace("findPolls");

		Poll poll = null;
		Cursor cursor1 = null;
		Cursor cursor2 = null;

		// currentDate is the wall clock shifted by the local zone offset. At UTC+2, 7200000 ms is
		// added, so startat and expiresat are compared against local-time milliseconds.
		long currentDate = new Date().getTime();
		Calendar mCalendar = Calendar.getInstance();
		int TZoffset = mCalendar.getTimeZone().getOffset(currentDate);
		currentDate = currentDate + (long) TZoffset;

		// The getters below read these by position: 9 is acl, 10 is clearences and 11 is
		// mandatory. Reordering this array changes what each getter reads.
		String[] columns1 = new String[] {
				"id",
				"body",
				"assetid",
				"expiresat",
				"multiplechoice",
				"publishedat",
				"startat",
				"subject",
				"updatedat",
				"acl",
				"clearences",
				"mandatory"};
		String[] columns2 = new String[] {
				"id",
				"body",
				"sequence",
				"showTextBox"};

		try {
			//Query for Poll
			String columnsList1 = columns1[0];
			for (int i = 1; i < columns1.length; i++) {
				columnsList1 = columnsList1 + "," + columns1[i];
			}
			String stmt1 = "SELECT " + columnsList1;
			stmt1 += " FROM polls";
			stmt1 += " WHERE id NOT IN (";
			// The subquery drops any poll whose id is already in polls_readed for this subscriber,
			// which is the only bound parameter. currentDate is spliced into the SQL as a number.
			stmt1 += "SELECT " + ReadTableInfo.POLL.getEntityIdAttribute() + " FROM " + ReadTableInfo.POLL.getTableName();
			stmt1 += " WHERE " + ReadTableInfo.POLL.getSubscriberIdAttribute() + "=?)";
			stmt1 += " AND startat <= " + currentDate + " AND " + currentDate + " <= expiresat";
			stmt1 += " ORDER BY startat ASC";
			cursor1 = db.rawQuery(stmt1, new String[]{asubscriberId});
			while (cursor1.moveToNext()) {
				// Polls the account may not see are skipped before their options are queried.
				if(assetHasValidACLOrClearances(cursor1.getString(9),cursor1.getString(10),clearanceLevels) == false){continue;}
				//Query for Poll Option
				String columnsList2 = columns2[0];
				for (int i = 1; i < columns2.length; i++) {
					columnsList2 = columnsList2 + "," + columns2[i];
				}
				String stmt2 = "SELECT " + columnsList2;
				stmt2 += " FROM polls_options";
				stmt2 += " WHERE pollid=?";

				if (cursor2!=null) {cursor2.close();}
				cursor2 = db.rawQuery(stmt2, new String[]{cursor1.getString(0)});

				List<PollOption> optionsList = new ArrayList<>();
				while (cursor2.moveToNext()) {
					// showTextBox is stored as an integer, and only the value 1 counts as true.
					boolean showTextbox = (cursor2.getInt(3) == 1) ? true : false;
					PollOption option = PollOption.create(cursor2.getString(0),cursor2.getString(1),cursor2.getInt(2),showTextbox);
					optionsList.add(option);
				}
				poll = Poll.create(cursor1.getString(0),cursor1.getString(1),cursor1.getString(2),cursor1.getLong(3),cursor1.getInt(4),cursor1.getLong(5),cursor1.getLong(6),cursor1.getString(7),cursor1.getLong(8),optionsList,cursor1.getInt(11));
				// The loop stops at the first poll built, which, given the ORDER BY, is the
				// earliest-starting visible one.
				if(poll!=null)break;
			}
		} finally {
			// An earlier cursor2 is closed before a new one is opened, so one close here is
			// enough.
			if (cursor1!=null) {cursor1.close();}
			if (cursor2!=null) {cursor2.close();}
		}

		return poll;
	}

	/**
	 * Reads the milliseconds between the opening parenthesis and either a '-' or the final two
	 * characters. With a '-', the two digits after it are read as hours and added: (1000-02) gives
	 * 1000 + 2*3600000 = 7201000. (5000)/ gives 5000, and the exact text null gives 0.
	 */
	private long getDateLong(String stringDate){

		long intValue=0;

		if(!stringDate.equals("null")){

			int timeZoneIndex = stringDate.indexOf("-");
			if(timeZoneIndex!=-1){
				long timeStampLong = Long.valueOf(stringDate.substring(stringDate.indexOf("(")+1, timeZoneIndex));
				long timeZone = Long.valueOf(stringDate.substring(timeZoneIndex+1, timeZoneIndex+3));

				timeZone = timeZone*1000*60*60;
				intValue = timeStampLong + timeZone;

			}
			else{
				intValue = Long.valueOf(stringDate.substring(stringDate.indexOf("(")+1, stringDate.length()-2));
			}

		}

		return intValue;
	}


	/**
	 * Returns true only when both checks pass. An empty acl or clearances string leaves its check
	 * passing.
	 */
	private boolean assetHasValidACLOrClearances(String acl, String clearances,ClearanceLevelVOList clearanceLevelVOList){


		boolean checkACL = true;
		boolean checkClearances = true;
		String accountCode = "";

		try {
			//Get an account instance from the account handling service
			accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
		} catch (LeapException e) {
			LOG.error("feedEntryHasValidACLOrClearances() failed", e);
		}

		//----------------------------------------------------------
		// Check if the ACL is valid
		//----------------------------------------------------------
		if (acl.length() > 0) {
			// split
			String[] aclList = acl.split(";");
			if (aclList != null && aclList.length != 0) {
				// reject if we didn't find a matching ACL
				checkACL = false;

				Context context = MobileLibraryFactory.getInstance().getContext();
				SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				String subId = session.getString("currentSubscriber", null);

				// The expected ACL entry is the GUID of a string that joins the account code with
				// the subscriber id saved in the Session preferences. Any element equal to it
				// admits the caller.
				String subAccId = "SubscriberAccount:AccountCode" + accountCode + ":SubscriberId" + subId;
				subAccId = GUID.string2GUID(subAccId);

				for (int iii = 0; iii < aclList.length; iii++) {
					String acl_element = aclList[iii];
					if (acl_element.equals(subAccId))  {
						checkACL = true;
					}
				}
			}
		}

		//----------------------------------------------------------
		// Check if the Clearance is valid
		//----------------------------------------------------------
		if (clearances.length() > 0) {
			// split
			String[] clearanceList = clearances.split(";");
			// Each clearance entry has the form realm|ring. One entry that matches a supplied
			// level on both realm and ring, ignoring case, admits the caller. For example, EU|3
			// matches a level with realm eu and ring 3.
			if (clearanceLevelVOList.size() != 0 || clearanceList != null && clearanceList.length != 0) {
				// reject if we didn't find a matching Clearance
				checkClearances = false;
				for (int iii = 0; iii < clearanceList.length; iii++) {
					String clearance = clearanceList[iii];
					int idx = clearance.indexOf("|");
					if(idx > -1) {
						String real = clearance.substring(0, idx);
						String ring = clearance.substring(idx+1,clearance.length() );
						for (int i = 0; i< clearanceLevelVOList.size(); i++) {
							ClearanceLevelVO clearanceVO = clearanceLevelVOList.get(i);
							if (clearanceVO.realm.equalsIgnoreCase(real) && ("" + clearanceVO.ring).equalsIgnoreCase(ring)) {
								checkClearances = true;
							}
						}
					} else {
						// An entry without a '|' rejects the whole list at once, even after an
						// earlier match.
						checkClearances = false;
						break;	
					}
				}
			} else {
				// This branch is reached when splitting gives no entries, as for the text ; alone,
				// and the level list is empty.
				checkClearances = true;
			}
		}

		return checkACL && checkClearances;

	}
}
