/*
 * Starts the app on each startApp call: the constructor picks what the display shows, then starts
 * a thread that runs the MIDlet's start-or-resume work. The static helpers rewrite a URL's host
 * from configured values and set the shared request headers, and both read their settings through
 * MainController and Quabedor statics.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * The platform adapter between the MIDlet and the controller. Each startApp builds one: it puts
 * the controller's canvas on the display (the splash or the screen shown before a pause is
 * painted there) and hands on to Quabedor.startOrResume on its own thread, so startApp returns at
 * once. Its statics are the single place where connections are prepared: every HTTP and socket
 * URL goes through resolveUrl and every HTTP request through addHeaders.
 */
public class HandlerUI implements Runnable
{
  /**
   * SMS_HOST and MAP_HOST are matched exactly against a URL's host part; the services match uses
   * this prefix plus an ".example" suffix instead.
   */
  private static final String SMS_HOST = "services.messenger.example";
  private static final String MAP_HOST = "maps.example";
  private static final String SERVICES_PREFIX = "services.";

  private final Quabedor midlet;

  public HandlerUI(Quabedor midlet)
  {
    this.midlet = midlet;
    // getInstance may return null before the controller exists; the display is then left alone and
    // only the thread starts.
    MainController controller = MainController.getInstance();
    Display display = Display.getDisplay(midlet);
    // A text form shown before a pause stays on the display; otherwise the canvas comes up.
    if (controller != null && controller.getCanvas() != null && !(display.getCurrent() instanceof TextInputBox))
    {
      display.setCurrent(controller.getCanvas());
    }
    // The start-up work runs on its own thread, so the constructor returns before that work
    // finishes.
    new Thread(this).start();
  }

  public void run()
  {
    midlet.startOrResume();
  }

  /**
   * Returns the URL as the connection should open it. The program's service URLs name
   * placeholder hosts; these are replaced by the hosts configured in the JAD
   * (Quabedor-Sms-Host, Quabedor-Map-Host, Quabedor-Services-Host). Example:
   * "http://maps.example/map/?z=3" with Quabedor-Map-Host 127.0.0.1:8765 gives
   * "http://127.0.0.1:8765/map/?z=3". Every other URL (BOSH, socket://) is returned unchanged.
   */
  public static String resolveUrl(String url)
  {
    int hostStart = url.indexOf("://");
    if (hostStart == -1)
    {
      return url;
    }
    hostStart += 3;
    int hostEnd = hostStart;
    while (hostEnd < url.length() && url.charAt(hostEnd) != '/' && url.charAt(hostEnd) != ':' && url.charAt(hostEnd) != '?'
        && url.charAt(hostEnd) != ';')
    {
      hostEnd++;
    }
    String host = url.substring(hostStart, hostEnd);
    String replacement = null;
    if (host.equals(SMS_HOST))
    {
      replacement = MainController.getSmsHost();
    }
    else if (host.equals(MAP_HOST))
    {
      replacement = MainController.getMapHost();
    }
    else if (host.startsWith(SERVICES_PREFIX) && host.endsWith(".example"))
    {
      // Any host of the form "services.<name>.example" maps to the one configured services host.
      replacement = MainController.getServicesHost();
    }
    // A missing or empty configured value leaves the URL as written.
    if (replacement == null || replacement.length() == 0)
    {
      return url;
    }
    // The configured value carries its own port, so a port written after the placeholder is
    // dropped with it.
    int pathStart = hostEnd;
    if (pathStart < url.length() && url.charAt(pathStart) == ':')
    {
      while (pathStart < url.length() && url.charAt(pathStart) != '/' && url.charAt(pathStart) != '?')
      {
        pathStart++;
      }
    }
    // The scheme and "://" are kept, and everything after the skipped host and port is appended
    // unchanged.
    return new StringBuffer().append(url.substring(0, hostStart)).append(replacement).append(url.substring(pathStart)).toString();
  }

  /**
   * Adds the headers every request carries. The method stays as the caller set it (GET by
   * default, POST for BOSH), so this must run after setRequestMethod.
   */
  public static void addHeaders(HttpConnection connection) throws IOException
  {
    // Falls back to a fixed name when the app name is missing or empty.
    String name = Quabedor.getAppName();
    if (name == null || name.length() == 0)
    {
      name = "Quabedor";
    }
    // e.g. "Quabedor Profile/MIDP-2.0 Configuration/CLDC-1.1" when the fallback name is used.
    connection.setRequestProperty("User-Agent", new StringBuffer().append(name).append(" Profile/MIDP-2.0 Configuration/CLDC-1.1").toString());
    connection.setRequestProperty("Accept", "*/*");
    connection.setRequestProperty("Accept-Charset", "utf-8");
  }
}
