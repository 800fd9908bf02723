package com.lorderia.b;

import java.util.List;

public class Summary {

    private final int size;

    // Only the given size is kept; the statuses themselves are not stored.
    public Summary(List<Status> statuses, int size) {
        this.size = size;
    }

    /**
     * Returns the size passed in, not the number of statuses.
     */
    public int getSize() {
        return size;
    }
}
