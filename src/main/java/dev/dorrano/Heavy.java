package dev.dorrano;

/** A loaded chunk with its entity and tile-entity counts. */
record Heavy(String world, int x, int z, int entities, int tiles) {
    /**
     * Tile entities count half as much, using integer division: 10 entities and 5 tiles score 12.
     */
    int score() {
        return entities + tiles / 2;
    }
}
