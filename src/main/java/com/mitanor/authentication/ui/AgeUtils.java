package com.mitanor.authentication.ui;

import java.util.Calendar;

public class AgeUtils {

  /** Whole years from the birth instant to now; a birthday later this year is not yet counted. */
  public static int getAge(long birthMillis) {
    Calendar birth = Calendar.getInstance();
    birth.setTimeInMillis(birthMillis);
    Calendar now = Calendar.getInstance();
    int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
    int nowMonth = now.get(Calendar.MONTH);
    int birthMonth = birth.get(Calendar.MONTH);
    if (nowMonth < birthMonth
        || (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
      age--;
    }
    return age;
  }
}
