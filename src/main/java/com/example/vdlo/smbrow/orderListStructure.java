/*
 * One order row on the order page; ordChecked drives its highlight.
 */
package com.example.vdlo.smbrow;

public class orderListStructure {
    public String ordGuid;
    public String ordDate;
    public String ordNumber;
    public String ordComment;
    public boolean ordChecked;
}
