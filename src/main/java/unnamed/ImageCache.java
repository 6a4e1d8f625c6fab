/*
 * Loads two images from ConnectionState.basePath on the first getImage call and picks one by type
 * string: the drive image for types ending in "dr", the default image otherwise. If either load
 * fails, both stay null and getImage returns null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	public static int uploadChunkSize = 1024;

	public static int downloadChunkSize = 1024;

	private static ImageCache instance = null;
	
	public static int maxUploadSize = 0; 

	public static int maxDownloadSize = 0;
	
	private static Image driveImage = null;
	
	private static Image defaultImage = null;
	
	public ImageCache() {
		try {
			defaultImage = Image.createImage(ConnectionState.basePath + "T.png");
			driveImage = Image.createImage(ConnectionState.basePath + "f.png");
		} catch (Exception ignore) {
			// Both are cleared even when the first load worked, so a failure leaves every type
			// without an image.
			defaultImage = null;
			driveImage = null;
			ignore.printStackTrace();
		}		
	}
	
	/** 图片类型以dr结尾（忽略大小写），则返回drive形象 */
	public static Image getImage(String typeStr) {
		if (instance == null){
			instance = new ImageCache();
		}			
			
		// typeStr must not be null.
		String str = typeStr.toLowerCase();
		if (str.endsWith("dr")) {
			return driveImage;
		}
			
		return defaultImage;
	}


}
