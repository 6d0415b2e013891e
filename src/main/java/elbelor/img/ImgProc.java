package elbelor.img;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ImgProc {
	/** Each image as PNG bytes, in order. */
	public static List<byte[]> BufferedImagesToBytes(List<BufferedImage> imgs) throws IOException {
		List<byte[]> datas = new ArrayList<>();
		for (BufferedImage bi : imgs) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(bi, "png", out))
				throw new IOException("no PNG writer for image type " + bi.getType());
			datas.add(out.toByteArray());
		}
		return datas;
	}

	/**
	 * One entry per image, in the order of the image parts: its part file name (image1.png, ...),
	 * width and height.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getImagesMetaData(List<BufferedImage> imgs) {
		JSONArray metas = new JSONArray();
		for (int i = 0; i < imgs.size(); i++) {
			JSONObject meta = new JSONObject();
			meta.put("filename", "image" + (i + 1) + ".png");
			meta.put("width", imgs.get(i).getWidth());
			meta.put("height", imgs.get(i).getHeight());
			metas.add(meta);
		}
		return metas;
	}
}
