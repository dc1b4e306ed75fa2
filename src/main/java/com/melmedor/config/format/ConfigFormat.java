package com.melmedor.config.format;

import com.melmedor.config.ConfigBean;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The layout of a settings file: the parts that read and write their elements under the root
 * element, in registration order, and the reading and writing of the XML document itself.
 */
public class ConfigFormat {
    private final List<ConfigBean> parts = new ArrayList<>();

    /**
     * Registers a part. It reads its elements from every loaded root and writes them to every
     * saved root.
     */
    public void addPart(ConfigBean part) {
        parts.add(part);
    }

    public List<ConfigBean> getParts() {
        return Collections.unmodifiableList(parts);
    }

    public void read(Element root) {
        for (ConfigBean part : parts) {
            part.readXml(root);
        }
    }

    public void write(Element root) {
        for (ConfigBean part : parts) {
            part.writeXml(root);
        }
    }

    public Document load(File file) throws IOException, JDOMException {
        return new SAXBuilder().build(file);
    }

    /**
     * Writes to a temporary file next to the target first, so a failed write leaves the old file
     * intact.
     */
    public void save(Document document, File file) throws IOException {
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create directory " + directory);
        }
        File tempFile = new File(directory, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tempFile)) {
            new XMLOutputter(Format.getPrettyFormat()).output(document, out);
        }
        Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
