/*
 * Lazily created registry mapping option keys to HandlerOption entries, preloaded at construction
 * with the usage-report and generic-XML options. Lookups lower-case the key, so "GX" and "gx" find
 * the same entry, and a blank key returns null without touching the map.
 */
package net.obvavik.xmltools.handler;

import java.util.Map;
import java.util.TreeMap;

import net.obvavik.xmltools.generic.handler.GenericXMLHandler;
import net.obvavik.xmltools.generic.model.GenericXMLDataModel;
import net.obvavik.xmltools.usage.handler.DefaultUsageReportHandler;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;
import net.obvavik.xmltools.util.StringUtils;

public class HandlerOptionMapSingleton {

	public static String OPTION_USAGE_REPORT = "ur";

	public static String OPTION_GENERIC_XML = "gx";

	private static volatile HandlerOptionMapSingleton instance = null;

	/**
	 * A TreeMap, so registered keys stay in sorted order.
	 */
	private Map<String, HandlerOption> handlers = new TreeMap<String, HandlerOption>();

	private HandlerOptionMapSingleton() {
		loadPredefined();
	}

	/**
	 * Double-checked locking. The volatile field lets the unsynchronised first check see a fully
	 * built instance. The second check inside the lock stops two threads that both saw null from
	 * building two registries.
	 */
	public static HandlerOptionMapSingleton getInstance() {
	      if (instance == null) {
	    	  synchronized (HandlerOptionMapSingleton.class) {
		    	  if (instance == null) {
		    		  instance = new HandlerOptionMapSingleton();
		    	  }
	    	  }

	      }
	      return instance;
	}

	private void loadPredefined(){
		add(new HandlerOption(OPTION_USAGE_REPORT, DefaultUsageReportHandler.class, UsageReportDataModel.class));
		add(new HandlerOption(OPTION_GENERIC_XML, GenericXMLHandler.class, GenericXMLDataModel.class));
	}

	public HandlerOption get(String option){
		if (StringUtils.isBlank(option)){
			return null;
		}
		return handlers.get(option.toLowerCase());
	}

	public void add (HandlerOption option) {
		// Keyed in lower case, as get looks it up. A later option with the same key replaces the
		// earlier one.
		handlers.put(option.getOption().toLowerCase(), option);
	}
}
