package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fetches a map image over HTTP on a background thread. Each zoom step starts a new fetch.
 */
public class MapScreen extends ChatView implements Runnable {
	private double lineSpacing;
	private InputStream stream;
	private Thread loaderThread;
	private WrappedTextItem titleLabel;
	private ImageLabel mapView;
	private String urlPrefix;
	private Image mapImage;
	private Image previousImage;
	private String address;
	private String titleText;
	private	boolean stopRequested;
	private boolean zoomedIn;
	private boolean zoomedOut;
	private int zoomLevel;
	private boolean firstLoad;
	
	public void paintOverlay(Graphics g) {}

	public void onFire() {}

	public void onLeftSoftKey() {}

	public void onRightSoftKey() {
		super.app.showMainScreen();
	}
	
	public void onDialogOk(int reason) {
		switch(reason) {
		case 70:
			super.app.goBack();
			if (firstLoad) {
				super.app.showMainScreen();
			} else {
				loadMap();
			}
			break;
		}
	}
	
	public boolean isKeyHandled(int keyCode, int type) {
		// Type 1 zooms in and type 6 zooms out, except for keys '2' and '8', which are left
		// unhandled.
		if (type == 1 && keyCode != '2') {
			zoom(true); //in
			return true;
		}
		if (type == 6 && keyCode != '8') {
			zoom(false); //out
			return true;
		}
		return false;
	}
	
	public void  onDialogChanged(MenuCommand dialog) {
		switch (dialog.type) {
		case 1:
			zoom(true); //in
			break;
		case 2:
			zoom(false); //out
			break;
		}
	}
	
	/**
	 * Cancels a fetch by closing its stream. stopRequested is set only if the close does not
	 * throw, so a run that has not started its fetch undoes the zoom step instead of fetching.
	 */
	public void cancelFetch() {
		try {
			if(stream != null) stream.close();
			stopRequested = true;
		} catch (IOException e) {}
	}
	
	/**
	 * The previous image is kept as a fallback. A failed fetch leaves mapImage unchanged because
	 * IOException is swallowed.
	 */
	public void run() {
		super.app.showShareLocationPopup();
		if (!stopRequested) {
			previousImage = mapImage;
			try {
				// At zoom 10 the URL ends with "&z=10".
				String url = urlPrefix + zoomLevel;
				stream = Connector.openInputStream(HandlerUI.resolveUrl(url));
				if(stream != null) {
					mapImage = Image.createImage(stream);
					stream.close();
				}				
			} catch (IOException e) {
				try {
					if (stream != null) stream.close();
				} catch (IOException closeFailed) {}
			}
			// A cancel during the fetch ended it, so it has nothing left to stop.
			stopRequested = false;
			loadMap();
		} else {
			// After a cancel, the zoom step is reversed so zoomLevel matches the image on screen.
			// A cancelled first load leaves the screen instead.
			stopRequested = false;
			if(!firstLoad) {
				if (zoomedIn) zoomLevel--;
				if (zoomedOut) zoomLevel++;				
			} else {
				super.app.showMainScreen();
			}
		}
		super.app.closePopup();
	}
	
	public void buildItems(){
		setHeaderText(titleText);
		if(mapImage != null) {
			addItem(titleLabel);
			mapView = new ImageLabel(super.width / 2, 17, 6, 4, 2, 0, this, mapImage);
			addItem(mapView);
			if (mapImage != null) {
				MenuCommand[] commands = new MenuCommand[2]; 
				commands[0] = new MenuCommand(1, MainController.getText(CustomizableText.ZOOM_IN_LABEL), null, true, false);
				commands[1] = new MenuCommand(2, MainController.getText(CustomizableText.ZOOM_OUT_LABEL), null, true, false);
				setMenuEntries(commands);
			}
			setRightText(MainController.getText(CustomizableText.BACK_LABEL));
		} else {
			// With no image at all, message 70 is shown; its reply retries through onDialogOk,
			// or leaves if it was the first load.
			if (previousImage == null) {
				super.app.showDialog(70, null, MainController.getText(CustomizableText.MAP_LOAD_FAILED, address), this);
			} else {
				mapImage = previousImage;
			}
		}
	}

	public MapScreen(String name, String latitude, String longitude, String range) {
		super();
		lineSpacing = 1.3D;
		stopRequested = false;
		zoomedIn = false;
		zoomedOut = false;
		firstLoad = false;
		zoomLevel = 10;
		// Stays true until the first zoom, which marks later loads as zoom steps.
		firstLoad = true;
		address = name;
		int rangeAsInt = 0;
		if (!range.equals("")) {
			// Range is rounded up to a multiple of 10: "23.4" gives 30. An empty range gives 0 and
			// the label without range. Non-numeric text throws NumberFormatException.
			rangeAsInt = ((((int) Math.ceil(Double.parseDouble(range) / 10D)) * 10));
		}
		titleText = truncateToWidth(super.titleFont, super.width, MainController.getText(CustomizableText.MAP_TITLE));
		String label = MainController.getText(CustomizableText.MAP_LOCATION_FORMAT, address);
		if (rangeAsInt > 0) {
			label = MainController.getText(CustomizableText.MAP_LOCATION_RANGE_FORMAT, new String [] {address, String.valueOf(rangeAsInt)});
		}				
		titleLabel = new WrappedTextItem(0, 20, 6, 0, 2, 2, this, label, super.itemFont);
		// Image height leaves room for one title line scaled by 1.3 and the bottom bar. For
		// example, 320 - 20 - 16×1.3 - 30 = 249.2 becomes 249.
		int mapHeight = ((int) (super.height - super.topY - titleLabel.getHeight() * lineSpacing - super.bottomBarHeight));
		urlPrefix = "http://maps.example/map/?lt=" + latitude + "&lg=" + longitude + "&a=" + range + "&w=" + super.width + "&h=" + mapHeight + "&z=";
		zoomLevel = 10;
		loaderThread = new Thread(this);
		loaderThread.start();
	}
	
	/**
	 * Called by the loader when a fetch ends, and by the retry of message 70. On the loader
	 * thread the screen is rebuilt around the image (buildItems); anywhere else a new fetch
	 * starts, and its end comes back here.
	 */
	private void loadMap() {
		if (Thread.currentThread() != loaderThread) {
			loaderThread = new Thread(this);
			loaderThread.start();
			return;
		}
		rebuild();
		super.app.repaint();
	}

	/**
	 * Cancels the fetch in progress (the No of the loading popup).
	 */
	public void reset() {
		cancelFetch();
	}

	/**
	 * Keeps zoomLevel within 1 to 17. A loader starts only when the level changed. The direction
	 * flags let a cancel undo the step.
	 */
	private void zoom(boolean in) {
		firstLoad = false;
		zoomedIn = false;
		zoomedOut = false;
		if (in == false) {
			if (zoomLevel > 1) {
				zoomLevel--;
				zoomedOut = true;
			}
		} else if (zoomLevel < 17) {
			zoomLevel++;
			zoomedIn = true;
		}
		if (zoomedIn || zoomedOut)	{
			loaderThread = new Thread(this);
			loaderThread.start();
		}
	}
}
