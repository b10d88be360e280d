/*
 * Hands out File paths under one output directory, each name starting with a random id fixed per
 * instance, and records every path in a synchronized list. Paths come either from a counter or
 * from a caller-given name plus an optional prefix. The counter can be shared across instances
 * through the constructor. No file is created on disk here. purgeAllFiles deletes whichever
 * recorded paths exist and empties the list.
 */
package com.calvodex.dsp.casb.gateway.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileWarehouse {
    private static final Logger LOGGER = Logger.getLogger(FileWarehouse.class.getSimpleName());
    private final List<File> files;
    /**
     * These are 32 hex characters from a random UUID with its dashes removed, so two instances
     * using the same directory produce different names.
     */
    private final String unique_id;
    private final AtomicLong tempfile_id_generator;
    private final String output_directory, filename_prefix;
    private final Supplier<File> file_supplier;
    private final Function<String, File> create_new_function;

    public FileWarehouse(String outputDirectory) {
        this(outputDirectory, "", null);
    }
    public FileWarehouse(String outputDirectory, String prefix) {
        this(outputDirectory, prefix, null);
    }
    public FileWarehouse(String outputDirectory, String prefix, AtomicLong idCounter) {
        this.files = Collections.synchronizedList(new ArrayList<File>());
        this.unique_id = UUID.randomUUID().toString().replace("-", "");
        this.output_directory = outputDirectory;
            // A prefix "tmp" becomes "_tmp_", so getNewFile("a.txt") yields "<id>__tmp_a.txt". A
            // null or empty prefix yields "<id>_a.txt".
            this.filename_prefix = (prefix == null || prefix.isEmpty()) ? "" : "_" + prefix + "_";
            // Instances that share one counter never hand out the same number. A private counter
            // starts at 1.
            this.tempfile_id_generator = (idCounter == null) ? new AtomicLong(1) : idCounter;
        this.file_supplier = createFileSupplier();
        this.create_new_function = createFileSupplierFunction();
    }

    private Supplier<File> createFileSupplier() {
        return () -> {
            // The first call gives "<dir>/<id>_1", the next "<dir>/<id>_2". getAndIncrement keeps
            // the numbers distinct across threads.
            File file = new File(output_directory + File.separator + unique_id + "_" + tempfile_id_generator.getAndIncrement());
            files.add(file);
            return file;
        };
    }

    private Function<String, File> createFileSupplierFunction() {
        return (String fileName)-> {
            // The name is not checked, so the same name twice gives the same path, recorded twice.
            File file = new File(output_directory + File.separator + unique_id + "_" + filename_prefix + fileName);
            files.add(file);
            return file;
        };
    }

    public Supplier<File> getFileSupplier() {
        return file_supplier;
    }

    public Function<String, File> getFileCreator() {
        return create_new_function;
    }

    /**
     * This returns the live synchronized list itself. Callers iterating it must synchronize on it.
     */
    public List<File> getAllFiles() {
        return files;
    }

    public File getNewFile() {
        return file_supplier.get();
    }

    public File getNewFile(String fileName) {
        return create_new_function.apply(fileName);
    }

    public void purgeAllFiles() {
        List<File> snapshot;
        // The list is copied and cleared under its lock, and the deletes run outside the lock.
        // Paths added meanwhile stay for the next purge.
        synchronized (files) {
            snapshot = new ArrayList<File>(files);
            files.clear();
        }
        for (File file : snapshot) {
            // Paths never written, or seen twice as duplicates, are skipped once they no longer
            // exist.
            if (file.exists()) {
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    // A failed delete is logged and the loop goes on; the path has already left
                    // the list, so later purges do not retry it.
                    LOGGER.log(Level.SEVERE, "Error deleting file {0}: {1}", new String[]{file.getName(), e.getMessage()});
                }
            }
        }
    }
}
