/*
 * Holds a named event with an optional payload object. notificationWithName sets both and wraps
 * the notification in an Android Message, so it can go through a Handler such as
 * NSNotificationCenter or be delivered directly.
 */
package com.telvator.bfglib;

import android.os.Message;

public class NSNotification 
{
    // event data
    public static final String BFG_NOTIFICATION_NAME = "notification_name";
    public static final String BFG_NOTIFICATION_DATA = "notification_data";
    
    // notification name, or null
    private String m_aName;
    
    // notification object, or null
    private Object m_anObject;
    
    // message
    private Message m_message;
    
    public static final NSNotification notificationWithName(String aName, Object aObject)
    {
        NSNotification notification = new NSNotification();
        notification.m_aName = aName;
        notification.m_anObject = aObject;
                
        // Message.obtain takes a Message from the platform pool; its obj points back at this
        // notification, which is how NSNotificationCenter.handleMessage recognises it when the
        // message is sent to the center.
        Message newMessage = Message.obtain();

        newMessage.obj = notification;
        
        notification.m_message = newMessage;
        
        return notification;        
    }
    
    public String getName()
    {
        return m_aName;
    }
    
    public Object getObject()
    {
        return m_anObject;
    }
    
    public Message getMessage()
    {
        return m_message;
    }
}
