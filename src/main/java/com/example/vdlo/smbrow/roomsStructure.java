/*
 * One warehouse room: the shown id and name, and the GUID its link carries.
 */
package com.example.vdlo.smbrow;

public class roomsStructure {
    public String id;
    public String name;
    public String guid;

    public roomsStructure(String id, String name, String guid) {
        this.id = id;
        this.name = name;
        this.guid = guid;
    }
}
