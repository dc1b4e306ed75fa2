/*
 * Builds an XML update descriptor from the descriptor's base URL, the project's application id and
 * one entry element per descriptor entry, then writes it pretty-printed to the given file.
 */
package com.install4j.jdkdownload;

import com.install4j.config.Project;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes the update descriptor (updates.xml) that installed applications download to learn about
 * new versions.
 */
public final class UpdateFileWriter {
    private UpdateFileWriter() {
    }

    /**
     * The whole element tree is built in memory before the file is opened, so a failure while
     * reading the entries leaves an existing file untouched.
     */
    public static void write(UpdateDescriptorImpl descriptor, File file, Project project) throws IOException {
        Element root = new Element("updateDescriptor");
        root.setAttribute("baseUrl", descriptor.getBaseUrl());
        root.setAttribute("applicationId", project.getInstallerSettings().getApplicationId(true));
        for (UpdateDescriptorEntryImpl entry : descriptor.getEntries()) {
            Element entryElement = new Element("entry");
            entryElement.setAttribute("newMediaFileId", entry.getNewMediaFileId());
            entryElement.setAttribute("fileName", entry.getFileName());
            entryElement.setAttribute("newVersion", entry.getNewVersion());
            // The size is written as a plain decimal string, so 1048576 bytes becomes "1048576".
            entryElement.setAttribute("fileSize", String.valueOf(entry.getFileSize()));
            // Each checksum attribute is left out when its value is null.
            if (entry.getMd5Sum() != null) {
                entryElement.setAttribute("md5Sum", entry.getMd5Sum());
            }
            if (entry.getSha256Sum() != null) {
                entryElement.setAttribute("sha256Sum", entry.getSha256Sum());
            }
            root.addContent(entryElement);
        }
        // Opening the stream truncates any existing file, and try-with-resources closes it even
        // when output fails.
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        }
    }
}
