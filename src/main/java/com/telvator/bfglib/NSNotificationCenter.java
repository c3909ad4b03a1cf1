/*
 * Routes named notifications to observer methods found by reflection. A single process-wide center
 * is created by initialize and released by destroy. addObserver resolves a public method that
 * takes one NSNotification and files it in a list for the event name. handleNotification finds
 * that list and invokes each recorded method. Delivery is direct on the caller's thread through
 * postNotification or dispatchNotification, or goes through handleMessage when a notification's
 * Message is sent to the center as a Handler.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class NSNotificationCenter extends Handler
{
    
    //-----------------------------------------------
    //  static constants
    //-----------------------------------------------
    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";

	//-----------------------------------------------
    //  class observer record
    //-----------------------------------------------
    private static class bfgObserverList
    {
	    /**
	     * One registration: target object, reflected method, and the sender it was registered
	     * with, which is only consulted on removal.
	     */
	    private class bfgObserverRec
	    {
	        // observer object
	        public Object m_observer;
	        
	        // observer method
	        public Method m_selector;
	        	      
	        // sender object or null
	        public Object m_sender;
	        
	        // constructor
	        public bfgObserverRec(Object obs, Method method, Object sender)
	        {
	            m_observer = obs;
	            m_selector = method;
	            m_sender = sender;
	        }
	    }

        //listeners
        private Vector<bfgObserverRec> m_vctListeners = new Vector<bfgObserverRec>();

        /**
         * The name is not stored; lists are keyed by name only in the center's map.
         */
        public bfgObserverList(String name)
        {
        }

        public void addObserver(Object observer, Method selector, Object sender)
        {
            // Observers are matched by identity, so each object has at most one record per event
            // name; a second registration with another method or sender is dropped.
            if (findObserver(observer) == null)
            {
                bfgObserverRec rec = new bfgObserverRec(observer, selector, sender);
                m_vctListeners.add(rec);
            }
        }

        public int removeObserver(Object observer, Object sender)
        {
            bfgObserverRec rec = findObserver(observer);

            if (null != rec)
            {
                // A null sender removes the record whatever it was registered with; otherwise the
                // sender must be the very same object.
                if ((null == sender) || (rec.m_sender == sender))
                {
                    m_vctListeners.remove(rec);
                }
            }
            
            // The remaining count is returned; a list emptied this way stays in the center's map.
            return m_vctListeners.size();
        }

        public void removeAllObservers()
        {
            m_vctListeners.clear();           
        }
        
        // returns null if not found
        private bfgObserverRec findObserver(Object observer)
        {
            for (int i = 0; i < m_vctListeners.size(); ++i)
            {
                bfgObserverRec rec = m_vctListeners.elementAt(i);
                
                if (rec.m_observer == observer)
                    return rec;
            }
            return null;
        }

		/**
		 * Observers run in registration order. An exception thrown by one observer is swallowed,
		 * and the rest still run. The list is copied first, so an observer that removes itself
		 * does not make the next one miss this notification.
		 */
		public void notifyObservers(NSNotification notification) 
		{            
            Vector<bfgObserverRec> listeners = new Vector<bfgObserverRec>(m_vctListeners);
            for (int i = 0; i < listeners.size(); ++i)
            {
                bfgObserverRec rec = listeners.elementAt(i);

                try 
				{
                    rec.m_selector.invoke(rec.m_observer, notification);
				} 
				catch (IllegalAccessException e) 
				{
					continue;
				} 
				catch (IllegalArgumentException e) 
				{
					continue;
				}
				catch (InvocationTargetException e) 
				{
					continue;
				}
            } 
        }
	}
    
	//-----------------------------------------------
    //  private members
    //-----------------------------------------------
	// table of observer lists
	private HashMap<String, bfgObserverList> m_eventObservers = new HashMap<String, bfgObserverList>();
    
	//-----------------------------------------------
    //  message handling
    //-----------------------------------------------
    @Override
    public void handleMessage(Message msg)
    {
        // Messages whose obj is not a notification are ignored.
        if (msg.obj instanceof NSNotification)
        {
            handleNotification((NSNotification)msg.obj);
        }
    }
	
    //-----------------------------------------------
    //  singleton functions
    //-----------------------------------------------
	private NSNotificationCenter()
	{
	}
    
	/**
	 * Null before initialize and after destroy; the static entry points check it and defaultCenter
	 * returns it as is.
	 */
	private static NSNotificationCenter ms_defaultCenter = null;
	
    /**
     * Repeated calls keep the first instance. The no-argument Handler constructor binds to the
     * calling thread's Looper, so this must run on a thread that has one.
     */
    public static void initialize()
    {
		if ( ms_defaultCenter == null )
			ms_defaultCenter = new NSNotificationCenter();       
    }
    
    public static void destroy()
    {        
		if ( ms_defaultCenter != null )
		{
			// Lists are emptied before the reference is dropped, so a caller still holding the old
			// center gets no deliveries for earlier registrations.
			ms_defaultCenter.clearAllObservers();
			ms_defaultCenter = null;
		}
    }

	public static void dispatchNotification(NSNotification nsn) 
	{
		if ( ms_defaultCenter == null )
			return;

		ms_defaultCenter.handleNotification(nsn);
	}    

	private void clearAllObservers() 	
	{
		Set<String> names = m_eventObservers.keySet();
        Iterator<String> i = names.iterator();
        while (i.hasNext()) 
        {
            String name = i.next();
            bfgObserverList rec = m_eventObservers.get(name);
            rec.removeAllObservers();
        }
        
        m_eventObservers.clear();
	}
	
	private void handleNotification(NSNotification notification) 
	{
		String eventName = notification.getName();

		// Notifications with a null name, or a name nobody observes, are dropped without error.
		if ( eventName != null )
		{
			bfgObserverList oblist = m_eventObservers.get(eventName);

			if ( oblist != null )
			{
				oblist.notifyObservers(notification);
			}
		}
	}
	
	public static NSNotificationCenter defaultCenter()
	{
		return ms_defaultCenter;
	}
	
	//-----------------------------------------------
    //  public functions
    //-----------------------------------------------
	public void postNotification(NSNotification notification, long delay) 
	{
		// Observers have all run on the calling thread by the time this returns.
		this.handleNotification(notification);
	}
	
	@SuppressWarnings("unchecked")
	public void addObserver(Object observer, String selector, String eventName, Object sender)
	{
		// Only a public method named selector, inherited ones included, with exactly one
		// NSNotification parameter can match.
		Class[] parametersList = new Class[1];
		parametersList[0] = NSNotification.class;

		synchronized(m_eventObservers)
		{
			// Any failure, such as a missing method or a null observer making getClass throw, is
			// swallowed and the observer is simply not registered.
			try {
				Method m = observer.getClass().getMethod(selector, parametersList);
				
				if ( null != m )
				{
				    // A list is created on first use of a name and stored with put, which is
				    // harmless when it already exists.
				    bfgObserverList rec = m_eventObservers.get(eventName);
	            
				    if (null == rec)
				    {
				        rec = new bfgObserverList(eventName);
				    }
	            
				    rec.addObserver(observer, m, sender);
				    m_eventObservers.put(eventName, rec);
				}
			} catch (NoSuchMethodException e) 
			{
				// do nothing
			} catch (Exception e) 
			{
				// do nothing
			}
		}
	}
	
	public void removeObserver(Object observer)
	{
		// Removes the observer from every event's list regardless of sender.
		Set<String> names = m_eventObservers.keySet();
        Iterator<String> i = names.iterator();
        while (i.hasNext()) 
        {
            String name = i.next();
            bfgObserverList rec = m_eventObservers.get(name);
            rec.removeObserver(observer, null);
        }
	}

	public void removeObserver(Object observer, String eventName, Object sender)
	{
	    // An unknown event name does nothing; sender matching is done by
	    // bfgObserverList.removeObserver.
	    bfgObserverList rec = m_eventObservers.get(eventName);
	    if (rec != null)
	    {
		    rec.removeObserver(observer, sender);
	    }
	}
}
