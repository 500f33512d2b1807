/*
 * Holds one day's check-in date, check-in time and check-out time as plain strings, kept exactly
 * as received.
 */
package hk.ralteto.schoolinkdev.models;

import java.io.Serializable;

/**
 * One day's school check-in and check-out, parsed from getCheckInRecords; not a database table.
 */
public class CheckInRecords implements Serializable {
    public String checkInDate;
    public String checkInTime;
    public String checkOutTime;
}
