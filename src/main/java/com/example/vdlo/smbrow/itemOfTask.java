/*
 * One good to pick in a cell, read from a getCellTask answer.
 */
package com.example.vdlo.smbrow;

public class itemOfTask {
    public String guid;
    public String barcode;
    public String name;
    public int count;
    public String cellGuid;
}
