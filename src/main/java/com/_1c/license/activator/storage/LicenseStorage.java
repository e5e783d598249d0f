package com._1c.license.activator.storage;

import com._1c.license.activator.data.LicenseRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of licences, each stored as the file {@code <name>.lic}.
 */
public final class LicenseStorage {

    private static final String SUFFIX = ".lic";

    private final File folder;

    /**
     * @param folder the folder of the licences
     */
    public LicenseStorage(File folder) {
        this.folder = folder;
    }

    /**
     * Stores a licence under the time of its request.
     *
     * @param request the licence's request
     * @param licence the licence's text
     */
    public void addLicense(LicenseRequest request, String licence) {
        addLicense(request.getTime(), licence);
    }

    /**
     * Stores a licence under a time, creating the folder.
     *
     * @param time the time in milliseconds, the licence's name
     * @param licence the licence's text
     */
    public void addLicense(long time, String licence) {
        try {
            // Creates any missing parent folders, and an existing folder is accepted. A licence
            // with the same time is overwritten.
            Files.createDirectories(folder.toPath());
            Files.writeString(file(String.valueOf(time)).toPath(), licence, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StorageException("Cannot store the license " + time, e);
        }
    }

    /**
     * @return the names of the stored licences, sorted; empty when the folder doesn't exist
     */
    public List<String> getLicensesList() {
        // list returns null when the folder is missing or can't be read, and that yields an empty
        // list.
        String[] files = folder.list((dir, file) -> file.endsWith(SUFFIX));
        List<String> names = new ArrayList<>();
        for (String file : files == null ? new String[0] : files) {
            names.add(file.substring(0, file.length() - SUFFIX.length()));
        }
        // Sorting is by string order, not numeric order: 999 sorts after 1000.
        names.sort(null);
        return names;
    }

    /**
     * @param name the start of the licences' names
     * @return the text of each licence whose name starts with {@code name}, in name order
     */
    public List<String> getEncryptedLicensesByName(String name) {
        List<String> licences = new ArrayList<>();
        // The name is matched as a prefix, not exactly: 100 finds both 1000 and 1001.
        for (String found : namesStartingWith(name)) {
            try {
                licences.add(Files.readString(file(found).toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // One unreadable file stops the whole read, and none of the texts read so far are
                // returned.
                throw new StorageException("Cannot read the license " + found, e);
            }
        }
        return licences;
    }

    /**
     * Deletes the first licence whose name starts with {@code name}, or every one.
     *
     * @param name the start of the licences' names
     * @param all whether to delete every such licence
     * @return the names of the deleted licences
     */
    public List<String> removeLicense(String name, boolean all) {
        List<String> found = namesStartingWith(name);
        // Without all, only the first match in sorted order is deleted, and nothing is deleted
        // when none matches.
        List<String> removed = new ArrayList<>(all ? found : found.subList(0, Math.min(1, found.size())));
        for (String licence : removed) {
            try {
                Files.delete(file(licence).toPath());
            } catch (IOException e) {
                // A failed delete stops the loop. Earlier files are already gone, and the
                // exception names only the licence that failed.
                throw new StorageException("Cannot remove the license " + licence, e);
            }
        }
        return removed;
    }

    private List<String> namesStartingWith(String name) {
        List<String> names = getLicensesList();
        // A null name throws NullPointerException as soon as any licence exists.
        names.removeIf(found -> !found.startsWith(name));
        return names;
    }

    private File file(String name) {
        return new File(folder, name + SUFFIX);
    }
}
