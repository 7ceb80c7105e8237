/*
 * Stand-in for the archive.zip.reader library, which no registry serves: only the members that
 * ObbCopier calls, handing the work on to java.util.zip.ZipFile.
 */
package archive.zip.reader;

import archive.zip.reader.model.ZipEntryHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

public class ZipReader {

    private final ZipFile zipFile;

    /**
     * Throws UncheckedIOException when the archive can't be read.
     */
    public ZipReader(String path) {
        try {
            zipFile = new ZipFile(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every entry, in the archive's order.
     */
    public List<ZipEntryHeader> getEntries() {
        return zipFile.stream().map(ZipEntryHeader::new).collect(Collectors.toList());
    }

    public InputStream getInputStream(ZipEntryHeader entry) throws IOException {
        return zipFile.getInputStream(entry);
    }
}
