/*
 * Runs the MIDlet lifecycle and keeps the instance and the app settings in static fields, so that
 * other classes can reach them through static getters. Pause, resume and destroy calls are passed
 * on to the MainController. Resources are looked up first in pack files described by packIndex:
 * readPackedBytes loads a whole pack into a 16-slot cache and hands each entry out once. loadImage
 * and openResource fall back to plain resource loading when a name is not packed, and onLoginDone
 * empties the cache.
 */
package com.quabedor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Account;
import unnamed.HandlerUI;
import unnamed.MainController;

public class Quabedor extends MIDlet {

	HandlerUI handler;
	private static Quabedor _instance;
	private MainController controller;
	private static String appName = "", appUrl = "", appKey = "", appVendor = "";

	public Quabedor() {
		_instance = this;		
		// The controller must exist before the settings are read, since it reads them. The whole
		// array then goes to applySettings, while only slots 0, 1, 2 and 5 are kept here.
		controller = new MainController(this);
		String[] appSettings = controller.readAppSettings();
		appName = appSettings[0];
		appVendor = appSettings[1];
		appUrl = appSettings[2];
		appKey = appSettings[5];
		controller.applySettings(appSettings);
	}

	public static void exitApp() {
		try {
			if (_instance != null) {
				_instance.destroyApp(true);
				_instance.notifyDestroyed();
			}
		} catch (MIDletStateChangeException ignored) {
		}
	}
	
	// Index of packed resources: entry names and pack layout, separated by '\0'
	private static String packIndex = "";
	  /**
	   * Holds one slot per entry of the pack loaded last; a slot is set to null once its entry is
	   * handed out.
	   */
	  private static byte[][] _cache = new byte[16][];
	  /**
	   * Position in packIndex of the pack whose entries fill _cache; the value -1 set by
	   * onLoginDone makes the next read load its pack again.
	   */
	  private static int _cachedPack;
	  
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	  {
	    if (this.controller != null) {
	      this.controller.release();
	    }
	  }

	public static boolean isKeyMissing() {
		return appKey.equals("");
	}

	public static String getAppName() {
		return appName;
	}

	public static String getAppUrl() {
		return appUrl;
	}

	public static String getAppVendor() {
		return appVendor;
	}

	public static MIDlet getInstance() {
		return _instance;
	}

	/**
	 * Whether the device has a phonebook (JSR-75 PIM); the phonebook reader decides.
	 */
	public static boolean hasPhonebook() {
		return Account.hasPhonebook();
	}

	/**
	 * Calls go out as platformRequest("tel:..."), so they need a device that takes platform
	 * requests (the PlatformRequestSupported line of /device.txt, read at start-up).
	 */
	public static boolean isCallSupported() {
		return MainController.isPlatformRequestSupported();
	}

	/**
	 * After login the splash and login images are no longer needed: the entries cached from the
	 * last resource pack are dropped.
	 */
	public static void onLoginDone() {
		synchronized (_cache) {
			for (int i = 0; i < _cache.length; i++) {
				_cache[i] = null;
			}
			_cachedPack = -1;
		}
		System.gc();
	}

	public static String readAppSetting() {
		return _instance.getAppProperty("");
	}

	public void startApp() {
		handler = new HandlerUI(this);
		
	}

	public static void refreshController() {

		if (_instance.controller != null) {
			_instance.controller.refresh();
		}

	}

	public void pauseApp() {
		if (controller != null) {
			controller.setPaused(true);
		}
	}

	public void startOrResume() {
		if (controller != null) {
			// The first call builds the UI; later calls only clear the paused flag set by
			// pauseApp.
			if (!controller.isUiBuilt()) {
				controller.firstStart();
			} else {
				controller.setPaused(false);
			}
		}
	}
	
	  public static Image loadImage(String resource)
	    throws IOException
	  {
	    byte[] buffer = readPackedBytes(resource);
	    if (buffer == null) {
	      // The name is not packed, so it is loaded by resource path. An IOException from reading
	      // a pack reaches the caller here, unlike in openResource.
	      return Image.createImage(resource);
	    }
	    return Image.createImage(buffer, 0, buffer.length);
	  }
	  
	  public static InputStream openResource(String name)
	  {
	    byte[] buffer;
	    try
	    {
	      buffer = readPackedBytes(name);
	    }
	    catch (IOException ioe)
	    {
	      buffer = null;
	    }
	    if (buffer == null) {
	      return name.getClass().getResourceAsStream(name);
	    }
	    return new ByteArrayInputStream(buffer);
	  }
	  
	  // Reads a resource from its pack file; the other entries of the same pack are cached
	  public static byte[] readPackedBytes(String resName)
	    throws IOException
	  {
	    synchronized (_cache)
	    {
	      int foff = 0;
	      
	      int nameLength = resName.length();
	      for (;;)
	      {
	        // Searching from foff + 1 skips the previous hit. A match counts only when a '\0'
	        // comes before it and its third following char is '\0'. For example, a name ending at
	        // index 15 leaves chars 15 and 16 for the pack position and slot, and char 17 for the
	        // terminator.
	        foff = packIndex.indexOf(resName, foff + 1);
	        if (foff == -1 || nameLength == 0) {
	          return null;
	        }
	        if (packIndex.charAt(foff - 1) == 0)
	        {
	          foff += nameLength;
	          if (packIndex.charAt(foff + 2) == 0) {
	            break;
	          }
	        }
	      }
	      int fnum = packIndex.charAt(foff);
	      int bufId = packIndex.charAt(foff + 1) - 1;
	      // A cache hit returns the entry without opening any file. Each entry can be taken only
	      // once, so asking for it a second time reloads the whole pack.
	      if (_cachedPack == fnum)
	      {
	        byte[] b = _cache[bufId];
	        if (b != null)
	        {
	          _cache[bufId] = null;
	          return b;
	        }
	      }
	      for (int i = 0; i < 16; i++) {
	        _cache[i] = null;
	      }
	      _cachedPack = fnum;
	      
	      Class clazz = packIndex.getClass();
	      // A pack is laid out as its total entry count, then, for each file, its name, '\0', its
	      // entry count and each entry's length. Entries are read back to back in that order, so
	      // the total must not exceed the 16 cache slots.
	      int bufLimit = packIndex.charAt(fnum++);
	      
	      int bufCount = 0;
	      do
	      {
	        int p = fnum;
	        fnum = packIndex.indexOf('\000', p);
	        DataInputStream raw = new DataInputStream(clazz
	          .getResourceAsStream(packIndex.substring(p, fnum)));
	        fnum++;
	        
	        p = bufCount + packIndex.charAt(fnum++);
	        while (bufCount < p)
	        {
	          byte[] b = new byte[packIndex.charAt(fnum++)];
	          
	          raw.readFully(b);
	          _cache[bufCount++] = b;
	        }
	        raw.close();
	      } while (bufCount != bufLimit);
	      byte[] b = _cache[bufId];
	      _cache[bufId] = null;
	      return b;
	    }
	  }

}
