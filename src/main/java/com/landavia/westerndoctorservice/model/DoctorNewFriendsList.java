/*
 * Holds a package-visible list of DoctorNewFriends entries, with no accessors.
 */
package com.landavia.westerndoctorservice.model;

import java.util.List;

public class DoctorNewFriendsList {

    List<DoctorNewFriends> requestList;
}
