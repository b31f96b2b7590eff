/*
 * Holds the Weibo app key, a comma-separated permission scope string and the redirect URL.
 * Interface fields are implicitly public static final.
 */
package com.example.MobilePhotokx.contants;

public interface WeiBoContants {
	
	  String APP_KEY      = "YOUR_WEIBO_APP_KEY";
      String SCOPE =
              "email,direct_messages_read,direct_messages_write,"
                      + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                      + "follow_app_official_microblog," + "invitation_write";
      String REDIRECT_URL = "http://www.sina.com";
}
