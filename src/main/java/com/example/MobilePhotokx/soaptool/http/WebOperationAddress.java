/*
 * Holds the base server URLs and the service path names that callers join into endpoint addresses,
 * e.g. rootUrl + commonService. The fields are public, static and mutable, so assigning to any of
 * them changes every later request.
 */
package com.example.MobilePhotokx.soaptool.http;

public class WebOperationAddress {

    public static String rootUrl = "http://www.app-server.example/";
    public static String rootUrlWCF = "http://ws.app-server.example/";
    public static String markService = "MarkInfo";
    public static String flowFriendService = "FriendInfo";
    public static String picService = "PictureInfo";
    public static String friendService = "Friend.asmx";
    public static String uploadService = "UploadingShare.asmx";
    public static String pwdService = "WebPassword.asmx";
    public static String driftService = "Drift.asmx";
    public static String commonService = "Communal.asmx";

}
