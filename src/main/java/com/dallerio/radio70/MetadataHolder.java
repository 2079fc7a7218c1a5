package com.dallerio.radio70;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for track metadata.
 *
 * Keeps four label strings and a list of entries, all starting empty.
 */
final class MetadataHolder {
    /** Enclosing parent instance. */
    final RadioPlayer owner;

    /** First metadata label. */
    String label1;

    /** Second metadata label. */
    String label2;

    /** Third metadata label. */
    String label3;

    /** Fourth metadata label. */
    String label4;

    /** Metadata entries. */
    List entries;

    /**
     * Creates an empty holder for the given owner.
     *
     * @param parentPlayer The player that owns this metadata holder
     */
    MetadataHolder(final RadioPlayer parentPlayer) {
        super();
        owner = parentPlayer;
        // All four labels start as empty strings and entries as an empty list, so none is null
        // until reassigned.
        label1 = "";
        label2 = "";
        label3 = "";
        label4 = "";
        entries = new ArrayList();
    }
}
