/*
 * Stand-in for the archive.zip.reader library, which no registry serves: only the members that
 * ObbCopier calls, handing the work on to java.util.zip.ZipFile.
 */
package archive.zip.reader;

import archive.zip.reader.model.ZipEntryHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipReader {

    private final ZipFile zipFile;

    /**
     * Throws an unchecked exception when the archive can't be read.
     */
    public ZipReader(String path) {
        try {
            zipFile = new ZipFile(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    /**
     * Every entry, in the archive's order.
     */
    public List<ZipEntryHeader> getEntries() {
        List<ZipEntryHeader> entries = new ArrayList<>();
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
            entries.add(new ZipEntryHeader(entry));
        }
        return entries;
    }

    public InputStream getInputStream(ZipEntryHeader entry) throws IOException {
        return zipFile.getInputStream(entry);
    }
}
