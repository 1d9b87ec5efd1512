/*
 * Checks that getAge counts a birthday only once its day has come in the current year.
 */
package com.mitanor.authentication.ui;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class AgeUtilsTest {

  @Test
  public void birthdayLaterThisYearIsNotYetCounted() {
    Calendar birth = Calendar.getInstance();
    birth.add(Calendar.YEAR, -18);
    // For example, on 10 June, a birth on 11 June eighteen years back gives 17; moving it back one
    // day, to 10 June, gives 18.
    birth.add(Calendar.DAY_OF_MONTH, 1);
    assertEquals(17, AgeUtils.getAge(birth.getTimeInMillis()));
    birth.add(Calendar.DAY_OF_MONTH, -1);
    assertEquals(18, AgeUtils.getAge(birth.getTimeInMillis()));
  }
}
