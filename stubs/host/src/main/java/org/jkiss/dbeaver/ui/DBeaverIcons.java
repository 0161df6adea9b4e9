// Stand-in for the host platform's image registry (generated placeholder images for the icon constants).
package org.jkiss.dbeaver.ui;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPImage;

public class DBeaverIcons {

    private static final Log log = Log.getLog(DBeaverIcons.class);
    private static final String GENERATED_PREFIX = "icon:";
    private static final int SIZE = 16;

    private static final Map<String, ImageDescriptor> descriptors = new HashMap<>();
    private static final Map<String, Image> images = new HashMap<>();

    public static synchronized Image getImage(DBPImage image) {
        return image == null ? null : getImageByLocation(image.getLocation());
    }

    public static synchronized ImageDescriptor getImageDescriptor(DBPImage image) {
        return image == null ? null : getDescriptor(image.getLocation());
    }

    public static synchronized Image getImageByLocation(String location) {
        if (location == null) {
            return null;
        }
        Image image = images.get(location);
        if (image == null || image.isDisposed()) {
            ImageDescriptor descriptor = getDescriptor(location);
            image = descriptor == null ? null : descriptor.createImage(false);
            if (image == null) {
                return null;
            }
            images.put(location, image);
        }
        return image;
    }

    private static ImageDescriptor getDescriptor(String location) {
        ImageDescriptor descriptor = descriptors.get(location);
        if (descriptor == null) {
            if (location.startsWith(GENERATED_PREFIX)) {
                ImageData data = generateImage(location.substring(GENERATED_PREFIX.length()));
                descriptor = ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
            } else {
                try {
                    descriptor = ImageDescriptor.createFromURL(URI.create(location).toURL());
                } catch (Exception e) {
                    log.debug("Bad image location " + location + ": " + e.getMessage());
                    return null;
                }
            }
            descriptors.put(location, descriptor);
        }
        return descriptor;
    }

    private static ImageData generateImage(String id) {
        Display display = UIUtils.getDisplay();
        Image image = new Image(display, SIZE, SIZE);
        GC gc = new GC(image);
        Color fill = new Color(display, 60 + Math.abs(id.hashCode()) % 120, 90 + Math.abs(id.hashCode() / 7) % 100, 150);
        try {
            gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
            gc.fillRectangle(0, 0, SIZE, SIZE);
            gc.setBackground(fill);
            gc.fillRoundRectangle(0, 0, SIZE, SIZE, 6, 6);
            gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
            String letter = id.isEmpty() ? "?" : id.substring(0, 1).toUpperCase();
            Point extent = gc.textExtent(letter);
            gc.drawText(letter, (SIZE - extent.x) / 2, (SIZE - extent.y) / 2, true);
            return image.getImageData();
        } finally {
            gc.dispose();
            fill.dispose();
            image.dispose();
        }
    }
}
