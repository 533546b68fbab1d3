/*
 * Defines the client table "diary_day_client", made of the shared diary day columns plus an error
 * message.
 */
package com.draterio.timereporting.db;

public class DiaryDayClient extends AbstractDiaryDay {
	
	public final StringColumn errorMessage = new StringColumn("error_message");
	
	@Override
	public String getName() {
		return "diary_day_client";
	}

}
