package com.draterio.dev;

import java.util.HashMap;

public class Timer {

	// Public constants, calculate times:
	public static final long ONE_DAY = 86400000000000l;
	/**
	 * All constants are in nanoseconds to match System.nanoTime(). ONE_DAY above is 24 × ONE_HOUR.
	 */
	public static final long ONE_HOUR = 3600000000000l;
	public static final long ONE_MINUTE = 60000000000l;
	public static final long ONE_SECOND = 1000000000l;
	public static final long ONE_MILLISECOND = 1000000l;
	public static final long ONE_MICROSECOND = 1000l;
	
	// Support for singleton pattern.
	private static volatile Timer instance = null;
    
    // Timestamps by lap number.
	HashMap<Integer, Long> laps = new HashMap<Integer, Long>();
	
	// Time elements
    long mNanoseconds, mMicroseconds, mMilliseconds, mSeconds, mMinutes, mHours, mDays;
    
	/**
	 * Private so the only instance comes from getInstance().
	 */
	private Timer(){}
	
	/**
	 * Factory method, returns only one instance of a timer at a time.
	 */
	public static Timer getInstance(){
		// Double-checked locking on a volatile field. Only the first caller that finds it null
		// creates the single instance.
		if(instance == null){
			synchronized (Timer.class) {
				if(instance==null){
					instance = new Timer();
				}
			}
		}
		return instance;
	}
	
	public void lap(){
		// The key is the current map size. After startTimer the laps are numbered 1, 2, …. Calling
		// lap() on an empty map stores key 0, which then serves as the start.
		this.laps.put(this.laps.size(), System.nanoTime());
	}
	
	/**
	 * Stores the start timestamp as lap 0.
	 */
	public void startTimer(){
		// Overwrites only key 0. Later lap() keys continue from the map size.
		this.laps.put(0, System.nanoTime());
	}
	
	/**
	 * Stop the timer this method does the most processing.
	 */
	public void stopTimer(){ 
		// Splits elapsed time into units, each computed after subtracting the larger units already
		// stored. Example: diff 3,723,004,005,006 ns gives 0 days, 1 hour, 2 minutes, 3 seconds, 4
		// ms, 5 µs, 6 ns.
		long end = System.nanoTime();
		// Key 0 must have been stored by startTimer() or lap(); otherwise unboxing null throws
		// NullPointerException. Laps are not cleared, so the start stays.
		long diff = end-laps.get(0);
		
		// Calculate Days:
		this.mDays = diff/ONE_DAY;
		
		// Calculate Hours:
		this.mHours = (diff-this.getDays()*ONE_DAY)/ONE_HOUR;
		
		// Calculate Minutes
		this.mMinutes = (diff-this.getDays()*ONE_DAY-this.getHours()*ONE_HOUR)/ONE_MINUTE;
		
		// Calculate Seconds
		this.mSeconds = (diff-this.getDays()*ONE_DAY-this.getHours()*ONE_HOUR-this.getMinutes()*ONE_MINUTE)/ONE_SECOND;
		
		// Calculate Miliseconds
		this.mMilliseconds = (diff-this.getDays()*ONE_DAY-this.getHours()*ONE_HOUR-this.getMinutes()*ONE_MINUTE-this.getSeconds()*ONE_SECOND)/ONE_MILLISECOND;
		
		// Calculate Microseconds
		this.mMicroseconds = (diff-this.getDays()*ONE_DAY-this.getHours()*ONE_HOUR-this.getMinutes()*ONE_MINUTE-this.getSeconds()*ONE_SECOND-this.getMilliseconds()*ONE_MILLISECOND)/ONE_MICROSECOND;
		
		// Calculate Nanoseconds:
		this.mNanoseconds = diff-this.getDays()*ONE_DAY-this.getHours()*ONE_HOUR-this.getMinutes()*ONE_MINUTE-this.getSeconds()*ONE_SECOND-this.getMilliseconds()*ONE_MILLISECOND-this.getMicroseconds()*ONE_MICROSECOND;
	}
	
