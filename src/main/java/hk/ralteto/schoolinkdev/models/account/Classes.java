/*
 * Holds a taught class's numeric ID together with its display name.
 */
package hk.ralteto.schoolinkdev.models.account;

import java.io.Serializable;

/**
 * A class the user teaches, parsed from getClasses; not a database table.
 */
public class Classes implements Serializable {
    public int classID;
    public String className;
}
