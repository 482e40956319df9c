/*
 * Keys for the flag and intent extras that mark a push notification as a panelist message and
 * carry its subject, content, internal content and processing mode. Sender and receiver must use
 * identical strings.
 */
package com.welvotia.vivo;

public class PushNotificationConst {
    public static final String IS_PANELIST_MESSAGE =
            "com.welvotia.is.panelist.message";
    public static final String EXTRA_PANELIST_MESSAGE_PROCESS_AS =
            "com.welvotia.panelist.message.process_as";
    public static final String EXTRA_PANELIST_MESSAGE_CONTENT =
            "com.welvotia.panelist.message.content";
    public static final String EXTRA_PANELIST_MESSAGE_INTERNAL_CONTENT =
            "com.welvotia.panelist.message.internal.content";
    public static final String EXTRA_PANELIST_MESSAGE_SUBJECT =
            "com.welvotia.panelist.message.subject";
}