	/**
	 * Formats the time elements calculated by the last stopTimer() call.
	 */
	public String getTime(){
		// Reports the fields from the last stopTimer() call; all zeros before the first call.
		return "Time : "+getDays()+" Days, "+getHours()+" Hours, "+getMinutes()+" Minutes, "+getSeconds()+" Seconds, "+getMilliseconds()+" Milliseconds, "+getMicroseconds()+" Microseconds, "+getNanoseconds()+" Nanoseconds.";
	}
	
	/**
	 * This method displays the time between the time when this method was called and the time when laps.put(lapnumber, System.nanoTime()) was called.
	 * 
	 * @param lapNumber - specify which lap number you want to display.
	 */
	public String getLap(int lapNumber){
		long end = System.nanoTime();
		// Measures from the stored lap timestamp up to now, not between laps. The lap must exist,
		// or unboxing null throws NullPointerException. The fields read by getTime() are left
		// unchanged.
		long diff = end-laps.get(lapNumber);
		
		// Calculate Days:
		long Days = diff/ONE_DAY;
		
		// Calculate Hours:
		long Hours = (diff-Days*ONE_DAY)/ONE_HOUR;
		
		// Calculate Minutes
		long Minutes = (diff-Days*ONE_DAY-Hours*ONE_HOUR)/ONE_MINUTE;
		
		// Calculate Seconds
		long Seconds = (diff-Days*ONE_DAY-Hours*ONE_HOUR-Minutes*ONE_MINUTE)/ONE_SECOND;
		
		// Calculate Miliseconds
		long Milliseconds = (diff-Days*ONE_DAY-Hours*ONE_HOUR-Minutes*ONE_MINUTE-Seconds*ONE_SECOND)/ONE_MILLISECOND;
		
		// Calculate Microseconds
		long Microseconds = (diff-Days*ONE_DAY-Hours*ONE_HOUR-Minutes*ONE_MINUTE-Seconds*ONE_SECOND-Milliseconds*ONE_MILLISECOND)/ONE_MICROSECOND;
		
		// Calculate Nanoseconds:
		long Nanoseconds = diff-Days*ONE_DAY-Hours*ONE_HOUR-Minutes*ONE_MINUTE-Seconds*ONE_SECOND-Milliseconds*ONE_MILLISECOND-Microseconds*ONE_MICROSECOND;
		
		return "Time : "+Days+" Days, "+Hours+" Hours, "+Minutes+" Minutes, "+Seconds+" Seconds, "+Milliseconds+" Milliseconds, "+Microseconds+" Microseconds, "+Nanoseconds+" Nanoseconds.";
	}
	
	/**
	 * This method returns the number of nanoseconds elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of nanoseconds elapsed between the last running stop and the last running start.
	 */
	public long getNanoseconds() {
		return mNanoseconds;
	}

	/**
	 * This method returns the number of microseconds elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of microseconds elapsed between the last running stop and the last running start.
	 */
	public long getMicroseconds() {
		return mMicroseconds;
	}

	/**
	 * This method returns the number of milliseconds elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of milliseconds elapsed between the last running stop and the last running start.
	 */
	public long getMilliseconds(){
		return mMilliseconds;
	}
	
	/**
	 * This method returns the number of seconds elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of seconds elapsed between the last running stop and the last running start.
	 */
	public long getSeconds() {
		return mSeconds;
	}
	/**
	 * This method returns the number of minutes elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of minutes elapsed between the last running stop and the last running start.
	 */
	public long getMinutes() {
		return mMinutes;
	}
	
	/**
	 * This method returns the number of hours elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of hours elapsed between the last running stop and the last running start.
	 */
	public long getHours() {
		return mHours;
	}
	
	/**
	 * This method returns the number of days elapsed between the last running stop and the last running start.
	 * To make sure this result is good. Please call stopTimer() first to calculate time.
	 * 
	 * @return the number of days elapsed between the last running stop and the last running start.
	 */
	public long getDays() {
		return mDays;
	}
}
