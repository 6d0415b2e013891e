package elbelor.img;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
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

	/** A copy of the image in another BufferedImage type, e.g. TYPE_BYTE_GRAY. */
	public static BufferedImage convert(BufferedImage bi, int type) {
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return out;
	}

	/** The image as base64 text of its PNG bytes. */
	public static String bi2str(BufferedImage bi) {
		try {
			return Base64.getEncoder().encodeToString(BufferedImagesToBytes(List.of(bi)).get(0));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void saveImgFile(BufferedImage bi, String format, String path) throws IOException {
		BufferedImage out = format.equalsIgnoreCase("jpg") ? convert(bi, BufferedImage.TYPE_INT_RGB) : bi;
		if (!ImageIO.write(out, format, new File(path)))
			throw new IOException("no " + format + " writer");
	}
}
