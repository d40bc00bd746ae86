package unnamed;

public class ImageLoaderThread extends Thread {

	private final FileTransferScreen screen;

	public ImageLoaderThread(FileTransferScreen screen) {
		this.screen = screen;
	}

	public void run() {
		// Width is the screen's voice length less 22. The height keeps the image ratio: a width of
		// 100 on a 200x150 image gives 75, with integer division truncating.
		int width = FileTransferScreen.getVoiceLength(screen) - 5 - 1 - 16;
		// Keep the aspect ratio of the original image
		int height = width * FileTransferScreen.getPreview(screen).getHeight() / FileTransferScreen.getPreview(screen).getWidth();
		FileTransferScreen.setPreview(screen, ChatView.resizeImage(FileTransferScreen.getPreview(screen), width, height, false));
		screen.resetAndRepaint();
		// The dialog is dismissed only after the preview is stored and repainted.
		FileTransferScreen.getApp(screen).goBack();
	}
}
