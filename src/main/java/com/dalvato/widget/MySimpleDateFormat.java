/*
 * SimpleDateFormat whose Context constructor swaps the given pattern for the system's date format
 * setting.
 */
package com.dalvato.widget;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;

public class MySimpleDateFormat extends SimpleDateFormat {
	
	public MySimpleDateFormat (String a_Ptn) {
		super(a_Ptn);
	}

	public MySimpleDateFormat (Context a_Ctx, String a_Ptn) {
		super(a_Ptn);
		LocalizeDateFormat(a_Ctx, a_Ptn);
	}

	public void LocalizeDateFormat(Context a_Ctx, String a_Ptn){

		new Settings.System();
		// The test is case-sensitive, so "dd/MM/yyyy" is replaced while "HH:mm" is kept.
		if (a_Ptn.indexOf("MM") >= 0) {
			String dateFormat = Settings.System.getString(a_Ctx.getContentResolver(), Settings.System.DATE_FORMAT);
			// The setting is null when no format has been chosen, and then the given pattern
			// stays.
			if (dateFormat != null) {
				applyPattern(dateFormat);
			}
		}
	}
}
