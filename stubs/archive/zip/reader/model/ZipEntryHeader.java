/*
 * Stand-in for the archive.zip.reader library, which no registry serves: an entry of a
 * java.util.zip.ZipFile, with the one member that ObbCopier calls.
 */
package archive.zip.reader.model;

import java.util.zip.ZipEntry;

public class ZipEntryHeader extends ZipEntry {

    public ZipEntryHeader(ZipEntry entry) {
        super(entry);
    }

    public String getFileName() {
        return getName();
    }
}
