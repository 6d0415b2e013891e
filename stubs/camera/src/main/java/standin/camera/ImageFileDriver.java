// Stand-in for a video capture device (webcam-capture driver): one virtual camera whose every frame is the image in a file.
package standin.camera;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

/**
 * The file is read once and kept, so every frame is the same image and later edits to the file
 * never show, unlike a real camera, which gives a new frame per call.
 */
public class ImageFileDriver implements WebcamDriver {
    private final File image;

    public ImageFileDriver(String imagePath) {
        this.image = new File(imagePath);
    }

    @Override
    public List<WebcamDevice> getDevices() {
        return List.of(new Device());
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    private final class Device implements WebcamDevice {
        private boolean open;
        private BufferedImage frame;

        @Override
        public String getName() {
            return "Virtual camera " + image.getName();
        }

        @Override
        public Dimension[] getResolutions() {
            return new Dimension[] { getResolution() };
        }

        @Override
        public Dimension getResolution() {
            BufferedImage f = read();
            return new Dimension(f.getWidth(), f.getHeight());
        }

        @Override
        public void setResolution(Dimension size) {
            // the file's size is the only one
        }

        @Override
        public BufferedImage getImage() {
            return open ? read() : null;
        }

        private BufferedImage read() {
            try {
                if (frame == null)
                    frame = ImageIO.read(image);
                return frame;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public void dispose() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
