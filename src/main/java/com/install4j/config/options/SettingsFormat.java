package com.install4j.config.options;

import com.melmedor.config.format.ConfigFormat;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import java.io.File;
import java.io.IOException;

/**
 * The format of the per-user settings file. A file that cannot be parsed is kept as a backup
 * and the settings start from their defaults, so a damaged file does not stop the program.
 */
public class SettingsFormat extends ConfigFormat {
    @Override
    public Document load(File file) throws IOException {
        try {
            return super.load(file);
        } catch (JDOMException e) {
            File backup = new File(file.getPath() + ".bak");
            System.err.println("Cannot read " + file + ", moved to " + backup + ": " + e.getMessage());
            if (!backup.delete() && backup.exists() || !file.renameTo(backup)) {
                throw new IOException("Cannot move " + file + " to " + backup, e);
            }
            return new Document(new Element("settings"));
        }
    }
}
