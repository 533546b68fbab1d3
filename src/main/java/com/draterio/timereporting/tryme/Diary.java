/*
 * In-memory mock of the diary service that keeps day records and project, wage code and work order
 * rows in four maps keyed by day Date, all guarded by one lock. put stores what the client sends:
 * each sent day clears its project and wage code rows, then rows with positive hours are added
 * under their day, and work order rows are matched by objId to replace or remove stored ones. get
 * walks each day from StartDayDate to EndDayDate inclusive and gathers the stored day and rows
 * into one response record. For past weekdays with no project rows, get invents an 8-hour project
 * row and keeps it. Lookups rely on exact Date equality, so put must use the same time of day that
 * get derives from StartDayDate.
 */
package com.draterio.timereporting.tryme;

import com.draterio.appframework.cloud.MockResource;
import com.draterio.timereporting.cloud.DiaryDayResource;
import com.draterio.timereporting.cloud.DiaryProjectRowResource;
import com.draterio.timereporting.cloud.DiaryResource;
import com.draterio.timereporting.cloud.DiaryWageCodeRowResource;
import com.draterio.timereporting.cloud.DiaryWorkOrderRowResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Diary extends MockResource<DiaryResource> {
    
    /**
     * Every get and put runs inside this lock, because both read and write the four HashMaps,
     * which are not thread-safe.
     */
    private final Object serviceLock = new Object();
    
    /**
     * Day records by exact Date; get reuses and updates an entry, while put replaces it with the
     * client's object.
     */
    private HashMap<Date, DiaryDayResource> dayMap;
    /**
     * Project rows per day. A key with an empty list means put sent the day with no rows, and get
     * then adds no default row.
     */
    private HashMap<Date, List<DiaryProjectRowResource>> projectMap;
    private HashMap<Date, List<DiaryWageCodeRowResource>> wageCodeMap;
    /**
     * Work order rows per day; unlike the other row maps, put keeps these when a day is resent and
     * edits them row by row by objId.
     */
    private HashMap<Date, List<DiaryWorkOrderRowResource>> workOrderMap;
    
    public Diary() {
    	initializeMaps();
    }
    
    /**
     * Uses only StartDayDate and EndDayDate from clientData. The response lists hold the stored
     * objects themselves, so changing them changes the mock's state.
     */
    @Override
    public DiaryResource[] get(DiaryResource clientData, Class<DiaryResource> classOfT) {
    	synchronized (serviceLock) {
	    	// Calculating what today is
	    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    	int year = cal.get(Calendar.YEAR);
	    	int month = cal.get(Calendar.MONTH);
	    	int day = cal.get(Calendar.DATE);
	    	// Clearing to the epoch before set(year, month, day) zeroes the time fields, so today
	    	// is midnight GMT of the current date; for example, 15:30 GMT becomes 00:00 of the
	    	// same day.
	    	cal.setTimeInMillis(0);
	    	cal.set(year, month, day);	
	    	Date today = cal.getTime();
	    	
	    	// From here cal tracks the day being visited; its GMT zone decides DAY_OF_WEEK and
	    	// where each added day falls.
	    	cal.setTime(clientData.StartDayDate);
	    	
	    	DiaryResource responseRecord = new DiaryResource();
	    	responseRecord.days = new ArrayList<DiaryDayResource>();
	        responseRecord.projectRows = new ArrayList<DiaryProjectRowResource>();
	        responseRecord.wageCodeRows = new ArrayList<DiaryWageCodeRowResource>();
	        responseRecord.workOrderRows = new ArrayList<DiaryWorkOrderRowResource>();
	        
	        Date thisDate = cal.getTime();
	        // The range is inclusive: a Monday start and a Wednesday end with the same time of day
	        // visit three days, and a start after the end gives empty lists.
	        while (thisDate.compareTo(clientData.EndDayDate) <= 0) {
	        	int weekDay = cal.get(Calendar.DAY_OF_WEEK);
	        	
	        	// Adding or setting the day
	        	DiaryDayResource dd;
	        	// A day that was never stored gets a fresh record, which is saved so that later
	        	// calls see the same object.
	        	if (dayMap.containsKey(thisDate)) {
	        		dd = dayMap.get(thisDate);
	        	} else {
		        	dd = new DiaryDayResource();
		        	dayMap.put(thisDate, dd);
	        	}
	    		// dayDate and scheduledHours are rewritten on every get, including on records that
	    		// put stored.
	    		dd.dayDate = cal.getTime();
	        	
	        	// Setting scheduled hours for weekends to zero.
	        	if (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY) {
		    		dd.scheduledHours = 0;
	        	} else {
		    		dd.scheduledHours = 8;
	        	}
	        	responseRecord.days.add(dd);
	    		
	    		// Getting the project rows
	    		if (projectMap.containsKey(thisDate)) {
	    			for (DiaryProjectRowResource dpr : projectMap.get(thisDate)) {
	    				responseRecord.projectRows.add(dpr);
	    			}
	    		} else {
	    			// If no hours for this day, put in some default hours for weekdays before today
	    			if (thisDate.compareTo(today) < 0 && weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY) {
	    				// Only past weekdays with no key at all get the default. For example, in a
	    				// range ending tomorrow, a weekday yesterday gets one 8-hour row, while
	    				// today gets none.
	    				DiaryProjectRowResource dpr = new DiaryProjectRowResource();
	    				dpr.dayDate = cal.getTime();
	    				dpr.activityDesc = "Implementation";
	    				dpr.activityShortName = "TEIMP.EXT.10";
	    				dpr.hours = 8;
	    				dpr.invoiceComments = "";
	    				dpr.internalComments = "";
	    				dpr.objId = generateGuid();
	    				dpr.objVersion = "1";
	    				dpr.projectDesc = "Customer Application"; 
	    				dpr.projectId = "TEIMP";
	    				dpr.reportCode = "WORK";
	    				dpr.subProjectDesc = "Extended Features";
	    				dpr.subProjectId = "EXT";
	    				
	    				responseRecord.projectRows.add(dpr);
	    				
	    				ArrayList<DiaryProjectRowResource> rows = new ArrayList<DiaryProjectRowResource>();
	    				rows.add(dpr);
	    				// Storing the default makes it persist, so a later get returns the same
	    				// row and objId instead of building a new one.
	    				projectMap.put(thisDate, rows);						
	    			}
	    		}
	        	
	    		// Getting wage code rows
	    		if (wageCodeMap.containsKey(thisDate)) {
	    			for (DiaryWageCodeRowResource dwcr : wageCodeMap.get(thisDate)) {
	    				responseRecord.wageCodeRows.add(dwcr);
	    			}
	    		}
	        	
	    		// Getting work order rows
	    		if (workOrderMap.containsKey(thisDate)) {
	    			for (DiaryWorkOrderRowResource dwor : workOrderMap.get(thisDate)) {
	    				responseRecord.workOrderRows.add(dwor);
	    			}
	    		}
	        	// Moves one calendar day in GMT and keeps the time of day of StartDayDate.
	        	cal.add(Calendar.DATE, 1);
	        	thisDate = cal.getTime();
	        }
	        
	        return new DiaryResource[] { responseRecord };
    	}
    }

	/**
	 * Days are applied before rows, so rows in the same call land in the lists those days just
	 * created.
	 */
	@Override
	public DiaryResource[] put(DiaryResource clientData, Class<DiaryResource> classOfT) {
    	synchronized (serviceLock) {
    		
	    	// A null list is skipped, and the same holds for each row list below.
	    	if (clientData.days != null) {
		    	for (DiaryDayResource dd : clientData.days) {
		    		// Replacing the day
		    		// We reset all project rows and wage code rows for the given day when a new day comes in.
		    		// The client sends only its unsent work order rows, so the stored ones are kept.
		        	projectMap.put(dd.dayDate, new ArrayList<DiaryProjectRowResource>());
		        	wageCodeMap.put(dd.dayDate, new ArrayList<DiaryWageCodeRowResource>());
		        	// The list is created only when absent, so the removal loop below always finds
		        	// a list for a sent day.
		        	if (!workOrderMap.containsKey(dd.dayDate)) {
		        		workOrderMap.put(dd.dayDate, new ArrayList<DiaryWorkOrderRowResource>());
		        	}
		    		// The client's day object itself becomes the stored record that get later
		    		// returns and updates.
		    		dayMap.put(dd.dayDate, dd);
		    		
		    	}
	    	}
	    	
	    	// Replacing the project rows
	    	if (clientData.projectRows != null) {
	    		for (DiaryProjectRowResource dpr : clientData.projectRows) {
	    			// Rows with zero or negative hours are dropped; together with the reset, this
	    			// removes them from the day.
	    			if (dpr.hours > 0) {
	        			// A missing or empty objId gets a generated one, and because clientData is
	        			// returned, the client sees the new id.
	        			if (dpr.objId == null || dpr.objId.length() == 0) {
	        				dpr.objId = generateGuid();
	        			}
	    				// The row's dayDate must already be a key in projectMap, normally from a
	    				// day sent in the same call.
	    				projectMap.get(dpr.dayDate).add(dpr);
	    			}
	    		}
	    	}
	    	
	    	// Replacing the wage code rows
	    	if (clientData.wageCodeRows != null) {
	    		for (DiaryWageCodeRowResource dwcr : clientData.wageCodeRows) {
	    			if (dwcr.hours > 0) {
	        			if (dwcr.objId == null || dwcr.objId.length() == 0) {
	        				dwcr.objId = generateGuid();
	        			}
	    				// As with project rows, dayDate must already be a key in wageCodeMap.
	    				wageCodeMap.get(dwcr.dayDate).add(dwcr);
	    			}
	    		}
	    	}
	    	
	    	// Replacing the work order rows
	    	if (clientData.workOrderRows != null) {
	    		for (DiaryWorkOrderRowResource dwor : clientData.workOrderRows) {
	    			// A row sent again replaces the stored row with its objId, or removes it when
	    			// its hours are zero.
	    			Iterator<DiaryWorkOrderRowResource> stored = workOrderMap.get(dwor.dayDate).iterator();
	    			// A null objId removes nothing; otherwise every stored row with that objId is
	    			// removed.
	    			while (dwor.objId != null && stored.hasNext()) {
	    				if (dwor.objId.equals(stored.next().objId)) {
	    					stored.remove();
	    				}
	    			}
	    			// A zero-hour row stops after the removal; a row with positive hours is added
	    			// back, with a new objId if it had none.
	    			if (dwor.hours > 0) {
	        			if (dwor.objId == null || dwor.objId.length() == 0) {
	        				dwor.objId = generateGuid();
	        			}
	    				workOrderMap.get(dwor.dayDate).add(dwor);
	    			}
	    		}
	    	}
	    	
	        // Returns the client's own record, now with any generated objIds filled in.
	        return new DiaryResource[] { clientData };
    	}
	}
	
    /**
     * Called only from the constructor, where all maps are still null, so it always creates four
     * empty maps.
     */
    private void initializeMaps() {
    	// Diagnosing if we need to create the maps
    	if (projectMap == null || wageCodeMap == null || workOrderMap == null) {
    		// If we are going to create the maps some data will be lost 
    		dayMap = new HashMap<Date, DiaryDayResource>();
    		projectMap = new HashMap<Date, List<DiaryProjectRowResource>>();
    		wageCodeMap = new HashMap<Date, List<DiaryWageCodeRowResource>>();
    		workOrderMap = new HashMap<Date, List<DiaryWorkOrderRowResource>>();
    	}
    }
    
	private String generateGuid() {
		// Takes the top 64 bits of a random UUID and writes them as a decimal string of at most 19
		// digits, not a full UUID.
		return Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
	}

}
