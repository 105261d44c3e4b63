/*
 * Keeps per-day, per-technology byte counters in the UsageData table and sums them over report
 * windows. AccumulateData adds a call's bytes to the row for the current day and techtype,
 * inserting that row when none exists. GetAccumulatedData picks a window from the mode, a private
 * Calculate helper turns it into from and to calendars, and CalculateData sums BytesIn plus
 * BytesOut over the matching rows. Day strings in "yyyy-MM-dd" form sort in date order, so the SQL
 * range comparisons work as date comparisons. Every method uses the m_DBNetworks handle given to
 * the constructor, and RemoveRecordsOlderThan and RemoveAllRecords prune the same table.
 */
package com.dallenia.nwd.db;

import android.database.Cursor;
import android.database.SQLException;

import com.dallenia.nwd.log.MNDLog;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MNDDBDataUsage {
    // Usage days are stored as "yyyy-MM-dd" strings in the UsageData table.
    
    private MNDDBNetworks      m_DBNetworks = null;
    /**
     * Days added to the current date when AccumulateData picks the row to write: 0 means today and
     * -1 yesterday. The summing and pruning methods do not read it and use the real current date.
     */
    private int                m_DeltaDay = 0;  // for unit test.
    
    public MNDDBDataUsage(MNDDBNetworks DBNetworks)
    {
        m_DBNetworks = DBNetworks;
    }
    
    /**
     * Sets the database object to null.  This function is meant mainly
     *  for unit testing when it is necessary to close and re-open the
     *  database during the test.
     */
    public void ResetDBInstance() {
    	MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter ResetDBInstance");
        m_DBNetworks = null;
    }
    
    /**
     * This will empty out all of the records from the UsageData table.
     */
    public void RemoveAllRecords()
    {
    	MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter RemoveAllRecords");
    	String strDeleteAllQuery	= "DELETE FROM UsageData";
    	
	    m_DBNetworks.execSQL(strDeleteAllQuery);
    }
    
    /**
     * The offset stays in effect for every later AccumulateData call until it is set again.
     */
    public void ChangeCurrentDayForUnitTest(int DeltaDay)
    {
        m_DeltaDay = DeltaDay;
    }
    
    /**
     * Repeated calls on one day build one running total per techtype. Example: a row holding 100
     * in and 50 out, plus a call with 10 and 5, becomes 110 and 55.
     */
    public void AccumulateData(double Bytesin, double Bytesout, int techtype)
    {
		MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter AccumulateData" + 
				" Bytesin=" + Bytesin + " Bytesout=" + Bytesout + " techtype=" + techtype);

        Calendar DateNow = Calendar.getInstance();
        Format formatterDate = new SimpleDateFormat ("yyyy-MM-dd");
       
        boolean     bRecords = false;
        
        // For Unit test, Change Day.
        DateNow.add(Calendar.DATE, m_DeltaDay);
        // The same formatted day string is used in this select and in the later update or insert,
        // so all three address the same row.
        String strQuery1		= "SELECT BytesIn, BytesOut, TechType FROM UsageData where (UsageDay = '" +
 		formatterDate.format(DateNow.getTime()) + "' AND TechType = '" + techtype + "');";
       Cursor cur = m_DBNetworks.rawQuery(strQuery1, null); 
       try {
        	// A cursor with rows leads to an update based on the first row's totals, and a null or
        	// empty cursor leads to an insert.
        	if ((cur != null) && cur.getCount() > 0) {
        		bRecords = cur.moveToFirst();
        		if (bRecords) {
        			// if exist, Update.
        			double curBytesIn = cur.getDouble(0);
        			double curBytesOut = cur.getDouble(1);
        			
        			double newBytesIn = curBytesIn + Bytesin;
        			double newBytesOut = curBytesOut + Bytesout;
        			
        			String strUpdateQuery		= "UPDATE UsageData SET BytesIn = '" + 
        					newBytesIn + "', BytesOut = " + newBytesOut + " WHERE (UsageDay = '"  
        			 + formatterDate.format(DateNow.getTime()) +
        			 "' AND TechType = '" + techtype + "');";
        			m_DBNetworks.execSQL(strUpdateQuery);
        		}
        		else {
        			// This is error.
        			MNDLog.v("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: No Record to UPDATE.");
        		}
        	}
        	else {
        		// Insert
        		String strInsertQuery		= "INSERT OR IGNORE INTO UsageData (UsageDay, BytesIn, BytesOut, TechType) values ('" + 
   			 		formatterDate.format(DateNow.getTime()) + "', '" + Bytesin + "', '" + Bytesout + "', '" +
   			 		techtype + "');";
        	    // With OR IGNORE, SQLite skips this insert rather than failing when it would break
        	    // a constraint on the table.
        	    m_DBNetworks.execSQL(strInsertQuery);    
        	}
        }
       	catch( SQLException e ) {
       		// A failed query or write is logged and swallowed, so the bytes from this call are not
       		// recorded. The finally block still closes the cursor.
       		MNDLog.d("MNDLOG_JAVA_MNDDBDatausage", "SQLException caught in AccumulateData.");
       	} finally {
       		if (cur != null) {
       			cur.close();
       		}
       	}
     }
    
    /**
     * Selects the window that GetAccumulatedData sums. None gives 0.
     */
    public enum ReportGenerationMode
    {
        None,
        BY_BILLING_CYCLE, 
        MONTHLY, 
        BIWEEKLY, 
        WEEKLY, 
        DAILY,
        ALL_RECORDS        
    }
    
    /**
     * Sums BytesIn plus BytesOut for techtype 3 over the window chosen by mode. Returns 0 when no
     * rows match and -1.0 when CalculateData catches an SQLException.
     */
    public double GetAccumulatedData(ReportGenerationMode mode, Date startdate)
    {
    	double dCalculatedData = 0;
    	
    	// A billing cycle needs a start day, so without one the last seven days are summed
    	// instead.
    	if ((mode == ReportGenerationMode.BY_BILLING_CYCLE) && (startdate == null)) {
    		// Change Mode to Weekly.
    		MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter GetAccumulatedData. Mode = " + mode.name() + " but, NO start billing date!!");
    		mode = ReportGenerationMode.WEEKLY;
    	}
    	MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter GetAccumulatedData. Mode = " + mode.name());
    	
    	switch (mode) {
        case ALL_RECORDS:
            dCalculatedData = CalculateAllData(3);
            break;
        case BY_BILLING_CYCLE:
        	dCalculatedData = CalculateBillingCycleData(startdate, 3);
            break;
        case MONTHLY:
        	dCalculatedData = CalculateMonthlyData(3);
            break;
        case BIWEEKLY:
        	dCalculatedData = CalculateBiWeeklyData(3);
            break;
        case WEEKLY:
        	dCalculatedData = CalculateWeeklyData(3);
            break;
        case DAILY:            
        	dCalculatedData = CalculateTodayData(3);
            break;
        // Here None is logged as an error before returning 0. The three-argument overload returns
        // 0 for None without logging.
        case None:
            {
            	MNDLog.e("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: GetAccumulatedData." + "Mode = " + mode.name());
            }
            return 0;
        default:
            return 0;
    	}
	
    	return dCalculatedData;
    }
 
    /**
     * Same dispatch and weekly fallback as the overload above, but for the caller's techtype.
     */
    public double GetAccumulatedData(ReportGenerationMode mode, Date startdate, int techtype)
    {
    	double dCalculatedData = 0;
    	
    	if ((mode == ReportGenerationMode.BY_BILLING_CYCLE) && (startdate == null)) {
    		// Change Mode to Weekly.
    		MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter GetAccumulatedData. Mode = " + mode.name() + " but, NO start billing date!!");
    		mode = ReportGenerationMode.WEEKLY;
    	}
    	MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter GetAccumulatedData. Mode = " + mode.name());
    	
    	switch (mode) {
        case ALL_RECORDS:
            dCalculatedData = CalculateAllData(techtype);
            break;
        case BY_BILLING_CYCLE:
        	dCalculatedData = CalculateBillingCycleData(startdate, techtype);
            break;
        case MONTHLY:
        	dCalculatedData = CalculateMonthlyData(techtype);
            break;
        case BIWEEKLY:
        	dCalculatedData = CalculateBiWeeklyData(techtype);
            break;
        case WEEKLY:
        	dCalculatedData = CalculateWeeklyData(techtype);
            break;
        case DAILY:            
        	dCalculatedData = CalculateTodayData(techtype);
            break;
        case None:
        default:
            return 0;
    	}
	
    	return dCalculatedData;
    }
    
    /**
     * Keeps today and the nDays - 1 days before it. Example: nDays 7 puts the cutoff six days back
     * and deletes every row with an earlier day string. nDays 1 keeps only today, and nDays 0
     * moves the cutoff to tomorrow, so today's rows are deleted too.
     */
    public void RemoveRecordsOlderThan(int nDays)
    {
    	MNDLog.i("MNDLOG_JAVA_MNDDBDatausage", "Datausage_Tracking: Enter RemoveRecordsOlderThan " + nDays + " days");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -(nDays - 1));
        Format formatterDate = new SimpleDateFormat ("yyyy-MM-dd");

        String strDeleteQuery		= "DELETE FROM UsageData WHERE (UsageDay < '" + 
			 		formatterDate.format(day.getTime()) +
			 		"');";
        m_DBNetworks.execSQL(strDeleteQuery);
    }
    
    /**
     * The cycle starts at midnight on the most recent occurrence of startdate's day of month and
     * ends now. Example: with billing day 15, today being the 20th gives the 15th of this month,
     * and today being the 10th gives the 15th of last month.
     */
    private double CalculateBillingCycleData(Date startdate, int techtype)
    {
        Calendar currDay = Calendar.getInstance(); 
        Calendar billStartDay = Calendar.getInstance(); 
        // Only the day of month is taken from startdate. Its month and year play no part.
        int billingDate = startdate.getDate();
        int maxMonthNumDays = billStartDay.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // A billing day beyond this month's length is clamped, so day 31 in a 30-day month starts
        // the cycle on the 30th.
        if (billingDate > maxMonthNumDays) {
        	billStartDay.set(Calendar.HOUR_OF_DAY, 0);
        	billStartDay.set(Calendar.MINUTE, 0);
        	billStartDay.set(Calendar.SECOND, 0);
        	billStartDay.set(Calendar.MILLISECOND, 0);
        	billStartDay.set(Calendar.DATE, maxMonthNumDays);
        }
        else {
        	billStartDay.set(Calendar.HOUR_OF_DAY, 0);
        	billStartDay.set(Calendar.MINUTE, 0);
        	billStartDay.set(Calendar.SECOND, 0);
        	billStartDay.set(Calendar.MILLISECOND, 0);
            billStartDay.set(Calendar.DATE,  billingDate);
        }

        // If startDate > current Day, Start Date should be the previous month. 
        if (billStartDay.after(currDay)) {

            // Going back from February: decrement the year and set month 12, which the
            // lenient calendar rolls over to January of the original year.
        	billStartDay.set(Calendar.DATE, 1); // Changed Date to 1. Or else, problem might occurs with Calendar.
            // The day was set to 1 just before the month changes. A lenient calendar would
            // otherwise carry a day such as 31 past the end of a shorter month into the month
            // after.
            if (billStartDay.get(Calendar.MONTH) == Calendar.FEBRUARY) {
                billStartDay.set(Calendar.YEAR, billStartDay.get(Calendar.YEAR) - 1);
                billStartDay.set(Calendar.MONTH, 12);
            }
            else {
            	billStartDay.set(Calendar.MONTH, billStartDay.get(Calendar.MONTH) - 1);
            }
            // The clamp is taken again using the length of the month just moved to. Example:
            // billing day 31 with a 30-day previous month starts the cycle on that month's 30th.
            maxMonthNumDays = billStartDay.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (billingDate > maxMonthNumDays) {
            	billStartDay.set(Calendar.DATE, maxMonthNumDays);
            }
            else {
            	billStartDay.set(Calendar.DATE,  billingDate);
            }
        }
    	
    	return CalculateData(billStartDay, currDay, techtype);
    }
    
    /**
     * Null bounds make CalculateData drop the date filter and sum every stored day for techtype.
     */
    private double CalculateAllData(int techtype)
    {
    	return CalculateData(null, null, techtype);
    }

    private double CalculateMonthlyData(int techtype)
    {
       Calendar toDay = Calendar.getInstance();
       Calendar fromDay = Calendar.getInstance();
       // Both bounds are inclusive, so the window is thirty days: today plus the 29 days before
       // it.
       fromDay.add(Calendar.DATE, -29);
    
       return CalculateData(fromDay, toDay, techtype);
    }
    
    private double CalculateBiWeeklyData(int techtype)
    {
        Calendar toDay = Calendar.getInstance();
        Calendar fromDay = Calendar.getInstance();
        // Fourteen days including today.
        fromDay.add(Calendar.DATE, -13);                                  
        return CalculateData(fromDay, toDay, techtype);    	
    }

    private double CalculateWeeklyData(int techtype)
    {
    	Calendar toDay = Calendar.getInstance();
    	Calendar fromDay = Calendar.getInstance();                                             
    	// Seven days including today.
    	fromDay.add(Calendar.DATE, -6);                                  
    	return CalculateData(fromDay, toDay, techtype);    	
    }

    private double CalculateTodayData(int techtype)
    {
    	Calendar currentDay = Calendar.getInstance();
    	// Passing one calendar as both bounds limits the range to today's date string.
    	return CalculateData(currentDay, currentDay, techtype);    	
    }
    
    /**
     * Both bounds are inclusive and compared only as "yyyy-MM-dd" strings, so time of day is
     * ignored. If either bound is null, all days for techtype are summed. No rows gives 0; an
     * SQLException is logged and gives -1.0, as when no database is present.
     */
    private double CalculateData(Calendar fromDay, Calendar toDay, int techtype)
    {
       double accumulatedData = 0.0;
       Format formatterDate = new SimpleDateFormat ("yyyy-MM-dd");
       String strQuery1;
       boolean bRecords = false;
       
       // A date range is applied only when both bounds are given. If either bound is null, the
       // query filters on techtype alone.
       if ((fromDay != null) && (toDay != null)) {
    	   strQuery1 = "SELECT BytesIn, BytesOut FROM UsageData WHERE (UsageDay >= '" +
    	   formatterDate.format(fromDay.getTime()) + "' AND UsageDay <= '" + 
    	   formatterDate.format(toDay.getTime()) + "' AND TechType = '" + techtype + "');";       
       }
       else {
    	   strQuery1 = "SELECT BytesIn, BytesOut FROM UsageData WHERE (TechType = '" + techtype + "');";            
       }
       Cursor cur = m_DBNetworks.rawQuery(strQuery1, null);
       try {
       	// Each row adds both of its columns to the total. The loop ends when moveToNext returns
       	// false after the last row.
       	if ((cur != null) && cur.getCount() > 0) {
       		bRecords = cur.moveToFirst();
       		while (bRecords) {      			 
       		    double curBytesIn = cur.getDouble(0);
       			double curBytesOut = cur.getDouble(1);
       			accumulatedData = accumulatedData + curBytesIn + curBytesOut;      
       			bRecords = cur.moveToNext();
       		}
       	}
       }
      	catch( SQLException e ) {
      		MNDLog.d("MNDLOG_JAVA_MNDDBDatausage", "SQLException thrown in CalculateData.");
      		// -1.0 lets callers tell a failed query from an empty range, which gives 0.0. Any
      		// partial sum built before the exception is discarded.
      		accumulatedData = -1.0;
      	}	finally {
      		if (cur != null) {
       			cur.close();
      		}
      	}
    
       return accumulatedData;       
    }
}
